// Stand-in for Arc3D's GraniteSurface: a render target backed by a plain engine image;
// snapshots are GraniteImages of the requested region.
package icyllis.arc3d.granite;

import icyllis.arc3d.core.ImageInfo;
import icyllis.arc3d.core.Rect2i;
import icyllis.arc3d.engine.Image;
import icyllis.arc3d.engine.ImageProxy;
import icyllis.arc3d.engine.ImageProxyView;
import icyllis.arc3d.sketch.Surface;

public class GraniteSurface extends Surface {
    private final RecordingContext context;
    private final ImageProxyView view;

    private GraniteSurface(RecordingContext context, ImageInfo info, int origin, String label) {
        super(info.width(), info.height());
        this.context = context;
        view = new ImageProxyView(ImageProxy.wrap(new Image(info.width(), info.height(), label)), origin);
    }

    public static GraniteSurface makeRenderTarget(RecordingContext context, ImageInfo info, boolean mipmapped,
                                                  int surfaceOrigin, String label) {
        if (context == null || info.width() < 1 || info.height() < 1) return null;
        return new GraniteSurface(context, info, surfaceOrigin, label);
    }

    public ImageProxyView getReadSurfaceView() {
        return view;
    }

    public ImageProxy getBackingTarget() {
        return view.getProxy();
    }

    /**
     * Only the subset's size is used and the snapshot holds no pixels, whereas an Arc3D snapshot
     * keeps that region's content.
     */
    @Override
    public icyllis.arc3d.sketch.Image makeImageSnapshot(Rect2i subset) {
        Image image = new Image(subset.width(), subset.height(), view.getProxy().getImage().getLabel() + "-snapshot");
        return new GraniteImage(context, new ImageProxyView(ImageProxy.wrap(image), view.getOrigin()), 3, 2, null);
    }
}
