/*
 * Splits the time elapsed since startTime into ten-second cycles. index counts whole cycles, and
 * its floor makes times before the start give negative indices. phase returns the fraction through
 * the current cycle, clamped to [0, 1].
 */
package indi.etern.musichud.client.ui.render.warp;

public final class ProceduralWarpCycle {
    public static final float PERIOD_SECONDS = 10.0F;

    private ProceduralWarpCycle() {
    }

    public static long index(float time, float startTime) {
        return (long) Math.floor((time - startTime) / PERIOD_SECONDS);
    }

    public static float phase(float time, float startTime) {
        double cycles = (time - startTime) / (double) PERIOD_SECONDS;
        float phase = (float) (cycles - Math.floor(cycles));
        return Math.clamp(phase, 0.0F, 1.0F);
    }
}
