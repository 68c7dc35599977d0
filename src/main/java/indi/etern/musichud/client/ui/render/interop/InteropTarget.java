package indi.etern.musichud.client.ui.render.interop;

import icyllis.arc3d.sketch.Image;

import org.jetbrains.annotations.Nullable;

/** A backend texture view represented as a writable canvas surface. */
public interface InteropTarget extends AutoCloseable {
    int width();

    int height();

    /**
     * Null when the backend offers no Arc3D image for this target.
     */
    @Nullable
    Image arcImage();

    @Override
    void close();
}
