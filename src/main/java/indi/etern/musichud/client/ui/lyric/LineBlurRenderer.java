/*
 * Blurs one lyric line through an offscreen and a blur slot, and draws the content directly
 * whenever any step is unavailable. register must come before draws for the slot to run, and
 * release undoes both the slot and the resources. A draw prepares the padded offscreen with the
 * content, commits pending work mid-frame, then paints the slot's published image over the line's
 * device rectangle with an identity matrix. Any throwable switches the renderer to sharp drawing
 * for the rest of its life.
 */
package indi.etern.musichud.client.ui.lyric;

import icyllis.arc3d.core.Matrix4;
import icyllis.arc3d.core.Rect2f;
import icyllis.arc3d.core.Rect2i;
import icyllis.arc3d.core.SamplingOptions;
import icyllis.arc3d.sketch.Image;
import icyllis.modernui.graphics.Canvas;
import icyllis.modernui.graphics.pipeline.ArcCanvas;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.ui.render.gpu.MidFrameCommit;
import indi.etern.musichud.client.ui.render.gpu.SceneBlurSlot;

import org.apache.logging.log4j.Logger;

/**
 * Draws one lyric line, blurred by a radius that grows with its distance from the current line.
 * The line is rendered into a padded offscreen ({@link LineBlurResources}), blurred by a blur
 * slot and painted back at the line's place. Whenever the blur cannot run (no radius, a canvas
 * that is not Arc3D's, no interop, nothing published yet, an earlier error) the line is drawn
 * sharp, so it never disappears.
 */
public final class LineBlurRenderer {
    private static final Logger LOGGER = MusicHud.getLogger(LineBlurRenderer.class);
    /**
     * Used to draw in device pixels, since the target rectangle is already mapped through the
     * canvas matrix.
     */
    private static final Matrix4 IDENTITY = new Matrix4();
    /** Below this a blur is not visible, and the sharp line is cheaper. */
    private static final float MIN_RADIUS = 0.5f;

    /** Draws the line's content at the view's origin. */
    @FunctionalInterface
    public interface ContentDrawer {
        void draw(Canvas canvas);
    }

    private final LineBlurResources resources = new LineBlurResources();
    private final SceneBlurSlot slot = new SceneBlurSlot();
    /**
     * Set by the first error and never cleared here, so later draws go straight to the sharp path.
     */
    private boolean failed;

    /** As the other blurs of the mod: the radius covers three sigmas. */
    public static float sigmaFor(float radius) {
        // Example: a radius of 6 pixels gives a sigma of 2.
        return radius / 3f;
    }

    /** The slot only runs while registered; the line's view calls this on attach. */
    public void register() {
        slot.register();
    }

    /** Frees the offscreen and the slot; a later register and draw build them again. */
    public void release() {
        slot.unregister();
        resources.release();
    }

    /**
     * Draws the content of a width x height line, blurred by radius pixels. contentStamp must
     * change whenever the content does, so an unchanged line is not rendered and blurred again.
     */
    public void draw(Canvas canvas, int width, int height, float radius, long contentStamp, ContentDrawer drawer) {
        if (radius < MIN_RADIUS || failed || slot.isDisabled() || !(canvas instanceof ArcCanvas arc)) {
            drawer.draw(canvas);
            return;
        }
        // The blur spreads past the line by about its radius; the padding keeps it unclipped.
        int padding = (int) Math.ceil(radius) + 2;
        try {
            // False means the offscreen was not readied this frame, so the content is drawn sharp
            // instead.
            if (!resources.prepare(width, height, padding, radius, contentStamp, drawer, slot)) {
                drawer.draw(canvas);
                return;
            }
            MidFrameCommit.commitIfPending();
            Image blurred = slot.image();
            // The slot may have nothing published yet, as on the first frames after register; the
            // line is drawn sharp for that frame.
            if (blurred == null) {
                drawer.draw(canvas);
                return;
            }
            Rect2i device = new Rect2i();
            // The padded box in view coordinates is mapped to device pixels. Example: width 200,
            // height 30 and radius 4 give padding 6, so the box runs from -6,-6 to 206,36 before
            // mapping.
            arc.getMatrix().mapRect(-padding, -padding, width + padding, height + padding, device);
            var out = arc.getCanvas();
            // Saved and restored around the identity matrix, so the caller's transform is back in
            // place afterwards.
            out.save();
            out.setMatrix(IDENTITY);
            // The published image may be downscaled for large sigmas; drawing it into the padded
            // device rectangle scales it back.
            out.drawImageRect(blurred, new Rect2f(0, 0, blurred.getWidth(), blurred.getHeight()),
                    new Rect2f(device.left(), device.top(), device.right(), device.bottom()),
                    SamplingOptions.LINEAR, null, 0);
            out.restore();
        } catch (Throwable failure) {
            failed = true;
            LOGGER.error("Drawing lyric lines sharp after a blur error", failure);
            // The slot is shut down, so it does no more blurring after the failure.
            slot.shutdown();
            drawer.draw(canvas);
        }
    }
}
