/*
 * Turns preset parameters into control-point offsets by sampling NoiseFlowField over a normalized
 * grid. Each sample is stretched by the asymmetry parameter, and each component is then softly
 * limited to below 0.85 in magnitude.
 */
package indi.etern.musichud.client.ui.render.warp;

import java.util.Objects;

/// Converts preset parameters into a grid of control-point offsets.
public final class WarpPresetGenerator {
    public static final float OFFSET_LIMIT = 0.85F;
    public static final int MIN_GRID = 2;
    public static final int MAX_GRID = 16;

    private WarpPresetGenerator() {}

    /// Returns two floats per control point ordered by row and then column.
    public static float[] generateOffsets(WarpPreset preset, int gridSize) {
        Objects.requireNonNull(preset, "preset");
        if (gridSize < MIN_GRID || gridSize > MAX_GRID) {
            throw new IllegalArgumentException("Invalid warp control grid size");
        }

        WarpPreset effective = preset;
        // SCALE is capped at half the number of grid intervals, with 0.5 as the lowest cap. For
        // gridSize 5 the cap is 2.0. A larger value is written into a copy, so the caller's preset
        // is untouched.
        float maxScale = Math.max(0.5F, (gridSize - 1) * 0.5F);
        float scale = preset.value(WarpParameter.SCALE);
        if (scale > maxScale) {
            effective = preset.copy();
            effective.setValue(WarpParameter.SCALE, maxScale);
        }

        float[] offsets = new float[gridSize * gridSize * 2];
        float[] sample = new float[2];
        float asymmetry = Math.clamp(effective.value(WarpParameter.ASYMMETRY), -1F, 1F);
        for (int y = 0; y < gridSize; y++) {
            // The divisor gridSize - 1 is at least 1 after the range check, so u and v run from 0
            // to 1.
            float v = (float) y / (gridSize - 1);
            for (int x = 0; x < gridSize; x++) {
                float u = (float) x / (gridSize - 1);
                NoiseFlowField.sample(u, v, effective, sample);
                // X samples are scaled from 1 - asymmetry at the left edge to 1 + asymmetry at the
                // right; Y samples vary over only half that range.
                float xFactor = 1F + asymmetry * (u - 0.5F) * 2F;
                float yFactor = 1F + asymmetry * (v - 0.5F);
                int index = (y * gridSize + x) * 2;
                offsets[index] = softClamp(sample[0] * xFactor, OFFSET_LIMIT);
                offsets[index + 1] = softClamp(sample[1] * yFactor, OFFSET_LIMIT);
            }
        }
        return offsets;
    }

    private static float softClamp(float value, float limit) {
        // NaN or infinite samples become 0. tanh maps any other value smoothly to a magnitude
        // below the limit.
        if (!Float.isFinite(value)) return 0F;
        return limit * (float) Math.tanh(value / limit);
    }
}
