// Stand-in for a monitor's video mode.
package com.mojang.blaze3d.platform;

public record VideoMode(int width, int height, int refreshRate) {
    public int getRefreshRate() {
        return refreshRate;
    }
}
