// Stand-in for the game window: 1280x720 pixels at GUI scale 2, focused, on one 60 Hz monitor.
package com.mojang.blaze3d.platform;

public class Window {
    private static final Monitor MONITOR = new Monitor(1, new VideoMode(1920, 1080, 60));
    /**
     * Fixed size here; Blaze3D's window reports its real framebuffer size and scale.
     */
    private final int width = 1280;
    private final int height = 720;
    private final int guiScale = 2;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return width / guiScale;
    }

    public int getGuiScaledHeight() {
        return height / guiScale;
    }

    public Monitor findBestMonitor() {
        return MONITOR;
    }

    public boolean isIconified() {
        return false;
    }

    public boolean isExclusiveFullscreen() {
        return false;
    }
}
