// Stand-in for Arc3D's GLBackendImage: a GL texture name with its description.
package icyllis.arc3d.opengl;

public record GLBackendImage(int handle, GLImageDesc desc, GLTextureMutableState state) {
}
