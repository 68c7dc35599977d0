// Stand-in for Minecraft's mouse button event: GUI-scaled position, GLFW button, modifier bits.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button, int modifiers) {
}
