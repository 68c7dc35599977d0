/*
 * Gives a scene pipeline a name, which is all this interface requires.
 */
package indi.etern.musichud.client.ui.render.pipeline;

public interface ScenePipeline {
    String name();
}
