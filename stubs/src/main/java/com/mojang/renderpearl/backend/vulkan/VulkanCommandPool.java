// Stand-in for renderpearl's Vulkan command pool: one VkCommandPool on a queue's family.
package com.mojang.renderpearl.backend.vulkan;

import java.nio.LongBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkCommandBufferAllocateInfo;
import org.lwjgl.vulkan.VkCommandPoolCreateInfo;

public class VulkanCommandPool {
    private final VulkanDevice device;
    private final long pool;

    public VulkanCommandPool(VulkanDevice device, VulkanQueue queue) {
        this.device = device;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkCommandPoolCreateInfo info = VkCommandPoolCreateInfo.calloc(stack).sType$Default()
                    .queueFamilyIndex(queue.familyIndex());
            LongBuffer handle = stack.mallocLong(1);
            VulkanUtils.crashIfFailure(device, VK10.vkCreateCommandPool(device.vkDevice(), info, null, handle),
                    "Failed to create command pool");
            pool = handle.get(0);
        }
    }

    public VkCommandBuffer allocateBuffer() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkCommandBufferAllocateInfo info = VkCommandBufferAllocateInfo.calloc(stack).sType$Default()
                    .commandPool(pool).level(VK10.VK_COMMAND_BUFFER_LEVEL_PRIMARY).commandBufferCount(1);
            PointerBuffer handle = stack.mallocPointer(1);
            VulkanUtils.crashIfFailure(device, VK10.vkAllocateCommandBuffers(device.vkDevice(), info, handle),
                    "Failed to allocate command buffer");
            return new VkCommandBuffer(handle.get(0), device.vkDevice());
        }
    }

    public void destroy() {
        VK10.vkDestroyCommandPool(device.vkDevice(), pool, null);
    }
}
