package indi.etern.musichud;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/// The mod's entry point: the loader constructs it with the mod bus, and it registers what the
/// game calls.
@Mod("music_hud")
public class MusicHud {
    public static final Logger LOGGER = LogManager.getLogger("MusicHud");
    private static final AtomicInteger WORKER_COUNT = new AtomicInteger();
    /**
     * Background work (downloads, spooling, mesh evaluation). Daemon threads, so a pending task
     * never keeps the game from exiting.
     */
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "MHWorker-" + WORKER_COUNT.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    /** Monotonic origin of [#getRunningMillis()]; wall-clock changes do not move it. */
    private static final long START_NANOS = System.nanoTime();

    public MusicHud(IEventBus modBus, ModContainer container) {
        modBus.addListener(this::onClientSetup);
    }

    private void onClientSetup(FMLClientSetupEvent event) {
        LOGGER.info("Music HUD client setup");
    }

    public static Logger getLogger(Class<?> clazz) {
        return LogManager.getLogger(clazz);
    }

    /** Milliseconds since the mod class was loaded. */
    public static long getRunningMillis() {
        return (System.nanoTime() - START_NANOS) / 1_000_000L;
    }
}
