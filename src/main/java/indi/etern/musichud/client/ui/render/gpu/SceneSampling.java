package indi.etern.musichud.client.ui.render.gpu;

/** Texture sampling modes for scene sampler bindings. */
public enum SceneSampling {
    /**
     * LINEAR is the default that the two-argument SceneSamplerBinding constructor picks.
     */
    LINEAR,
    NEAREST
}
