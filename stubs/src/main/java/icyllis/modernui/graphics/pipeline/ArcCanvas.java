// Stand-in for Modern UI's ArcCanvas: a Modern UI Canvas over an Arc3D sketch canvas; its
// save/restore/translate/scale go to that canvas's matrix stack.
package icyllis.modernui.graphics.pipeline;

import icyllis.arc3d.core.Matrix4;
import icyllis.modernui.graphics.Canvas;

/**
 * Here only save, restore, translate and scale reach the sketch canvas; concat and draws do
 * nothing, unlike the real canvas.
 */
public class ArcCanvas extends Canvas {
    private final icyllis.arc3d.sketch.Canvas canvas;

    public ArcCanvas(icyllis.arc3d.sketch.Canvas canvas) {
        this.canvas = canvas;
    }

    public icyllis.arc3d.sketch.Canvas getCanvas() {
        return canvas;
    }

    public Matrix4 getMatrix() {
        return canvas.getTotalMatrix();
    }

    @Override
    public int save() {
        canvas.save();
        return super.save();
    }

    @Override
    public void restore() {
        canvas.restore();
        super.restore();
    }

    @Override
    public void restoreToCount(int count) {
        while (getSaveCount() > Math.max(1, count)) restore();
    }

    @Override
    public void translate(float dx, float dy) {
        canvas.translate(dx, dy);
    }

    @Override
    public void scale(float sx, float sy) {
        canvas.scale(sx, sy);
    }

    @Override
    public void scale(float sx, float sy, float px, float py) {
        canvas.translate(px, py);
        canvas.scale(sx, sy);
        canvas.translate(-px, -py);
    }
}
