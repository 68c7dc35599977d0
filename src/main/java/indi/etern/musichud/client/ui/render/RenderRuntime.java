package indi.etern.musichud.client.ui.render;

import com.mojang.blaze3d.systems.RenderSystem;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.ui.components.UrlImageView;
import indi.etern.musichud.client.ui.hud.presentation.TrackArtworkStore;
import indi.etern.musichud.client.ui.render.gpu.SceneGpuContext;
import indi.etern.musichud.client.ui.render.gpu.SceneRetirement;
import indi.etern.musichud.client.ui.render.gpu.blaze3d.SceneGpuContextImpl;
import indi.etern.musichud.client.ui.render.gpu.blaze3d.SceneWindowEnvironment;
import indi.etern.musichud.client.utils.image.ImageUtils;
import indi.etern.musichud.interfaces.ClientConfig;
import indi.etern.musichud.interfaces.ICommonEventService;

import java.util.Locale;

import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.Logger;

/**
 * Mod-level hub for the rendering layer. Owns the {@link SceneRenderContext}
 * and the lazily created {@link SceneGpuContext}.
 */
public final class RenderRuntime {
    private static final Logger LOGGER = MusicHud.getLogger(RenderRuntime.class);
    private static final long STATS_LOG_INTERVAL_MS = 5000;

    private static final int MAX_PRECOMPILE_ATTEMPTS = 8;
    // Retry cadence and give-up policy for pipeline precompilation: not-ready
    // results are retried until a deadline, hard failures until
    // MAX_PRECOMPILE_ATTEMPTS is reached.
    private static final long PRECOMPILE_RETRY_INTERVAL_MS = 500;
    private static final long PRECOMPILE_NOT_READY_DEADLINE_MS = 60_000;

    /**
     * Volatile so the double-checked locking in getInstance() never hands out a partly constructed
     * instance.
     */
    private static volatile RenderRuntime instance;

    private final SceneRenderContextImpl context = new SceneRenderContextImpl();
    private SceneGpuContext gpu;
    private boolean lifecycleHookRegistered;

    // Dev options are read back from ClientConfig once per frame. When a set
    // of them changes they can invalidate cached GPU resources, which are
    // recreated on the next frame. Skipped until config is available.
    private boolean debugOptionsInitialized;
    private boolean lastForceGL32Path;
    private boolean lastForceRgba8Fallback;
    private boolean gpuRecreatePending;
    private boolean logRenderStats;
    private long lastStatsLogMillis;
    private boolean scenePipelinesPrecompiled;
    private boolean precompileAbandoned;
    private int precompileFailures;
    private long nextPrecompileAttemptMillis;
    private long precompileNotReadyDeadlineMillis;
    // Per-frame stamp, advanced once per frame by beginFrameStamp().
    private long frameStamp;
    // The stamp at which the shared caches were last rotated, so they are
    // rotated at most once per stamp.
    private long rotatedStamp;

    private RenderRuntime() {
    }

    public static RenderRuntime getInstance() {
        if (instance == null) {
            synchronized (RenderRuntime.class) {
                if (instance == null) {
                    instance = new RenderRuntime();
                }
            }
        }
        return instance;
    }

    /**
     * Renders one scene frame: measures the full scene call for the timing
     * stats when they are enabled.
     */
    public void renderFrame(SceneGraphics graphics, RenderScene scene) {
        pollDebugTargetOptions();
        if (logRenderStats) {
            SceneWindowEnvironment.sample();
        }
        long sceneStart = System.nanoTime();
        try {
            // The finally block records scene time even when the scene throws, so the stats still
            // count the failed frame.
            context.renderFrame(graphics, scene);
        } finally {
            RenderStats.addSceneNanos(System.nanoTime() - sceneStart);
        }
        TrackArtworkStore.getInstance().sweep();
    }

    public SceneRenderContext context() {
        return context;
    }

    /**
     * Render thread only. The context is rebuilt lazily after processPendingGpuRecreate() clears
     * it, but the stop hook is registered only once.
     */
    public SceneGpuContext gpu() {
        RenderSystem.assertOnRenderThread();
        if (gpu == null) {
            gpu = new SceneGpuContextImpl();
            if (!lifecycleHookRegistered) {
                lifecycleHookRegistered = true;
                ICommonEventService.getInstance()
                        .registerCommonLifecycleStopping(this::close);
            }
        }
        return gpu;
    }

