package indi.etern.musichud.client.ui.lyric;

import icyllis.arc3d.engine.Image;

import indi.etern.musichud.client.ui.render.gpu.SceneBlurSlot;
import indi.etern.musichud.client.ui.render.gpu.SceneOffscreen;

/**
 * Padded offscreen source for a lyric line's blur. The line content is
 * rendered into a target enlarged by {@code padding} on every side and then
 * handed to a blur slot; both steps are skipped while nothing has changed.
 */
public final class LineBlurResources {
    private static final float RADIUS_EPSILON = 0.05f;
    private static final float MIN_SIGMA = 0.2f;

    private final SceneOffscreen target = new SceneOffscreen("musichud-line-blur-src", true);
    private int padding;
    private long cachedContentStamp = Long.MIN_VALUE;
    /**
     * Held in radius units, so RADIUS_EPSILON applies to the radius, not to the sigma derived from
     * it.
     */
    private float cachedRadius = Float.NaN;
    private boolean closed;

    /**
     * Renders the content again when the stamp changed or the target was
     * recreated, and requests a new blur when the content or the radius changed.
     * Returns false when closed, on invalid sizes, or when the target is not ready.
     */
    public boolean prepare(int viewWidth, int viewHeight, int padding, float radius, long contentStamp,
                           LineBlurRenderer.ContentDrawer drawer, SceneBlurSlot slot) {
        // After close this always returns false; release leaves the object usable.
        if (closed || viewWidth < 1 || viewHeight < 1 || padding < 0) return false;
        int width = viewWidth + 2 * padding;
        int height = viewHeight + 2 * padding;
        boolean recreated = target.ensure(width, height);
        if (!target.isReady()) return false;

        this.padding = padding;
        boolean contentChanged = recreated || cachedContentStamp != contentStamp;
        boolean radiusChanged = Float.isNaN(cachedRadius)
            || Math.abs(cachedRadius - radius) >= RADIUS_EPSILON;
        if (contentChanged) {
            // This scene's coordinate origin is the view's unpadded origin; the
            // scratch window extends outward by `padding` on every side.
            target.render(padding, padding, drawer::draw);
            cachedContentStamp = contentStamp;
        }
        if (contentChanged || radiusChanged) {
            Image texture = SceneBlurSlot.imageOf(target.surface());
            if (texture != null) {
                // The sigma is derived from the radius, then raised to at least MIN_SIGMA.
                slot.request(texture, 0f, 0f, 1f, 1f, width, height,
                    Math.max(LineBlurRenderer.sigmaFor(radius), MIN_SIGMA), true);
            }
            // Cached even when the surface has no image, so no request repeats until the stamp or
            // radius changes.
            cachedRadius = radius;
        }
        return true;
    }

    public int padding() { return padding; }

    /**
     * The next prepare renders the content again and requests a new blur.
     */
    public void invalidate() {
        cachedContentStamp = Long.MIN_VALUE;
        cachedRadius = Float.NaN;
    }

    public int width() { return target.width(); }
    public int height() { return target.height(); }

    /**
     * Frees the target and clears every cache, so the next prepare rebuilds and blurs from
     * scratch.
     */
    public void release() {
        target.release();
        padding = 0;
        cachedContentStamp = Long.MIN_VALUE;
        cachedRadius = Float.NaN;
    }

    /**
     * One-shot and idempotent; a second call returns without touching the target.
     */
    public void close() {
        if (closed) return;
        closed = true;
        target.close();
        padding = 0;
        cachedContentStamp = Long.MIN_VALUE;
        cachedRadius = Float.NaN;
    }
}
