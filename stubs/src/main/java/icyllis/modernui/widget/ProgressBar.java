// Stand-in for Modern UI's ProgressBar: min/max/progress pushed to its progress drawable as a
// level (0..10000); an indeterminate drawable that is Animatable runs while the bar is shown.
package icyllis.modernui.widget;

import icyllis.modernui.core.Context;
import icyllis.modernui.graphics.Canvas;
import icyllis.modernui.graphics.drawable.Animatable;
import icyllis.modernui.graphics.drawable.Drawable;
import icyllis.modernui.resources.ResourceId;
import icyllis.modernui.util.AttributeSet;
import icyllis.modernui.view.View;

public class ProgressBar extends View {
    private int mMin, mMax = 100, mProgress;
    private boolean mIndeterminate;
    private Drawable mProgressDrawable, mIndeterminateDrawable;
    private int mMaxHeight = Integer.MAX_VALUE;

    public ProgressBar(Context context) {
        this(context, null, null, null);
    }

    /**
     * attrs and the style ids are ignored, so drawables, min, max and sizes come only from the
     * setters, unlike Modern UI, which reads them from the style.
     */
    public ProgressBar(Context context, AttributeSet attrs, ResourceId defStyleAttr, ResourceId defStyleRes) {
        super(context);
    }

    public void setMin(int min) {
        mMin = min;
        refreshLevel();
    }

    public void setMax(int max) {
        mMax = max;
        refreshLevel();
    }

    public int getMin() {
        return mMin;
    }

    public int getMax() {
        return mMax;
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    public void setProgress(int progress, boolean animate) {
        // animate is ignored, so the level jumps at once, where Modern UI animates the progress
        // drawable's level.
        mProgress = Math.clamp(progress, mMin, Math.max(mMin, mMax));
        refreshLevel();
    }

    public int getProgress() {
        return mIndeterminate ? 0 : mProgress;
    }

    private void refreshLevel() {
        if (mProgressDrawable == null) return;
        int range = mMax - mMin;
        mProgressDrawable.setLevel(range > 0 ? (int) ((mProgress - mMin) * 10000L / range) : 0);
    }

    public void setIndeterminate(boolean indeterminate) {
        if (mIndeterminate == indeterminate) return;
        mIndeterminate = indeterminate;
        updateAnimation();
    }

    public void setProgressDrawable(Drawable drawable) {
        if (mProgressDrawable != null) mProgressDrawable.setCallback(null);
        mProgressDrawable = drawable;
        if (drawable != null) drawable.setCallback(this);
        refreshLevel();
        requestLayout();
    }

    public Drawable getProgressDrawable() {
        return mProgressDrawable;
    }

    public void setIndeterminateDrawable(Drawable drawable) {
        stopAnimation();
        if (mIndeterminateDrawable != null) mIndeterminateDrawable.setCallback(null);
        mIndeterminateDrawable = drawable;
        if (drawable != null) drawable.setCallback(this);
        updateAnimation();
        requestLayout();
    }

    public Drawable getCurrentDrawable() {
        return mIndeterminate ? mIndeterminateDrawable : mProgressDrawable;
    }

    public void setMaximumHeight(int maxHeight) {
        mMaxHeight = maxHeight;
        requestLayout();
    }

    private void updateAnimation() {
        if (mIndeterminate && isShown()) {
            if (mIndeterminateDrawable instanceof Animatable a && !a.isRunning()) a.start();
        } else {
            stopAnimation();
        }
    }

    private void stopAnimation() {
        if (mIndeterminateDrawable instanceof Animatable a && a.isRunning()) a.stop();
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        if (isVisible) updateAnimation();
        else stopAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    /**
     * Only the maximum height bounds the drawable's size here; Modern UI also applies a minimum
     * width and height and a maximum width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getCurrentDrawable();
        int w = d == null ? 0 : Math.max(0, d.getIntrinsicWidth());
        int h = d == null ? 0 : Math.min(mMaxHeight, Math.max(0, d.getIntrinsicHeight()));
        setMeasuredDimension(resolveSizeAndState(w + mPaddingLeft + mPaddingRight, widthMeasureSpec, 0),
                resolveSizeAndState(h + mPaddingTop + mPaddingBottom, heightMeasureSpec, 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable d = getCurrentDrawable();
        if (d == null) return;
        d.setBounds(mPaddingLeft, mPaddingTop, getWidth() - mPaddingRight, getHeight() - mPaddingBottom);
        d.draw(canvas);
    }
}
