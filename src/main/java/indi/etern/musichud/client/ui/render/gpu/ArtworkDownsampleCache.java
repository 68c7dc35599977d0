/*
 * Caches the album artwork at the size it is drawn, so each frame can sample a texture close to
 * screen resolution. get rounds the requested size, then looks up a finished target by source key
 * and size. On a miss, downsample halves the image through reusable scratch step targets and draws
 * a final pass into a new render target. Both maps keep access order and are trimmed from their
 * least recently used end, and evicted textures go to SceneRetirement against the owning context.
 * All cached textures belong to one SceneGpuContext, and switching context or closing retires all
 * of them.
 */
package indi.etern.musichud.client.ui.render.gpu;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.ui.render.pipeline.SceneTextureRef;
import indi.etern.musichud.client.ui.render.pipeline.SceneUniform;
import indi.etern.musichud.client.ui.render.pipeline.Std140Sizes;
import indi.etern.musichud.client.ui.render.pipeline.Std140Writer;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Provides artwork textures resampled to the on-screen draw size.
 */
public final class ArtworkDownsampleCache implements AutoCloseable {
    private static final Logger LOGGER = MusicHud.getLogger(ArtworkDownsampleCache.class);
    /** Maximum number of cached downsampled targets. */
    private static final int CAPACITY = 6;
    /** Upper bound for memoised halving steps. */
    private static final int STEP_CAPACITY = 8;
    /** Target sizes are rounded up to a multiple of this value. */
    private static final int SIZE_STEP = 4;

    /**
     * Holds finished targets keyed by source key and rounded size. Access order lets the lookup in
     * get refresh an entry, so trimTargets evicts the least recently returned one once there are
     * more than CAPACITY.
     */
    private final Map<Key, SceneGpuTexture> targets = new LinkedHashMap<>(8, 0.75F, true);
    /** Halving-ladder scratch targets, keyed by size and reused while the size matches. */
    private final Map<Long, SceneGpuTexture> steps = new LinkedHashMap<>(8, 0.75F, true);
    /**
     * This is the context every cached texture was created on. Evictions retire textures against
     * it, and a different context passed to get empties both maps first.
     */
    private SceneGpuContext owner;
    private boolean closed;

    /** Returns the artwork resampled to the quantized display size, or null when that is not possible. */
    @Nullable
    public SceneGpuTexture get(
            SceneGpuContext gpu,
            @Nullable Object sourceKey,
            @Nullable SceneTextureRef source,
            int sourceWidth,
            int sourceHeight,
            float targetWidth,
            float targetHeight) {
        if (closed || gpu == null || sourceKey == null || source == null || sourceWidth < 1 || sourceHeight < 1) {
            return null;
        }
        // Both sides are rounded up to a multiple of SIZE_STEP so small size changes share one
        // cache entry; for example, 37.4 becomes 37 and then 40, and 39.6 becomes 40 and stays 40.
        int width = quantize(targetWidth);
        int height = quantize(targetHeight);
        if (width < 1 || height < 1) {
            return null;
        }

        // Linear filtering only when the target is a reduction of the source.
        SceneSampling sampling = sourceWidth <= targetWidth && sourceHeight <= targetHeight ? SceneSampling.NEAREST : SceneSampling.LINEAR;

        // Cached textures were made on the previous owner, so a new context retires every texture
        // in both maps against the old owner before it is adopted.
        if (owner != gpu) {
            releaseAll();
            owner = gpu;
        }
        // The key is the caller's sourceKey under record equality plus the rounded size. The
        // source texture itself is not part of it, so a hit returns the stored texture whatever
        // the source now holds.
        Key key = new Key(sourceKey, width, height);
        SceneGpuTexture cached = targets.get(key);
        if (cached != null) {
            return cached;
        }

        // A failure inside downsample returns null and caches nothing, so the next call for the
        // same key tries again.
        SceneGpuTexture result = downsample(gpu, source, sourceWidth, sourceHeight, width, height, sampling);
        if (result == null) {
            return null;
        }
        targets.put(key, result);
        trimTargets();
        return result;
    }

    /**
     * Halves the source until it is within 2× of the target, then draws the
     * final pass at the exact target size. Runs only when the cached target
     * for a source and size is missing.
     */
    @Nullable
    private SceneGpuTexture downsample(
            SceneGpuContext gpu,
            SceneTextureRef source,
            int sourceWidth,
            int sourceHeight,
            int width,
            int height,
            SceneSampling sampling) {
        SceneTextureRef current = source;
        int currentWidth = sourceWidth;
        int currentHeight = sourceHeight;
        try {
            // Halving continues while either side is more than twice the target. For example,
            // 1024x1024 towards 100x100 halves to 512, then 256, then 128, which is within 2× of
            // 100, and the final pass draws 128 down to 100.
            while (currentWidth > width * 2 || currentHeight > height * 2) {
                // An axis already within 2× keeps its size, so a wide source may halve only
                // horizontally; Math.max keeps each side at least 1 pixel.
                int nextWidth = currentWidth > width * 2 ? Math.max(1, currentWidth / 2) : currentWidth;
                int nextHeight = currentHeight > height * 2 ? Math.max(1, currentHeight / 2) : currentHeight;
                SceneGpuTexture step = step(gpu, nextWidth, nextHeight);
                if (step == null) {
                    return null;
                }
                if (!pass(gpu, step, current, currentWidth, currentHeight, nextWidth, nextHeight,
                        sampling)) {
                    return null;
                }
                current = step;
                currentWidth = nextWidth;
                currentHeight = nextHeight;
            }
            SceneGpuTexture result = gpu.createRenderTarget(
                    "MusicHud artwork", width, height, SceneTextureFormat.RGBA8);
            if (!pass(gpu, result, current, currentWidth, currentHeight, width, height,
                    sampling)) {
                gpu.release(result);
                return null;
            }
            trimSteps();
            return result;
        } catch (RuntimeException failure) {
            LOGGER.debug("While resampling the artwork", failure);
            return null;
        }
    }

