// Stand-in for renderpearl's Vulkan queue: submissions of recorded command buffers.
package com.mojang.renderpearl.backend.vulkan;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkQueue;
import org.lwjgl.vulkan.VkSubmitInfo;

/**
 * Wraps a Vulkan queue; a Submission gathers command buffers and, when closed, submits them in one
 * batch, then blocks until the queue idles.
 */
public class VulkanQueue {
    private final VkQueue queue;
    private final int familyIndex;

    public VulkanQueue(VkQueue queue, int familyIndex) {
        this.queue = queue;
        this.familyIndex = familyIndex;
    }

    public int familyIndex() {
        return familyIndex;
    }

    public Submission beginSubmit() {
        return new Submission();
    }

    /** Collects command buffers; close submits them and waits for the queue. */
    public final class Submission implements AutoCloseable {
        private final List<VkCommandBuffer> buffers = new ArrayList<>();

        public void executeCommands(VkCommandBuffer buffer) {
            buffers.add(buffer);
        }

        @Override
        public void close() {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer handles = stack.mallocPointer(buffers.size());
                buffers.forEach(handles::put);
                VkSubmitInfo info = VkSubmitInfo.calloc(stack).sType$Default().pCommandBuffers(handles.flip());
                VK10.vkQueueSubmit(queue, info, VK10.VK_NULL_HANDLE);
                VK10.vkQueueWaitIdle(queue);
            }
        }
    }
}
