/*
 * Reads the backend name a GPU device reports and reaches the private backend field of
 * FrontendGpuDevice by reflection. The field is looked up once when the class loads; if that
 * fails, a warning is logged and backend returns null for every device from then on. Every method
 * returns false or null for a null device rather than throwing.
 */
package indi.etern.musichud.client.ui.render.gpu.blaze3d;

import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.backend.api.GpuDeviceBackend;
import com.mojang.renderpearl.frontend.FrontendGpuDevice;

import indi.etern.musichud.MusicHud;

import java.lang.reflect.Field;

import org.jetbrains.annotations.Nullable;

/** Helpers for inspecting the game's GPU device and its backend. */
public final class Blaze3dBackends {
    private static final Field BACKEND = backendField();

    private Blaze3dBackends() {
    }

    public static boolean isOpenGl(GpuDevice device) {
        // The name must match exactly, so a device reporting any other spelling counts as neither
        // OpenGL nor Vulkan.
        return device != null && "OpenGL".equals(device.getDeviceInfo().backendName());
    }

    public static boolean isVulkan(GpuDevice device) {
        return device != null && "Vulkan".equals(device.getDeviceInfo().backendName());
    }

    public static @Nullable GpuDeviceBackend backend(GpuDevice device) {
        if (device == null || BACKEND == null) {
            return null;
        }
        try {
            // A device that is not a FrontendGpuDevice makes Field.get throw
            // IllegalArgumentException, caught below, and a null or non-GpuDeviceBackend value
            // fails the instanceof check; both give null.
            return BACKEND.get(device) instanceof GpuDeviceBackend backend ? backend : null;
        } catch (IllegalAccessException | RuntimeException ignored) {
            return null;
        }
    }

    private static @Nullable Field backendField() {
        try {
            Field field = FrontendGpuDevice.class.getDeclaredField("backend");
            // setAccessible can throw InaccessibleObjectException or SecurityException, both
            // RuntimeExceptions and so caught below.
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException | RuntimeException failure) {
            MusicHud.getLogger(Blaze3dBackends.class)
                    .warn("Scene interop: cannot reach the game render backend");
            return null;
        }
    }
}
