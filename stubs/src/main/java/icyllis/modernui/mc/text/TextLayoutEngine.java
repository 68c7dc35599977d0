// Stand-in for Modern UI's TextLayoutEngine: lays out a string one glyph per char with a
// fixed advance (the vanilla font's 6 px) in one plain font.
package icyllis.modernui.mc.text;

import icyllis.modernui.graphics.text.Font;

public class TextLayoutEngine {
    public static int sMinPixelDensityForSDF = 4;
    private static final TextLayoutEngine INSTANCE = new TextLayoutEngine();
    private static final Font FONT = () -> "default";
    private static final float ADVANCE = 6;

    public static TextLayoutEngine getInstance() {
        return INSTANCE;
    }

    public static float adjustPixelDensityForSDF(int resLevel) {
        return Math.max(resLevel, sMinPixelDensityForSDF);
    }

    public TextLayout lookupVanillaLayout(String text) {
        int n = text.length();
        int[] glyphs = new int[n], flags = new int[n];
        float[] positions = new float[n * 2];
        Font[] fonts = new Font[n];
        for (int i = 0; i < n; i++) {
            // Glyph IDs here are the UTF-16 chars themselves, not IDs from shaping a real font.
            glyphs[i] = text.charAt(i);
            positions[i * 2] = i * ADVANCE;
            fonts[i] = FONT;
        }
        return new TextLayout(glyphs, flags, positions, fonts, n * ADVANCE, 2);
    }
}
