// Stand-in for Modern UI's ClampingScrollView: a ScrollView that never scrolls past its content.
package icyllis.modernui.mc.ui;

import icyllis.modernui.core.Context;
import icyllis.modernui.widget.ScrollView;

public class ClampingScrollView extends ScrollView {
    public ClampingScrollView(Context context) {
        super(context);
    }
}
