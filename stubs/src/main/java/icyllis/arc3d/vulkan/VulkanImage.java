// Stand-in for Arc3D's VulkanImage: an engine image over an existing VkImage.
package icyllis.arc3d.vulkan;

import icyllis.arc3d.engine.Image;

public class VulkanImage extends Image {
    private final VulkanBackendImage backend;

    private VulkanImage(VulkanBackendImage backend) {
        super(backend.desc().width(), backend.desc().height(), "VulkanImage");
        this.backend = backend;
    }

    public static VulkanImage wrap(VulkanDevice device, VulkanBackendImage backend) {
        return backend == null || backend.vkImage() == 0L ? null : new VulkanImage(backend);
    }

    public long vkImage() {
        return backend.vkImage();
    }

    public VulkanImageDesc getVulkanDesc() {
        return backend.desc();
    }

    public VulkanImageMutableState getVulkanMutableState() {
        return backend.state();
    }
}
