/*
 * Describes render pipelines under the music_hud namespace and records fullscreen passes into a
 * destination view. pipeline() and meshPipeline() return builders whose location, shaders and
 * vertex format come from a name and a color format. draw() creates a shared vertex buffer lazily
 * and reuses it on later draws. It then binds the compiled pipeline, the sampled textures and the
 * uniform slices, and issues one three-vertex draw. close() frees that buffer. draw() and close()
 * assert that they run on the render thread.
 */
package indi.etern.musichud.client.ui.render.gpu.blaze3d;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

final class SceneNativePassRenderer implements AutoCloseable {
    /**
     * The map key this is stored under in draw() becomes the uniform name the view and sampler are
     * bound to.
     */
    record BoundTexture(GpuTextureView view, GpuSampler sampler) {}

    /**
     * When true, pipeline() uses the core/fullscreen_flip vertex shader instead of
     * core/fullscreen.
     */
    private final boolean flipVertexV;
    /**
     * Null before the first draw and after close(). A draw after close() allocates it again.
     */
    private GpuBuffer fullscreenVertices;

    SceneNativePassRenderer(boolean flipVertexV) { this.flipVertexV = flipVertexV; }

    /**
     * The fragment name sets both the location and the fragment shader. For example, "blur" with
     * RGBA16_FLOAT gives location pipeline/blur_rgba16f and fragment shader core/blur.
     */
    public RenderPipeline.Builder pipeline(String fragment, GpuFormat colorFormat) {
        return RenderPipeline.builder()
                .withLocation(id("pipeline/" + fragment + formatSuffix(colorFormat)))
                .withVertexShader(id(flipVertexV ? "core/fullscreen_flip" : "core/fullscreen"))
                .withFragmentShader(id("core/" + fragment))
                .withVertexBinding(0, DefaultVertexFormat.POSITION)
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withDepthStencilState(Optional.empty())
                .withCull(false)
                .withColorTargetState(colorTarget(colorFormat));
    }

    /**
     * Uses one name for both the vertex and fragment shader, with position-plus-texture vertices.
     * It does not depend on the flip flag, so it is static.
     */
    public static RenderPipeline.Builder meshPipeline(String family, GpuFormat colorFormat) {
        return RenderPipeline.builder()
                .withLocation(id("pipeline/" + family + formatSuffix(colorFormat)))
                .withVertexShader(id("core/" + family))
                .withFragmentShader(id("core/" + family))
                .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX)
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withDepthStencilState(Optional.empty())
                .withCull(false)
                .withColorTargetState(colorTarget(colorFormat));
    }

    private static ColorTargetState colorTarget(GpuFormat format) {
        return new ColorTargetState(Optional.empty(), format, 15);
    }

    private static String formatSuffix(GpuFormat format) {
        // The suffix gives the half-float variant of a shader its own location, separate from the
        // default one.
        return format == GpuFormat.RGBA16_FLOAT ? "_rgba16f" : "";
    }

    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("music_hud", path); }

    public void draw(RenderPipeline pipeline, GpuTextureView destination,
                        Map<String, BoundTexture> textures, Map<String, GpuBufferSlice> uniforms) {
        RenderSystem.assertOnRenderThread();
        // A bound texture is rejected if it is the destination view or any other view of the
        // destination's texture.
        for (BoundTexture texture : textures.values()) {
            if (texture.view() == destination || texture.view().texture() == destination.texture()) {
                throw new IllegalArgumentException("Scene pass cannot sample its own attachment");
            }
        }
        if (fullscreenVertices == null) {
            // Allocated once at a fixed 48 bytes and shared by every later draw until close().
            fullscreenVertices = RenderSystem.getDevice().createBuffer(
                    () -> "MusicHud fullscreen", GpuBuffer.USAGE_VERTEX, 48L);
        }
        // Try-with-resources ends the pass even if a binding throws. No clear color is passed.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> "MusicHud scene pass", destination, Optional.empty())) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
            pass.setVertexBuffer(0, fullscreenVertices.slice(0L, fullscreenVertices.size()));
            // Texture map keys name the uniforms each view and sampler pair is bound to.
            textures.forEach((name, texture) -> pass.setUniform(name, texture.view(), texture.sampler()));
            uniforms.forEach(pass::setUniform);
            // Three vertices and one instance, drawn from the shared buffer.
            pass.draw(3, 1, 0, 0);
        }
    }

    @Override public void close() {
        RenderSystem.assertOnRenderThread();
        if (fullscreenVertices != null) {
            fullscreenVertices.close();
            fullscreenVertices = null;
        }
    }
}
