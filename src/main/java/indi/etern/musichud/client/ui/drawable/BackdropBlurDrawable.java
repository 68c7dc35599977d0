package indi.etern.musichud.client.ui.drawable;

import icyllis.arc3d.core.Rect2i;
import icyllis.arc3d.sketch.Image;
import icyllis.modernui.graphics.Canvas;
import icyllis.modernui.graphics.drawable.Drawable;
import icyllis.modernui.graphics.pipeline.ArcCanvas;
import icyllis.modernui.view.View;

import indi.etern.musichud.client.ui.render.gpu.HudPanelBackdrop;
import indi.etern.musichud.client.ui.render.gpu.SceneBlurPainter;
import indi.etern.musichud.client.ui.render.gpu.SceneBlurSlot;

import org.jetbrains.annotations.NotNull;

/**
 * Frosted-glass backdrop: asks {@link HudPanelBackdrop} to blur the screen area under
 * this drawable's bounds, and paints the blurred image back over those bounds with
 * rounded corners.
 *
 * <p>It is meant to be drawn <strong>behind</strong> the widget's content — set as the
 * view background, not as the
 * {@linkplain icyllis.modernui.view.View#setForeground(Drawable) foreground}, whose
 * {@code drawForeground} pass sits <em>above</em> the view's own content.
 *
 * <p>{@link LayerBackdropBlurDrawable} does the same job by snapshotting the UI layer
 * of the canvas itself.
 *
 * <p>Coordinates are kept in <strong>device pixels</strong>: the bounds are mapped
 * through the canvas matrix before the blurred region is requested.
 */
public final class BackdropBlurDrawable extends Drawable {

    private final int cornerRadius;

    private final int blurRadius;

    private final SceneBlurPainter painter = new SceneBlurPainter();

    private View view;

    private View.OnAttachStateChangeListener attachListener;

    private boolean released;

    /// @param cornerRadius the corner radius of the painted blur, in pixels
    /// @param blurRadius   the intended blur, in pixels; 0 draws nothing
    public BackdropBlurDrawable(int cornerRadius, int blurRadius) {
        // Negative radii are clamped to 0, so a negative blur radius behaves like 0 and draws
        // nothing.
        this.cornerRadius = Math.max(0, cornerRadius);
        this.blurRadius = Math.max(0, blurRadius);
    }

    /**
     * Only detaching is handled: it releases the drawable for good. Attaching again does not bring
     * it back.
     */
    public void attachTo(@NotNull View view) {
        this.view = view;
        attachListener = new View.OnAttachStateChangeListener() {

            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                release();
            }
        };
        view.addOnAttachStateChangeListener(attachListener);
    }

    @Override
    public void draw(@NotNull Canvas canvas) {
        // Only an ArcCanvas can take part. On any other canvas, and after release, nothing is
        // painted.
        if (released || blurRadius <= 0 || !(canvas instanceof ArcCanvas arc)) {
            return;
        }
        var bounds = getBounds();
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return;
        }

        Rect2i device = new Rect2i();
        // The bounds are mapped through the canvas matrix, so every later rectangle is in device
        // pixels.
        arc.getMatrix().mapRect(bounds.left, bounds.top, bounds.right, bounds.bottom, device);
        if (device.width() <= 0 || device.height() <= 0) {
            return;
        }

        // The blur radius is taken as three sigmas.
        float sigma = blurRadius / 3f;
        // With a blur radius of 12, the sigma is 4.
        HudPanelBackdrop.request(device.left(), device.top(),
            device.width(), device.height(), cornerRadius, sigma);
        Image blurred = HudPanelBackdrop.image();
        Rect2i covered = HudPanelBackdrop.covered();
        if (blurred == null || covered == null) {
            // No blurred image is available yet: paint nothing.
            return;
        }
        // The origin of the covered rectangle is passed along with the device rectangle. This lets
        // the painter place the blurred image relative to the area it is painted over.
        painter.draw(arc, blurred,
            covered.left(), covered.top(),
            device.left(), device.top(), device.right(), device.bottom(),
            cornerRadius, Math.clamp(getAlpha(), 0f, 1f));
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        // The alpha is only read in draw, so a repaint is needed for a change to show.
        invalidateSelf();
    }

    /**
     * Calling this more than once has no further effect. Once released, draw never paints again,
     * because the flag is never reset.
     */
    public void release() {
        if (released) {
            return;
        }
        released = true;
        if (view != null && attachListener != null) {
            view.removeOnAttachStateChangeListener(attachListener);
        }
        view = null;
        attachListener = null;
        SceneBlurSlot.retire(painter::close);
        HudPanelBackdrop.clear();
    }
}
