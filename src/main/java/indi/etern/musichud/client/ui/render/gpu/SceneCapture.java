/*
 * Copies a rectangle of the main scene color texture into a retained RGBA8 render target,
 * optionally downscaled, by drawing with the scene capture pipeline. prepare checks the source and
 * region, works out the downscaled size, reuses or recreates the target through target(), and
 * packs the region into a uniform; the returned PendingCapture records the draw only when fill is
 * called. capture runs both steps in one call. The target belongs to the context that created it,
 * and a replaced or released target goes to SceneRetirement instead of being destroyed on the
 * spot.
 */
package indi.etern.musichud.client.ui.render.gpu;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.ui.render.pipeline.SceneTextureRef;
import indi.etern.musichud.client.ui.render.pipeline.SceneUniform;
import indi.etern.musichud.client.ui.render.pipeline.Std140Sizes;
import indi.etern.musichud.client.ui.render.pipeline.Std140Writer;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/** GPU copy of a region of the live scene color target. */
public final class SceneCapture {

    private static final Logger LOGGER = MusicHud.getLogger(SceneCapture.class);

    /**
     * The context that created target; target is reused only while this context, width and height
     * all match the request.
     */
    private SceneGpuContext owner;
    private SceneGpuTexture target;
    private int targetWidth;
    private int targetHeight;

    public static final class PendingCapture {
        private final SceneGpuContext gpu;
        private final SceneGpuTexture target;
        private final SceneTextureRef source;
        private final CaptureUniform uniform;
        /**
         * Set only after a successful draw, so later fill calls skip the draw; after a failure it
         * stays false and the next call tries again.
         */
        private boolean filled;

        private PendingCapture(SceneGpuContext gpu, SceneGpuTexture target,
                               SceneTextureRef source, CaptureUniform uniform) {
            this.gpu = gpu;
            this.target = target;
            this.source = source;
            this.uniform = uniform;
        }

        public SceneGpuTexture target() {
            return target;
        }

        /**
         * Records the scene sample into the target, once. On failure the target is cleared
         * and false is returned.
         */
        public boolean fill() {
            if (filled) {
                return true;
            }
            try {
                gpu.draw(new SceneDraw(
                        target,
                        gpu.pipeline(ScenePipelineKey.SCENE_CAPTURE, target.actualFormat()),
                        List.of(new SceneSamplerBinding("Sampler0", source)),
                        List.of(new SceneUniformBinding("MHCapture", uniform))));
                filled = true;
                return true;
            } catch (RuntimeException failure) {
                LOGGER.debug("While capturing the scene color target", failure);
                try {
                    // Clear to transparent so readers do not see stale contents.
                    gpu.clear(target, 0x00000000);
                } catch (RuntimeException clearFailure) {
                    // Best effort only.
                }
                return false;
            }
        }
    }

    /** Device-pixel region of the scene target. */
    public record Region(float left, float top, float width, float height) {
    }

    /**
     * Captures {@code region} from {@code source} into a retained target downscaled by
     * {@code downscale} (1 = full size), or null when the target cannot accept a copy.
     */
    @Nullable
    public SceneGpuTexture capture(SceneGpuContext gpu,
                                   SceneGpuContext.MainColorSource source,
                                   Region region,
                                   int downscale) {
        PendingCapture pending = prepare(gpu, source, region, downscale);
        // Null when prepare finds nothing to capture or when the draw fails; a failed fill has
        // already cleared the target.
        return pending != null && pending.fill() ? pending.target() : null;
    }

    /**
     * {@code pixels} device pixels at {@code downscale}, rounded up and never below one.
     */
    public static int extent(float pixels, int downscale) {
        // Worked example: 1001 pixels at downscale 2 gives ceil(500.5) = 501. A downscale of 0 or
        // less counts as 1, and 0 pixels still gives 1.
        return Math.max(1, (int) Math.ceil(pixels / Math.max(1, downscale)));
    }

    /**
     * Allocates/resizes the retained target without sampling the scene; call
     * {@link PendingCapture#fill} to record the copy. Null when the source or region is empty
     * or the target cannot be created.
     */
    @Nullable
    public PendingCapture prepare(SceneGpuContext gpu,
                                  SceneGpuContext.MainColorSource source,
                                  Region region,
                                  int downscale) {
        if (source == null || source.texture() == null
                || source.width() <= 0 || source.height() <= 0
                || region.width() <= 0f || region.height() <= 0f) {
            return null;
        }
        // prepare rounds the size the same way as extent: a region 300.4 wide at downscale 4 gives
        // ceil(75.1) = 76 pixels.
        int scale = Math.max(1, downscale);
        int width = Math.max(1, (int) Math.ceil(region.width() / scale));
        int height = Math.max(1, (int) Math.ceil(region.height() / scale));
        SceneGpuTexture output = target(gpu, width, height);
        if (output == null) {
            return null;
        }
        // The region stays in full device pixels next to the source size and the scale. The flip
        // flag is 1 for a source that is not top-down and 0 otherwise.
        CaptureUniform uniform = new CaptureUniform(
                region.left(), region.top(), region.width(), region.height(),
                source.width(), source.height(), scale, source.topDown() ? 0f : 1f);
        // The texture is the retained target, so a later prepare of the same size on the same
        // context hands back this same texture and a later fill overwrites it.
        return new PendingCapture(gpu, output, source.texture(), uniform);
    }

    public void release() {
        // Retires only when an owning context is known. The fields are reset after that, so the
        // next prepare creates a fresh target.
        if (target != null && owner != null) {
            SceneRetirement.retire(owner, target);
        }
        target = null;
        owner = null;
        targetWidth = 0;
        targetHeight = 0;
    }

    @Nullable
    private SceneGpuTexture target(SceneGpuContext gpu, int width, int height) {
        if (target != null && owner == gpu && targetWidth == width && targetHeight == height) {
            return target;
        }
        if (target != null) {
            // A target created by a different context is dropped here without being handed to
            // SceneRetirement.
            if (owner == gpu) {
                SceneRetirement.retire(gpu, target);
            }
            target = null;
            owner = null;
            targetWidth = 0;
            targetHeight = 0;
        }
        // Creation can throw. The catch zeroes every field, so a failed size is never taken as
        // cached and the next call tries again.
        try {
            target = gpu.createRenderTarget("MusicHud scene capture", width, height,
                    SceneTextureFormat.RGBA8);
            owner = gpu;
            targetWidth = width;
            targetHeight = height;
            return target;
        } catch (RuntimeException failure) {
            LOGGER.debug("While creating a scene capture target of " + width + "x" + height, failure);
            target = null;
            owner = null;
            targetWidth = 0;
            targetHeight = 0;
            return null;
        }
    }

    private record CaptureUniform(float left, float top, float width, float height,
                                  int sourceWidth, int sourceHeight,
                                  int downscale, float flipY) implements SceneUniform {
        private static final String UBO_NAME = "MHCapture";

        /**
         * Two vec4 slots. The order of the putVec4 calls in write must match this layout.
         */
        private static final int UBO_SIZE = Std140Sizes.calc()
                .putVec4()
                .putVec4()
                .get();

        @Override public String getUBOName() { return UBO_NAME; }
        @Override public int getUBOSize() { return UBO_SIZE; }

        @Override public void write(Std140Writer writer) {
            writer.putVec4(left, top, width, height);
            // The integer source size and downscale are widened to float so they fit the second
            // vec4 with the flip flag.
            writer.putVec4(sourceWidth, sourceHeight, downscale, flipY);
        }
    }
}
