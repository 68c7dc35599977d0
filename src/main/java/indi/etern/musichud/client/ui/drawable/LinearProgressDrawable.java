package indi.etern.musichud.client.ui.drawable;

import icyllis.modernui.annotation.NonNull;
import icyllis.modernui.graphics.Canvas;
import icyllis.modernui.graphics.LinearGradient;
import icyllis.modernui.graphics.Paint;
import icyllis.modernui.graphics.Shader;
import icyllis.modernui.graphics.drawable.Drawable;

/**
 * A horizontal linear progress indicator: a full-width rounded-rect track with a fill
 * drawn from the left edge up to the fraction given by the drawable's level
 * ({@code 0..10000}).
 *
 * <p>With several fill colors the fill uses one {@link LinearGradient} that ends at the
 * fill's leading edge, so the gradient moves along with the progress.
 */
public final class LinearProgressDrawable extends Drawable {

    /// Full drawable height, in pixels.
    private final int heightPx;

    /// Track thickness, in pixels; 0 or less fills the height.
    private final float trackThicknessPx;

    /// Track corner radius, in pixels; negative rounds fully.
    private final float cornerRadiusPx;

    /// The progress fraction at which the fill reaches full opacity; 0 keeps it opaque.
    private final float alphaFadeIn;

    private final Paint trackPaint = new Paint();

    private final Paint fillPaint = new Paint();

    /// Builds the drawable.
    ///
    /// @param trackColor       the track color
    /// @param fillColors       the fill colors; the last one is used for a solid fill
    /// @param heightPx         the full drawable height, in pixels
    /// @param trackThicknessPx the track thickness, in pixels; 0 or less fills the height
    /// @param cornerRadiusPx   the track corner radius, in pixels; negative rounds fully
    /// @param gradientLengthPx the length the gradient spans behind the leading edge, in
    ///                         pixels; ignored when the fill is a single solid color
    /// @param alphaFadeIn      the progress fraction at which the fill becomes opaque
    public LinearProgressDrawable(int trackColor, @NonNull int[] fillColors,
                                  int heightPx, float trackThicknessPx, float cornerRadiusPx,
                                  float gradientLengthPx, float alphaFadeIn) {
        // An empty array throws here. The last color is also the solid fill when the gradient
        // length is 0 or less, even if several colors are given.
        final var fillColor = fillColors[fillColors.length - 1];
        this.heightPx = heightPx;
        this.trackThicknessPx = trackThicknessPx;
        this.cornerRadiusPx = cornerRadiusPx;
        this.alphaFadeIn = alphaFadeIn;

        trackPaint.setAntiAlias(true);
        trackPaint.setColor(trackColor);

        fillPaint.setAntiAlias(true);
        // A single color, or a gradient length of 0 or less, gives a solid fill.
        if (fillColors.length > 1 && gradientLengthPx > 0) {
            // The gradient runs from -gradientLength to 0: draw translates the canvas so
            // that 0 is the fill's leading edge.
            var gradient = new LinearGradient(-gradientLengthPx, 0f, 0f, 0f,
                fillColors, null, Shader.TileMode.CLAMP, null);
            fillPaint.setShader(gradient);
        }
        else {
            fillPaint.setColor(fillColor);
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        final var bounds = getBounds();
        final int w = bounds.width();
        final int h = bounds.height();
        if (w <= 0 || h <= 0) {
            return;
        }
        // Same rule as the track thickness: 0 or less fills the height, and a larger value is
        // capped at it.
        final float thickness = trackThicknessPx > 0f ? Math.min(trackThicknessPx, h) : h;
        final float top = bounds.top + (h - thickness) * 0.5f;
        final float bottom = top + thickness;
        final float left = bounds.left;
        final float right = bounds.right;
        // The radius never exceeds half the thickness.
        final float radius = cornerRadiusPx < 0f
            ? thickness * 0.5f
            : Math.min(cornerRadiusPx, thickness * 0.5f);

        canvas.drawRoundRect(left, top, right, bottom, radius, trackPaint);

        // The level runs from 0 to 10000. For example, a level of 5000 fills half the width.
        final float fraction = getLevel() / 10000f;
        if (fraction <= 0f) {
            return;
        }
        final float fillWidth = w * fraction;
        // Narrow fills get a smaller radius. For example, a fill 3 px wide uses at most 1.5.
        final float fillRadius = Math.min(radius, fillWidth * 0.5f);
        if (alphaFadeIn > 0f) {
            // With a fade-in of 0.2 and a fraction of 0.1, the alpha is 0.5. From a fraction of
            // 0.2 on, the fill is opaque.
            fillPaint.setAlphaF(Math.min(1f, fraction / alphaFadeIn));
        }
        // Draw the fill relative to its leading edge so the gradient ends there.
        int count = canvas.save();
        canvas.translate(left + fillWidth, 0f);
        canvas.drawRoundRect(-fillWidth, top, 0f, bottom, fillRadius, fillPaint);
        canvas.restoreToCount(count);
    }

    @Override
    protected boolean onLevelChange(int level) {
        // The fill width depends on the level: repaint on every change.
        invalidateSelf();
        return true;
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 means there is no intrinsic width.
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
}
