/*
 * Applies a cyclic, randomly varying mesh warp to a cover texture and renders the result into its
 * own RGBA16F target. Each apply call runs ensureTarget, ensureCycle, uploadPreparedMesh and draw
 * in that order. Random targets and warp meshes are built on MusicHud.EXECUTOR and handed back
 * through volatile fields. A generation counter makes stale mesh results be ignored. Until a mesh
 * is ready, or after any runtime failure, the input cover is returned unchanged.
 */
package indi.etern.musichud.client.ui.render.gpu;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.ui.render.pipeline.ScenePipeline;
import indi.etern.musichud.client.ui.render.pipeline.SceneUniform;
import indi.etern.musichud.client.ui.render.pipeline.Std140Sizes;
import indi.etern.musichud.client.ui.render.pipeline.Std140Writer;
import indi.etern.musichud.client.ui.render.warp.ProceduralWarpCoverage;
import indi.etern.musichud.client.ui.render.warp.ProceduralWarpCycle;
import indi.etern.musichud.client.ui.render.warp.ProceduralWarpTargets;
import indi.etern.musichud.client.ui.render.warp.ProceduralWarpTiming;
import indi.etern.musichud.client.ui.render.warp.WarpMesh;
import indi.etern.musichud.client.ui.render.warp.WarpMeshEvaluator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.logging.log4j.Logger;

/**
 * 程序化版本的封面背景变形效果：每个周期取一组随机目标偏移，在后台线程生成变形网格，
 * 再按周期包络把封面绘制到变形网格上。
 */
public final class SceneCoverWarpProcedural implements AutoCloseable {

    private static final Logger LOGGER = MusicHud.getLogger(SceneCoverWarpProcedural.class);

    /**
     * Context that created target and mesh. It is used to retire both.
     */
    private SceneGpuContext owner;
    private SceneGpuTexture target;
    private SceneMesh mesh;
    private WarpMesh targetMesh;
    /**
     * Target whose mesh is shown in the current cycle.
     */
    private ProceduralWarpTargets.Target currentTarget;
    /** 下一周期的目标，由线程池预先生成。 */
    private volatile ProceduralWarpTargets.Target preparedTarget;
    /**
     * Keeps at most one target build queued at a time.
     */
    private volatile boolean targetRequestInFlight;
    /**
     * NaN means no cycle has started. ensureCycle then restarts timing from the next frame time.
     */
    private float startTime = Float.NaN;
    private long cycleIndex;
    /** 网格请求的代号；只接受与当前代号一致的后台结果。 */
    private long generation;
    /**
     * Finished mesh from a worker, waiting for the render thread to upload it.
     */
    private volatile PreparedMesh prepared;
    private int width;
    private int height;
    private boolean closed;

    private record PreparedMesh(long generation, WarpMesh mesh, ByteBuffer vertices) {
    }

    /**
     * 应用变形效果。
     *
     * @param gpu     GPU context
     * @param cover   输入封面纹理
     * @param time    连续时间（秒）
     * @return 变形后的输出纹理；网格未就绪或失败时返回原封面
     */
    public SceneGpuTexture apply(SceneGpuContext gpu, SceneGpuTexture cover, float time) {
        // After close, or with missing inputs, the cover passes through unchanged.
        if (closed || gpu == null || cover == null) {
            return cover;
        }
        try {
            ensureTarget(gpu, cover.width(), cover.height());
            ensureCycle(time);
            if (!uploadPreparedMesh(gpu)) {
                return cover;
            }
            draw(gpu, cover, time);
            return target;
        } catch (RuntimeException e) {
            LOGGER.debug("While applying the procedural cover warp", e);
            // Any runtime failure drops all GPU resources, so the next call rebuilds from scratch.
            reset();
            return cover;
        }
    }

