// Stand-in for Minecraft's dynamic texture: an image whose pixels stay on the heap, plus a GPU
// texture of the same size made through the device.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
        createTexture(label.get(), pixels.getWidth(), pixels.getHeight());
    }

    public DynamicTexture(Supplier<String> label, int width, int height, boolean clear) {
        this(label, new NativeImage(width, height, clear));
    }

    private void createTexture(String label, int width, int height) {
        texture = RenderSystem.getDevice().createTexture(label,
                GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_COPY_DST, GpuFormat.RGBA8_UNORM, width, height, 1, 1);
        textureView = RenderSystem.getDevice().createTextureView(texture);
    }

    /** The stand-in device keeps no pixels of its own, so there is nothing to copy. */
    public void upload() {
        // Only checks for disposal; Minecraft's upload copies the image's pixels into the GPU
        // texture.
        if (pixels == null) throw new IllegalStateException("Trying to upload disposed texture " + texture);
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void setPixels(NativeImage image) {
        if (pixels != null) pixels.close();
        pixels = image;
    }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
        super.close();
    }
}
