// Stand-in for Modern UI's ClickableSpan: text that reacts to a click.
package icyllis.modernui.text.style;

import icyllis.modernui.text.TextPaint;
import icyllis.modernui.view.View;

public abstract class ClickableSpan extends CharacterStyle {
    public abstract void onClick(View widget);

    @Override
    public void updateDrawState(TextPaint paint) {
        // Only underlines here; Modern UI also sets the paint colour to its link colour.
        paint.setUnderline(true);
    }
}
