/*
 * Creates GPU textures on one device, choosing a 16-bit float or 8-bit normalized RGBA format by a
 * flag, and pairs each texture with a view and the matching renderer-neutral format tag.
 */
package indi.etern.musichud.client.ui.render.gpu.blaze3d;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;

import indi.etern.musichud.client.ui.render.gpu.SceneTextureFormat;

final class BlazeTextureAllocator implements SceneTextureAllocator {
    /**
     * Usage flags passed unchanged to every createTexture call.
     */
    private static final int USAGE = 12;

    private final GpuDevice device;

    BlazeTextureAllocator(GpuDevice device) {
        this.device = device;
    }

    @Override
    public SceneAllocatedTexture allocate(String label, int width, int height, boolean halfFloat) {
        GpuTexture texture = device.createTexture(
                label,
                USAGE,
                halfFloat ? GpuFormat.RGBA16_FLOAT : GpuFormat.RGBA8_UNORM,
                width,
                height,
                1,
                1
        );
        // If creating the view fails, the texture is closed before the failure is rethrown, so a
        // failed allocate leaves no texture open; Error is caught too, so it takes the same path.
        try {
            return new SceneAllocatedTexture(
                    texture,
                    device.createTextureView(texture),
                    halfFloat ? SceneTextureFormat.RGBA16F : SceneTextureFormat.RGBA8
            );
        } catch (RuntimeException | Error failure) {
            texture.close();
            throw failure;
        }
    }

    @Override
    public boolean supportsHalfFloat() {
        // Returns true unconditionally, whatever the device.
        return true;
    }
}
