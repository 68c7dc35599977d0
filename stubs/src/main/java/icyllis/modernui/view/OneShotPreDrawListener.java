// Stand-in for Modern UI's OneShotPreDrawListener: runs an action once, just before the next
// draw of the window that holds the view.
package icyllis.modernui.view;

import java.util.ArrayList;
import java.util.List;

public final class OneShotPreDrawListener {
    private static final List<OneShotPreDrawListener> PENDING = new ArrayList<>();
    private final View view;
    private final Runnable runnable;

    private OneShotPreDrawListener(View view, Runnable runnable) {
        this.view = view;
        this.runnable = runnable;
    }

    public static OneShotPreDrawListener add(View view, Runnable runnable) {
        OneShotPreDrawListener listener = new OneShotPreDrawListener(view, runnable);
        PENDING.add(listener);
        return listener;
    }

    public void removeListener() {
        PENDING.remove(this);
    }

    /** Called by the window before it draws: runs the actions of the attached views. */
    public static void dispatchPreDraw() {
        for (OneShotPreDrawListener l : List.copyOf(PENDING)) {
            if (l.view.isAttachedToWindow()) {
                PENDING.remove(l);
                l.runnable.run();
            }
        }
    }
}
