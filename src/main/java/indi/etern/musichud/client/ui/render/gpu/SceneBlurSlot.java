package indi.etern.musichud.client.ui.render.gpu;

import icyllis.arc3d.core.RefCnt;
import icyllis.arc3d.engine.Image;
import icyllis.arc3d.engine.ImageProxy;
import icyllis.arc3d.granite.GraniteSurface;
import icyllis.arc3d.sketch.Surface;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.ui.render.interop.InteropCapabilities;
import indi.etern.musichud.client.ui.render.interop.InteropSource;
import indi.etern.musichud.client.ui.render.interop.InteropUsage;
import indi.etern.musichud.client.ui.render.interop.SceneInterop;
import indi.etern.musichud.client.ui.render.pipeline.SceneTextureRef;
import indi.etern.musichud.client.ui.render.pipeline.SceneUniform;
import indi.etern.musichud.client.ui.render.pipeline.Std140Sizes;
import indi.etern.musichud.client.ui.render.pipeline.Std140Writer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.Getter;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Sigma-adaptive blur cache for a backdrop. Holds a {@link SceneBlur} plus a
 * {@link SceneBlurCrop}, the imported engine-side source, and the blurred result exposed as
 * an {@link icyllis.arc3d.sketch.Image} for the replay to paint.
 *
 * <p>GPU resources that are replaced or released are handed to {@link SceneRetirement}
 * instead of being destroyed immediately.
 */
public final class SceneBlurSlot {

    private static final Logger LOGGER = MusicHud.getLogger(SceneBlurSlot.class);

    /** Guards {@link #ACTIVE}, the slots that {@link #runAll} drains. */
    private static final Object ACTIVE_LOCK = new Object();

    private static final List<SceneBlurSlot> ACTIVE = new ArrayList<>();

    /** Guards {@link #requests} and {@link #generation}. */
    private final Object requestLock = new Object();

    private final List<Request> requests = new ArrayList<>();

    /**
     * Bumped under {@link #requestLock} by {@link #discardPublished}. A request already being
     * run checks this before publishing, so a reset cannot be overtaken by a stale result.
     */
    private int generation;

    private final SceneTextureFormat blurFormat;
    private final boolean bloomComposite;

    private Pipeline pipeline;
    private InteropSource source;
    private Image sourceKey;

    private final PublishedSceneTexture published = new PublishedSceneTexture();

    private boolean loggedCapabilityFailure;

    private boolean loggedSourceFailure;

    @Getter
    private volatile boolean disabled;

    /**
     * Downscale factor of {@link #published}: 1 means full-resolution output; {@link #scaleFor}
     * picks 2 or 4 for larger sigmas.
     */
    private volatile int publishedScale = 1;

    /**
     * Hysteresis state of {@link #scaleFor}; reset by {@link #releaseNow}.
     */
    private int blurScale = 1;

    /** RGBA8 output without bloom. */
    public SceneBlurSlot() {
        this(SceneTextureFormat.RGBA8, false);
    }

    /**
     * @param blurFormat format of the blur and crop targets
     * @param bloomComposite when {@code true} the blur output is run through the lyric bloom
     * composite (see {@link #passBloom}) before publishing; when {@code false} the blur output
     * publishes directly.
     */
    public SceneBlurSlot(SceneTextureFormat blurFormat, boolean bloomComposite) {
        this.blurFormat = blurFormat;
        this.bloomComposite = bloomComposite;
    }

    /**
     * The downscale factor of the published image.
     */
    public int publishedScale() {
        return publishedScale;
    }

    /** The backing engine image of {@code surface} with a new reference, or null when it has none. */
    @Nullable
    public static Image imageOf(@Nullable Surface surface) {
        if (surface instanceof GraniteSurface granite) {
            ImageProxy proxy = granite.getBackingTarget();
            // RefCnt.create adds a reference that the caller owns; request() takes it over, so
            // passing the result there needs no extra unref.
            return proxy == null ? null : RefCnt.create(proxy.getImage());
        }
        return null;
    }

