// Stand-in for Minecraft's ARGB colour helpers.
package net.minecraft.util;

import org.joml.Vector4f;

public final class ARGB {
    private ARGB() {
    }

    /** Red, green, blue, alpha, each 0..1. */
    public static Vector4f vector4fFromARGB32(int argb) {
        return new Vector4f((argb >> 16 & 0xFF) / 255f, (argb >> 8 & 0xFF) / 255f, (argb & 0xFF) / 255f, (argb >>> 24) / 255f);
    }
}
