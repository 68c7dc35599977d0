// Stand-in for Arc3D's RRect: a rectangle with x/y corner radii.
package icyllis.arc3d.sketch;

public class RRect {
    public float left, top, right, bottom, radiusX, radiusY;

    public void setRectXY(float left, float top, float right, float bottom, float rx, float ry) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        radiusX = rx;
        radiusY = ry;
    }
}
