/*
 * Two shaping curves over an input clamped to [0, 1]. envelope is a raised cosine that is 0 at
 * both ends and 1 at 0.5. ease is smoothstep, which rises from 0 to 1 with zero slope at the ends.
 */
package indi.etern.musichud.client.ui.render.warp;

/** Small timing helpers kept independent of rendering state. */
public final class ProceduralWarpTiming {
    private static final float TWO_PI = (float) (Math.PI * 2.0D);

    private ProceduralWarpTiming() {
    }

    public static float envelope(float phase) {
        float p = Math.clamp(phase, 0.0F, 1.0F);
        return 0.5F - 0.5F * (float) Math.cos(TWO_PI * p);
    }

    public static float ease(float progress) {
        float p = Math.clamp(progress, 0.0F, 1.0F);
        return p * p * (3.0F - 2.0F * p);
    }
}
