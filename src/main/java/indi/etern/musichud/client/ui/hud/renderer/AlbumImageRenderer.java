/*
 * Submits the album cover each frame as one ROUNDED_ALBUM element: configure stores the scene
 * data, and render builds a two-texture setup from the background transition and submits it. For
 * each side of the transition, a source image is picked through a chain of fallbacks that ends in
 * a lazily loaded placeholder. That image is then resampled through a shared cache to the style
 * size multiplied by the GUI scale. The frame is skipped whenever the GPU context, or the current
 * side's image, texture or pixels, is unavailable.
 */
package indi.etern.musichud.client.ui.hud.renderer;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;

import indi.etern.musichud.client.ui.hud.metadata.BackgroundData;
import indi.etern.musichud.client.ui.hud.metadata.BackgroundImages;
import indi.etern.musichud.client.ui.hud.metadata.DynamicStatusUniform;
import indi.etern.musichud.client.ui.hud.metadata.SceneRenderData;
import indi.etern.musichud.client.ui.render.RenderLayer;
import indi.etern.musichud.client.ui.render.RenderRuntime;
import indi.etern.musichud.client.ui.render.SceneElementRenderState;
import indi.etern.musichud.client.ui.render.SceneRenderContext;
import indi.etern.musichud.client.ui.render.SceneStyle;
import indi.etern.musichud.client.ui.render.gpu.ArtworkDownsampleCache;
import indi.etern.musichud.client.ui.render.gpu.SceneGpuContext;
import indi.etern.musichud.client.ui.render.gpu.SceneGpuTexture;
import indi.etern.musichud.client.ui.render.gpu.blaze3d.BlazeTextureRefs;
import indi.etern.musichud.client.ui.render.pipeline.SceneRenderPipelines;
import indi.etern.musichud.client.ui.render.pipeline.SceneTextureSetup;
import indi.etern.musichud.client.utils.image.ImageTextureData;
import indi.etern.musichud.client.utils.image.ImageUtils;
import indi.etern.musichud.client.utils.ui.Transitionable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;

import org.jetbrains.annotations.Nullable;

/**
 * Renders the album cover.
 *
 * <p>The image is presented by the {@code ROUNDED_ALBUM} pipeline as a single submission. The
 * renderer owns a single {@link ArtworkDownsampleCache} that resamples the cover to the on-screen
 * size of the element.
 */
public class AlbumImageRenderer implements RenderLayer {

    /**
     * Shared by both the current and the next image; each lookup passes the source image, its
     * texture reference, the source pixel size and the target size.
     */
    private final ArtworkDownsampleCache artworkCache = new ArtworkDownsampleCache();

    private SceneRenderData currentData;
    /**
     * Placeholder cover, decoded on first need and reused on later frames.
     */
    private ImageTextureData icon;

    /** Updates the data used for the next frame; no GPU work is performed here. */
    public void configure(SceneRenderData data) {
        this.currentData = data;
    }

    @Override
    public void render(SceneRenderContext context) {
        // Nothing is drawn until configure has supplied data.
        if (this.currentData == null) return;

        SceneStyle hudStyle = this.currentData.getHudStyle();
        SceneTextureSetup textureSetup = this.getTextureSetup(hudStyle);
        if (textureSetup == null) return;

        SceneElementRenderState hudRenderState = new SceneElementRenderState(
                SceneRenderPipelines.ROUNDED_ALBUM,
                textureSetup,
                context.currentPose(),
                hudStyle,
                hudStyle,
                DynamicStatusUniform.getInstance()
        );
        context.submit(this, hudRenderState);
    }

    /** Resolves the current and next images to one cached target size, or {@code null} to skip. */
    @Nullable
    private SceneTextureSetup getTextureSetup(SceneStyle hudStyle) {
        SceneGpuContext gpu;
        // A RuntimeException from the runtime is treated as no GPU being available, so the frame
        // is skipped instead of failing.
        try {
            gpu = RenderRuntime.getInstance().gpu();
        } catch (RuntimeException unavailable) {
            return null;
        }
        Transitionable<BackgroundData> transition = this.currentData.getTransitionableBackground();
        SceneGpuTexture current = this.resample(gpu, transition.getCurrent(), hudStyle);
        // Without a current image there is nothing to draw, whereas a missing next image is
        // tolerated below.
        if (current == null) return null;
        SceneGpuTexture next = transition.isTransitioning()
                ? this.resample(gpu, transition.getNext(), hudStyle)
                : null;
        // When there is no transition, or the next image cannot be resolved, the current texture
        // fills both slots, so the pipeline always receives two textures.
        return SceneTextureSetup.doubleTexture(current, next != null ? next : current);
    }

    @Nullable
    private SceneGpuTexture resample(
            SceneGpuContext gpu,
            @Nullable BackgroundData data,
            SceneStyle hudStyle
    ) {
        ImageTextureData source = this.sourceOf(data);
        if (source == null) return null;
        DynamicTexture texture = source.getTexture();
        if (texture == null) return null;
        NativeImage pixels = texture.getPixels();
        if (pixels == null) return null;

        // The target is measured in screen pixels; for example, a 60x60 style at GUI scale 2
        // resamples to 120x120.
        float guiScale = guiScale();
        float targetWidth = hudStyle.getWidth() * guiScale;
        float targetHeight = hudStyle.getHeight() * guiScale;
        return this.artworkCache.get(
                gpu,
                source,
                BlazeTextureRefs.of(texture),
                pixels.getWidth(),
                pixels.getHeight(),
                targetWidth,
                targetHeight
        );
    }

    @Nullable
    private ImageTextureData sourceOf(@Nullable BackgroundData data) {
        // Preference order is source, then original, then current, then the placeholder; the
        // placeholder is also used when there is no data or no image set.
        if (data == null || data.image() == null) return this.getIcon();
        BackgroundImages images = data.image();
        if (images.source != null) return images.source;
        if (images.original != null) return images.original;
        if (images.current != null) return images.current;
        return this.getIcon();
    }

    @Nullable
    private ImageTextureData getIcon() {
        if (this.icon == null) {
            String placeholder = ImageUtils.coverPlaceholder();
            // A null placeholder string is not cached, so loading is tried again on later frames.
            if (placeholder == null) return null;
            this.icon = ImageUtils.loadBase64(placeholder);
        }
        return this.icon;
    }

    private static float guiScale() {
        Window window = Minecraft.getInstance().getWindow();
        // Falls back to a scale of 1 when there is no window.
        return window == null ? 1.0f : window.getGuiScale();
    }
}
