// Stand-in for renderpearl's Vulkan backend device: the VkDevice and its graphics queue. Only a
// Vulkan game makes one, which the stand-in renderer is not.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.GpuDeviceBackend;

import org.lwjgl.vulkan.VkDevice;

public class VulkanDevice implements GpuDeviceBackend {
    private final VkDevice vkDevice;
    private final VulkanQueue graphicsQueue;

    public VulkanDevice(VkDevice vkDevice, VulkanQueue graphicsQueue) {
        this.vkDevice = vkDevice;
        this.graphicsQueue = graphicsQueue;
    }

    public VkDevice vkDevice() {
        return vkDevice;
    }

    public VulkanQueue graphicsQueue() {
        return graphicsQueue;
    }

    @Override
    public GpuTextureView createTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
        if (texture instanceof VulkanGpuTexture vulkan) vulkan.views++;
        return new GpuTextureView(texture, baseMipLevel, mipLevels);
    }
}
