/*
 * A Modern UI progress bar on a fixed 0..10000 scale, whose determinate and indeterminate
 * drawables are built from a LinearProgressStyle. Each style change rebuilds both drawables, caps
 * the height and reapplies the stored progress. Leaving indeterminate mode also reapplies it, so
 * the value survives drawable swaps.
 */
package indi.etern.musichud.client.ui.components;

import icyllis.modernui.core.Context;
import icyllis.modernui.graphics.drawable.Drawable;
import icyllis.modernui.widget.ProgressBar;

import indi.etern.musichud.client.ui.drawable.IndeterminateBarDrawable;
import indi.etern.musichud.client.ui.drawable.LinearProgressDrawable;
import indi.etern.musichud.client.ui.drawable.LinearProgressStyle;

public class LinearProgressBar extends ProgressBar {

    public static final int MAX = 10000;

    private LinearProgressStyle style;
    /**
     * Last determinate value on the 0..MAX scale, kept so it can be pushed onto a newly built
     * drawable.
     */
    private int progress;

    public LinearProgressBar(Context context, LinearProgressStyle style) {
        super(context, null, null, null);
        setMin(0);
        setMax(MAX);
        applyStyle(style);
    }

    public void setStyle(LinearProgressStyle style) {
        applyStyle(style);
    }

    public void setProgressFraction(float value) {
        setProgressFraction(value, false);
    }

    /**
     * Sets the determinate progress value.
     *
     * <p>Determinate progress uses the bar scale from {@code 0.0f} to
     * {@code 1.0f}; values outside this range are clamped before landing on a
     * fixed {@code 0..10000} model scale.</p>
     */
    public void setProgressFraction(float value, boolean animate) {
        // Clamping keeps the result within the min and max set in the constructor: 0.25f gives
        // round(2500.0) = 2500, and 1.7f clamps to 1 and gives 10000.
        progress = Math.round(Math.clamp(value, 0f, 1f) * MAX);
        setProgress(progress, animate);
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
        super.setIndeterminate(indeterminate);
        if (!indeterminate) {
            restoreProgress();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSizeAndState(getSuggestedMinimumWidth()
                + getPaddingLeft() + getPaddingRight(), widthMeasureSpec, 0);
        // Height ignores the suggested minimum and comes from the style alone, which is 0 while no
        // style is set.
        int height = style == null ? 0 : dp(style.getHeightDp());
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSizeAndState(height, heightMeasureSpec, 0));
    }

    private void applyStyle(LinearProgressStyle progressStyle) {
        style = progressStyle;
        int[] colors = progressStyle.getFillColors();
        int heightPx = dp(progressStyle.getHeightDp());
        // A track that fills the height gets stroke 0; otherwise the converted thickness is at
        // least 1 px, so rounding cannot erase a thin track.
        int strokePx = progressStyle.isTrackFillsHeight() ? 0 : Math.max(1, dp(progressStyle.getTrackThicknessDp()));
        // A negative radius is passed on as -1 instead of being scaled by dp.
        float cornerRadiusPx = progressStyle.getCornerRadiusDp() < 0f
                ? -1f : dp(progressStyle.getCornerRadiusDp());
        setProgressDrawable(new LinearProgressDrawable(
                progressStyle.getTrackColor(),
                colors,
                heightPx,
                strokePx,
                cornerRadiusPx,
                dp(progressStyle.getGradientLengthDp()),
                progressStyle.getAlphaFadeIn()));
        // Uses the last fill color, so getFillColors must return a non-empty array.
        setIndeterminateDrawable(new IndeterminateBarDrawable(
                progressStyle.getTrackColor(),
                colors[colors.length - 1],
                heightPx,
                strokePx,
                cornerRadiusPx));
        setMaximumHeight(heightPx);
        // Runs after both drawables are replaced so the new progress drawable receives the stored
        // value.
        restoreProgress();
        requestLayout();
        invalidate();
    }

    private void restoreProgress() {
        setProgress(progress);
        // Also sets the drawable's level to the stored progress directly, so a freshly installed
        // drawable reflects it.
        Drawable drawable = getProgressDrawable();
        if (drawable != null) {
            drawable.setLevel(progress);
        }
    }
}
