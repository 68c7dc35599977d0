/*
 * Draws the blurred, animated background behind a HUD or GUI panel. Each frame it resolves the
 * current cover art into a cover transition, then asks the frame resolver for a plan. On the fast
 * path it draws a procedurally animated "fluid" texture made from the cover. On the slow path it
 * schedules deferred work that captures the scene, blurs it, crops it, optionally blends fluid on
 * top, and copies the result into a deferred backdrop. When no fluid background can be built, a
 * translucent black layer is drawn instead. For the GUI target the result is baked into a
 * full-framebuffer render target and published through MinecraftBackgroundTexture rather than
 * submitted as a draw state. configure must supply data before render draws anything, and release
 * frees every GPU resource.
 */
package indi.etern.musichud.client.ui.hud.renderer;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.audio.SpectrumSnapshot;
import indi.etern.musichud.client.audio.StreamAudioPlayer;
import indi.etern.musichud.client.ui.hud.metadata.BackgroundData;
import indi.etern.musichud.client.ui.hud.metadata.DynamicStatusUniform;
import indi.etern.musichud.client.ui.hud.metadata.SceneRenderData;
import indi.etern.musichud.client.ui.hud.presentation.BackgroundState;
import indi.etern.musichud.client.ui.hud.presentation.TrackArtwork;
import indi.etern.musichud.client.ui.hud.presentation.TrackArtworkStore;
import indi.etern.musichud.client.ui.render.AudioReactiveScale;
import indi.etern.musichud.client.ui.render.RenderLayer;
import indi.etern.musichud.client.ui.render.RenderRuntime;
import indi.etern.musichud.client.ui.render.RenderStats;
import indi.etern.musichud.client.ui.render.SceneElementRenderState;
import indi.etern.musichud.client.ui.render.SceneRenderContext;
import indi.etern.musichud.client.ui.render.SceneStyle;
import indi.etern.musichud.client.ui.render.gpu.DeferredBackdrop;
import indi.etern.musichud.client.ui.render.gpu.MinecraftBackgroundTexture;
import indi.etern.musichud.client.ui.render.gpu.SceneBlur;
import indi.etern.musichud.client.ui.render.gpu.SceneBlurCrop;
import indi.etern.musichud.client.ui.render.gpu.SceneCapture;
import indi.etern.musichud.client.ui.render.gpu.SceneCoverLayers;
import indi.etern.musichud.client.ui.render.gpu.SceneCoverOverlay;
import indi.etern.musichud.client.ui.render.gpu.SceneCoverSource;
import indi.etern.musichud.client.ui.render.gpu.SceneCoverTransition;
import indi.etern.musichud.client.ui.render.gpu.SceneCoverWarpProcedural;
import indi.etern.musichud.client.ui.render.gpu.SceneDraw;
import indi.etern.musichud.client.ui.render.gpu.SceneGpuContext;
import indi.etern.musichud.client.ui.render.gpu.SceneGpuTexture;
import indi.etern.musichud.client.ui.render.gpu.ScenePipelineKey;
import indi.etern.musichud.client.ui.render.gpu.SceneRetirement;
import indi.etern.musichud.client.ui.render.gpu.SceneSamplerBinding;
import indi.etern.musichud.client.ui.render.gpu.SceneTextureFormat;
import indi.etern.musichud.client.ui.render.gpu.SceneUniformBinding;
import indi.etern.musichud.client.ui.render.gpu.blaze3d.BlazeSceneCoverSources;
import indi.etern.musichud.client.ui.render.interop.SceneInterop;
import indi.etern.musichud.client.ui.render.pipeline.SceneRenderPipelines;
import indi.etern.musichud.client.ui.render.pipeline.SceneTextureSetup;
import indi.etern.musichud.client.ui.render.pipeline.SceneUniform;
import indi.etern.musichud.client.ui.render.pipeline.Std140Sizes;
import indi.etern.musichud.client.ui.render.pipeline.Std140Writer;
import indi.etern.musichud.client.utils.ui.Transitionable;
import indi.etern.musichud.interfaces.ClientConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * As a TrackArtworkStore holder it reports, through holdsCover, whether its cover transition still
 * holds a given artwork's background image.
 */
