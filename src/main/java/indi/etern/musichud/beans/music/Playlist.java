/*
 * Shaped like Album, but it is a separate class, so an album and a playlist with equal fields are
 * never equal.
 */
package indi.etern.musichud.beans.music;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

/// A player's playlist, such as their liked tracks.
@Value
public class Playlist implements MusicCollection {
    long id;
    String name;
    String picUrl;
    /** Left out of equality, so a summary and its loaded detail are the same playlist. */
    @EqualsAndHashCode.Exclude
    List<MusicDetail> tracks;
}
