/*
 * Singleton holding the base background as a timed transition between BackgroundData values, with
 * a stack of overrides above it. It answers whether a track's artwork is still referenced by
 * either end of the transition. It also reports when the displayed background last changed, and an
 * override that carries an image takes precedence over the base.
 */
package indi.etern.musichud.client.ui.hud.presentation;

import indi.etern.musichud.client.ui.hud.metadata.BackgroundData;
import indi.etern.musichud.client.ui.hud.metadata.BackgroundImages;
import indi.etern.musichud.client.utils.ui.Transitionable;

import lombok.Getter;

@Getter
public final class BackgroundState {
    private static final int TRANSITION_MS = 500;

    private static volatile BackgroundState instance;

    /**
     * Starts at NONE, so a fresh state has no image until startTransition is called.
     */
    private final Transitionable<BackgroundData> transition =
            new Transitionable<>(BackgroundData.NONE, TRANSITION_MS);
    private final BackgroundOverrideStack overrides = new BackgroundOverrideStack();

    private BackgroundState() {
    }

    public static BackgroundState getInstance() {
        if (instance == null) {
            synchronized (BackgroundState.class) {
                if (instance == null) {
                    instance = new BackgroundState();
                }
            }
        }
        return instance;
    }

    public void startTransition(BackgroundData data) {
        transition.startTransition(data);
    }

    public void reset() {
        // Fades to NONE over the same 500 ms rather than cutting away at once.
        transition.startTransition(BackgroundData.NONE);
    }

    public boolean holdsArtwork(TrackArtwork artwork) {
        if (artwork == null) return false;
        // Checks both ends of the transition, so artwork stays held while the background is moving
        // from one image to another.
        return references(transition.getCurrent(), artwork) ||
                references(transition.getNext(), artwork);
    }

    private static boolean references(BackgroundData data, TrackArtwork artwork) {
        BackgroundImages images = data == null ? null : data.image();
        return images != null && (artwork.holds(images.current) || artwork.holds(images.original));
    }

    public long getEffectiveBackgroundChangeTimeMillis() {
        BackgroundData override = overrides.getTop();
        // Read up front because it also serves as a floor when the override has no image. For
        // example, an override change at 9000 and a current image stamped 7000 give 9000.
        long overrideChange = overrides.getTopImageChangedAtMillis();
        if (hasImage(override)) return overrideChange;
        if (transition.isTransitioning()) return transition.getTransitionStartMillis();
        BackgroundData current = transition.getCurrent();
        if (!hasImage(current)) return Math.max(transition.getTransitionStartMillis(), overrideChange);
        return Math.max(current.image().changedAtMillis, overrideChange);
    }

    public long getBaseEffectiveChangeTimeMillis() {
        if (transition.isTransitioning()) return transition.getTransitionStartMillis();
        BackgroundData current = transition.getCurrent();
        return hasImage(current) ? current.image().changedAtMillis :
                transition.getTransitionStartMillis();
    }

    private static boolean hasImage(BackgroundData data) {
        return data != null
                && data.image() != null
                && (data.image().current != null || data.image().original != null);
    }
}
