/*
 * Builds, once at class load, the static pipelines the HUD draws with. One is for gradient text,
 * drawn through the GUI renderer. The others are element pipelines that share the fullscreen
 * vertex shader and differ only in fragment shader, sampler count and extra uniform blocks. The
 * element helper adds bind groups in a fixed order: placement, scene style, Sampler0 up to the
 * count, then the element's own blocks. It wraps each result in a VanillaScenePipeline, and every
 * resource name resolves under the music_hud namespace.
 */
package indi.etern.musichud.client.ui.render.pipeline;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;

import indi.etern.musichud.client.ui.render.SceneStyle;
import indi.etern.musichud.client.ui.render.gpu.blaze3d.VanillaScenePipeline;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * The pipelines HUD elements are drawn with. Each element pipeline renders one element into its
 * own target covering the element's on-screen box: the shared fullscreen triangle runs the
 * element's fragment shader over every target pixel, which maps the pixel back to the element
 * through {@link #ELEMENT_BLOCK} and {@link SceneStyle}'s block and writes transparent pixels
 * outside the shape, so the target never needs clearing. The GUI then blits that target in the
 * element's place.
 */
public final class SceneRenderPipelines {
    /**
     * Where an element target lies, written by the render context for every element:
     * vec4(left, top, width, height) of the target in GUI units; the inverse of the element's
     * pose as vec4(m00, m01, m10, m11) and vec4(m20, m21, target pixels per GUI unit, 0).
     */
    public static final String ELEMENT_BLOCK = "MHElement";

    /**
     * Direct-mask glyphs whose gradient is baked into the vertex colours. Drawn by the GUI
     * renderer like vanilla text, so it takes the GUI's Projection and DynamicTransforms blocks,
     * the glyph atlas as Sampler0 and the lightmap as Sampler2, and blends over what is below.
     */
    public static final RenderPipeline GRADIENT_TEXT = RenderPipeline.builder()
            .withLocation(id("pipeline/gradient_text"))
            .withVertexShader(id("core/gradient_text"))
            .withFragmentShader(id("core/gradient_text"))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withDepthStencilState(Optional.empty())
            .withCull(false)
            .withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.TRANSLUCENT), GpuFormat.RGBA8_UNORM, 15))
            .withBindGroupLayout(uniform("Projection"))
            .withBindGroupLayout(uniform("DynamicTransforms"))
            .withBindGroupLayout(sampler("Sampler0"))
            .withBindGroupLayout(sampler("Sampler2"))
            .build();

    /** The cover, cross-faded from Sampler0 to Sampler1 by the dynamic status. */
    public static final ScenePipeline ROUNDED_ALBUM = element("rounded_album", 2, "MHDynamicStatus");
    /**
     * Uses no samplers; after the two shared blocks it binds MHProgressBar, then MHDynamicStatus.
     */
    public static final ScenePipeline PROGRESS_BAR = element("progress_bar", 0, "MHProgressBar", "MHDynamicStatus");
    /** The HUD backdrop texture in Sampler0, tone-adjusted by BackgroundRenderer's block. */
    public static final ScenePipeline FLUID_BACKGROUND = element("fluid_background", 1, "MHBackgroundAdjust");
    /**
     * Uses no samplers and binds only MHSolidColor beyond the two shared blocks.
     */
    public static final ScenePipeline SOLID_BACKGROUND = element("solid_background", 0, "MHSolidColor");

    /**
     * Holds only constants and helpers, so it is not instantiable.
     */
    private SceneRenderPipelines() {
    }

    /** The element's own blocks follow the placement and style blocks every element gets. */
    private static ScenePipeline element(String name, int samplers, String... blocks) {
        // The name supplies both the pipeline location and the fragment shader path, so a shader
        // file core/<name> must exist for each element. Vertices carry position only, as the
        // fullscreen shader needs.
        RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(id("pipeline/" + name))
                .withVertexShader(id("core/fullscreen"))
                .withFragmentShader(id("core/" + name))
                .withVertexBinding(0, DefaultVertexFormat.POSITION)
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withDepthStencilState(Optional.empty())
                .withCull(false)
                // No blending: the pass writes every pixel of the element's own target.
                .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 15))
                .withBindGroupLayout(uniform(ELEMENT_BLOCK))
                .withBindGroupLayout(uniform(SceneStyle.UBO_NAME));
        // Sampler names are numbered from 0, so samplers = 2 adds Sampler0 and Sampler1, the pair
        // ROUNDED_ALBUM cross-fades between; 0 adds none.
        for (int i = 0; i < samplers; i++) {
            builder.withBindGroupLayout(sampler("Sampler" + i));
        }
        // Extra blocks are appended in the order given. For PROGRESS_BAR the full sequence is
        // MHElement, the style block, MHProgressBar, MHDynamicStatus.
        for (String block : blocks) {
            builder.withBindGroupLayout(uniform(block));
        }
        // The element name travels with the built pipeline into the wrapper.
        return new VanillaScenePipeline(name, builder.build());
    }

    /**
     * Each layout holds a single binding: a combined image sampler here, a uniform buffer in
     * uniform below.
     */
    private static BindGroupLayout sampler(String name) {
        return BindGroupLayout.builder().withUniform(name, UniformType.COMBINED_IMAGE_SAMPLER).build();
    }

    private static BindGroupLayout uniform(String name) {
        return BindGroupLayout.builder().withUniform(name, UniformType.UNIFORM_BUFFER).build();
    }

    /**
     * For example, "core/progress_bar" becomes music_hud:core/progress_bar.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("music_hud", path);
    }
}
