package indi.etern.musichud.client.ui.render.gpu.blaze3d;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import indi.etern.musichud.client.ui.render.pipeline.SceneTextureRef;

/** Scene texture reference backed by a Blaze3D texture view. */
public interface BlazeTextureViewRef extends SceneTextureRef {
    /**
     * Lets Blaze3D code reach the wrapped view behind a renderer-neutral SceneTextureRef.
     */
    GpuTextureView view();
}
