// Stand-in for Modern UI's TextLayout: glyphs of a string with their flags and positions,
// laid out with a fixed advance.
package icyllis.modernui.mc.text;

import icyllis.modernui.graphics.text.Font;

public class TextLayout {
    public static float sBaselineOffset = 7;
    private final int[] glyphs, flags;
    private final float[] positions;
    private final Font[] fonts;
    private final float totalAdvance;
    private final int resLevel;

    public TextLayout(int[] glyphs, int[] flags, float[] positions, Font[] fonts, float totalAdvance, int resLevel) {
        this.glyphs = glyphs;
        this.flags = flags;
        this.positions = positions;
        this.fonts = fonts;
        this.totalAdvance = totalAdvance;
        this.resLevel = resLevel;
    }

    public int[] getGlyphs() {
        return glyphs;
    }

    public int[] getGlyphFlags() {
        return flags;
    }

    /** x, y pairs, one per glyph. */
    public float[] getPositions() {
        return positions;
    }

    public Font getFont(int index) {
        return fonts[index];
    }

    public float getTotalAdvance() {
        return totalAdvance;
    }

    public int getCreatedResLevel() {
        return resLevel;
    }
}
