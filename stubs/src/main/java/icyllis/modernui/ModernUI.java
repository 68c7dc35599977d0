// Stand-in for Modern UI's ModernUI: the application context.
package icyllis.modernui;

import icyllis.modernui.core.Context;
import icyllis.modernui.mc.UIManager;
import icyllis.modernui.resources.Resources;

public class ModernUI extends Context {
    private static final ModernUI INSTANCE = new ModernUI();
    private final Resources resources = new Resources();

    protected ModernUI() {
    }

    public static ModernUI getInstance() {
        return INSTANCE;
    }

    @Override
    public Resources getResources() {
        return resources;
    }

    @Override
    public Object getSystemService(String name) {
        return "window".equals(name) ? UIManager.getInstance().getWindowManager() : null;
    }
}
