// Stand-in for Modern UI's MotionEasingUtils: Material motion easing curves.
package icyllis.modernui.animation;

public final class MotionEasingUtils {
    public static final TimeInterpolator MOTION_EASING_STANDARD = new BezierInterpolator(0.2f, 0f, 0f, 1f);
    public static final TimeInterpolator MOTION_EASING_EMPHASIZED = new BezierInterpolator(0.2f, 0f, 0f, 1f);

    private MotionEasingUtils() {
    }
}