    private void ensureTarget(SceneGpuContext gpu, int targetWidth, int targetHeight) {
        // The target is reused only for the same context and size. Any other case rebuilds it and
        // restarts the cycle.
        if (target != null && owner == gpu && width == targetWidth && height == targetHeight) {
            return;
        }
        // releaseMesh must run first, because releaseTarget clears owner and releaseMesh retires
        // the mesh through owner.
        releaseMesh();
        releaseTarget(gpu);
        target = gpu.createRenderTarget(
                "MusicHud procedural cover warp",
                targetWidth,
                targetHeight,
                SceneTextureFormat.RGBA16F);
        owner = gpu;
        width = targetWidth;
        height = targetHeight;
        targetMesh = null;
        currentTarget = null;
        preparedTarget = null;
        startTime = Float.NaN;
        // Bumping generation discards meshes still being built for the old target.
        generation++;
        prepared = null;
        /* 新目标先清为不透明黑色；清除失败不阻断本帧 */
        try {
            gpu.clear(target, 0xFF000000);
        } catch (RuntimeException e) {
            LOGGER.debug("While clearing a fresh procedural cover warp target", e);
        }
    }

    private void ensureCycle(float time) {
        // The first frame uses the default target immediately, and queues a random one for the
        // next cycle.
        if (Float.isNaN(startTime)) {
            startTime = time;
            currentTarget = ProceduralWarpTargets.defaultTarget();
            cycleIndex = ProceduralWarpCycle.index(time, startTime);
            requestTarget();
            requestMesh(currentTarget);
            return;
        }
        /* 周期序号变化时换用预先生成的目标，没有则用默认目标 */
        long index = ProceduralWarpCycle.index(time, startTime);
        if (index != cycleIndex) {
            // If the random target has not arrived yet, the default target is used for this cycle.
            ProceduralWarpTargets.Target next = preparedTarget;
            preparedTarget = null;
            currentTarget = next != null ? next : ProceduralWarpTargets.defaultTarget();
            cycleIndex = index;
            requestTarget();
            requestMesh(currentTarget);
        }
    }

    private void requestTarget() {
        // While a build is pending, extra requests are ignored. The pending result serves the next
        // cycle change.
        if (targetRequestInFlight) {
            return;
        }
        targetRequestInFlight = true;
        try {
            MusicHud.EXECUTOR.execute(() -> {
                try {
                    preparedTarget = ProceduralWarpTargets.randomTarget(ThreadLocalRandom.current());
                } catch (RuntimeException | LinkageError e) {
                    LOGGER.debug("While building the next procedural cover warp target", e);
                } finally {
                    // The flag is cleared even when building fails, so later cycles can request
                    // again.
                    targetRequestInFlight = false;
                }
            });
        } catch (RuntimeException e) {
            // A rejected submission never runs the finally block, so the flag is cleared here.
            targetRequestInFlight = false;
            LOGGER.debug("Could not queue the next procedural cover warp target", e);
        }
    }

    private void requestMesh(ProceduralWarpTargets.Target request) {
        if (request == null) {
            return;
        }
        // Each request gets a new generation, so only the latest request's result is uploaded.
        long requestGeneration = ++generation;
        try {
            MusicHud.EXECUTOR.execute(() -> {
                try {
                    WarpMesh evaluated = WarpMeshEvaluator.evaluate(
                            request.offsets(), request.gridSize(), request.interpolation(), 65, request.zoom());
                    WarpMesh covered = ProceduralWarpCoverage.ensureCoverage(evaluated);
                    float[] positions = covered.positions();
                    float[] uv = covered.uv();
                    // 每个顶点 5 个 float：uv.x, uv.y, 0, pos.x, pos.y
                    ByteBuffer vertices = ByteBuffer.allocateDirect((positions.length / 2) * 20)
                            .order(ByteOrder.nativeOrder());
                    for (int i = 0; i < uv.length; i += 2) {
                        vertices
                                .putFloat(uv[i])
                                .putFloat(uv[i + 1])
                                .putFloat(0.0F)
                                .putFloat(positions[i])
                                .putFloat(positions[i + 1]);
                    }
                    // flip resets the position to 0, so remaining() equals the vertex bytes when
                    // uploading.
                    vertices.flip();
                    prepared = new PreparedMesh(requestGeneration, covered, vertices);
                } catch (RuntimeException | LinkageError e) {
                    LOGGER.debug("While building the procedural cover warp mesh", e);
                }
            });
        } catch (RuntimeException e) {
            LOGGER.debug("Could not queue the procedural cover warp mesh build", e);
        }
    }