    /** One downsample draw; false when the draw itself failed. */
    private static boolean pass(
            SceneGpuContext gpu,
            SceneGpuTexture target,
            SceneTextureRef source,
            int sourceWidth,
            int sourceHeight,
            int width,
            int height,
            SceneSampling sampling) {
        // The span is the source-to-target ratio per axis, floored at 1 for enlargements. A
        // halving step gives 2, and the final 128 to 100 pass gives 1.28.
        float spanX = Math.max(1F, (float) sourceWidth / width);
        float spanY = Math.max(1F, (float) sourceHeight / height);
        try {
            gpu.draw(new SceneDraw(
                    target,
                    gpu.pipeline(ScenePipelineKey.SCENE_ARTWORK_DOWNSAMPLE, target.actualFormat()),
                    List.of(new SceneSamplerBinding("Sampler0", source, sampling)),
                    List.of(new SceneUniformBinding(
                            DownsampleUniform.UBO_NAME,
                            new DownsampleUniform(
                                    1F / sourceWidth,
                                    1F / sourceHeight,
                                    spanX,
                                    spanY)))));
            return true;
        } catch (RuntimeException failure) {
            LOGGER.debug("While running an artwork downsample pass", failure);
            return false;
        }
    }

    /** Scratch target for a ladder step, reused while the size still matches. */
    @Nullable
    private SceneGpuTexture step(SceneGpuContext gpu, int width, int height) {
        // Width fills the high 32 bits and height the low 32, masked so height's sign bits cannot
        // spill into the width half; this way 512x256 and 256x512 get different keys.
        long key = (long) width << 32 | (height & 0xFFFFFFFFL);
        SceneGpuTexture cached = steps.get(key);
        if (cached != null) {
            return cached;
        }
        try {
            SceneGpuTexture created = gpu.createRenderTarget(
                    "MusicHud artwork step", width, height, SceneTextureFormat.RGBA8);
            steps.put(key, created);
            return created;
        } catch (RuntimeException failure) {
            LOGGER.debug("While allocating an artwork downsample step", failure);
            return null;
        }
    }

    /**
     * Evicts from the least recently used end until at most CAPACITY remain. Without an owner, an
     * evicted texture is only dropped from the map.
     */
    private void trimTargets() {
        while (targets.size() > CAPACITY) {
            SceneGpuTexture oldest = removeOldest(targets);
            if (oldest == null) {
                return;
            }
            if (owner != null) {
                SceneRetirement.retire(owner, oldest);
            }
        }
    }

    private void trimSteps() {
        while (steps.size() > STEP_CAPACITY) {
            SceneGpuTexture oldest = removeOldest(steps);
            if (oldest == null) {
                return;
            }
            if (owner != null) {
                SceneRetirement.retire(owner, oldest);
            }
        }
    }

    /**
     * The first value of an access-ordered LinkedHashMap is its least recently used entry, and
     * removing it through the iterator deletes it from the map. An empty map gives null.
     */
    @Nullable
    private static SceneGpuTexture removeOldest(Map<?, SceneGpuTexture> map) {
        Iterator<SceneGpuTexture> iterator = map.values().iterator();
        if (!iterator.hasNext()) {
            return null;
        }
        SceneGpuTexture oldest = iterator.next();
        iterator.remove();
        return oldest;
    }

    private void releaseAll() {
        SceneGpuContext context = owner;
        for (SceneGpuTexture texture : targets.values()) {
            if (context != null) {
                SceneRetirement.retire(context, texture);
            }
        }
        targets.clear();
        for (SceneGpuTexture texture : steps.values()) {
            if (context != null) {
                SceneRetirement.retire(context, texture);
            }
        }
        steps.clear();
        owner = null;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        releaseAll();
        closed = true;
    }

    /**
     * Rounds to the nearest int, then up to a multiple of SIZE_STEP, so 1.2 becomes 1 and then 4.
     * Anything that rounds to 0 or below gives 0, which get rejects.
     */
    private static int quantize(float size) {
        int value = Math.round(size);
        if (value <= 0) {
            return 0;
        }
        return Math.max(1, ((value + SIZE_STEP - 1) / SIZE_STEP) * SIZE_STEP);
    }

    private record Key(Object source, int width, int height) {
    }

    /**
     * Holds the uniform data for one pass: the inverse source size in xy and the per-axis span in
     * zw. Both are written as a single std140 vec4 under UBO_NAME.
     */
    private record DownsampleUniform(
            float invSourceWidth,
            float invSourceHeight,
            float spanX,
            float spanY) implements SceneUniform {
        private static final String UBO_NAME = "MHArtworkDownsample";
        private static final int UBO_SIZE = Std140Sizes.calc()
                .putVec4()
                .get();

        @Override
        public String getUBOName() {
            return UBO_NAME;
        }

        @Override
        public int getUBOSize() {
            return UBO_SIZE;
        }

        @Override
        public void write(Std140Writer writer) {
            writer.putVec4(invSourceWidth, invSourceHeight, spanX, spanY);
        }
    }
}
