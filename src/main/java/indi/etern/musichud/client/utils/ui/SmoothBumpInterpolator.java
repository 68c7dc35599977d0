/*
 * Maps animation input through x^alpha·(1−x)^beta divided by its value at alpha/(alpha+beta),
 * where that curve has zero slope. The output is therefore 1 there and 0 at and outside both ends.
 */
package indi.etern.musichud.client.utils.ui;

import icyllis.modernui.animation.TimeInterpolator;

/**
 * Bump-shaped interpolator: rises from 0 to a peak of 1 and falls back to 0 over the input range (0, 1).
 */
public class SmoothBumpInterpolator implements TimeInterpolator {
    private final float alpha;
    private final float beta;
    private final float peakAt;
    private final float peakValue;

    public SmoothBumpInterpolator(float alpha, float beta) {
        this.alpha = alpha;
        this.beta = beta;

        // For example, alpha 2 and beta 1 give peakAt 2/3 and peakValue (4/9)(1/3) = 4/27.
        this.peakAt = alpha / (alpha + beta);
        this.peakValue = (float) (Math.pow(peakAt, alpha) * Math.pow(1 - peakAt, beta));
    }

    @Override
    public float getInterpolation(float input) {
        // Inputs at or beyond either end return 0 without evaluating the powers.
        if (input <= 0 || input >= 1) return 0;

        float value = (float) (Math.pow(input, alpha) * Math.pow(1 - input, beta));
        return value / peakValue;
    }
}
