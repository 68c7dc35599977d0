package indi.etern.musichud.client.ui.render;

/**
 * A scene drawn through the {@link SceneRenderContext} command API.
 */
@FunctionalInterface
public interface RenderScene {
    /** Records draws through the supplied context. */
    void render(SceneRenderContext context);
}
