// Stand-in for Modern UI's InsetDrawable: another drawable drawn inset by a margin.
package icyllis.modernui.graphics.drawable;

import icyllis.modernui.graphics.Canvas;
import icyllis.modernui.graphics.Rect;

public class InsetDrawable extends Drawable {
    private final Drawable drawable;
    private final int left, top, right, bottom;

    public InsetDrawable(Drawable drawable, int inset) {
        this(drawable, inset, inset, inset, inset);
    }

    public InsetDrawable(Drawable drawable, int left, int top, int right, int bottom) {
        this.drawable = drawable;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    @Override
    protected void onBoundsChange(Rect b) {
        if (drawable != null) drawable.setBounds(b.left + left, b.top + top, b.right - right, b.bottom - bottom);
    }

    @Override
    public void draw(Canvas canvas) {
        if (drawable != null) drawable.draw(canvas);
    }

    @Override
    public boolean getPadding(Rect padding) {
        padding.set(left, top, right, bottom);
        return left != 0 || top != 0 || right != 0 || bottom != 0;
    }

    @Override
    public void setAlpha(float alpha) {
        if (drawable != null) drawable.setAlpha(alpha);
    }

    @Override
    public float getAlpha() {
        return drawable != null ? drawable.getAlpha() : 1f;
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        if (drawable != null) drawable.setVisible(visible, restart);
        return super.setVisible(visible, restart);
    }

    @Override
    public int getIntrinsicWidth() {
        int w = drawable == null ? -1 : drawable.getIntrinsicWidth();
        return w < 0 ? -1 : w + left + right;
    }

    @Override
    public int getIntrinsicHeight() {
        int h = drawable == null ? -1 : drawable.getIntrinsicHeight();
        return h < 0 ? -1 : h + top + bottom;
    }
}
