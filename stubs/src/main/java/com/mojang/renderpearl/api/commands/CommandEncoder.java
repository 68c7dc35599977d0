// Stand-in for renderpearl's command encoder: opens render passes and copies bytes into buffers.
package com.mojang.renderpearl.api.commands;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.function.Supplier;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import org.joml.Vector4f;

public class CommandEncoder {
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTarget,
                                       Optional<Vector4f> clearColor) {
        if (colorTarget.isClosed() || colorTarget.texture().isClosed()) {
            throw new IllegalStateException("render pass into a closed texture: " + label.get());
        }
        return new RenderPass(label.get(), colorTarget, clearColor);
    }

    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        if (slice.buffer().isClosed()) throw new IllegalStateException("write to a closed buffer");
        if (data.remaining() > slice.length()) {
            throw new IllegalArgumentException(data.remaining() + " bytes into a slice of " + slice.length());
        }
        slice.buffer().contents().put((int) slice.offset(), data.duplicate(), data.position(), data.remaining());
    }
}
