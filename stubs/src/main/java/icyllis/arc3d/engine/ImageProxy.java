// Stand-in for Arc3D's ImageProxy: a handle on an engine image (ModernUiSupport probes this
// class to see that Modern UI is present).
package icyllis.arc3d.engine;

import icyllis.arc3d.core.RefCnt;

public class ImageProxy extends RefCnt {
    private final Image image;

    private ImageProxy(Image image) {
        this.image = image;
    }

    public static ImageProxy wrap(Image image) {
        return image == null ? null : new ImageProxy(image);
    }

    public Image getImage() {
        return image;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }
}
