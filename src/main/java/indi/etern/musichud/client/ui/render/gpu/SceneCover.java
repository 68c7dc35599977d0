/*
 * Turns a cover image of any shape into a square render target of a requested edge, sampling a
 * centered square crop, and caches that target for the last context, source identity and edge.
 * prepare works out the crop and whether one reduction stage at twice the target edge is needed.
 * It then has ensureTargets build or reuse the textures and chains resolvePass draws from the
 * source through any intermediate into the target. All textures belong to the context in owner,
 * and every release path clears the cache fields, so a failed draw never leaves a stale cache hit.
 * copy is a standalone full-frame resolve that SceneCoverBlend.freeze also uses.
 */
package indi.etern.musichud.client.ui.render.gpu;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.ui.render.pipeline.SceneTextureRef;
import indi.etern.musichud.client.ui.render.pipeline.SceneUniform;
import indi.etern.musichud.client.ui.render.pipeline.Std140Sizes;
import indi.etern.musichud.client.ui.render.pipeline.Std140Writer;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves a cover image into a cached, center-cropped square target.
 * Oversized art is first reduced through one intermediate pass at twice the target size.
 */
public final class SceneCover {
    private static final Logger LOGGER = MusicHud.getLogger(SceneCover.class);
    /**
     * Shared empty size list; Arrays.equals compares contents, so any empty array matches it too.
     */
    private static final int[] NO_INTERMEDIATES = new int[0];

    /**
     * Crop rectangle in normalized texture coordinates from (u0, v0) to (u1, v1); (0, 0, 1, 1) is
     * the whole texture.
     */
    private record Rect(float u0, float v0, float u1, float v1) {
    }