    /**
     * Arm the slot so that {@link #runAll} processes it.
     */
    public void register() {
        synchronized (ACTIVE_LOCK) {
            if (!ACTIVE.contains(this)) {
                ACTIVE.add(this);
            }
        }
    }

    /** Disarms the slot and releases every GPU source it still owns. */
    public void unregister() {
        synchronized (ACTIVE_LOCK) {
            ACTIVE.remove(this);
        }
        discardPending();
        releaseNow();
    }

    /**
     * Permanently disables this slot and releases its resources.
     */
    public void shutdown() {
        disabled = true;
        unregister();
    }

    /**
     * Records a blur request: source + clip rect + output extent + sigma.
     */
    public void request(@Nullable Image image,
                        float u0, float v0, float u1, float v1,
                        int outWidth, int outHeight,
                        float sigma) {
        request(image, u0, v0, u1, v1, outWidth, outHeight, sigma, false);
    }

    /**
     * Records a blur request. {@code downscaleToSigma} lets the result be produced at a
     * reduced scale chosen from the sigma (see {@link #scaleFor}); {@code outWidth/outHeight}
     * stay the region's full device size. The request takes over the reference to
     * {@code image}.
     */
    public void request(@Nullable Image image,
                        float u0, float v0, float u1, float v1,
                        int outWidth, int outHeight,
                        float sigma,
                        boolean downscaleToSigma) {
        InteropCapabilities interop = SceneInterop.capabilities();
        // !(sigma > 0f) also rejects a NaN sigma. Every rejected request still consumes the
        // caller's reference, so the image is unreffed before returning.
        if (image == null || disabled || !interop.canImport() || !interop.canExport()
                || outWidth < 1 || outHeight < 1 || !(sigma > 0f)) {
            if (image != null) {
                // The capability warning is logged at most once per slot, and never for a slot
                // that is already disabled.
                if (!loggedCapabilityFailure && !disabled
                        && (!interop.canImport() || !interop.canExport())) {
                    loggedCapabilityFailure = true;
                    LOGGER.warn("Backdrop blur disabled: interop cannot share textures ({})",
                            interop);
                }
                image.unref();
            }
            return;
        }
        synchronized (requestLock) {
            int batch = MidFrameCommit.currentBatch();
            int last = requests.size() - 1;
            Request created = new Request(image, u0, v0, u1, v1, outWidth, outHeight, sigma,
                    batch, downscaleToSigma);
            // Only replace a request recorded in the same batch; other batches are kept.
            if (last >= 0 && requests.get(last).batch == batch) {
                requests.get(last).image.unref();
                requests.set(last, created);
            } else {
                requests.add(created);
            }
        }
    }

    /** Last published blur as an Image, or null when disabled or nothing has been published. */
    @Nullable
    public icyllis.arc3d.sketch.Image image() {
        return disabled ? null : published.image();
    }

    /** Drops pending requests and the published image; results already being run are discarded. */
    public void discardPublished() {
        synchronized (requestLock) {
            // The generation is bumped under the same lock that run() reads it with, so a run that
            // took its request before this point will not publish.
            generation++;
            clearRequestsLocked();
        }
        published.discard();
    }

