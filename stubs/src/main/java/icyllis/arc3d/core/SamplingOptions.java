// Stand-in for Arc3D's SamplingOptions: how an image is filtered when drawn.
package icyllis.arc3d.core;

public record SamplingOptions(boolean linear) {
    public static final SamplingOptions POINT = new SamplingOptions(false);
    public static final SamplingOptions LINEAR = new SamplingOptions(true);
}
