// Stand-in for Modern UI's PointerIcon: a cursor shape (there is no cursor to change here).
package icyllis.modernui.view;

public final class PointerIcon {
    public static final int TYPE_DEFAULT = 1000, TYPE_HAND = 1002, TYPE_TEXT = 1008;
    private final int type;

    private PointerIcon(int type) {
        this.type = type;
    }

    public static PointerIcon getSystemIcon(int type) {
        return new PointerIcon(type);
    }

    public int getType() {
        return type;
    }
}
