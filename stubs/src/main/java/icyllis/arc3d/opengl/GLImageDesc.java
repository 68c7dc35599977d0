// Stand-in for Arc3D's GLImageDesc: target, format and size of a GL image.
package icyllis.arc3d.opengl;

public record GLImageDesc(int target, int format, int levels, int usage, int width, int height, int depth,
                          int arraySize, int mipLevelCount, int sampleCount, int flags) {
}
