/*
 * The common view of albums and playlists, so callers handle either kind through the same four
 * getters.
 */
package indi.etern.musichud.beans.music;

import java.util.List;

/// A named list of tracks the server can play from: an [Album] or a [Playlist].
public interface MusicCollection {
    long getId();

    String getName();

    String getPicUrl();

    /** Empty in a summary (inside a track, or a source listing); filled by a detail load. */
    List<MusicDetail> getTracks();
}