public class BackgroundRenderer implements RenderLayer, TrackArtworkStore.Holder {
    /**
     * Alpha and opacity values at or below this threshold are treated as invisible.
     */
    private static final float EPSILON = 0.0001F;
    /**
     * Square roots of non-square numbers make the two sine terms in coverDriftX/Y have an
     * irrational frequency ratio, so their sum has no short common period and the drift does not
     * visibly repeat.
     */
    private static final float DRIFT_FREQ_X1 = (float) Math.sqrt(1.5);
    private static final float DRIFT_FREQ_X2 = (float) Math.sqrt(4.3);
    private static final float DRIFT_FREQ_Y1 = (float) Math.sqrt(2.7);
    private static final float DRIFT_FREQ_Y2 = (float) Math.sqrt(4.93);
    /**
     * Extra frequency factor for the third layer's orbit centre, so that centre drifts at a
     * different rate from the main centre.
     */
    private static final float ORBIT_DRIFT_FREQ_SCALE = (float) Math.sqrt(1.2);
    private static final ClientConfig CLIENT_CONFIG = ClientConfig.getInstance();
    private static final Logger LOGGER = MusicHud.getLogger(BackgroundRenderer.class);
    /**
     * Built from the same target and consulted for fluid opacity, override usage, and the
     * per-frame plan (path, blur radii, overlays).
     */
    private final BackgroundFrameResolver frameResolver;
    private final BackgroundTarget target;
    /**
     * Receives the slow-path output; reserve sizes it now and the deferred lambda copies into it
     * later.
     */
    private final DeferredBackdrop deferredBackdrop = new DeferredBackdrop();
    private final SceneCapture sceneCapture = new SceneCapture();
    /**
     * Scene-capture blur and fluid blur are separate instances, so each pass is prepared and
     * applied through its own SceneBlur.
     */
    private final SceneBlur backgroundBlur = new SceneBlur();
    private final SceneBlurCrop backgroundCrop = new SceneBlurCrop();
    private final SceneBlur fluidBlur = new SceneBlur();
    private final SceneCoverTransition sceneCoverTransition = new SceneCoverTransition();
    private final SceneCoverWarpProcedural sceneCoverWarpProcedural = new SceneCoverWarpProcedural();
    private final SceneCoverLayers sceneCoverLayers = new SceneCoverLayers();
    private final SceneCoverOverlay sceneCoverOverlay = new SceneCoverOverlay();
    /**
     * Stays null until configure is called; render returns immediately while it is null.
     */
    private SceneRenderData currentData;
    private final DynamicStatusUniform dynamicStatusUniform = DynamicStatusUniform.getInstance();

    // Frame-skip counter — released after 2 consecutive skipped frames
    private int skippedFrames;
    // Bake pool — GUI 背景 bake 到 `MinecraftBackgroundTexture`，尺寸与 main color 整幅一致。
    //
    // 轮转策略：
    //   - 尺寸和 GPU context 不变时原地复用同一张 bake target。
    //   - 尺寸变时旧的一张 push 进 `retiredBakes` 再按新尺寸创建；池长度超过 2 立刻 release 队首。
    //   - GPU context 换了时直接清空 `retiredBakes`。
    private SceneGpuTexture backgroundBake;
    /**
     * GPU context that created backgroundBake and every entry in retiredBakes; compared by
     * identity in bakeTarget and used for retirement in release.
     */
    private SceneGpuContext bakeOwner;
    /**
     * Size the current bake target was created for; a mismatch with the main colour source forces
     * a new target.
     */
    private int backgroundBakeWidth;
    private int backgroundBakeHeight;
    private final List<SceneGpuTexture> retiredBakes = new ArrayList<>();

    /**
     * The frame resolver is built from the same target, so path decisions and the GUI bake branch
     * agree on the target kind.
     */
    public BackgroundRenderer(BackgroundTarget target) {
        this.target = target;
        this.frameResolver = new BackgroundFrameResolver(target);
    }

    /**
     * The data is read on every render call, so a replacement takes effect on the next frame.
     */
    public void configure(SceneRenderData data) {
        currentData = data;
    }

    /**
     * Because bakeOwner becomes null, the next bakeTarget call starts a fresh pool. The procedural
     * warp is reset rather than released.
     */
    public void release() {
        // 先清 Blaze3D 侧的 `MinecraftBackgroundTexture` 引用，再释放各 GPU 资源。
        MinecraftBackgroundTexture.clear();
        // The bake targets are retired through the context that created them.
        SceneGpuContext owner = bakeOwner;
        // A null owner means no bake target was ever created since the last release, so there is
        // nothing to retire.
        if (owner != null) {
            if (backgroundBake != null) {
                SceneRetirement.retire(owner, backgroundBake);
            }
            retiredBakes.forEach(bake -> SceneRetirement.retire(owner, bake));
        }
        retiredBakes.clear();
        backgroundBake = null;
        bakeOwner = null;

        sceneCapture.release();
        backgroundBlur.release();
        backgroundCrop.release();
        fluidBlur.release();
        sceneCoverTransition.release();
        sceneCoverWarpProcedural.reset();
        sceneCoverLayers.release();
        sceneCoverOverlay.release();
        deferredBackdrop.release();
    }

    /**
     * Drops only the cover transition and the skip counter; bake targets, blur targets and the
     * backdrop remain allocated.
     */
    public void releaseCoverState() {
        sceneCoverTransition.release();
        skippedFrames = 0;
    }

    @Override
    public boolean holdsCover(TrackArtwork artwork) {
        // A null artwork is never held.
        return artwork != null && sceneCoverTransition.holds(artwork.background());
    }

    @Override
    public void render(SceneRenderContext context) {
        if (currentData == null) {
            return;
        }
        // The transition is handed to the dynamic status uniform every frame, even when the fluid
        // background fails and the solid fallback is drawn.
        Transitionable<BackgroundData> transition = currentData.getTransitionableBackground();
        dynamicStatusUniform.setTransitionable(transition);

        // A successful fluid background opens a new stratum so later layers draw above it. The
        // fallback opens its own stratum only when it actually submits something.
        if (renderFluidBackground(context, currentData.getHudStyle())) {
            context.nextStratum();
        } else {
            renderSolidFallback(context, currentData.getHudStyle());
        }
    }

    public boolean renderFluidBackground(SceneRenderContext context, SceneStyle style) {
        // Timing runs in finally so failed frames are counted in the offscreen statistics too.
        long t0 = System.nanoTime();
        try {
            // 注册本 renderer 为 cover 持有者。
            TrackArtworkStore.getInstance().addHolder(this);
            boolean result = buildFluidBackground(context, style);
            if (result) {
                skippedFrames = 0;
            } else if (++skippedFrames >= 2) {
                sceneCoverTransition.release();
            }
            return result;
        } finally {
            RenderStats.addOffscreenNanos(System.nanoTime() - t0);
        }
    }

