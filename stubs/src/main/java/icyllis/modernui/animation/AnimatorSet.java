// Stand-in for Modern UI's AnimatorSet: plays animators together and ends when all have ended.
package icyllis.modernui.animation;

import java.util.ArrayList;
import java.util.List;

public class AnimatorSet extends Animator {
    private final List<Animator> children = new ArrayList<>();
    private long duration = -1;
    private TimeInterpolator interpolator;
    private boolean started;
    private final AnimatorListener childListener = new AnimatorListener() {
        @Override
        public void onAnimationEnd(Animator animation) {
            if (started && children.stream().noneMatch(Animator::isStarted)) finish();
        }
    };

    public void playTogether(Animator... animators) {
        for (Animator a : animators) {
            children.add(a);
            a.addListener(childListener);
        }
    }

    @Override
    public AnimatorSet setDuration(long duration) {
        // Any value is stored here, and a negative one then leaves the children's own durations in
        // place at start. Modern UI's AnimatorSet instead throws IllegalArgumentException for a
        // negative duration.
        this.duration = duration;
        return this;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    @Override
    public void start() {
        started = true;
        paused = false;
        notifyStart();
        for (Animator a : children) {
            if (duration >= 0) a.setDuration(duration);
            if (interpolator != null) a.setInterpolator(interpolator);
            a.start();
        }
        if (children.isEmpty()) finish();
    }

    private void finish() {
        started = false;
        notifyEnd();
    }

    @Override
    public void cancel() {
        if (!started) return;
        started = false;
        for (Animator a : children) a.cancel();
        notifyCancel();
        notifyEnd();
    }

    @Override
    public void end() {
        boolean wasStarted = started;
        started = false;
        for (Animator a : children) a.end();
        if (!wasStarted) notifyStart();
        notifyEnd();
    }

    @Override
    public void pause() {
        super.pause();
        for (Animator a : children) a.pause();
    }

    @Override
    public void resume() {
        super.resume();
        for (Animator a : children) a.resume();
    }

    @Override
    public boolean isRunning() {
        return started && children.stream().anyMatch(Animator::isRunning);
    }

    @Override
    public boolean isStarted() {
        return started;
    }
}
