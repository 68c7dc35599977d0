/*
 * Chooses the scene interop backend from the system property music_hud.debug.sceneBackend and the
 * device's reported backend. The choice of backend class is logged at info level only once per
 * process. The property defaults to "auto". "none" and a missing client UI both give NOOP. "gl"
 * and "vk" force one backend, or NOOP if the device does not match.
 */
package indi.etern.musichud.client.ui.render.interop;

import com.mojang.renderpearl.api.device.GpuDevice;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.RuntimeFlags;
import indi.etern.musichud.client.ui.render.gpu.blaze3d.Blaze3dBackends;
import indi.etern.musichud.client.ui.render.interop.gl.GlInteropBackend;
import indi.etern.musichud.client.ui.render.interop.vk.VulkanInteropBackend;

import java.util.concurrent.atomic.AtomicBoolean;

/** Selects the scene interop backend for a GPU device. */
public final class SceneInteropBackends {
    private static final String BACKEND_PROPERTY = "music_hud.debug.sceneBackend";
    /**
     * compareAndSet lets only the first create call log, even across threads, so later choices for
     * other devices are not logged.
     */
    private static final AtomicBoolean LOGGED = new AtomicBoolean();

    private SceneInteropBackends() {}

    public static SceneInteropBackend create(GpuDevice device) {
        SceneInteropBackend backend = select(device);
        if (LOGGED.compareAndSet(false, true)) {
            String name = backend == SceneInteropBackend.NOOP
                    ? "none"
                    : backend.getClass().getSimpleName();
            MusicHud.getLogger(SceneInteropBackends.class).info(
                    "Scene interop backend: {} (delayedExport={})",
                    name,
                    backend.delaysExportedTextures());
        }
        return backend;
    }

    private static SceneInteropBackend select(GpuDevice device) {
        // Values are compared case-insensitively, and any value other than none, gl or vk falls
        // through to detection like "auto".
        String requested = System.getProperty(BACKEND_PROPERTY, "auto");
        // The backends hand textures to and from Arc3D, so without Modern UI none is loaded.
        if ("none".equalsIgnoreCase(requested) || !RuntimeFlags.isClientUiAvailable())
            return SceneInteropBackend.NOOP;

        boolean openGl = Blaze3dBackends.isOpenGl(device);
        boolean vulkan = Blaze3dBackends.isVulkan(device);
        // A forced choice never falls back to the other backend.
        if ("gl".equalsIgnoreCase(requested))
            return openGl ? GlInteropBackend.INSTANCE : SceneInteropBackend.NOOP;
        if ("vk".equalsIgnoreCase(requested))
            return vulkan ? VulkanInteropBackend.INSTANCE : SceneInteropBackend.NOOP;
        // OpenGL is checked first, so a device that matches both checks gets the OpenGL backend.
        if (openGl)
            return GlInteropBackend.INSTANCE;
        if (vulkan)
            return VulkanInteropBackend.INSTANCE;

        // Unlike the info line, this warning is logged on every call that reaches it, and a null
        // device is reported as "none".
        MusicHud.getLogger(SceneInteropBackends.class).warn(
                "Unknown render backend {}; scene effects that need the UI layer are disabled",
                device == null ? "none" : device.getDeviceInfo().backendName());
        return SceneInteropBackend.NOOP;
    }
}
