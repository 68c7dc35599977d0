// Stand-in for Modern UI's Gravity: the gravity bits.
package icyllis.modernui.view;

public final class Gravity {
    public static final int NO_GRAVITY = 0;
    public static final int CENTER_HORIZONTAL = 0x01, LEFT = 0x03, RIGHT = 0x05;
    public static final int CENTER_VERTICAL = 0x10, TOP = 0x30, BOTTOM = 0x50;
    public static final int CENTER = 0x11;
    public static final int RELATIVE_LAYOUT_DIRECTION = 0x00800000;
    public static final int START = RELATIVE_LAYOUT_DIRECTION | LEFT, END = RELATIVE_LAYOUT_DIRECTION | RIGHT;
    public static final int HORIZONTAL_GRAVITY_MASK = 0x07, VERTICAL_GRAVITY_MASK = 0x70;

    private Gravity() {
    }
}
