package indi.etern.musichud.client.ui.render.gpu;

/** Renderer-neutral color formats for scene textures. */
public enum SceneTextureFormat {
    /**
     * BlazeTextureAllocator pairs RGBA8 with RGBA8_UNORM and RGBA16F with RGBA16_FLOAT.
     */
    RGBA8,
    RGBA16F
}
