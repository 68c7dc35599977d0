// Stand-in for Modern UI's FrameLayout: stacks children, each placed by its gravity and margins.
package icyllis.modernui.widget;

import java.util.ArrayList;
import java.util.List;

import icyllis.modernui.core.Context;
import icyllis.modernui.view.Gravity;
import icyllis.modernui.view.MeasureSpec;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;

public class FrameLayout extends ViewGroup {
    public FrameLayout(Context context) {
        super(context);
    }

    /** Start of a box of {@code size} in [start, end] for the axis bits of a gravity. */
    static int place(int gravity, boolean horizontal, int start, int end, int size, int marginStart, int marginEnd) {
        int g = horizontal ? gravity & Gravity.HORIZONTAL_GRAVITY_MASK : (gravity & Gravity.VERTICAL_GRAVITY_MASK) >> 4;
        return switch (g) {
            case 0x01 -> start + (end - start - size) / 2 + marginStart - marginEnd;
            case 0x05 -> end - size - marginEnd;
            default -> start + marginStart;
        };
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean remeasureMatch = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY
                || MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY;
        List<View> matchChildren = new ArrayList<>();
        int maxW = 0, maxH = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            maxW = Math.max(maxW, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            maxH = Math.max(maxH, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            if (remeasureMatch && (lp.width == LayoutParams.MATCH_PARENT || lp.height == LayoutParams.MATCH_PARENT)) {
                matchChildren.add(child);
            }
        }
        maxW = Math.max(maxW + mPaddingLeft + mPaddingRight, getSuggestedMinimumWidth());
        maxH = Math.max(maxH + mPaddingTop + mPaddingBottom, getSuggestedMinimumHeight());
        // Child measured states are not merged here (state 0), unlike Modern UI, so a child that
        // is too small never marks this layout with MEASURED_STATE_TOO_SMALL.
        setMeasuredDimension(resolveSizeAndState(maxW, widthMeasureSpec, 0), resolveSizeAndState(maxH, heightMeasureSpec, 0));
        if (matchChildren.size() > 1) {
            for (View child : matchChildren) {
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int w = lp.width == LayoutParams.MATCH_PARENT
                        ? MeasureSpec.makeMeasureSpec(Math.max(0, getMeasuredWidth() - mPaddingLeft - mPaddingRight
                        - lp.leftMargin - lp.rightMargin), MeasureSpec.EXACTLY)
                        : getChildMeasureSpec(widthMeasureSpec, mPaddingLeft + mPaddingRight + lp.leftMargin + lp.rightMargin, lp.width);
                int h = lp.height == LayoutParams.MATCH_PARENT
                        ? MeasureSpec.makeMeasureSpec(Math.max(0, getMeasuredHeight() - mPaddingTop - mPaddingBottom
                        - lp.topMargin - lp.bottomMargin), MeasureSpec.EXACTLY)
                        : getChildMeasureSpec(heightMeasureSpec, mPaddingTop + mPaddingBottom + lp.topMargin + lp.bottomMargin, lp.height);
                child.measure(w, h);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int parentRight = right - left - mPaddingRight, parentBottom = bottom - top - mPaddingBottom;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int gravity = lp.gravity == -1 ? Gravity.TOP | Gravity.START : lp.gravity;
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // Gravity is placed without layout direction, so START is always left and END always
            // right, unlike Modern UI, which mirrors them in right-to-left layouts.
            int l = place(gravity, true, mPaddingLeft, parentRight, w, lp.leftMargin, lp.rightMargin);
            int t = place(gravity, false, mPaddingTop, parentBottom, h, lp.topMargin, lp.bottomMargin);
            child.layout(l, t, l + w, t + h);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        return params == null ? generateDefaultLayoutParams() : new LayoutParams(params);
    }

    public static class LayoutParams extends MarginLayoutParams {
        public int gravity = -1;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(int width, int height, int gravity) {
            super(width, height);
            this.gravity = gravity;
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof LayoutParams f) gravity = f.gravity;
            else if (source instanceof LinearLayout.LayoutParams l) gravity = l.gravity;
        }
    }
}
