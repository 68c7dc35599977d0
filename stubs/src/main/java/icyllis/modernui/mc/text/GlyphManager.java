// Stand-in for Modern UI's GlyphManager: hands out baked glyphs (all at the atlas origin, no
// pixels) and the atlases they live in.
package icyllis.modernui.mc.text;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import icyllis.modernui.graphics.text.Font;

public class GlyphManager {
    private static final GlyphManager INSTANCE = new GlyphManager();
    private final FontAtlas fontAtlas = new FontAtlas("modernui:font_atlas");
    private final FontAtlas emojiAtlas = new FontAtlas("modernui:emoji_atlas");
    private final Map<BitmapFont, FontAtlas> bitmapAtlases = new HashMap<>();
    private final Map<Long, ModernBakedGlyph> glyphs = new HashMap<>();

    public static GlyphManager getInstance() {
        return INSTANCE;
    }

    public ModernBakedGlyph lookupGlyph(Font font, int fontSize, int glyphId) {
        // The font argument is ignored: the key packs fontSize into the high 32 bits and glyphId
        // below, so all fonts share one glyph per size and ID, unlike Modern UI's manager, which
        // bakes per font.
        return glyphs.computeIfAbsent(((long) fontSize << 32) | glyphId, k -> {
            ModernBakedGlyph glyph = new ModernBakedGlyph();
            glyph.width = Math.max(1, fontSize / 2);
            glyph.height = fontSize;
            glyph.y = -fontSize;
            return glyph;
        });
    }

    public FastCharSet lookupFastChars(Font font, int fontSize, int glyphId) {
        return new FastCharSet(List.of(lookupGlyph(font, fontSize, glyphId)));
    }

    public FontAtlas getFontTexture() {
        return fontAtlas;
    }

    public FontAtlas getEmojiTexture() {
        return emojiAtlas;
    }

    public FontAtlas getCurrentTexture(BitmapFont font) {
        return bitmapAtlases.computeIfAbsent(font, f -> new FontAtlas("modernui:bitmap/" + f.getFamilyName()));
    }

    /** Candidate glyphs for an obfuscated char. */
    public static class FastCharSet extends ModernBakedGlyph {
        public final List<ModernBakedGlyph> glyphs;

        public FastCharSet(List<ModernBakedGlyph> glyphs) {
            this.glyphs = glyphs;
        }
    }
}
