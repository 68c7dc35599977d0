package indi.etern.musichud.client.ui.render.text;

/**
 * Multiplies the gradient alpha near the left and right edges of a box. Box edges and bands are
 * given in GUI space and converted into the local coordinate space passed to
 * {@code writeVertices}; the left and right factors are multiplied together.
 */
public final class TextEdgeFade {
    /**
     * Both strengths are zero, so factorAt always returns 1.
     */
    public static final TextEdgeFade NONE = new TextEdgeFade(0, 0, 0, 0, 0, 0);

    private final float leftStart;
    private final float leftEnd;
    private final float rightStart;
    private final float rightEnd;
    private final float leftStrength;
    private final float rightStrength;

    private TextEdgeFade(float leftStart, float leftEnd, float rightStart, float rightEnd,
                         float leftStrength, float rightStrength) {
        this.leftStart = leftStart;
        this.leftEnd = leftEnd;
        this.rightStart = rightStart;
        this.rightEnd = rightEnd;
        this.leftStrength = leftStrength;
        this.rightStrength = rightStrength;
    }

    /**
     * @param drawOriginGuiX the text origin in GUI space
     * @param scale text draw-matrix scale
     */
    public static TextEdgeFade between(float boxLeftGui, float boxRightGui, float leftBandGui,
                                       float rightBandGui, float leftStrength, float rightStrength,
                                       float drawOriginGuiX, float scale) {
        // Non-positive scale, an empty, inverted or NaN box, or no strength on either side yields
        // NONE.
        if (scale <= 0.0f || !(boxRightGui > boxLeftGui) ||
            (leftStrength <= 0.0f && rightStrength <= 0.0f)) {
            return NONE;
        }
        float inverseScale = 1.0f / scale;
        // Local = (gui - origin) / scale. Example: box left 110, origin 100, scale 2 gives 5.
        float scrollLeftLocal = (boxLeftGui - drawOriginGuiX) * inverseScale;
        float scrollRightLocal = (boxRightGui - drawOriginGuiX) * inverseScale;
        return new TextEdgeFade(
                scrollLeftLocal, scrollLeftLocal + Math.max(0.0f, leftBandGui) * inverseScale,
                scrollRightLocal - Math.max(0.0f, rightBandGui) * inverseScale, scrollRightLocal,
                TextEdgeFade.clamp01(leftStrength), TextEdgeFade.clamp01(rightStrength));
    }

    public float factorAt(float localX) {
        float alpha = 1.0f;
        if (leftStrength > 0.0f) {
            // Before leftStart the factor is 1 - leftStrength, and past leftEnd it is 1. The right
            // edge mirrors this between rightStart and rightEnd.
            alpha *= 1.0f - leftStrength * (1.0f - ramp(localX, leftStart, leftEnd));
        }
        if (rightStrength > 0.0f) {
            alpha *= 1.0f - rightStrength * ramp(localX, rightStart, rightEnd);
        }
        return alpha;
    }

    /** Smoothstep of {@code t} clamped to [0, 1]. */
    public static float smoothstep(float t) {
        float clamped = clamp01(t);
        return clamped * clamped * (3.0f - 2.0f * clamped);
    }

    private static float ramp(float x, float from, float to) {
        // A zero-width band becomes a hard step at `to`, avoiding a division by zero.
        if (to <= from) {
            return x >= to ? 1.0f : 0.0f;
        }
        return smoothstep((x - from) / (to - from));
    }

    private static float clamp01(float value) {
        if (value <= 0.0f) {
            return 0.0f;
        }
        return Math.min(value, 1.0f);
    }
}
