/*
 * A one-method hook that client parts use to register themselves.
 */
package indi.etern.musichud.interfaces;

/// A part of the client that registers itself with the game when asked.
public interface ClientRegister {
    void register();
}
