// Stand-in for Arc3D's Rect2i: an integer rectangle.
package icyllis.arc3d.core;

public class Rect2i {
    private int left, top, right, bottom;

    public Rect2i() {
    }

    public Rect2i(int left, int top, int right, int bottom) {
        set(left, top, right, bottom);
    }

    public void set(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int left() {
        return left;
    }

    public int top() {
        return top;
    }

    public int right() {
        return right;
    }

    public int bottom() {
        return bottom;
    }

    public int width() {
        return right - left;
    }

    public int height() {
        return bottom - top;
    }
}