    /**
     * Reads the debug options from {@link ClientConfig} and marks GPU
     * resources for recreation when a target-format override changes.
     * Silently skipped before config exists.
     */
    private void pollDebugTargetOptions() {
        ClientConfig config;
        try {
            config = ClientConfig.getInstance();
        } catch (RuntimeException notReady) {
            return; // config is not instantiated yet; try again next frame
        }

        boolean forceGL32Path = config.getForceGL32Path();
        boolean forceRgba8Fallback = config.getForceRgba8Fallback();
        boolean logRenderStatsNow = config.getDebugLogRenderStats();
        // Timings restart when logging is switched on, so the first logged window covers only time
        // with logging enabled.
        if (logRenderStatsNow && !logRenderStats) {
            // Start timings from a clean slate.
            RenderStats.resetTimings();
            lastStatsLogMillis = System.currentTimeMillis();
        }
        logRenderStats = logRenderStatsNow;
        // The first successful read only records a baseline. Starting with an override already set
        // never triggers a recreate.
        if (!debugOptionsInitialized) {
            debugOptionsInitialized = true;
            lastForceGL32Path = forceGL32Path;
            lastForceRgba8Fallback = forceRgba8Fallback;
            return;
        }
        // This only flags the change. The context is retired later in processPendingGpuRecreate(),
        // not in the middle of a frame.
        if (forceGL32Path != lastForceGL32Path || forceRgba8Fallback != lastForceRgba8Fallback) {
            lastForceGL32Path = forceGL32Path;
            lastForceRgba8Fallback = forceRgba8Fallback;
            gpuRecreatePending = true;
        }
    }

    /**
     * Retires the GPU context when a debug option changed; the next
     * {@link #gpu()} call builds a new one.
     */
    void processPendingGpuRecreate() {
        if (!gpuRecreatePending) {
            return;
        }
        gpuRecreatePending = false;
        if (gpu != null) {
            // The old context goes to SceneRetirement instead of being closed here. close() closes
            // immediately instead.
            SceneRetirement.retire(gpu::close);
            gpu = null;
        }
    }

    /**
     * Runs once per frame stamp, after the scene renders of the frame and the passes they defer,
     * so the stats line counts the whole frame.
     */
    void endSceneFrame() {
        // Several calls under the same stamp rotate the caches only once. Without a
        // beginFrameStamp() call in between, nothing rotates again.
        if (rotatedStamp != frameStamp) {
            rotatedStamp = frameStamp;
            SceneRetirement.endFrame();
            if (gpu != null) {
                gpu.endFrame();
            }
            logRenderStatsIfEnabled();
        }
    }

    /**
     * Runs the GPU context's deferred backdrop passes, if a context exists.
     */
    public void drawDeferredBackdrop() {
        if (gpu != null) {
            gpu.runDeferredBackdrop();
        }
    }

    /**
     * Advances the per-frame stamp and starts the frame's counters.
     */
    public void beginFrameStamp() {
        frameStamp++;
        RenderStats.beginFrame();
    }

