// Stand-in for Modern UI's Choreographer: frame callbacks, run once per game frame.
package icyllis.modernui.core;

import java.util.ArrayList;
import java.util.List;

public final class Choreographer {
    private static final Choreographer INSTANCE = new Choreographer();
    private final List<FrameCallback> callbacks = new ArrayList<>();

    private Choreographer() {
    }

    /**
     * This stub shares one instance across all threads; Modern UI's Choreographer, like Android's,
     * gives each looper thread its own.
     */
    public static Choreographer getInstance() {
        return INSTANCE;
    }

    public void postFrameCallback(FrameCallback callback) {
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    public void removeFrameCallback(FrameCallback callback) {
        synchronized (callbacks) {
            callbacks.removeIf(c -> c == callback);
        }
    }

    /** Runs the callbacks posted before this frame; those they post run next frame. */
    public void doFrame(long frameTimeNanos) {
        List<FrameCallback> batch;
        synchronized (callbacks) {
            batch = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        for (FrameCallback callback : batch) callback.doFrame(this, frameTimeNanos);
    }

    @FunctionalInterface
    public interface FrameCallback {
        void doFrame(Choreographer choreographer, long frameTimeNanos);
    }
}
