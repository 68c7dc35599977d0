/*
 * Draws the shared background transition over the whole GUI window for the screen background,
 * through one lazily created scene. The constructor wires a style box and the transition into the
 * renderer once. Each render call first stretches that box to the current GUI size, then hands the
 * frame to the renderer. pause lets the renderer drop its cover state until drawing resumes.
 */
package indi.etern.musichud.client.ui.hud.scene;

import indi.etern.musichud.client.ui.hud.metadata.SceneRenderData;
import indi.etern.musichud.client.ui.hud.presentation.BackgroundState;
import indi.etern.musichud.client.ui.hud.renderer.BackgroundRenderer;
import indi.etern.musichud.client.ui.hud.renderer.BackgroundTarget;
import indi.etern.musichud.client.ui.render.RenderScene;
import indi.etern.musichud.client.ui.render.SceneGraphics;
import indi.etern.musichud.client.ui.render.SceneRenderContext;
import indi.etern.musichud.client.ui.render.SceneStyle;

/**
 * The main screen's background: the HUD's background (the shared transition of
 * {@link BackgroundState}) over the whole window, drawn for {@link BackgroundTarget#GUI}. The
 * renderer bakes each frame into MinecraftBackgroundTexture, which the screen's
 * MinecraftBackgroundView shows.
 */
public final class GuiBackgroundScene implements RenderScene {
    /**
     * Volatile, so the double-checked creation in getInstance publishes a fully configured scene
     * to other threads.
     */
    private static volatile GuiBackgroundScene INSTANCE;
    private final BackgroundRenderer renderer = new BackgroundRenderer(BackgroundTarget.GUI);
    /**
     * Mutable box shared with the renderer through the render data. It starts at zero size, and
     * render resizes it before each draw.
     */
    private final SceneStyle style = new SceneStyle(0, 0, 0, 0, 0);

    private GuiBackgroundScene() {
        // Configured as HudScene configures the HUD's background renderer.
        SceneRenderData data = new SceneRenderData(style);
        data.setTransitionableBackground(BackgroundState.getInstance().getTransition());
        // Configured once, at creation, so every later frame draws the same transition object that
        // BackgroundState hands out.
        renderer.configure(data);
    }

    public static GuiBackgroundScene getInstance() {
        if (INSTANCE == null) {
            synchronized (GuiBackgroundScene.class) {
                if (INSTANCE == null) {
                    INSTANCE = new GuiBackgroundScene();
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public void render(SceneRenderContext context) {
        // The window can be resized while the screen is open, so the box follows it every frame.
        SceneGraphics graphics = context.graphics();
        style.setBounds(0, 0, graphics.guiWidth(), graphics.guiHeight());
        renderer.render(context);
    }

    /** Lets go of the cover while no screen shows the background, as the hidden HUD does. */
    public void pause() {
        // Only the cover state goes; the renderer and its configuration stay, so a later render
        // carries on without setup.
        renderer.releaseCoverState();
    }
}
