package indi.etern.musichud.client.ui.render;

import java.util.HashMap;
import java.util.Map;

/**
 * Counters for the render pipeline. Some are per-frame (reset by
 * {@link #beginFrame()}); the timing and "window" accumulators are kept until
 * {@link #resetTimings()} is called.
 */
public final class RenderStats {

    /**
     * All counters are plain statics with no synchronization, so every call must come from the
     * same thread.
     */
    private static int passes;
    private static int targetsCreated;
    private static int targetsReleased;
    /**
     * beginFrame and resetTimings never clear these, so they stay right only if each
     * targetReleased carries the same byte count as its earlier targetCreated.
     */
    private static int liveTargets;
    private static long liveTargetBytes;
    private static long uniformBytes;
    private static long meshBytes;

    // Accumulated time spent inside scene/offscreen/uniform operations in the
    // current window, plus the worst single operation. Dividing by the call
    // count gives the average cost per operation.
    private static long sceneNanos;
    private static int sceneCalls;
    private static long offscreenNanos;
    private static int offscreenCalls;
    private static long uniformNanos;
    private static int uniformCalls;
    private static long sceneMaxNanos;
    private static long offscreenMaxNanos;
    private static long uniformMaxNanos;

    // Per-phase totals, call counts and worst single call.
    private static long transitionMaxNanos;
    private static long audioMaxNanos;
    private static long transitionNanos;
    private static int transitionCalls;
    private static long audioNanos;
    private static int audioCalls;
    private static long layersMaxNanos;
    private static long layersNanos;
    private static int layersCalls;
    /**
     * Blur keeps only its worst call, with no total or count, so it shows in phaseSpikes but never
     * in phaseSummary.
     */
    private static long blurMaxNanos;
    private static long warpNanos;
    private static int warpCalls;
    private static long warpMaxNanos;
    private static long submitNanos;
    private static int submitCalls;
    private static long submitMaxNanos;

    // Sub-breakdown of the blur chain (allocation vs. render passes) and the
    // capture it depends on, so a spike can be attributed to a specific step.
    private static long blurAllocMaxNanos;
    private static long blurPassMaxNanos;
    private static long sceneBlurMaxNanos;
    private static long captureMaxNanos;
    private static long blurAllocNanos;
    private static int blurAllocCalls;
    private static long blurPassNanos;
    private static int blurPassCalls;
    private static long captureNanos;
    private static int captureCalls;
    private static long sceneBlurNanos;
    private static int sceneBlurCalls;

    // Render-target churn within the current stats window.
    private static int windowTargetsCreated;
    private static int windowTargetsReleased;
    private static long windowTargetBytes;
    // Create-count/bytes keyed by target label within the window, so a rebuild
    // shows *which* targets churned, not just how many.
    private static final Map<String, long[]> windowAllocByLabel = new HashMap<>();

    // Text time accumulated in the current frame, plus the worst frame in the
    // window.
    private static long frameTextNanos;
    private static long textMaxNanos;

    private RenderStats() {
    }

    /**
     * This leaves the window accumulators and textMaxNanos alone. Call endTextFrame before this,
     * or the last frame's text time is dropped without reaching the spike max.
     */
    public static void beginFrame() {
        passes = 0;
        targetsCreated = 0;
        targetsReleased = 0;
        uniformBytes = 0;
        meshBytes = 0;
        frameTextNanos = 0;
    }

    public static void pass() {
        passes++;
    }

    public static void targetCreated(String label, long bytes) {
        targetsCreated++;
        liveTargets++;
        liveTargetBytes += bytes;
        windowTargetsCreated++;
        windowTargetBytes += bytes;
        // Each value is {create count, bytes}. computeIfAbsent guarantees the get on the next line
        // finds the entry.
        windowAllocByLabel.computeIfAbsent(label, k -> new long[2])[0]++;
        windowAllocByLabel.get(label)[1] += bytes;
    }

    public static void targetReleased(long bytes) {
        targetsReleased++;
        liveTargets--;
        liveTargetBytes -= bytes;
        // Window bytes count created targets only; a release lowers the live total but not
        // windowTargetBytes.
        windowTargetsReleased++;
    }

    public static void uniformUploaded(long bytes) {
        uniformBytes += bytes;
    }

    public static void meshUploaded(long bytes) {
        meshBytes += bytes;
    }

    public static void addSceneNanos(long nanos) {
        sceneNanos += nanos;
        sceneCalls++;
        if (nanos > sceneMaxNanos) sceneMaxNanos = nanos;
    }

    public static void addOffscreenNanos(long nanos) {
        offscreenNanos += nanos;
        offscreenCalls++;
        if (nanos > offscreenMaxNanos) offscreenMaxNanos = nanos;
    }

    public static void addUniformNanos(long nanos) {
        uniformNanos += nanos;
        uniformCalls++;
        if (nanos > uniformMaxNanos) uniformMaxNanos = nanos;
    }

