// Stand-in for Arc3D's GLTexture: an engine image over an existing GL texture name.
package icyllis.arc3d.opengl;

import icyllis.arc3d.engine.Image;

public class GLTexture extends Image {
    private final int handle;

    private GLTexture(GLBackendImage backend) {
        super(backend.desc().width(), backend.desc().height(), "GLTexture#" + backend.handle());
        handle = backend.handle();
    }

    public static GLTexture wrap(GLDevice device, GLBackendImage backend) {
        return backend == null || backend.handle() == 0 ? null : new GLTexture(backend);
    }

    public int getHandle() {
        return handle;
    }
}
