package indi.etern.musichud.client.ui.hud.renderer;

import indi.etern.musichud.client.ui.render.SceneStyle;
import indi.etern.musichud.client.ui.render.gpu.SceneGpuContext;
import indi.etern.musichud.interfaces.ClientConfig;

/**
 * Resolves per-target, per-frame background decisions from configuration and runtime signals.
 *
 * <p>The pass shape is chosen from the cover/opacity signal, and the blur radii and overlay
 * strength are read or derived for the bound target. The resolver produces a pure
 * {@link BackgroundFramePlan} and never touches GPU resources, fonts, text, or layout.
 *
 * <p>The HUD fluid blur thickens as HUD height grows, while GUI uses a fixed higher radius.
 *
 * @see BackgroundFramePlan
 * @see BackgroundTarget
 */
public final class BackgroundFrameResolver {
    /**
     * Opacities within this margin of 0 or 1 are treated as exact, so float noise does not select
     * the MIXED composite.
     */
    private static final float EPSILON = 0.0001f;
    private static final ClientConfig CONFIG = ClientConfig.getInstance();

    private final BackgroundTarget target;

    /**
     * Binds the resolver to one target for its whole lifetime; the target selects which
     * keys of the shared configuration source the resolver reads.
     *
     * @param target GUI or HUD
     */
    public BackgroundFrameResolver(BackgroundTarget target) {
        this.target = target;
    }

    /**
     * Reports whether the bound target uses GUI-owned background overrides.
     *
     * @return {@code true} for {@link BackgroundTarget#GUI}
     */
    public boolean usesOverrides() {
        return this.target == BackgroundTarget.GUI;
    }

    /**
     * Resolves the configured fluid background opacity for the target.
     *
     * @return configured GUI or HUD fluid background opacity
     */
    public float fluidOpacityConfig() {
        return (float) (this.target == BackgroundTarget.GUI
                ? CONFIG.getGuiBackgroundFluidOpacity()
                : CONFIG.getHudBackgroundFluidOpacity());
    }

    /**
     * Builds the per-frame plan: pass shape from opacity and cover availability, blur radii from
     * the target policy, and the configured sampling black overlay.
     *
     * @param style the current style; its height drives the HUD fluid blur radius
     * @param source resolved scene color dimensions and gui scale for this frame
     * @param hasCover whether cover background data exists for this target; without a cover the
     *                 plan is {@link BackgroundFramePlan.Path#SAMPLING_ONLY}
     * @param masterOpacity master background opacity; at or below {@code EPSILON} selects
     *                      sampling-only, at or above {@code 1 - EPSILON} fluid-only, otherwise a
     *                      mixed composite
     * @return the immutable per-frame plan for pass submission
     */
    public BackgroundFramePlan plan(
            SceneStyle style,
            SceneGpuContext.MainColorSource source,
            boolean hasCover,
            float masterOpacity
    ) {
        BackgroundFramePlan.Path path;
        // A missing cover wins over opacity: with hasCover false the plan is sampling-only even at
        // opacity 1.
        if (!hasCover || masterOpacity <= EPSILON)
            path = BackgroundFramePlan.Path.SAMPLING_ONLY;
        else if (masterOpacity >= (1.0f - EPSILON))
            path = BackgroundFramePlan.Path.FLUID_ONLY;
        else
            path = BackgroundFramePlan.Path.MIXED;
        return new BackgroundFramePlan(
                path,
                this.sceneBlurRadius(),
                this.fluidBlurRadius(style, source),
                masterOpacity,
                this.samplingBlackOverlay()
        );
    }

    /**
     * Returns the configured screen/background blur radius for the target.
     *
     * @return GUI background blur radius, or HUD background blur radius
     */
    private int sceneBlurRadius() {
        return this.target == BackgroundTarget.GUI
                ? CONFIG.getGuiBackgroundBlurRadius()
                : CONFIG.getHudBackgroundBlurRadius();
    }

    /**
     * Resolves the fluid artwork blur radius: GUI is fixed at the maximum, while HUD grows
     * from the baseline toward the maximum as the element height goes from 52 units up to the
     * GUI-scaled screen height.
     *
     * @param style current HUD style; height decides HUD blur strength
     * @param source screen height and gui scale used to normalize the HUD height
     * @return final radius for the fluid artwork pass
     */
    private int fluidBlurRadius(SceneStyle style, SceneGpuContext.MainColorSource source) {
        int maxPixels = 512;
        if (this.target == BackgroundTarget.GUI) {
            return maxPixels;
        }

        // Ease the height fraction with softPlus to avoid a sharp curve near the reference height,
        // then interpolate between the baseline and maxPixels.
        int baseline = Math.min(96, maxPixels);
        float referenceHeight = 52.0f;
        // GUI-scaled screen height, never below 1. For example, 1080 pixels at scale 2 gives 540
        // units.
        float guiHeight = Math.max(1.0F, (float) source.height() / Math.max(1, source.guiScale()));
        // The divisor is kept at least 1, so a screen shorter than 52 units cannot divide by zero
        // or flip the sign. Clamping then caps t at 1.
        float t = (style.getHeight() - referenceHeight) / Math.max(1.0F, guiHeight - referenceHeight);
        t = Math.clamp(t, 0.0F, 1.0F);
        // With softness 64, softPlus is close to t for most of the range. At t = 0 it is ln2/64 ≈
        // 0.011, giving round(96 + 416 × 0.011) = 101 rather than 96. At t = 0.5 (296 units tall
        // on a 540-unit screen) it gives 304, and at t = 1 it gives 512.
        float soft = softPlus(t, 64.0F);
        return Math.round(baseline + (maxPixels - baseline) * Math.clamp(soft, 0.0F, 1.0F));
    }

    /**
     * Returns the configured dark overlay mixed over the scene backdrop; {@code 0} leaves the
     * backdrop untouched.
     *
     * @return configured sampling black overlay
     */
    private float samplingBlackOverlay() {
        return (float) (this.target == BackgroundTarget.GUI
                ? CONFIG.getGuiBackgroundSamplingBlackOverlay()
                : CONFIG.getHudBackgroundSamplingBlackOverlay());
    }

    /**
     * Math.exp(value * softness) stays finite here because value is clamped to [0, 1], so the
     * exponent is at most 64.
     */
    private static float softPlus(float value, float softness) {
        return (float) (Math.log1p(Math.exp(value * softness)) / softness);
    }
}
