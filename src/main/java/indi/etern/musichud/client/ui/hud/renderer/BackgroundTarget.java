package indi.etern.musichud.client.ui.hud.renderer;

/**
 * Identifies which background setting group a resolver targets.
 *
 * @see BackgroundFrameResolver
 */
public enum BackgroundTarget {
    /** Settings driving GUI background policy, including GUI-only overrides. */
    GUI,
    /** Settings used for HUD rendering. */
    HUD
}
