/*
 * Wraps children into rows in two measure passes, then lays them out from the recorded rows. The
 * first pass of onMeasure measures fixed children, splits the children into lines and records each
 * line's first index in lineStarts. The second pass hands each line's free width to its weighted
 * children and records each line's height in lineHeights. onLayout reads those two lists, so it
 * relies on a measure having run since the children last changed. The per-child wrap ratios and
 * the line gravity are kept on the layout, and each setter requests a new layout.
 */
package indi.etern.musichud.client.ui.layouts;

import icyllis.modernui.core.Context;
import icyllis.modernui.view.Gravity;
import icyllis.modernui.view.MeasureSpec;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;
import icyllis.modernui.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Lays its children out in a row and starts a new line when the next child does not fit.
 *
 * <p>Children take {@link LinearLayout.LayoutParams}: a child with a weight shares out what its
 * line leaves free (a 0-width weighted child is a column that takes the rest of the row). A child
 * given a wrap threshold ratio also starts a new line when it would take more than that share of
 * the width, so a wide button bar drops below the texts before it squeezes them.
 */
public class FlexWrapLayout extends ViewGroup {
    /**
     * Weak keys, so an entry goes once its child is no longer referenced elsewhere. A child with
     * no entry never wraps on its width alone.
     */
    private final Map<View, Float> wrapThresholds = new WeakHashMap<>();
    /** Index of the first child of each line, from the last measure. */
    private final List<Integer> lineStarts = new ArrayList<>();
    /**
     * Height of each line, child margins included, index-aligned with lineStarts.
     */
    private final List<Integer> lineHeights = new ArrayList<>();
    private int lineGravity = Gravity.TOP;

    public FlexWrapLayout(Context context) {
        super(context);
    }

    /** Where children shorter than their line sit: top, centre or bottom of it. */
    public void setLineGravity(int gravity) {
        // Only the vertical bits are kept, so a combined gravity such as CENTER still matches
        // CENTER_VERTICAL in onLayout.
        lineGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        requestLayout();
    }

    /** The child starts a new line when its width exceeds this fraction of the available width. */
    public void setWrapThresholdRatio(View child, float ratio) {
        wrapThresholds.put(child, ratio);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int padH = getPaddingLeft() + getPaddingRight();
        boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        // An unspecified width means no limit: nothing wraps for lack of space, and the threshold
        // ratio is ignored too. Padding is taken off a bounded size, clamped at zero.
        int available = bounded ? Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - padH) : Integer.MAX_VALUE;

        // First pass: natural widths, and the split into lines. Weighted 0-width children claim
        // nothing yet; they get what their line leaves.
        lineStarts.clear();
        lineHeights.clear();
        int lineUsed = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
            int childWidth = 0;
            if (!isFlexible(lp)) {
                // Measured against the parent's full spec. Flexible children are measured only in
                // the second pass, with the width their line leaves.
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                childWidth = child.getMeasuredWidth();
            }
            int outer = childWidth + lp.leftMargin + lp.rightMargin;
            Float ratio = wrapThresholds.get(child);
            // Example: with 400 available and a ratio of 0.5, a child 220 wide starts a new line
            // even if 220 still fits after the children before it.
            boolean tooWide = ratio != null && bounded && childWidth > ratio * available;
            // Every line holds at least one child: a new line starts only after a non-empty one.
            if (lineStarts.isEmpty() || lineUsed + outer > available || tooWide) {
                lineStarts.add(i);
                lineUsed = 0;
            }
            lineUsed += outer;
        }

        // Second pass: share each line's free width among its weighted children, then heights.
        int widest = 0, height = 0;
        for (int line = 0; line < lineStarts.size(); line++) {
            int start = lineStarts.get(line);
            // A line ends where the next begins, or at the last child. GONE children inside that
            // range are skipped, so they add no width or height.
            int end = line + 1 < lineStarts.size() ? lineStarts.get(line + 1) : getChildCount();
            int used = 0;
            float weights = 0;
            for (int i = start; i < end; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
                used += lp.leftMargin + lp.rightMargin + (isFlexible(lp) ? 0 : child.getMeasuredWidth());
                weights += lp.weight;
            }
            // An unbounded width leaves nothing to share, so weighted children keep their natural
            // widths.
            int free = bounded ? Math.max(0, available - used) : 0;
            int lineWidth = used, lineHeight = 0;
            for (int i = start; i < end; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
                if (lp.weight > 0 && weights > 0) {
                    // Each share comes out of what is left, and its weight out of the total, so
                    // rounding loss lands on the last weighted child. Example: 100 free between
                    // weights 1 and 2 gives 33, then 67 of the remaining 67.
                    int share = (int) (free * lp.weight / weights);
                    free -= share;
                    weights -= lp.weight;
                    int base = isFlexible(lp) ? 0 : child.getMeasuredWidth();
                    // A weighted fixed child is measured again, exactly, at its natural width plus
                    // its share. Its height spec takes off the vertical padding and margins.
                    child.measure(MeasureSpec.makeMeasureSpec(base + share, MeasureSpec.EXACTLY),
                            getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom()
                                    + lp.topMargin + lp.bottomMargin, lp.height));
                    lineWidth += share;
                }
                // Unweighted children keep their heights from the first pass; weighted ones use
                // the height from the measure just above.
                lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            }
            lineHeights.add(lineHeight);
            widest = Math.max(widest, lineWidth);
            height += lineHeight;
        }
        // Width is the widest line plus padding, at least the suggested minimum. resolveSize then
        // fits both sizes to the parent's specs.
        int width = Math.max(widest + padH, getSuggestedMinimumWidth());
        height = Math.max(height + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    private static boolean isFlexible(LinearLayout.LayoutParams lp) {
        // A zero width with a positive weight means the child's width comes only from its line's
        // free space.
        return lp.width == 0 && lp.weight > 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int y = getPaddingTop();
        for (int line = 0; line < lineStarts.size(); line++) {
            int start = lineStarts.get(line);
            int end = line + 1 < lineStarts.size() ? lineStarts.get(line + 1) : getChildCount();
            int lineHeight = lineHeights.get(line);
            int x = getPaddingLeft();
            // The bound on getChildCount keeps the loop within the children that exist, even if
            // lineStarts is from an earlier measure.
            for (int i = start; i < end && i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
                int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
                int slack = lineHeight - h - lp.topMargin - lp.bottomMargin;
                int childTop = y + lp.topMargin + switch (lineGravity) {
                    case Gravity.CENTER_VERTICAL -> slack / 2;
                    case Gravity.BOTTOM -> slack;
                    default -> 0;
                };
                x += lp.leftMargin;
                child.layout(x, childTop, x + w, childTop + h);
                x += w + lp.rightMargin;
            }
            y += lineHeight;
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams params) {
        return params instanceof LinearLayout.LayoutParams;
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams params) {
        // Params of another type become LinearLayout params, so addView with plain ViewGroup
        // params still passes checkLayoutParams.
        return params == null ? generateDefaultLayoutParams() : new LinearLayout.LayoutParams(params);
    }
}
