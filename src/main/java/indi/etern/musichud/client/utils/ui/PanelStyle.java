/*
 * Computes gray fill and border colors for translucent panels from an opacity and a brightness,
 * builds inset background factories from them, and keeps dynamically styled views in step with
 * later config changes. applyDynamically installs a background at once and records the view, with
 * its Entry, in a shared concurrent map while the view is attached to a window.
 * updateDynamicStyles walks that map and either recolors each installed shape in place or rebuilds
 * the background. Detaching a view removes it from the map, and reattaching rebuilds its
 * background and adds it back.
 */
package indi.etern.musichud.client.utils.ui;

import icyllis.modernui.graphics.drawable.Drawable;
import icyllis.modernui.graphics.drawable.ShapeDrawable;
import icyllis.modernui.util.ColorStateList;
import icyllis.modernui.view.View;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.interfaces.ClientConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;

/**
 * Cross-screen style for interface materials.
 */
public final class PanelStyle {
    /**
     * Backdrop blur radius in density-independent pixels, converted to pixels when used.
     */
    public static final int BACK_DROP_BLUR_RADIUS = 128;
    /**
     * Opacity and brightness are read from this config on every apply and update, so changed
     * settings take effect on the next updateDynamicStyles call.
     */
    private static final ClientConfig CONFIG = ClientConfig.getInstance();
    private static final int BORDER_RGB = 0x7f7f7f;
    private static final int STROKE_WIDTH_DP = 1;

    /**
     * Holds only views that are currently attached. The concurrent map lets updateDynamicStyles
     * iterate while attach listeners add or remove entries.
     */
    private static final Map<View, Entry> dynamicStyles = new ConcurrentHashMap<>();
    private static final Logger LOGGER = MusicHud.getLogger(PanelStyle.class);

    private PanelStyle() {
    }

    /**
     * Brightness clamped to [0, 1] scales each gray channel to 0..127, so a panel is never lighter
     * than mid gray. Opacity scales alpha to 0..255. For example, opacity 0.5 and brightness 1
     * give alpha round(127.5) = 128 and channel 127, which is 0x807F7F7F.
     */
    public static int fillColor(double opacity, double brightness) {
        var base = (int) Math.round(Math.clamp(brightness, 0, 1) * 127);
        var alpha = (int) Math.round(Math.clamp(opacity, 0, 1) * 255);
        return (alpha << 24) | (base << 16) | (base << 8) | base;
    }

    public static int borderColor(double opacity) {
        var fillAlpha = Math.clamp(opacity, 0, 1);
        // The border alpha is half the fill alpha: opacity 1 gives round(127.5) = 128, and opacity
        // 0 gives a fully transparent border.
        var alpha = (int) Math.round(fillAlpha * 0.5 * 255);
        return (alpha << 24) | BORDER_RGB;
    }

    /**
     * Iterates over all dynamically styled views and updates their colors based on current opacity and brightness settings.
     */
    public static void updateDynamicStyles() {
        dynamicStyles.forEach((view, entry) -> {
            // Each view is guarded on its own, so one failing view is logged and the rest are
            // still updated.
            try {
                entry.updateColors(view);
            } catch (Exception e) {
                LOGGER.warn("Failed to update style for {}", view, e);
            }
        });
    }

