package indi.etern.musichud.client.ui.render.gpu;

import icyllis.arc3d.core.Rect2i;
import icyllis.arc3d.sketch.Image;

import org.jetbrains.annotations.Nullable;

/**
 * The blurred framebuffer region under a HUD config panel, published for the
 * UI renderer together with the rect it was sampled from.
 */
public final class HudPanelBackdrop {
    /** The declared target rect and the blur look to reproduce within it. */
    public record Region(int left, int top, int width, int height, float radius, float sigma) {
    }

    private static final PublishedSceneTexture TEXTURE = new PublishedSceneTexture();
    /**
     * Request and captured are independent volatiles. A reader may see a new rect paired with the
     * previous texture, or the reverse.
     */
    private static volatile Region request;
    private static volatile Rect2i captured;

    private HudPanelBackdrop() {
    }

    /**
     * Declares the framebuffer rect a producer wants blurred plus the look it
     * must match. Empty rects and non-positive sigmas are ignored, as are
     * requests equal to the current one.
     */
    public static void request(int left, int top, int width, int height, float radius, float sigma) {
        // An invalid request keeps the previous declaration in place. Only clear() removes it.
        if (width < 1 || height < 1 || sigma <= 0F) {
            return;
        }
        Region current = request;
        // An identical request keeps the existing Region object rather than replacing it.
        if (current != null
                && current.left() == left
                && current.top() == top
                && current.width() == width
                && current.height() == height
                && current.radius() == radius
                && current.sigma() == sigma) {
            return;
        }
        request = new Region(left, top, width, height, radius, sigma);
    }

    /** Drops the declaration and retracts the published capture. */
    public static void clear() {
        request = null;
        captured = null;
        // Retracting comes before release, so image() finds no handle instead of rewrapping the
        // old one.
        TEXTURE.publish(null);
        TEXTURE.release();
    }

    @Nullable
    public static Region request() {
        return request;
    }

    /**
     * Publishes a blurred capture and the rect it covers; a null texture
     * retracts the capture.
     */
    public static void publish(@Nullable SceneGpuTexture texture, @Nullable Rect2i covered) {
        // The rect is stored before the texture, and neither write waits for the other.
        captured = covered;
        TEXTURE.publish(texture);
    }

    /** The latest capture as a sampleable image; {@code null} when absent. */
    @Nullable
    public static Image image() {
        return TEXTURE.image();
    }

    @Nullable
    public static Rect2i covered() {
        return captured;
    }
}
