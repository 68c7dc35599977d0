// Stand-in for Arc3D's Vulkan device.
package icyllis.arc3d.vulkan;

import icyllis.arc3d.engine.Device;

public class VulkanDevice extends Device {
    @Override
    public String getBackendName() {
        return "Vulkan";
    }
}
