package indi.etern.musichud.client.ui.shadow;

import icyllis.arc3d.sketch.Paint;
import icyllis.arc3d.sketch.RRect;
import icyllis.modernui.core.Context;
import icyllis.modernui.graphics.Canvas;
import icyllis.modernui.graphics.pipeline.ArcCanvas;
import icyllis.modernui.widget.FrameLayout;

import org.jetbrains.annotations.NotNull;

/// A [FrameLayout] that paints a blurred rounded-rectangle shadow behind its children.
///
/// The shadow is derived from the layout's own bounds and the supplied [BlurShadowSpec].
///
/// Only available when the renderer implements [ArcCanvas]; silently does nothing on other renderers.
public final class BlurShadowLayout extends FrameLayout {
    private final BlurShadowSpec spec;
    private final RRect rrect = new RRect();
    private Paint shadowPaint;

    public BlurShadowLayout(@NotNull Context context, @NotNull BlurShadowSpec spec) {
        super(context);
        this.spec = spec;
        setClipChildren(false);
    }

    @Override
    protected void dispatchDraw(@NotNull Canvas canvas) {
        // The shadow must be painted before super.dispatchDraw so that the children cover it.
        if (canvas instanceof ArcCanvas arc && spec.shape() instanceof BlurShadowSpec.Shape.RoundedRect rounded)
            drawRoundedRectShadow(arc, rounded);

        // children are drawn over the shadow
        super.dispatchDraw(canvas);
    }

    private void drawRoundedRectShadow(@NotNull ArcCanvas canvas, @NotNull BlurShadowSpec.Shape.RoundedRect shape) {
        int w = getWidth();
        int h = getHeight();
        // Returning here skips the paint allocation entirely when no shadow would be visible.
        if (w <= 0 || h <= 0 || spec.radiusDp() <= 0f || spec.alpha() <= 0f)
            return;

        float blurR = dp(spec.radiusDp());
        float offsetX = dp(spec.offsetXDp());
        float offsetY = dp(spec.offsetYDp());
        // Capped at half the shorter side so opposite corners never overlap.
        float cornerR = Math.min(dp(shape.cornerRadiusDp()), Math.min(w, h) * 0.5f);

        // The shadow keeps the layout's size and is only shifted by the offset.
        BlurShadowRenderer.drawRoundedRect(canvas, rrect, shadowPaint(), offsetX, offsetY, w + offsetX, h + offsetY,
                cornerR, blurR, spec);
    }

    private Paint shadowPaint() {
        if (shadowPaint == null)
            shadowPaint = new Paint();
        return shadowPaint;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases the paint on detach. If the layout is drawn again, a new one is created.
        if (shadowPaint != null) {
            shadowPaint.close();
            shadowPaint = null;
        }
        super.onDetachedFromWindow();
    }
}
