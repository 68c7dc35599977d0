// Stand-in for Modern UI's Shader: the base of gradients; remembers its local matrix.
package icyllis.modernui.graphics;

public class Shader {
    private final Matrix localMatrix;

    protected Shader(Matrix localMatrix) {
        this.localMatrix = localMatrix;
    }

    public Matrix getLocalMatrix() {
        return localMatrix;
    }

    public enum TileMode {
        CLAMP, REPEAT, MIRROR, DECAL
    }
}
