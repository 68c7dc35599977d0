// Stand-in for renderpearl's Vulkan texture: a VkImage, its allocation and its open views.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.backend.common.BaseGpuTexture;

public class VulkanGpuTexture extends BaseGpuTexture {
    protected VulkanDevice device;
    protected long vkImage;
    protected long vmaAllocation;
    protected boolean closed;
    protected int views;

    public VulkanGpuTexture(VulkanDevice device, int usage, String label, GpuFormat format, int width,
                            int height, int depthOrLayers, int mipLevels) {
        super(usage, label, format, width, height, depthOrLayers, mipLevels);
        this.device = device;
    }

    public long vkImage() {
        return vkImage;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        if (views == 0) destroy();
    }

    /** Frees the image; the stand-in allocates none, so there is nothing to free. */
    public void destroy() {
    }
}
