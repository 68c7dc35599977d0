// Stand-in for Modern UI's ScrollView: a FrameLayout whose one child is as tall as it likes and
// scrolled vertically by the mouse wheel (64 px per notch), clamped to the content.
package icyllis.modernui.widget;

import icyllis.modernui.core.Context;
import icyllis.modernui.view.MeasureSpec;
import icyllis.modernui.view.MotionEvent;
import icyllis.modernui.view.View;

public class ScrollView extends FrameLayout {
    /**
     * Only the wheel and scrollTo move the content here; Modern UI's ScrollView also scrolls on
     * touch drag and flings.
     */
    private static final int PIXELS_PER_NOTCH = 64;
    private boolean mFillViewport;

    public ScrollView(Context context) {
        super(context);
    }

    public void setFillViewport(boolean fillViewport) {
        mFillViewport = fillViewport;
        requestLayout();
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        child.measure(getChildMeasureSpec(parentWidthMeasureSpec,
                        mPaddingLeft + mPaddingRight + lp.leftMargin + lp.rightMargin + widthUsed, lp.width),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!mFillViewport || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || getChildCount() == 0) {
            return;
        }
        View child = getChildAt(0);
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        int height = getMeasuredHeight() - mPaddingTop - mPaddingBottom - lp.topMargin - lp.bottomMargin;
        if (child.getMeasuredHeight() < height) {
            child.measure(getChildMeasureSpec(widthMeasureSpec,
                            mPaddingLeft + mPaddingRight + lp.leftMargin + lp.rightMargin, lp.width),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        scrollTo(getScrollX(), getScrollY());
    }

    /** How far the content can scroll down. */
    public int getScrollRange() {
        // Only the first child counts here, and a second child is not refused; Modern UI's
        // ScrollView throws when a second child is added.
        if (getChildCount() == 0) return 0;
        View child = getChildAt(0);
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return Math.max(0, child.getHeight() + lp.topMargin + lp.bottomMargin - (getHeight() - mPaddingTop - mPaddingBottom));
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, Math.clamp(y, 0, getScrollRange()));
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_SCROLL) {
            float v = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            int old = getScrollY();
            if (v != 0) scrollTo(getScrollX(), old - Math.round(v * PIXELS_PER_NOTCH));
            if (getScrollY() != old) return true;
        }
        return super.onGenericMotionEvent(event);
    }
}
