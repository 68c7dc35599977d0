/*
 * Paints a static track pill and two moving bands whose four edge fractions are recomputed by the
 * animator's update listener. Each update turns the loop fraction into a whole-millisecond
 * playtime, runs each edge through its own delayed, eased segment, stores the results in fields
 * and invalidates, so draw only reads the latest values. The animator is created on the first
 * start and reused after that; stop ends it and setVisible pauses or resumes it. Alpha is held in
 * a separate field and multiplied into each color's own alpha.
 */
package indi.etern.musichud.client.ui.drawable;

import icyllis.modernui.animation.Animator;
import icyllis.modernui.animation.BezierInterpolator;
import icyllis.modernui.animation.TimeInterpolator;
import icyllis.modernui.animation.ValueAnimator;
import icyllis.modernui.annotation.NonNull;
import icyllis.modernui.graphics.Canvas;
import icyllis.modernui.graphics.Paint;
import icyllis.modernui.graphics.drawable.Animatable;
import icyllis.modernui.graphics.drawable.Drawable;

/**
 * A two-band indeterminate progress bar: a static track pill covering the bounds, with
 * two pills of changing widths sliding across it on a repeating 1.8 s loop.
 *
 * <p>Each band edge follows its own delayed, eased segment of the loop. While the
 * drawable is hidden the animator is paused, and it resumes when shown again.
 */
public final class IndeterminateBarDrawable extends Drawable implements Animatable {

    /**
     * One loop in milliseconds; it also turns the animated fraction back into a playtime.
     */
    private static final int TOTAL_DURATION_MS = 1800;

    // The playtime is quantized to whole milliseconds before the segments are evaluated.
    private static final int[] SEGMENT_DURATION_MS = {533, 567, 850, 750};

    /**
     * Start delay of each segment, indexed like the durations: 0 and 1 are band one's start and
     * end edges, 2 and 3 are band two's. For example, segment 0 runs from 1267 to 1800 ms and
     * segment 3 runs from 0 to 750 ms.
     */
    private static final int[] SEGMENT_DELAY_MS = {1267, 1000, 333, 0};

    private static final TimeInterpolator[] SEGMENT_INTERPOLATORS = {
        new BezierInterpolator(0.2f, 0.0f, 0.8f, 1.0f),
        new BezierInterpolator(0.4f, 0.0f, 1.0f, 1.0f),
        new BezierInterpolator(0.0f, 0.0f, 0.65f, 1.0f),
        new BezierInterpolator(0.1f, 0.0f, 0.45f, 1.0f)
    };

    private final int trackColor;

    private final int bandColor;

    private final int heightPx;

    private final float trackThicknessPx;

    private final float cornerRadiusPx;

    private final Paint trackPaint = new Paint();

    private final Paint bandPaint = new Paint();

    private Animator animator;

    /**
     * Used in place of the superclass alpha, because getAlpha and setAlpha are overridden to read
     * and write this field.
     */
    private float alpha = 1f;

    /**
     * Edge fractions in [0, 1]. They stay 0 until the first update, so start equals end and
     * neither band is drawn before the animator runs.
     */
    private float startFraction1;
    private float endFraction1;

    private float startFraction2;
    private float endFraction2;

    public IndeterminateBarDrawable(int trackColor, int bandColor, int heightPx,
                                    float trackThicknessPx, float cornerRadiusPx) {
        this.trackColor = trackColor;
        this.bandColor = bandColor;
        this.heightPx = heightPx;
        this.trackThicknessPx = trackThicknessPx;
        this.cornerRadiusPx = cornerRadiusPx;
        trackPaint.setAntiAlias(true);
        bandPaint.setAntiAlias(true);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        var bounds = getBounds();
        int width = bounds.width();
        int height = bounds.height();
        if (width <= 0 || height <= 0 || alpha == 0f) {
            return;
        }

        // A positive thickness is capped at the height, and 0 or less uses the full height. For
        // example, height 10 and thickness 4 give a top of bounds.top + 3.
        float thickness = trackThicknessPx > 0f ? Math.min(trackThicknessPx, height) : height;
        float top = bounds.top + (height - thickness) * 0.5f;
        float bottom = top + thickness;
        // A negative corner radius means fully rounded.
        float radius = cornerRadiusPx < 0f ? thickness * 0.5f : Math.min(cornerRadiusPx, thickness * 0.5f);

        trackPaint.setColor(trackColor);
        // setAlphaF comes after setColor because it replaces the color's alpha, which is
        // multiplied back in here.
        trackPaint.setAlphaF(alphaOf(trackColor) * alpha);
        canvas.drawRoundRect(bounds.left, top, bounds.right, bottom, radius, trackPaint);

        // The bands travel over the width minus one thickness, so every visible band
        // is at least as long as it is thick.
        float travel = width - thickness;
        // When the width is no more than one thickness there is no room to travel, so only the
        // track is drawn.
        if (travel <= 0f) {
            return;
        }
        bandPaint.setColor(bandColor);
        bandPaint.setAlphaF(alphaOf(bandColor) * alpha);
        drawSegment(canvas, bounds.left, thickness, travel, top, bottom, radius, startFraction1, endFraction1);
        drawSegment(canvas, bounds.left, thickness, travel, top, bottom, radius, startFraction2, endFraction2);
    }