    public static void phaseTransitionNanos(long nanos) {
        transitionNanos += nanos;
        transitionCalls++;
        if (nanos > transitionMaxNanos) transitionMaxNanos = nanos;
    }

    public static void phaseAudioNanos(long nanos) {
        audioNanos += nanos;
        audioCalls++;
        if (nanos > audioMaxNanos) audioMaxNanos = nanos;
    }

    public static void phaseLayersNanos(long nanos) {
        layersNanos += nanos;
        layersCalls++;
        if (nanos > layersMaxNanos) layersMaxNanos = nanos;
    }

    public static void phaseBlurNanos(long nanos) {
        if (nanos > blurMaxNanos) blurMaxNanos = nanos;
    }

    public static void phaseBlurAllocNanos(long nanos) {
        blurAllocNanos += nanos;
        blurAllocCalls++;
        if (nanos > blurAllocMaxNanos) blurAllocMaxNanos = nanos;
    }

    public static void phaseBlurPassNanos(long nanos) {
        blurPassNanos += nanos;
        blurPassCalls++;
        if (nanos > blurPassMaxNanos) blurPassMaxNanos = nanos;
    }

    public static void phaseCaptureNanos(long nanos) {
        captureNanos += nanos;
        captureCalls++;
        if (nanos > captureMaxNanos) captureMaxNanos = nanos;
    }

    public static void phaseSceneBlurNanos(long nanos) {
        sceneBlurNanos += nanos;
        sceneBlurCalls++;
        if (nanos > sceneBlurMaxNanos) sceneBlurMaxNanos = nanos;
    }

    /**
     * Average cost per call for the phases that ran in the current window.
     * Empty when nothing ran. Worst-case costs are reported by
     * {@link #phaseSpikes}.
     */
    public static String phaseSummary() {
        StringBuilder sb = new StringBuilder(" | phases:");
        appendAverage(sb, "transition", transitionNanos, transitionCalls);
        appendAverage(sb, "capture", captureNanos, captureCalls);
        appendAverage(sb, "sceneBlur", sceneBlurNanos, sceneBlurCalls);
        appendAverage(sb, "layers", layersNanos, layersCalls);
        appendAverage(sb, "blurAlloc", blurAllocNanos, blurAllocCalls);
        appendAverage(sb, "blurPass", blurPassNanos, blurPassCalls);
        appendAverage(sb, "warp", warpNanos, warpCalls);
        appendAverage(sb, "submit", submitNanos, submitCalls);
        appendAverage(sb, "audio", audioNanos, audioCalls);
        // If nothing was appended, every phase had zero calls, so the bare prefix becomes an empty
        // string.
        return sb.length() == " | phases:".length() ? "" : sb.toString();
    }

    private static void appendAverage(StringBuilder sb, String name, long nanos, int calls) {
        if (calls <= 0) return;
        // Micros are truncated: 5,000,000 ns over 4 calls prints transition=1250us/4. The multiply
        // is done in long, so a large call count can't overflow int.
        sb.append(' ').append(name).append('=')
                .append(nanos / (1000L * calls)).append("us/").append(calls);
    }

    /** Adds text time to the current frame. */
    public static void addTextNanos(long nanos) {
        frameTextNanos += nanos;
    }

    /** Folds the finished frame's text cost into the spike tracking. */
    public static void endTextFrame() {
        // textMaxNanos holds the worst whole frame of text, not the worst single addTextNanos
        // call.
        if (frameTextNanos > textMaxNanos) textMaxNanos = frameTextNanos;
        frameTextNanos = 0;
    }

    /** Render targets created since last {@link #resetTimings()} (this window). */
    public static int targetsCreatedInWindow() {
        return windowTargetsCreated;
    }

    public static long targetBytesInWindow() {
        return windowTargetBytes;
    }

    /**
     * This window's render-target churn by label, e.g. {@code " | alloc: +1/-0
     * 2048KiB by blur-mip1=1/2048K"}. Empty when nothing was created or released.
     */
    public static String windowAllocations() {
        if (windowTargetsCreated == 0 && windowTargetsReleased == 0) return "";
        StringBuilder sb = new StringBuilder(" | alloc: +")
                .append(windowTargetsCreated).append("/-").append(windowTargetsReleased)
                .append(' ').append(windowTargetBytes / 1024).append("KiB");
        if (!windowAllocByLabel.isEmpty()) {
            // Largest byte totals first; only the first five labels are listed.
            sb.append(" by ");
            // Equal byte totals come out in HashMap order, which is not fixed.
            String[] parts = windowAllocByLabel.entrySet().stream()
                    .sorted((a, b) -> Long.compare(b.getValue()[1], a.getValue()[1]))
                    .map(e -> e.getKey() + "=" + e.getValue()[0] + "/" + (e.getValue()[1] / 1024) + "K")
                    .toArray(String[]::new);
            // With seven labels, five are listed, followed by ", +2".
            int shown = Math.min(parts.length, 5);
            for (int i = 0; i < shown; i++) {
                if (i > 0) sb.append(", ");
                sb.append(parts[i]);
            }
            if (parts.length > shown) sb.append(", +").append(parts.length - shown);
        }
        return sb.toString();
    }

