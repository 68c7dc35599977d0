/*
 * Fills one blurred rounded rectangle on an ArcCanvas for the shadow drawable and layout, which
 * convert dp values to pixels and pass in their own reused RRect and Paint.
 */
package indi.etern.musichud.client.ui.shadow;

import icyllis.arc3d.sketch.Paint;
import icyllis.arc3d.sketch.RRect;
import icyllis.modernui.graphics.pipeline.ArcCanvas;

final class BlurShadowRenderer {

    private BlurShadowRenderer() {}

    static void drawRoundedRect(ArcCanvas canvas, RRect rrect, Paint paint, float left, float top, float right,
                                float bottom, float cornerR, float blurR, BlurShadowSpec spec) {
        // Empty bounds, zero blur or zero alpha draw nothing.
        if (right <= left || bottom <= top || blurR <= 0f || spec.alpha() <= 0f)
            return;

        rrect.setRectXY(left, top, right, bottom, cornerR, cornerR);

        int argb = spec.color();
        // The color's alpha byte is scaled by spec.alpha, so byte 0x80 with alpha 0.5 gives about
        // 0.251.
        float a = ((argb >>> 24) & 0xFF) / 255f * spec.alpha();
        float r = ((argb >> 16) & 0xFF) / 255f;
        float g = ((argb >> 8) & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;

        paint.setColor4f(r, g, b, a);
        paint.setAntiAlias(true);
        paint.setDither(true);
        // fill style
        paint.setStyle(0);

        canvas.getCanvas().drawBlurredRRect(rrect, paint, blurR, 0.1f);
    }
}
