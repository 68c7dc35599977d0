// Stand-in for Arc3D's ImageProxyView: a proxy seen with an origin (0 top-left, 1 bottom-left).
package icyllis.arc3d.engine;

public class ImageProxyView {
    private final ImageProxy proxy;
    private final int origin;

    public ImageProxyView(ImageProxy proxy) {
        this(proxy, 0);
    }

    public ImageProxyView(ImageProxy proxy, int origin) {
        this.proxy = proxy;
        this.origin = origin;
    }

    public ImageProxy getProxy() {
        return proxy;
    }

    public int getOrigin() {
        return origin;
    }
}
