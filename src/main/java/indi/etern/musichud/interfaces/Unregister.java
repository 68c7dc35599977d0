/*
 * A handle whose single call removes an earlier registration.
 */
package indi.etern.musichud.interfaces;

/// Undoes one registration.
@FunctionalInterface
public interface Unregister {
    void unregister();
}