    public static void phaseWarpNanos(long nanos) {
        warpNanos += nanos;
        warpCalls++;
        if (nanos > warpMaxNanos) warpMaxNanos = nanos;
    }

    public static void phaseSubmitNanos(long nanos) {
        submitNanos += nanos;
        submitCalls++;
        if (nanos > submitMaxNanos) submitMaxNanos = nanos;
    }

    /**
     * Per-phase worst-case costs in the current window, but only for phases
     * whose max reached {@code thresholdNanos} (e.g. " | phases: layers=12400us").
     * Empty when none did.
     */
    public static String phaseSpikes(long thresholdNanos) {
        String[] names = {"transition", "audio", "layers", "blur", "blurAlloc", "blurPass", "warp", "submit", "text"};
        long[] values = {transitionMaxNanos, audioMaxNanos, layersMaxNanos, blurMaxNanos, blurAllocMaxNanos, blurPassMaxNanos, warpMaxNanos, submitMaxNanos, textMaxNanos};
        StringBuilder sb = null;
        for (int i = 0; i < values.length; i++) {
            // With >=, a threshold of zero or below lists every phase, including ones that never
            // ran. Capture and sceneBlur maxima are tracked but not listed here.
            if (values[i] >= thresholdNanos) {
                if (sb == null) sb = new StringBuilder(" | phases:");
                sb.append(' ').append(names[i]).append('=').append(values[i] / 1000).append("us");
            }
        }
        return sb == null ? "" : sb.toString();
    }

    public static Snapshot snapshot() {
        // Only the per-frame counters and the scene/offscreen/uniform timings are copied. Phase
        // data is reported only through phaseSummary and phaseSpikes.
        return new Snapshot(passes, targetsCreated, targetsReleased, liveTargets, liveTargetBytes,
                uniformBytes, meshBytes,
                sceneNanos, sceneCalls, offscreenNanos, offscreenCalls, uniformNanos, uniformCalls,
                sceneMaxNanos, offscreenMaxNanos, uniformMaxNanos);
    }

    /**
     * Clears the per-window timing/spike accumulators and the window's
     * render-target churn.
     */
    public static void resetTimings() {
        // The per-frame counters and the live-target totals are left alone; they follow beginFrame
        // and the create/release calls.
        sceneNanos = 0; sceneCalls = 0;
        offscreenNanos = 0; offscreenCalls = 0;
        uniformNanos = 0; uniformCalls = 0;
        sceneMaxNanos = 0; offscreenMaxNanos = 0; uniformMaxNanos = 0;
        transitionMaxNanos = 0; audioMaxNanos = 0; layersMaxNanos = 0; blurMaxNanos = 0; warpMaxNanos = 0; submitMaxNanos = 0;
        blurAllocMaxNanos = 0; blurPassMaxNanos = 0; captureMaxNanos = 0; sceneBlurMaxNanos = 0;
        transitionNanos = 0; transitionCalls = 0;
        audioNanos = 0; audioCalls = 0;
        layersNanos = 0; layersCalls = 0;
        warpNanos = 0; warpCalls = 0;
        submitNanos = 0; submitCalls = 0;
        blurAllocNanos = 0; blurAllocCalls = 0;
        blurPassNanos = 0; blurPassCalls = 0;
        captureNanos = 0; captureCalls = 0;
        sceneBlurNanos = 0; sceneBlurCalls = 0;
        windowTargetsCreated = 0; windowTargetsReleased = 0; windowTargetBytes = 0;
        windowAllocByLabel.clear();
        frameTextNanos = 0; textMaxNanos = 0;
    }

    public record Snapshot(
            int passes,
            int targetsCreated,
            int targetsReleased,
            int liveTargets,
            long liveTargetBytes,
            long uniformBytes,
            long meshBytes,
            long sceneNanos,
            int sceneCalls,
            long offscreenNanos,
            int offscreenCalls,
            long uniformNanos,
            int uniformCalls,
            long sceneMaxNanos,
            long offscreenMaxNanos,
            long uniformMaxNanos
    ) {
        /** Average micros per call; 0 when there were no calls. */
        public static long averageMicros(long totalNanos, int calls) {
            // The division happens in two truncating steps: 2,999 ns over 2 calls gives 2 us, then
            // 1. Zero or negative calls return 0.
            return calls <= 0 ? 0 : totalNanos / 1000L / calls;
        }

        public static long maxMicros(long maxNanos) {
            return maxNanos / 1000L;
        }
    }
}
