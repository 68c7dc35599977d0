package indi.etern.musichud.client.ui.render.interop;

/** Operation required for a requested cross-engine texture view. */
public enum InteropUsage {
    /**
     * The texture is only read from.
     */
    SAMPLE,
    /**
     * The texture is drawn into.
     */
    RENDER_TARGET
}