    private void drawSegment(Canvas canvas, float left, float thickness, float travel,
                             float top, float bottom, float radius,
                             float startFraction, float endFraction) {
        // Skipped because equal fractions would still yield a pill one thickness long, since endX
        // adds the thickness.
        if (startFraction == endFraction) {
            return;
        }
        // Example: width 100 and thickness 4 give a travel of 96; start 0.25 and end 0.5 give
        // startX = left + 24 and endX = left + 52.
        float startX = left + startFraction * travel;
        float endX = left + thickness + endFraction * travel;
        if (endX > startX) {
            canvas.drawRoundRect(startX, top, endX, bottom, radius, bandPaint);
        }
    }

    @Override
    public void start() {
        if (animator == null) {
            animator = createAnimator();
        }
        animator.start();
    }

    @Override
    public void stop() {
        if (animator != null) {
            animator.end();
        }
    }

    @Override
    public boolean isRunning() {
        return animator != null && animator.isRunning();
    }

    /**
     * Pauses a started animator while hidden and resumes it when shown again.
     */
    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // Only a started animator is paused or resumed, so showing the drawable never starts the
        // animation.
        if (animator != null && animator.isStarted()) {
            if (visible) {
                animator.resume();
            } else {
                animator.pause();
            }
        }
        return super.setVisible(visible, restart);
    }

    @Override
    public void setAlpha(float alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }
    }

    @Override
    public float getAlpha() {
        return alpha;
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 means no intrinsic width, so the bar takes whatever width its bounds give it.
        return -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return heightPx;
    }

    @Override
    public int getMinimumHeight() {
        return heightPx;
    }

    @NonNull
    private Animator createAnimator() {
        var animator = new ValueAnimator();
        animator.setDuration(TOTAL_DURATION_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(TimeInterpolator.LINEAR);
        animator.addUpdateListener(animation -> {
            // Turn the fraction back into a playtime rounded to whole milliseconds.
            float fraction = animation.getAnimatedFraction();
            // Adding 0.5 before the cast rounds to the nearest millisecond: a fraction of 0.5
            // gives 900.5, which becomes 900.
            int playtime = (int) (fraction * TOTAL_DURATION_MS + 0.5f);
            updateSegmentPositions(playtime);
            invalidateSelf();
        });
        return animator;
    }

    private void updateSegmentPositions(int playtime) {
        startFraction1 = interpolateSegment(0, playtime);
        endFraction1 = interpolateSegment(1, playtime);
        startFraction2 = interpolateSegment(2, playtime);
        endFraction2 = interpolateSegment(3, playtime);
    }

    private static float interpolateSegment(int index, int playtime) {
        // Before its delay the input is negative, and after its duration it exceeds 1. The clamp
        // keeps the output in [0, 1]. At 900 ms, segment 0 gives (900 - 1267) / 533, which is
        // below 0, so 0; segment 3 gives 1.2, which clamps to 1.
        float fraction = (float) (playtime - SEGMENT_DELAY_MS[index]) / SEGMENT_DURATION_MS[index];
        return Math.clamp(SEGMENT_INTERPOLATORS[index].getInterpolation(fraction), 0f, 1f);
    }

    private static float alphaOf(int color) {
        // The unsigned shift takes the top byte of the ARGB color without sign extension, so 0x80
        // gives 128 / 255, about 0.5.
        return (color >>> 24) / 255f;
    }
}
