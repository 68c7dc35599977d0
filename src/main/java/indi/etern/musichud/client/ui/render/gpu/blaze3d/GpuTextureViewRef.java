/*
 * Record holding one GPU texture view as a SceneTextureRef, equal by that view.
 */
package indi.etern.musichud.client.ui.render.gpu.blaze3d;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import indi.etern.musichud.client.ui.render.pipeline.SceneTextureRef;

public record GpuTextureViewRef(GpuTextureView view) implements SceneTextureRef {
}
