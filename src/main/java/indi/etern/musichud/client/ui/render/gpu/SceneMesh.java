package indi.etern.musichud.client.ui.render.gpu;

/**
 * 后端持有的不透明网格句柄，由 {@link SceneGpuContext#release(SceneMesh)} 释放。
 */
public interface SceneMesh {
    /**
     * SceneCoverWarpProcedural reuses a mesh only while this equals the new index array length.
     */
    int indexCount();
}
