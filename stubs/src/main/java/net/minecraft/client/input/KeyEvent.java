// Stand-in for Minecraft's key event: GLFW key, scan code ("keycode") and modifier bits.
package net.minecraft.client.input;

public record KeyEvent(int key, int keycode, int modifiers) {
}
