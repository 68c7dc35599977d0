/*
 * Draws a modal card over a blurred copy of the scene behind it, and falls back to ordinary child
 * drawing whenever this GPU path cannot run. The path needs an ArcCanvas whose layer is a
 * GraniteSurface and whose matrix is identity. It first paints the dim color over the overlay,
 * then renders the card with a margin into an offscreen image. Next it snapshots and blurs the
 * scene region under the card, and draws the blurred backdrop before the card image. The blur slot
 * is registered on attach; on detach it is released together with both offscreen targets and the
 * painter.
 */
package indi.etern.musichud.client.ui.components.modals;

import icyllis.arc3d.core.Matrix4;
import icyllis.arc3d.core.Rect2f;
import icyllis.arc3d.core.Rect2i;
import icyllis.arc3d.core.SamplingOptions;
import icyllis.arc3d.granite.GraniteSurface;
import icyllis.arc3d.sketch.Image;
import icyllis.arc3d.sketch.Paint;
import icyllis.arc3d.sketch.Surface;
import icyllis.modernui.annotation.NonNull;
import icyllis.modernui.core.Context;
import icyllis.modernui.graphics.Canvas;
import icyllis.modernui.graphics.pipeline.ArcCanvas;
import icyllis.modernui.view.View;
import icyllis.modernui.widget.FrameLayout;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.ui.render.gpu.MidFrameCommit;
import indi.etern.musichud.client.ui.render.gpu.SceneBlurPainter;
import indi.etern.musichud.client.ui.render.gpu.SceneBlurSlot;
import indi.etern.musichud.client.ui.render.gpu.SceneCanvasLayer;
import indi.etern.musichud.client.ui.render.gpu.SceneOffscreen;

import org.apache.logging.log4j.Logger;

/**
 * Full-parent backdrop controller for one modal surface.
 */
public final class ModalOverlay extends FrameLayout {
    private static final Logger LOGGER = MusicHud.getLogger(ModalOverlay.class);
    private static final Matrix4 IDENTITY = new Matrix4();
    /**
     * Extra border around the card offscreen so drawing that spills outside the card bounds is
     * kept; converted to pixels once in the constructor.
     */
    private static final int SHADOW_MARGIN_DP = 16;

    private final View dimView;
    private final View card;
    private final int dimColor;
    private final int cornerRadiusPx;
    private final int blurRadiusPx;
    private final int shadowMarginPx;
    private final SceneBlurSlot blurSlot = new SceneBlurSlot();
    private final SceneOffscreen cardTarget = new SceneOffscreen("musichud-modal-card");
    private final SceneOffscreen backdropTarget = new SceneOffscreen("musichud-modal-backdrop");
    private final SceneBlurPainter blurPainter = new SceneBlurPainter();
    private final Paint dimPaint = new Paint();
    /**
     * Set once the GPU path throws and never cleared, so every later frame uses plain child
     * drawing.
     */
    private boolean failed;

    public ModalOverlay(Context context, View dimView, View card, int dimColor,
                        int cornerRadiusPx, int blurRadiusPx) {
        super(context);
        this.dimView = dimView;
        this.card = card;
        this.dimColor = dimColor;
        // Negative radii clamp to 0; a blur radius of 0 makes dispatchDraw skip the blur path
        // entirely.
        this.cornerRadiusPx = Math.max(0, cornerRadiusPx);
        this.blurRadiusPx = Math.max(0, blurRadiusPx);
        shadowMarginPx = dp(SHADOW_MARGIN_DP);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        blurSlot.register();
    }

    @Override
    protected void onDetachedFromWindow() {
        releaseResources();
        super.onDetachedFromWindow();
    }

    private void releaseResources() {
        blurSlot.unregister();
        cardTarget.close();
        backdropTarget.close();
        blurPainter.close();
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        // The identity-matrix guard matters because later steps draw with the matrix reset to
        // IDENTITY, treating mapped card bounds as device pixels.
        if (failed || blurRadiusPx <= 0 || blurSlot.isDisabled() ||
                !(canvas instanceof ArcCanvas arc) || card.getWidth() <= 0 ||
                card.getHeight() <= 0 || !arc.getMatrix().isIdentity()) {
            super.dispatchDraw(canvas);
            return;
        }
        Surface layer = SceneCanvasLayer.resolve(arc.getCanvas());
        if (!(layer instanceof GraniteSurface)) {
            super.dispatchDraw(canvas);
            return;
        }

        int margin = shadowMarginPx;
        // For a 200x100 card and a 32 px margin the offscreen is 264x164.
        cardTarget.ensure(card.getWidth() + margin * 2, card.getHeight() + margin * 2);
        if (!cardTarget.isReady()) {
            super.dispatchDraw(canvas);
            return;
        }
        try {
            drawDim(arc);
            // drawChild draws the card at its own left/top, so this translation moves its top-left
            // to (margin, margin). For example, a card at left 50 with margin 32 gets a
            // translation of -18 and lands at x 32.
            var cardImage = cardTarget.renderSnapshot(margin - card.getLeft(),
                    margin - card.getTop(), c -> drawChild(c, card, 0L));
            if (cardImage == null) {
                super.dispatchDraw(canvas);
                return;
            }
            try {
                drawComposite(arc, layer, cardImage);
            } finally {
                // The snapshot reference is released in finally, even when compositing throws.
                cardImage.unref();
            }
        } catch (Throwable throwable) {
            // Shutting the slot down also makes blurSlot.isDisabled() available as a guard on
            // later frames; this frame is still drawn through the normal path.
            failed = true;
            LOGGER.error("Disabling modal backdrop blur after an error", throwable);
            blurSlot.shutdown();
            super.dispatchDraw(canvas);
        }
    }

