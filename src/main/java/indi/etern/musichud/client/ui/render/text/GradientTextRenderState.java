/*
 * Wraps one glyph run as a GUI element together with its gradient, alpha, edge fade, pose and
 * scissor. When the GUI renderer asks, it hands vertex writing to the run and takes the pipeline,
 * texture and sampler from that run. The texture setup is built on first request and then cached.
 */
package indi.etern.musichud.client.ui.render.text;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

public final class GradientTextRenderState implements GuiElementRenderState {
    private final Matrix3x2f pose;
    private final GradientTextRun run;
    private final GradientSpec gradient;
    private final float alpha;
    private final TextEdgeFade fade;
    private final @Nullable ScreenRectangle scissorArea;

    /**
     * Stays null until the first textureSetup call, then holds the cached setup.
     */
    private @Nullable TextureSetup textureSetup;

    public GradientTextRenderState(Matrix3x2f pose, GradientTextRun run, GradientSpec gradient,
                                   float alpha, TextEdgeFade fade,
                                   @Nullable ScreenRectangle scissorArea) {
        this.pose = pose;
        this.run = run;
        this.gradient = gradient;
        this.alpha = alpha;
        // A null fade is treated as no edge fade.
        this.fade = fade == null ? TextEdgeFade.NONE : fade;
        this.scissorArea = scissorArea;
    }

    @Override
    public void buildVertices(@NotNull VertexConsumer consumer) {
        // The run writes its own vertices, using this state's pose, gradient, alpha and fade.
        run.writeVertices(consumer, pose, gradient, alpha, fade);
    }

    @Override
    public @NotNull RenderPipeline pipeline() {
        return run.pipeline();
    }

    @Override
    public @NotNull TextureSetup textureSetup() {
        if (textureSetup == null) {
            // Pairs the run's glyph texture and sampler with the lightmap. It is built only once,
            // so later changes to what the run returns are not picked up.
            textureSetup = TextureSetup.singleTextureWithLightmap(run.texture(), run.sampler());
        }
        return textureSetup;
    }

    @Override
    public @Nullable ScreenRectangle scissorArea() {
        return scissorArea;
    }

    @Override
    public @Nullable ScreenRectangle bounds() {
        // No bounds are reported for this element.
        return null;
    }
}
