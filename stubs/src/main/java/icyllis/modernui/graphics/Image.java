// Stand-in for Modern UI's Image: a texture of a given size; no pixels are kept.
package icyllis.modernui.graphics;

public class Image implements AutoCloseable {
    private final int width, height;
    private boolean closed;

    public Image(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Makes an image from ARGB pixels, row by row; the stand-in keeps only the size. */
    public static Image createFromPixels(int width, int height, int[] argb) {
        if (width <= 0 || height <= 0 || argb.length < width * height) {
            throw new IllegalArgumentException("Bad image " + width + "x" + height + " with " + argb.length + " pixels");
        }
        return new Image(width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
