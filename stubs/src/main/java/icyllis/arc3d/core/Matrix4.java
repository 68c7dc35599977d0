// Stand-in for Arc3D's Matrix4: kept as a 2D scale and translation, which is all the views use.
package icyllis.arc3d.core;

public class Matrix4 {
    private float scaleX = 1, scaleY = 1, transX, transY;

    public Matrix4() {
    }

    public Matrix4(Matrix4 m) {
        set(m);
    }

    public void set(Matrix4 m) {
        scaleX = m.scaleX;
        scaleY = m.scaleY;
        transX = m.transX;
        transY = m.transY;
    }

    public boolean isIdentity() {
        return scaleX == 1 && scaleY == 1 && transX == 0 && transY == 0;
    }

    public void preTranslate(float dx, float dy) {
        transX += scaleX * dx;
        transY += scaleY * dy;
    }

    public void preScale(float sx, float sy) {
        scaleX *= sx;
        scaleY *= sy;
    }

    /** Maps the rectangle and rounds it out to integers. */
    public void mapRect(float left, float top, float right, float bottom, Rect2i out) {
        float l = left * scaleX + transX, r = right * scaleX + transX;
        float t = top * scaleY + transY, b = bottom * scaleY + transY;
        out.set((int) Math.floor(Math.min(l, r)), (int) Math.floor(Math.min(t, b)),
                (int) Math.ceil(Math.max(l, r)), (int) Math.ceil(Math.max(t, b)));
    }
}
