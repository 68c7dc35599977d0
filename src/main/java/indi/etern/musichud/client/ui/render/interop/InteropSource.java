package indi.etern.musichud.client.ui.render.interop;

import indi.etern.musichud.client.ui.render.pipeline.SceneTextureRef;

/** A backend texture represented as a read-only 2D canvas image. */
public interface InteropSource extends SceneTextureRef {
    int width();

    int height();

    /**
     * Returned by SceneInterop.importImage; reads are bracketed by beginRead and endRead.
     */
    void close();
}