    /**
     * Returns true when a background was submitted, baked, or scheduled for baking; false means
     * the caller draws the solid fallback.
     */
    private boolean buildFluidBackground(SceneRenderContext context, SceneStyle style) {
        if (style == null || style.getWidth() <= 0.0F || style.getHeight() <= 0.0F
                || style.getAlpha() <= EPSILON) {
            return false;
        }
        SceneGpuContext gpu;
        // A failing runtime lookup is treated as "no GPU available" and only logged at debug
        // level.
        try {
            gpu = RenderRuntime.getInstance().gpu();
        } catch (RuntimeException failure) {
            LOGGER.debug("Scene capture is unavailable", failure);
            return false;
        }
        SceneGpuContext.MainColorSource source = gpu.mainColorSource();
        if (source == null) {
            return false;
        }
        // The region is in framebuffer pixels, already scaled by the GUI scale.
        SceneCapture.Region region = captureRegion(context, style, source);
        if (region == null) {
            return false;
        }
        // Canvas size rounds up, so a 200.4-pixel-wide region gives a 201-pixel canvas.
        int canvasW = (int) Math.ceil(region.width());
        int canvasH = (int) Math.ceil(region.height());
        float time = MusicHud.getRunningMillis() / 1000.0F;
        float fluidOpacityConfig = frameResolver.fluidOpacityConfig();

        // 1) 封面 transition——计算一次，两条路径（快路径/慢路径）共用；无封面时保持 null。
        SceneGpuTexture cover = null;
        float masterFactor = 0F;
        // When fluid opacity is configured at or below EPSILON, no cover is resolved at all: cover
        // stays null and masterFactor stays 0.
        if (fluidOpacityConfig > EPSILON) {
            long tCover = System.nanoTime();
            ResolvedCover resolvedCover = resolveCoverImages();
            // resolveCoverImages returns null only when it fails; a result whose source is null
            // (no image) is still fed to the transition.
            if (resolvedCover != null) {
                SceneCoverTransition.Frame coverFrame = sceneCoverTransition.update(
                        gpu,
                        resolvedCover.source(),
                        resolvedCover.changedAtMillis(),
                        coverTargetLongEdge(region),
                        time);
                cover = coverFrame.cover();
                // The configured opacity is scaled by the transition's fade; for example, a config
                // of 0.8 with opacityScale 0.5 gives 0.4.
                masterFactor = fluidOpacityConfig * coverFrame.opacityScale();
            }
            // resolveCoverImages + transition 的耗时。
            RenderStats.phaseTransitionNanos(System.nanoTime() - tCover);
        }
        // per-layer opacity 固定为 1.0。
        float perLayerFinal = 1F;

        // 2) 路径决策 + 模糊半径参数。
        BackgroundFramePlan plan = frameResolver.plan(style, source, cover != null, masterFactor);
        boolean fluidWanted = plan.fluidWanted();

        SceneGpuTexture preparedFluidOnly;
        if (plan.path() == BackgroundFramePlan.Path.FLUID_ONLY) {
            // Fast path: the fluid texture is drawn on its own with colour adjustment on and no
            // black overlay.
            preparedFluidOnly = buildFluid(gpu, cover, region, canvasW, canvasH, time, perLayerFinal, plan.fluidBlurRadius());
            if (preparedFluidOnly != null) {
                float audioFluidScaleFinal = audioReactiveScaleTimed();
                long tSubmit = System.nanoTime();
                boolean ok = submitOrPublishBackground(
                        context, gpu, source, style, preparedFluidOnly, true, 0F, audioFluidScaleFinal);
                RenderStats.phaseSubmitNanos(System.nanoTime() - tSubmit);
                // If buildFluid returned null, control falls through to the slow path below
                // instead of giving up.
                return ok;
            }
            // fluid 构建失败，回退慢路径让场景采样接管。
        }

        // 3) 计算采样布局：按场景 blur 半径确定 capture 区域、裁剪与降阶倍数。
        CapturePlan capturePlan = capturePlan(region, source, plan.sceneBlurRadius());
        if (capturePlan == null) {
            return false;
        }
        int chosenDownscale = capturePlan.downscale();
        // Example: with a crop, a 301-pixel target at downscale 4 gives 76; without a crop, the
        // capture width is downscaled by SceneCapture.extent.
        int presentW = capturePlan.needsCrop()
                ? downscaled(capturePlan.targetWidth(), chosenDownscale)
                : SceneCapture.extent(capturePlan.captureRegion().width(), chosenDownscale);
        int presentH = capturePlan.needsCrop()
                ? downscaled(capturePlan.targetHeight(), chosenDownscale)
                : SceneCapture.extent(capturePlan.captureRegion().height(), chosenDownscale);

        // 4) 预留 deferred backdrop 目标，尺寸与最终输出一致。
        SceneGpuTexture output = deferredBackdrop.reserve(gpu, presentW, presentH);
        if (output == null) {
            return false;
        }

        // 5) 延迟执行 slow path：capture → blur → crop，需要时叠加 fluid，再拷进 deferred backdrop。
        int sceneBlurRadius = plan.sceneBlurRadius();
        // The copy exists because cover is assigned twice and so cannot be captured by the lambda
        // directly.
        SceneGpuTexture deferredCover = cover;
        // When fluid is blended, the black overlay is passed to the overlay blend inside the
        // lambda, so the final draw receives 0 and the overlay is applied once.
        float poolSlowBlackOverlay = fluidWanted ? 0F : plan.samplingBlackOverlay();
        boolean poolBakeMode = target == BackgroundTarget.GUI;
        // Everything inside runs when the GPU context executes deferred backdrops, not at this
        // point. An early return skips both the copy and the GUI bake for that frame.
        gpu.deferBackdrop(() -> {
            SceneGpuTexture sampled = sampleScene(gpu, source, capturePlan, sceneBlurRadius, chosenDownscale);
            if (sampled == null) {
                return;
            }
            SceneGpuTexture slowResult = sampled;
            // 需要 fluid 时叠加到采样结果上。
            if (fluidWanted) {
                SceneGpuTexture fluid = buildFluid(gpu, deferredCover, region, canvasW, canvasH, time, perLayerFinal,
                        plan.fluidBlurRadius());
                if (fluid != null) {
                    // The blended result replaces the sample only when the blend succeeds;
                    // otherwise the plain scene sample is used.
                    SceneGpuTexture blended = sceneCoverOverlay.apply(
                            gpu, sampled, fluid, plan.masterOpacity(), plan.samplingBlackOverlay(), backgroundAdjustUniform(false, 0F, 0F), audioReactiveScaleTimed());
                    if (blended != null) {
                        slowResult = blended;
                    }
                }
            }
            deferredBackdrop.copy(gpu, slowResult);
            // For the GUI target the bake happens here, after the backdrop has been filled. Colour
            // adjustment is off and the fluid scale is 1.
            if (poolBakeMode) {
                bakeForLayer(gpu, source, style, output, false, poolSlowBlackOverlay, 1F);
            }
        });
        // GUI frames report success once the deferred work is scheduled, so skippedFrames resets
        // even if that work later fails.
        if (poolBakeMode) {
            return true;
        }
        long tSubmit = System.nanoTime();
        // Non-GUI targets submit the reserved backdrop now; its pixels come from the deferred
        // copy.
        boolean ok = submitOrPublishBackground(
                context, gpu, source, style, output, false, poolSlowBlackOverlay, 1F);
        RenderStats.phaseSubmitNanos(System.nanoTime() - tSubmit);
        return ok;
    }