    /** Whether any slot is holding an unrun request. */
    public static boolean hasPending() {
        synchronized (ACTIVE_LOCK) {
            for (SceneBlurSlot slot : ACTIVE) {
                // Locks are nested ACTIVE_LOCK then requestLock. No code path may take them in the
                // reverse order.
                synchronized (slot.requestLock) {
                    if (!slot.requests.isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Hands {@code release} to {@link SceneRetirement}.
     */
    public static void retire(Runnable release) {
        SceneRetirement.retire(release);
    }

    /** Discard recorded requests without running them. */
    private void discardPending() {
        synchronized (requestLock) {
            clearRequestsLocked();
        }
    }

    private void clearRequestsLocked() {
        for (Request request : requests) {
            request.image.unref();
        }
        requests.clear();
    }

    /** Runs, for every armed slot, the newest request whose batch is at most {@code maxBatch}. */
    public static void runAll(SceneGpuContext gpu, int maxBatch) {
        List<SceneBlurSlot> slots;
        synchronized (ACTIVE_LOCK) {
            if (ACTIVE.isEmpty()) {
                return;
            }
            // The copy lets slots run without holding ACTIVE_LOCK. It also lets a failing run call
            // shutdown(), which removes the slot from ACTIVE, without disturbing this loop.
            slots = new ArrayList<>(ACTIVE);
        }
        for (SceneBlurSlot slot : slots) {
            slot.run(gpu, maxBatch);
        }
    }

    private void run(SceneGpuContext gpu, int maxBatch) {
        if (disabled) {
            discardPending();
            return;
        }
        Request request = null;
        int requestGeneration;
        synchronized (requestLock) {
            // The generation is captured together with the request it belongs to; it is compared
            // again before publishing.
            requestGeneration = generation;
            Iterator<Request> iterator = requests.iterator();
            while (iterator.hasNext()) {
                Request candidate = iterator.next();
                // Requests from later batches stay queued for a later call. Among eligible ones
                // only the newest runs and older ones are unreffed. Example: batches 1, 2, 3 with
                // maxBatch 2 run batch 2, drop 1 and keep 3.
                if (candidate.batch > maxBatch) {
                    continue;
                }
                if (request != null) {
                    request.image.unref();
                }
                request = candidate;
                iterator.remove();
            }
        }
        if (request == null) {
            return;
        }
        Image image = request.image;
        float u0 = request.u0;
        float v0 = request.v0;
        float u1 = request.u1;
        float v1 = request.v1;
        int outWidth = request.outWidth;
        int outHeight = request.outHeight;
        float sigma = request.sigma;
        InteropSource input = null;
        try {
            // From here the request's image reference belongs to useSource, which drops it when
            // the cached source is reused.
            input = useSource(image);
            if (input == null) {
                if (!loggedSourceFailure) {
                    loggedSourceFailure = true;
                    LOGGER.warn("Backdrop blur disabled: cannot import the blur source");
                }
                return;
            }

            // Every successful beginRead is paired with the endRead in the finally block,
            // including on early returns.
            SceneInterop.beginRead(input);
            Pipeline current = usePipeline(gpu, outWidth, outHeight, sigma);
            SceneTextureRef blurSource = input;
            int blurWidth = input.width();
            int blurHeight = input.height();
            // For a region blur, crop the source to the region first, then blur the crop.
            boolean cropped = u0 > 0f || v0 > 0f || u1 < 1f || v1 < 1f
                    || blurWidth != outWidth || blurHeight != outHeight;
            if (cropped) {
                blurSource = current.crop.applyRef(gpu, input, blurWidth, blurHeight,
                        u0, v0, u1, v1, outWidth, outHeight);
                if (blurSource == null) {
                    return;
                }
                blurWidth = outWidth;
                blurHeight = outHeight;
            }

            // Without downscaleToSigma the result stays full-size and the hysteresis state in
            // blurScale is left untouched.
            int resultScale = request.downscaleToSigma ? scaleFor(sigma) : 1;
            SceneBlur.PendingBlur pendingBlur =
                    current.blur.prepare(gpu, blurWidth, blurHeight, sigma, resultScale);
            if (pendingBlur == null) {
                return;
            }
            if (!pendingBlur.apply(gpu, blurSource, blurWidth, blurHeight)) {
                return;
            }

            SceneGpuTexture result = pendingBlur.target();
            if (bloomComposite) {
                SceneGpuTexture bloom = current.ensureBloomTarget(gpu, blurWidth, blurHeight);
                // The bloom target is sized to the blur extent, not the possibly downscaled blur
                // target, so the composite resamples up to full size.
                if (bloom == null || !passBloom(gpu, pendingBlur.target(), bloom)) {
                    return;
                }
                result = bloom;
                resultScale = 1; // the composite is full-resolution, whatever the working scale
            }

            synchronized (requestLock) {
                // A discardPublished() since this request was taken makes the result stale, so it
                // is dropped rather than published.
                if (requestGeneration == generation) {
                    publishedScale = resultScale;
                    published.publish(result);
                }
            }
        } catch (Throwable failure) {
            // Any failure disables the slot for good: shutdown() unregisters it and retires its
            // GPU resources.
            LOGGER.error("Disabling backdrop blur after an error", failure);
            shutdown();
        } finally {
            if (input != null) {
                SceneInterop.endRead(input);
            }
        }
    }

    /**
     * Draws {@code source} into {@code target} with the lyric bloom composite pipeline.
     * Returns false when the draw fails.
     */
    private boolean passBloom(SceneGpuContext gpu, SceneTextureRef source,
                              SceneGpuTexture target) {
        try {
            gpu.draw(new SceneDraw(
                    target,
                    gpu.pipeline(ScenePipelineKey.SCENE_BLOOM_COMPOSITE, target.actualFormat()),
                    List.of(new SceneSamplerBinding("Sampler0", source)),
                    List.of(new SceneUniformBinding("MHBloom", BloomUniform.DEFAULT))));
            return true;
        } catch (RuntimeException failure) {
            LOGGER.debug("While running the lyric bloom composite", failure);
            return false;
        }
    }

    /**
     * Reuses the imported source when the same image comes again; otherwise imports the image
     * and retires the previously imported source.
     */
    @Nullable
    private InteropSource useSource(Image image) {
        // Reuse is keyed on image identity, so an equal but distinct image is imported again.
        if (source != null && sourceKey == image) {
            image.unref(); // drop the request's reference; the cached source is reused
            return source;
        }
        InteropSource wrapped = SceneInterop.importImage(image, InteropUsage.SAMPLE);
        if (wrapped == null) {
            return null;
        }
        InteropSource previous = source;
        source = wrapped;
        sourceKey = image;
        if (previous != null) {
            // The old source is retired, not closed here, matching how this class releases all
            // replaced GPU resources.
            SceneRetirement.retire(previous::close);
        }
        return wrapped;
    }

    /**
     * Picks the working downscale for {@code sigma} with hysteresis: the scale moves up at
     * 3 and 8 but only moves back down below 2.4 and 6, so a sigma hovering near a threshold
     * does not resize the target every frame.
     */
    private int scaleFor(float sigma) {
        // Examples: at scale 1, sigma 5 gives 2. At scale 2, sigma 2.8 stays 2 and 2.3 drops to 1.
        // At scale 4, sigma 7 stays 4, 5 gives 2 and 2.5 goes straight to 1, because the step down
        // from 4 uses 3 as its lower edge.
        int current = blurScale;
        int next;
        if (current <= 1) {
            next = sigma >= 8f ? 4 : sigma >= 3f ? 2 : 1;
        } else if (current == 2) {
            next = sigma >= 8f ? 4 : sigma < 2.4f ? 1 : 2;
        } else {
            next = sigma < 6f ? (sigma >= 3f ? 2 : 1) : 4;
        }
        blurScale = next;
        return next;
    }

    /**
     * A pipeline is reused only for the same extent and the same context; any change builds a new
     * one and retires the old.
     */
    private Pipeline usePipeline(SceneGpuContext gpu, int width, int height, float sigma) {
        Pipeline current = pipeline;
        if (current != null && current.width == width && current.height == height
                && current.gpu == gpu) {
            // The level follows sigma on every call, because sigma can change without the targets
            // being reallocated.
            current.level = SceneBlur.levelFor(width, height, sigma);
            return current;
        }
        Pipeline created = new Pipeline(
                gpu, width, height,
                SceneBlur.levelFor(width, height, sigma), blurFormat);
        pipeline = created;
        if (current != null) {
            SceneRetirement.retire(current::release);
        }
        return created;
    }

    private void releaseNow() {
        discardPending();
        // Resetting the hysteresis means the next downscaled request starts from scale 1.
        blurScale = 1;
        publishedScale = 1;
        InteropSource previousSource = source;
        source = null;
        sourceKey = null;
        if (previousSource != null) {
            SceneRetirement.retire(previousSource::close);
        }
        Pipeline previousPipeline = pipeline;
        pipeline = null;
        if (previousPipeline != null) {
            SceneRetirement.retire(previousPipeline::release);
        }
        // The published image is cleared before the published texture is released.
        published.publish(null);
        published.release();
    }

    /** Uniform block of the lyric bloom composite. */
    private static final class BloomUniform implements SceneUniform {
        private static final String UBO_NAME = "MHBloom";
        /**
         * Two std140 vec4s, 32 bytes; write() must put exactly these two in this order.
         */
        private static final int UBO_SIZE = Std140Sizes.calc().putVec4().putVec4().get();
        private static final BloomUniform DEFAULT = new BloomUniform();

        @Override public String getUBOName() { return UBO_NAME; }
        @Override public int getUBOSize() { return UBO_SIZE; }

        @Override public void write(Std140Writer writer) {
            writer.putVec4(0.3f, 0.8f, 0f, 0f);
            writer.putVec4(1f, 1f, 1f, 1f);
        }
    }

    /** Pending captured backdrop request. */
    private record Request(Image image, float u0, float v0, float u1, float v1,
                           int outWidth, int outHeight, float sigma, int batch,
                           boolean downscaleToSigma) {}

    private static final class Pipeline {
        final SceneGpuContext gpu;
        final int width;
        final int height;
        int level;
        final SceneBlur blur;
        final SceneBlurCrop crop;
        SceneGpuTexture bloomTarget;
        int bloomWidth;
        int bloomHeight;

        Pipeline(SceneGpuContext gpu, int width, int height, int level,
                 SceneTextureFormat blurFormat) {
            this.gpu = gpu;
            this.width = width;
            this.height = height;
            this.level = level;
            this.blur = new SceneBlur(blurFormat);
            this.crop = new SceneBlurCrop(blurFormat);
        }

        /**
         * RGBA8 composite target for {@link #passBloom} -- created lazily, recreated when the
         * output extent changes; the previous target is retired.
         */
        @Nullable
        SceneGpuTexture ensureBloomTarget(SceneGpuContext gpu, int width, int height) {
            // The bloom target is keyed on extent only. The context passed in is the one used to
            // retire and create it.
            if (bloomTarget != null && bloomWidth == width && bloomHeight == height) {
                return bloomTarget;
            }
            if (bloomTarget != null) {
                SceneRetirement.retire(gpu, bloomTarget);
                bloomTarget = null;
            }
            try {
                bloomTarget = gpu.createRenderTarget(
                        "MusicHud lyric bloom", width, height, SceneTextureFormat.RGBA8);
                bloomWidth = width;
                bloomHeight = height;
                return bloomTarget;
            } catch (RuntimeException failure) {
                LOGGER.debug("While creating the lyric bloom target", failure);
                // Zeroing the extent after a failed creation makes the next call try again instead
                // of matching a stale size.
                bloomWidth = 0;
                bloomHeight = 0;
                return null;
            }
        }

        void release() {
            blur.release();
            crop.release();
            if (bloomTarget != null) {
                SceneRetirement.retire(gpu, bloomTarget);
                bloomTarget = null;
            }
            bloomWidth = 0;
            bloomHeight = 0;
        }
    }

}
