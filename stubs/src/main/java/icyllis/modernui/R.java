// Stand-in for Modern UI's R: the style and state attributes the code names.
package icyllis.modernui;

import icyllis.modernui.resources.ResourceId;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final ResourceId editTextOutlinedStyle = new ResourceId("modernui", "attr", "editTextOutlinedStyle");
        /** View states, as used in a ColorStateList's state sets (negated for "not in the state"). */
        public static final int state_pressed = 1, state_hovered = 2;

        private attr() {
        }
    }
}