    private record ResolveUniform(
            int sourceWidth, int sourceHeight,
            float u0, float v0, float u1, float v1,
            boolean downsample
    ) implements SceneUniform {
        private static final String UBO_NAME = "MHCoverResolve";
        /**
         * Sized as three vec4 slots, matching the three putVec4 calls in write; both must change
         * together.
         */
        private static final int UBO_SIZE = Std140Sizes.calc()
                .putVec4().putVec4().putVec4().get();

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
            // Texel size and pixel size of the source; prepare and copy both require dimensions of
            // at least 1, so the divisions stay finite.
            w.putVec4(
                    1F / sourceWidth, 1F / sourceHeight,
                    sourceWidth, sourceHeight
            );
            w.putVec4(u0, v0, u1, v1);
            w.putVec4(downsample ? 1F : 0F, 0F, 0F, 0F);
        }
    }

    /**
     * Context the cached textures were created on; release retires them only when this matches the
     * context it is given.
     */
    private SceneGpuContext owner;
    /**
     * Compared by identity only, see SceneCoverSource.equals.
     */
    private SceneCoverSource source;
    private int targetSize;
    private SceneGpuTexture target;
    private SceneGpuTexture[] intermediates = new SceneGpuTexture[0];
    /**
     * Edges the current intermediates were made for; ensureTargets compares them to decide on
     * reuse.
     */
    private int[] intermediateSizeSet = NO_INTERMEDIATES;

    public @Nullable SceneGpuTexture prepare(
            SceneGpuContext gpu,
            SceneCoverSource image,
            int targetLongEdge
    ) {
        if (gpu == null || image == null || targetLongEdge < 1) return null;
        int imageWidth = image.width();
        int imageHeight = image.height();
        if (imageWidth < 1 || imageHeight < 1) return null;
        // Cache hit returns the existing pixels without drawing; only a new context, identity or
        // edge forces a redraw.
        if (target != null && owner == gpu && Objects.equals(source, image) &&
                targetSize == targetLongEdge) return target;

        SceneTextureRef sourceTexture = image.texture();
        if (sourceTexture == null) return null;
        // Example: a 1000x800 image with edge 256 gives cropEdge 800, so downsample is true and
        // intermediateSizes returns {512}; a 200x200 image with edge 256 skips both and is drawn
        // once without the reduction filter.
        int cropEdge = Math.min(imageWidth, imageHeight);
        Rect crop = centerSquare(imageWidth, imageHeight);
        boolean downsample = cropEdge > targetLongEdge;
        int[] sizes = downsample ? intermediateSizes(cropEdge, targetLongEdge) : NO_INTERMEDIATES;
        try {
            if (!ensureTargets(gpu, sizes, targetLongEdge)) return null;
            // Set only after the targets exist; the catch below clears it again through release.
            source = image;

            SceneTextureRef current = sourceTexture;
            int currentWidth = imageWidth;
            int currentHeight = imageHeight;
            Rect currentCrop = crop;
            // After the first pass the crop is already applied, so later passes sample the whole
            // square stage texture.
            for (int i = 0; i < sizes.length; i++) {
                SceneGpuTexture stage = intermediates[i];
                resolvePass(
                        gpu, current, currentWidth, currentHeight, currentCrop, stage, true
                );
                current = stage;
                currentWidth = sizes[i];
                currentHeight = sizes[i];
                currentCrop = new Rect(0F, 0F, 1F, 1F);
            }
            // With no intermediates this pass crops straight from the source, and downsample still
            // applies when the crop only slightly exceeds the edge, e.g. 300 into 256.
            resolvePass(
                    gpu, current, currentWidth, currentHeight, currentCrop,
                    target, downsample
            );
            return target;
        } catch (RuntimeException ex) {
            LOGGER.debug("While resolving the background cover", ex);
            release(gpu);
            return null;
        }
    }

    /**
     * At most one stage, at twice the target edge, and only when the crop is larger than that:
     * edge 256 with crop 800 gives {512}, and with crop 500 it gives none.
     */
    private static int[] intermediateSizes(int cropEdge, int targetLongEdge) {
        int size = targetLongEdge * 2;
        if (cropEdge <= size) return NO_INTERMEDIATES;
        return new int[]{size};
    }

    /**
     * owner is set before creation so that, if creation fails partway, release can retire the
     * textures already made; slots not yet filled stay null and are skipped.
     */
    private boolean ensureTargets(
            SceneGpuContext gpu,
            int[] sizes,
            int targetLongEdge
    ) {
        if (owner == gpu && target != null && targetSize == targetLongEdge &&
                Arrays.equals(intermediateSizeSet, sizes)) return true;
        release(gpu);
        owner = gpu;
        targetSize = targetLongEdge;
        intermediateSizeSet = sizes;
        try {
            intermediates = new SceneGpuTexture[sizes.length];
            for (int i = 0; i < sizes.length; i++) {
                intermediates[i] = createTarget(gpu, sizes[i]);
            }
            target = createTarget(gpu, targetLongEdge);
            return true;
        } catch (RuntimeException ex) {
            LOGGER.debug("While creating the resolved cover targets", ex);
            release(gpu);
            return false;
        }
    }

    /**
     * A 1000x800 image has inset (200 * 0.5) / 1000 = 0.1, giving u from 0.1 to 0.9, which is 800
     * pixels across the full height.
     */
    private static Rect centerSquare(int width, int height) {
        if (width == height) return new Rect(0F, 0F, 1F, 1F);
        if (width > height) {
            float inset = (width - height) * 0.5F / width;
            return new Rect(inset, 0F, 1F - inset, 1F);
        }
        float inset = (height - width) * 0.5F / height;
        return new Rect(0F, inset, 1F, 1F - inset);
    }

    private static SceneGpuTexture createTarget(SceneGpuContext gpu, int size) {
        return gpu.createRenderTarget(
                "MusicHud canonical cover", size, size, SceneTextureFormat.RGBA16F
        );
    }

    /**
     * One SCENE_COVER_RESOLVE draw into resolveTarget, with the pipeline looked up for that
     * target's actual format and the source bound as Sampler0.
     */
    private static void resolvePass(
            SceneGpuContext gpu,
            SceneTextureRef sourceTexture,
            int sourceWidth,
            int sourceHeight,
            Rect crop,
            SceneGpuTexture resolveTarget,
            boolean downsample
    ) {
        gpu.draw(new SceneDraw(
                resolveTarget,
                gpu.pipeline(ScenePipelineKey.SCENE_COVER_RESOLVE, resolveTarget.actualFormat()),
                List.of(new SceneSamplerBinding("Sampler0", sourceTexture)),
                List.of(new SceneUniformBinding("MHCoverResolve", new ResolveUniform(
                        sourceWidth, sourceHeight,
                        crop.u0(), crop.v0(), crop.u1(), crop.v1(), downsample
                )))
        ));
    }

    /**
     * Copies the whole source texture into the given target with a plain resolve pass.
     */
    public static boolean copy(
            SceneGpuContext gpu,
            SceneTextureRef sourceTexture,
            int width,
            int height,
            SceneGpuTexture copyTarget
    ) {
        // Bad input returns false without drawing; a failed draw also returns false but leaves
        // copyTarget to the caller.
        if (gpu == null || sourceTexture == null || copyTarget == null ||
                width < 1 || height < 1) return false;
        try {
            resolvePass(
                    gpu, sourceTexture, width, height, new Rect(0F, 0F, 1F, 1F),
                    copyTarget, false
            );
            return true;
        } catch (RuntimeException ex) {
            LOGGER.debug("While copying the resolved cover", ex);
            return false;
        }
    }

    private void releaseIntermediates(SceneGpuContext gpu) {
        for (SceneGpuTexture stage : intermediates) {
            if (stage != null && owner == gpu) SceneRetirement.retire(gpu, stage);
        }
        intermediates = new SceneGpuTexture[0];
        intermediateSizeSet = NO_INTERMEDIATES;
    }

    public void release() {
        SceneGpuContext current = owner;
        if (current != null) release(current);
    }

    /**
     * Clears every cache field even when gpu is not the owner, so the next prepare always
     * rebuilds.
     */
    private void release(SceneGpuContext gpu) {
        if (target != null && owner == gpu) SceneRetirement.retire(gpu, target);
        releaseIntermediates(gpu);
        target = null;
        source = null;
        owner = null;
        targetSize = 0;
    }
}