    @Nullable
    private SceneGpuTexture sampleScene(
            SceneGpuContext gpu,
            SceneGpuContext.MainColorSource source,
            CapturePlan capturePlan,
            int sceneBlurRadius,
            int downscale) {
        // 场景采样侧：capture raw → 场景 blur → 场景 crop。
        long tCapture = System.nanoTime();
        // Capture runs at the chosen downscale, so later steps work on the reduced resolution.
        SceneGpuTexture sampledRaw = sceneCapture.capture(
                gpu, source, capturePlan.captureRegion(), downscale);
        RenderStats.phaseCaptureNanos(System.nanoTime() - tCapture);
        if (sampledRaw == null) {
            return null;
        }
        SceneGpuTexture sampled = sampledRaw;
        if (sceneBlurRadius > 0) {
            long tSceneBlur = System.nanoTime();
            // sigma 按 downscale 换算到降阶后的采样分辨率。
            SceneBlur.PendingBlur pending = backgroundBlur.prepare(
                    gpu, sampledRaw.width(), sampledRaw.height(),
                    sceneBlurRadius / (3.0F * downscale));
            // If the blur cannot be prepared or applied, the unblurred capture continues to the
            // crop.
            if (pending != null && pending.apply(gpu, sampledRaw)) {
                sampled = pending.target();
            }
            RenderStats.phaseSceneBlurNanos(System.nanoTime() - tSceneBlur);
        }
        // The crop cuts the padding back off, leaving only the HUD rectangle at the downscaled
        // target size.
        if (capturePlan.needsCrop()) {
            SceneGpuTexture cropped = backgroundCrop.apply(
                    gpu,
                    sampled,
                    capturePlan.u0(),
                    capturePlan.v0(),
                    capturePlan.u1(),
                    capturePlan.v1(),
                    downscaled(capturePlan.targetWidth(), downscale),
                    downscaled(capturePlan.targetHeight(), downscale));
            // A failed crop aborts the whole sample, because the uncropped texture would include
            // the padding.
            if (cropped == null) {
                return null;
            }
            sampled = cropped;
        }
        return sampled;
    }

    /**
     * Wraps the spectrum lookup so its cost is recorded under the audio phase, including when it
     * fails.
     */
    private static float audioReactiveScaleTimed() {
        long t0 = System.nanoTime();
        try {
            return audioReactiveScale();
        } finally {
            RenderStats.phaseAudioNanos(System.nanoTime() - t0);
        }
    }

