// Stand-in for Minecraft's GUI extractor, which GUI layers and screens submit a frame's drawing to.
// It records each submission as a plain line (what, where, colour, stratum, pose, scissor) so the
// example host can print what the last frame drew; an element drawn with the font's pipeline is
// read back as the text its glyph quads spell.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

/**
 * Nothing is drawn: each submission only becomes a text line in recorded, unlike Minecraft's
 * extractor, which passes its state on to the GUI renderer.
 */
public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<ScreenRectangle> scissors = new ArrayDeque<>();
    private final List<String> recorded = new ArrayList<>();
    private int stratum;

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Later submissions draw above everything submitted so far. */
    public void nextStratum() {
        stratum++;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        record("fill %d,%d..%d,%d %s", x1, y1, x2, y2, argb(color));
    }

    public void drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        // The font argument is unused; the string is recorded as given rather than laid out into
        // glyphs.
        record("text \"%s\" at %d,%d %s%s", text, x, y, argb(color), dropShadow ? " shadow" : "");
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    /** Draws a sprite of the GUI atlas stretched to the given box. */
    public void blitSprite(Identifier sprite, int x, int y, int width, int height, int color) {
        record("sprite %s at %d,%d %dx%d %s", sprite, x, y, width, height, argb(color));
    }

    /** Draws a region (u, v, regionWidth x regionHeight) of a texture into the given box. */
    public void blit(Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
        record("blit %s at %d,%d %dx%d from %s,%s %dx%d of %dx%d %s", texture, x, y, width, height,
                fmt(u), fmt(v), regionWidth, regionHeight, textureWidth, textureHeight, argb(color));
    }

    /** Takes an element as the game's GUI renderer would: it builds its vertices at once. */
    public void submitGuiElement(GuiElementRenderState state) {
        CountingConsumer vertices = new CountingConsumer();
        state.buildVertices(vertices);
        String clip = state.scissorArea() == null ? "" : ", clip " + state.scissorArea();
        if (isText(state) && vertices.count >= 4) {
            float[] q = vertices.quads;
            record("element %s \"%s\" at %s,%s height %s %s, %d vertices%s", state.getClass().getSimpleName(),
                    vertices.text(), fmt(q[0]), fmt(q[1]), fmt(q[5] - q[1]), argb(vertices.firstColor),
                    vertices.count, clip);
        } else {
            record("element %s pipeline %s, %d vertices%s", state.getClass().getSimpleName(), state.pipeline(),
                    vertices.count, clip);
        }
    }

    private static boolean isText(GuiElementRenderState state) {
        return state.pipeline().getLocation().getPath().equals("pipeline/gui_text");
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        ScreenRectangle rect = new ScreenRectangle(x1, y1, x2 - x1, y2 - y1);
        ScreenRectangle outer = scissors.peek();
        if (outer != null) {
            ScreenRectangle inner = rect.intersection(outer);
            rect = inner != null ? inner : new ScreenRectangle(x1, y1, 0, 0);
        }
        scissors.push(rect);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    public ScreenRectangle peekScissor() {
        return scissors.peek();
    }

    /** What this frame submitted, one line per item, in submission order. */
    public List<String> recorded() {
        return List.copyOf(recorded);
    }

    private void record(String format, Object... args) {
        StringBuilder line = new StringBuilder(String.format(Locale.ROOT, format, args));
        if (stratum > 0) line.append(" [stratum ").append(stratum).append(']');
        Matrix3x2f m = pose;
        if (m.m00 == 1 && m.m01 == 0 && m.m10 == 0 && m.m11 == 1) {
            if (m.m20 != 0 || m.m21 != 0) line.append(" [translate ").append(fmt(m.m20)).append(',').append(fmt(m.m21)).append(']');
        } else {
            line.append(" [pose ").append(fmt(m.m00)).append(',').append(fmt(m.m01)).append(',')
                    .append(fmt(m.m10)).append(',').append(fmt(m.m11)).append(" +")
                    .append(fmt(m.m20)).append(',').append(fmt(m.m21)).append(']');
        }
        if (!scissors.isEmpty()) line.append(" [scissor ").append(scissors.peek()).append(']');
        recorded.add(line.toString());
    }

    private static String argb(int color) {
        return String.format("#%08X", color);
    }

    private static String fmt(float f) {
        return f == (int) f ? Integer.toString((int) f) : String.format(Locale.ROOT, "%.2f", f);
    }

    /**
     * Counts vertices and keeps, per glyph quad (4 vertices), its first corner and UV and the
     * corner after, which is enough to spell the text and place it.
     */
    private static final class CountingConsumer implements VertexConsumer {
        /** Per quad: x0, y0, u0, v0, x of the third vertex, y of the second. */
        private float[] quads = new float[6 * 16];
        private int count;
        private int firstColor;

        private float[] slot() {
            int needed = (count / 4 + 1) * 6;
            if (needed > quads.length) quads = java.util.Arrays.copyOf(quads, needed * 2);
            return quads;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            float[] q = slot();
            int base = count / 4 * 6;
            switch (count % 4) {
                case 0 -> { q[base] = x; q[base + 1] = y; }
                case 1 -> q[base + 5] = y;
                case 2 -> q[base + 4] = x;
                default -> { }
            }
            count++;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            if (count == 1) firstColor = alpha << 24 | red << 16 | green << 8 | blue;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            if (count % 4 == 1) {
                int base = (count - 1) / 4 * 6;
                quads[base + 2] = u;
                quads[base + 3] = v;
            }
            return this;
        }

        /** The glyphs' characters; a gap wider than one advance was a space the font skipped. */
        private String text() {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < count / 4; i++) {
                int base = i * 6;
                if (i > 0) {
                    float advance = (quads[base - 2] - quads[base - 6]) * Font.ADVANCE / 5f;
                    int spaces = Math.round((quads[base] - quads[base - 6]) / advance) - 1;
                    text.append(" ".repeat(Math.max(0, spaces)));
                }
                int cp = Math.round(quads[base + 2] * Font.GLYPH_GRID) + Math.round(quads[base + 3] * Font.GLYPH_GRID) * Font.GLYPH_GRID;
                text.appendCodePoint(cp);
            }
            return text.toString();
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            return this;
        }
    }
}
