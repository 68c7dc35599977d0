// Stand-in for Arc3D's Rect2f: a float rectangle.
package icyllis.arc3d.core;

public class Rect2f {
    private float left, top, right, bottom;

    public Rect2f() {
    }

    public Rect2f(float left, float top, float right, float bottom) {
        set(left, top, right, bottom);
    }

    public void set(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public float left() {
        return left;
    }

    public float top() {
        return top;
    }

    public float right() {
        return right;
    }

    public float bottom() {
        return bottom;
    }

    public float width() {
        return right - left;
    }

    public float height() {
        return bottom - top;
    }
}
