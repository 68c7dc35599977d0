package indi.etern.musichud.client.ui.render.pipeline;

/**
 * Marker interface for scene textures referenced by {@link SceneTextureSetup}.
 */
public interface SceneTextureRef {
}
