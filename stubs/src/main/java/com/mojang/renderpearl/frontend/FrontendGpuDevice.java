// Stand-in for renderpearl's front-end device, the one RenderSystem hands out: a renderer that
// makes plain objects and rasterises nothing. Its backend name is neither "OpenGL" nor "Vulkan".
// A test can have it refuse textures of given labels, as a device out of memory would.
package com.mojang.renderpearl.frontend;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.GpuDeviceBackend;
import com.mojang.renderpearl.backend.common.BaseGpuTexture;

public class FrontendGpuDevice implements GpuDevice {
    /**
     * The device info is a fixed value in this stub, the same 16384 largest texture size on every
     * run. A real GPU device reports the name and limits of the graphics card and driver it runs
     * on.
     */
    private static final DeviceInfo INFO = new DeviceInfo("Stand-in", new DeviceInfo.Limits(16384));
    /** Labels of the textures the device refuses to make. */
    public static final Set<String> REFUSED_LABELS = ConcurrentHashMap.newKeySet();

    // There is no GL or Vulkan device behind the stand-in; the mod reads this field reflectively.
    @SuppressWarnings("unused")
    private final GpuDeviceBackend backend = null;

    @Override
    public DeviceInfo getDeviceInfo() {
        return INFO;
    }

    @Override
    public GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height,
                                    int depthOrLayers, int mipLevels) {
        int max = INFO.limits().maxTextureSize();
        if (width < 1 || height < 1 || width > max || height > max || mipLevels < 1) {
            throw new IllegalArgumentException("texture '" + label + "' " + width + "x" + height);
        }
        if (REFUSED_LABELS.contains(label)) {
            throw new IllegalStateException("out of device memory for texture '" + label + "'");
        }
        return new BaseGpuTexture(usage, label, format, width, height, depthOrLayers, mipLevels);
    }

    @Override
    public GpuTextureView createTextureView(GpuTexture texture) {
        return createTextureView(texture, 0, texture.getMipLevels());
    }

    @Override
    public GpuTextureView createTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
        if (texture.isClosed()) throw new IllegalStateException("view of a closed " + texture);
        return new GpuTextureView(texture, baseMipLevel, mipLevels);
    }

    @Override
    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(label.get(), usage, size);
    }

    @Override
    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        GpuBuffer buffer = new GpuBuffer(label.get(), usage, data.remaining());
        buffer.contents().put(0, data, data.position(), data.remaining());
        return buffer;
    }

    @Override
    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }
}
