/*
 * Draws a mix of two cover textures into a render target sized to the current texture, and reuses
 * that target while the context and size stay the same. apply binds the previous texture as
 * Sampler0 and the current one as Sampler1, and passes the mix factor in a one-slot uniform.
 * freeze copies the latest blend result into a second texture, so later apply calls that overwrite
 * target leave that copy as it was. The two textures keep separate owner and size fields and are
 * released separately; release() drops both.
 */
package indi.etern.musichud.client.ui.render.gpu;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.ui.render.pipeline.SceneUniform;
import indi.etern.musichud.client.ui.render.pipeline.Std140Sizes;
import indi.etern.musichud.client.ui.render.pipeline.Std140Writer;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

// Cross-fades two cover textures into a cached target; freeze() snapshots the current mix.
public final class SceneCoverBlend {
    private static final Logger LOGGER = MusicHud.getLogger(SceneCoverBlend.class);

    private record BlendUniform(float mix) implements SceneUniform {
        private static final String UBO_NAME = "MHCoverBlend";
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
            // Mix factor in the first component; the other three are padding.
            w.putVec4(mix, 0F, 0F, 0F);
        }
    }

    private SceneGpuContext owner;
    private int width;
    private int height;
    private SceneGpuTexture target;
    private SceneGpuTexture frozen;
    private SceneGpuContext frozenOwner;
    private int frozenWidth;
    private int frozenHeight;

    /**
     * Only current's size is checked; previous is sampled at whatever size it has.
     */
    public @Nullable SceneGpuTexture apply(
            SceneGpuContext gpu,
            SceneGpuTexture previous,
            SceneGpuTexture current,
            float mix
    ) {
        if (gpu == null || previous == null || current == null ||
                current.width() < 1 || current.height() < 1) return null;
        // Recreated when missing, made on another context, or when current changed size, e.g. a
        // 256x256 cover after a 512x512 one.
        if (target == null || owner != gpu ||
                width != current.width() || height != current.height()) {
            release(gpu);
            try {
                target = gpu.createRenderTarget(
                        "MusicHud cover blend", current.width(), current.height(),
                        SceneTextureFormat.RGBA16F
                );
                owner = gpu;
                width = current.width();
                height = current.height();
            } catch (RuntimeException ex) {
                LOGGER.debug("While creating the cover blend target", ex);
                release(gpu);
                return null;
            }
        }
        try {
            gpu.draw(new SceneDraw(
                    target,
                    gpu.pipeline(ScenePipelineKey.SCENE_COVER_BLEND, target.actualFormat()),
                    List.of(
                            new SceneSamplerBinding("Sampler0", previous),
                            new SceneSamplerBinding("Sampler1", current)
                    ),
                    List.of(new SceneUniformBinding("MHCoverBlend", new BlendUniform(mix)))
            ));
            return target;
        } catch (RuntimeException ex) {
            LOGGER.debug("While blending the background cover", ex);
            // Drops only the blend target; the frozen copy survives because release(gpu) does not
            // touch it.
            release(gpu);
            return null;
        }
    }

    /**
     * Needs a target from an earlier apply on the same context; the snapshot texture is recreated
     * only when its context or size differs from the blend target's.
     */
    public @Nullable SceneGpuTexture freeze(SceneGpuContext gpu) {
        if (gpu == null || target == null || owner != gpu ||
                width < 1 || height < 1) return null;
        if (frozen == null || frozenOwner != gpu ||
                frozenWidth != width || frozenHeight != height) {
            releaseFrozen();
            try {
                frozen = gpu.createRenderTarget(
                        "MusicHud cover mix", width, height, SceneTextureFormat.RGBA16F
                );
                frozenOwner = gpu;
                frozenWidth = width;
                frozenHeight = height;
            } catch (RuntimeException ex) {
                LOGGER.debug("While creating the frozen cover mix", ex);
                releaseFrozen();
                return null;
            }
        }
        // On a failed copy the snapshot is released and null returned.
        if (!SceneCover.copy(gpu, target, width, height, frozen)) {
            releaseFrozen();
            return null;
        }
        return frozen;
    }

    public void release() {
        SceneGpuContext current = owner;
        if (current != null) release(current);
        releaseFrozen();
    }

    /**
     * Retires through the context that created the snapshot, which may differ from the blend
     * target's owner.
     */
    private void releaseFrozen() {
        if (frozen != null && frozenOwner != null) {
            SceneRetirement.retire(frozenOwner, frozen);
        }
        frozen = null;
        frozenOwner = null;
        frozenWidth = 0;
        frozenHeight = 0;
    }

    private void release(SceneGpuContext gpu) {
        if (target != null && owner == gpu) SceneRetirement.retire(gpu, target);
        target = null;
        owner = null;
        width = 0;
        height = 0;
    }
}
