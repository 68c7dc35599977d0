/*
 * Wraps the view a DynamicTexture returns at call time in a GpuTextureViewRef; the texture itself
 * is not kept.
 */
package indi.etern.musichud.client.ui.render.gpu.blaze3d;

import indi.etern.musichud.client.ui.render.pipeline.SceneTextureRef;

import net.minecraft.client.renderer.texture.DynamicTexture;

/** Non-owning Minecraft DynamicTexture resource adapters. */
public final class BlazeTextureRefs {
    private BlazeTextureRefs() {
    }

    public static SceneTextureRef of(DynamicTexture texture) {
        return new GpuTextureViewRef(texture.getTextureView());
    }
}
