/*
 * A static-only helper; its private constructor blocks instances. A collection with id 0, such as
 * Album.NONE, fails the check.
 */
package indi.etern.musichud.beans.music;

/// Checks on collections that may not have arrived whole.
public final class MusicCollections {
    private MusicCollections() {
    }

    /** Whether a card can be drawn from it: it exists and has its id and name. */
    public static boolean isUsable(MusicCollection collection) {
        return collection != null && collection.getId() != 0L && collection.getName() != null;
    }
}
