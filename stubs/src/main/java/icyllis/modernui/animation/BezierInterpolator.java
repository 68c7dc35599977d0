// Stand-in for Modern UI's BezierInterpolator: a cubic Bezier easing curve from (0,0) to (1,1).
package icyllis.modernui.animation;

public class BezierInterpolator implements TimeInterpolator {
    private final float x1, y1, x2, y2;

    public BezierInterpolator(float x1, float y1, float x2, float y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    private static float bezier(float t, float p1, float p2) {
        float u = 1 - t;
        return 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t;
    }

    @Override
    public float getInterpolation(float input) {
        if (input <= 0) return 0;
        if (input >= 1) return 1;
        // x(t) is monotonic for control points in [0, 1], so bisection finds t for the input.
        float lo = 0, hi = 1, t = input;
        for (int i = 0; i < 24; i++) {
            t = (lo + hi) / 2;
            if (bezier(t, x1, x2) < input) lo = t;
            else hi = t;
        }
        return bezier(t, y1, y2);
    }
}
