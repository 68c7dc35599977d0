// Stand-in for Modern UI's ImageView: shows a drawable, sized by its intrinsic size.
package icyllis.modernui.widget;

import icyllis.modernui.core.Context;
import icyllis.modernui.graphics.Canvas;
import icyllis.modernui.graphics.drawable.Drawable;
import icyllis.modernui.view.View;

public class ImageView extends View {
    private Drawable mDrawable;
    private ScaleType mScaleType = ScaleType.FIT_CENTER;

    public ImageView(Context context) {
        super(context);
    }

    public void setImageDrawable(Drawable drawable) {
        if (mDrawable != null) mDrawable.setCallback(null);
        mDrawable = drawable;
        if (drawable != null) drawable.setCallback(this);
        requestLayout();
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public void setScaleType(ScaleType scaleType) {
        mScaleType = scaleType;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = mDrawable == null ? 0 : Math.max(0, mDrawable.getIntrinsicWidth());
        int h = mDrawable == null ? 0 : Math.max(0, mDrawable.getIntrinsicHeight());
        w = Math.max(w + mPaddingLeft + mPaddingRight, getSuggestedMinimumWidth());
        h = Math.max(h + mPaddingTop + mPaddingBottom, getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSizeAndState(w, widthMeasureSpec, 0), resolveSizeAndState(h, heightMeasureSpec, 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mDrawable == null) return;
        // The drawable is always stretched to the padded bounds, as with FIT_XY, because
        // mScaleType is never read; Modern UI scales by it, with FIT_CENTER as the default.
        mDrawable.setBounds(mPaddingLeft, mPaddingTop, getWidth() - mPaddingRight, getHeight() - mPaddingBottom);
        mDrawable.draw(canvas);
    }

    public enum ScaleType {
        MATRIX, FIT_XY, FIT_START, FIT_CENTER, FIT_END, CENTER, CENTER_CROP, CENTER_INSIDE
    }
}
