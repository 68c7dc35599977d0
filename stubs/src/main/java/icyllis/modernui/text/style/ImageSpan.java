// Stand-in for Modern UI's ImageSpan: a drawable shown in place of a range of text.
package icyllis.modernui.text.style;

import icyllis.modernui.graphics.drawable.Drawable;

public class ImageSpan {
    private final Drawable drawable;

    public ImageSpan(Drawable drawable) {
        this.drawable = drawable;
    }

    public Drawable getDrawable() {
        return drawable;
    }
}
