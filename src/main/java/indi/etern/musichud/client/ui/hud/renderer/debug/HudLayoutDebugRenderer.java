/*
 * Draws debug outlines of the HUD's layout boxes. Each frame, render reads the nine slot styles
 * from the configured HudLayouts and outlines each in the colour at the same index, with white for
 * the whole HUD. Nothing is drawn until configure has been given layouts.
 */
package indi.etern.musichud.client.ui.hud.renderer.debug;

import indi.etern.musichud.client.ui.hud.presentation.HudLayouts;
import indi.etern.musichud.client.ui.render.RenderLayer;
import indi.etern.musichud.client.ui.render.SceneGraphics;
import indi.etern.musichud.client.ui.render.SceneRenderContext;
import indi.etern.musichud.client.ui.render.SceneStyle;

import java.util.List;

/**
 * Outlines the HUD and every slot of its layout, each in its own colour, so a layout setting can
 * be checked by eye (config {@code showHudLayoutBoxes}).
 */
public class HudLayoutDebugRenderer implements RenderLayer {
    /**
     * One colour per slot, in the order render lists the slots; both lists must stay the same
     * length.
     */
    private static final int[] COLORS = {
            0xFFFFFFFF, 0xFFFF4040, 0xFF40FF40, 0xFF4080FF, 0xFFFFFF40,
            0xFFFF40FF, 0xFF40FFFF, 0xFFFF9040, 0xFFB080FF
    };

    private HudLayouts layouts;

    public void configure(HudLayouts layouts) {
        this.layouts = layouts;
    }

    @Override
    public void render(SceneRenderContext context) {
        HudLayouts current = layouts;
        if (current == null) {
            return;
        }
        List<SceneStyle> slots = List.of(current.getBaseStyle(), current.getImageStyle(),
                current.getTitleStyle(), current.getHeadStyle(), current.getStatusStyle(),
                current.getLyricsStyle(), current.getArtistsStyle(), current.getPlayTimeStyle(),
                current.getProgressStyle());
        SceneGraphics graphics = context.graphics();
        for (int i = 0; i < slots.size(); i++) {
            outline(graphics, slots.get(i), COLORS[i]);
        }
    }

    /** One GUI unit wide, inside the slot's box rounded to whole units; empty slots are skipped. */
    private static void outline(SceneGraphics graphics, SceneStyle style, int color) {
        // Example: a box at x 10.4 with width 30 runs from 10 to 40 after rounding.
        SceneStyle.AbsolutePosition at = style.calcAbsolutePosition();
        int x1 = Math.round(at.x());
        int y1 = Math.round(at.y());
        int x2 = Math.round(at.x() + style.getWidth());
        int y2 = Math.round(at.y() + style.getHeight());
        // Boxes narrower or shorter than one unit after rounding are skipped.
        if (x2 - x1 < 1 || y2 - y1 < 1) {
            return;
        }
        // Top and bottom span the full width; the sides stop one unit short at each end, so the
        // corners are not filled twice.
        graphics.fill(x1, y1, x2, y1 + 1, color);
        graphics.fill(x1, y2 - 1, x2, y2, color);
        graphics.fill(x1, y1 + 1, x1 + 1, y2 - 1, color);
        graphics.fill(x2 - 1, y1 + 1, x2, y2 - 1, color);
    }
}
