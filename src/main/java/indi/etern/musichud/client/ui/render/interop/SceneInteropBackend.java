/*
 * Every operation has a default that does nothing or reports no support, so NOOP is an empty
 * anonymous class and implementations override only what they provide.
 */
package indi.etern.musichud.client.ui.render.interop;

import icyllis.arc3d.engine.Image;
import icyllis.arc3d.engine.ImmediateContext;

import indi.etern.musichud.client.ui.render.gpu.SceneGpuTexture;

import org.jetbrains.annotations.Nullable;

/** Backend-specific cross-engine texture operations. */
public interface SceneInteropBackend {
    SceneInteropBackend NOOP = new SceneInteropBackend() {
    };

    default InteropCapabilities capabilities() {
        return InteropCapabilities.NONE;
    }

    default boolean delaysExportedTextures() {
        return false;
    }

    @Nullable
    default InteropSource importImage(
            @Nullable Image image,
            InteropUsage usage) {
        // The caller's image reference is taken over here. Releasing it keeps it from leaking when
        // no import happens.
        if (image != null)
            image.unref();
        return null;
    }

    @Nullable
    default InteropTarget exportTexture(
            @Nullable SceneGpuTexture texture,
            InteropUsage usage) {
        return null;
    }

    default void beginRead(InteropSource source) {
    }

    default void endRead(InteropSource source) {
    }

    default void syncBack(SceneGpuTexture texture) {
    }

    default void prepareGameGraphics() {
    }

    default void restoreArc3d() {
    }

    default void flushArc3d(ImmediateContext context) {
    }

    /**
     * Defaults to true, while the other boolean query defaults to false.
     */
    default boolean requiresMidFrameSubmit() {
        return true;
    }
}
