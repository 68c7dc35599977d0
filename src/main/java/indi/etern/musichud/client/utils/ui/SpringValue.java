/*
 * Integrates a unit-mass spring numerically. update advances value and velocity over the time
 * since the previous frame in small fixed sub-steps, setTarget moves the goal, and jumpTo resets
 * the spring to rest. The frame clock in lastFrameNanos starts as a sentinel, so the first update
 * after creation or a jump only records the time. Response and damping may change between frames
 * and apply from the next update.
 */
package indi.etern.musichud.client.utils.ui;

import lombok.Getter;
import lombok.Setter;

/**
 * A damped spring that pulls a value towards a target, advanced by frame timestamps (nanos).
 *
 * <p>The spring is described the way designers tune it: {@code response} is the period in
 * seconds of the undamped oscillation (smaller is snappier), {@code damping} the damping ratio
 * (1 is critically damped: the fastest approach with no overshoot; below 1 it overshoots).
 */
public final class SpringValue {
    /** A frame gap longer than this (a stall, a hidden screen) is treated as this long. */
    private static final float MAX_FRAME_SECONDS = 0.1f;
    /** Integration sub-step; small enough that the semi-implicit Euler step stays stable and smooth. */
    private static final float STEP_SECONDS = 1f / 240f;
    private static final long NOT_STARTED = Long.MIN_VALUE;

    @Getter
    private float value;
    @Getter
    private float velocity;
    @Getter
    private float target;
    @Setter
    private float response;
    @Setter
    private float damping;
    private long lastFrameNanos = NOT_STARTED;

    public SpringValue(float response, float damping) {
        this.response = response;
        this.damping = damping;
    }

    /** Puts the spring at rest on the value, with no motion left. */
    public void jumpTo(float value) {
        this.value = value;
        this.target = value;
        this.velocity = 0f;
        this.lastFrameNanos = NOT_STARTED;
    }

    /**
     * Retargets the spring. A moving spring keeps its velocity and clock so the motion bends
     * smoothly; a spring at rest starts its clock at this frame, so the time it sat idle is not
     * integrated as one big step.
     */
    public void setTarget(float target, long frameNanos) {
        // At rest means zero velocity and sitting exactly on the old target. That holds after
        // jumpTo, while a spring that has only nearly settled keeps its clock.
        boolean atRest = velocity == 0f && value == this.target;
        this.target = target;
        if (lastFrameNanos == NOT_STARTED || atRest) {
            lastFrameNanos = frameNanos;
        }
    }

    public void update(long frameNanos) {
        if (lastFrameNanos == NOT_STARTED) {
            lastFrameNanos = frameNanos;
            return;
        }
        // Example: a 20 ms gap gives ceil(0.02 / (1/240)) = 5 sub-steps of 4 ms, while a 3 s stall
        // is cut to 0.1 s.
        float dt = Math.min((frameNanos - lastFrameNanos) / 1e9f, MAX_FRAME_SECONDS);
        lastFrameNanos = frameNanos;
        // A repeated or earlier timestamp moves the clock but not the spring.
        if (dt <= 0f) {
            return;
        }
        float omega = (float) (2 * Math.PI / Math.max(response, 1e-4f));
        float stiffness = omega * omega;
        float friction = 2f * damping * omega;
        int steps = (int) Math.ceil(dt / STEP_SECONDS);
        float h = dt / steps;
        for (int i = 0; i < steps; i++) {
            // Velocity is updated first and the new velocity then moves the value; this is the
            // semi-implicit order that keeps the step stable.
            float acceleration = -stiffness * (value - target) - friction * velocity;
            velocity += acceleration * h;
            value += velocity * h;
        }
    }

    public boolean isSettled(float eps, float velEps) {
        return Math.abs(value - target) < eps && Math.abs(velocity) < velEps;
    }
}
