// Stand-in for Modern UI's TextPaint: a Paint that can underline text.
package icyllis.modernui.text;

import icyllis.modernui.graphics.Paint;

public class TextPaint extends Paint {
    private boolean underline;

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }
}
