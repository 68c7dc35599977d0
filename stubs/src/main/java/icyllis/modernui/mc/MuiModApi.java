// Stand-in for Modern UI's mod API: the UI thread queue and the frame clock (set once per game
// frame by the Modern UI mod stand-in), and the game's real GPU device.
package icyllis.modernui.mc;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.GpuDevice;

import icyllis.modernui.core.Core;

public class MuiModApi {
    private static final MuiModApi INSTANCE = new MuiModApi();
    private static final long START_NANOS = System.nanoTime();
    private static volatile long sFrameTimeNanos = START_NANOS;

    protected MuiModApi() {
    }

    public static MuiModApi get() {
        return INSTANCE;
    }

    /** The game's device itself (there is no validation layer around it here). */
    public GpuDevice getRealGpuDevice() {
        return RenderSystem.getDevice();
    }

    /** Queues the action for the UI thread (the render thread); it runs at the next frame. */
    public static void postToUiThread(Runnable action) {
        Core.postOnUiThread(action, 0);
    }

    /** System.nanoTime() at the start of the current frame. */
    public static long getFrameTimeNanos() {
        return sFrameTimeNanos;
    }

    /** Milliseconds from start to the current frame. */
    public static long getElapsedTime() {
        return (sFrameTimeNanos - START_NANOS) / 1_000_000L;
    }

    static void setFrameTimeNanos(long nanos) {
        sFrameTimeNanos = nanos;
    }
}
