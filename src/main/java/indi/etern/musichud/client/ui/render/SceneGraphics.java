package indi.etern.musichud.client.ui.render;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.joml.Matrix3x2fStack;

/**
 * The drawing surface handed to scene elements, exposing its pose stack and scissor stack
 * alongside the draw calls.
 */
public interface SceneGraphics {
    Matrix3x2fStack pose();

    void nextStratum();

    void blitTextured(String sprite, int x, int y, int u, int v, int width, int height,
                      int textureWidth, int textureHeight, int sourceWidth, int sourceHeight, int color);

    void drawString(Font font, String text, int x, int y, int color, boolean shadow);

    void fill(int x1, int y1, int x2, int y2, int color);

    int guiWidth();

    int guiHeight();

    void pushScissor(int x, int y, int width, int height);

    void popScissor();

    /** Hands a GUI element (such as a text run) to the frame's GUI as it is, in drawing order. */
    void submitGuiElement(GuiElementRenderState state);
}
