// Stand-in for Modern UI's TimeInterpolator: maps elapsed fraction to animation progress.
package icyllis.modernui.animation;

@FunctionalInterface
public interface TimeInterpolator {
    TimeInterpolator LINEAR = t -> t;
    TimeInterpolator ACCELERATE = t -> t * t;
    TimeInterpolator DECELERATE = t -> 1 - (1 - t) * (1 - t);
    TimeInterpolator ACCELERATE_DECELERATE = t -> (float) (Math.cos((t + 1) * Math.PI) / 2 + 0.5);

    float getInterpolation(float input);
}