    /**
     * Chains cover layers, an optional blur and the procedural warp. It returns null only when the
     * layer pass fails; a failed blur or warp falls back to the previous texture.
     */
    private SceneGpuTexture buildFluid(
            SceneGpuContext gpu,
            SceneGpuTexture cover,
            SceneCapture.Region region,
            int canvasW,
            int canvasH,
            float time,
            float perLayerFinal,
            int fluidBlurRadius) {
        long tLayers = System.nanoTime();
        // createCoverUniform reads the cover's size, so this path requires a non-null cover.
        SceneCoverLayers.CoverUniform uniform = createCoverUniform(region, time, cover, perLayerFinal);
        SceneGpuTexture fluidBase = sceneCoverLayers.apply(gpu, cover, uniform, canvasW, canvasH);
        RenderStats.phaseLayersNanos(System.nanoTime() - tLayers);
        if (fluidBase == null) {
            return null;
        }
        SceneGpuTexture fluid = fluidBase;
        if (fluidBlurRadius > 0) {
            long tFluidBlur = System.nanoTime();
            // The canvas long edge, at least 1, is the reference the blur radius is scaled
            // against.
            fluid = blurTexture(fluidBlur, gpu, fluidBase, fluidBlurRadius,
                    Math.max(1, Math.max(canvasW, canvasH)));
            RenderStats.phaseBlurNanos(System.nanoTime() - tFluidBlur);
        }
        long tWarp = System.nanoTime();
        SceneGpuTexture warped = sceneCoverWarpProcedural.apply(gpu, fluid, time);
        RenderStats.phaseWarpNanos(System.nanoTime() - tWarp);
        return warped != null ? warped : fluid;
    }

    /**
     * 以 canvasLong 为基准模糊任意纹理：sigma 按 source 长边与 canvas 长边之比缩放，
     * 失败时原样返回 source。
     */
    private static SceneGpuTexture blurTexture(
            SceneBlur blur,
            SceneGpuContext gpu,
            SceneGpuTexture source,
            int radius,
            int canvasLong) {
        // Example: a 160-pixel source on a 640-pixel canvas with radius 30 gives scale 0.25 and
        // sigma 10 × 0.25 = 2.5.
        int sourceLong = Math.max(source.width(), source.height());
        float scale = (float) sourceLong / Math.max(1, canvasLong);
        // radius 视为 3σ，再按 source/canvas 比例缩放。
        float sigma = radius / 3.0f * scale;
        long tAlloc = System.nanoTime();
        SceneBlur.PendingBlur pending = blur.prepare(gpu, source.width(), source.height(), sigma);
        RenderStats.phaseBlurAllocNanos(System.nanoTime() - tAlloc);
        // Allocation failure and pass failure both return the unblurred source, so callers always
        // receive a usable texture.
        if (pending == null) {
            return source;
        }
        long tPass = System.nanoTime();
        boolean ok = pending.apply(gpu, source);
        RenderStats.phaseBlurPassNanos(System.nanoTime() - tPass);
        return ok ? pending.target() : source;
    }

    private static float audioReactiveScale() {
        // 音频侧故障不该中断背景渲染：打 debug 日志后退化为不缩放（1.0F）。
        try {
            // Any failure while reading the spectrum or computing the scale yields 1.0, which
            // leaves the fluid unscaled.
            SpectrumSnapshot spectrum = StreamAudioPlayer.getInstance().getSpectrum();
            return AudioReactiveScale.compute(spectrum, 0.5D, 2.0D / 3.0D, 0.33D);
        } catch (RuntimeException failure) {
            LOGGER.debug("While reading the audio spectrum", failure);
            return 1.0F;
        }
    }

    /**
     * Submits the texture as the only sampler of the fluid pipeline, with the fixed tone
     * parameters plus the caller's flags.
     */
    private void submitFluidBackground(
            SceneRenderContext context,
            SceneStyle style,
            SceneGpuTexture texture,
            boolean applyColorAdjust,
            float blackOverlay,
            float fluidScale) {
        context.submit(this, new SceneElementRenderState(
                SceneRenderPipelines.FLUID_BACKGROUND,
                SceneTextureSetup.single(texture),
                context.currentPose(),
                style,
                style,
                backgroundAdjustUniform(applyColorAdjust, blackOverlay, fluidScale)));
    }

    /**
     * GUI target 走 bake 路径：bake 任一步骤失败直接返回 false；其它 target 直接提交 draw state。
     */
    private boolean submitOrPublishBackground(
            SceneRenderContext context,
            SceneGpuContext gpu,
            SceneGpuContext.MainColorSource source,
            SceneStyle style,
            SceneGpuTexture texture,
            boolean applyColorAdjust,
            float blackOverlay,
            float fluidScale) {
        // Only the GUI target bakes; its result comes from whether the bake succeeds. Every other
        // target submits a draw state and always reports success.
        if (target == BackgroundTarget.GUI) {
            return bakeForLayer(gpu, source, style, texture, applyColorAdjust, blackOverlay, fluidScale);
        }
        submitFluidBackground(context, style, texture, applyColorAdjust, blackOverlay, fluidScale);
        return true;
    }

    /**
     * 把当帧背景按 `MainColorSource` 全分辨率 bake 到 `backgroundBake`，走
     * {@code ScenePipelineKey.SCENE_BACKGROUND_BAKE}，成功后 publish 到 `MinecraftBackgroundTexture`。
     */
    private boolean bakeForLayer(
            SceneGpuContext gpu,
            SceneGpuContext.MainColorSource source,
            SceneStyle style,
            SceneGpuTexture texture,
            boolean applyColorAdjust,
            float blackOverlay,
            float fluidScale) {
        // The bake covers the whole main colour buffer, not just the HUD region, matching the
        // published background texture.
        int width = source.width();
        int height = source.height();
        if (width <= 0 || height <= 0) {
            return false;
        }
        SceneGpuTexture baked = bakeTarget(gpu, width, height);
        // The target is created or reused before the export capability is checked, so it stays in
        // the pool even when export is unavailable.
        if (baked == null || !SceneInterop.capabilities().canExport()) {
            return false;
        }
        // The corner radius is converted from GUI units to pixels using the GUI scale. The five
        // constant tone values match those in backgroundAdjustUniform.
        BackgroundBakeUniform uniform = new BackgroundBakeUniform(
                width,
                height,
                style.getRadius() * source.guiScale(),
                style.calcAbsoluteAlpha(),
                2.0F,
                0.3F,
                0.0F,
                0.75F,
                0.65F,
                applyColorAdjust,
                blackOverlay,
                fluidScale);
        try {
            gpu.draw(new SceneDraw(
                    baked,
                    gpu.pipeline(ScenePipelineKey.SCENE_BACKGROUND_BAKE, baked.actualFormat()),
                    List.of(new SceneSamplerBinding("Sampler0", texture)),
                    List.of(new SceneUniformBinding(BackgroundBakeUniform.UBO_NAME, uniform))));
        } catch (RuntimeException failure) {
            LOGGER.debug("While baking the GUI background for the ModernUI layer", failure);
            return false;
        }
        // Publishing happens only after a successful draw, so a failed frame leaves the previously
        // published texture in place.
        MinecraftBackgroundTexture.publish(baked);
        return true;
    }

