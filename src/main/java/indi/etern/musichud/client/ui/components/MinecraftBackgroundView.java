/*
 * Draws the shared game background texture stretched to fill this view, and requests a redraw
 * after every frame so texture updates appear. The view counts as a consumer of
 * MinecraftBackgroundTexture only between attach and detach.
 */
package indi.etern.musichud.client.ui.components;

import icyllis.arc3d.core.Rect2f;
import icyllis.arc3d.core.SamplingOptions;
import icyllis.modernui.core.Context;
import icyllis.modernui.graphics.Canvas;
import icyllis.modernui.graphics.pipeline.ArcCanvas;
import icyllis.modernui.view.View;

import indi.etern.musichud.client.ui.render.gpu.MinecraftBackgroundTexture;

import org.jetbrains.annotations.NotNull;

/**
 * View that draws {@link MinecraftBackgroundTexture} scaled to its own bounds.
 */
public final class MinecraftBackgroundView extends View {
    private static final boolean FLIP_Y = false;

    public MinecraftBackgroundView(Context context) {
        super(context);
        // Without this the view is treated as not drawing and onDraw is skipped.
        setWillNotDraw(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MinecraftBackgroundTexture.registerConsumer();
    }

    @Override
    protected void onDetachedFromWindow() {
        MinecraftBackgroundTexture.unregisterConsumer();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(@NotNull Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // With no size yet or a canvas of another type, nothing is drawn, but a redraw is still
        // requested so drawing resumes once conditions allow.
        if (w <= 0 || h <= 0 || !(canvas instanceof ArcCanvas arcCanvas)) {
            invalidate();
            return;
        }

        // The image can be null until the texture is ready; that frame draws nothing.
        var image = MinecraftBackgroundTexture.image();
        if (image != null) {
            var nc = arcCanvas.getCanvas();
            nc.save();
            // Always sample the full game texture; dst = view size only.
            nc.drawImageRect(image,
                    new Rect2f(0, 0, image.getWidth(), image.getHeight()),
                    new Rect2f(0, 0, w, h),
                    SamplingOptions.LINEAR,
                    null, 0);
            nc.restore();
        }

        // Unconditional, so the view repaints every frame.
        invalidate();
    }
}
