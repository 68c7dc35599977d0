/*
 * Converts between raw GPU texture views and scene texture references. wrap() turns a view into a
 * reference and maps null to null. view() unwraps three known reference kinds and rejects any
 * other.
 */
package indi.etern.musichud.client.ui.render.gpu.blaze3d;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import indi.etern.musichud.client.ui.render.pipeline.SceneTextureRef;

public final class SceneTextureAdapters {
    private SceneTextureAdapters() {}

    public static SceneTextureRef wrap(GpuTextureView view) {
        return view == null ? null : new GpuTextureViewRef(view);
    }

    public static GpuTextureView view(SceneTextureRef reference) {
        // The record pattern matches and extracts the wrapped view in one step.
        if (reference instanceof GpuTextureViewRef(GpuTextureView view)) {
            return view;
        }
        if (reference instanceof SceneGpuTextureImpl texture) {
            return texture.view();
        }
        if (reference instanceof BlazeTextureViewRef blaze) {
            return blaze.view();
        }
        // Unknown reference types reach this line, and so does null, since it fails every
        // instanceof test.
        throw new IllegalArgumentException("Unsupported scene texture reference");
    }
}
