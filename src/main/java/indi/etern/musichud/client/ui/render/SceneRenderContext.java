package indi.etern.musichud.client.ui.render;

import org.joml.Matrix3x2f;

/**
 * What a {@link RenderScene} draws through during one frame: layers submit element states, which
 * the implementation turns into draws.
 */
public interface SceneRenderContext {
    /** Queues one element for this frame; {@code owner} is the layer that made it. */
    void submit(RenderLayer owner, SceneElementRenderState state);

    /** The GUI-space transform elements are placed with, in GUI units. */
    Matrix3x2f currentPose();

    /** Starts a new stratum, so later elements draw above (and may sample) what came before. */
    void nextStratum();

    /**
     * The graphics the frame draws into, for what is not a scene element (text, icons, outlines);
     * only while a frame renders.
     */
    SceneGraphics graphics();
}
