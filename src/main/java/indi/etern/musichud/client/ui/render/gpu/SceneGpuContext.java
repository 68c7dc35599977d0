/*
 * Backend-neutral interface through which scene effects create targets, pipelines and meshes,
 * submit draws and clears, and release resources.
 */
package indi.etern.musichud.client.ui.render.gpu;

import indi.etern.musichud.client.ui.render.pipeline.ScenePipeline;
import indi.etern.musichud.client.ui.render.pipeline.SceneTextureRef;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.Nullable;

/**
 * 与设备无关的场景 GPU 上下文：创建渲染目标、管线与网格，并提交绘制。
 */
public interface SceneGpuContext extends AutoCloseable {

    /**
     * Creates a render target of the given size and format. Its label names it for the backend.
     */
    SceneGpuTexture createRenderTarget(String label, int width, int height, SceneTextureFormat format);

    SceneGpuTexture createNativeRenderTarget(String label, int width, int height, SceneTextureFormat format);

    ScenePipeline pipeline(ScenePipelineKey key, SceneTextureFormat targetFormat);

    /**
     * 创建网格，顶点缓冲大小为 {@code vertexBytes}，索引为 {@code indices}。
     */
    SceneMesh createMesh(String label, int vertexBytes, short[] indices);

    /**
     * 覆盖网格顶点。
     */
    void updateMesh(SceneMesh mesh, ByteBuffer vertices);

    void draw(SceneDraw draw);

    void drawIndexed(SceneIndexedDraw draw);

    void clear(SceneGpuTexture target, int color);

    default void endFrame() {
    }

    /**
     * By default no precompilation is needed and DONE is reported. NOT_READY and FAILED let a
     * backend report otherwise.
     */
    default PrecompileResult precompilePipelines() {
        return PrecompileResult.DONE;
    }

    enum PrecompileResult {
        DONE, NOT_READY, FAILED
    }

    /**
     * Default implementations ignore deferred backdrop work entirely.
     */
    default void deferBackdrop(@Nullable Runnable work) {
    }

    default void runDeferredBackdrop() {
    }

    /**
     * Effects such as the procedural warp read this to flip Y in their shaders. The default
     * reports unmirrored output.
     */
    default boolean passOutputMirrored() {
        return false;
    }

    @Override
    void close();

    /**
     * Releases a texture created by this context.
     */
    void release(SceneGpuTexture texture);

    void release(SceneMesh mesh);

    /**
     * Null means no main color source is available.
     */
    @Nullable
    MainColorSource mainColorSource();

    record MainColorSource(SceneTextureRef texture, int width, int height, int guiScale, boolean topDown) {
    }
}
