/*
 * Holds a value of a mixable type and blends it linearly toward a target over a fixed duration,
 * timed by MusicHud.getRunningMillis. Progress is advanced lazily: most accessors first call
 * advance, which derives progress from elapsed time. Once progress reaches 1, advance commits the
 * target as current. All state is guarded by one lock.
 */
package indi.etern.musichud.client.utils.ui;

import indi.etern.musichud.MusicHud;

import java.util.Objects;

import net.minecraft.util.Mth;

public class Transitionable<T extends Mixable<T>> {

    private final int durationMs;

    private final Object lock = new Object();
    private float progress;
    private boolean transitioning;
    private long transitionStartTime;
    private T current;
    private T next;

    public Transitionable(T current, int durationMs) {
        this.current = current;
        this.durationMs = durationMs;
    }

    /**
     * Starts a linear transition towards the target state.
     * @param next Target state
     */
    public void startTransition(T next) {
        if (next == null) return;
        synchronized (lock) {
            // Without a current value there is nothing to blend from, so the target is adopted at
            // once.
            if (current == null) {
                current = next;
                return;
            }

            advance(MusicHud.getRunningMillis());
            // Asking again for the target already in progress keeps the running timing rather than
            // restarting it.
            if (transitioning && Objects.equals(this.next, next)) return;

            if (transitioning && this.next != null) {
                // When redirected midway, the blended value becomes the new start so nothing
                // jumps. For example, at progress 0.4 from A toward B, a new target C starts from
                // A.mix(B, 0.4).
                current = current.mix(this.next, progress);
            }

            if (!transitioning && Objects.equals(current, next)) return;

            this.next = next;
            transitionStartTime = MusicHud.getRunningMillis();
            progress = 0;
            transitioning = true;
        }
    }

    public T getMixed() {
        synchronized (lock) {
            advance(MusicHud.getRunningMillis());
            if (transitioning && next != null) return current.mix(next, progress);
            return current;
        }
    }

    public float getProgress() {
        synchronized (lock) {
            advance(MusicHud.getRunningMillis());
            return progress;
        }
    }

    public T getCurrent() {
        synchronized (lock) {
            advance(MusicHud.getRunningMillis());
            return current;
        }
    }

    /**
     * Does not advance and is not cleared on completion, so after a finished transition this still
     * returns the last target.
     */
    public T getNext() {
        synchronized (lock) {
            return next;
        }
    }

    public boolean isTransitioning() {
        synchronized (lock) {
            advance(MusicHud.getRunningMillis());
            return transitioning;
        }
    }

    public long getTransitionStartMillis() {
        synchronized (lock) {
            return transitionStartTime;
        }
    }

    private void advance(long nowMillis) {
        if (!transitioning) return;

        long elapsed = nowMillis - transitionStartTime;
        // Progress is elapsed time over the duration, clamped to [0, 1]. For example, 300 ms into
        // a 1000 ms transition gives 0.3.
        progress = Mth.clamp((float) elapsed / durationMs, 0f, 1f);
        if (progress >= 1f) {
            // Progress resets to 0 on completion, so getProgress reads 0 rather than 1 once the
            // transition has finished.
            progress = 0;
            current = next;
            transitioning = false;
        }
    }
}
