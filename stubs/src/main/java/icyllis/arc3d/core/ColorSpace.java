// Stand-in for Arc3D's ColorSpace: a named colour space.
package icyllis.arc3d.core;

public record ColorSpace(String name) {
}
