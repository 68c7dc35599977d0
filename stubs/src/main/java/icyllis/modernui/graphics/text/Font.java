// Stand-in for Modern UI's Font: a font a text layout's glyphs come from.
package icyllis.modernui.graphics.text;

public interface Font {
    String getFamilyName();
}
