package indi.etern.musichud.client.ui.hud.presentation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks the current {@link TrackArtwork} and the replaced ones. A replaced artwork is closed only once
 * neither the background state nor any registered holder still holds it.
 */
public final class TrackArtworkStore {

    private static final TrackArtworkStore INSTANCE = new TrackArtworkStore();

    /** Answers whether something still holds the given artwork. */
    public interface Holder {
        boolean holdsCover(TrackArtwork artwork);
    }

    private final Object lock = new Object();
    /**
     * Copy-on-write lets isHeld iterate the holders under the lock while holders are added or
     * removed from other threads.
     */
    private final List<Holder> holders = new CopyOnWriteArrayList<>();
    /**
     * Guarded by lock, like current.
     */
    private final List<TrackArtwork> retiring = new ArrayList<>();
    private TrackArtwork current;

    private TrackArtworkStore() {
    }

    public static TrackArtworkStore getInstance() {
        return INSTANCE;
    }

    /** Registers a holder; registering the same holder twice has no effect. */
    public void addHolder(Holder holder) {
        if (holder != null && !holders.contains(holder)) {
            holders.add(holder);
        }
    }

    public void removeHolder(Holder holder) {
        holders.remove(holder);
    }

    /**
     * Publishes the artwork of the track now on screen. The previous one joins the retiring pool and is
     * closed by a later {@link #sweep()} once nothing holds it anymore.
     */
    public void publish(@Nullable TrackArtwork artwork) {
        synchronized (lock) {
            // Republishing the same artwork keeps it current instead of retiring it. Publishing
            // null retires the current one.
            if (current != null && current != artwork) {
                retiring.add(current);
            }
            // An artwork retired and published again before a sweep leaves the pool, so the sweep
            // does not close the artwork on screen.
            retiring.remove(artwork);
            current = artwork;
        }
    }

    /** The artwork of the track now on screen, or {@code null} if there is none. */
    public @Nullable TrackArtwork current() {
        synchronized (lock) {
            return current;
        }
    }

    /** Closes every retiring artwork that is no longer held. */
    public void sweep() {
        List<TrackArtwork> ready = null;
        synchronized (lock) {
            if (retiring.isEmpty()) {
                return;
            }
            for (Iterator<TrackArtwork> it = retiring.iterator(); it.hasNext(); ) {
                TrackArtwork artwork = it.next();
                // Held artworks stay in the pool and are checked again on a later sweep.
                if (isHeld(artwork)) {
                    continue;
                }
                if (ready == null) {
                    ready = new ArrayList<>();
                }
                ready.add(artwork);
                it.remove();
            }
        }
        if (ready == null) {
            return;
        }
        // Closed outside the lock, since close may queue work onto the render thread.
        for (TrackArtwork artwork : ready) {
            artwork.close();
        }
    }

    private boolean isHeld(TrackArtwork artwork) {
        if (artwork.isClosed()) {
            // Already closed: nothing can hold it anymore.
            return false;
        }
        if (BackgroundState.getInstance().holdsArtwork(artwork)) {
            return true;
        }
        for (Holder holder : holders) {
            if (holder.holdsCover(artwork)) {
                return true;
            }
        }
        return false;
    }
}
