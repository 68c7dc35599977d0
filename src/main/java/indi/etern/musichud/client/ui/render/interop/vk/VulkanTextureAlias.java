package indi.etern.musichud.client.ui.render.interop.vk;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.common.BaseGpuTexture;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTexture;

import indi.etern.musichud.MusicHud;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Aliases a foreign {@code VkImage} as a game {@link VulkanGpuTexture} for sampling from the game's
 * pipelines. Instances are allocated through {@code sun.misc.Unsafe} without running any
 * constructor, and their fields are then set reflectively by name.
 *
 * <p>Every field name is verified reflectively at class init; if any is missing the alias reports
 * unsupported.
 */
final class VulkanTextureAlias extends VulkanGpuTexture {

    private static final Logger LOGGER = MusicHud.getLogger(VulkanTextureAlias.class);
    private static final AtomicBoolean CREATE_FAILURE_LOGGED = new AtomicBoolean();

    private static final Object UNSAFE;
    private static final Method ALLOCATE_INSTANCE;
    private static final boolean SUPPORTED;

    private static final String[] BASE_FIELDS = {"format", "width", "height", "depthOrLayers", "mipLevels", "usage", "label"};
    private static final String[] TEXTURE_FIELDS = {"device", "vkImage", "vmaAllocation", "closed", "views"};

    static {
        Object unsafe = null;
        Method allocate = null;
        // Unsafe is found by name through reflection, so a runtime without it leaves import
        // unsupported instead of failing class init.
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field field = unsafeClass.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            unsafe = field.get(null);
            allocate = unsafeClass.getMethod("allocateInstance", Class.class);
        } catch (Throwable t) {
            unsafe = null;
        }
        UNSAFE = unsafe;
        ALLOCATE_INSTANCE = allocate;
        // Support needs Unsafe and every listed field. hasFields also makes each field accessible,
        // so a blocked field disables support here rather than failing later in create.
        SUPPORTED = unsafe != null
                && hasFields(BaseGpuTexture.class, BASE_FIELDS)
                && hasFields(VulkanGpuTexture.class, TEXTURE_FIELDS);
        // No warning is logged when Unsafe is missing; only changed fields are reported.
        if (unsafe != null && !SUPPORTED) {
            LOGGER.warn("Scene interop: game texture fields changed; arc3d image import is disabled");
        }
    }

    /**
     * allocateInstance also skips instance field initializers, so any instance field added to this
     * class would keep its default value.
     */
    private VulkanTextureAlias() {
        // Never run: instances come from allocateInstance. This only satisfies the super constructor.
        super(null, 0, "", GpuFormat.RGBA8_UNORM, 1, 1, 1, 1);
    }

    static boolean isSupported() {
        return SUPPORTED;
    }

    /** The aliased texture, or null when reflection is unavailable or the allocation fails. */
    @Nullable
    static VulkanGpuTexture create(VulkanDevice device, long vkImage, int width, int height, GpuFormat format) {
        if (!SUPPORTED) {
            return null;
        }
        try {
            // Keep these set calls and the two name arrays in step: a field is verified only if
            // listed, and initialised only if set here. vmaAllocation is 0 because the memory
            // belongs to arc3d's image.
            VulkanGpuTexture alias = (VulkanGpuTexture) ALLOCATE_INSTANCE.invoke(UNSAFE, VulkanTextureAlias.class);
            set(alias, BaseGpuTexture.class, "usage", GpuTexture.USAGE_TEXTURE_BINDING);
            set(alias, BaseGpuTexture.class, "label", "MusicHud arc3d texture");
            set(alias, BaseGpuTexture.class, "format", format);
            set(alias, BaseGpuTexture.class, "width", width);
            set(alias, BaseGpuTexture.class, "height", height);
            set(alias, BaseGpuTexture.class, "depthOrLayers", 1);
            set(alias, BaseGpuTexture.class, "mipLevels", 1);
            set(alias, VulkanGpuTexture.class, "device", device);
            set(alias, VulkanGpuTexture.class, "vkImage", vkImage);
            set(alias, VulkanGpuTexture.class, "vmaAllocation", 0L);
            set(alias, VulkanGpuTexture.class, "closed", false);
            set(alias, VulkanGpuTexture.class, "views", 0);
            return alias;
        } catch (Throwable t) {
            if (CREATE_FAILURE_LOGGED.compareAndSet(false, true)) {
                LOGGER.warn("Scene interop: cannot alias an arc3d image as a game texture", t);
            }
            return null;
        }
    }

    private static boolean hasFields(Class<?> type, String[] names) {
        try {
            for (String name : names) {
                type.getDeclaredField(name).setAccessible(true);
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * getDeclaredField searches only the given class, so each name must be paired with the class
     * that declares it, not a subclass.
     */
    private static void set(Object target, Class<?> declaring, String name, Object value) throws ReflectiveOperationException {
        Field field = declaring.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Always reports open, and close and destroy free nothing, so closing a Source leaves the
     * VkImage to arc3d.
     */
    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public void close() {
        // The aliased VkImage is owned by arc3d, not by this wrapper.
    }

    @Override
    public void destroy() {
        // The aliased image is never freed by this wrapper.
    }
}
