/*
 * Gathers fixed constants for blur radii, brightness and saturation, cover sizing and transition,
 * highlight darkening, audio-reactive scaling, and cover rotation and drift; the private
 * constructor keeps the class from being instantiated.
 */
package indi.etern.musichud.client.ui.render;

/** Tunable knobs for the fluid album-cover backdrop. */
public final class FluidBackgroundSettings {
    /** Blur radius of the full-screen GUI backdrop. */
    public static final int GUI_FLUID_BLUR_RADIUS = 512;
    /** Blur radius of the HUD backdrop. */
    public static final int HUD_FLUID_BLUR_RADIUS = 96;

    public static final float BACKGROUND_OVERALL_BRIGHTNESS = 0.65f;
    public static final float BACKGROUND_NATURAL_SATURATION = 2.0f;

    public static final float COVER_TARGET_LONG_EDGE_SCALE = 0.5f;
    public static final int COVER_TARGET_MIN_LONG_EDGE = 64;
    public static final int COVER_TARGET_MAX_LONG_EDGE = 320;
    public static final float COVER_TRANSITION_SECONDS = 0.5f;
    public static final int BLUR_MAX_LEVELS = 4;
    public static final float COVER_LAYER_OPACITY = 1.0f;

    public static final float HIGHLIGHT_DARKENING = 0.3f;
    public static final float HIGHLIGHT_KNEE = 0.0f;
    public static final float HIGHLIGHT_FULL = 0.75f;

    public static final double AUDIO_SCALE_AMOUNT = 0.5;
    /**
     * The low and mid weights add up to about 0.997, just under one.
     */
    public static final double AUDIO_LOW_WEIGHT = 2.0 / 3.0;
    public static final double AUDIO_MID_WEIGHT = 0.33;

    /**
     * At 12 degrees per second a full turn takes 30 seconds.
     */
    public static final float COVER_ROTATION_SPEED_DEGREES_PER_SECOND = 12.0f;

    public static final float COVER_DRIFT_X = 0.25f;
    public static final float COVER_DRIFT_Y = 0.15f;
    public static final float COVER_DRIFT_SPEED = 0.5f;


    /**
     * Orbit drift offsets are smaller than the plain drift offsets: 0.10 against 0.25 on X and
     * 0.05 against 0.15 on Y.
     */
    public static final float COVER_ORBIT_DRIFT_X = 0.10f;
    public static final float COVER_ORBIT_DRIFT_Y = 0.05f;

    /** Reference height used to scale the HUD blur radius. */
    public static final float HUD_FLUID_RADIUS_REFERENCE_HEIGHT = 52.0f;
    public static final float HUD_FLUID_RADIUS_SOFTNESS = 64.0f;

    private FluidBackgroundSettings() {}
}
