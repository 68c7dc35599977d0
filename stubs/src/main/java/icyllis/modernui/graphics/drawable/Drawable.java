// Stand-in for Modern UI's Drawable: something a view draws in its bounds, with alpha, level,
// visibility and an owner callback.
package icyllis.modernui.graphics.drawable;

import icyllis.modernui.graphics.Canvas;
import icyllis.modernui.graphics.Rect;

public abstract class Drawable {
    private final Rect bounds = new Rect();
    private Callback callback;
    private int level;
    private boolean visible = true;

    public abstract void draw(Canvas canvas);

    public void setBounds(int left, int top, int right, int bottom) {
        if (bounds.left != left || bounds.top != top || bounds.right != right || bounds.bottom != bottom) {
            bounds.set(left, top, right, bottom);
            onBoundsChange(bounds);
        }
    }

    public final Rect getBounds() {
        return bounds;
    }

    protected void onBoundsChange(Rect bounds) {
    }

    public void setCallback(Callback cb) {
        callback = cb;
    }

    public Callback getCallback() {
        return callback;
    }

    public void invalidateSelf() {
        if (callback != null) callback.invalidateDrawable(this);
    }

    public void setAlpha(float alpha) {
    }

    public float getAlpha() {
        return 1f;
    }

    /**
     * Here a change only flips the flag; Modern UI's Drawable, like Android's, also calls
     * invalidateSelf when the visibility changes.
     */
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = this.visible != visible;
        this.visible = visible;
        return changed;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final boolean setLevel(int level) {
        if (this.level == level) return false;
        this.level = level;
        return onLevelChange(level);
    }

    public final int getLevel() {
        return level;
    }

    protected boolean onLevelChange(int level) {
        return false;
    }

    public int getIntrinsicWidth() {
        return -1;
    }

    public int getIntrinsicHeight() {
        return -1;
    }

    public int getMinimumWidth() {
        return Math.max(0, getIntrinsicWidth());
    }

    public int getMinimumHeight() {
        return Math.max(0, getIntrinsicHeight());
    }

    /** Insets the owner should pad its content by; false when there are none. */
    public boolean getPadding(Rect padding) {
        padding.setEmpty();
        return false;
    }

    public interface Callback {
        void invalidateDrawable(Drawable who);

    }
}
