package indi.etern.musichud.client.ui;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.RuntimeFlags;

import org.apache.logging.log4j.Logger;

/**
 * One-shot probe for ModernUI availability (Arc3D ImageProxy, ModernUI 3.13+).
 * The result is fixed at class initialization; there is no programmatic retry,
 * so the client UI stays disabled for the rest of the session if the probe fails.
 *
 * <p>For local development, {@code -Dmusic_hud.debug.forceModernUiMissing=true}
 * forces the no-ModernUI branch even when the dependency exists on the run
 * classpath, exercising the path that real users without the dependency see.
 */
public final class ModernUiSupport {

    public static final String DOWNLOAD_URL =
            "https://www.curseforge.com/minecraft/mc-mods/modernui-lumen";

    /**
     * Debug-only escape hatch — when set, the probe behaves as if ModernUI is
     * absent. Intended for the dev runs to exercise the no-ModernUI branch.
     */
    public static final String FORCE_MISSING_PROPERTY =
            "music_hud.debug.forceModernUiMissing";

    private static final Logger LOGGER = MusicHud.getLogger(ModernUiSupport.class);
    private static final String PROBE_CLASS = "icyllis.arc3d.engine.ImageProxy";

    /**
     * Runs once during class initialization. It must stay below LOGGER, since static fields
     * initialize in order and probe() logs.
     */
    private static final boolean AVAILABLE = probe();

    private ModernUiSupport() {
    }

    public static boolean available() {
        return AVAILABLE;
    }

    /** Forces class init, which runs the probe. */
    public static void ensureProbed() {
    }

    private static boolean probe() {
        if (Boolean.getBoolean(FORCE_MISSING_PROPERTY)) {
            LOGGER.info("ModernUI support is force-disabled by -D{}=true",
                    FORCE_MISSING_PROPERTY);
            // The forced path clears the runtime flag exactly as a real failure does.
            RuntimeFlags.setClientUiAvailable(false);
            return false;
        }
        try {
            // initialize=false only checks that the class can be loaded, without running its
            // static initializers.
            Class.forName(PROBE_CLASS, false, ModernUiSupport.class.getClassLoader());
            return true;
        } catch (Throwable ignored) {
            LOGGER.warn("ModernUI 3.13+ is required for the client UI; it stays"
                    + " disabled this session. Download: {}", DOWNLOAD_URL);
            RuntimeFlags.setClientUiAvailable(false);
            return false;
        }
    }
}
