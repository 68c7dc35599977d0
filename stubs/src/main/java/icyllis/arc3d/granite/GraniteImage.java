// Stand-in for Arc3D's GraniteImage: a sketch image over an image proxy view.
package icyllis.arc3d.granite;

import icyllis.arc3d.core.ColorSpace;
import icyllis.arc3d.engine.ImageProxyView;
import icyllis.arc3d.sketch.Image;

public class GraniteImage extends Image {
    private final RecordingContext context;
    private final ImageProxyView view;

    /**
     * Colour type, alpha type and colour space are dropped, unlike in Arc3D.
     */
    public GraniteImage(RecordingContext context, ImageProxyView view, int colorType, int alphaType, ColorSpace colorSpace) {
        this.context = context;
        this.view = view;
    }

    @Override
    public int getWidth() {
        return view.getProxy().getWidth();
    }

    @Override
    public int getHeight() {
        return view.getProxy().getHeight();
    }
}
