/*
 * Draws the pushing player's face into its slot. update asks the supplier for the skin texture id,
 * and render draws from the last id it got. render blits the face and hat regions of the 64x64
 * skin into a pose scaled to the slot, tinted only by the HUD alpha. isVisible tells the layout
 * whether the slot is in use.
 */
package indi.etern.musichud.client.ui.hud.renderer;

import indi.etern.musichud.client.ui.render.RenderLayer;
import indi.etern.musichud.client.ui.render.SceneGraphics;
import indi.etern.musichud.client.ui.render.SceneRenderContext;
import indi.etern.musichud.client.ui.render.SceneStyle;

import java.util.function.Supplier;

/**
 * The face of the player who pushed the track, cut from their skin texture (face, then the hat
 * layer over it). Hidden while there is no skin, so the layout gives the slot to the title.
 */
public class PlayerHeadRenderer implements RenderLayer {
    private SceneStyle style;
    private Supplier<String> skinSupplier;
    /** The skin texture's id; polled each frame because the player list can change. */
    private String skin;

    public void configure(SceneStyle style) {
        this.style = style;
    }

    public void setPlayerSkinSupplier(Supplier<String> skinSupplier) {
        this.skinSupplier = skinSupplier;
    }

    @Override
    public void update() {
        Supplier<String> supplier = skinSupplier;
        // A null supplier or a null result hides the head until a later update returns a texture.
        skin = supplier == null ? null : supplier.get();
    }

    public boolean isVisible() {
        return skin != null;
    }

    @Override
    public void render(SceneRenderContext context) {
        SceneStyle current = style;
        String texture = skin;
        if (current == null || texture == null || current.getWidth() <= 0f || current.getHeight() <= 0f) {
            return;
        }
        // Example: an absolute alpha of 0.5 gives 128; anything that rounds to 0 skips drawing.
        int alpha = Math.round(Math.clamp(current.calcAbsoluteAlpha(), 0f, 1f) * 255f);
        if (alpha == 0) {
            return;
        }
        // White RGB leaves the skin's colours as they are, so only the alpha changes.
        int color = alpha << 24 | 0xFFFFFF;
        SceneStyle.AbsolutePosition at = current.calcAbsolutePosition();
        SceneGraphics graphics = context.graphics();
        // Blits take whole GUI units, so the 8x8 face is drawn in a pose scaled to the slot.
        graphics.pose().pushMatrix()
                .translate(at.x(), at.y())
                .scale(current.getWidth() / 8f, current.getHeight() / 8f);
        try {
            graphics.blitTextured(texture, 0, 0, 8, 8, 8, 8, 64, 64, 8, 8, color);
            graphics.blitTextured(texture, 0, 0, 40, 8, 8, 8, 64, 64, 8, 8, color);
        } finally {
            graphics.pose().popMatrix();
        }
    }
}
