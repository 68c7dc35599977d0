// Stand-in for Minecraft's font: every character advances 6 px, lines are 9 px high; glyphs are
// quads on one atlas texture made through the stand-in device, one cell per character of the
// Basic Multilingual Plane, so what a text element drew can be read back from its UVs.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.StringSplitter;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/**
 * Every code point measures 6 px here, unlike Minecraft's font, where each glyph has its own
 * advance, so a narrow letter such as i measures less than a wide one.
 */
public class Font {
    public static final int ADVANCE = 6;
    /** The atlas is a GLYPH_GRID x GLYPH_GRID grid of cells; a character's cell is its code. */
    public static final int GLYPH_GRID = 256;
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(ADVANCE);
    private final GpuTextureView atlas;
    private final RenderPipeline pipeline = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/gui_text"))
            .withVertexShader(Identifier.withDefaultNamespace("core/rendertype_text"))
            .withFragmentShader(Identifier.withDefaultNamespace("core/rendertype_text"))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX)
            .build();

    public Font() {
        GpuTexture texture = RenderSystem.getDevice().createTexture("font atlas",
                GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_COPY_DST, GpuFormat.RGBA8_UNORM, 256, 256, 1, 1);
        atlas = RenderSystem.getDevice().createTextureView(texture);
    }

    public int width(String text) {
        return (int) splitter.stringWidth(text);
    }

    public int width(FormattedText text) {
        return (int) splitter.stringWidth(text);
    }

    public int width(FormattedCharSequence text) {
        return (int) splitter.stringWidth(text);
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    /** One glyph per visible character, laid out left to right from (x, y). */
    public PreparedText prepareText(String text, float x, float y, int color, boolean dropShadow,
                                    int backgroundColor) {
        // dropShadow and backgroundColor are ignored, so no shadow or background quads are ever
        // prepared, whereas Minecraft adds them when asked.
        List<Glyph> glyphs = new ArrayList<>();
        float pen = x;
        for (int cp : text.codePoints().toArray()) {
            if (!Character.isWhitespace(cp)) glyphs.add(new Glyph(cp, pen, y, color));
            pen += ADVANCE;
        }
        return visitor -> glyphs.forEach(visitor::acceptGlyph);
    }

    @FunctionalInterface
    public interface PreparedText {
        void visit(GlyphVisitor visitor);
    }

    public interface GlyphVisitor {
        default void acceptGlyph(TextRenderable.Styled glyph) {
        }

        default void acceptEffect(TextRenderable effect) {
        }
    }

    /** A 5x8 quad whose UVs pick the character's cell in the atlas grid. */
    private final class Glyph implements TextRenderable.Styled {
        private final int codepoint;
        private final float x;
        private final float y;
        private final int color;

        Glyph(int codepoint, float x, float y, int color) {
            this.codepoint = codepoint;
            this.x = x;
            this.y = y;
            this.color = color;
        }

        @Override
        public GpuTextureView textureView() {
            return atlas;
        }

        @Override
        public RenderPipeline guiPipeline() {
            return pipeline;
        }

        @Override
        public void render(Matrix4f pose, VertexConsumer consumer, int packedLight, boolean flat) {
            float cell = 1f / GLYPH_GRID;
            float u0 = (codepoint % GLYPH_GRID) * cell, v0 = (codepoint / GLYPH_GRID % GLYPH_GRID) * cell;
            float u1 = u0 + cell, v1 = v0 + cell;
            consumer.addVertex(pose, x, y, 0).setColor(color).setUv(u0, v0).setLight(packedLight);
            consumer.addVertex(pose, x, y + 8, 0).setColor(color).setUv(u0, v1).setLight(packedLight);
            consumer.addVertex(pose, x + 5, y + 8, 0).setColor(color).setUv(u1, v1).setLight(packedLight);
            consumer.addVertex(pose, x + 5, y, 0).setColor(color).setUv(u1, v0).setLight(packedLight);
        }
    }
}
