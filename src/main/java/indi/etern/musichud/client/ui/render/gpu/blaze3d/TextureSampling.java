package indi.etern.musichud.client.ui.render.gpu.blaze3d;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.GpuTexture;

import indi.etern.musichud.client.ui.render.gpu.blaze3d.gl.GlTextureMips;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Sampling helpers for Minecraft textures blitted into the scene.
 */
public final class TextureSampling {
    /**
     * Enables trilinear filtering on OpenGL when the blit minifies the texture by at least 1.25x
     * the destination size multiplied by the pixel scale.
     */
    public static void prepareBlit(Identifier location, int srcWidth, int srcHeight, int textureViewWidth,
                                   int textureViewHeight, int dstWidth, int dstHeight, float screenScale) {
        // A zero or negative destination changes nothing.
        if (dstWidth <= 0 || dstHeight <= 0) return;
        AbstractTexture texture = textureOf(location);
        GpuTexture gpuTexture = texture == null ? null : texture.getTexture();
        if (gpuTexture == null) return;
        // Texels covered by the source region, compared against the scaled destination size.
        float ratioWidth = (float) (srcWidth * gpuTexture.getWidth(0)) / Math.max(1, textureViewWidth);
        float ratioHeight = (float) (srcHeight * gpuTexture.getHeight(0)) / Math.max(1, textureViewHeight);
        // Scales below 1 count as 1, so minification is never judged against a shrunken
        // destination.
        float effectiveScale = Math.max(1.0F, screenScale);
        // Exceeding the threshold on either axis is enough. On other backends, nothing changes.
        if ((ratioWidth >= dstWidth * effectiveScale * MINIFY_THRESHOLD || ratioHeight >= dstHeight * effectiveScale * MINIFY_THRESHOLD)
                && Blaze3dBackends.isOpenGl(RenderSystem.getDevice())) {
            GlTextureMips.enableTrilinear(texture);
        }
    }

    /** Intentionally a no-op. */
    public static void ensureLinear(@Nullable AbstractTexture texture) {
    }

    @Nullable
    public static AbstractTexture textureOf(Identifier location) {
        try {
            return Minecraft.getInstance().getTextureManager().getTexture(location);
        } catch (RuntimeException missing) {
            return null;
        }
    }

    private TextureSampling() {}

    private static final float MINIFY_THRESHOLD = 1.25F;
}
