/*
 * Immutable description of one draw. The target and pipeline must be non-null. List.copyOf stores
 * unmodifiable copies and rejects null lists or elements.
 */
package indi.etern.musichud.client.ui.render.gpu;

import indi.etern.musichud.client.ui.render.pipeline.ScenePipeline;

import java.util.List;
import java.util.Objects;

/**
 * 描述一次 GPU 绘制：目标表面、管线、采样器绑定与 UBO 绑定。
 */
public record SceneDraw(
        SceneGpuTexture target,
        ScenePipeline pipeline,
        List<SceneSamplerBinding> samplers,
        List<SceneUniformBinding> uniforms) {
    public SceneDraw {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(pipeline, "pipeline");
        samplers = List.copyOf(samplers);
        uniforms = List.copyOf(uniforms);
    }
}
