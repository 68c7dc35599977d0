/*
 * Keeps the current SceneInteropBackend in a volatile static field and forwards every call to it,
 * so callers never handle a backend object themselves. The field starts as NOOP, and install(null)
 * resets it to NOOP, so it is never null. Because each call reads the field anew, an install
 * between two related calls, such as beginRead and endRead, would send them to different backends.
 */
package indi.etern.musichud.client.ui.render.interop;

import icyllis.arc3d.engine.Image;
import icyllis.arc3d.engine.ImmediateContext;

import indi.etern.musichud.client.ui.render.gpu.SceneGpuTexture;

import org.jetbrains.annotations.Nullable;

/** Static access point for the installed interop backend; it owns no GPU state. */
public final class SceneInterop {
    private static volatile SceneInteropBackend backend = SceneInteropBackend.NOOP;

    private SceneInterop() {}

    public static void install(SceneInteropBackend implementation) {
        backend = implementation == null ? SceneInteropBackend.NOOP : implementation;
    }

    public static SceneInteropBackend backend() {
        return backend;
    }

    public static InteropCapabilities capabilities() {
        return backend.capabilities();
    }

    public static boolean delaysExportedTextures() {
        return backend.delaysExportedTextures();
    }

    /**
     * The image reference passes to the backend; the NOOP default releases it and returns null.
     */
    public @Nullable static InteropSource importImage(
            @Nullable Image image,
            InteropUsage usage) {
        return backend.importImage(image, usage);
    }

    public @Nullable static InteropTarget exportTexture(
            @Nullable SceneGpuTexture texture,
            InteropUsage usage) {
        return backend.exportTexture(texture, usage);
    }

    public static void beginRead(InteropSource source) {
        backend.beginRead(source);
    }

    public static void endRead(InteropSource source) {
        backend.endRead(source);
    }

    public static void syncBack(SceneGpuTexture texture) {
        backend.syncBack(texture);
    }

    public static void prepareGameGraphics() {
        backend.prepareGameGraphics();
    }

    public static void restoreArc3d() {
        backend.restoreArc3d();
    }

    public static void flushArc3d(ImmediateContext context) {
        backend.flushArc3d(context);
    }

    public static boolean requiresMidFrameSubmit() {
        return backend.requiresMidFrameSubmit();
    }
}
