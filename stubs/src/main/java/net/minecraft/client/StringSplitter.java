// Stand-in for Minecraft's text measurer: the fixed advance of the stand-in font.
package net.minecraft.client;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class StringSplitter {
    private final float advance;

    public StringSplitter(float advance) {
        this.advance = advance;
    }

    public float stringWidth(String text) {
        // Every code point costs the same fixed advance, unlike Minecraft, which measures each
        // glyph's own width.
        return text == null ? 0 : text.codePointCount(0, text.length()) * advance;
    }

    public float stringWidth(FormattedText text) {
        return stringWidth(text.getString());
    }

    public float stringWidth(FormattedCharSequence text) {
        return stringWidth(text.plainText());
    }
}
