// Stand-in for Modern UI's ValueAnimator: animates float values over time, advanced by
// Choreographer frame callbacks (one step per game frame); the first frame fixes the start time.
package icyllis.modernui.animation;

import java.util.ArrayList;
import java.util.List;

import icyllis.modernui.core.Choreographer;

public class ValueAnimator extends Animator {
    public static final int INFINITE = -1;

    PropertyValuesHolder[] values = new PropertyValuesHolder[0];
    private long duration = 300, startDelay;
    private TimeInterpolator interpolator = TimeInterpolator.ACCELERATE_DECELERATE;
    private int repeatCount, iteration;
    private boolean started;
    private long startTime = -1, lastFrameTime;
    private float fraction;
    private final List<AnimatorUpdateListener> updateListeners = new ArrayList<>();
    private final Choreographer.FrameCallback frame = this::doFrame;

    public ValueAnimator() {
    }

    public static ValueAnimator ofFloat(float... values) {
        ValueAnimator animator = new ValueAnimator();
        animator.setFloatValues(values);
        return animator;
    }

    public void setFloatValues(float... values) {
        this.values = new PropertyValuesHolder[]{PropertyValuesHolder.ofFloat(null, values)};
    }

    public void setValues(PropertyValuesHolder... values) {
        this.values = values.clone();
    }

    @Override
    public ValueAnimator setDuration(long duration) {
        // A negative duration is clamped to 0 here, whereas Modern UI's ValueAnimator throws
        // IllegalArgumentException for it.
        this.duration = Math.max(0, duration);
        return this;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public void setStartDelay(long startDelay) {
        this.startDelay = startDelay;
    }

    @Override
    public long getStartDelay() {
        return startDelay;
    }

    @Override
    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator != null ? interpolator : TimeInterpolator.LINEAR;
    }

    public void setRepeatCount(int count) {
        repeatCount = count;
    }

    public void addUpdateListener(AnimatorUpdateListener listener) {
        updateListeners.add(listener);
    }

    public Object getAnimatedValue() {
        return values.length == 0 ? null : values[0].valueAt(fraction);
    }

    public float getAnimatedFraction() {
        return fraction;
    }

    /** The object whose properties the values are written to; none for a plain ValueAnimator. */
    Object target() {
        return null;
    }

    @Override
    public void start() {
        if (started) Choreographer.getInstance().removeFrameCallback(frame);
        for (PropertyValuesHolder h : values) h.startFromCurrent(target());
        started = true;
        paused = false;
        startTime = -1;
        iteration = 0;
        notifyStart();
        if (startDelay == 0) animateValue(0);
        Choreographer.getInstance().postFrameCallback(frame);
    }

    private void doFrame(Choreographer choreographer, long frameTimeNanos) {
        if (!started) return;
        if (startTime < 0) startTime = frameTimeNanos;
        // Paused time does not count: the start moves with the frames spent paused.
        else if (paused) startTime += frameTimeNanos - lastFrameTime;
        lastFrameTime = frameTimeNanos;
        if (paused) {
            choreographer.postFrameCallback(frame);
            return;
        }
        long playTime = (frameTimeNanos - startTime) / 1_000_000L - startDelay;
        if (playTime < 0) {
            choreographer.postFrameCallback(frame);
            return;
        }
        float total = duration == 0 ? Float.POSITIVE_INFINITY : (float) playTime / duration;
        int iter = (int) Math.min(Integer.MAX_VALUE, Math.floor(total));
        if (repeatCount != INFINITE && iter > repeatCount) {
            endAnimation();
            return;
        }
        if (iter > iteration) {
            iteration = iter;
            notifyRepeat();
        }
        animateValue(total - iter);
        choreographer.postFrameCallback(frame);
    }

    private void endAnimation() {
        animateValue(1);
        started = false;
        notifyEnd();
    }

    void animateValue(float rawFraction) {
        fraction = interpolator.getInterpolation(rawFraction);
        for (PropertyValuesHolder h : values) h.apply(target(), h.valueAt(fraction));
        for (AnimatorUpdateListener l : List.copyOf(updateListeners)) l.onAnimationUpdate(this);
    }

    @Override
    public void cancel() {
        if (!started) return;
        started = false;
        Choreographer.getInstance().removeFrameCallback(frame);
        notifyCancel();
        notifyEnd();
    }

    @Override
    public void end() {
        if (!started) {
            notifyStart();
            for (PropertyValuesHolder h : values) h.startFromCurrent(target());
        }
        Choreographer.getInstance().removeFrameCallback(frame);
        started = true;
        endAnimation();
    }

    @Override
    public boolean isRunning() {
        return started && (startDelay == 0 || startTime >= 0);
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @FunctionalInterface
    public interface AnimatorUpdateListener {
        void onAnimationUpdate(ValueAnimator animation);
    }
}
