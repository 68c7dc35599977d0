// Stand-in for Modern UI's InsetDrawable: another drawable drawn inset by a margin.
package icyllis.modernui.graphics.drawable;

import icyllis.modernui.graphics.Canvas;
import icyllis.modernui.graphics.Rect;

public class InsetDrawable extends Drawable {
    private final Drawable drawable;
    private final int inset;

    /**
     * This stub never makes itself the wrapped drawable's callback, so the inner drawable's
     * invalidateSelf stops there; Modern UI's InsetDrawable, like Android's, sets itself as that
     * callback and passes the invalidation on.
     */
    public InsetDrawable(Drawable drawable, int inset) {
        this.drawable = drawable;
        this.inset = inset;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    @Override
    protected void onBoundsChange(Rect b) {
        drawable.setBounds(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset);
    }

    @Override
    public void draw(Canvas canvas) {
        drawable.draw(canvas);
    }

    @Override
    public boolean getPadding(Rect padding) {
        padding.set(inset, inset, inset, inset);
        return inset != 0;
    }

    @Override
    public void setAlpha(float alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public float getAlpha() {
        return drawable.getAlpha();
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        drawable.setVisible(visible, restart);
        return super.setVisible(visible, restart);
    }

    @Override
    public int getIntrinsicWidth() {
        int w = drawable.getIntrinsicWidth();
        return w < 0 ? -1 : w + 2 * inset;
    }

    @Override
    public int getIntrinsicHeight() {
        int h = drawable.getIntrinsicHeight();
        return h < 0 ? -1 : h + 2 * inset;
    }
}
