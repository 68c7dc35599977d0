package indi.etern.musichud.client.ui.render.text;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import org.joml.Matrix3x2f;

/**
 * One placed glyph run with its render pipeline, texture and sampler.
 * Implementations write their text vertices directly.
 */
public interface GradientTextRun {
    /**
     * The pipeline, texture and sampler returned here are what GradientTextRenderState binds for
     * this run.
     */
    RenderPipeline pipeline();

    GpuTextureView texture();

    GpuSampler sampler();

    /**
     * Receives the gradient, alpha and fade from GradientTextRenderState unchanged.
     */
    void writeVertices(VertexConsumer output, Matrix3x2f pose, GradientSpec gradient,
                       float alpha, TextEdgeFade fade);
}
