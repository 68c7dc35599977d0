/*
 * Builds a parent and a child SceneStyle and checks the absolute centre, alpha and uniform bytes
 * the child derives through its parent, with or without a booted game.
 */
package indi.etern.musichud.client.ui.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.platform.Window;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;

import org.joml.Matrix3x2f;
import org.junit.jupiter.api.Test;

class SceneStyleTest {
    /**
     * A right/bottom aligned base counts its offsets from the window's far edges (or uses them as
     * they are without a game); a child sits at its layout bounds inside the base, and its alpha
     * is the product of the chain.
     */
    @Test
    void childFollowsItsAlignedParentInPositionAlphaAndUniform() {
        SceneStyle base = new SceneStyle(8, 6, 200, 52, 12, HorizontalAlign.RIGHT, VerticalAlign.BOTTOM);
        SceneStyle child = new SceneStyle(0, 0, 32, 32, 4);
        child.setParent(base);
        child.setBounds(10, 4, 40, 20);
        base.setAlpha(0.5f);
        child.setAlpha(0.4f);
        Minecraft minecraft = Minecraft.getInstance();
        Window window = minecraft == null ? null : minecraft.getWindow();
        // For a GUI width of 480, the base's left is 480 - 200 - 8 = 272, and the child's centre x
        // is 272 + 10 + 40 / 2 = 302.
        float left = window == null ? 8 : window.getGuiScaledWidth() - 200 - 8;
        float top = window == null ? 6 : window.getGuiScaledHeight() - 52 - 6;

        SceneStyle.AbsolutePosition center = child.calcAbsoluteCenterPosition(null);
        assertEquals(left + 10 + 20, center.x(), 1e-3f);
        assertEquals(top + 4 + 10, center.y(), 1e-3f);
        // 0.5 times 0.4.
        assertEquals(0.2f, child.calcAbsoluteAlpha(), 1e-6f);

        // The context's pose moves the centre, as a translated scene would.
        SceneStyle.AbsolutePosition moved = child.calcAbsoluteCenterPosition(new SceneRenderContext() {
            @Override public void submit(RenderLayer owner, SceneElementRenderState state) {}
            @Override public Matrix3x2f currentPose() { return new Matrix3x2f().translation(100, 50); }
            @Override public void nextStratum() {}
            @Override public SceneGraphics graphics() { throw new UnsupportedOperationException(); }
        });
        assertEquals(center.x() + 100, moved.x(), 1e-3f);
        assertEquals(center.y() + 50, moved.y(), 1e-3f);

        // The buffer is sized by the style's own UBO size and keeps ByteBuffer's default
        // big-endian order for the absolute reads, which expect the block to start at index 0.
        ByteBuffer buffer = ByteBuffer.allocate(child.getUBOSize());
        child.write(buffer);
        // The child's absolute top-left, its size, radius 4 and chained alpha 0.2, then two zeros.
        float[] expected = {left + 10, top + 4, 40, 20, 4, 0.2f, 0, 0};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], buffer.getFloat(i * 4), 1e-3f, "field " + i);
        }
    }
}
