/*
 * Maps animator progress onto the closed-form position of a spring moving from 0 to 1. Progress is
 * scaled by a settle time that the constructor finds once by sampling that same curve, and an
 * input of 1 or more snaps to exactly 1.
 */
package indi.etern.musichud.client.utils.ui;

import icyllis.modernui.animation.TimeInterpolator;

/**
 * The step response of a damped spring (see {@link SpringValue} for response and damping) as a
 * {@link TimeInterpolator}. The animation time is stretched over {@link #getDuration()}, the time
 * the spring takes to settle, so the animator's duration should be set from it.
 */
public final class SpringInterpolator implements TimeInterpolator {
    /** Settled once the remaining distance stays under this fraction of the whole move. */
    private static final double SETTLE_EPSILON = 1e-3;
    /** An undamped spring never settles; the search gives up after this many periods. */
    private static final int MAX_PERIODS = 20;
    /**
     * Resolution of the settle search: each response period is checked at 200 points.
     */
    private static final int SAMPLES_PER_PERIOD = 200;

    private final double omega;
    private final double damping;
    private final float duration;

    public SpringInterpolator(float response, float damping) {
        // The response is clamped to 1e-4 s to avoid dividing by zero; a response of 0.5 s gives
        // omega = 4π, about 12.57 rad/s.
        this.omega = 2 * Math.PI / Math.max(response, 1e-4f);
        this.damping = damping;
        this.duration = (float) findSettleTime(Math.max(response, 1e-4f));
    }

    /** Seconds from the start until the spring stays within {@link #SETTLE_EPSILON} of its target. */
    public float getDuration() {
        return duration;
    }

    @Override
    public float getInterpolation(float input) {
        if (input >= 1f) {
            // Snap the last frame onto the target; the curve itself only gets within epsilon.
            return 1f;
        }
        return (float) position(Math.max(input, 0f) * duration);
    }

    /** Position at time t of a spring released at 0 with no velocity towards 1. */
    private double position(double t) {
        double zeta = damping;
        // Damping below 1 takes the oscillating branch, exactly 1 the critically damped one, and
        // above 1 a sum of two decaying exponentials.
        if (zeta < 1) {
            double omegaD = omega * Math.sqrt(1 - zeta * zeta);
            return 1 - Math.exp(-zeta * omega * t)
                    * (Math.cos(omegaD * t) + zeta * omega / omegaD * Math.sin(omegaD * t));
        }
        if (zeta == 1) {
            return 1 - Math.exp(-omega * t) * (1 + omega * t);
        }
        double root = Math.sqrt(zeta * zeta - 1);
        double r1 = -omega * (zeta - root);
        double r2 = -omega * (zeta + root);
        return 1 + (r2 * Math.exp(r1 * t) - r1 * Math.exp(r2 * t)) / (r1 - r2);
    }

    private double findSettleTime(double response) {
        // Sampled rather than solved, because an underdamped curve crosses the band many times;
        // the answer is the last sample that is still outside it.
        double step = response / SAMPLES_PER_PERIOD;
        double lastOutside = 0;
        for (int i = 1; i <= MAX_PERIODS * SAMPLES_PER_PERIOD; i++) {
            double t = i * step;
            if (Math.abs(1 - position(t)) >= SETTLE_EPSILON) {
                lastOutside = t;
            }
        }
        // Adding one step reports the first sample back inside the band. With response 0.5 s and
        // damping 1, the step is 0.0025 s and the result is about 0.735 s. A curve still outside
        // after 20 periods gives about 20 times the response.
        return lastOutside + step;
    }
}
