package indi.etern.musichud.client.ui.render.interop;

/** Cross-engine texture operations supported by a 2D canvas backend. */
public record InteropCapabilities(
        boolean canImport,
        boolean canExport) {

    /** Neither import nor export is available. */
    public static final InteropCapabilities NONE = new InteropCapabilities(false, false);

    /** Both import and export are available. */
    public static final InteropCapabilities FULL = new InteropCapabilities(true, true);
}
