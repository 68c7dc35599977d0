// Stand-in for Modern UI's ScreenCallback: what a fragment tells the screen that hosts it.
package icyllis.modernui.mc;

public interface ScreenCallback {
    default boolean isPauseScreen() {
        return true;
    }
}
