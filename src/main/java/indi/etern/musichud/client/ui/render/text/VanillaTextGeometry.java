/*
 * Turns a plain string into gradient-colored text render states using the vanilla font renderer.
 * build prepares the text at drawX/drawY and keeps only the glyph renderables. It groups
 * consecutive glyphs that share a texture view and GUI pipeline into runs, and each run becomes a
 * GradientTextRenderState with the caller's pose. At draw time a VanillaTextRun has each glyph
 * render itself into a GradientVertexConsumer that wraps the target consumer and carries the
 * gradient, alpha and edge fade.
 */
package indi.etern.musichud.client.ui.render.text;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import indi.etern.musichud.client.ui.render.gpu.blaze3d.SceneSamplers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.joml.Matrix4f;

/**
 * Builds gradient text render states from vanilla {@link Font} glyphs. Glyphs are grouped into
 * runs sharing texture and pipeline, and their vertices are recolored through a
 * {@link GradientVertexConsumer}.
 */
public final class VanillaTextGeometry {
    private VanillaTextGeometry() {
    }

    public static List<GradientTextRenderState> build(Font font, String plain, int drawX, int drawY,
                                                       GradientSpec gradient, float alpha,
                                                       TextEdgeFade edgeFade, @Nullable ScreenRectangle scissor,
                                                       Matrix3x2f pose) {
        FormattedCharSequence sequence = Language.getInstance()
                .getVisualOrder(FormattedText.of(plain));
        // Glyphs are prepared at drawX and drawY, which is why the runs below receive drawX as
        // their originX.
        Font.PreparedText preparedText = font.prepareText(plain, drawX, drawY, -1, false, 0);

        List<TextRenderable> renderables = new ArrayList<>();
        preparedText.visit(new Font.GlyphVisitor() {
            @Override
            public void acceptGlyph(@NotNull TextRenderable.Styled styledInstance) {
                renderables.add(styledInstance);
            }

            @Override
            public void acceptEffect(@NotNull TextRenderable effectInstance) {
                // effects are not drawn
            }
        });
        if (renderables.isEmpty()) {
            return List.of();
        }

        // Width of the visual-order sequence, clamped to at least 1 because it divides x positions
        // when the gradient is sampled.
        float totalAdvance = Math.max(1.0f, font.getSplitter().stringWidth(sequence));
        List<GradientTextRenderState> states = new ArrayList<>();
        int runStart = 0;
        // Each glyph is compared with the first glyph of its run, and i == size closes the final
        // run. Texture views A, A, B give runs [0,2) and [2,3).
        for (int i = 1; i <= renderables.size(); i++) {
            if (i == renderables.size() || !sameBatch(renderables.get(runStart), renderables.get(i))) {
                // subList is a view over renderables, which is not changed after this point.
                List<TextRenderable> run = renderables.subList(runStart, i);
                GradientTextRun gradientRun = new VanillaTextRun(run, drawX, totalAdvance);
                states.add(new GradientTextRenderState(pose, gradientRun, gradient, alpha,
                                                       edgeFade, scissor));
                runStart = i;
            }
        }
        return states;
    }

    private static boolean sameBatch(TextRenderable a, TextRenderable b) {
        // Reference comparison: a run needs the same texture view object and the same pipeline
        // object.
        return a.textureView() == b.textureView() && a.guiPipeline() == b.guiPipeline();
    }

    private static final class VanillaTextRun implements GradientTextRun {
        private final List<TextRenderable> textRenderables;
        private final float originX;
        private final float totalAdvance;
        private final GpuTextureView texture;
        private final RenderPipeline pipeline;

        VanillaTextRun(List<TextRenderable> textRenderables, float originX, float totalAdvance) {
            this.textRenderables = textRenderables;
            this.originX = originX;
            this.totalAdvance = totalAdvance;
            // Every member of a run shares these values through sameBatch, so the first one stands
            // for the whole run.
            TextRenderable first = textRenderables.getFirst();
            this.texture = first.textureView();
            this.pipeline = first.guiPipeline();
        }

        @Override
        public RenderPipeline pipeline() {
            return pipeline;
        }

        @Override
        public GpuTextureView texture() {
            return texture;
        }

        @Override
        public GpuSampler sampler() {
            // Always nearest, whereas ModernTextGeometry runs switch to linear for SDF.
            return SceneSamplers.nearestClamp();
        }

        @Override
        public void writeVertices(VertexConsumer consumer, Matrix3x2f pose, GradientSpec gradient,
                                  float alpha, TextEdgeFade edgeFade) {
            // Vanilla renderables take a 4x4 matrix; multiplying identity by the 3x2 pose lifts it
            // into that form.
            Matrix4f pose4f = new Matrix4f().mul(pose);
            VertexConsumer gradientConsumer = new GradientVertexConsumer(consumer, originX,
                                                                         totalAdvance, gradient,
                                                                         alpha, edgeFade);
            for (TextRenderable renderable : textRenderables) {
                // Each glyph writes its own quad into the wrapping consumer, which recolors the
                // vertices with the gradient, alpha and edge fade.
                renderable.render(pose4f, gradientConsumer, 15728880, true);
            }
        }
    }
}
