/*
 * Moves a single arc3d VkImage into VK_IMAGE_LAYOUT_GENERAL. It records one pipeline barrier into
 * a fresh one-time command buffer and submits it on the game device's graphics queue.
 */
package indi.etern.musichud.client.ui.render.interop.vk;

import com.mojang.renderpearl.backend.vulkan.VulkanCommandPool;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanQueue;
import com.mojang.renderpearl.backend.vulkan.VulkanUtils;

import indi.etern.musichud.client.ui.render.gpu.SceneRetirement;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkCommandBufferBeginInfo;
import org.lwjgl.vulkan.VkImageMemoryBarrier;
import org.lwjgl.vulkan.VkImageSubresourceRange;

/**
 * Records the {@code ? → VK_IMAGE_LAYOUT_GENERAL} transition of an arc3d image the game is about to
 * sample.
 */
final class VulkanImageBarrier {

    private VulkanImageBarrier() {
    }

    /** Submits a one-shot transition barrier; the command pool is handed to {@link SceneRetirement}. */
    static void transitionToGeneral(VulkanDevice device, long vkImage, int oldLayout) {
        // A new command pool is made on each call, so transitions share nothing. The finally block
        // retires it even when recording or submission fails.
        VulkanCommandPool pool = new VulkanCommandPool(device, device.graphicsQueue());
        try {
            VkCommandBuffer commandBuffer = pool.allocateBuffer();
            try (MemoryStack stack = MemoryStack.stackPush()) {
                VkCommandBufferBeginInfo beginInfo = VkCommandBufferBeginInfo.calloc(stack)
                        .sType$Default()
                        .flags(VK10.VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT);
                // Begin and end are checked with crashIfFailure; the barrier command itself
                // returns no status.
                VulkanUtils.crashIfFailure(device,
                        VK10.vkBeginCommandBuffer(commandBuffer, beginInfo),
                        "Failed to begin the scene interop barrier");
                // Both queue family indices are ignored, so no queue ownership transfer happens.
                // The MEMORY_WRITE to MEMORY_READ masks make earlier writes visible to later
                // reads.
                VkImageMemoryBarrier.Buffer barrier = VkImageMemoryBarrier.calloc(1, stack)
                        .sType$Default()
                        .oldLayout(oldLayout)
                        .newLayout(VK10.VK_IMAGE_LAYOUT_GENERAL)
                        .srcQueueFamilyIndex(VK10.VK_QUEUE_FAMILY_IGNORED)
                        .dstQueueFamilyIndex(VK10.VK_QUEUE_FAMILY_IGNORED)
                        .image(vkImage)
                        .srcAccessMask(VK10.VK_ACCESS_MEMORY_WRITE_BIT)
                        .dstAccessMask(VK10.VK_ACCESS_MEMORY_READ_BIT);
                // Covers only the color aspect of mip level 0, array layer 0; any other levels or
                // layers keep their old layout.
                VkImageSubresourceRange range = barrier.subresourceRange();
                range
                        .aspectMask(VK10.VK_IMAGE_ASPECT_COLOR_BIT)
                        .baseMipLevel(0)
                        .levelCount(1)
                        .baseArrayLayer(0)
                        .layerCount(1);
                // ALL_COMMANDS on both sides orders the barrier after all earlier work on the
                // queue and before all later work, whatever stage last touched the image.
                VK12.vkCmdPipelineBarrier(commandBuffer,
                        VK12.VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, VK12.VK_PIPELINE_STAGE_ALL_COMMANDS_BIT,
                        0, null, null, barrier);
                VulkanUtils.crashIfFailure(device, VK10.vkEndCommandBuffer(commandBuffer),
                        "Failed to end the scene interop barrier");
            }
            // The submission is closed right after the commands are queued; nothing here waits for
            // them to finish.
            VulkanQueue.Submission submission = device.graphicsQueue().beginSubmit();
            submission.executeCommands(commandBuffer);
            submission.close();
        } finally {
            // The pool goes to SceneRetirement instead of being destroyed here, because its buffer
            // may still be executing when this method returns.
            SceneRetirement.retire(pool::destroy);
        }
    }
}
