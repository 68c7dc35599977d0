// Stand-in for Modern UI's R: the style attributes the code names.
package icyllis.modernui;

import icyllis.modernui.resources.ResourceId;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final ResourceId editTextOutlinedStyle = new ResourceId("modernui", "attr", "editTextOutlinedStyle");

        private attr() {
        }
    }
}
