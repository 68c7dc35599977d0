// Stand-in for Modern UI's baked glyph: where a glyph sits in its atlas, in pixels and UVs.
package icyllis.modernui.mc.text;

public class ModernBakedGlyph {
    public int x, y, width, height;
    public float u1, v1, u2, v2;
}
