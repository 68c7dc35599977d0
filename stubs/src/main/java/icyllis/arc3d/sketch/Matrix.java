// Stand-in for Arc3D's sketch Matrix: a 2D scale and translation.
package icyllis.arc3d.sketch;

public class Matrix {
    public float scaleX = 1, scaleY = 1, transX, transY;

    public void setScaleTranslate(float sx, float sy, float tx, float ty) {
        scaleX = sx;
        scaleY = sy;
        transX = tx;
        transY = ty;
    }
}
