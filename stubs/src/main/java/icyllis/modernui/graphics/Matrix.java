// Stand-in for Modern UI's Matrix: a 3x3 matrix that keeps its nine values.
package icyllis.modernui.graphics;

public class Matrix {
    private final float[] values;

    public Matrix() {
        values = new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
    }

    public Matrix(float scaleX, float shearY, float persp0, float shearX, float scaleY, float persp1,
                  float transX, float transY, float persp2) {
        values = new float[]{scaleX, shearY, persp0, shearX, scaleY, persp1, transX, transY, persp2};
    }

    public boolean isIdentity() {
        return java.util.Arrays.equals(values, new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1});
    }
}
