/*
 * Stores an indexed mesh for the scene context: indices are uploaded once at construction, and
 * each update writes new vertex bytes into the next of two vertex buffers, which vertices then
 * returns. Buffers are created and closed on the render thread, and close frees them only once.
 */
package indi.etern.musichud.client.ui.render.gpu.blaze3d;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;

import indi.etern.musichud.client.ui.render.gpu.SceneMesh;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;

/**
 * {@link SceneMesh} whose vertices live in two buffers cycled on each update.
 * Indices are written once into a separate buffer.
 */
final class SceneGpuMeshImpl implements SceneMesh, AutoCloseable {
    /**
     * With two slots and cursor starting at 0, updates write to slot 1, then 0, then 1, and so on.
     */
    private static final int VERTEX_SLOTS = 2;

    private final GpuBuffer[] vertices = new GpuBuffer[VERTEX_SLOTS];
    private final GpuBuffer indices;
    private final int indexCount;
    private final int vertexBytes;
    private int cursor;
    private boolean closed;

    /**
     * Fixes the vertex byte count; every later update must supply exactly this many bytes. Both
     * vertex buffers are created at that size.
     */
    SceneGpuMeshImpl(String label, int vertexBytes, short[] indices) {
        RenderSystem.assertOnRenderThread();
        if (vertexBytes <= 0 || indices.length == 0) {
            throw new IllegalArgumentException("Mesh must have vertices and indices");
        }
        this.vertexBytes = vertexBytes;
        this.indexCount = indices.length;
        for (int i = 0; i < vertices.length; i++) {
            final int slot = i;
            this.vertices[i] = RenderSystem.getDevice().createBuffer(
                    () -> label + " vertices " + slot,
                    40,
                    vertexBytes
            );
        }
        // Indices are staged in off-heap memory, two bytes each, so 6 indices take 12 bytes; the
        // finally block frees them even if buffer creation throws.
        ByteBuffer indexData = MemoryUtil.memAlloc(indices.length * Short.BYTES);
        try {
            for (short index : indices) {
                indexData.putShort(index);
            }
            indexData.flip();
            this.indices = RenderSystem.getDevice().createBuffer(
                    () -> label + " indices",
                    72,
                    indexData
            );
        } finally {
            MemoryUtil.memFree(indexData);
        }
    }

    void update(ByteBuffer data) {
        RenderSystem.assertOnRenderThread();
        if (closed) {
            throw new IllegalStateException("Mesh is closed");
        }
        if (data.remaining() != vertexBytes) {
            throw new IllegalArgumentException("Mesh vertex size changed");
        }
        // The cursor advances before the write, so new data never goes into the buffer the
        // previous vertices call returned.
        cursor = (cursor + 1) % VERTEX_SLOTS;
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(vertices[cursor].slice(), data);
    }

    GpuBuffer vertices() {
        // Before any update this returns slot 0, which nothing in this class has written.
        return vertices[cursor];
    }

    GpuBuffer indices() {
        return indices;
    }

    @Override
    public int indexCount() {
        return indexCount;
    }

    @Override
    public void close() {
        RenderSystem.assertOnRenderThread();
        if (closed) {
            return;
        }
        closed = true;
        for (int i = 0; i < vertices.length; i++) {
            if (vertices[i] != null) {
                vertices[i].close();
                vertices[i] = null;
            }
        }
        if (indices != null) {
            indices.close();
        }
    }
}
