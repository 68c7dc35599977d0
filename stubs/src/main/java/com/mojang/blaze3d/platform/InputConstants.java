// Stand-in for Blaze3D's input constants: key kinds and the "no key" value.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final Key UNKNOWN = new Key(Type.KEYBOARD, -1);

    private InputConstants() {
    }

    public enum Type {
        /**
         * Blaze3D names this kind KEYSYM.
         */
        KEYBOARD,
        SCANCODE,
        MOUSE
    }

    public record Key(Type type, int getValue) {
    }
}
