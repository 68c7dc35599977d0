package indi.etern.musichud.client.ui.shadow;

import icyllis.arc3d.sketch.Paint;
import icyllis.arc3d.sketch.RRect;
import icyllis.modernui.graphics.Canvas;
import icyllis.modernui.graphics.drawable.Drawable;
import icyllis.modernui.graphics.pipeline.ArcCanvas;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewParent;

import org.jetbrains.annotations.NotNull;

/// Draws a blurred rounded-rectangle shadow for the target [View].
///
/// The shadow is positioned relative to the [View] hosting this drawable (its callback), which must be
/// the target itself or one of its ancestors.
///
/// Only available when the renderer implements [ArcCanvas]; silently does nothing on other renderers.
public final class BlurShadowDrawable extends Drawable {
    private final BlurShadowSpec spec;
    private final View target;
    private final RRect rrect = new RRect();
    private Paint shadowPaint;

    public BlurShadowDrawable(@NotNull BlurShadowSpec spec, @NotNull View target) {
        this.spec = spec;
        this.target = target;
    }

    @Override
    public void draw(@NotNull Canvas canvas) {
        // Other renderers get no shadow, and nothing is allocated for them.
        if (!(canvas instanceof ArcCanvas arc))
            return;
        // Offsets are measured to the view this drawable paints into. If the callback is not a
        // View, nothing is drawn.
        if (getCallback() instanceof View host) {
            if (!(spec.shape() instanceof BlurShadowSpec.Shape.RoundedRect rounded))
                return;

            int width = target.getWidth();
            int height = target.getHeight();
            // Empty views and views with a zero or negative scale get no shadow.
            if (width <= 0 || height <= 0 || target.getScaleX() <= 0f || target.getScaleY() <= 0f)
                return;

            float x = relativeOffset(target, host, true);
            float y = relativeOffset(target, host, false);
            // NaN means the host is neither the target nor one of its ancestors.
            if (!Float.isFinite(x) || !Float.isFinite(y))
                return;

            float blurRadius = target.dp(spec.radiusDp());
            float offsetX = target.dp(spec.offsetXDp());
            float offsetY = target.dp(spec.offsetYDp());
            // The corner radius is capped at half the shorter side. For example, 30 px on a 100x40
            // view becomes 20.
            float cornerRadius = Math.min(target.dp(rounded.cornerRadiusDp()), Math.min(width, height) * 0.5f);

            canvas.save();
            canvas.translate(x, y);
            // Translating first puts the pivot in the target's local space, so the shadow scales
            // about the same point as the target does.
            canvas.scale(target.getScaleX(), target.getScaleY(), target.getPivotX(), target.getPivotY());
            BlurShadowRenderer.drawRoundedRect(arc, rrect, shadowPaint(), offsetX, offsetY,
                    width + offsetX, height + offsetY, cornerRadius, blurRadius, spec);
            canvas.restore();
        }
    }

    /// Sums the positions of `view` and its parents up to `ancestor`; NaN if `ancestor` is not reached.
    private static float relativeOffset(View view, View ancestor, boolean horizontal) {
        float offset = 0f;
        View current = view;
        // The host's own position is never added, since the canvas is already in its space.
        // Reaching a null parent means the host was not on the chain.
        while (current != null && current != ancestor) {
            offset += horizontal ? current.getLeft() + current.getTranslationX() :
                    current.getTop() + current.getTranslationY();
            ViewParent parent = current.getParent();
            current = parent instanceof View parentView ? parentView : null;
        }
        return current == ancestor ? offset : Float.NaN;
    }

    private Paint shadowPaint() {
        if (shadowPaint == null)
            shadowPaint = new Paint();
        return shadowPaint;
    }

    /// Releases the shadow paint; it is recreated on the next draw.
    public void close() {
        if (shadowPaint != null) {
            shadowPaint.close();
            shadowPaint = null;
        }
    }
}
