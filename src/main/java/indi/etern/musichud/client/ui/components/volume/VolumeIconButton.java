package indi.etern.musichud.client.ui.components.volume;

import icyllis.modernui.annotation.NonNull;
import icyllis.modernui.core.Context;
import icyllis.modernui.graphics.Image;
import icyllis.modernui.graphics.drawable.InsetDrawable;
import icyllis.modernui.view.MotionEvent;
import icyllis.modernui.widget.ImageButton;
import icyllis.modernui.widget.ImageView;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.ui.drawable.ScaledImageDrawable;
import indi.etern.musichud.client.utils.image.ImageUtils;

import lombok.Getter;
import lombok.Setter;

import org.apache.logging.log4j.Logger;

/**
 * Master-volume toggle button.
 * <p>
 * The image is picked by the current level/mute state (see {@link #iconPath}).
 * <p>
 * Click, scroll and hover behaviour is delegated to a {@link Listener}.
 */
public class VolumeIconButton extends ImageButton {

    /** Icon draw size in dp (the icon content, before the {@link #ICON_INSET_DP} inset). */
    private static final int ICON_SIZE_DP = 16;

    /** Inset applied around the icon drawable, in dp. */
    private static final int ICON_INSET_DP = 1;

    /** Icon file names under the gui icons folder. */
    private static final String ICON_MUTED = "volume_x";

    // Stepped by level; mute has its own icon.
    private static final String ICON_LOW = "volume_0";
    private static final String ICON_MID = "volume_1";
    private static final String ICON_HIGH = "volume_2";

    private static final Logger LOGGER = MusicHud.getLogger(VolumeIconButton.class);

    /**
     * Callback wiring the button's clicks, scrolls and hovers back to the controller.
     */
    public interface Listener {
        void onToggleMute(VolumeIconButton icon);

        void onScroll(VolumeIconButton icon, MotionEvent event);

        /**
         * Hover event received by the icon.
         */
        void onHover(VolumeIconButton icon, MotionEvent event);
    }

    /**
     * Receives this button's clicks, scrolls and hovers.
     */
    @Setter
    private Listener listener;

    /** Last-known volume level (0..100). */
    @Getter
    private int level = 100;
    /** Last-known mute flag. */
    @Getter
    private boolean muted;
    /**
     * Whether the hover tooltip is suppressed.
     */
    private boolean tooltipSuppressed;

    public VolumeIconButton(Context context) {
        super(context);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Without a listener a click only logs a warning and the icon state is left unchanged.
        setOnClickListener(v -> {
            if (listener == null) {
                LOGGER.warn("Volume icon clicked with no listener attached");
                return;
            }
            listener.onToggleMute(this);
        });

        applyState();
    }

    /**
     * Updates the icon for the given {@code level} (0..100) and {@code muted} state
     * and re-applies the image. No-op when nothing actually changed.
     */
    public void setLevel(int level, boolean muted) {
        // Skipping unchanged state avoids reloading the image and rebuilding the drawable on every
        // update.
        if (this.level == level && this.muted == muted) return;
        this.level = level;
        this.muted = muted;
        applyState();
    }

    /**
     * Sets whether the hover tooltip is suppressed.
     */
    public void setTooltipSuppressed(boolean suppressed) {
        if (this.tooltipSuppressed == suppressed) return;
        this.tooltipSuppressed = suppressed;
    }

    private void applyState() {
        Image icon = ImageUtils.getImageFromResource(iconPath(level, muted));
        // A failed load keeps the previous image; in the constructor that leaves the button with
        // no image.
        if (icon == null) return; // keep whatever is set
        // The 16dp icon plus a 1dp inset on each side gives an 18dp drawable.
        int size = dp(ICON_SIZE_DP);
        setImageDrawable(new InsetDrawable(
                new ScaledImageDrawable(getContext().getResources(), icon, size, size),
                dp(ICON_INSET_DP)));
    }

    /**
     * Returns the full asset path for the volume icon matching the given state:
     * up to 33 = low (volume_0), 34-67 = mid (volume_1), 68+ = high (volume_2);
     * muted overrides with volume_x.
     */
    public static String iconPath(int level, boolean muted) {
        // The level is not clamped: anything above 100 gets the high icon and anything negative
        // gets the low icon.
        String icon = muted
                ? ICON_MUTED
                : level <= 33 ? ICON_LOW : level <= 67 ? ICON_MID : ICON_HIGH;
        return "/assets/music_hud/textures/gui/icons/" + icon + ".png";
    }

    @Override
    public boolean onGenericMotionEvent(@NonNull MotionEvent event) {
        // Only vertical scroll is taken; horizontal-only scroll goes to the default handling.
        // Vertical scroll is consumed even with no listener, so it never reaches a parent.
        if (event.getAction() == MotionEvent.ACTION_SCROLL
                && event.getAxisValue(MotionEvent.AXIS_VSCROLL) != 0) {
            if (listener != null) listener.onScroll(this, event);
            return true; // consume the scroll
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    protected boolean dispatchHoverEvent(@NonNull MotionEvent event) {
        // The listener sees every hover event before normal dispatch but cannot stop it; the
        // default result is still returned.
        if (listener != null) listener.onHover(this, event);
        return super.dispatchHoverEvent(event);
    }
}
