// Stand-in for Modern UI's LinearGradient: remembers its end points, colours and tiling.
package icyllis.modernui.graphics;

public class LinearGradient extends Shader {
    public final float x0, y0, x1, y1;
    public final int[] colors;
    public final float[] positions;
    public final TileMode tileMode;

    public LinearGradient(float x0, float y0, float x1, float y1, int color0, int color1,
                          TileMode tileMode, Matrix localMatrix) {
        this(x0, y0, x1, y1, new int[]{color0, color1}, null, tileMode, localMatrix);
    }

    public LinearGradient(float x0, float y0, float x1, float y1, int[] colors, float[] positions,
                          TileMode tileMode, Matrix localMatrix) {
        // The Shader stub drops this local matrix, while a real shader applies it to the gradient.
        super(localMatrix);
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
        this.colors = colors.clone();
        this.positions = positions == null ? null : positions.clone();
        this.tileMode = tileMode;
    }
}
