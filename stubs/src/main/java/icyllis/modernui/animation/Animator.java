// Stand-in for Modern UI's Animator: the base of animations driven by Choreographer frames.
package icyllis.modernui.animation;

import java.util.ArrayList;
import java.util.List;

public abstract class Animator {
    private final List<AnimatorListener> listeners = new ArrayList<>();
    boolean paused;

    public abstract void start();

    public abstract void cancel();

    public abstract void end();

    public abstract boolean isRunning();

    public boolean isStarted() {
        return isRunning();
    }

    public abstract Animator setDuration(long duration);

    public abstract long getDuration();

    public abstract void setInterpolator(TimeInterpolator interpolator);

    /**
     * Start delay is ignored in this stub and always reads back as 0, unlike Modern UI, where an
     * animator waits that delay before it starts.
     */
    public void setStartDelay(long startDelay) {
    }

    public long getStartDelay() {
        return 0;
    }

    public void pause() {
        if (isStarted()) paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void addListener(AnimatorListener listener) {
        listeners.add(listener);
    }

    public void removeListener(AnimatorListener listener) {
        listeners.remove(listener);
    }

    void notifyStart() {
        for (AnimatorListener l : List.copyOf(listeners)) l.onAnimationStart(this);
    }

    void notifyEnd() {
        for (AnimatorListener l : List.copyOf(listeners)) l.onAnimationEnd(this);
    }

    void notifyCancel() {
        for (AnimatorListener l : List.copyOf(listeners)) l.onAnimationCancel(this);
    }

    void notifyRepeat() {
        for (AnimatorListener l : List.copyOf(listeners)) l.onAnimationRepeat(this);
    }
}
