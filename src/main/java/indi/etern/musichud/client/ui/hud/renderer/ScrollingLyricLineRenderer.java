/*
 * Animates the HUD's two lyric rows. setLines stores the new pair and stamps changedAt. update
 * turns the time since then into an eased progress from 0 to 1. render places the leaving, first
 * and second lines by that progress. The first line's scroll is timed from the same changedAt,
 * against the line's duration.
 */
package indi.etern.musichud.client.ui.hud.renderer;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.ui.render.RenderLayer;
import indi.etern.musichud.client.ui.render.SceneRenderContext;
import indi.etern.musichud.client.ui.render.SceneStyle;

import java.util.Objects;

import lombok.Setter;

/**
 * The two lyric lines of the HUD: the line being sung on top and the next one below, dimmer and
 * smaller. When the lines change, the second row rises into the first while the old first line
 * leaves upwards. A first line too wide for the box scrolls across over the time it is sung.
 */
public class ScrollingLyricLineRenderer implements RenderLayer {
    private static final long TRANSITION_MILLIS = 300;
    /** Part of a long line's time spent still at each end before and after its scroll. */
    private static final float SCROLL_HOLD = 0.15f;
    private static final int LINE1_COLOR = 0xFFFFFFFF;
    private static final int LINE2_COLOR = 0x99FFFFFF;

    /** A timed lyric line: shown from its start for its duration (both in milliseconds). */
    public record Line(String text, long startMillis, long durationMillis) {
    }

    @Setter
    private SceneStyle hudStyle;
    @Setter
    private float line1Height;
    @Setter
    private float line2Height;
    @Setter
    private int lineSpacing;
    private Line line1;
    private Line line2;
    /** The first line being replaced, drawn while the transition runs. */
    private Line leaving;
    /**
     * Half of Long.MIN_VALUE means no transition: running millis minus it stays far from overflow
     * and gives a progress of 1 at once.
     */
    private long changedAt = Long.MIN_VALUE / 2;
    private float progress = 1f;

    /** Unchanged lines are ignored, so the presenter may submit the same pair again. */
    public void setLines(Line line1, Line line2, boolean animate) {
        if (Objects.equals(line1, this.line1) && Objects.equals(line2, this.line2)) {
            return;
        }
        // Only a changed first line leaves; when only the second line changes, the rows still
        // replay their rise with nothing leaving.
        leaving = animate && !Objects.equals(line1, this.line1) ? this.line1 : null;
        this.line1 = line1;
        this.line2 = line2;
        // Without animation, changedAt goes back to the far past, so update sets progress straight
        // to 1.
        changedAt = animate ? MusicHud.getRunningMillis() : Long.MIN_VALUE / 2;
    }

    public void clear() {
        line1 = null;
        line2 = null;
        leaving = null;
    }

    @Override
    public void update() {
        float linear = Math.clamp((MusicHud.getRunningMillis() - changedAt) / (float) TRANSITION_MILLIS, 0f, 1f);
        // Ease-out: the rise slows into place.
        progress = 1f - (1f - linear) * (1f - linear);
        if (progress >= 1f) {
            // Once the rows have settled, the old line is dropped so render stops passing it on.
            leaving = null;
        }
    }

    @Override
    public void render(SceneRenderContext context) {
        SceneStyle style = hudStyle;
        if (style == null || style.getWidth() <= 0f) {
            return;
        }
        float alpha = style.calcAbsoluteAlpha();
        float width = style.getWidth();
        SceneStyle.AbsolutePosition at = style.calcAbsolutePosition();
        // The two rows sit in the middle of whatever height the layout gave the lyrics.
        float rows = line1Height + lineSpacing + line2Height;
        // Extra height is split above and below the rows; a box shorter than the rows starts them
        // at its top and lets them run past.
        float row1 = at.y() + Math.max(0f, (style.getHeight() - rows) / 2f);
        float row2 = row1 + line1Height + lineSpacing;
        float t = progress;
        Line first = line1;
        Line second = line2;
        Line old = leaving;
        if (old != null) {
            // The old line rises by one line height from the first row while fading out.
            TextRenderer.draw(context, old.text(), at.x(), row1 - line1Height * t, width, line1Height,
                    0f, false, LINE1_COLOR, alpha * (1f - t));
        }
        if (first != null) {
            // The new first line grows from the second row's size to the first row's size while
            // moving up; at t=0.5, heights 10 and 7 give size 8.5.
            float size = line2Height + (line1Height - line2Height) * t;
            float y = row2 + (row1 - row2) * t;
            TextRenderer.draw(context, first.text(), at.x(), y, width, size,
                    scrollOffset(first, size, width), false, LINE1_COLOR, alpha);
        }
        if (second != null) {
            // The new second line rises from one row height below its place while fading in.
            TextRenderer.draw(context, second.text(), at.x(), row2 + line2Height * (1f - t), width, line2Height,
                    0f, false, LINE2_COLOR, alpha * t);
        }
    }

    /** A line wider than the box crosses it during the middle part of the time it is sung. */
    private float scrollOffset(Line line, float size, float width) {
        // Measured at the current size, so the overflow grows while the line is still rising.
        float overflow = TextRenderer.measure(line.text(), size) - width;
        if (overflow <= 0f || line.durationMillis() <= 0L) {
            return 0f;
        }
        float shown = (MusicHud.getRunningMillis() - changedAt) / (float) line.durationMillis();
        // Example: a 4000 ms line shown for 2000 ms gives shown 0.5 and (0.5 - 0.15) / 0.7 = 0.5,
        // so half the overflow. Before 15% and after 85% of the time it rests at the ends.
        return Math.clamp((shown - SCROLL_HOLD) / (1f - 2f * SCROLL_HOLD), 0f, 1f) * overflow;
    }
}
