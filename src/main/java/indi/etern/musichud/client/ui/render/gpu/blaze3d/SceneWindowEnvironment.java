/*
 * Keeps one static snapshot of the window state: focus, iconified and fullscreen flags, monitor,
 * refresh rate, framebuffer size and GUI scale. Each sample() compares fresh values with the
 * previous snapshot, bumps change counters and then replaces the snapshot. The first sample only
 * records. describe() formats the snapshot and counters. beginWindow() zeroes the counters and
 * leaves the snapshot intact. Monitor handles map to small indexes in the order they are first
 * seen.
 */
package indi.etern.musichud.client.ui.render.gpu.blaze3d;

import com.mojang.blaze3d.platform.Monitor;
import com.mojang.blaze3d.platform.VideoMode;
import com.mojang.blaze3d.platform.Window;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * Samples host window state and counts focus, monitor and size changes between samples.
 */
public final class SceneWindowEnvironment {
    /**
     * Maps a monitor id to an index. It is never cleared, so a monitor keeps its index for the
     * life of the process.
     */
    private static final Map<Integer, Integer> MONITOR_INDEXES = new HashMap<>();
    /**
     * Stays false until one full sample completes, so the default field values are never counted
     * as changes.
     */
    private static boolean sampled;
    private static boolean focused;
    private static boolean iconified;
    private static boolean fullscreen;
    /**
     * -1 means no sample yet or no monitor found. The same holds for refreshRate.
     */
    private static int monitorIndex = -1;
    private static int refreshRate = -1;
    private static int framebufferWidth;
    private static int framebufferHeight;
    private static int guiScale;
    private static int focusChanges;
    private static int monitorChanges;
    private static int sizeChanges;

    private SceneWindowEnvironment() {}

    public static void sample() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a client or window the snapshot and counters are left as they were.
        if (minecraft == null) return;
        Window window = minecraft.getWindow();
        if (window == null) return;
        Monitor monitor = window.findBestMonitor();
        boolean newFocus = minecraft.isWindowActive();
        boolean newIconified = window.isIconified();
        boolean newFullscreen = window.isExclusiveFullscreen();
        int newWidth = window.getWidth();
        int newHeight = window.getHeight();
        int newScale = window.getGuiScale();
        int newMonitor = monitorIndex(monitor);
        int newRefresh = refreshRate(monitor);
        // For example, if focus goes from true to false between samples, focusChanges rises by
        // one. Changes to the iconified flag, fullscreen flag and refresh rate are not counted.
        if (sampled) {
            if (newFocus != focused) focusChanges++;
            if (newMonitor != monitorIndex) monitorChanges++;
            // Width, height and scale are counted together. A sample where both width and scale
            // change adds only one.
            if (newWidth != framebufferWidth || newHeight != framebufferHeight || newScale != guiScale) sizeChanges++;
        }
        sampled = true;
        focused = newFocus;
        iconified = newIconified;
        fullscreen = newFullscreen;
        framebufferWidth = newWidth;
        framebufferHeight = newHeight;
        guiScale = newScale;
        monitorIndex = newMonitor;
        refreshRate = newRefresh;
    }

    /** Compact status suffix; change counters accumulate since the last {@link #beginWindow()}. */
    public static String describe() {
        return " | env: focus=" + (focused ? 1 : 0)
                + " icon=" + (iconified ? 1 : 0)
                + " full=" + (fullscreen ? 1 : 0)
                + " mon=" + monitorIndex
                + " hz=" + refreshRate
                + " fb=" + framebufferWidth + "x" + framebufferHeight + "@" + guiScale
                + " chg=" + focusChanges + "/" + monitorChanges + "/" + sizeChanges;
    }

    /**
     * Only the counters reset. The next sample() still compares against the last snapshot.
     */
    public static void beginWindow() {
        focusChanges = 0;
        monitorChanges = 0;
        sizeChanges = 0;
    }

    private static int monitorIndex(Monitor monitor) {
        if (monitor == null) return -1;
        int handle = monitor.id();
        Integer known = MONITOR_INDEXES.get(handle);
        if (known != null) return known;
        // The next index equals the map size. For example, the third distinct handle seen gets
        // index 2.
        int assigned = MONITOR_INDEXES.size();
        MONITOR_INDEXES.put(handle, assigned);
        return assigned;
    }

    private static int refreshRate(Monitor monitor) {
        if (monitor == null) return -1;
        VideoMode mode = monitor.currentMode();
        // The refresh rate is rounded to the nearest integer, so 59.94 reports as 60. A missing
        // mode reports -1.
        return mode == null ? -1 : Math.round(mode.getRefreshRate());
    }
}
