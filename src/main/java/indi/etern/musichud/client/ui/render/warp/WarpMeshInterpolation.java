package indi.etern.musichud.client.ui.render.warp;

/** Continuous control-grid interpolation selectable in the warp editor. */
public enum WarpMeshInterpolation {
    B_SPLINE,
    CATMULL_ROM;

    public String labelKey() {
        // The key is built from the constant name, so renaming a constant changes its label key.
        return "music_hud.warpPreset.interpolation." + name();
    }
}
