// Stand-in for the client's connection to a server: the player list it was sent, by id.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new ConcurrentHashMap<>();

    /** What a player list update from the server would do. */
    public void addPlayer(UUID id, PlayerInfo info) {
        players.put(id, info);
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }
}
