package indi.etern.musichud.client.ui.render.text;

import java.util.Arrays;

/**
 * A left-to-right text gradient described by arbitrary ARGB color stops.
 * Positions are normalized to the horizontal extent of the whole rendered text;
 * a two-stop instance is the ordinary linear gradient.
 */
public final class GradientSpec {
    private final float[] positions;
    private final int[] colors;

    private GradientSpec(float[] positions, int[] colors) {
        this.positions = positions;
        this.colors = colors;
    }

    /**
     * Convenience for the common horizontal text gradient.
     */
    public static GradientSpec twoStop(int startArgb, int endArgb) {
        return new GradientSpec(new float[]{0F, 1F}, new int[]{startArgb, endArgb});
    }

    /**
     * A single color on both ends, i.e. no visible gradient.
     */
    public static GradientSpec flat(int argb) {
        return twoStop(argb, argb);
    }

    /**
     * Multi-stop factory. Stops are sorted by position so callers can supply
     * them in any order, stops sharing a position are coalesced (the later one
     * wins), and lengths of {@code positions} and {@code colors} must match.
     */
    public static GradientSpec of(float[] positions, int[] colors) {
        if (positions.length != colors.length) {
            throw new IllegalArgumentException("positions and colors must have the same length");
        }
        if (positions.length == 0) {
            throw new IllegalArgumentException("a gradient needs at least one stop");
        }
        // Indices are sorted instead of the arrays so each position stays paired with its color.
        Integer[] order = new Integer[positions.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Object sort is stable, so equal positions keep caller order and the later color wins
        // below.
        Arrays.sort(order, (a, b) -> Float.compare(positions[a], positions[b]));
        float[] outPositions = new float[positions.length];
        int[] outColors = new int[colors.length];
        int size = 0;
        for (int index : order) {
            float position = positions[index];
            // A position equal to the previous stop overwrites that stop's color. For example,
            // positions {0.5, 0, 0.5} with colors {A, B, C} give stops [0, 0.5] with colors [B,
            // C].
            if (size > 0 && position <= outPositions[size - 1]) {
                if (position < outPositions[size - 1]) {
                    position = outPositions[size - 1];
                }
                outPositions[size - 1] = position;
                outColors[size - 1] = colors[index];
            } else {
                outPositions[size] = position;
                outColors[size] = colors[index];
                ++size;
            }
        }
        // Trim to the number of distinct positions kept.
        return new GradientSpec(Arrays.copyOf(outPositions, size),
                Arrays.copyOf(outColors, size));
    }

    /**
     * Builds a two-stop gradient that transitions from {@code beforeArgb} to
     * {@code afterArgb} between {@code center - halfWidth} and
     * {@code center + halfWidth}.
     *
     * <p>{@code center}/{@code halfWidth} are normalized over the whole
     * rendered text and may lie outside {@code [0, 1]}.</p>
     */
    public static GradientSpec window(int beforeArgb, int afterArgb,
                                      float center, float halfWidth) {
        // A halfWidth of zero collapses to one stop holding afterArgb. A negative halfWidth swaps
        // which color comes first after sorting.
        return of(new float[]{center - halfWidth, center + halfWidth},
                new int[]{beforeArgb, afterArgb});
    }

    /**
     * t is clamped to [0, 1], and end colors hold beyond the outer stops. Stops may lie outside
     * [0, 1]. For example, window(A, B, 0.5, 0.25) has stops at 0.25 and 0.75, and sample(0.5)
     * gives the midpoint color. With one stop, an early return always fires.
     */
    public int sample(float t, float alpha) {
        float clamped = Math.clamp(t, 0F, 1F);
        int last = positions.length - 1;
        if (clamped <= positions[0]) {
            return applyAlpha(colors[0], alpha);
        }
        if (clamped >= positions[last]) {
            return applyAlpha(colors[last], alpha);
        }
        int index = 0;
        // Linear scan keeps index at most last - 1, so index + 1 stays valid.
        while (index < last - 1 && clamped > positions[index + 1]) {
            ++index;
        }
        float start = positions[index];
        float end = positions[index + 1];
        // A zero-width segment uses its start color instead of dividing by zero.
        float u = end > start ? (clamped - start) / (end - start) : 0F;
        return applyAlpha(lerpColor(colors[index], colors[index + 1], u), alpha);
    }

    /**
     * Equivalent to {@link #sample(float, float)} with {@code alpha = 1}.
     */
    public int sample(float t) {
        return sample(t, 1F);
    }

    private static int lerpColor(int from, int to, float u) {
        // The >>> shift keeps alpha from sign-extending. Each channel is rounded on its own.
        int a = Math.round((from >>> 24 & 0xFF) + u * ((to >>> 24 & 0xFF) - (from >>> 24 & 0xFF)));
        int r = Math.round((from >> 16 & 0xFF) + u * ((to >> 16 & 0xFF) - (from >> 16 & 0xFF)));
        int g = Math.round((from >> 8 & 0xFF) + u * ((to >> 8 & 0xFF) - (from >> 8 & 0xFF)));
        int b = Math.round((from & 0xFF) + u * ((to & 0xFF) - (from & 0xFF)));
        return a << 24 | r << 16 | g << 8 | b;
    }

    private static int applyAlpha(int argb, float alpha) {
        int base = argb >>> 24 & 0xFF;
        // Truncates, so 255 * 0.5 gives 127. The clamp keeps alpha above 1 or below 0 within
        // 0..255.
        int scaled = Math.clamp((int) (base * alpha), 0, 255);
        return scaled << 24 | (argb & 0x00FFFFFF);
    }
}
