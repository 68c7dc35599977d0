/*
 * An immutable Lombok value whose equality covers only id, name and picUrl. NONE has id 0 and an
 * empty track list.
 */
package indi.etern.musichud.beans.music;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

/// An album. Every track has one; a track without a known album has one with id 0, which is
/// never opened as a page.
@Value
public class Album implements MusicCollection {
    public static final Album NONE = new Album(0L, "", "", List.of());

    long id;
    String name;
    String picUrl;
    /** Left out of equality, so a summary and its loaded detail are the same album. */
    @EqualsAndHashCode.Exclude
    List<MusicDetail> tracks;
}
