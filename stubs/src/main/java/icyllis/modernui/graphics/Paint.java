// Stand-in for Modern UI's Paint: remembers colour, alpha, shader, blend mode, style and image filtering.
package icyllis.modernui.graphics;

public class Paint {
    public static final int FILL = 0, STROKE = 1, FILL_AND_STROKE = 2;
    private int color = 0xffffffff;
    private Shader shader;
    private BlendMode blendMode;
    private boolean antiAlias, dither, filter;
    private int style = FILL;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setAlpha(int alpha) {
        color = (Math.clamp(alpha, 0, 255) << 24) | (color & 0xffffff);
    }

    public int getAlpha() {
        return color >>> 24;
    }

    public void setAlphaF(float alpha) {
        setAlpha(Math.round(alpha * 255));
    }

    public float getAlphaF() {
        return getAlpha() / 255f;
    }

    public void setShader(Shader shader) {
        this.shader = shader;
    }

    public void setBlendMode(BlendMode mode) {
        blendMode = mode;
    }

    public void setAntiAlias(boolean aa) {
        antiAlias = aa;
    }

    public void setDither(boolean dither) {
        this.dither = dither;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    /** Linear (true) or nearest (false) sampling of images. */
    public void setFilter(boolean filter) {
        this.filter = filter;
    }
}
