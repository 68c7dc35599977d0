/*
 * Draws one HUD text line in its box. setText resets the scroll clock when the text changes.
 * update measures the text at the box's height and sets a marquee offset from the time since then.
 * render passes that offset to the static draw, which ScrollingLyricLineRenderer also calls with
 * its own offsets. draw positions the line in a copied pose, fades the cut edges, clips to the box
 * and submits gradient text states to the GUI.
 */
package indi.etern.musichud.client.ui.hud.renderer;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.ui.render.RenderLayer;
import indi.etern.musichud.client.ui.render.RenderStats;
import indi.etern.musichud.client.ui.render.SceneRenderContext;
import indi.etern.musichud.client.ui.render.SceneStyle;
import indi.etern.musichud.client.ui.render.text.GradientSpec;
import indi.etern.musichud.client.ui.render.text.GradientTextRenderState;
import indi.etern.musichud.client.ui.render.text.GradientTextRenderer;
import indi.etern.musichud.client.ui.render.text.TextEdgeFade;
import indi.etern.musichud.client.utils.ui.UniformDataUtils;
import indi.etern.musichud.interfaces.ClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.joml.Matrix3x2f;

/**
 * One line of HUD text in its layout box: the box's height is the text size. Text too wide for
 * the box scrolls (marquee) when the config allows it, and its cut-off edges fade out.
 */
public class TextRenderer implements RenderLayer {
    /** Hold at each end of a scroll, so the start and the end can be read. */
    private static final long SCROLL_HOLD_MILLIS = 2000;
    /** GUI units a second. */
    private static final float SCROLL_SPEED = 15f;
    /** The edge fade's width, in text sizes. */
    private static final float FADE_BAND = 1.5f;
    /**
     * Slack in GUI units before an edge counts as cut.
     */
    private static final float CUT_TOLERANCE = 0.01f;

    public enum Position {
        LEFT,
        /** Right-aligned while the text fits; a longer text starts at the left like any other. */
        RIGHT
    }

    private SceneStyle style;
    /**
     * -1 is opaque white in ARGB.
     */
    private int color = -1;
    private Position position = Position.LEFT;
    private String text = "";
    /**
     * Set when the renderer is made, so the first text's scroll is timed from then unless setText
     * brings a different text.
     */
    private long textSince = MusicHud.getRunningMillis();
    private float scrollOffset;

    public void configure(SceneStyle style, int argbColor, Position position) {
        this.style = style;
        this.color = argbColor;
        this.position = position;
    }

    /** A new text starts its scroll from the beginning. */
    public void setText(String text) {
        String next = text == null ? "" : text;
        // The same text again keeps its place in the scroll.
        if (!next.equals(this.text)) {
            this.text = next;
            textSince = MusicHud.getRunningMillis();
            scrollOffset = 0f;
        }
    }

    /** The text's width in GUI units when drawn at that size. */
    public float measureDisplayWidth(float textSize) {
        return measure(text, textSize);
    }

    @Override
    public void update() {
        SceneStyle current = style;
        if (current == null) {
            return;
        }
        // The box's height is the text size, so the overflow is the text's width at that size
        // minus the box's width.
        float overflow = measure(text, current.getHeight()) - current.getWidth();
        // With marquee off the offset stays 0, and the overflow is cut at the right edge, where it
        // fades.
        scrollOffset = overflow > 0f && ClientConfig.getInstance().getEnableMarqueeText()
                ? scrollOffset(overflow, MusicHud.getRunningMillis() - textSince)
                : 0f;
    }

    @Override
    public void render(SceneRenderContext context) {
        SceneStyle current = style;
        if (current == null) {
            return;
        }
        SceneStyle.AbsolutePosition at = current.calcAbsolutePosition();
        draw(context, text, at.x(), at.y(), current.getWidth(), current.getHeight(), scrollOffset,
                position == Position.RIGHT, color, current.calcAbsoluteAlpha());
    }

    /** Hold at the start, scroll to the end, hold there, then start over. */
    static float scrollOffset(float overflow, long elapsedMillis) {
        // At least 1 ms, so a tiny overflow never divides by zero. Example: an overflow of 30 at
        // 15 units a second scrolls in 2000 ms, in a 6000 ms cycle.
        long scrollMillis = Math.max(1L, (long) (overflow / SCROLL_SPEED * 1000f));
        long cycle = 2 * SCROLL_HOLD_MILLIS + scrollMillis;
        // Continuing the example: 1000 ms into the cycle gives -1000 and offset 0; 3000 ms gives
        // 1000, halfway, so offset 15; from 4000 to 6000 ms it holds at 30.
        long intoScroll = elapsedMillis % cycle - SCROLL_HOLD_MILLIS;
        return Math.clamp(intoScroll / (float) scrollMillis, 0f, 1f) * overflow;
    }

    static float measure(String text, float size) {
        Font font = Minecraft.getInstance().font;
        // Scales the font's width at its own line height to the wanted size; a text 90 wide at
        // line height 9 measures 180 at size 18.
        return font.width(text) * size / font.lineHeight;
    }

    /**
     * Draws text of the given size into a box of the given width, moved left by the scroll offset,
     * as gradient text runs handed to the GUI. The pose carries the position and size, so the
     * glyphs are built at the origin.
     */
    static void draw(SceneRenderContext context, String text, float left, float top, float width, float size,
                     float offset, boolean alignRight, int argb, float alpha) {
        // An alpha at or below 0.004 rounds to at most one step of the 8-bit alpha, so such text
        // is skipped along with empty text and empty boxes.
        if (text.isEmpty() || size <= 0f || width <= 0f || alpha <= 0.004f) {
            return;
        }
        long start = System.nanoTime();
        Font font = Minecraft.getInstance().font;
        float scale = size / font.lineHeight;
        float textWidth = font.width(text) * scale;
        float right = left + width;
        // Right alignment applies only when the text fits; otherwise the offset slides the text
        // left from the box's left edge.
        float originX = alignRight && textWidth <= width ? right - textWidth : left - offset;
        // The context's pose is copied, so translating and scaling here leaves it unchanged for
        // later draws.
        Matrix3x2f pose = new Matrix3x2f(context.currentPose()).translate(originX, top).scale(scale);
        float band = size * FADE_BAND;
        // Only an edge where the text is cut off fades; a box measured to the text's own width
        // differs from it by rounding only.
        TextEdgeFade fade = TextEdgeFade.between(left, right, band, band,
                originX < left - CUT_TOLERANCE ? 1f : 0f, originX + textWidth > right + CUT_TOLERANCE ? 1f : 0f,
                originX, scale);
        // The box is turned into a screen rectangle through the current pose, so glyphs outside it
        // are clipped.
        ScreenRectangle clip = UniformDataUtils.getBounds(left, top, right, top + size, context.currentPose());
        for (GradientTextRenderState state : GradientTextRenderer.build(font, text, 0, 0,
                GradientSpec.flat(argb), alpha, fade, clip, pose)) {
            context.graphics().submitGuiElement(state);
        }
        // Time spent building and submitting, recorded in the render statistics.
        RenderStats.addTextNanos(System.nanoTime() - start);
    }
}
