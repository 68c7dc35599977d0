// Stand-in for Modern UI's LinearLayout: a row or column of children, with weights, margins
// and gravity.
package icyllis.modernui.widget;

import icyllis.modernui.core.Context;
import icyllis.modernui.view.Gravity;
import icyllis.modernui.view.MeasureSpec;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;

public class LinearLayout extends ViewGroup {
    public static final int HORIZONTAL = 0, VERTICAL = 1;
    private int mOrientation = HORIZONTAL;
    private int mGravity = Gravity.START | Gravity.TOP;
    private int mTotalLength;

    public LinearLayout(Context context) {
        super(context);
    }

    public void setOrientation(int orientation) {
        if (mOrientation != orientation) {
            mOrientation = orientation;
            requestLayout();
        }
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void setGravity(int gravity) {
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == 0) gravity |= Gravity.START;
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) gravity |= Gravity.TOP;
        mGravity = gravity;
        // The layout is requested even when the gravity is unchanged; Modern UI skips the request
        // then.
        requestLayout();
    }

    public int getGravity() {
        return mGravity;
    }

    public void setHorizontalGravity(int horizontalGravity) {
        setGravity((mGravity & ~(Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.RELATIVE_LAYOUT_DIRECTION))
                | (horizontalGravity & (Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.RELATIVE_LAYOUT_DIRECTION)));
    }

    private int main(View v) {
        return mOrientation == VERTICAL ? v.getMeasuredHeight() : v.getMeasuredWidth();
    }

    private int cross(View v) {
        return mOrientation == VERTICAL ? v.getMeasuredWidth() : v.getMeasuredHeight();
    }

    private int mainMargins(LayoutParams lp) {
        return mOrientation == VERTICAL ? lp.topMargin + lp.bottomMargin : lp.leftMargin + lp.rightMargin;
    }

    private int crossMargins(LayoutParams lp) {
        return mOrientation == VERTICAL ? lp.leftMargin + lp.rightMargin : lp.topMargin + lp.bottomMargin;
    }

    private void measureAxes(View child, int mainSpec, int crossSpec) {
        if (mOrientation == VERTICAL) child.measure(crossSpec, mainSpec);
        else child.measure(mainSpec, crossSpec);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean vertical = mOrientation == VERTICAL;
        int mainSpec = vertical ? heightMeasureSpec : widthMeasureSpec;
        int crossSpec = vertical ? widthMeasureSpec : heightMeasureSpec;
        int mainMode = MeasureSpec.getMode(mainSpec);
        int padMain = vertical ? mPaddingTop + mPaddingBottom : mPaddingLeft + mPaddingRight;
        int padCross = vertical ? mPaddingLeft + mPaddingRight : mPaddingTop + mPaddingBottom;
        int total = 0, maxCross = 0;
        float totalWeight = 0;
        // No dividers, baseline alignment or weightSum take part in measuring here, unlike Modern
        // UI's LinearLayout.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int lpMain = vertical ? lp.height : lp.width, lpCross = vertical ? lp.width : lp.height;
            totalWeight += lp.weight;
            if (mainMode == MeasureSpec.EXACTLY && lpMain == 0 && lp.weight > 0) {
                // Gets its size from the space left, in the weighted pass.
                total += mainMargins(lp);
                continue;
            }
            int childMainSpec = getChildMeasureSpec(mainSpec, padMain + mainMargins(lp) + (totalWeight == 0 ? total : 0),
                    lpMain == 0 && lp.weight > 0 ? LayoutParams.WRAP_CONTENT : lpMain);
            measureAxes(child, childMainSpec, getChildMeasureSpec(crossSpec, padCross + crossMargins(lp), lpCross));
            total += main(child) + mainMargins(lp);
            maxCross = Math.max(maxCross, cross(child) + crossMargins(lp));
        }
        total += padMain;
        // resolveSize drops child measured states here, unlike Modern UI, which merges them so
        // that MEASURED_STATE_TOO_SMALL reaches the parent.
        int mainSize = resolveSize(Math.max(total, vertical ? getSuggestedMinimumHeight() : getSuggestedMinimumWidth()), mainSpec);
        if (totalWeight > 0) {
            int remaining = mainSize - total;
            float weightLeft = totalWeight;
            total = padMain;
            maxCross = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                int lpMain = vertical ? lp.height : lp.width, lpCross = vertical ? lp.width : lp.height;
                if (lp.weight > 0) {
                    int share = (int) (lp.weight * remaining / weightLeft);
                    remaining -= share;
                    weightLeft -= lp.weight;
                    boolean skipped = mainMode == MeasureSpec.EXACTLY && lpMain == 0;
                    int size = Math.max(0, (skipped ? 0 : main(child)) + share);
                    measureAxes(child, MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                            getChildMeasureSpec(crossSpec, padCross + crossMargins(lp), lpCross));
                }
                total += main(child) + mainMargins(lp);
                maxCross = Math.max(maxCross, cross(child) + crossMargins(lp));
            }
        }
        mTotalLength = total;
        maxCross = Math.max(maxCross + padCross, vertical ? getSuggestedMinimumWidth() : getSuggestedMinimumHeight());
        int crossSize = resolveSize(maxCross, crossSpec);
        if (vertical) setMeasuredDimension(crossSize, mainSize);
        else setMeasuredDimension(mainSize, crossSize);
        if (MeasureSpec.getMode(crossSpec) != MeasureSpec.EXACTLY) {
            // Children that match the parent's cross size get the size just found.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                if (child.getVisibility() == GONE || (vertical ? lp.width : lp.height) != LayoutParams.MATCH_PARENT) continue;
                measureAxes(child, MeasureSpec.makeMeasureSpec(main(child), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Math.max(0, crossSize - padCross - crossMargins(lp)), MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        boolean vertical = mOrientation == VERTICAL;
        int width = right - left, height = bottom - top;
        // Main-axis gravity ignores layout direction in this stub, so START always means left,
        // unlike Modern UI, which mirrors it in right-to-left layouts.
        int pos = vertical
                ? FrameLayout.place(mGravity, false, mPaddingTop, height - mPaddingBottom, mTotalLength - mPaddingTop - mPaddingBottom, 0, 0)
                : FrameLayout.place(mGravity, true, mPaddingLeft, width - mPaddingRight, mTotalLength - mPaddingLeft - mPaddingRight, 0, 0);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int gravity = lp.gravity >= 0 ? lp.gravity : mGravity;
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            pos += vertical ? lp.topMargin : lp.leftMargin;
            int across = vertical
                    ? FrameLayout.place(gravity, true, mPaddingLeft, width - mPaddingRight, w, lp.leftMargin, lp.rightMargin)
                    : FrameLayout.place(gravity, false, mPaddingTop, height - mPaddingBottom, h, lp.topMargin, lp.bottomMargin);
            if (vertical) child.layout(across, pos, across + w, pos + h);
            else child.layout(pos, across, pos + w, across + h);
            pos += vertical ? h + lp.bottomMargin : w + lp.rightMargin;
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return mOrientation == VERTICAL
                ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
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
        public float weight;
        public int gravity = -1;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(int width, int height, float weight) {
            super(width, height);
            this.weight = weight;
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof LayoutParams l) {
                weight = l.weight;
                gravity = l.gravity;
            } else if (source instanceof FrameLayout.LayoutParams f) {
                gravity = f.gravity;
            }
        }
    }
}
