/*
 * An immutable Lombok value: equals compares every field, artists, album and pusher included. The
 * same id queued by another player is therefore not equal. NONE uses id 0 and Album.NONE.
 */
package indi.etern.musichud.beans.music;

import java.util.List;

import lombok.Value;

/// One track as the server describes it.
@Value
public class MusicDetail {
    /** No track. Compared with equals, and by identity where the client made the value itself. */
    public static final MusicDetail NONE = new MusicDetail(0L, "", List.of(), Album.NONE, 0L, PusherInfo.EMPTY);

    long id;
    String name;
    List<Artist> artists;
    /** Never null: [Album#NONE] when the album is unknown. */
    Album album;
    long durationMillis;
    /** The player who queued it or whose idle play source it came from. */
    PusherInfo pusherInfo;
}
