/*
 * Renders the final cover composite into an RGBA8 target the size of the scene texture, cached per
 * context and size. apply binds the scene as Sampler0 and the layers as Sampler1. It supplies two
 * uniform blocks: MHOverlay with opacity, black overlay and fluid scale, and the caller's adjust
 * uniform under its own block name. Any creation or draw failure releases the target and returns
 * null, so the next call starts over.
 */
package indi.etern.musichud.client.ui.render.gpu;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.ui.render.pipeline.SceneUniform;
import indi.etern.musichud.client.ui.render.pipeline.Std140Sizes;
import indi.etern.musichud.client.ui.render.pipeline.Std140Writer;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Combines the scene with the cover layers, applying opacity, background dimming
 * and the given adjustment uniform.
 */
public final class SceneCoverOverlay {
    private static final Logger LOGGER = MusicHud.getLogger(SceneCoverOverlay.class);

    private record OverlayUniform(float opacity, float backgroundBlackOverlay, float fluidScale) implements SceneUniform {
        private static final String UBO_NAME = "MHOverlay";
        private static final int UBO_SIZE = Std140Sizes.calc().putVec4().get();

        @Override
        public String getUBOName() {
            return UBO_NAME;
        }

        @Override
        public int getUBOSize() {
            return UBO_SIZE;
        }

        @Override
        public void write(Std140Writer w) {
            // Opacity, black overlay amount and fluid scale in one vec4, with the last component
            // as padding.
            w.putVec4(opacity, backgroundBlackOverlay, fluidScale, 0F);
        }
    }

    private SceneGpuContext owner;
    private int width;
    private int height;
    private SceneGpuTexture target;

    public @Nullable SceneGpuTexture apply(
            SceneGpuContext gpu,
            SceneGpuTexture scene,
            SceneGpuTexture layers,
            float opacity,
            float backgroundBlackOverlay,
            SceneUniform adjust,
            float fluidScale
    ) {
        // Only the scene's size drives the target; layers may be smaller, e.g. capped at 320 by
        // SceneCoverLayers, and is sampled as given.
        if (gpu == null || scene == null || layers == null || adjust == null ||
                scene.width() < 1 || scene.height() < 1) return null;
        if (target == null || owner != gpu ||
                width != scene.width() || height != scene.height()) {
            release(gpu);
            try {
                // RGBA8 output, while the cover stages that feed it use RGBA16F.
                target = gpu.createRenderTarget(
                        "MusicHud cover overlay", scene.width(), scene.height(),
                        SceneTextureFormat.RGBA8
                );
                owner = gpu;
                width = scene.width();
                height = scene.height();
            } catch (RuntimeException ex) {
                LOGGER.debug("While creating the cover overlay target", ex);
                release(gpu);
                return null;
            }
        }
        try {
            gpu.draw(new SceneDraw(
                    target,
                    gpu.pipeline(ScenePipelineKey.SCENE_COVER_OVERLAY, target.actualFormat()),
                    List.of(
                            new SceneSamplerBinding("Sampler0", scene),
                            new SceneSamplerBinding("Sampler1", layers)
                    ),
                    List.of(
                            new SceneUniformBinding("MHOverlay", new OverlayUniform(
                                    opacity, backgroundBlackOverlay, fluidScale
                            )),
                            new SceneUniformBinding(adjust.getUBOName(), adjust)
                    )
            ));
            return target;
        } catch (RuntimeException ex) {
            LOGGER.debug("While overlaying the cover layers", ex);
            release(gpu);
            return null;
        }
    }

    public void release() {
        SceneGpuContext current = owner;
        if (current != null) release(current);
    }

    /**
     * Retires target only when gpu owns it; the fields are reset regardless, so the next apply
     * recreates it.
     */
    private void release(SceneGpuContext gpu) {
        if (target != null && owner == gpu) SceneRetirement.retire(gpu, target);
        target = null;
        owner = null;
        width = 0;
        height = 0;
    }
}
