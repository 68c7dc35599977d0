// Stand-in for Arc3D's sketch Paint: remembers colour, shader, blend mode and style.
package icyllis.arc3d.sketch;

import icyllis.arc3d.sketch.shaders.Shader;

public class Paint implements AutoCloseable {
    private float r = 1, g = 1, b = 1, a = 1;
    private Shader shader;
    private Object blendMode;
    private boolean antiAlias, dither;
    private int style;

    public void setColor(int color) {
        setColor4f(((color >> 16) & 0xff) / 255f, ((color >> 8) & 0xff) / 255f, (color & 0xff) / 255f, (color >>> 24) / 255f);
    }

    public void setColor4f(float r, float g, float b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    public int getColor() {
        return Math.round(a * 255) << 24 | Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255);
    }

    public void setAlpha(float alpha) {
        a = alpha;
    }

    public float getAlpha() {
        return a;
    }

    public void setShader(Shader shader) {
        this.shader = shader;
    }

    public void setBlendMode(Object mode) {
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

    @Override
    public void close() {
        // This stub only forgets the shader without calling unref on it, so an ImageShader's
        // deallocate never runs from here; closing a Paint in Arc3D releases the shader it holds.
        shader = null;
    }
}
