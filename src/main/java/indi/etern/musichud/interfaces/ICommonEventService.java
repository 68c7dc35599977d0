/*
 * Lets shared code attach game-stop actions and get an Unregister handle back; getInstance always
 * returns the NeoForge implementation.
 */
package indi.etern.musichud.interfaces;

import indi.etern.musichud.neoforge.NeoForgeCommonEventService;

/// Lifecycle hooks shared by both sides.
public interface ICommonEventService {
    static ICommonEventService getInstance() {
        return NeoForgeCommonEventService.INSTANCE;
    }

    /** Runs the action when the game stops. */
    Unregister registerCommonLifecycleStopping(Runnable action);
}
