// Stand-in for Arc3D's VulkanImageDesc: flags, type, format, usage and size of a Vulkan image.
package icyllis.arc3d.vulkan;

public record VulkanImageDesc(int flags, int imageType, int format, int tiling, int usage, int sharingMode,
                              int colorType, int imageFormat, int width, int height, int depth,
                              int arraySize, int mipLevelCount, int sampleCount, int createFlags) {
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
