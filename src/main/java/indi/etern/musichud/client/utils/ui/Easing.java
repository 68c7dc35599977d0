/*
 * Five fixed timing curves, each a constant overriding getInterpolation with a closed formula.
 * None clamps t, so inputs outside 0 to 1 are extrapolated rather than held at the ends.
 */
package indi.etern.musichud.client.utils.ui;

import icyllis.modernui.animation.TimeInterpolator;

/**
 * The standard easing curves (the usual Penner formulas), usable wherever Modern UI takes a
 * {@link TimeInterpolator}. Each maps 0 to 0 and 1 to 1.
 */
public enum Easing implements TimeInterpolator {
    EASE_IN_QUAD {
        @Override
        public float getInterpolation(float t) {
            return t * t;
        }
    },
    EASE_OUT_QUAD {
        @Override
        public float getInterpolation(float t) {
            // At t = 0.5 this gives 0.75, the mirror of EASE_IN_QUAD's 0.25.
            return 1f - (1f - t) * (1f - t);
        }
    },
    EASE_IN_OUT_SINE {
        @Override
        public float getInterpolation(float t) {
            return (float) (-(Math.cos(Math.PI * t) - 1.0) / 2.0);
        }
    },
    EASE_IN_OUT_CUBIC {
        @Override
        public float getInterpolation(float t) {
            // The second half mirrors the first around (0.5, 0.5).
            if (t < 0.5f) {
                // Example: t = 0.25 gives 0.0625, and through the other branch t = 0.75 gives 1 -
                // 0.125 / 2 = 0.9375.
                return 4f * t * t * t;
            }
            float u = -2f * t + 2f;
            return 1f - u * u * u / 2f;
        }
    },
    EASE_IN_QUINT {
        @Override
        public float getInterpolation(float t) {
            return t * t * t * t * t;
        }
    }
}
