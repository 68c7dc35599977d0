/*
 * Turns loaded background images into a SceneCoverSource holding a texture reference, the pixel
 * width and height and the image data. Each step checks for a missing piece and returns null at
 * the first one found, so callers get either a complete source or null.
 */
package indi.etern.musichud.client.ui.render.gpu.blaze3d;

import com.mojang.blaze3d.platform.NativeImage;

import indi.etern.musichud.client.ui.hud.metadata.BackgroundImages;
import indi.etern.musichud.client.ui.render.gpu.SceneCoverSource;
import indi.etern.musichud.client.utils.image.ImageTextureData;

import net.minecraft.client.renderer.texture.DynamicTexture;

import org.jetbrains.annotations.Nullable;

/** Builds a scene cover source from the loaded background images. */
public final class BlazeSceneCoverSources {
    private BlazeSceneCoverSources() {
    }

    public static @Nullable SceneCoverSource of(@Nullable BackgroundImages images) {
        if (images == null) return null;
        // The original image is preferred; the current one is used only when original is null.
        ImageTextureData data = images.original != null ? images.original : images.current;
        if (data == null) return null;
        DynamicTexture texture = data.getTexture();
        if (texture == null) return null;

        // Sampling is switched to linear before the pixels are checked, so the change stays in
        // place even when the method then returns null.
        TextureSampling.ensureLinear(texture);
        NativeImage pixels = texture.getPixels();
        if (pixels == null) return null;
        // Width and height come from the CPU-side NativeImage, not from the GPU texture.
        return new SceneCoverSource(
                BlazeTextureRefs.of(texture),
                pixels.getWidth(),
                pixels.getHeight(),
                data
        );
    }
}
