// Stand-in for Arc3D's Surface: a render target with a canvas; snapshots are plain images of
// the same size.
package icyllis.arc3d.sketch;

import icyllis.arc3d.core.RefCnt;
import icyllis.arc3d.core.Rect2i;

public abstract class Surface extends RefCnt {
    private final int width, height;
    private Canvas canvas;

    protected Surface(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Canvas getCanvas() {
        if (canvas == null) canvas = new Canvas(this);
        return canvas;
    }

    public Image makeImageSnapshot() {
        return makeImageSnapshot(new Rect2i(0, 0, width, height));
    }

    public abstract Image makeImageSnapshot(Rect2i subset);

    public void notifyWillChange() {
    }
}
