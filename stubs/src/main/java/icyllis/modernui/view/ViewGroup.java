// Stand-in for Modern UI's ViewGroup: holds children, forwards attach, visibility, drawing and
// input to them (input goes to the child under the point), and helps measure them.
package icyllis.modernui.view;

import java.util.ArrayList;
import java.util.List;

import icyllis.modernui.animation.LayoutTransition;
import icyllis.modernui.core.Context;
import icyllis.modernui.graphics.Canvas;

public abstract class ViewGroup extends View implements ViewParent {
    private final List<View> mChildren = new ArrayList<>();
    private LayoutTransition mTransition;
    private View mTouchTarget, mHoverTarget;

    public ViewGroup(Context context) {
        super(context);
        setWillNotDraw(true);
    }

    // ---- children ----

    public int getChildCount() {
        return mChildren.size();
    }

    public View getChildAt(int index) {
        return index < 0 || index >= mChildren.size() ? null : mChildren.get(index);
    }

    public void addView(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        addView(child, -1, params != null ? params : generateDefaultLayoutParams());
    }

    public void addView(View child, ViewGroup.LayoutParams params) {
        addView(child, -1, params);
    }

    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child.mParent != null) throw new IllegalStateException("The specified child already has a parent.");
        if (!checkLayoutParams(params)) params = generateLayoutParams(params);
        child.setLayoutParams(params);
        if (index < 0 || index > mChildren.size()) index = mChildren.size();
        mChildren.add(index, child);
        child.mParent = this;
        onViewAdded(child);
        if (mTransition != null) mTransition.addChild(this, child);
        if (isAttachedToWindow()) child.dispatchAttachedToWindow();
        requestLayout();
    }

    public void removeView(View view) {
        int index = mChildren.indexOf(view);
        if (index >= 0) removeViewAt(index);
    }

    public void removeViewAt(int index) {
        View child = mChildren.get(index);
        if (mTransition != null) mTransition.removeChild(this, child);
        if (child.isAttachedToWindow()) child.dispatchDetachedFromWindow();
        mChildren.remove(index);
        if (mTouchTarget == child) mTouchTarget = null;
        if (mHoverTarget == child) mHoverTarget = null;
        child.mParent = null;
        onViewRemoved(child);
        requestLayout();
    }

    public void removeAllViews() {
        while (!mChildren.isEmpty()) removeViewAt(mChildren.size() - 1);
    }

    protected void onViewAdded(View child) {
    }

    protected void onViewRemoved(View child) {
    }

    /**
     * Ignored in this stub; Modern UI clips children to the group's bounds by default.
     */
    public void setClipChildren(boolean clipChildren) {
    }

    public void setLayoutTransition(LayoutTransition transition) {
        mTransition = transition;
    }

    public LayoutTransition getLayoutTransition() {
        return mTransition;
    }

    /** Views leave at once here (no disappearing animation), so there is nothing to clear. */
    public void clearDisappearingChildren() {
    }

    @Override
    View findViewTraversal(int id) {
        if (id == getId()) return this;
        for (View child : mChildren) {
            View found = child.findViewTraversal(id);
            if (found != null) return found;
        }
        return null;
    }

    @Override
    public View findFocus() {
        if (isFocused()) return this;
        for (View child : mChildren) {
            View found = child.findFocus();
            if (found != null) return found;
        }
        return null;
    }

    // ---- layout params ----

    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    protected boolean checkLayoutParams(LayoutParams params) {
        return params != null;
    }

    protected LayoutParams generateLayoutParams(LayoutParams params) {
        return params == null ? generateDefaultLayoutParams() : params;
    }

    // ---- measuring ----

    public static int getChildMeasureSpec(int spec, int padding, int childDimension) {
        int specMode = MeasureSpec.getMode(spec);
        int size = Math.max(0, MeasureSpec.getSize(spec) - padding);
        if (childDimension >= 0) return MeasureSpec.makeMeasureSpec(childDimension, MeasureSpec.EXACTLY);
        if (childDimension == LayoutParams.MATCH_PARENT) {
            return specMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    : MeasureSpec.makeMeasureSpec(size, specMode);
        }
        return specMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    protected void measureChildren(int widthMeasureSpec, int heightMeasureSpec) {
        for (View child : mChildren) {
            if (child.getVisibility() != GONE) measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }
    }

    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        LayoutParams lp = child.getLayoutParams();
        child.measure(getChildMeasureSpec(parentWidthMeasureSpec, mPaddingLeft + mPaddingRight, lp.width),
                getChildMeasureSpec(parentHeightMeasureSpec, mPaddingTop + mPaddingBottom, lp.height));
    }

    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        LayoutParams lp = child.getLayoutParams();
        int mw = 0, mh = 0;
        if (lp instanceof MarginLayoutParams m) {
            mw = m.leftMargin + m.rightMargin;
            mh = m.topMargin + m.bottomMargin;
        }
        child.measure(getChildMeasureSpec(parentWidthMeasureSpec, mPaddingLeft + mPaddingRight + mw + widthUsed, lp.width),
                getChildMeasureSpec(parentHeightMeasureSpec, mPaddingTop + mPaddingBottom + mh + heightUsed, lp.height));
    }

    // ---- attach and visibility ----

    @Override
    public void dispatchAttachedToWindow() {
        if (isAttachedToWindow()) return;
        super.dispatchAttachedToWindow();
        for (View child : List.copyOf(mChildren)) {
            if (child.mParent == this) child.dispatchAttachedToWindow();
        }
    }

    @Override
    public void dispatchDetachedFromWindow() {
        if (!isAttachedToWindow()) return;
        // A child removed by an earlier child's detach has been detached already.
        for (View child : List.copyOf(mChildren)) {
            if (child.mParent == this) child.dispatchDetachedFromWindow();
        }
        mTouchTarget = null;
        mHoverTarget = null;
        super.dispatchDetachedFromWindow();
    }

    @Override
    void dispatchVisibilityChanged(View changedView, int visibility) {
        super.dispatchVisibilityChanged(changedView, visibility);
        for (View child : List.copyOf(mChildren)) child.dispatchVisibilityChanged(changedView, visibility);
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        for (View child : List.copyOf(mChildren)) {
            if (child.getVisibility() == VISIBLE && child.isAttachedToWindow()) child.onVisibilityAggregated(isVisible);
        }
    }

    // ---- drawing ----

    @Override
    protected void dispatchDraw(Canvas canvas) {
        long time = System.currentTimeMillis();
        for (View child : List.copyOf(mChildren)) {
            if (child.getVisibility() == VISIBLE) drawChild(canvas, child, time);
        }
    }

    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        int save = canvas.save();
        // Only translation and scale are applied in this stub; Modern UI also draws a child with
        // its alpha and rotation.
        canvas.translate(child.mLeft - mScrollX + child.getTranslationX(), child.mTop - mScrollY + child.getTranslationY());
        if (child.getScaleX() != 1 || child.getScaleY() != 1) {
            canvas.scale(child.getScaleX(), child.getScaleY(), child.getPivotX(), child.getPivotY());
        }
        child.draw(canvas);
        canvas.restoreToCount(save);
        return false;
    }

    // ---- input: to the topmost shown child under the point ----

    /** The topmost visible child containing the point (in this view's coordinates), or null. */
    protected View findChildUnder(float x, float y) {
        for (int i = mChildren.size() - 1; i >= 0; i--) {
            if (hits(mChildren.get(i), x, y)) return mChildren.get(i);
        }
        return null;
    }

    private boolean hits(View child, float x, float y) {
        float lx = x + mScrollX - child.getX(), ly = y + mScrollY - child.getY();
        return child.getVisibility() == VISIBLE && lx >= 0 && ly >= 0 && lx < child.getWidth() && ly < child.getHeight();
    }

    private MotionEvent toChild(MotionEvent event, View child) {
        MotionEvent copy = event.copy();
        copy.offsetLocation(mScrollX - child.getX(), mScrollY - child.getY());
        return copy;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // This stub has no interception step; in Modern UI, a group may take a gesture from its
        // children through onInterceptTouchEvent.
        if (action == MotionEvent.ACTION_DOWN) {
            mTouchTarget = null;
            for (int i = mChildren.size() - 1; i >= 0; i--) {
                View child = mChildren.get(i);
                if (hits(child, event.getX(), event.getY()) && child.dispatchTouchEvent(toChild(event, child))) {
                    mTouchTarget = child;
                    return true;
                }
            }
            return super.dispatchTouchEvent(event);
        }
        View target = mTouchTarget;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) mTouchTarget = null;
        return target != null ? target.dispatchTouchEvent(toChild(event, target)) : super.dispatchTouchEvent(event);
    }

    /**
     * Hover enter/move/exit for the topmost child under the pointer that takes it; a child that
     * does not (a plain layer over the others) lets it through to those below. This group sees
     * the event too.
     */
    @Override
    protected boolean dispatchHoverEvent(MotionEvent event) {
        View previous = mHoverTarget;
        View target = null;
        if (event.getAction() != MotionEvent.ACTION_HOVER_EXIT) {
            for (int i = mChildren.size() - 1; i >= 0 && target == null; i--) {
                View child = mChildren.get(i);
                if (!hits(child, event.getX(), event.getY())) continue;
                MotionEvent e = toChild(event, child);
                e.setAction(child == previous ? MotionEvent.ACTION_HOVER_MOVE : MotionEvent.ACTION_HOVER_ENTER);
                if (child.dispatchHoverEvent(e)) target = child;
            }
        }
        if (previous != null && previous != target) {
            MotionEvent exit = toChild(event, previous);
            exit.setAction(MotionEvent.ACTION_HOVER_EXIT);
            previous.dispatchHoverEvent(exit);
        }
        mHoverTarget = target;
        return super.dispatchHoverEvent(event) || target != null;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        for (int i = mChildren.size() - 1; i >= 0; i--) {
            View child = mChildren.get(i);
            if (hits(child, event.getX(), event.getY()) && child.dispatchGenericMotionEvent(toChild(event, child))) {
                return true;
            }
        }
        return super.dispatchGenericMotionEvent(event);
    }

    // ---- layout params types ----

    public static class LayoutParams {
        public static final int MATCH_PARENT = -1, WRAP_CONTENT = -2;
        public int width, height;

        public LayoutParams(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public LayoutParams(LayoutParams source) {
            this(source.width, source.height);
        }
    }

    public static class MarginLayoutParams extends LayoutParams {
        public int leftMargin, topMargin, rightMargin, bottomMargin;

        public MarginLayoutParams(int width, int height) {
            super(width, height);
        }

        public MarginLayoutParams(LayoutParams source) {
            super(source);
            if (source instanceof MarginLayoutParams m) setMargins(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
        }

        public void setMargins(int left, int top, int right, int bottom) {
            leftMargin = left;
            topMargin = top;
            rightMargin = right;
            bottomMargin = bottom;
        }
    }
}
