/*
 * Holds one process-wide connection status in an atomic reference. Callers read it with
 * getConnectStatus, advance it with compare-and-set transitions that fail when the expected state
 * no longer holds, and force it back to DISCONNECTED with reset.
 */
package indi.etern.musichud.connection;

import indi.etern.musichud.MusicHud;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.Logger;

/// The state of the link to the server's music service. Moves only by [#transition], so an answer
/// that arrives after the player disconnected cannot mark a dead link as connected.
public final class ConnectionStateMachine {
    private static final Logger LOGGER = MusicHud.getLogger(ConnectionStateMachine.class);
    private static final AtomicReference<ConnectStatus> STATUS = new AtomicReference<>(ConnectStatus.DISCONNECTED);

    public enum ConnectStatus {
        DISCONNECTED,
        /** Asked the server to connect; its answer has not come yet. */
        CONNECTING,
        CONNECTED
    }

    private ConnectionStateMachine() {
    }

    public static ConnectStatus getConnectStatus() {
        return STATUS.get();
    }

    /** Moves to `to` only from `from`; false when the state was something else. */
    public static boolean transition(ConnectStatus from, ConnectStatus to) {
        // Enum constants compare by identity, so this succeeds only when the current state is
        // exactly `from`; a late CONNECTING -> CONNECTED after a reset finds DISCONNECTED and
        // returns false.
        boolean moved = STATUS.compareAndSet(from, to);
        if (moved) LOGGER.info("Music service connection: {} -> {}", from, to);
        return moved;
    }

    /** Drops the link from whatever state it is in. */
    public static void reset() {
        // getAndSet reports the state it replaced, so a reset from DISCONNECTED logs nothing.
        ConnectStatus from = STATUS.getAndSet(ConnectStatus.DISCONNECTED);
        if (from != ConnectStatus.DISCONNECTED) LOGGER.info("Music service connection: {} -> DISCONNECTED", from);
    }
}
