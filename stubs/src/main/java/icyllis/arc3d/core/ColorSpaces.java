// Stand-in for Arc3D's ColorSpaces: the sRGB colour space.
package icyllis.arc3d.core;

public final class ColorSpaces {
    public static final ColorSpace SRGB = new ColorSpace("sRGB");

    private ColorSpaces() {
    }
}
