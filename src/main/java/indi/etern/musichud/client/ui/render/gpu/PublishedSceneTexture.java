package indi.etern.musichud.client.ui.render.gpu;

import icyllis.arc3d.sketch.Image;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.ui.render.interop.InteropTarget;
import indi.etern.musichud.client.ui.render.interop.InteropUsage;
import indi.etern.musichud.client.ui.render.interop.SceneInterop;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;

/**
 * Handoff for scene-owned textures.
 *
 * <p>The producer publishes the current scene-owned handle. The consumer wraps exactly
 * that handle as an arc3d image; a handle change closes the old wrapper before
 * exporting the new one. Textures are not copied — the published handle IS the resource.</p>
 *
 * <p>This class owns only its exported wrapper, which is released when the last
 * consumer unregisters, when the handle changes, or on discard.</p>
 */
public final class PublishedSceneTexture {
    private static final AtomicBoolean EXPORT_FAILURE_LOGGED = new AtomicBoolean();
    /**
     * texture is written without the lock. All other fields are guarded by this object's monitor.
     */
    private volatile SceneGpuTexture texture;
    private SceneGpuTexture wrappedSource;
    private InteropTarget target;
    private int consumers;

    public void publish(@Nullable SceneGpuTexture texture) {
        this.texture = texture;
    }

    @Nullable
    public SceneGpuTexture texture() {
        return texture;
    }

    public synchronized void registerConsumer() {
        consumers++;
    }

    public synchronized void unregisterConsumer() {
        // Never goes below zero. An unmatched unregister still releases the wrapper.
        if (consumers > 0) {
            consumers--;
        }
        if (consumers == 0) {
            release();
        }
    }

    /** The published texture as an arc3d image, or null when none is usable. */
    @Nullable
    public synchronized Image image() {
        SceneGpuTexture current = texture;
        // A closed or missing handle returns null but keeps any old wrapper until the handle
        // changes or it is released.
        if (current == null || current.isClosed()) {
            return null;
        }
        // Reuse is by identity: republishing the same object never re-exports it.
        if (target != null && wrappedSource == current) {
            return target.arcImage();
        }
        // The old wrapper is closed before exporting, so at most one wrapper is ever alive.
        release();
        InteropTarget created = SceneInterop.exportTexture(current, InteropUsage.SAMPLE);
        if (created == null) {
            // Logged once per process, shared by all instances.
            if (EXPORT_FAILURE_LOGGED.compareAndSet(false, true)) {
                MusicHud.getLogger(PublishedSceneTexture.class).warn(
                        "Scene interop: exporting a published texture to arc3d failed ({})",
                        current.getClass().getSimpleName());
            }
            return null;
        }
        target = created;
        wrappedSource = current;
        return target.arcImage();
    }

    /** Drops the published handle and retires its wrapper. */
    public synchronized void discard() {
        texture = null;
        InteropTarget previous = target;
        target = null;
        wrappedSource = null;
        if (previous != null) {
            // Discard defers the close through SceneRetirement, unlike release(), which closes
            // immediately.
            SceneRetirement.retire(previous::close);
        }
    }

    /** Closes the current wrapper. */
    public synchronized void release() {
        if (target != null) {
            target.close();
            target = null;
        }
        wrappedSource = null;
    }
}
