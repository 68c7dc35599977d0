package indi.etern.musichud.client.ui.screen;

/**
 * The main Modern UI screen. Only its HUD flag is here so far: the screen covers the whole window
 * with its own background, so the HUD is not drawn while it is open.
 */
public class MusicHudScreen {
    /** Raised while the screen is open (its init and removed set it). */
    private static volatile boolean hudOccluded;

    public static boolean isHudOccluded() {
        return hudOccluded;
    }
}
