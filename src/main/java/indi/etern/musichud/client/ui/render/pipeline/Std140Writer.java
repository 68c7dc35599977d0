/*
 * Sink for uniform-block fields in std140 order. SceneUniform.write pushes each value through it,
 * and every put returns a Std140Writer, so calls can be chained.
 */
package indi.etern.musichud.client.ui.render.pipeline;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

/**
 * Minimal std140 writer.
 */
public interface Std140Writer {
    Std140Writer putFloat(float value);

    Std140Writer putInt(int value);

    Std140Writer putVec2(float x, float y);

    Std140Writer putVec3(float x, float y, float z);

    Std140Writer putVec3(Vector3fc vector);

    Std140Writer putVec4(float x, float y, float z, float w);

    Std140Writer putVec4(Vector4fc vector);

    Std140Writer putMat4f(Matrix4fc matrix);
}
