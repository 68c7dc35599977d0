/*
 * Builds SceneRawUniform blocks whose writers put values at absolute offsets, so the buffer's
 * position is left untouched.
 */
package indi.etern.musichud.client.ui.render.gpu;

import indi.etern.musichud.client.ui.render.pipeline.SceneUniform;

import java.nio.ByteBuffer;

/** Factory methods for raw scene uniform blocks. */
public final class SceneUniforms {
    private SceneUniforms() {
    }

    public static SceneUniform vec2(String name, float x, float y) {
        // The block is 16 bytes although only the first 8 are written: x at offset 0 and y at
        // offset 4.
        return new SceneRawUniform(name, 16, buffer -> buffer.putFloat(0, x).putFloat(4, y));
    }

    /**
     * Only the first 4 of the 16 bytes are written.
     */
    public static SceneUniform float1(String name, float value) {
        return new SceneRawUniform(name, 16, buffer -> buffer.putFloat(0, value));
    }

    public static SceneUniform bytes(String name, byte[] data) {
        // The size is the array length, so an empty array gives size 0, which the constructor
        // rejects; the lambda reads the array on every write, so later changes to it show up in
        // later writes.
        return new SceneRawUniform(name, data.length, buffer -> {
            for (int index = 0; index < data.length; index++) {
                buffer.put(index, data[index]);
            }
        });
    }
}
