package indi.etern.musichud.beans.music;

import java.util.UUID;

/// The player who put a track or an idle play source on the server.
public record PusherInfo(UUID playerUUID, String playerName) {
    /**
     * No pusher. Its id is the nil UUID rather than null, because callers compare pushers'
     * ids with equals and never check for null.
     */
    public static final PusherInfo EMPTY = new PusherInfo(new UUID(0L, 0L), "");
}
