// Stand-in for renderpearl's Vulkan enum conversions.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.GpuFormat;

import org.lwjgl.vulkan.VK10;

public final class VulkanConst {
    private VulkanConst() {
    }

    public static int toVk(GpuFormat format) {
        return switch (format) {
            case RGBA8_UNORM -> VK10.VK_FORMAT_R8G8B8A8_UNORM;
            case RGBA16_FLOAT -> VK10.VK_FORMAT_R16G16B16A16_SFLOAT;
            case DEPTH32_FLOAT -> VK10.VK_FORMAT_D32_SFLOAT;
        };
    }
}
