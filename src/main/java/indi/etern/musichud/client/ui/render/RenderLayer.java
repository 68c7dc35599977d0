package indi.etern.musichud.client.ui.render;

/**
 * One pluggable layer rendered through a {@link SceneRenderContext}.
 */
public interface RenderLayer {
    /**
     * Advances layer state before rendering. Does nothing by default.
     */
    default void update() {}

    /**
     * Renders the layer through the supplied context.
     */
    void render(SceneRenderContext context);
}
