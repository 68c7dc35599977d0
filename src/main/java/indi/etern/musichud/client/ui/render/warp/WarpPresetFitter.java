/*
 * Shrinks a grid of control offsets by one scale factor until the warp mesh built from them passes
 * a fold check. Each check builds a mesh with WarpMeshEvaluator at a fixed validation resolution
 * and measures it with WarpMeshMetrics. If the unscaled offsets already pass, they are returned at
 * scale 1. Otherwise a bisection over the scale keeps the largest factor it found passing, and the
 * metrics are measured again on the scaled result.
 */
package indi.etern.musichud.client.ui.render.warp;

import java.util.Objects;

/// Finds the largest safe amplitude scale for a grid of control offsets.
public final class WarpPresetFitter {
    public static final float SAFE_MIN_DET_RATIO = 0.05F;
    public static final float MIN_GUARD_RATIO = 0.01F;
    public static final float MAX_GUARD_RATIO = 0.25F;
    public static final int VALIDATION_RESOLUTION = 65;

    private WarpPresetFitter() {}

    public record Result(float[] offsets, float fitScale, WarpMeshMetrics.Metrics metrics) {}

    public static Result fit(
            float[] rawOffsets,
            int gridSize,
            WarpMeshInterpolation interpolation,
            float zoom) {
        return fit(rawOffsets, gridSize, interpolation, zoom, SAFE_MIN_DET_RATIO);
    }

    public static Result fit(
            float[] rawOffsets,
            int gridSize,
            WarpMeshInterpolation interpolation,
            float zoom,
            float minDetRatio) {
        Objects.requireNonNull(rawOffsets, "rawOffsets");
        Objects.requireNonNull(interpolation, "interpolation");
        // The target must lie in (0, 1]; NaN, zero, negatives and values above 1 are rejected.
        if (!Float.isFinite(minDetRatio) || minDetRatio <= 0F || minDetRatio > 1F) {
            throw new IllegalArgumentException("Invalid fold guard target");
        }

        WarpMeshMetrics.Metrics initial = metrics(rawOffsets, gridSize, interpolation, zoom, 1F);
        if (safe(initial, minDetRatio)) {
            // The input is cloned so the result does not share the caller's array.
            return new Result(rawOffsets.clone(), 1F, initial);
        }

        float low = 0F;
        float high = 1F;
        // Sixteen halvings narrow [0, 1] to a width of 1/65536. For example, if 0.5 fails, high
        // becomes 0.5 and 0.25 is tried next. low only ever takes a candidate that passed, and
        // stays 0 if none pass.
        for (int index = 0; index < 16; index++) {
            float candidate = (low + high) * 0.5F;
            WarpMeshMetrics.Metrics metrics = metrics(rawOffsets, gridSize, interpolation, zoom, candidate);
            if (safe(metrics, minDetRatio)) low = candidate;
            else high = candidate;
        }

        float scale = low;
        float[] offsets = scaled(rawOffsets, scale);
        // The offsets are measured again after scaling so the returned metrics describe the
        // returned array.
        WarpMeshMetrics.Metrics metrics = metrics(offsets, gridSize, interpolation, zoom, 1F);
        return new Result(offsets, scale, metrics);
    }

    private static boolean safe(WarpMeshMetrics.Metrics metrics, float minDetRatio) {
        // Passing means no folded cells at all and a smallest determinant ratio at or above the
        // target.
        return metrics.foldedFraction() == 0F && metrics.minDetRatio() >= minDetRatio;
    }

    private static WarpMeshMetrics.Metrics metrics(
            float[] offsets,
            int gridSize,
            WarpMeshInterpolation interpolation,
            float zoom,
            float scale) {
        // At scale 1 the array is used directly, with no copy.
        float[] source = scale == 1F ? offsets : scaled(offsets, scale);
        WarpMesh mesh = WarpMeshEvaluator.evaluate(
                source, gridSize, interpolation, VALIDATION_RESOLUTION, zoom);
        return WarpMeshMetrics.measure(mesh);
    }

    private static float[] scaled(float[] offsets, float scale) {
        float[] result = new float[offsets.length];
        for (int index = 0; index < offsets.length; index++) {
            result[index] = offsets[index] * scale;
        }
        return result;
    }
}
