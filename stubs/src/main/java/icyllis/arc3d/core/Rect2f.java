// Stand-in for Arc3D's Rect2f: a float rectangle.
package icyllis.arc3d.core;

public record Rect2f(float left, float top, float right, float bottom) {
    public float width() {
        return right - left;
    }

    public float height() {
        return bottom - top;
    }
}
