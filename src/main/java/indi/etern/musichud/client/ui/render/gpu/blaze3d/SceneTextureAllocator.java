/*
 * Contract for creating scene textures. The returned record bundles the texture, its view and the
 * format actually produced. SceneGpuTextureImpl reads that record and takes ownership of it.
 */
package indi.etern.musichud.client.ui.render.gpu.blaze3d;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import indi.etern.musichud.client.ui.render.gpu.SceneTextureFormat;

public interface SceneTextureAllocator {
    boolean supportsHalfFloat();

    SceneAllocatedTexture allocate(String name, int width, int height, boolean allowHalf);

    record SceneAllocatedTexture(
            GpuTexture texture,
            GpuTextureView view,
            SceneTextureFormat actualFormat) {}
}
