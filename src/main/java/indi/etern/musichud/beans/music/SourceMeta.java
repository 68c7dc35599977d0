/*
 * A record, so equality covers kind, id, name and mode. The same collection under another play
 * mode is a different source.
 */
package indi.etern.musichud.beans.music;

/// Where an idle track comes from: the collection's kind ([Album] or [Playlist]), id and name,
/// and how the server picks tracks from it.
public record SourceMeta(Class<?> type, long id, String name, PlayMode playMode) {
    public enum PlayMode {
        RANDOM,
        SEQUENTIAL,
        /** The provider's own suggestions, seeded by the collection. */
        INTELLIGENT
    }
}
