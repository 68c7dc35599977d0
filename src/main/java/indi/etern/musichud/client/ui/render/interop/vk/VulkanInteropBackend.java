/*
 * Bridges textures between the game's Vulkan renderer and arc3d. exportTexture wraps the raw
 * VkImage of an RGBA8 scene texture as an arc3d GraniteImage recorded as being in GENERAL layout.
 * importImage aliases an arc3d VulkanImage as a game texture through VulkanTextureAlias and, if
 * needed, moves it to GENERAL with VulkanImageBarrier. Import is offered only when alias
 * reflection works, which capabilities reports. Failures return null, and each AtomicBoolean flag
 * lets its warning be logged at most once.
 */
package indi.etern.musichud.client.ui.render.interop.vk;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.vulkan.VulkanConst;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTexture;

import icyllis.arc3d.core.ColorSpaces;
import icyllis.arc3d.engine.Image;
import icyllis.arc3d.engine.ImageProxy;
import icyllis.arc3d.engine.ImageProxyView;
import icyllis.arc3d.granite.GraniteImage;
import icyllis.arc3d.vulkan.VKUtil;
import icyllis.arc3d.vulkan.VulkanBackendImage;
import icyllis.arc3d.vulkan.VulkanImage;
import icyllis.arc3d.vulkan.VulkanImageDesc;
import icyllis.arc3d.vulkan.VulkanImageMutableState;
import icyllis.modernui.core.Core;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.ui.render.gpu.SceneGpuTexture;
import indi.etern.musichud.client.ui.render.gpu.blaze3d.Blaze3dBackends;
import indi.etern.musichud.client.ui.render.gpu.blaze3d.BlazeTextureViewRef;
import indi.etern.musichud.client.ui.render.gpu.blaze3d.SceneGpuTextureImpl;
import indi.etern.musichud.client.ui.render.gpu.blaze3d.gl.NeoForgeValidationBridge;
import indi.etern.musichud.client.ui.render.interop.InteropCapabilities;
import indi.etern.musichud.client.ui.render.interop.InteropSource;
import indi.etern.musichud.client.ui.render.interop.InteropTarget;
import indi.etern.musichud.client.ui.render.interop.InteropUsage;
import indi.etern.musichud.client.ui.render.interop.SceneInteropBackend;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.vulkan.VK10;

/**
 * Interop backend for arc3d's Vulkan backend and the Vulkan rendering backend.
 *
 * <p><b>Export</b>: the scene's raw {@code VkImage} is wrapped as an arc3d image.
 * <b>Import</b>: an arc3d image is aliased as a game {@link VulkanGpuTexture}; if its layout is not
 * {@code VK_IMAGE_LAYOUT_GENERAL}, it is transitioned there at import time.
 */
public final class VulkanInteropBackend implements SceneInteropBackend {

    private static final Logger LOGGER = MusicHud.getLogger(VulkanInteropBackend.class);
    /** Export-only capabilities for the Vulkan backend without texture aliasing. */
    private static final InteropCapabilities EXPORT_ONLY =
            new InteropCapabilities(false, true);

    /** {@code VK_IMAGE_USAGE_TRANSFER_SRC_BIT | VK_IMAGE_USAGE_SAMPLED_BIT} (0x1 | 0x4). */
    private static final int IMAGE_USAGE = VK10.VK_IMAGE_USAGE_TRANSFER_SRC_BIT | VK10.VK_IMAGE_USAGE_SAMPLED_BIT;
    /** {@code VK_IMAGE_LAYOUT_GENERAL}. */
    private static final int IMAGE_LAYOUT = VK10.VK_IMAGE_LAYOUT_GENERAL;

    /**
     * Single shared instance; the logging flags below belong to it.
     */
    public static final VulkanInteropBackend INSTANCE = new VulkanInteropBackend();

    /**
     * Each flag flips on its first failure through compareAndSet, so its warning appears at most
     * once. castFailureLogged serves both cast warnings in exportTexture, so only whichever fires
     * first is logged.
     */
    private final AtomicBoolean contextFailureLogged = new AtomicBoolean();
    private final AtomicBoolean castFailureLogged = new AtomicBoolean();
    private final AtomicBoolean importFailureLogged = new AtomicBoolean();
    private final AtomicBoolean aliasFailureLogged = new AtomicBoolean();

    private VulkanInteropBackend() {
    }

    @Override
    public InteropCapabilities capabilities() {
        // Reads the static result that VulkanTextureAlias computes once when it is loaded.
        return VulkanTextureAlias.isSupported()
                ? InteropCapabilities.FULL
                : EXPORT_ONLY;
    }

