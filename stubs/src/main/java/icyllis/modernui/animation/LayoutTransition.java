// Stand-in for Modern UI's LayoutTransition: layout changes take effect at once here (no
// animation is played, so timings are not kept); listeners hear a child's appearing or
// disappearing start and end together.
package icyllis.modernui.animation;

import java.util.ArrayList;
import java.util.List;

import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;

public class LayoutTransition {
    public static final int CHANGE_APPEARING = 0, CHANGE_DISAPPEARING = 1, APPEARING = 2,
            DISAPPEARING = 3, CHANGING = 4;
    private int enabled = 0b01111;
    private final List<TransitionListener> listeners = new ArrayList<>();

    public void enableTransitionType(int type) {
        enabled |= 1 << type;
    }

    public boolean isTransitionTypeEnabled(int type) {
        return (enabled & (1 << type)) != 0;
    }

    public void setDuration(long duration) {
    }

    public void setDuration(int type, long duration) {
    }

    public void setStartDelay(int type, long delay) {
    }

    public void setInterpolator(int type, TimeInterpolator interpolator) {
    }

    public void setAnimateParentHierarchy(boolean animate) {
    }

    public boolean isRunning() {
        return false;
    }

    public void addTransitionListener(TransitionListener listener) {
        listeners.add(listener);
    }

    /** Called by the container when a child is added: the change is instant, so start and end at once. */
    public void addChild(ViewGroup parent, View child) {
        notify(parent, child, APPEARING);
    }

    public void removeChild(ViewGroup parent, View child) {
        notify(parent, child, DISAPPEARING);
    }

    private void notify(ViewGroup parent, View child, int type) {
        if (!isTransitionTypeEnabled(type)) return;
        for (TransitionListener l : List.copyOf(listeners)) l.startTransition(this, parent, child, type);
        for (TransitionListener l : List.copyOf(listeners)) l.endTransition(this, parent, child, type);
    }

    public interface TransitionListener {
        void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType);

        void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType);
    }
}
