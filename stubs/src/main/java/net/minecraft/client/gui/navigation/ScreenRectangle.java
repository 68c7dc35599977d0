// Stand-in for Minecraft's GUI rectangle.
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(int left, int top, int width, int height) {
    public int right() {
        return left + width;
    }

    public int bottom() {
        return top + height;
    }

    public ScreenRectangle intersection(ScreenRectangle o) {
        int l = Math.max(left, o.left), t = Math.max(top, o.top);
        int r = Math.min(right(), o.right()), b = Math.min(bottom(), o.bottom());
        return l < r && t < b ? new ScreenRectangle(l, t, r - l, b - t) : null;
    }

    /**
     * Gives "left,top widthxheight", unlike Minecraft's own rectangle, which prints its record
     * components.
     */
    @Override
    public String toString() {
        return left + "," + top + " " + width + "x" + height;
    }
}
