// Stand-in for Blaze3D's RenderSystem: the render thread, the stand-in GPU device, its sampler
// cache and compiled pipelines.
package com.mojang.blaze3d.systems;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.frontend.FrontendGpuDevice;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new FrontendGpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final Map<RenderPipeline, CompiledRenderPipeline> COMPILED = new ConcurrentHashMap<>();
    private static volatile Thread renderThread;

    private RenderSystem() {
    }

    /** Called by the game once, on the thread that booted it. */
    public static void initRenderThread() {
        // A repeat call here just takes over the render thread; Minecraft's RenderSystem throws
        // IllegalStateException if one is already set.
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) {
            throw new IllegalStateException("Rendersystem called from wrong thread " + Thread.currentThread().getName());
        }
    }

    public static GpuDevice getDevice() {
        // Never throws here; Minecraft's throws IllegalStateException before its device is
        // initialized.
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static CompiledRenderPipeline getCompiledPipeline(RenderPipeline pipeline) {
        return COMPILED.computeIfAbsent(pipeline, CompiledRenderPipeline::new);
    }

    /** One clamp-to-edge sampler per filter and mipmap choice. */
    public static final class SamplerCache {
        private final Map<GpuSampler, GpuSampler> samplers = new ConcurrentHashMap<>();

        public GpuSampler getClampToEdge(FilterMode filter) {
            return getClampToEdge(filter, false);
        }

        public GpuSampler getClampToEdge(FilterMode filter, boolean mipmaps) {
            GpuSampler sampler = new GpuSampler(filter, mipmaps);
            return samplers.computeIfAbsent(sampler, s -> s);
        }
    }
}
