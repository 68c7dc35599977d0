package indi.etern.musichud.client.ui.render.gpu;

import icyllis.arc3d.core.Rect2i;
import icyllis.arc3d.granite.GraniteSurface;
import icyllis.arc3d.sketch.Canvas;
import icyllis.arc3d.sketch.Image;
import icyllis.arc3d.sketch.NWayCanvas;
import icyllis.arc3d.sketch.Surface;

import indi.etern.musichud.MusicHud;

import java.lang.reflect.Field;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reaches the recording {@link Surface} under an engine {@link Canvas}.
 *
 * <p>When the canvas itself has no surface and is an {@code NWayCanvas}, its first child
 * canvas is searched instead, read through reflection.
 */
public final class SceneCanvasLayer {

    /**
     * Looked up once when the class loads; null turns off descent into an NWayCanvas for the life
     * of the process.
     */
    private static final Field NWAY_CHILDREN = lookupNwayChildren();

    private SceneCanvasLayer() {
    }

    /**
     * The recording surface behind {@code canvas}, or null when none is reachable.
     */
    @Nullable
    public static Surface resolve(@Nullable Canvas canvas) {
        if (canvas == null) {
            return null;
        }
        Surface surface = canvas.getSurface();
        if (surface != null) {
            return surface;
        }
        if (NWAY_CHILDREN == null || !(canvas instanceof NWayCanvas way)) {
            return null;
        }
        try {
            Canvas[] children = (Canvas[]) NWAY_CHILDREN.get(way);
            // Only the first child is consulted. An empty array or a null first child yields no
            // surface.
            if (children == null || children.length <= 0 || children[0] == null) {
                return null;
            }
            // Recursion also handles an NWayCanvas nested inside another.
            return resolve(children[0]);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Snapshot of {@code surface}'s device-space region {@code [left, top, right, bottom)}
     * (y-down), or null when the backing target cannot produce one. For a Granite surface
     * with a bottom-left origin the rectangle is flipped vertically first.
     */
    @Nullable
    public static Image snapshot(@NotNull Surface surface, int left, int top, int right, int bottom) {
        boolean bottomUp = false;
        if (surface instanceof GraniteSurface granite) {
            bottomUp = granite.getReadSurfaceView().getOrigin() == 1;
        }
        if (bottomUp) {
            int height = surface.getHeight();
            // Example: height 1080 and rows [100, 300) become rows [780, 980) of a bottom-left
            // target.
            return surface.makeImageSnapshot(new Rect2i(left, height - bottom, right, height - top));
        }
        return surface.makeImageSnapshot(new Rect2i(left, top, right, bottom));
    }

    @Nullable
    private static Field lookupNwayChildren() {
        try {
            Field field = NWayCanvas.class.getDeclaredField("mList");
            field.setAccessible(true);
            return field;
        } catch (Throwable failure) {
            // Without the field, resolve cannot look through an NWayCanvas.
            MusicHud.getLogger(SceneCanvasLayer.class)
                    .warn("Layer backdrop blur disabled while canvases are alpha-filtered", failure);
            return null;
        }
    }
}
