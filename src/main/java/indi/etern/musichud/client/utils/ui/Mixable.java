package indi.etern.musichud.client.utils.ui;

/**
 * A value that can be blended towards another of its kind, which is what lets a
 * {@link Transitionable} animate between two states.
 */
public interface Mixable<T> {
    /** Returns the state {@code progress} of the way (0 to 1) from this one to {@code next}. */
    T mix(T next, float progress);
}
