// Stand-in for Arc3D's engine Image: a GPU image of a given size and label; holds no pixels.
package icyllis.arc3d.engine;

import icyllis.arc3d.core.RefCnt;

public class Image extends RefCnt {
    private final int width, height;
    private final String label;

    public Image(int width, int height, String label) {
        this.width = width;
        this.height = height;
        this.label = label;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getLabel() {
        return label;
    }
}
