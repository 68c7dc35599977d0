// Stand-in for renderpearl's Vulkan result check.
package com.mojang.renderpearl.backend.vulkan;

import org.lwjgl.vulkan.VK10;

/**
 * Throws for any result but VK_SUCCESS.
 */
public final class VulkanUtils {
    private VulkanUtils() {
    }

    public static void crashIfFailure(VulkanDevice device, int result, String message) {
        if (result != VK10.VK_SUCCESS) throw new IllegalStateException(message + " (VkResult " + result + ")");
    }
}
