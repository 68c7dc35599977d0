/*
 * Draws the audio status icon from the status handed to updateStatus. render reads the running
 * clock for the animation and scales a pose so the 12x12 grid fills the slot. It then picks a
 * pattern by status. Every fill takes the slot's absolute alpha, so the icon fades with the HUD.
 */
package indi.etern.musichud.client.ui.hud.renderer;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.audio.StreamAudioPlayer;
import indi.etern.musichud.client.ui.render.RenderLayer;
import indi.etern.musichud.client.ui.render.SceneGraphics;
import indi.etern.musichud.client.ui.render.SceneRenderContext;
import indi.etern.musichud.client.ui.render.SceneStyle;

/**
 * The playback status icon, drawn with fills on a 12-unit grid scaled to the slot: bouncing bars
 * while playing, pulsing dots while buffering (amber while retrying), two pause bars otherwise.
 */
public class PlayingStatusRenderer implements RenderLayer {
    private static final int GRID = 12;
    private static final int WHITE = 0xFFFFFF;
    private static final int AMBER = 0xFFB040;

    private SceneStyle style;
    private boolean visible = true;
    private StreamAudioPlayer.Status status = StreamAudioPlayer.Status.IDLE;

    public void configure(SceneStyle style) {
        this.style = style;
    }

    public void setVisibility(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void updateStatus(StreamAudioPlayer.Status status) {
        // Null maps to IDLE, so render never switches on null.
        this.status = status == null ? StreamAudioPlayer.Status.IDLE : status;
    }

    @Override
    public void render(SceneRenderContext context) {
        SceneStyle current = style;
        if (!visible || current == null || current.getWidth() <= 0f || current.getHeight() <= 0f) {
            return;
        }
        float alpha = Math.clamp(current.calcAbsoluteAlpha(), 0f, 1f);
        // An alpha this low rounds to at most one step of the 8-bit alpha, so drawing is skipped.
        if (alpha <= 0.004f) {
            return;
        }
        float seconds = MusicHud.getRunningMillis() / 1000f;
        SceneStyle.AbsolutePosition at = current.calcAbsolutePosition();
        SceneGraphics graphics = context.graphics();
        graphics.pose().pushMatrix()
                .translate(at.x(), at.y())
                .scale(current.getWidth() / GRID, current.getHeight() / GRID);
        try {
            switch (status) {
                case PLAYING -> {
                    for (int i = 0; i < 3; i++) {
                        // Out of phase, so the bars read as a level meter rather than one block.
                        float wave = 0.5f + 0.5f * (float) Math.sin(seconds * 7f + i * 2.1f);
                        // Heights run from 3 to 10 grid units and all end at row 11. At wave 0 a
                        // bar covers rows 8 to 11, and at wave 1 rows 1 to 11. The bars sit at
                        // columns 1-3, 5-7 and 9-11.
                        int height = 3 + Math.round(wave * 7f);
                        graphics.fill(1 + 4 * i, 11 - height, 3 + 4 * i, 11, color(WHITE, alpha));
                    }
                }
                case BUFFERING, RETRYING -> {
                    int rgb = status == StreamAudioPlayer.Status.RETRYING ? AMBER : WHITE;
                    for (int i = 0; i < 3; i++) {
                        // Brightness swings between 0.35 and 1 of the alpha; each dot lags the one
                        // before by 1.2, so the peak runs left to right.
                        float pulse = 0.35f + 0.65f * (0.5f + 0.5f * (float) Math.sin(seconds * 6f - i * 1.2f));
                        graphics.fill(1 + 4 * i, 5, 3 + 4 * i, 7, color(rgb, alpha * pulse));
                    }
                }
                case IDLE -> {
                    // Two pause bars, each two units wide, from row 2 to row 10, at 60% of the
                    // alpha.
                    graphics.fill(3, 2, 5, 10, color(WHITE, alpha * 0.6f));
                    graphics.fill(7, 2, 9, 10, color(WHITE, alpha * 0.6f));
                }
            }
        } finally {
            graphics.pose().popMatrix();
        }
    }

    private static int color(int rgb, float alpha) {
        // Expects alpha in 0..1, which render keeps by clamping and by multiplying only by factors
        // no greater than 1; an alpha of 1 gives 0xFF in the top byte.
        return Math.round(alpha * 255f) << 24 | rgb;
    }
}
