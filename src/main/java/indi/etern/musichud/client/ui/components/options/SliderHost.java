/*
 * Hosts a single slider child at index 0 inside a FrameLayout; the measure and layout code ignore
 * any other children. The child's width is capped at 210dp, and it is pinned to the end edge: the
 * right in left-to-right layouts, the left in right-to-left ones. It is also centred vertically.
 * After every size change or child addition, the child is hidden (GONE) when the host is narrower
 * than 40dp. While it is hidden, measuring reserves only padding and the minimum height.
 */
package indi.etern.musichud.client.ui.components.options;

import icyllis.modernui.core.Context;
import icyllis.modernui.view.MeasureSpec;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;
import icyllis.modernui.widget.FrameLayout;

final class SliderHost extends FrameLayout {
    private static final int MIN_SLIDER_WIDTH_DP = 40;
    private static final int MAX_SLIDER_WIDTH_DP = 210;

    SliderHost(Context ctx) {
        super(ctx);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int maxSliderWidth = dp(MAX_SLIDER_WIDTH_DP);
        // Padding is subtracted and the result floored at 0, so a spec narrower than the padding
        // cannot yield a negative child width.
        int availableChildWidth = Math.max(0, widthSize - getPaddingLeft() - getPaddingRight());
        // For example, widthSize 500, no padding, and a density where dp(210) is 210 give a child
        // width of min(500, 210) = 210.
        int childWidth = Math.min(availableChildWidth, maxSliderWidth);
        int childHeight = 0;

        View child = getChildCount() > 0 ? getChildAt(0) : null;
        if (child != null && child.getVisibility() != GONE) {
            ViewGroup.LayoutParams childParams = child.getLayoutParams();
            // The child's own height parameter drives its height spec, falling back to
            // WRAP_CONTENT when the child has no layout params.
            int childHeightSpec = getChildMeasureSpec(
                    heightMeasureSpec,
                    getPaddingTop() + getPaddingBottom(),
                    childParams != null ? childParams.height : ViewGroup.LayoutParams.WRAP_CONTENT);
            child.measure(
                    MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    childHeightSpec);
            childHeight = child.getMeasuredHeight();
        }

        // Under UNSPECIFIED the size is only a hint, so it is capped at the slider maximum.
        // Otherwise the host keeps the whole width it was given, and any excess beyond the child
        // is empty space on the start side.
        int measuredWidth = widthMode == MeasureSpec.UNSPECIFIED
                ? Math.min(widthSize, maxSliderWidth)
                : widthSize;
        // The result is the child's height plus vertical padding, raised to the suggested minimum
        // and then resolved against the parent's height spec.
        int measuredHeight = Math.max(
                childHeight + getPaddingTop() + getPaddingBottom(),
                getSuggestedMinimumHeight());
        setMeasuredDimension(measuredWidth, resolveSize(measuredHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (getChildCount() == 0) {
            return;
        }
        View child = getChildAt(0);
        if (child.getVisibility() == GONE) {
            return;
        }
        int childWidth = child.getMeasuredWidth();
        int childHeight = child.getMeasuredHeight();
        // With width 500, no padding and a 210 child, a left-to-right layout places the child at
        // left 290, flush with the end.
        int childLeft = isLayoutRtl()
                ? getPaddingLeft()
                : getWidth() - getPaddingRight() - childWidth;
        // Centres the child in the padded height; integer division rounds any odd leftover pixel
        // toward the top.
        int childTop = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - childHeight) / 2;
        child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updateSliderVisibility();
    }

    @Override
    protected void onViewAdded(View child) {
        super.onViewAdded(child);
        updateSliderVisibility();
    }

    private void updateSliderVisibility() {
        if (getChildCount() == 0) {
            return;
        }
        int width = getWidth();
        // The width is 0 before the first layout pass, so the check is skipped to avoid hiding the
        // child too early.
        if (width <= 0) {
            return;
        }
        getChildAt(0).setVisibility(width < dp(MIN_SLIDER_WIDTH_DP) ? GONE : VISIBLE);
    }
}
