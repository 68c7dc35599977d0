package indi.etern.musichud.client.ui.lyric;

import icyllis.arc3d.engine.Image;

import indi.etern.musichud.client.ui.render.gpu.SceneBlurSlot;
import indi.etern.musichud.client.ui.render.gpu.SceneOffscreen;

/**
 * Padded offscreen source for a lyric line's bloom. The line content is
 * rendered into a target enlarged by {@code padding} on every side and then
 * handed to a blur slot; both steps are skipped while nothing has changed.
 */
public final class LineBloomResources {
    /**
     * Sigma changes smaller than 0.05 reuse the existing blur; a difference of exactly 0.05 counts
     * as a change.
     */
    private static final float SIGMA_EPSILON = 0.05f;
    private static final float MIN_SIGMA = 0.2f;

    private final SceneOffscreen target = new SceneOffscreen("musichud-line-bloom-src", true);
    private int padding;
    /**
     * Long.MIN_VALUE means nothing is cached, so a caller stamp of Long.MIN_VALUE only renders
     * when the target is recreated.
     */
    private long cachedContentStamp = Long.MIN_VALUE;
    /**
     * NaN makes the first prepare after creation, invalidate or release always request a blur.
     */
    private float cachedSigma = Float.NaN;
    private boolean closed;

    /**
     * Renders the content again when the stamp changed or the target was
     * recreated, and requests a new blur when the content or the sigma changed.
     * Returns false when closed, on invalid sizes, or when the target is not ready.
     */
    public boolean prepare(int viewWidth, int viewHeight, int padding, float sigma, long contentStamp,
                           LineBlurRenderer.ContentDrawer drawer, SceneBlurSlot slot) {
        if (closed || viewWidth < 1 || viewHeight < 1 || padding < 0) return false;
        // For example, a 100x20 view with padding 8 gives a 116x36 target.
        int width = viewWidth + 2 * padding;
        int height = viewHeight + 2 * padding;
        boolean recreated = target.ensure(width, height);
        if (!target.isReady()) return false;
        // Stored only once the target is ready, so padding() reports the last prepare that got
        // this far.
        this.padding = padding;
        boolean contentChanged = recreated || cachedContentStamp != contentStamp;
        boolean sigmaChanged = Float.isNaN(cachedSigma)
            || Math.abs(cachedSigma - sigma) >= SIGMA_EPSILON;
        if (contentChanged) {
            target.render(padding, padding, drawer::draw);
            cachedContentStamp = contentStamp;
        }
        if (contentChanged || sigmaChanged) {
            Image image = SceneBlurSlot.imageOf(target.surface());
            if (image != null) slot.request(image, 0f, 0f, 1f, 1f, width, height,
                Math.max(sigma, MIN_SIGMA));
            // Cached even when the surface has no image, so no request repeats until the stamp or
            // sigma changes.
            cachedSigma = sigma;
        }
        return true;
    }

    public int padding() {
        return padding;
    }

    /**
     * The next prepare renders the content again and requests a new blur.
     */
    public void invalidate() {
        cachedContentStamp = Long.MIN_VALUE;
        cachedSigma = Float.NaN;
    }

    public int width() {
        return target.width();
    }

    public int height() {
        return target.height();
    }

    /** Frees the offscreen target; the object can still be prepared again. */
    public void release() {
        target.release();
        padding = 0;
        cachedContentStamp = Long.MIN_VALUE;
        cachedSigma = Float.NaN;
    }

    /** One-shot, idempotent teardown. */
    public void close() {
        if (closed) return;
        closed = true;
        target.close();
        padding = 0;
        cachedContentStamp = Long.MIN_VALUE;
        cachedSigma = Float.NaN;
    }
}
