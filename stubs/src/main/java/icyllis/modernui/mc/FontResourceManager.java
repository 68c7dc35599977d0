// Stand-in for Modern UI's FontResourceManager: the game's font manager when Modern UI does not
// replace the text engine (so the mod draws vanilla text geometry).
package icyllis.modernui.mc;

public class FontResourceManager {
    private static final FontResourceManager INSTANCE = new FontResourceManager();

    public static FontResourceManager getInstance() {
        return INSTANCE;
    }
}
