package indi.etern.musichud.client.ui.drawable;

import lombok.Getter;

/**
 * The colors and sizes of a linear progress bar, in dp, built through {@link #builder()}.
 */
@Getter
public final class LinearProgressStyle {

    /// Default full height in dp when the track fills the height and no height is set.
    private static final float DEFAULT_HEIGHT_DP = 4f;

    /// The track color. {@code 0x00000000}, the default, draws no visible track.
    private final int trackColor;

    /// The fill colors: one color for a solid bar, or several for a gradient. Defaults
    /// to white.
    private final int[] fillColors;

    /// Track thickness in dp, never negative.
    private final float trackThicknessDp;

    /// Whether the track fills the drawable's height instead of keeping
    /// {@link #trackThicknessDp}.
    private final boolean trackFillsHeight;

    /// The full drawable height in dp. When no height is set it is
    /// {@link #DEFAULT_HEIGHT_DP} for a track that fills the height, otherwise the track
    /// thickness; a track that does not fill the height never gets a height below its
    /// thickness.
    private final float heightDp;

    /// The track corner radius in dp; negative rounds fully.
    private final float cornerRadiusDp;

    /// The length the fill gradient spans, in dp, never negative.
    private final float gradientLengthDp;

    /// The progress fraction at which the fill reaches full opacity, in {@code [0, 1]};
    /// 0 keeps the fill opaque.
    private final float alphaFadeIn;

    private LinearProgressStyle(Builder builder) {
        this.trackColor = builder.trackColor;
        // The array is stored as it was passed in.
        this.fillColors = builder.fillColors;
        this.trackFillsHeight = builder.trackFillsHeight;
        // A negative thickness becomes 0.
        this.trackThicknessDp = Math.max(0f, builder.trackThicknessDp);
        // Without an explicit height, a track that fills the height uses the default
        // height, and any other track uses its own thickness.
        var baseline = builder.heightDp > 0
            ? builder.heightDp
            : (builder.trackFillsHeight ? DEFAULT_HEIGHT_DP : this.trackThicknessDp);
        // A track that does not fill the height is never taller than the drawable. For example, a
        // thickness of 6 with a height of 4 gives 6. With no height set, a filling track gets 4
        // and a 3 dp track gets 3.
        this.heightDp = Math.max(baseline, builder.trackFillsHeight ? 0f : this.trackThicknessDp);
        this.cornerRadiusDp = builder.cornerRadiusDp;
        this.gradientLengthDp = Math.max(0f, builder.gradientLengthDp);
        // Out-of-range fade-in values are clamped. A negative value becomes 0, which keeps the
        // fill opaque.
        this.alphaFadeIn = Math.clamp(builder.alphaFadeIn, 0f, 1f);
    }

    /// Starts a builder with the default values.
    public static Builder builder() {
        return new Builder();
    }

    /// Linear-progress style parameters.
    public static final class Builder {

        /**
         * 0 is fully transparent, so by default the track is invisible.
         */
        private int trackColor = 0;

        private int[] fillColors = {0xFFFFFFFF};

        private float trackThicknessDp = DEFAULT_HEIGHT_DP;

        private boolean trackFillsHeight = false;

        /**
         * -1 means no height was set, so the height is derived from the track.
         */
        private float heightDp = -1f;

        /**
         * -1 is negative, so the corners are fully rounded.
         */
        private float cornerRadiusDp = -1f;

        private float gradientLengthDp = 0f;

        private float alphaFadeIn = 0f;

        private Builder() {
        }

        /// The track color (default {@code 0x00000000}).
        public Builder trackColor(int color) {
            this.trackColor = color;
            return this;
        }

        /// The fill colors.
        ///
        /// @param colors one color (solid) or several (gradient); must not be empty
        public Builder fillColors(int... colors) {
            // The drawable reads the last color, so an empty array would fail later if it were
            // accepted here.
            if (colors.length == 0) {
                throw new IllegalArgumentException("fillColors must not be empty");
            }
            this.fillColors = colors;
            return this;
        }

        /// The track thickness in dp (default 4 dp).
        public Builder trackThicknessDp(float dp) {
            this.trackThicknessDp = dp;
            // The value is not checked here. build rejects a thickness that is not positive.
            return this;
        }

        /// Makes the track fill the drawable's height.
        public Builder trackFillsHeight() {
            this.trackFillsHeight = true;
            return this;
        }

        /// The full drawable height in dp. Values of 0 or less leave the height derived
        /// from the track.
        public Builder heightDp(float dp) {
            this.heightDp = dp;
            return this;
        }

        /// The track corner radius in dp (default -1: fully rounded).
        public Builder cornerRadiusDp(float dp) {
            this.cornerRadiusDp = dp;
            return this;
        }

        /// The length the fill gradient spans, in dp (default 0). Only used when there
        /// are several fill colors; with 0 the fill is solid.
        public Builder gradientLengthDp(float dp) {
            this.gradientLengthDp = dp;
            return this;
        }

        /// The progress fraction at which the fill becomes opaque (default {@code 0f}:
        /// always opaque). Clamped to {@code [0, 1]}.
        public Builder alphaFadeIn(float fraction) {
            this.alphaFadeIn = fraction;
            return this;
        }

        /// Builds the style.
        ///
        /// @throws IllegalArgumentException if the track thickness is not positive and
        ///         the track does not fill the height
        public LinearProgressStyle build() {
            // The negated comparison also rejects NaN, which a plain "<= 0" check would let
            // through.
            if (!trackFillsHeight && !(trackThicknessDp > 0f)) {
                throw new IllegalArgumentException(
                    "trackThicknessDp must be positive unless the track fills the height");
            }
            return new LinearProgressStyle(this);
        }
    }
}
