// Stand-in for Arc3D's sketch Canvas: keeps its matrix stack; draw calls rasterise nothing.
package icyllis.arc3d.sketch;

import java.util.ArrayDeque;

import icyllis.arc3d.core.Matrix4;
import icyllis.arc3d.core.Rect2f;
import icyllis.arc3d.core.SamplingOptions;

public class Canvas {
    private final Surface surface;
    private final ArrayDeque<Matrix4> stack = new ArrayDeque<>();
    private Matrix4 matrix = new Matrix4();

    public Canvas(Surface surface) {
        this.surface = surface;
    }

    public Surface getSurface() {
        return surface;
    }

    public int save() {
        stack.push(new Matrix4(matrix));
        return stack.size();
    }

    public void restore() {
        if (!stack.isEmpty()) matrix = stack.pop();
    }

    public void restoreToCount(int count) {
        while (stack.size() >= Math.max(1, count)) restore();
    }

    public Matrix4 getTotalMatrix() {
        return matrix;
    }

    public void setMatrix(Matrix4 m) {
        matrix = new Matrix4(m);
    }

    public void translate(float dx, float dy) {
        matrix.preTranslate(dx, dy);
    }

    public void scale(float sx, float sy) {
        matrix.preScale(sx, sy);
    }

    public void clear(int color) {
    }

    public void drawRect(float left, float top, float right, float bottom, Paint paint) {
    }

    public void drawRRect(RRect rrect, Paint paint) {
    }

    public void drawBlurredRRect(RRect rrect, Paint paint, float blurRadius, float noiseAlpha) {
    }

    public void drawImageRect(Image image, Rect2f src, Rect2f dst, SamplingOptions sampling, Paint paint, int constraint) {
    }
}
