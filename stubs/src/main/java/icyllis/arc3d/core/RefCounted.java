// Stand-in for Arc3D's RefCounted: an object shared by reference count.
package icyllis.arc3d.core;

public interface RefCounted {
    void ref();

    void unref();
}
