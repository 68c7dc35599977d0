/*
 * Keeps a list of stop actions and hands back an Unregister that removes one. When the game's
 * shutting-down event arrives, it runs all of them in registration order.
 */
package indi.etern.musichud.neoforge;

import indi.etern.musichud.interfaces.ICommonEventService;
import indi.etern.musichud.interfaces.Unregister;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.neoforge.event.GameShuttingDownEvent;

public final class NeoForgeCommonEventService implements ICommonEventService {
    public static final NeoForgeCommonEventService INSTANCE = new NeoForgeCommonEventService();
    /**
     * Copy-on-write: forEach walks a snapshot, so an action that unregisters during shutdown does
     * not disturb the loop.
     */
    private final List<Runnable> stoppingActions = new CopyOnWriteArrayList<>();

    private NeoForgeCommonEventService() {
    }

    @Override
    public Unregister registerCommonLifecycleStopping(Runnable action) {
        stoppingActions.add(action);
        return () -> stoppingActions.remove(action);
    }

    /** MusicHud subscribes this to the game bus. */
    public void onGameShuttingDown(GameShuttingDownEvent event) {
        stoppingActions.forEach(Runnable::run);
    }
}
