// Stand-in for Arc3D's VKUtil: maps a VkFormat to Arc3D's image format number (kept as is).
package icyllis.arc3d.vulkan;

public final class VKUtil {
    private VKUtil() {
    }

    public static int vkFormatToImageFormat(int vkFormat) {
        return vkFormat;
    }
}
