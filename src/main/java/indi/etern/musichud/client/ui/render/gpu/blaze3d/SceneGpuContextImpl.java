/*
 * Owns the GPU resources the scene renderer creates on the render thread: render targets, meshes,
 * uniform storages and lazily built pipelines, all freed together by close. Each draw turns its
 * abstract target, pipeline, sampler bindings and uniform bindings into Blaze3D objects. It then
 * either hands them to the native pass renderer or records an indexed render pass itself. Uniform
 * storages written during a frame are remembered so that endFrame advances only those. Most public
 * methods go through assertOpen first, so they must run on the render thread and before close, and
 * a static generation counter decides which context may uninstall the interop backend.
 */
package indi.etern.musichud.client.ui.render.gpu.blaze3d;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.ui.render.RenderStats;
import indi.etern.musichud.client.ui.render.gpu.HudPanelBackdrop;
import indi.etern.musichud.client.ui.render.gpu.MinecraftBackgroundTexture;
import indi.etern.musichud.client.ui.render.gpu.SceneDraw;
import indi.etern.musichud.client.ui.render.gpu.SceneGpuContext;
import indi.etern.musichud.client.ui.render.gpu.SceneGpuTexture;
import indi.etern.musichud.client.ui.render.gpu.SceneIndexedDraw;
import indi.etern.musichud.client.ui.render.gpu.SceneMesh;
import indi.etern.musichud.client.ui.render.gpu.ScenePipelineKey;
import indi.etern.musichud.client.ui.render.gpu.SceneSamplerBinding;
import indi.etern.musichud.client.ui.render.gpu.SceneSampling;
import indi.etern.musichud.client.ui.render.gpu.SceneTextureFormat;
import indi.etern.musichud.client.ui.render.gpu.SceneUniformBinding;
import indi.etern.musichud.client.ui.render.interop.SceneInterop;
import indi.etern.musichud.client.ui.render.interop.SceneInteropBackends;
import indi.etern.musichud.client.ui.render.pipeline.ScenePipeline;
import indi.etern.musichud.client.ui.render.pipeline.SceneUniform;
import indi.etern.musichud.interfaces.ClientConfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DynamicGpuDataStorage;
import net.minecraft.client.renderer.DynamicGpuDataStorageMapped;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SceneGpuContextImpl implements SceneGpuContext {
    /**
     * Shared across all instances: each constructor increments it and keeps the new value, so the
     * most recently created context always holds the largest number.
     */
    private static int latestGeneration;

    private final SceneNativePassRenderer renderer;
    private final SceneTextureAllocator blazeAllocator;
    private final int maxTextureSize;

    private final boolean rgba16fTargets;
    /**
     * For example, the first context gets 1 and a second one gets 2; closing the first while the
     * second exists leaves the interop backend installed.
     */
    private final int generation = ++latestGeneration;
    private final Map<PipelineKey, ScenePipeline> pipelines = new HashMap<>();
    private final Map<UniformKey, DynamicGpuDataStorage<UniformAdapter>> uniformStorages = new HashMap<>();
    /**
     * Identity-based set of storages that received data since the last endFrame, so each one is
     * advanced at most once per frame.
     */
    private final Set<DynamicGpuDataStorage<UniformAdapter>> writtenStorages = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<SceneGpuTextureImpl> textures = new ArrayList<>();
    private final List<SceneGpuMeshImpl> meshes = new ArrayList<>();
    /**
     * Reused for every draw to avoid allocating maps; the map returned by samplers is overwritten
     * by the next draw, so it must be consumed before then.
     */
    private final Map<String, SceneNativePassRenderer.BoundTexture> samplerScratch = new HashMap<>();
    /**
     * Reused like samplerScratch; holds the uniform slices for the draw currently being issued.
     */
    private final Map<String, GpuBufferSlice> uniformScratch = new HashMap<>();
    /**
     * Backdrop work queued by deferBackdrop; emptied by runDeferredBackdrop or discarded by close.
     */
    private final List<Runnable> deferredBackdrops = new ArrayList<>();
    private boolean closed;

    /**
     * Must run on the render thread; reads the device texture size limit and half-float support
     * once, then installs an interop backend for this device in SceneInterop.
     */
    public SceneGpuContextImpl() {
        RenderSystem.assertOnRenderThread();
        GpuDevice device = RenderSystem.getDevice();
        this.renderer = new SceneNativePassRenderer(false);
        this.blazeAllocator = new BlazeTextureAllocator(device);
        this.maxTextureSize = device.getDeviceInfo().limits().maxTextureSize();
        this.rgba16fTargets = blazeAllocator.supportsHalfFloat();
        SceneInterop.install(SceneInteropBackends.create(device));
    }

    @Override
    public SceneGpuTexture createRenderTarget(String label, int width, int height, SceneTextureFormat format) {
        assertOpen();
        // Both sides must lie in 1..maxTextureSize; with a limit of 8192, 8192x1 passes while 0x10
        // or 8193x1 throws before anything is allocated.
        if (width < 1 || height < 1 || width > maxTextureSize || height > maxTextureSize) {
            throw new IllegalArgumentException("Invalid scene target size: " + width + "x" + height);
        }
        // Half-float storage only when the target asks for RGBA16F, the
        // device supports it and the config override is off.
        boolean halfFloat = format == SceneTextureFormat.RGBA16F
                && rgba16fTargets
                && !ClientConfig.getInstance().getForceRgba8Fallback();

        SceneTextureAllocator.SceneAllocatedTexture allocated;
        try {
            // A failed half-float allocation is retried below as an 8-bit target, while the
            // texture keeps the requested format value.
            allocated = blazeAllocator.allocate(label, width, height, halfFloat);
        } catch (RuntimeException | LinkageError failure) {
            // Retry without half-float storage; other failures propagate.
            if (halfFloat) {
                allocated = blazeAllocator.allocate(label, width, height, false);
            } else {
                throw failure;
            }
        }
        // Registered so close can free it and report its size to RenderStats if the caller never
        // releases it.
        SceneGpuTextureImpl texture = new SceneGpuTextureImpl(format, allocated, maxTextureSize);
        textures.add(texture);
        RenderStats.targetCreated(compactLabel(label), texture.byteSize());
        return texture;
    }

    @Override
    public SceneGpuTexture createNativeRenderTarget(String label, int width, int height, SceneTextureFormat format) {
        assertOpen();
        if (width < 1 || height < 1 || width > maxTextureSize || height > maxTextureSize) {
            throw new IllegalArgumentException("Invalid scene target size: " + width + "x" + height);
        }
        boolean halfFloat = format == SceneTextureFormat.RGBA16F
                && rgba16fTargets
                && !ClientConfig.getInstance().getForceRgba8Fallback();

        SceneTextureAllocator.SceneAllocatedTexture allocated;
        try {
            allocated = blazeAllocator.allocate(label, width, height, halfFloat);
        } catch (RuntimeException | LinkageError failure) {
            // Always retry once without half-float storage.
            allocated = blazeAllocator.allocate(label, width, height, false);
        }
        SceneGpuTextureImpl texture = new SceneGpuTextureImpl(format, allocated, maxTextureSize);
        textures.add(texture);
        RenderStats.targetCreated(compactLabel(label), texture.byteSize());
        return texture;
    }


    /**
     * Strips an optional "MusicHud " prefix, then at most one category prefix: "MusicHud cover
     * blurred" becomes "blurred", and "MusicHud canonical cover" becomes "canonical".
     */
    private static String compactLabel(String label) {
        String tag = label.startsWith("MusicHud ") ? label.substring("MusicHud ".length()) : label;
        if (tag.startsWith("cover ")) return tag.substring("cover ".length());
        if (tag.startsWith("scene ")) return tag.substring("scene ".length());
        if (tag.startsWith("procedural ")) return tag.substring("procedural ".length());
        if (tag.equals("canonical cover")) return "canonical";
        return tag;
    }

    @Override
    public ScenePipeline pipeline(ScenePipelineKey key, SceneTextureFormat targetFormat) {
        assertOpen();
        GpuFormat format = gpuFormat(targetFormat);
        // Cached per pipeline key and GPU format, so each combination is built once per context;
        // the same key used with RGBA8 and RGBA16F targets yields two separate pipelines.
        return pipelines.computeIfAbsent(new PipelineKey(key, format), ignored -> new VanillaScenePipeline(key.name(), createPipeline(key, format)));
    }

    /**
     * Any format other than RGBA16F maps to RGBA8_UNORM.
     */
    private static GpuFormat gpuFormat(SceneTextureFormat format) {
        return format == SceneTextureFormat.RGBA16F
                ? GpuFormat.RGBA16_FLOAT
                : GpuFormat.RGBA8_UNORM;
    }

    @Override
    public SceneMesh createMesh(String label, int vertexBytes, short[] indices) {
        assertOpen();
        // Tracked so close frees the mesh buffers if release is never called.
        SceneGpuMeshImpl mesh = new SceneGpuMeshImpl(label, vertexBytes, indices);
        meshes.add(mesh);
        return mesh;
    }

    @Override
    public void updateMesh(SceneMesh mesh, ByteBuffer vertices) {
        assertOpen();
        // Counted before update, which throws when the byte count differs from the mesh's fixed
        // vertexBytes.
        RenderStats.meshUploaded(vertices.remaining());
        requireMesh(mesh).update(vertices);
    }

    @Override
    public void draw(SceneDraw draw) {
        assertOpen();
        // Every draw and drawIndexed call counts as one pass in the stats.
        RenderStats.pass();
        SceneGpuTextureImpl target = requireTexture(draw.target());
        Map<String, SceneNativePassRenderer.BoundTexture> samplers = samplers(draw);
        Map<String, GpuBufferSlice> uniforms = uniforms(draw);
        // The renderer receives the scratch maps directly, so they hold this draw's bindings only
        // until the next draw call.
        renderer.draw(requirePipeline(draw.pipeline()), target.view(), samplers, uniforms);
    }

    @Override
    public void drawIndexed(SceneIndexedDraw draw) {
        assertOpen();
        RenderStats.pass();
        SceneGpuTextureImpl target = requireTexture(draw.draw().target());
        SceneGpuMeshImpl mesh = requireMesh(draw.mesh());
        Map<String, SceneNativePassRenderer.BoundTexture> samplers = samplers(draw.draw());
        Map<String, GpuBufferSlice> uniforms = uniforms(draw.draw());
        // Indexed draws record their own render pass on the target view; try-with-resources closes
        // the pass once the draw is recorded.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "MusicHud indexed draw",
                target.view(),
                Optional.empty()
        )) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(requirePipeline(draw.draw().pipeline())));
            GpuBuffer vertices = mesh.vertices();
            // Binds the whole vertex buffer the mesh last wrote in update.
            pass.setVertexBuffer(0, vertices.slice(0L, vertices.size()));
            // 16-bit indices match the short[] data the mesh uploaded.
            pass.setIndexBuffer(mesh.indices(), IndexType.SHORT);
            samplers.forEach((name, bound) -> pass.setUniform(name, bound.view(), bound.sampler()));
            uniforms.forEach(pass::setUniform);
            // One instance of every index, starting at index 0 with no vertex offset.
            pass.drawIndexed(mesh.indexCount(), 1, 0, 0, 0);
        }
    }

    @Override
    public void clear(SceneGpuTexture target, int argb) {
        assertOpen();
        requireTexture(target).clear(argb);
    }

    @Override
    public void release(SceneGpuTexture texture) {
        // Objects of other implementations are ignored. Stats are reduced only while the context
        // is open and the texture was still tracked, so a texture already counted by close is
        // never counted twice.
        if (texture instanceof SceneGpuTextureImpl impl) {
            if (!closed && textures.remove(impl)) {
                RenderStats.targetReleased(impl.byteSize());
            }
            impl.close();
        }
    }

    @Override
    public void release(SceneMesh mesh) {
        if (mesh instanceof SceneGpuMeshImpl impl) {
            // Foreign mesh types are ignored; closing an already closed mesh returns without
            // effect.
            meshes.remove(impl);
            impl.close();
        }
    }

    @Override
    public boolean passOutputMirrored() {
        return false;
    }

    @Override
    @Nullable
    public MainColorSource mainColorSource() {
        // Wraps the main render target's color view with its pixel size and the window GUI scale;
        // returns null while that target has no color view.
        assertOpen();
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
        GpuTextureView view = target.getColorTextureView();
        if (view == null) {
            return null;
        }
        Window window = minecraft.getWindow();
        int guiScale = window.getGuiScale();
        return new MainColorSource(SceneTextureAdapters.wrap(view), target.width, target.height, guiScale, false);
    }

    /**
     * NEAREST bindings get a nearest clamp sampler; every other sampling mode gets a linear clamp
     * single-level sampler.
     */
    private Map<String, SceneNativePassRenderer.BoundTexture> samplers(SceneDraw draw) {
        samplerScratch.clear();
        for (SceneSamplerBinding binding : draw.samplers()) {
            samplerScratch.put(binding.name(), new SceneNativePassRenderer.BoundTexture(
                    SceneTextureAdapters.view(binding.texture()),
                    binding.sampling() == SceneSampling.NEAREST
                            ? SceneSamplers.nearestClamp()
                            : SceneSamplers.linearClampSingleLevel()
            ));
        }
        return samplerScratch;
    }

    private Map<String, GpuBufferSlice> uniforms(SceneDraw draw) {
        uniformScratch.clear();
        // Slices are looked up by the draw's own pipeline, so identical uniform names in different
        // pipelines use separate storages.
        for (SceneUniformBinding binding : draw.uniforms()) {
            uniformScratch.put(binding.name(), uniformSlice(draw.pipeline(), binding.name(), binding.uniform()));
        }
        return uniformScratch;
    }

    /**
     * Each call writes the uniform's current data into a storage keyed by pipeline name, binding
     * name and UBO size, and returns the slice that holds it. A uniform whose size changes
     * therefore gets a new storage instead of reusing the old one.
     */
    private GpuBufferSlice uniformSlice(ScenePipeline pipeline, String name, SceneUniform uniform) {
        int size = uniform.getUBOSize();
        RenderStats.uniformUploaded(size);
        UniformKey key = new UniformKey(pipeline.name(), name, size);
        // The raw cast adapts the mapped storage to the UniformAdapter-typed map.
        DynamicGpuDataStorage<UniformAdapter> storage = uniformStorages.computeIfAbsent(key, ignored -> (DynamicGpuDataStorage) new DynamicGpuDataStorageMapped(
                "MusicHud GPU uniform " + name,
                size,
                128,
                256
        ));
        // Marked so endFrame advances this storage after the frame in which it was written.
        writtenStorages.add(storage);
        return storage.writeData(new UniformAdapter(uniform));
    }

    private RenderPipeline createPipeline(ScenePipelineKey key, GpuFormat format) {
        // Every ScenePipelineKey constant has a case. The sampler and uniform names given to each
        // layout are the names draws bind by through pass.setUniform, so binding names in
        // SceneDraw must match them.
        return switch (key) {
            case SCENE_CAPTURE -> renderer.pipeline("scene_capture", format)
                    .withBindGroupLayout(sampler("Sampler0"))
                    .withBindGroupLayout(uniform("MHCapture"))
                    .build();
            case SCENE_COPY -> renderer.pipeline("scene_copy", format).withBindGroupLayout(sampler("Sampler0")).build();
            case SCENE_BACKGROUND_BAKE -> renderer.pipeline("scene_background_bake", format)
                    .withBindGroupLayout(sampler("Sampler0"))
                    .withBindGroupLayout(uniform("MHBackgroundBake"))
                    .build();
            case SCENE_BLUR_DOWNSAMPLE -> blurPipeline("scene_blur_downsample", format);
            case SCENE_BLUR_GAUSSIAN -> blurPipeline("scene_blur_gaussian", format);
            case SCENE_BLUR_UPSAMPLE -> blurPipeline("scene_blur_upsample", format);
            case SCENE_BLUR_COPY -> blurPipeline("scene_blur_copy", format);
            case SCENE_BLUR_CROP -> renderer.pipeline("scene_blur_crop", format)
                    .withBindGroupLayout(sampler("Sampler0"))
                    .withBindGroupLayout(uniform("MHCrop"))
                    .build();
            case SCENE_BLOOM_COMPOSITE -> renderer.pipeline("scene_bloom_composite", format)
                    .withBindGroupLayout(sampler("Sampler0"))
                    .withBindGroupLayout(uniform("MHBloom"))
                    .build();
            case SCENE_COVER_RESOLVE -> renderer.pipeline("scene_cover_resolve", format)
                    .withBindGroupLayout(sampler("Sampler0"))
                    .withBindGroupLayout(uniform("MHCoverResolve"))
                    .build();
            // Built with the static mesh pipeline builder instead of the renderer's own builder
            // used by the other keys.
            case SCENE_COVER_WARP_PROCEDURAL -> SceneNativePassRenderer.meshPipeline("scene_cover_warp_procedural", format)
                    .withBindGroupLayout(sampler("Sampler0"))
                    .withBindGroupLayout(uniform("MHWarp"))
                    .build();
            case SCENE_COVER_LAYERS -> renderer.pipeline("scene_cover_layers", format)
                    .withBindGroupLayout(sampler("Sampler0"))
                    .withBindGroupLayout(uniform("MHCover"))
                    .build();
            // Overlay and blend are the only layouts with two samplers; overlay also takes two
            // uniform blocks.
            case SCENE_COVER_OVERLAY -> renderer.pipeline("scene_cover_overlay", format)
                    .withBindGroupLayout(sampler("Sampler0"))
                    .withBindGroupLayout(sampler("Sampler1"))
                    .withBindGroupLayout(uniform("MHOverlay"))
                    .withBindGroupLayout(uniform("MHBackgroundAdjust"))
                    .build();
            case SCENE_COVER_BLEND -> renderer.pipeline("scene_cover_blend", format)
                    .withBindGroupLayout(sampler("Sampler0"))
                    .withBindGroupLayout(sampler("Sampler1"))
                    .withBindGroupLayout(uniform("MHCoverBlend"))
                    .build();
            case SCENE_ARTWORK_DOWNSAMPLE -> renderer.pipeline("scene_artwork_downsample", format)
                    .withBindGroupLayout(sampler("Sampler0"))
                    .withBindGroupLayout(uniform("MHArtworkDownsample"))
                    .build();
        };
    }

    /**
     * All four blur stages share the Sampler0 plus MHBlur layout and differ only by fragment name.
     */
    private RenderPipeline blurPipeline(String fragment, GpuFormat format) {
        return renderer.pipeline(fragment, format)
                .withBindGroupLayout(sampler("Sampler0"))
                .withBindGroupLayout(uniform("MHBlur"))
                .build();
    }

    private static BindGroupLayout sampler(String name) {
        return BindGroupLayout.builder().withUniform(name, UniformType.COMBINED_IMAGE_SAMPLER).build();
    }

    private static BindGroupLayout uniform(String name) {
        return BindGroupLayout.builder().withUniform(name, UniformType.UNIFORM_BUFFER).build();
    }

    /**
     * Only pipelines created by this class carry a RenderPipeline; any other ScenePipeline throws.
     */
    private static RenderPipeline requirePipeline(ScenePipeline pipeline) {
        if (pipeline instanceof VanillaScenePipeline vanilla) {
            return vanilla.renderPipeline();
        }
        throw new IllegalArgumentException("Unsupported scene pipeline: " + pipeline.name());
    }

    /**
     * Only textures created by this class are accepted; anything else throws
     * IllegalArgumentException.
     */
    private static SceneGpuTextureImpl requireTexture(SceneGpuTexture texture) {
        if (texture instanceof SceneGpuTextureImpl impl) {
            return impl;
        }
        throw new IllegalArgumentException("Unsupported scene texture");
    }

    private static SceneGpuMeshImpl requireMesh(SceneMesh mesh) {
        if (mesh instanceof SceneGpuMeshImpl impl) {
            return impl;
        }
        throw new IllegalArgumentException("Unsupported scene mesh");
    }

    /**
     * Thread check comes first, so a call from the wrong thread fails that check even on a closed
     * context.
     */
    private void assertOpen() {
        RenderSystem.assertOnRenderThread();
        if (closed) {
            throw new IllegalStateException("Scene GPU context is closed");
        }
    }

    @Override
    public void close() {
        RenderSystem.assertOnRenderThread();
        if (closed) {
            return;
        }
        // Set before anything is freed, so later release calls skip the stats and the tracking
        // lists, and later endFrame calls do nothing.
        closed = true;
        // Drop pending backdrop work without running it.
        deferredBackdrops.clear();
        MinecraftBackgroundTexture.clear();
        HudPanelBackdrop.clear();

        // Each tracked texture is reported as released before it is closed, mirroring the count
        // added at creation.
        for (SceneGpuTextureImpl texture : new ArrayList<>(textures)) {
            RenderStats.targetReleased(texture.byteSize());
            texture.close();
        }
        textures.clear();

        for (SceneGpuMeshImpl mesh : new ArrayList<>(meshes)) {
            mesh.close();
        }
        meshes.clear();

        // Uniform storages are closed here and nowhere else; the context is their only owner.
        for (DynamicGpuDataStorage<UniformAdapter> storage : uniformStorages.values()) {
            storage.close();
        }
        uniformStorages.clear();
        writtenStorages.clear();
        // Cached pipelines are dropped; a pipeline instance obtained earlier is no longer in this
        // context's cache.
        pipelines.clear();
        renderer.close();
        // Only the most recently created context removes the interop backend.
        if (generation == latestGeneration) {
            SceneInterop.install(null);
        }
    }


    /**
     * Lets a SceneUniform be written into a storage buffer and adds the time its write took to the
     * uniform stats.
     */
    private record UniformAdapter(SceneUniform uniform) implements DynamicGpuDataStorage.DynamicGpuData {
        @Override
        public void write(@NotNull ByteBuffer byteBuffer) {
            long start = System.nanoTime();
            uniform.write(byteBuffer);
            RenderStats.addUniformNanos(System.nanoTime() - start);
        }
    }

    /**
     * Record equality on key and format makes HashMap lookups in pipelines find the same entry for
     * equal pairs.
     */
    private record PipelineKey(ScenePipelineKey key, GpuFormat format) {
    }

    /**
     * Equality on all three parts means a different size or pipeline name creates a separate
     * storage.
     */
    private record UniformKey(String pipeline, String name, int size) {
    }

    @Override
    public void deferBackdrop(@Nullable Runnable work) {
        assertOpen();
        if (work != null) {
            deferredBackdrops.add(work);
        }
    }

    @Override
    public void runDeferredBackdrop() {
        if (deferredBackdrops.isEmpty()) {
            return;
        }
        // The queue is copied and cleared before running, so a step that defers new work queues it
        // for the next call instead of changing the list being iterated.
        ArrayList<Runnable> work = new ArrayList<>(deferredBackdrops);
        deferredBackdrops.clear();
        for (Runnable step : work) {
            try {
                step.run();
            } catch (RuntimeException failure) {
                // A failing step is logged and the remaining steps still run.
                MusicHud.getLogger(SceneGpuContextImpl.class)
                        .debug("While composing a deferred backdrop", failure);
            }
        }
    }

    @Override
    public void endFrame() {
        if (closed) {
            return;
        }
        for (DynamicGpuDataStorage<UniformAdapter> storage : writtenStorages) {
            storage.endFrame();
        }
        writtenStorages.clear();
    }

    @Override
    public PrecompileResult precompilePipelines() {
        assertOpen();
        if (!shaderSourcesReady()) {
            return PrecompileResult.NOT_READY;
        }
        boolean allValid = true;
        for (ScenePipelineKey key : ScenePipelineKey.values()) {
            for (SceneTextureFormat targetFormat : SceneTextureFormat.values()) {
                // RGBA16F pipelines are skipped when the device lacks half-float targets.
                if (targetFormat == SceneTextureFormat.RGBA16F && !rgba16fTargets) {
                    continue;
                }
                GpuFormat format = gpuFormat(targetFormat);
                ScenePipeline pipeline = pipelines.computeIfAbsent(new PipelineKey(key, format),
                        ignored -> new VanillaScenePipeline(key.name(), createPipeline(key, format)));
                if (pipeline instanceof VanillaScenePipeline vanilla) {
                    try {
                        RenderSystem.getCompiledPipeline(vanilla.renderPipeline());
                    } catch (RuntimeException | LinkageError failure) {
                        // Only the pipeline that failed is logged; the eager pass
                        // continues compiling the rest.
                        MusicHud.getLogger(SceneGpuContextImpl.class)
                                .debug("While precompiling scene pipeline " + key, failure);
                        allValid = false;
                    }
                }
            }
        }
        return allValid ? PrecompileResult.DONE : PrecompileResult.FAILED;
    }

    /**
     * Shader sources count as ready once the shader manager exists and
     * lists at least one post effect.
     */
    private static boolean shaderSourcesReady() {
        // Guards against being called before the Minecraft instance exists.
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return false;
        }
        ShaderManager shaders = minecraft.getShaderManager();
        return shaders != null && shaders.getAvailablePostEffects().findAny().isPresent();
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("music_hud", path);
    }
}
