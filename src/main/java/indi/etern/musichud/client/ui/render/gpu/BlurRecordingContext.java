/*
 * Lazily creates one shared arc3d recording context from Modern UI's immediate context and reuses
 * it for blur source textures. Static flags steer get: after markFallback it always returns null,
 * and a creation that throws or yields null sets unavailable, which is never retried. A missing
 * immediate context returns null but leaves a later retry possible. cleanupIfDue runs the
 * context's deferred cleanup on a throttle.
 */
package indi.etern.musichud.client.ui.render.gpu;

import icyllis.arc3d.engine.ImmediateContext;
import icyllis.arc3d.granite.RecordingContext;
import icyllis.modernui.core.Core;

import indi.etern.musichud.MusicHud;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/** Owns the recording context used only for cached blur source textures. */
public final class BlurRecordingContext {
    private static final Logger LOGGER = MusicHud.getLogger(BlurRecordingContext.class);
    private static RecordingContext context;
    private static boolean unavailable;
    private static boolean fallback;
    private static long lastCleanupNanos;

    private BlurRecordingContext() {
    }

    @Nullable
    public static RecordingContext get() {
        if (fallback) {
            return null;
        }
        if (context != null) {
            return context;
        }
        if (unavailable) {
            return null;
        }
        ImmediateContext immediate = Core.peekImmediateContext();
        if (immediate == null) {
            return null;
        }
        try {
            context = RecordingContext.makeRecordingContext(
                    immediate,
                    new RecordingContext.Options());
        } catch (Throwable failure) {
            LOGGER.warn("Falling back to the UI recording context for blur sources", failure);
        }
        if (context == null) {
            unavailable = true;
            return null;
        }
        return context;
    }

    static void markFallback() {
        fallback = true;
    }

    public static void cleanupIfDue() {
        // This goes through get, so it may create the context, and it does nothing in fallback
        // mode or while no context exists.
        RecordingContext current = get();
        if (current == null) {
            return;
        }
        long now = System.nanoTime();
        // Cleanup runs at most once every 20 seconds.
        if (now - lastCleanupNanos < 20_000_000_000L) {
            return;
        }
        lastCleanupNanos = now;
        current.performDeferredCleanup(120_000L);
    }
}
