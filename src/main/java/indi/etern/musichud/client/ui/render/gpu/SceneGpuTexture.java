/*
 * Read-only view of a GPU texture's size and formats, usable anywhere a SceneTextureRef is
 * expected.
 */
package indi.etern.musichud.client.ui.render.gpu;

import indi.etern.musichud.client.ui.render.pipeline.SceneTextureRef;

/**
 * 场景 GPU 纹理的抽象：尺寸与格式。
 */
public interface SceneGpuTexture extends SceneTextureRef {

    int width();

    int height();

    /**
     * 调用方声明的格式。
     */
    SceneTextureFormat format();

    /**
     * 后端实际使用的格式。
     */
    SceneTextureFormat actualFormat();

    /**
     * Implementations that never close can rely on this default.
     */
    default boolean isClosed() {
        return false;
    }
}
