// Stand-in for Modern UI's Image: a texture of a given size; no pixels are kept.
package icyllis.modernui.graphics;

public class Image implements AutoCloseable {
    private final int width, height;
    private boolean closed;

    public Image(int width, int height) {
        this.width = width;
        this.height = height;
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
