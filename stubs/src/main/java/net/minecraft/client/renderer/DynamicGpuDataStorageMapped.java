// Stand-in for Minecraft's mapped per-frame GPU data storage: blocks of blockSize bytes at
// aligned offsets in a device buffer that grows (a new buffer) when a frame needs more.
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

public class DynamicGpuDataStorageMapped<T extends DynamicGpuDataStorage.DynamicGpuData> implements DynamicGpuDataStorage<T> {
    private final String label;
    private final int blockSize;
    private final int stride;
    private final List<GpuBuffer> retired = new ArrayList<>();
    private GpuBuffer buffer;
    private int capacity;
    private int used;

    public DynamicGpuDataStorageMapped(String label, int blockSize, int initialCapacity, int alignment) {
        this.label = label;
        this.blockSize = blockSize;
        this.stride = (blockSize + alignment - 1) / alignment * alignment;
        this.capacity = initialCapacity;
        this.buffer = create();
    }

    private GpuBuffer create() {
        return RenderSystem.getDevice().createBuffer(() -> label, GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST,
                (long) capacity * stride);
    }

    @Override
    public GpuBufferSlice writeData(T data) {
        if (used == capacity) {
            // Slices handed out this frame still point into the old buffer, so it stays open.
            retired.add(buffer);
            capacity *= 2;
            buffer = create();
            used = 0;
        }
        int offset = used++ * stride;
        ByteBuffer block = buffer.contents().slice(offset, blockSize).order(ByteOrder.nativeOrder());
        data.write(block);
        return buffer.slice(offset, blockSize);
    }

    @Override
    public void endFrame() {
        used = 0;
        retired.forEach(GpuBuffer::close);
        retired.clear();
    }

    @Override
    public void close() {
        endFrame();
        buffer.close();
    }
}
