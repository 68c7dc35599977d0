/*
 * An immutable Lombok value: equals compares all four fields, so the same id and type with another
 * pusher or summary is a different source.
 */
package indi.etern.musichud.beans.api;

import indi.etern.musichud.beans.music.MusicCollection;
import indi.etern.musichud.beans.music.PusherInfo;

import lombok.Value;

import org.jetbrains.annotations.Nullable;

/// A collection a player offered for the server to play from when the queue is empty. Identified
/// by its id and kind together, since an album and a playlist may share an id.
@Value
public class IdlePlaySource {
    long id;
    /** The collection's kind: Album.class or Playlist.class. */
    Class<?> type;
    PusherInfo pusherInfo;
    /** A summary of the collection, or null when the server sent none; then it is loaded. */
    @Nullable
    MusicCollection musicCollection;
}
