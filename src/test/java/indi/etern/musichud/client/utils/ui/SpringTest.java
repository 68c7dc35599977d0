/*
 * Steps SpringValue at 60 frames a second and checks that it settles on its target and overshoots
 * when underdamped. It also checks that SpringInterpolator traces the same curve over its
 * duration.
 */
package indi.etern.musichud.client.utils.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SpringTest {
    /**
     * One frame at 60 Hz, rounded up to whole nanoseconds.
     */
    private static final long FRAME_NANOS = 16_666_667L;

    /** Runs the spring frame by frame from 0 towards 1 for the given seconds; returns the spring. */
    private static SpringValue run(SpringValue spring, float seconds) {
        spring.jumpTo(0f);
        spring.setTarget(1f, 0L);
        // Updates run at whole frames up to the given time: for 1 s, 60 frames would end 20 ns
        // past 1e9, so 59 updates run, the last at 983,333,353 ns.
        for (long t = FRAME_NANOS; t <= (long) (seconds * 1e9); t += FRAME_NANOS) {
            spring.update(t);
        }
        return spring;
    }

    @Test
    void valueSettlesAtItsTarget() {
        assertFalse(run(new SpringValue(0.3f, 1f), 0.1f).isSettled(1e-3f, 1e-2f));
        SpringValue settled = run(new SpringValue(0.3f, 1f), 1f);
        assertTrue(settled.isSettled(1e-3f, 1e-2f));
        assertEquals(1f, settled.getValue(), 1e-3f);

        // Underdamped, it overshoots before settling.
        SpringValue bouncy = run(new SpringValue(0.3f, 0.3f), 0.2f);
        assertTrue(bouncy.getValue() > 1f);
    }

    @Test
    void interpolatorFollowsTheSameSpringOverItsDuration() {
        SpringInterpolator interpolator = new SpringInterpolator(0.3f, 1f);
        float duration = interpolator.getDuration();
        // A critically damped spring of 0.3 s response settles to 1e-3 in about 0.44 s.
        assertEquals(0.44f, duration, 0.02f);
        assertEquals(0f, interpolator.getInterpolation(0f), 1e-6f);
        // The end value is exact and checked with no tolerance. The midpoint is compared with a
        // SpringValue run for half the duration, within 0.02 to allow for frame steps.
        assertEquals(1f, interpolator.getInterpolation(1f));
        float midway = run(new SpringValue(0.3f, 1f), duration / 2).getValue();
        assertEquals(midway, interpolator.getInterpolation(0.5f), 0.02f);
    }
}
