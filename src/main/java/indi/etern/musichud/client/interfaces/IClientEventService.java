/*
 * Client tick hooks, reached through getInstance, which always returns the NeoForge
 * implementation; each registration gives back an Unregister that ends it.
 */
package indi.etern.musichud.client.interfaces;

import indi.etern.musichud.client.neoforge.NeoForgeClientEventService;
import indi.etern.musichud.interfaces.Unregister;

/// Client-side game hooks.
public interface IClientEventService {
    static IClientEventService getInstance() {
        return NeoForgeClientEventService.INSTANCE;
    }

    /** Runs the action after every client tick, on the game thread, until unregistered. */
    Unregister registerClientTickPost(Runnable action);
}
