/*
 * Writes a mixed run of values through ByteBufferStd140Writer and checks std140 alignment, padding
 * and column-major matrix layout byte by byte.
 */
package indi.etern.musichud.client.ui.render.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class ByteBufferStd140WriterTest {
    /**
     * Block offsets: float 0, vec3 16, float 28 (fills the vec3's fourth slot), vec2 32, vec4 48,
     * mat4 64..128. They count from the buffer's position, here 4, not from index 0.
     */
    @Test
    void mixedSequenceLandsOnStd140OffsetsFromThePosition() {
        ByteBuffer buffer = ByteBuffer.allocate(160).order(ByteOrder.LITTLE_ENDIAN);
        // A marker before the start position shows that the writer leaves earlier bytes alone.
        buffer.putInt(0, -1).position(4);
        Matrix4f matrix = new Matrix4f().translation(7f, 8f, 9f);
        ByteBufferStd140Writer.intoBuffer(buffer)
                .putFloat(1f).putVec3(2f, 3f, 4f).putFloat(5f).putVec2(6f, 7f)
                .putVec4(8f, 9f, 10f, 11f).putMat4f(matrix);
        int base = 4;
        assertEquals(-1, buffer.getInt(0));
        assertEquals(1f, buffer.getFloat(base));
        // The gap after the first float stays zero, because the vec3 aligns to 16.
        assertEquals(0, buffer.getInt(base + 4));
        assertEquals(2f, buffer.getFloat(base + 16));
        assertEquals(4f, buffer.getFloat(base + 24));
        assertEquals(5f, buffer.getFloat(base + 28));
        assertEquals(6f, buffer.getFloat(base + 32));
        assertEquals(7f, buffer.getFloat(base + 36));
        // The vec2 ends at 40, and the vec4 aligns up to 48, leaving 40..48 as padding.
        assertEquals(0, buffer.getInt(base + 40));
        assertEquals(8f, buffer.getFloat(base + 48));
        assertEquals(11f, buffer.getFloat(base + 60));
        // Column-major: the translation is the fourth column, at 64 + 48.
        assertEquals(1f, buffer.getFloat(base + 64));
        assertEquals(7f, buffer.getFloat(base + 64 + 48));
        // The translation (7, 8, 9) fills the column starting at 112: 7 at 112, 8 at 116 and 9 at
        // 120.
        assertEquals(9f, buffer.getFloat(base + 64 + 56));
        assertEquals(base + 128, buffer.position());
        // Two vec4s of 16 bytes each: Std140Sizes counts the same layout without a buffer.
        assertEquals(32, Std140Sizes.calc().putVec4().putVec4().get());
    }
}