    /**
     * 取得或创建 bake target：同一 GPU context 且尺寸不变时原地复用，否则按新尺寸重建。
     */
    private SceneGpuTexture bakeTarget(SceneGpuContext gpu, int width, int height) {
        // Reuse requires the same context instance and exactly the same width and height.
        if (backgroundBake != null && bakeOwner == gpu
                && backgroundBakeWidth == width && backgroundBakeHeight == height) {
            return backgroundBake;
        }
        // Example of a resize within one context: after the third resize the list holds three old
        // targets, the oldest is released, and two remain.
        if (backgroundBake != null && bakeOwner == gpu) {
            retiredBakes.add(backgroundBake);
            if (retiredBakes.size() > 2) {
                gpu.release(retiredBakes.removeFirst());
            }
        } else if (bakeOwner != null && bakeOwner != gpu) {
            retiredBakes.clear();
        }
        // Owner and size are recorded before creation. After a failed creation, backgroundBake is
        // null with a matching owner, so the next call skips every pool branch and tries to create
        // the target again.
        backgroundBake = null;
        bakeOwner = gpu;
        backgroundBakeWidth = width;
        backgroundBakeHeight = height;
        try {
            backgroundBake = gpu.createNativeRenderTarget(
                    "MusicHud GUI background bake", width, height, SceneTextureFormat.RGBA8);
            return backgroundBake;
        } catch (RuntimeException failure) {
            LOGGER.debug("While creating the GUI background bake target", failure);
            backgroundBake = null;
            return null;
        }
    }

