// Stand-in for Modern UI's BitmapFont: a font drawn from a bitmap sheet.
package icyllis.modernui.mc.text;

import icyllis.modernui.graphics.text.Font;

public class BitmapFont implements Font {
    private final String name;

    public BitmapFont(String name) {
        this.name = name;
    }

    @Override
    public String getFamilyName() {
        return name;
    }
}