    /**
     * Applies the panel style directly to a view as its background drawable and dynamically updates colors.
     *
     * @param view             target view
     * @param cornerRadiusPx   corner radius in pixels
     * @param padding          optional subtraction paddings
     * @param backdropBlur     backdrop blur mode
     */
    public static void applyDynamically(View view, int cornerRadiusPx, InsetBackgroundFactory.Padding padding, InsetBackgroundFactory.BackdropBlur backdropBlur) {
        Entry entry = new Entry(cornerRadiusPx, padding, backdropBlur);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // The first attach after applyDynamically keeps the background installed below. A
                // later reattach rebuilds it, because the view missed updates while it was out of
                // the map.
                if (entry.attachedBefore) {
                    entry.apply(v);
                }
                entry.attachedBefore = true;
                dynamicStyles.put(v, entry);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                dynamicStyles.remove(v);
            }
        });
        entry.apply(view);
        // A view that is already attached gets no attach callback for this attachment, so it is
        // registered here and marked so that a later reattach rebuilds.
        if (view.isAttachedToWindow()) {
            entry.attachedBefore = true;
            dynamicStyles.put(view, entry);
        }
    }

    /**
     * Per-view record of the style parameters, the shape last installed, and the opacity and
     * brightness it was built with.
     */
    private static final class Entry {
        private final int cornerRadiusPx;
        private final InsetBackgroundFactory.Padding padding;
        private final InsetBackgroundFactory.BackdropBlur backdropBlur;

        private ShapeDrawable shape;
        private Drawable installedBackground;
        /**
         * NaN never compares equal, so the first updateColors call never takes the unchanged
         * shortcut.
         */
        private double opacity = Double.NaN;
        private double brightness = Double.NaN;
        boolean attachedBefore;

        Entry(int cornerRadiusPx, InsetBackgroundFactory.Padding padding, InsetBackgroundFactory.BackdropBlur backdropBlur) {
            this.cornerRadiusPx = cornerRadiusPx;
            this.padding = padding;
            this.backdropBlur = backdropBlur;
        }

        /**
         * Builds a fresh factory from the current config and installs it. It then records the
         * view's resulting background so updateColors can tell whether something else has replaced
         * it.
         */
        void apply(View view) {
            var opacity = CONFIG.getPanelOpacity();
            var brightness = CONFIG.getPanelBrightness();
            this.shape = PanelStyle
                    .factory(view, opacity, brightness, cornerRadiusPx, padding, backdropBlur)
                    .applyBackgroundTo(view);
            this.installedBackground = view.getBackground();
            this.opacity = opacity;
            this.brightness = brightness;
        }

        void updateColors(View view) {
            double newOpacity = CONFIG.getPanelOpacity();
            double newBrightness = CONFIG.getPanelBrightness();
            if (newOpacity == opacity && newBrightness == brightness) {
                return;
            }
            // The shape is recolored in place only while the view still shows the background this
            // entry installed. Otherwise apply rebuilds the whole background.
            if (shape != null && view.getBackground() == installedBackground) {
                shape.setColor(ColorStateList.valueOf(fillColor(newOpacity, newBrightness)));
                shape.setStroke(view.dp(STROKE_WIDTH_DP), borderColor(newOpacity));
                opacity = newOpacity;
                brightness = newBrightness;
            } else {
                apply(view);
            }
        }
    }

    /**
     * Builds a style factory from opacity and brightness range [0, 1].
     */
    public static InsetBackgroundFactory factory(
            View view, double opacity, double brightness, int cornerRadiusPx, InsetBackgroundFactory.Padding padding) {
        return factory(view, opacity, brightness, cornerRadiusPx, padding, InsetBackgroundFactory.BackdropBlur.NONE);
    }

    /**
     * Builds a style factory from opacity and brightness range [0, 1] with backdrop blur.
     */
    public static InsetBackgroundFactory factory(
            View view,
            double opacity,
            double brightness,
            int cornerRadiusPx,
            InsetBackgroundFactory.Padding padding,
            InsetBackgroundFactory.BackdropBlur backdropBlur) {
        // The blur radius is converted from dp to pixels and is 0 when blur is NONE. The stroke is
        // always one dp wide.
        return InsetBackgroundFactory.builder()
                .backgroundColor(ColorStateList.valueOf(fillColor(opacity, brightness)))
                .strokeWidth(view.dp(STROKE_WIDTH_DP))
                .strokeColor(borderColor(opacity))
                .cornerRadius(cornerRadiusPx)
                .padding(padding)
                .backdropBlur(backdropBlur)
                .backdropBlurRadius(backdropBlur == InsetBackgroundFactory.BackdropBlur.NONE ? 0 : view.dp(BACK_DROP_BLUR_RADIUS))
                .build();
    }

    /**
     * Builds a transparent style factory.
     */
    public static InsetBackgroundFactory transparentFactory(int cornerRadiusPx, InsetBackgroundFactory.Padding padding) {
        // No stroke is set, and background color 0 is fully transparent.
        return InsetBackgroundFactory.builder()
                .backgroundColor(ColorStateList.valueOf(0))
                .cornerRadius(cornerRadiusPx)
                .padding(padding)
                .build();
    }
}
