/*
 * Keeps one backdrop render target tied to the context and size it was made for. reserve returns
 * the existing target when gpu, width and height all match, and otherwise replaces it with a new
 * RGBA8 target that it tries to clear. copy draws a source texture into that target with the copy
 * pipeline, but only after reserve has succeeded for the same context. release hands the old
 * texture to SceneRetirement.
 */
package indi.etern.musichud.client.ui.render.gpu;

import indi.etern.musichud.MusicHud;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/** Holds a reusable backdrop target that a source texture can be copied into. */
public final class DeferredBackdrop {
    private static final Logger LOGGER = MusicHud.getLogger(DeferredBackdrop.class);

    private SceneGpuContext owner;
    private SceneGpuTexture output;
    private int width;
    private int height;

    @Nullable
    public SceneGpuTexture reserve(SceneGpuContext gpu, int width, int height) {
        if (width < 1 || height < 1) {
            return null;
        }
        if (output != null && owner == gpu && this.width == width && this.height == height) {
            return output;
        }
        // A size or context change discards the old target before allocating, so this object holds
        // at most one target at a time.
        release();
        try {
            output = gpu.createRenderTarget(
                    "MusicHud backdrop", width, height, SceneTextureFormat.RGBA8);
            owner = gpu;
            this.width = width;
            this.height = height;
            // Start from a cleared target.
            try {
                gpu.clear(output, 0);
            } catch (RuntimeException ignored) {
                // The clear is best-effort.
            }
            return output;
        } catch (RuntimeException failure) {
            LOGGER.debug("While creating the backdrop target", failure);
            release();
            return null;
        }
    }

    public void copy(SceneGpuContext gpu, SceneGpuTexture source) {
        if (output == null || owner != gpu || source == null) {
            return;
        }
        gpu.draw(new SceneDraw(
                output,
                gpu.pipeline(ScenePipelineKey.SCENE_COPY, output.actualFormat()),
                List.of(new SceneSamplerBinding("Sampler0", source)),
                List.of()));
    }

    public void release() {
        // The fields are reset before the texture is retired, so the object reads as empty at once
        // while the actual release runs later through SceneRetirement.
        SceneGpuContext previousOwner = owner;
        SceneGpuTexture previousOutput = output;
        output = null;
        owner = null;
        width = 0;
        height = 0;
        if (previousOutput != null && previousOwner != null) {
            SceneRetirement.retire(() -> previousOwner.release(previousOutput));
        }
    }
}
