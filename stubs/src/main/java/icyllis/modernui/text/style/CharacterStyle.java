// Stand-in for Modern UI's CharacterStyle: a span that changes how characters are drawn.
package icyllis.modernui.text.style;

import icyllis.modernui.text.TextPaint;

public abstract class CharacterStyle {
    public abstract void updateDrawState(TextPaint paint);
}
