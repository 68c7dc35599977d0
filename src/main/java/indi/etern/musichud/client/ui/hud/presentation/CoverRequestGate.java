/*
 * Hands out increasing generation tokens. An action runs only when its token is the latest and the
 * track check passes, all under one lock.
 */
package indi.etern.musichud.client.ui.hud.presentation;

import java.util.function.BooleanSupplier;

final class CoverRequestGate {
    private long generation;

    synchronized long begin() {
        return ++generation;
    }

    synchronized boolean runIfCurrent(long token, BooleanSupplier currentTrack, Runnable action) {
        if (token != generation || !currentTrack.getAsBoolean()) return false;
        action.run();
        return true;
    }
}
