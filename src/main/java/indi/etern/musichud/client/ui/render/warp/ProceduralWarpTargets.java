/*
 * Produces warp targets, which are control-grid offsets fitted by WarpPresetFitter for a 9×9
 * B-spline lattice at zoom 1. A target comes from either a fixed default preset or one randomized
 * from a caller's Random. Every target goes through build, which generates raw offsets from the
 * preset and then fits them to the safe determinant ratio. The default target is computed lazily
 * once and shared.
 */
package indi.etern.musichud.client.ui.render.warp;

import java.util.Objects;
import java.util.Random;

/**
 * Builds procedural warp targets from a constrained subset of {@link WarpPreset}; every target
 * is fitted to a 9x9 B-spline control grid.
 */
public final class ProceduralWarpTargets {
    public static final int GRID_SIZE = 9;
    public static final WarpMeshInterpolation INTERPOLATION = WarpMeshInterpolation.B_SPLINE;
    public static final float ZOOM = 1.0F;

    private static final int DEFAULT_SEED = 0x5eed;
    /**
     * Volatile so that double-checked locking in defaultTarget publishes a fully built Target to
     * other threads.
     */
    private static volatile Target defaultTarget;

    public record Target(
            float[] offsets,
            int gridSize,
            WarpMeshInterpolation interpolation,
            float zoom
    ) {
    }

    private ProceduralWarpTargets() {
    }

    /**
     * Repeated calls return the same instance, so callers sharing it should not modify its offsets
     * array.
     */
    public static Target defaultTarget() {
        Target target = defaultTarget;
        if (target == null) {
            synchronized (ProceduralWarpTargets.class) {
                target = defaultTarget;
                if (target == null) {
                    // Built once from a fresh default preset and cached.
                    target = build(defaultPreset());
                    defaultTarget = target;
                }
            }
        }
        return target;
    }

    /**
     * Builds a new preset each call; the same Random state yields the same target.
     */
    public static Target randomTarget(Random random) {
        Objects.requireNonNull(random, "random");
        WarpPreset preset = new WarpPreset();
        randomize(preset, random);
        return build(preset);
    }

    public static WarpPreset defaultPreset() {
        WarpPreset preset = new WarpPreset();
        preset.setSeed(DEFAULT_SEED);
        preset.setStream(true);
        preset.setValue(WarpParameter.GLOBAL, 0.10F);
        preset.setValue(WarpParameter.DETAIL, 0.425F);
        preset.setValue(WarpParameter.COMPRESS, 0.90F);
        preset.setValue(WarpParameter.STRETCH, 0.75F);
        preset.setValue(WarpParameter.SCALE, 3.5F);
        preset.setValue(WarpParameter.OCTAVES, 3.0F);
        preset.setValue(WarpParameter.ANGLE, 45.0F);
        preset.setValue(WarpParameter.PHASE, 0.5F);
        preset.setValue(WarpParameter.ASYMMETRY, 0.0F);
        preset.setValue(WarpParameter.PERSPECTIVE, 1.0F);
        preset.setValue(WarpParameter.ZOOM, ZOOM);
        return preset;
    }

    /**
     * Overwrites every parameter, the stream flag and the seed, so the prior contents of preset do
     * not matter. Stream mode and perspective 1 are always set, and only the other values vary.
     */
    public static void randomize(WarpPreset preset, Random random) {
        preset.setValue(WarpParameter.GLOBAL, randomValue(random, 0.0F, 0.20F, 0.01F));
        preset.setValue(WarpParameter.DETAIL, randomValue(random, 0.25F, 0.60F, 0.01F));
        preset.setValue(WarpParameter.COMPRESS, randomValue(random, 0.80F, 1.0F, 0.01F));
        preset.setValue(WarpParameter.STRETCH, randomValue(random, 0.5F, 1.0F, 0.01F));
        preset.setValue(WarpParameter.SCALE, randomValue(random, 3.0F, 4.0F, 0.05F));
        // Two to four octaves.
        preset.setValue(WarpParameter.OCTAVES, 2 + random.nextInt(3));
        // Angle is a whole number of degrees from 0 to 90 inclusive.
        preset.setValue(WarpParameter.ANGLE, random.nextInt(91));
        preset.setValue(WarpParameter.PHASE, randomValue(random, 0.0F, 1.0F, 0.01F));
        preset.setValue(WarpParameter.ASYMMETRY, randomValue(random, -1.0F, 1.0F, 0.01F));
        preset.setValue(WarpParameter.PERSPECTIVE, 1.0F);
        preset.setValue(WarpParameter.ZOOM, ZOOM);
        preset.setStream(true);
        // The seed is drawn last, so it consumes the final value taken from random.
        preset.setSeed(random.nextInt());
    }

    private static Target build(WarpPreset preset) {
        float[] raw = WarpPresetGenerator.generateOffsets(preset, GRID_SIZE);
        WarpPresetFitter.Result result = WarpPresetFitter.fit(raw, GRID_SIZE, INTERPOLATION, ZOOM, WarpPresetFitter.SAFE_MIN_DET_RATIO);
        return new Target(result.offsets(), GRID_SIZE, INTERPOLATION, ZOOM);
    }

    /**
     * Picks a value on a grid of step-sized increments from min to max inclusive. For example, 0
     * to 0.20 in steps of 0.01 gives steps = 20 and nextInt(21), so 0.00 through 0.20. The clamp
     * keeps float rounding from passing max.
     */
    private static float randomValue(Random random, float min, float max, float step) {
        int steps = Math.max(1, Math.round((max - min) / step));
        float value = min + random.nextInt(steps + 1) * step;
        return Math.clamp(value, min, max);
    }
}