    private boolean uploadPreparedMesh(SceneGpuContext gpu) {
        PreparedMesh ready = prepared;
        if (ready == null) {
            // Returns whether a mesh is available to draw. An older uploaded mesh keeps being used
            // until a fresh one arrives.
            return targetMesh != null;
        }
        prepared = null;
        // A result from a superseded request is dropped.
        if (ready.generation() != generation) {
            return targetMesh != null;
        }
        WarpMesh meshData = ready.mesh();
        // The GPU mesh is rebuilt only when the index count changes. Otherwise its vertices are
        // overwritten in place.
        if (mesh == null || mesh.indexCount() != meshData.indices().length) {
            releaseMesh();
            mesh = Objects.requireNonNull(owner).createMesh(
                    "Procedural cover warp mesh",
                    ready.vertices().remaining(),
                    meshData.indices());
        }
        targetMesh = meshData;
        gpu.updateMesh(mesh, ready.vertices());
        return true;
    }

    private void draw(SceneGpuContext gpu, SceneGpuTexture cover, float time) {
        if (targetMesh == null || mesh == null) {
            return;
        }
        // The envelope of the current cycle phase scales the warp strength sent to the shader.
        float gate = ProceduralWarpTiming.envelope(ProceduralWarpCycle.phase(time, startTime));
        /* 输出镜像时让着色器翻转 Y */
        ScenePipeline pipeline = gpu.pipeline(ScenePipelineKey.SCENE_COVER_WARP_PROCEDURAL, target.actualFormat());
        gpu.drawIndexed(new SceneIndexedDraw(
                new SceneDraw(
                        target,
                        pipeline,
                        List.of(new SceneSamplerBinding("Sampler0", cover)),
                        List.of(new SceneUniformBinding(
                                WarpUniform.UBO_NAME, new WarpUniform(gate, gpu.passOutputMirrored() ? 1F : 0F)))),
                mesh));
    }

    private void releaseMesh() {
        if (mesh != null && owner != null) {
            SceneRetirement.retire(owner, mesh);
        }
        mesh = null;
        targetMesh = null;
    }

    private void releaseTarget(SceneGpuContext gpu) {
        if (target != null) {
            // The target is retired only through the context that owns it.
            if (owner == gpu) {
                SceneRetirement.retire(gpu, target);
            }
            target = null;
        }
        owner = null;
        width = 0;
        height = 0;
        currentTarget = null;
        preparedTarget = null;
        startTime = Float.NaN;
    }

    /** 释放网格与渲染目标，并作废在途的网格请求。 */
    public void reset() {
        if (closed) {
            return;
        }
        // Any mesh still being built becomes stale and will be ignored.
        generation++;
        prepared = null;
        releaseMesh();
        if (target != null) {
            if (owner != null) {
                SceneRetirement.retire(owner, target);
            }
            target = null;
        }
        owner = null;
        width = 0;
        height = 0;
        currentTarget = null;
        preparedTarget = null;
        startTime = Float.NaN;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        reset();
        // closed is set after reset, because reset does nothing once closed is true.
        closed = true;
    }

    private record WarpUniform(float gate, float flipY) implements SceneUniform {
        private static final String UBO_NAME = "MHWarp";
        /**
         * One std140 vec4, laid out as (gate, flipY, 0, 0).
         */
        private static final int UBO_SIZE = Std140Sizes.calc().putVec4().get();

        @Override
        public String getUBOName() {
            return UBO_NAME;
        }

        @Override
        public int getUBOSize() {
            return UBO_SIZE;
        }

        @Override
        public void write(Std140Writer writer) {
            writer.putVec4(gate, flipY, 0F, 0F);
        }
    }
}
