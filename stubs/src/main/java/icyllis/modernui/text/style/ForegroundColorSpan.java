// Stand-in for Modern UI's ForegroundColorSpan: colours a range of text.
package icyllis.modernui.text.style;

import icyllis.modernui.text.TextPaint;

public class ForegroundColorSpan extends CharacterStyle {
    private final int color;

    public ForegroundColorSpan(int color) {
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setColor(color);
    }
}
