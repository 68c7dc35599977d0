// Stand-in for renderpearl's backend device, the one behind the front-end device.
package com.mojang.renderpearl.backend.api;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public interface GpuDeviceBackend {
    GpuTextureView createTextureView(GpuTexture texture, int baseMipLevel, int mipLevels);
}
