// Stand-in for Arc3D's VulkanBackendImage: a VkImage handle with its description and state.
package icyllis.arc3d.vulkan;

public record VulkanBackendImage(long vkImage, VulkanImageDesc desc, VulkanImageMutableState state, Object allocation) {
}
