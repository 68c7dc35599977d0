// Stand-in for a monitor the game window is on.
package com.mojang.blaze3d.platform;

public record Monitor(int id, VideoMode currentMode) {
}
