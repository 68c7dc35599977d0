// Stand-in for renderpearl's render pass: remembers its target and bindings and counts draws
// (per pass and in all, for tests); nothing is rasterised. The last pass opened can be looked at,
// and the pipelines of the latest draws are kept in order.
package com.mojang.renderpearl.api.commands;

import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import org.joml.Vector4f;

public class RenderPass implements AutoCloseable {
    private static final AtomicLong PASSES = new AtomicLong();
    private static final AtomicLong DRAWS = new AtomicLong();
    private static final AtomicLong INDEXED_DRAWS = new AtomicLong();
    private static volatile RenderPass last;
    private static final int DRAW_LOG_SIZE = 1024;
    private static final Deque<String> DRAW_LOG = new ConcurrentLinkedDeque<>();

    private final String label;
    private final GpuTextureView colorTarget;
    private final Optional<Vector4f> clearColor;
    private final Map<String, Object> uniforms = new HashMap<>();
    private CompiledRenderPipeline pipeline;
    private GpuBufferSlice vertexBuffer;
    private GpuBuffer indexBuffer;
    private int draws;
    private boolean closed;

    RenderPass(String label, GpuTextureView colorTarget, Optional<Vector4f> clearColor) {
        this.label = label;
        this.colorTarget = colorTarget;
        this.clearColor = clearColor;
        PASSES.incrementAndGet();
        last = this;
    }

    /** The pass opened most recently, so a test can see what a draw bound. */
    public static RenderPass lastPass() {
        return last;
    }

    /** The pipeline locations of the latest draws (up to 1024), oldest first. */
    public static List<String> drawLog() {
        return List.copyOf(DRAW_LOG);
    }

    public static long passCount() {
        return PASSES.get();
    }

    public static long drawCount() {
        return DRAWS.get();
    }

    public static long indexedDrawCount() {
        return INDEXED_DRAWS.get();
    }

    public void setPipeline(CompiledRenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void setVertexBuffer(int slot, GpuBufferSlice slice) {
        this.vertexBuffer = slice;
    }

    public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
        this.indexBuffer = buffer;
    }

    public void setUniform(String name, GpuTextureView view, GpuSampler sampler) {
        if (view.isClosed()) throw new IllegalStateException("sampler " + name + " bound to a closed view");
        uniforms.put(name, view);
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        uniforms.put(name, slice);
    }

    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        checkDrawable();
        draws++;
        DRAWS.incrementAndGet();
        logDraw();
    }

    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex,
                            int firstInstance) {
        checkDrawable();
        if (indexBuffer == null) throw new IllegalStateException("indexed draw without index buffer: " + label);
        draws++;
        INDEXED_DRAWS.incrementAndGet();
        logDraw();
    }

    private void logDraw() {
        DRAW_LOG.addLast(pipeline.info().getLocation().toString());
        while (DRAW_LOG.size() > DRAW_LOG_SIZE) DRAW_LOG.pollFirst();
    }

    private void checkDrawable() {
        if (closed) throw new IllegalStateException("draw in a closed pass: " + label);
        if (pipeline == null) throw new IllegalStateException("draw without pipeline: " + label);
        if (vertexBuffer == null) throw new IllegalStateException("draw without vertex buffer: " + label);
    }

    public String label() {
        return label;
    }

    public CompiledRenderPipeline pipeline() {
        return pipeline;
    }

    public GpuTextureView colorTarget() {
        return colorTarget;
    }

    public Optional<Vector4f> clearColor() {
        return clearColor;
    }

    public Map<String, Object> uniforms() {
        return uniforms;
    }

    public int draws() {
        return draws;
    }

    @Override
    public void close() {
        closed = true;
    }
}
