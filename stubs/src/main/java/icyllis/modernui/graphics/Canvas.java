// Stand-in for Modern UI's Canvas: keeps its save count; draw calls rasterise nothing.
package icyllis.modernui.graphics;

public class Canvas {
    private int saveCount = 1;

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

    public void translate(float dx, float dy) {
    }

    public void scale(float sx, float sy) {
    }

    public void scale(float sx, float sy, float px, float py) {
    }

    public void concat(Matrix matrix) {
    }

    public void drawRect(float left, float top, float right, float bottom, Paint paint) {
    }

    public void drawRoundRect(float left, float top, float right, float bottom, float radius, Paint paint) {
    }

    /** Draws the src part of the image (all of it when null) into dst. */
    public void drawImage(Image image, Rect src, Rect dst, Paint paint) {
    }

    /** Draws the image at its size with its corners rounded by the radius. */
    public void drawRoundImage(Image image, float left, float top, float radius, Paint paint) {
    }
}