    @Override
    @Nullable
    public InteropSource importImage(@Nullable Image image, InteropUsage usage) {
        // Every rejection path below unrefs the image, so the reference passed in is released
        // whenever null is returned.
        if (!(image instanceof VulkanImage vulkanImage)
                || !VulkanTextureAlias.isSupported()) {
            if (image != null) image.unref();
            return null;
        }
        long vkImage = vulkanImage.vkImage();
        VulkanImageDesc desc = vulkanImage.getVulkanDesc();
        int width = desc.getWidth();
        int height = desc.getHeight();
        // Example: a VulkanImage with handle 0, or with width 0, is unreferenced and rejected
        // before the game device is touched.
        if (vkImage == 0L || width < 1 || height < 1) {
            image.unref();
            return null;
        }
        try {
            // The device is unwrapped through NeoForgeValidationBridge before checking that the
            // game's backend really is Vulkan.
            GpuDevice blazeDevice = NeoForgeValidationBridge.unwrapDevice(RenderSystem.getDevice());
            if (!((Object) Blaze3dBackends.backend(blazeDevice) instanceof VulkanDevice device)) {
                image.unref();
                return null;
            }
            // The alias points at arc3d's VkImage with a zero allocation of its own, and its close
            // and destroy do nothing, so the image stays arc3d's.
            VulkanGpuTexture texture = VulkanTextureAlias.create(
                    device, vkImage, width, height, GpuFormat.RGBA8_UNORM);
            if (texture == null) {
                if (aliasFailureLogged.compareAndSet(false, true)) {
                    LOGGER.warn("Scene interop: cannot alias an arc3d image as a game texture");
                }
                image.unref();
                return null;
            }
            GpuTextureView view = device.createTextureView((GpuTexture) texture, 0, 1);
            // Example: if arc3d last left the image in SHADER_READ_ONLY_OPTIMAL, a barrier moves
            // it to GENERAL. arc3d's mutable state is then set to match, so its later transitions
            // start from the correct old layout.
            int layout = vulkanImage.getVulkanMutableState().getImageLayout();
            if (layout != IMAGE_LAYOUT) {
                VulkanImageBarrier.transitionToGeneral(device, vkImage, layout);
                vulkanImage.getVulkanMutableState().setImageLayout(IMAGE_LAYOUT);
            }
            // Source keeps arc3d's reference and releases it in close, after the view and the
            // alias.
            return new Source(view, (GpuTexture) texture, vulkanImage, width, height);
        } catch (Throwable t) {
            if (importFailureLogged.compareAndSet(false, true)) {
                LOGGER.warn("Scene interop: cannot sample an arc3d texture", t);
            }
            image.unref();
            return null;
        }
    }

    @Override
    public boolean delaysExportedTextures() {
        return true;
    }

    @Override
    @Nullable
    public InteropTarget exportTexture(@Nullable SceneGpuTexture texture, InteropUsage usage) {
        if (!(texture instanceof SceneGpuTextureImpl impl)) {
            return null;
        }
        // The type check runs on the texture unwrapped through NeoForgeValidationBridge, not on
        // the object the scene holds.
        if (!(NeoForgeValidationBridge.unwrap(impl.gpuTexture()) instanceof VulkanGpuTexture gpuTexture)) {
            if (castFailureLogged.compareAndSet(false, true)) {
                LOGGER.warn("Scene interop: texture is not a Vulkan texture ({})",
                        impl.gpuTexture().getClass().getName());
            }
            return null;
        }
        long vkImage = gpuTexture.vkImage();
        int width = impl.width();
        int height = impl.height();
        if (vkImage == 0L || width < 1 || height < 1) {
            return null;
        }
        // Only RGBA8_UNORM textures are exported.
        if (gpuTexture.getFormat() != GpuFormat.RGBA8_UNORM) {
            return null;
        }
        try {
            // arc3d may run on a different backend from the game; in that case the texture cannot
            // be wrapped and stays on the game side.
            if (!((Object) Core.requireUiRecordingContext().getDevice()
                    instanceof icyllis.arc3d.vulkan.VulkanDevice device)) {
                if (castFailureLogged.compareAndSet(false, true)) {
                    LOGGER.warn("Scene interop: arc3d is not running on Vulkan ({}); textures stay on the game side",
                            Core.requireUiRecordingContext().getDevice().getClass().getName());
                }
                return null;
            }
            int format = VulkanConst.toVk(gpuTexture.getFormat());
            // Usage is TRANSFER_SRC | SAMPLED, and the format is the game texture's own, converted
            // with VulkanConst.toVk and then VKUtil.
            VulkanImageDesc desc = new VulkanImageDesc(
                    0, 1, format,
                    0, IMAGE_USAGE, 0,
                    1, VKUtil.vkFormatToImageFormat(format),
                    width, height, 1, 1, 1, 1, 0);
            // The image is recorded as already being in GENERAL; no barrier is issued on export,
            // so arc3d's first transition starts from that layout.
            VulkanImageMutableState state = new VulkanImageMutableState(IMAGE_LAYOUT, -1);
            VulkanImage vulkanImage = VulkanImage.wrap(device,
                    new VulkanBackendImage(vkImage, desc, state, null));
            // A null from wrap means arc3d refused the backend image; nothing needs releasing.
            if (vulkanImage == null) {
                return null;
            }
            var proxy = ImageProxy.wrap(vulkanImage);
            GraniteImage arc = new GraniteImage(
                    Core.requireUiRecordingContext(), new ImageProxyView(proxy),
                    3, 2, ColorSpaces.SRGB);
            // Target keeps the GraniteImage's reference and unrefs it in close.
            return new Target(arc, width, height);
        } catch (Throwable t) {
            if (contextFailureLogged.compareAndSet(false, true)) {
                LOGGER.warn("Scene interop: cannot reach arc3d's Vulkan device", t);
            }
            return null;
        }
    }

    private record Source(GpuTextureView view, GpuTexture texture, VulkanImage image,
                          int width, int height)
            implements InteropSource, BlazeTextureViewRef {

        @Override
        public void close() {
            // The view is closed first because it was made from the alias. The alias's close does
            // nothing, so image.unref is what releases arc3d's reference.
            view.close();
            texture.close();
            image.unref();
        }
    }

    private record Target(GraniteImage image, int width, int height) implements InteropTarget {

        @Override
        public icyllis.arc3d.sketch.Image arcImage() {
            return image;
        }

        @Override
        public void close() {
            image.unref();
        }
    }
}
