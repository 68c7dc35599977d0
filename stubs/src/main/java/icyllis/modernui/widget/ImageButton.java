// Stand-in for Modern UI's ImageButton: a clickable, focusable ImageView.
package icyllis.modernui.widget;

import icyllis.modernui.core.Context;

public class ImageButton extends ImageView {
    public ImageButton(Context context) {
        super(context);
        setClickable(true);
        setFocusable(true);
    }
}