    private void drawDim(ArcCanvas arc) {
        float alpha = dimView.getAlpha();
        if (dimView.getVisibility() != VISIBLE || alpha <= 0.001f) return;
        // The color's alpha byte is scaled by the dim view alpha, so 0x80 (128) at alpha 0.5 gives
        // 64.
        int opacity = Math.round(((dimColor >>> 24) & 0xff) * alpha);
        opacity = Math.clamp(opacity, 0, 255);
        if (opacity == 0) return;
        dimPaint.setColor((opacity << 24) | (dimColor & 0x00ffffff));
        dimPaint.setShader(null);
        dimPaint.setBlendMode(null);
        var out = arc.getCanvas();
        out.save();
        // The matrix is reset so the rect is given directly in device pixels; save/restore brings
        // back the canvas state afterwards.
        out.setMatrix(IDENTITY);
        out.drawRect(0, 0, getWidth(), getHeight(), dimPaint);
        out.restore();
    }

    private void drawComposite(ArcCanvas arc, Surface layer,
                               Image cardImage) {
        Rect2i device = new Rect2i();
        arc.getMatrix().mapRect(card.getLeft(), card.getTop(), card.getRight(),
                card.getBottom(), device);
        if (device.width() <= 0 || device.height() <= 0) return;

        // The snapshot extends past the card by the blur radius plus 2, so the blur can sample
        // pixels beyond the card edges. It is then clamped to the layer, so device left 10 with
        // radius 20 gives snapLeft max(0, -12) = 0.
        int padding = blurRadiusPx + 2;
        int snapLeft = Math.max(0, device.left() - padding);
        int snapTop = Math.max(0, device.top() - padding);
        int snapRight = Math.min(layer.getWidth(), device.right() + padding);
        int snapBottom = Math.min(layer.getHeight(), device.bottom() + padding);
        int snapWidth = snapRight - snapLeft;
        int snapHeight = snapBottom - snapTop;
        if (snapWidth > 0 && snapHeight > 0) {
            backdropTarget.ensure(snapWidth, snapHeight);
            if (backdropTarget.isReady()) {
                var snapshot = SceneCanvasLayer.snapshot(layer, snapLeft, snapTop,
                        snapRight, snapBottom);
                if (snapshot != null) {
                    try {
                        backdropTarget.renderImage(snapshot, snapWidth, snapHeight);
                    } finally {
                        snapshot.unref();
                    }
                    icyllis.arc3d.engine.Image source = SceneBlurSlot.imageOf(backdropTarget.surface());
                    if (source != null) {
                        // The region is requested in full (0..1 on both axes) at snapshot size,
                        // and the last argument is a third of the radius, so 24 px gives 8.
                        blurSlot.request(source, 0f, 0f, 1f, 1f, snapWidth,
                                snapHeight, blurRadiusPx / 3f);
                    }
                }
            }
            MidFrameCommit.commitIfPending();
            // A blurred image is drawn only when the slot returns one. The card alpha, clamped to
            // 0..1, is passed to the painter so the backdrop fades with the card.
            Image blurred = blurSlot.image();
            if (blurred != null) {
                blurPainter.draw(arc, blurred, snapLeft, snapTop, device.left(),
                        device.top(), device.right(), device.bottom(), cornerRadiusPx,
                        Math.clamp(card.getAlpha(), 0f, 1f));
            }
        }

        // The card is drawn last, on top of the backdrop, and shifted up-left by the margin so its
        // region inside the offscreen image lines up with its device bounds.
        var out = arc.getCanvas();
        out.save();
        out.setMatrix(IDENTITY);
        out.drawImageRect(cardImage,
                new Rect2f(0, 0, cardImage.getWidth(), cardImage.getHeight()),
                new Rect2f(device.left() - shadowMarginPx, device.top() - shadowMarginPx,
                        device.left() - shadowMarginPx + cardImage.getWidth(),
                        device.top() - shadowMarginPx + cardImage.getHeight()),
                SamplingOptions.LINEAR, null, 0);
        out.restore();
    }
}
