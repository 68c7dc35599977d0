package indi.etern.musichud.client.ui.drawable;

import icyllis.arc3d.core.Rect2i;
import icyllis.arc3d.granite.GraniteSurface;
import icyllis.arc3d.sketch.Image;
import icyllis.arc3d.sketch.Surface;
import icyllis.modernui.graphics.Canvas;
import icyllis.modernui.graphics.drawable.Drawable;
import icyllis.modernui.graphics.pipeline.ArcCanvas;
import icyllis.modernui.view.View;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.ui.render.gpu.MidFrameCommit;
import indi.etern.musichud.client.ui.render.gpu.SceneBlurPainter;
import indi.etern.musichud.client.ui.render.gpu.SceneBlurSlot;
import indi.etern.musichud.client.ui.render.gpu.SceneCanvasLayer;
import indi.etern.musichud.client.ui.render.gpu.SceneOffscreen;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Blurs the UI layer whose canvas the drawable draws onto, and paints the blurred
 * pixels in place over {@link #getBounds()} as a rounded rect.
 *
 * <p>It is meant to be drawn <strong>behind</strong> the widget's content: set it as the
 * view background, never as the
 * {@linkplain icyllis.modernui.view.View#setForeground foreground}, whose
 * {@code drawForeground} pass sits <em>above</em> the view's own fill.
 *
 * <p>The blur runs inside this drawable's own draw call: snapshot the region of the
 * layer under the widget, render the snapshot into a source offscreen, request the
 * blur of that source from the blur slot, and paint the result.
 *
 * <p>If any of this throws, the drawable disables itself for good and shuts its blur
 * slot down.
 */
public final class LayerBackdropBlurDrawable extends Drawable {

    private static final Logger LOGGER = MusicHud.getLogger(LayerBackdropBlurDrawable.class);

    private final int cornerRadius;

    private final int blurRadius;

    private final SceneBlurSlot blurSlot = new SceneBlurSlot();

    private final SceneOffscreen sourceTarget = new SceneOffscreen("musichud-layer-blur-source");

    private final SceneBlurPainter painter = new SceneBlurPainter();

    /// Current extent of {@link #sourceTarget}, quantized to 64 px and capped at the
    /// layer size.
    private int regionWidth;

    private int regionHeight;

    private View view;

    private View.OnAttachStateChangeListener attachListener;

    private float alpha = 1f;

    /**
     * Once set, this is never cleared. A single error disables the drawable until it is replaced.
     */
    private boolean failed;

    private boolean released;

    /**
     * Each warning is logged at most once, so a failure that repeats every frame does not flood
     * the log.
     */
    private boolean loggedLayerFailure;

    private boolean loggedSnapshotFailure;

    public LayerBackdropBlurDrawable(int cornerRadius, int blurRadius) {
        this.cornerRadius = Math.max(0, cornerRadius);
        this.blurRadius = Math.max(0, blurRadius);
    }

    /// Registers the blur slot while the view is attached, and releases the drawable
    /// when the view detaches.
    public void attachTo(@NotNull View view) {
        this.view = view;
        attachListener = new View.OnAttachStateChangeListener() {

            @Override
            public void onViewAttachedToWindow(View v) {
                // This runs on later attaches. The call at the end of attachTo covers a view that
                // is already attached.
                blurSlot.register();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                release();
            }
        };
        view.addOnAttachStateChangeListener(attachListener);
        if (view.isAttachedToWindow()) {
            blurSlot.register();
        }
    }

    /// Unregisters the blur slot and retires the offscreen and the painter. Safe to
    /// call repeatedly.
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
        // The slot is unregistered before the offscreen and the painter are handed to
        // SceneBlurSlot.retire.
        blurSlot.unregister();
        SceneBlurSlot.retire(sourceTarget::close);
        SceneBlurSlot.retire(painter::close);
    }

    @Override
    public void setAlpha(float alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }
    }

    @Override
    public float getAlpha() {
        return alpha;
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (!visible) {
            // A hidden drawable drops its published image.
            blurSlot.discardPublished();
        }
        return changed;
    }

    @Override
    public void draw(@NotNull Canvas canvas) {
        // A nearly invisible drawable skips the whole snapshot and blur pass.
        if (released || failed || blurRadius <= 0 || alpha <= 0.001f) {
            return;
        }
        var bounds = getBounds();
        if (bounds.width() <= 0 || bounds.height() <= 0
            || !(canvas instanceof ArcCanvas arc)) {
            return;
        }

        Surface layer = SceneCanvasLayer.resolve(arc.getCanvas());
        // Only GraniteSurface layers can be snapshotted here. Any other result just skips the
        // frame.
        if (!(layer instanceof GraniteSurface)) {
            if (!loggedLayerFailure) {
                loggedLayerFailure = true;
                LOGGER.warn("Drop blur: cannot resolve the UI layer surface");
            }
            return;
        }

        Rect2i device = new Rect2i();
        arc.getMatrix().mapRect(bounds.left, bounds.top, bounds.right, bounds.bottom, device);
        if (device.width() <= 0 || device.height() <= 0) {
            return;
        }

        // Pad by the blur radius plus a small guard so the blur has source pixels
        // beyond the widget's edges.
        int padding = blurRadius + 2;
        int layerWidth = layer.getWidth();
        int layerHeight = layer.getHeight();
        int needWidth = Math.min(layerWidth, device.right() - device.left() + padding * 2);
        int needHeight = Math.min(layerHeight, device.bottom() - device.top() + padding * 2);
        // The region grows in 64 px steps and never shrinks here, so small size changes keep the
        // same offscreen extent. For example, 128x68 becomes 128x128.
        if (regionWidth < needWidth || regionHeight < needHeight) {
            regionWidth = quantize(Math.max(regionWidth, needWidth));
            regionHeight = quantize(Math.max(regionHeight, needHeight));
        }
        // The region never exceeds the layer.
        regionWidth = Math.min(regionWidth, layerWidth);
        regionHeight = Math.min(regionHeight, layerHeight);
        if (regionWidth <= 0 || regionHeight <= 0) {
            return;
        }

        // Place the snapshot rectangle around the padded widget, kept inside the layer.
        int left = Math.clamp(device.left() - padding, 0, layerWidth - regionWidth);
        int top = Math.clamp(device.top() - padding, 0, layerHeight - regionHeight);
        int right = left + regionWidth;
        int bottom = top + regionHeight;

        try {
            sourceTarget.ensure(regionWidth, regionHeight);
            if (!sourceTarget.isReady()) {
                // The offscreen is not available: skip this frame.
                return;
            }
            Image snapshot = SceneCanvasLayer.snapshot(layer, left, top, right, bottom);
            if (snapshot == null) {
                if (!loggedSnapshotFailure) {
                    loggedSnapshotFailure = true;
                    LOGGER.warn("Drop blur: snapshot of the UI layer failed");
                }
                return;
            }
            // The finally block releases the snapshot even if rendering it throws.
            try {
                sourceTarget.renderImage(snapshot, regionWidth, regionHeight);
            } finally {
                snapshot.unref();
            }

            var source = SceneBlurSlot.imageOf(sourceTarget.surface());
            if (source != null) {
                // The blur radius is taken as three sigmas.
                blurSlot.request(source,
                    0f, 0f, 1f, 1f,
                    regionWidth, regionHeight, blurRadius / 3f);
            }
            MidFrameCommit.commitIfPending();

            var blurred = blurSlot.image();
            // When no blurred image is available yet, nothing is painted this frame.
            if (blurred != null) {
                // left and top are the snapshot origin in layer pixels. They let the painter find
                // the widget's area inside the blurred image.
                painter.draw(arc, blurred,
                    left, top,
                    device.left(), device.top(), device.right(), device.bottom(),
                    cornerRadius, Math.clamp(alpha, 0f, 1f));
            }
        } catch (Throwable failure) {
            failed = true;
            LOGGER.error("Disabling layer backdrop blur after an error", failure);
            blurSlot.shutdown();
        }
    }

    /**
     * This rounds up to a multiple of 64, with 64 as the minimum. For example, 0 and 1 give 64,
     * and 65 gives 128.
     */
    private static int quantize(int size) {
        return Math.max(64, ((size + 63) / 64) * 64);
    }
}
