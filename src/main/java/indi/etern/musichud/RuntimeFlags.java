/*
 * Keeps its one flag in a volatile static field, so a change made on one thread is seen by all
 * others.
 */
package indi.etern.musichud;

import lombok.Getter;
import lombok.Setter;

/// Process-wide switches that are decided at run time rather than read from the config.
public final class RuntimeFlags {
    /** Cleared when the Modern UI probe fails; the client UI then stays off for the session. */
    @Getter
    @Setter
    private static volatile boolean clientUiAvailable = true;

    private RuntimeFlags() {
    }
}
