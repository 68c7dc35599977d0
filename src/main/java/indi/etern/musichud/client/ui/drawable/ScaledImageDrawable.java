/*
 * A Drawable that reports a fixed intrinsic size and draws the whole image stretched into whatever
 * bounds its host sets. Alpha and filtering live in its own Paint and are applied on every draw.
 */
package indi.etern.musichud.client.ui.drawable;

import icyllis.modernui.graphics.Canvas;
import icyllis.modernui.graphics.Image;
import icyllis.modernui.graphics.Paint;
import icyllis.modernui.graphics.drawable.Drawable;
import icyllis.modernui.resources.Resources;

/**
 * Draws an image stretched over its bounds, with an intrinsic size that can differ from the
 * image's, so a 24 px icon can sit in a 16 dp slot.
 */
public class ScaledImageDrawable extends Drawable {
    private final Image image;
    private final int width;
    private final int height;
    private final Paint paint = new Paint();

    /** Sized like the image itself. */
    public ScaledImageDrawable(Resources res, Image image) {
        // The intrinsic size is then the image's own size in pixels.
        this(res, image, image.getWidth(), image.getHeight());
    }

    /**
     * The resources are taken for the toolkit's drawable convention; the sizes given are already
     * in pixels, so nothing is scaled by density here.
     */
    public ScaledImageDrawable(Resources res, Image image, int width, int height) {
        this.image = image;
        this.width = width;
        this.height = height;
        // Icons are downscaled, which nearest sampling would make ragged.
        paint.setFilter(true);
    }

    /** Linear sampling (true) for icons; nearest (false) keeps pixel art such as skins crisp. */
    public void setFilter(boolean filter) {
        paint.setFilter(filter);
        // Redraws the host so the new sampling shows.
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // A closed image or empty bounds draws nothing.
        if (image.isClosed() || getBounds().isEmpty()) return;
        // A null source rectangle takes the whole image and stretches it to the bounds, without
        // keeping its aspect ratio.
        canvas.drawImage(image, null, getBounds(), paint);
    }

    @Override
    public void setAlpha(float alpha) {
        // Kept in the paint, so the next draw applies it.
        paint.setAlphaF(alpha);
        invalidateSelf();
    }

    @Override
    public float getAlpha() {
        return paint.getAlphaF();
    }

    @Override
    public int getIntrinsicWidth() {
        // The host sizes this drawable from these values, for example the dp(16) the buttons pass.
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }
}
