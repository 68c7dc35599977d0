// Stand-in for Modern UI's Context: what views get their resources and system services from.
package icyllis.modernui.core;

import icyllis.modernui.resources.Resources;

public abstract class Context {
    public abstract Resources getResources();

    /** "window" gives the WindowManager of the open Modern UI screen, or null when none. */
    public abstract Object getSystemService(String name);
}