    /**
     * Compiles the scene pipelines' shaders once; retried on later calls
     * while the shader compiler is not ready or fails.
     */
    public void precompileScenePipelines() {
        if (scenePipelinesPrecompiled || precompileAbandoned) {
            return;
        }
        RenderSystem.assertOnRenderThread();
        long now = System.currentTimeMillis();
        if (now < nextPrecompileAttemptMillis) {
            return; // retry throttle
        }

        // gpu() may fail at very early frames; keep retrying until it succeeds.
        SceneGpuContext context = this.gpu;
        // gpu() can throw before the resource context exists. That case is treated as NOT_READY,
        // not FAILED, so it does not count toward MAX_PRECOMPILE_ATTEMPTS.
        if (context == null) {
            try {
                context = gpu();
            } catch (RuntimeException | LinkageError ignored) {
                // resource context not ready yet
            }
        }
        long startNanos = System.nanoTime();
        SceneGpuContext.PrecompileResult result;
        if (context == null) {
            result = SceneGpuContext.PrecompileResult.NOT_READY;
        } else {
            try {
                result = context.precompilePipelines();
            } catch (RuntimeException | LinkageError failure) {
                LOGGER.debug("While precompiling scene pipelines", failure);
                result = SceneGpuContext.PrecompileResult.FAILED;
            }
        }
        switch (result) {
            case DONE -> {
                scenePipelinesPrecompiled = true;
                LOGGER.debug("Precompiled scene pipelines in {} ms", (System.nanoTime() - startNanos) / 1_000_000);
            }
            case NOT_READY -> {
                // A deadline of 0 means no NOT_READY result has been seen yet. The first such
                // result starts the 60 s window. Example: first seen at t, retried every 500 ms,
                // abandoned at the first NOT_READY at or after t + 60000. The deadline is never
                // cleared, so the window does not restart.
                if (precompileNotReadyDeadlineMillis == 0) {
                    precompileNotReadyDeadlineMillis = now + PRECOMPILE_NOT_READY_DEADLINE_MS;
                } else if (now >= precompileNotReadyDeadlineMillis) {
                    precompileAbandoned = true;
                    LOGGER.warn("Scene shaders never became available; pipelines will compile lazily");
                }
                nextPrecompileAttemptMillis = now + PRECOMPILE_RETRY_INTERVAL_MS;
            }
            case FAILED -> {
                precompileFailures++;
                // Failures are never reset, so the 8 attempts are counted in total, not
                // consecutively. The eighth failure abandons without scheduling another attempt.
                if (precompileFailures >= MAX_PRECOMPILE_ATTEMPTS) {
                    precompileAbandoned = true;
                    LOGGER.warn("Gave up precompiling scene pipelines after {} attempts", precompileFailures);
                } else {
                    nextPrecompileAttemptMillis = now + PRECOMPILE_RETRY_INTERVAL_MS;
                }
            }
            default -> {
            }
        }
    }

    /** {@code true} once the precompile pass is done for good — it ended or was
     * abandoned. */
    public boolean isPipelinePrecompileSettled() {
        // Either way no further precompile attempts run.
        return scenePipelinesPrecompiled || precompileAbandoned;
    }

    private static String frameRate() {
        Minecraft minecraft = Minecraft.getInstance();
        // Guards against no client instance. The stats line then shows "fps=?" instead of failing.
        if (minecraft == null) {
            return "fps=?";
        }
        return String.format(Locale.ROOT, "fps=%d frame=%.2fms",
                minecraft.getFps(), minecraft.getFrameTimeNs() / 1_000_000.0);
    }

    private void logRenderStatsIfEnabled() {
        if (!logRenderStats) {
            return;
        }
        long now = System.currentTimeMillis();
        // Throttles output to at most one stats line every 5 s while logging is on.
        if (now - lastStatsLogMillis < STATS_LOG_INTERVAL_MS) {
            return;
        }
        lastStatsLogMillis = now;
        RenderStats.Snapshot stats = RenderStats.snapshot();
        LOGGER.info("[RenderStats] {} | passes={} targets(+{} -{}) live={} liveMiB={} uniformBytes={} meshBytes={} | scene={}us/{} max={}us offscreen={}us/{} max={}us uniforms={}us/{} max={}us{}",
                frameRate(),
                stats.passes(),
                stats.targetsCreated(), stats.targetsReleased(), stats.liveTargets(),
                String.format(Locale.ROOT, "%.1f", stats.liveTargetBytes() / 1048576.0),
                stats.uniformBytes(), stats.meshBytes(),
                RenderStats.Snapshot.averageMicros(stats.sceneNanos(), stats.sceneCalls()), stats.sceneCalls(),
                RenderStats.Snapshot.maxMicros(stats.sceneMaxNanos()),
                RenderStats.Snapshot.averageMicros(stats.offscreenNanos(), stats.offscreenCalls()), stats.offscreenCalls(),
                RenderStats.Snapshot.maxMicros(stats.offscreenMaxNanos()),
                RenderStats.Snapshot.averageMicros(stats.uniformNanos(), stats.uniformCalls()), stats.uniformCalls(),
                RenderStats.Snapshot.maxMicros(stats.uniformMaxNanos()),
                RenderStats.phaseSpikes(2_000_000L) + RenderStats.windowAllocations()
                        + RenderStats.phaseSummary() + SceneWindowEnvironment.describe()
                        + ImageUtils.describeCache() + UrlImageView.describeImageCache());
        // Timings restart after each line, so every logged average and max covers only the window
        // since the previous line.
        RenderStats.resetTimings();
        SceneWindowEnvironment.beginWindow();
    }

    /**
     * Closes the context at once. The next gpu() call would build a fresh one.
     */
    public void close() {
        if (gpu != null) {
            gpu.close();
            gpu = null;
        }
    }
}
