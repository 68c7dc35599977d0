/*
 * Callback through which SceneUniform.checkDirty reports that a uniform block has changed.
 */
package indi.etern.musichud.client.ui.render.pipeline;

@FunctionalInterface
public interface DirtyMarker {
    void markDirty();
}
