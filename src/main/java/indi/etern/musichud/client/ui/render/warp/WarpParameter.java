package indi.etern.musichud.client.ui.render.warp;

/** Inputs of the procedural warp field. */
public enum WarpParameter {
    /** Primary displacement strength. */
    GLOBAL,
    /** Detail-noise amplitude. */
    DETAIL,
    /** Stream-only flow compression in [0, 1]. */
    COMPRESS,
    /** Regional outward stretch strength in [0, 1]. */
    STRETCH,
    /** Detail-noise spatial frequency. */
    SCALE,
    /** Detail-noise octave count. */
    OCTAVES,
    /** Global flow rotation in degrees. */
    ANGLE,
    /** Detail-noise temporal phase position. */
    PHASE,
    /** Signed anisotropic strength. */
    ASYMMETRY,
    /** Shear/perspective intensity. */
    PERSPECTIVE,
    /** Content zoom: >1 magnifies content around the center, <1 shrinks it inward. */
    ZOOM
}
