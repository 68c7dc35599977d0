/*
 * Turns a texture and view from a SceneTextureAllocator into a scene render target. The
 * constructor takes ownership of both. If the size is out of range it closes them and throws.
 * Otherwise they live until close(), which releases the view and then the texture. Every accessor
 * that hands out GPU objects or records work checks the closed flag first. clear() records an
 * immediately closed pass that only applies a clear color. byteSize() estimates memory from the
 * format actually allocated.
 */
package indi.etern.musichud.client.ui.render.gpu.blaze3d;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import indi.etern.musichud.client.ui.render.gpu.SceneGpuTexture;
import indi.etern.musichud.client.ui.render.gpu.SceneTextureFormat;

import java.util.Optional;

import net.minecraft.util.ARGB;

/**
 * RenderPearl-backed scene texture.
 */
public final class SceneGpuTextureImpl implements SceneGpuTexture, AutoCloseable {
    private final SceneTextureFormat format;
    /**
     * May differ from the requested format. byteSize() uses this one to pick the bytes per pixel.
     */
    private final SceneTextureFormat actualFormat;
    private final GpuTexture texture;
    private final GpuTextureView view;
    private boolean closed;

    SceneGpuTextureImpl(
            SceneTextureFormat format,
            SceneTextureAllocator.SceneAllocatedTexture allocated,
            int maxDimension) {
        RenderSystem.assertOnRenderThread();
        int width = allocated.texture().getWidth(0);
        int height = allocated.texture().getHeight(0);
        // Mip level 0 sets the size. For example, with maxDimension 4096 a 4097x10 texture is
        // rejected, and so is a 0x512 one.
        if (width < 1 || height < 1 || width > maxDimension || height > maxDimension) {
            // Construction fails here, so no object will ever own these resources; they are
            // released before throwing.
            allocated.view().close();
            allocated.texture().close();
            throw new IllegalArgumentException("Invalid scene target size: " + width + "x" + height);
        }
        this.format = format;
        this.actualFormat = allocated.actualFormat();
        this.texture = allocated.texture();
        this.view = allocated.view();
    }

    GpuTextureView view() {
        if (closed) throw new IllegalStateException("Scene target is closed");
        return view;
    }

    public GpuTexture gpuTexture() {
        if (closed) throw new IllegalStateException("Scene target is closed");
        return texture;
    }

    void clear(int argb) {
        RenderSystem.assertOnRenderThread();
        if (closed) throw new IllegalStateException("Scene target is closed");
        // Opening a pass with a clear color is enough to clear the view, so no draw commands are
        // issued.
        RenderPass clearPass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "MusicHud scene clear", view, Optional.of(ARGB.vector4fFromARGB32(argb)));
        if (clearPass != null) clearPass.close();
    }

    @Override public int width() { return texture.getWidth(0); }
    @Override public int height() { return texture.getHeight(0); }
    @Override public SceneTextureFormat format() { return format; }
    @Override public SceneTextureFormat actualFormat() { return actualFormat; }
    /**
     * The long cast avoids int overflow. For example, 1920x1080 in RGBA16F gives 2,073,600 pixels
     * times 8, which is 16,588,800 bytes. Any other format counts 4 bytes per pixel.
     */
    long byteSize() { return (long) width() * height() * (actualFormat == SceneTextureFormat.RGBA16F ? 8 : 4); }
    @Override public boolean isClosed() { return closed; }

    @Override
    public void close() {
        RenderSystem.assertOnRenderThread();
        // Repeated calls return here, so the view and texture are closed only once.
        if (closed) return;
        closed = true;
        // The finally block still closes the texture when closing the view throws.
        try {
            view.close();
        } finally {
            texture.close();
        }
    }
}
