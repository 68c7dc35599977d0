// Stand-in for Modern UI's TextPaint: a Paint with text size, style and underline.
package icyllis.modernui.text;

import icyllis.modernui.graphics.Paint;

public class TextPaint extends Paint {
    private boolean underline;
    private float textSize = 16;
    private int textStyle;

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextStyle(int style) {
        textStyle = style;
    }

    public int getTextStyle() {
        return textStyle;
    }
}
