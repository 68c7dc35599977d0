// Stand-in for Arc3D's ImageInfo: size, colour type, alpha type and colour space of an image.
package icyllis.arc3d.core;

public record ImageInfo(int width, int height, int colorType, int alphaType, ColorSpace colorSpace) {
    public static ImageInfo make(int width, int height, int colorType, int alphaType, ColorSpace colorSpace) {
        return new ImageInfo(width, height, colorType, alphaType, colorSpace);
    }
}
