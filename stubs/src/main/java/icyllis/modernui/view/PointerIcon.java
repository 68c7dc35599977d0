// Stand-in for Modern UI's PointerIcon: a cursor shape (there is no cursor to change here).
package icyllis.modernui.view;

public final class PointerIcon {
    private PointerIcon() {
    }
}
