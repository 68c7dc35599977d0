/*
 * Writes uniform values into a ByteBuffer in std140 layout. intoBuffer records the buffer's
 * current position as the block start. Every put first zero-pads from that start up to the value's
 * alignment, then writes the value and leaves the position just past it, using the same rounding
 * as Std140Sizes. The writer never flips, rewinds or resets the buffer, so the caller reads it
 * afterwards from the start it handed in.
 */
package indi.etern.musichud.client.ui.render.pipeline;

import java.nio.ByteBuffer;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

/**
 * Packs uniform fields into a ByteBuffer with std140 alignment. Offsets count from the buffer's
 * position when the writer is created, because the GPU storage hands over a buffer positioned at
 * the start of the block. Each put advances the buffer's position past the value; padding is
 * written as zeros so stale bytes from an earlier frame never reach the GPU. The byte order is
 * whatever the buffer is set to.
 */
public final class ByteBufferStd140Writer implements Std140Writer {
    private final ByteBuffer buffer;
    /**
     * Padding is measured from here, not from zero, so a block written partway into a larger
     * buffer is still aligned relative to its own first byte.
     */
    private final int start;

    private ByteBufferStd140Writer(ByteBuffer buffer) {
        this.buffer = buffer;
        this.start = buffer.position();
    }

    public static Std140Writer intoBuffer(ByteBuffer buffer) {
        return new ByteBufferStd140Writer(buffer);
    }

    /** Zero-fills up to the next multiple of alignment, measured from the block start. */
    private ByteBuffer align(int alignment) {
        int offset = buffer.position() - start;
        // The pad is the gap to the next multiple. At offset 20 with alignment 16,
        // Std140Sizes.align gives 32, so 12 zero bytes go in; at offset 32 the gap is 0 and
        // nothing is written.
        for (int pad = Std140Sizes.align(offset, alignment) - offset; pad > 0; pad--) {
            buffer.put((byte) 0);
        }
        return buffer;
    }

    @Override
    public Std140Writer putFloat(float value) {
        align(4).putFloat(value);
        return this;
    }

    @Override
    public Std140Writer putInt(int value) {
        align(4).putInt(value);
        return this;
    }

    @Override
    public Std140Writer putVec2(float x, float y) {
        align(8).putFloat(x).putFloat(y);
        return this;
    }

    /** Aligned like a vec4 but only 12 bytes long, so a following scalar fills the fourth slot. */
    @Override
    public Std140Writer putVec3(float x, float y, float z) {
        align(16).putFloat(x).putFloat(y).putFloat(z);
        return this;
    }

    @Override
    public Std140Writer putVec3(Vector3fc vector) {
        // Reads the components through the read-only view and takes the same path as the float
        // overload.
        return putVec3(vector.x(), vector.y(), vector.z());
    }

    @Override
    public Std140Writer putVec4(float x, float y, float z, float w) {
        align(16).putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    @Override
    public Std140Writer putVec4(Vector4fc vector) {
        return putVec4(vector.x(), vector.y(), vector.z(), vector.w());
    }

    /** A mat4 is four vec4 columns in column-major order, as GLSL reads it by default. */
    @Override
    public Std140Writer putMat4f(Matrix4fc matrix) {
        align(16);
        // The outer loop walks columns, so the 16 floats land column by column: the first four
        // bytes hold element (0,0), the next (0,1), and so on.
        for (int column = 0; column < 4; column++) {
            for (int row = 0; row < 4; row++) {
                buffer.putFloat(matrix.get(column, row));
            }
        }
        return this;
    }
}
