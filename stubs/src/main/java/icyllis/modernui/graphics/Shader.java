// Stand-in for Modern UI's Shader: the base of gradients; remembers its local matrix.
package icyllis.modernui.graphics;

public class Shader {
    protected Shader(Matrix localMatrix) {
    }

    public enum TileMode {
        CLAMP, REPEAT, MIRROR, DECAL
    }
}
