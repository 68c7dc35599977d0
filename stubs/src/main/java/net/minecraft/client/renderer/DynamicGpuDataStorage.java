// Stand-in for Minecraft's per-frame GPU data storage: each write lands in its own block of a
// buffer, and the blocks are reused after the frame ends.
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

public interface DynamicGpuDataStorage<T extends DynamicGpuDataStorage.DynamicGpuData> extends AutoCloseable {
    GpuBufferSlice writeData(T data);

    void endFrame();

    @Override
    void close();

    interface DynamicGpuData {
        void write(ByteBuffer buffer);
    }
}
