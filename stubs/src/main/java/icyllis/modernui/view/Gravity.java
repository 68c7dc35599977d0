// Stand-in for Modern UI's Gravity: the usual gravity bits and placing a box inside a container.
package icyllis.modernui.view;

import icyllis.modernui.graphics.Rect;

public final class Gravity {
    public static final int NO_GRAVITY = 0;
    public static final int CENTER_HORIZONTAL = 0x01, LEFT = 0x03, RIGHT = 0x05;
    public static final int CENTER_VERTICAL = 0x10, TOP = 0x30, BOTTOM = 0x50;
    public static final int FILL_HORIZONTAL = 0x07, FILL_VERTICAL = 0x70, FILL = 0x77;
    public static final int CENTER = 0x11;
    public static final int RELATIVE_LAYOUT_DIRECTION = 0x00800000;
    public static final int START = RELATIVE_LAYOUT_DIRECTION | LEFT, END = RELATIVE_LAYOUT_DIRECTION | RIGHT;
    public static final int HORIZONTAL_GRAVITY_MASK = 0x07, VERTICAL_GRAVITY_MASK = 0x70;
    public static final int RELATIVE_HORIZONTAL_GRAVITY_MASK = START | END;

    private Gravity() {
    }

    /** Offset of a box of size {@code size} in a span of {@code span} along one axis. */
    static int offset(int axisGravity, boolean horizontal, int span, int size) {
        int g = horizontal ? axisGravity & HORIZONTAL_GRAVITY_MASK : (axisGravity & VERTICAL_GRAVITY_MASK) >> 4;
        return switch (g) {
            case 0x01 -> (span - size) / 2;
            case 0x05 -> span - size;
            default -> 0;
        };
    }

    public static void apply(int gravity, int w, int h, Rect container, Rect outRect) {
        int x = container.left + offset(gravity, true, container.width(), w);
        int y = container.top + offset(gravity, false, container.height(), h);
        outRect.set(x, y, x + w, y + h);
    }
}
