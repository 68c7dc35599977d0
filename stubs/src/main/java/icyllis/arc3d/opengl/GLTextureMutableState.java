// Stand-in for Arc3D's GLTextureMutableState: the GL texture's sampler state (none kept).
package icyllis.arc3d.opengl;

public class GLTextureMutableState {
}
