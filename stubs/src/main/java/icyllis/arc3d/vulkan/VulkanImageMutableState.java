// Stand-in for Arc3D's VulkanImageMutableState: the image layout and queue family it is in.
package icyllis.arc3d.vulkan;

public class VulkanImageMutableState {
    private int layout;

    /**
     * Queue family index is dropped here.
     */
    public VulkanImageMutableState(int layout, int queueFamilyIndex) {
        this.layout = layout;
    }

    public int getImageLayout() {
        return layout;
    }

    public void setImageLayout(int layout) {
        this.layout = layout;
    }
}
