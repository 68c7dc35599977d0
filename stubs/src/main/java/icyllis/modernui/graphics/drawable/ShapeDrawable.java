// Stand-in for Modern UI's ShapeDrawable: remembers its colour, corners, size and stroke.
package icyllis.modernui.graphics.drawable;

import icyllis.modernui.graphics.Canvas;
import icyllis.modernui.graphics.Rect;
import icyllis.modernui.util.ColorStateList;

public class ShapeDrawable extends Drawable {
    private ColorStateList color;
    private ColorStateList strokeColor;
    private int strokeWidth;
    private float cornerRadius;
    private int width = -1, height = -1;
    private float alpha = 1f;

    public void setColor(int color) {
        setColor(ColorStateList.valueOf(color));
    }

    public void setColor(ColorStateList color) {
        this.color = color;
        invalidateSelf();
    }

    public void setStroke(int width, int color) {
        strokeWidth = width;
        strokeColor = ColorStateList.valueOf(color);
        invalidateSelf();
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        invalidateSelf();
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    @Override
    public float getAlpha() {
        return alpha;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void draw(Canvas canvas) {
        if (color != null || strokeColor != null) {
            Rect b = getBounds();
            // The stub draws one rounded rect with a null paint, ignoring colour, stroke and
            // alpha; the real drawable paints its fill and stroke in those colours.
            canvas.drawRoundRect(b.left, b.top, b.right, b.bottom, cornerRadius, null);
        }
    }
}