    /**
     * Bake shader uniform layout：尺寸/圆角/alpha、色调调整参数、黑色叠加与 fluid 缩放。
     */
    private record BackgroundBakeUniform(
            float width,
            float height,
            float radius,
            float alpha,
            float saturation,
            float highlightDarkening,
            float highlightKnee,
            float highlightFull,
            float overallBrightness,
            boolean applyColorAdjust,
            float blackOverlay,
            float fluidScale) implements SceneUniform {
        private static final String UBO_NAME = "MHBackgroundBake";
        /**
         * Three std140 vec4 slots of 16 bytes each give 48 bytes.
         */
        private static final int UBO_SIZE = Std140Sizes.calc().putVec4().putVec4().putVec4().get();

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
            writer.putVec4(width, height, radius, alpha);
            writer.putVec4(saturation, highlightDarkening, highlightKnee, highlightFull);
            // The boolean is encoded as 1.0 or 0.0 because the block holds only floats.
            writer.putVec4(overallBrightness, applyColorAdjust ? 1.0F : 0.0F, blackOverlay, fluidScale);
        }
    }

    /**
     * 以固定的色调调整参数构造 `BackgroundAdjustUniform`。
     */
    private static BackgroundAdjustUniform backgroundAdjustUniform(boolean applyColorAdjust, float blackOverlay, float fluidScale) {
        return new BackgroundAdjustUniform(
                2.0F,
                0.3F,
                0.0F,
                0.75F,
                0.65F,
                applyColorAdjust,
                blackOverlay,
                fluidScale);
    }

    /**
     * 背景色调调整 uniform：饱和度、高光压暗、整体亮度、黑色叠加与缩放参数。
     */
    private record BackgroundAdjustUniform(
            float saturation,
            float highlightDarkening,
            float highlightKnee,
            float highlightFull,
            float overallBrightness,
            boolean applyColorAdjust,
            float blackOverlay,
            float fluidScale) implements SceneUniform {
        private static final String UBO_NAME = "MHBackgroundAdjust";
        private static final int UBO_SIZE = Std140Sizes.calc().putVec4().putVec4().get();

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
            writer.putVec4(saturation, highlightDarkening, highlightKnee, highlightFull);
            writer.putVec4(overallBrightness, applyColorAdjust ? 1.0F : 0.0F, blackOverlay, fluidScale);
        }
    }

    /**
     * Builds the animated layer parameters. The main centre drifts with amplitudes 0.25 and 0.15,
     * and the third layer circles a slower-drifting centre at radius 1. The rotation speed is 12
     * degrees per second, about 0.2094 rad/s.
     */
    private static SceneCoverLayers.CoverUniform createCoverUniform(
            SceneCapture.Region region,
            float time,
            SceneGpuTexture cover,
            float visibility) {
        float rotationSpeed = (float) Math.toRadians(12.0D);
        float driftSpeed = 0.5F;
        // Example at time 0: 0.25 × (0.65 × sin 0.7 + 0.35 × sin 2.1) ≈ 0.25 × 0.7208 ≈ 0.180.
        float centerX = coverDriftX(0.250F, time, rotationSpeed, driftSpeed, 1.0F);
        float centerY = coverDriftY(0.150F, time, rotationSpeed, driftSpeed, 1.0F);
        float orbitAngle = rotationSpeed * SceneCoverLayers.THIRD_LAYER_ORBIT_SPEED_RATIO * time;
        float orbitRadius = 1.000F;
        float orbitCenterX = coverDriftX(0.100F, time, rotationSpeed, driftSpeed, ORBIT_DRIFT_FREQ_SCALE);
        float orbitCenterY = coverDriftY(0.050F, time, rotationSpeed, driftSpeed, ORBIT_DRIFT_FREQ_SCALE);
        // The third layer's position is the orbit centre plus a unit-radius point at the current
        // orbit angle.
        float third0X = orbitCenterX + (float) Math.cos(orbitAngle) * orbitRadius;
        float third0Y = orbitCenterY + (float) Math.sin(orbitAngle) * orbitRadius;
        // The region's aspect ratio and the cover size are passed so the layers can be fitted to
        // the canvas.
        return SceneCoverLayers.CoverUniform.create(
                rotationSpeed,
                visibility,
                time,
                centerX,
                centerY,
                third0X,
                third0Y,
                region.width() / region.height(),
                cover.width(),
                cover.height());
    }

    /**
     * Targets half the short edge, clamped to 64–320: a 900×500 region gives 250, a 100-pixel
     * short edge gives 64, and 1000 gives 320.
     */
    private static int coverTargetLongEdge(SceneCapture.Region region) {
        float shortEdge = Math.min(region.width(), region.height());
        return Math.clamp((int) Math.ceil(shortEdge * 0.500F), 64, 320);
    }

    /**
     * The weights 0.65 and 0.35 add up to 1, so the result never exceeds the amplitude in
     * magnitude; the phase offsets separate the X curve from the Y curve.
     */
    private static float coverDriftX(float amplitude, float time, float rotationSpeed, float driftSpeed, float freqScale) {
        float t = time * rotationSpeed * driftSpeed * freqScale;
        return amplitude * (0.650F * (float) Math.sin(t * DRIFT_FREQ_X1 + 0.700F)
                + 0.350F * (float) Math.sin(t * DRIFT_FREQ_X2 + 2.100F));
    }

    private static float coverDriftY(float amplitude, float time, float rotationSpeed, float driftSpeed, float freqScale) {
        float t = time * rotationSpeed * driftSpeed * freqScale;
        return amplitude * (0.650F * (float) Math.sin(t * DRIFT_FREQ_Y1 + 1.900F)
                + 0.350F * (float) Math.sin(t * DRIFT_FREQ_Y2 + 4.300F));
    }

    /**
     * An override image takes priority when overrides are in use. An override without an image
     * falls through to the mixed transition. Null is returned only on failure.
     */
    @Nullable
    private ResolvedCover resolveCoverImages() {
        try {
            BackgroundState backgroundState = BackgroundState.getInstance();
            if (frameResolver.usesOverrides()) {
                BackgroundData override = backgroundState.getOverrides().getTop();
                if (hasImage(override)) {
                    return new ResolvedCover(
                            BlazeSceneCoverSources.of(override.image()),
                            backgroundState.getEffectiveBackgroundChangeTimeMillis());
                }
            }
            // The mixed transition value is used even when it has no image; the source is then
            // null while the change time is still reported.
            Transitionable<BackgroundData> transition = backgroundState.getTransition();
            BackgroundData mixed = transition.getMixed();
            // cover 变化时刻：使用 overrides 时取 effective 时刻，否则取 base 的时刻。
            long changedAt = frameResolver.usesOverrides()
                    ? backgroundState.getEffectiveBackgroundChangeTimeMillis()
                    : backgroundState.getBaseEffectiveChangeTimeMillis();
            return new ResolvedCover(
                    hasImage(mixed) ? BlazeSceneCoverSources.of(mixed.image()) : null,
                    changedAt);
        } catch (RuntimeException failure) {
            LOGGER.debug("While resolving the background cover image", failure);
            return null;
        }
    }

    /**
     * An image counts as present when either its current or its original form is non-null.
     */
    private static boolean hasImage(@Nullable BackgroundData data) {
        return data != null && data.image() != null
                && (data.image().current != null || data.image().original != null);
    }

    /**
     * Converts the style's centred GUI-space box into framebuffer pixels. Example: centre (100,
     * 50), size 80×40, scale 2 gives left 120, top 60, size 160×80.
     */
    @Nullable
    private static SceneCapture.Region captureRegion(
            SceneRenderContext context,
            SceneStyle style,
            SceneGpuContext.MainColorSource source) {
        SceneStyle.AbsolutePosition centerPosition = style.calcAbsoluteCenterPosition(context);
        float guiScale = source.guiScale();
        float width = style.getWidth() * guiScale;
        float height = style.getHeight() * guiScale;
        // A zero or negative GUI scale produces a non-positive size here and ends the frame.
        if (width <= 0.0F || height <= 0.0F) {
            return null;
        }
        float left = (centerPosition.x() - style.getWidth() / 2.0F) * guiScale;
        float top = (centerPosition.y() - style.getHeight() / 2.0F) * guiScale;
        return new SceneCapture.Region(left, top, width, height);
    }

    /**
     * Pads the HUD rectangle by blurRadius + 2 so the blur can read beyond its edges, then clamps
     * to the buffer. Example: left 10, width 100, radius 20 gives padding 22, captureLeft 0 and
     * captureRight 132, so u0 ≈ 0.076 and u1 ≈ 0.833.
     */
    @Nullable
    private static CapturePlan capturePlan(SceneCapture.Region hudRegion, SceneGpuContext.MainColorSource source, int blurRadius) {
        if (hudRegion == null) {
            return null;
        }
        float padding = blurRadius > 0 ? blurRadius + 2.0F : 0.0F;
        float hudLeft = hudRegion.left();
        float hudTop = hudRegion.top();
        float hudRight = hudLeft + hudRegion.width();
        float hudBottom = hudTop + hudRegion.height();
        float captureLeft = Math.max(0.0F, hudLeft - padding);
        float captureTop = Math.max(0.0F, hudTop - padding);
        float captureRight = Math.min(source.width(), hudRight + padding);
        float captureBottom = Math.min(source.height(), hudBottom + padding);
        // A capture area narrower or shorter than one pixel after clamping makes the frame fail.
        if (captureRight - captureLeft < 1.0F || captureBottom - captureTop < 1.0F) {
            return null;
        }
        SceneCapture.Region captureRegion = new SceneCapture.Region(
                captureLeft,
                captureTop,
                captureRight - captureLeft,
                captureBottom - captureTop);
        float u0 = (hudLeft - captureLeft) / captureRegion.width();
        float v0 = (hudTop - captureTop) / captureRegion.height();
        float u1 = (hudRight - captureLeft) / captureRegion.width();
        float v1 = (hudBottom - captureTop) / captureRegion.height();
        int targetWidth = Math.max(1, (int) Math.ceil(hudRegion.width()));
        int targetHeight = Math.max(1, (int) Math.ceil(hudRegion.height()));
        // A crop is needed whenever padding or clamping moved any edge by more than 0.01 pixels;
        // with radius 0 and the HUD fully on screen, no crop is made.
        boolean needsCrop = Math.abs(captureRegion.width() - hudRegion.width()) > 0.01F
                || Math.abs(captureRegion.height() - hudRegion.height()) > 0.01F
                || Math.abs(captureLeft - hudLeft) > 0.01F
                || Math.abs(captureTop - hudTop) > 0.01F;
        return new CapturePlan(
                captureRegion,
                u0,
                v0,
                u1,
                v1,
                targetWidth,
                targetHeight,
                needsCrop,
                captureDownscale(blurRadius));
    }

    /**
     * 按 blur 半径反推 capture 的降阶因子：取 {@code blurRadius / 9}（至少为 1），
     * 选不超过它的最大档位（1、2、4、8、16）。
     */
    private static int captureDownscale(int blurRadius) {
        // Examples: radius 40 gives 4 and downscale 4; radius 20 gives 2; radius 8 gives 0, raised
        // to 1.
        int affordable = Math.max(1, blurRadius / 9);
        if (affordable >= 16) {
            return 16;
        }
        if (affordable >= 8) {
            return 8;
        }
        if (affordable >= 4) {
            return 4;
        }
        if (affordable >= 2) {
            return 2;
        }
        return 1;
    }

    private static int downscaled(int pixels, int downscale) {
        // Ceiling division with a minimum of 1: 301 at downscale 4 gives 76, and 0 gives 1.
        return Math.max(1, (pixels + downscale - 1) / downscale);
    }

    /**
     * Draws only when the style is visible and the configured black overlay is above EPSILON; in
     * either other case nothing is submitted and no new stratum is opened.
     */
    private void renderSolidFallback(SceneRenderContext context, SceneStyle style) {
        if (style == null || style.getAlpha() <= EPSILON) {
            return;
        }
        float blackOverlay = (float) CLIENT_CONFIG.getHudBackgroundSamplingBlackOverlay();
        if (blackOverlay <= EPSILON) {
            return;
        }
        // fluid 背景不可用时，按配置的黑色叠加强度画一层纯黑衬底。
        context.submit(this, new SceneElementRenderState(
                SceneRenderPipelines.SOLID_BACKGROUND,
                SceneTextureSetup.NONE,
                context.currentPose(),
                style,
                style,
                new SolidBackgroundUniform(0.0F, 0.0F, 0.0F, blackOverlay)));
        context.nextStratum();
    }

    /**
     * A single RGBA vec4 of 16 bytes; the fallback always uses black with the configured overlay
     * as alpha.
     */
    private record SolidBackgroundUniform(float red, float green, float blue, float alpha) implements SceneUniform {
        private static final String UBO_NAME = "MHSolidColor";
        private static final int UBO_SIZE =
                Std140Sizes.calc().putVec4().get();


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
            writer.putVec4(red, green, blue, alpha);
        }
    }


    /**
     * source is null when no image was found; changedAtMillis lets the cover transition detect
     * when the cover changed.
     */
    private record ResolvedCover(SceneCoverSource source, long changedAtMillis) {}

    /**
     * u0–v1 locate the HUD rectangle inside the capture region as fractions from 0 to 1;
     * targetWidth and targetHeight are the HUD size in pixels before downscaling.
     */
    private record CapturePlan(
            SceneCapture.Region captureRegion,
            float u0,
            float v0,
            float u1,
            float v1,
            int targetWidth,
            int targetHeight,
            boolean needsCrop,
            int downscale) {}
}
