/*
 * Finds players of the current server through the client's network connection: a UUID is looked up
 * in that connection's player list, and the entry found can be turned into a skin texture id
 * string for head rendering. Both methods pass null through rather than throwing, so a caller
 * outside a world just gets no skin.
 */
package indi.etern.musichud.client.utils;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;

import org.jetbrains.annotations.Nullable;

/** Looks up players of the server the client is on. */
public final class PlayerInfoUtil {
    private PlayerInfoUtil() {
    }

    /** Null outside a world or when the server has not listed the player. */
    public static @Nullable PlayerInfo getPlayerInfoByUUID(UUID uuid) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection == null ? null : connection.getPlayerInfo(uuid);
    }

    /**
     * The id of the player's skin texture, as a string: the HUD's presentation model and head
     * renderer carry the skin as a String supplier, so the screen's head view takes the same.
     */
    public static @Nullable String getPlayerSkin(@Nullable PlayerInfo info) {
        return info == null ? null : info.getSkin().texture().toString();
    }
}
