/*
 * Adapts the game's GUI extractor to the scene graphics interface. Pose, strata, text, fills,
 * scissor and raw GUI elements are passed straight through. Only blitTextured does more: it parses
 * the sprite into an identifier and prepares the texture's sampling for the drawn size before
 * blitting.
 */
package indi.etern.musichud.client.ui.render;

import com.mojang.blaze3d.platform.Window;

import indi.etern.musichud.client.ui.render.gpu.blaze3d.TextureSampling;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * Scene graphics over the game's GUI extractor: what a scene draws becomes part of the GUI frame
 * being extracted, in order with the rest of it.
 */
public final class VanillaSceneGraphics implements SceneGraphics {
    /**
     * All drawing is forwarded to this extractor; this class keeps no drawing state of its own.
     */
    private final GuiGraphicsExtractor graphics;

    public VanillaSceneGraphics(GuiGraphicsExtractor graphics) {
        this.graphics = graphics;
    }

    @Override
    public Matrix3x2fStack pose() {
        return graphics.pose();
    }

    @Override
    public void nextStratum() {
        graphics.nextStratum();
    }

    /**
     * The sprite is a texture id ("namespace:path") of the texture manager. Scene textures are
     * often drawn smaller than they are, so sampling is prepared for minification first.
     */
    @Override
    public void blitTextured(String sprite, int x, int y, int u, int v, int width, int height,
                             int textureWidth, int textureHeight, int sourceWidth, int sourceHeight, int color) {
        // The sprite string is parsed as "namespace:path". SceneRenderContextImpl passes the
        // toString of the id it registered.
        Identifier texture = Identifier.parse(sprite);
        TextureSampling.prepareBlit(texture, sourceWidth, sourceHeight, textureWidth, textureHeight,
                width, height, guiScale());
        // The extractor takes the source size before the texture size, which is the reverse of
        // this method's parameter order.
        graphics.blit(texture, x, y, u, v, width, height, sourceWidth, sourceHeight,
                textureWidth, textureHeight, color);
    }

    @Override
    public void drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        graphics.drawString(font, text, x, y, color, shadow);
    }

    @Override
    public void fill(int x1, int y1, int x2, int y2, int color) {
        graphics.fill(x1, y1, x2, y2, color);
    }

    @Override
    public int guiWidth() {
        return graphics.guiWidth();
    }

    @Override
    public int guiHeight() {
        return graphics.guiHeight();
    }

    @Override
    public void pushScissor(int x, int y, int width, int height) {
        // The interface passes a width and height, while the extractor wants two corners, so the
        // far corner is x + width, y + height.
        graphics.enableScissor(x, y, x + width, y + height);
    }

    @Override
    public void popScissor() {
        graphics.disableScissor();
    }

    @Override
    public void submitGuiElement(GuiElementRenderState state) {
        graphics.submitGuiElement(state);
    }

    private static float guiScale() {
        Minecraft minecraft = Minecraft.getInstance();
        Window window = minecraft == null ? null : minecraft.getWindow();
        // Unlike the scale in SceneRenderContextImpl, the raw window scale is passed on as a float
        // without being clamped to 1.
        return window == null ? 1f : window.getGuiScale();
    }
}
