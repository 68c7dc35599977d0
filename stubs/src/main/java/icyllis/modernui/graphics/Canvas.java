// Stand-in for Modern UI's Canvas: keeps its save stack and counts draw calls; rasterises
// nothing.
package icyllis.modernui.graphics;

public class Canvas {
    private int saveCount = 1;
    private int drawCount;

    public int save() {
        return saveCount++;
    }

    public void restore() {
        if (saveCount > 1) saveCount--;
    }

    public void restoreToCount(int count) {
        saveCount = Math.max(1, Math.min(saveCount, count));
    }

    public int getSaveCount() {
        return saveCount;
    }

    /** How many draw calls reached this canvas. */
    public int getDrawCount() {
        return drawCount;
    }

    protected void onDraw() {
        drawCount++;
    }

    public void translate(float dx, float dy) {
    }

    public void scale(float sx, float sy) {
    }

    public void scale(float sx, float sy, float px, float py) {
    }

    public void rotate(float degrees) {
    }

    public void concat(Matrix matrix) {
    }

    public boolean clipRect(float left, float top, float right, float bottom) {
        return true;
    }

    public void drawColor(int color) {
        onDraw();
    }

    public void drawRect(float left, float top, float right, float bottom, Paint paint) {
        onDraw();
    }

    public void drawRoundRect(float left, float top, float right, float bottom, float radius, Paint paint) {
        onDraw();
    }

    public void drawCircle(float cx, float cy, float radius, Paint paint) {
        onDraw();
    }

    public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
        onDraw();
    }

    public void drawImage(Image image, float left, float top, Paint paint) {
        onDraw();
    }

    public void drawImage(Image image, float srcLeft, float srcTop, float srcRight, float srcBottom,
                          float dstLeft, float dstTop, float dstRight, float dstBottom, Paint paint) {
        onDraw();
    }
}
