/*
 * Builds and installs layered view backgrounds from one fixed configuration. The Builder collects
 * settings and build copies them into the factory. Each applyBackgroundTo call then makes a new
 * ShapeDrawable, plus a blur drawable attached to the view when one is configured, wraps both in
 * an InsetBackground and sets that as the view's background. The wrapper lays both layers out
 * inset from its bounds, draws the blur under the shape, passes alpha and visibility to both, and
 * relays their invalidations to the view.
 */
package indi.etern.musichud.client.utils.ui;

import icyllis.modernui.graphics.Canvas;
import icyllis.modernui.graphics.Rect;
import icyllis.modernui.graphics.drawable.Drawable;
import icyllis.modernui.graphics.drawable.ShapeDrawable;
import icyllis.modernui.util.ColorStateList;
import icyllis.modernui.view.View;

import indi.etern.musichud.client.ui.Theme;
import indi.etern.musichud.client.ui.drawable.BackdropBlurDrawable;
import indi.etern.musichud.client.ui.drawable.LayerBackdropBlurDrawable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes rounded backgrounds for views: a {@link ShapeDrawable} drawn {@code inset} pixels inside
 * the view's bounds, optionally over a backdrop blur of what is behind it, and the view's content
 * padded by {@code padding}.
 *
 * <p>One factory may style many views: {@link #applyBackgroundTo(View)} builds a fresh background
 * for each call, because a drawable holds per-view state (bounds, hover state, the blur slot).
 */
public final class InsetBackgroundFactory {
    private final @Nullable Padding padding;
    private final int cornerRadius;
    private final int inset;
    private final ColorStateList backgroundColor;
    private final int strokeWidth;
    private final int strokeColor;
    private final BackdropBlur backdropBlur;
    private final int backdropBlurRadius;

    /**
     * The builder's values are copied here, so changing the builder afterwards does not affect
     * factories already built.
     */
    private InsetBackgroundFactory(Builder builder) {
        this.padding = builder.padding;
        this.cornerRadius = builder.cornerRadius;
        this.inset = builder.inset;
        this.backgroundColor = builder.backgroundColor;
        this.strokeWidth = builder.strokeWidth;
        this.strokeColor = builder.strokeColor;
        this.backdropBlur = builder.backdropBlur;
        this.backdropBlurRadius = builder.backdropBlurRadius;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Installs a new background on the view and returns its shape, which stays live: recolouring
     * it ({@code setColor}, {@code setStroke}) changes what the view shows without a rebuild.
     */
    public ShapeDrawable applyBackgroundTo(View view) {
        ShapeDrawable shape = new ShapeDrawable();
        shape.setCornerRadius(cornerRadius);
        shape.setColor(backgroundColor);
        // A stroke width of 0, the default, leaves the shape without a stroke, and strokeColor
        // then goes unused.
        if (strokeWidth > 0) {
            shape.setStroke(strokeWidth, strokeColor);
        }
        Drawable blur = null;
        // NONE leaves blur null, so the background draws the shape alone.
        if (backdropBlur == BackdropBlur.UI_LAYER) {
            var layer = new LayerBackdropBlurDrawable(cornerRadius, backdropBlurRadius);
            layer.attachTo(view);
            blur = layer;
        } else if (backdropBlur == BackdropBlur.GAME_FRAME) {
            var frame = new BackdropBlurDrawable(cornerRadius, backdropBlurRadius);
            frame.attachTo(view);
            blur = frame;
        }
        // A blur installed by an earlier call would keep its blur slot registered (or its
        // request declared) while the view stays attached, so it is released when replaced.
        if (view.getBackground() instanceof InsetBackground old) {
            if (old.blur instanceof LayerBackdropBlurDrawable layer) {
                layer.release();
            } else if (old.blur instanceof BackdropBlurDrawable frame) {
                frame.release();
            }
        }
        view.setBackground(new InsetBackground(shape, blur, inset, padding));
        return shape;
    }

    /** Content padding of the view, in pixels. */
    public record Padding(int left, int top, int right, int bottom) {
    }

    public enum BackdropBlur {
        /** The shape alone. */
        NONE,
        /** The Modern UI layer under the view is blurred and painted beneath the shape. */
        UI_LAYER,
        /**
         * The game's frame under the view (the world and the HUD) is blurred on the game's side
         * ({@link BackdropBlurDrawable}) and painted beneath the shape: for a panel floating over
         * the game, where the UI layer beneath holds nothing.
         */
        GAME_FRAME
    }

    public static final class Builder {
        /**
         * Defaults: no padding, square corners, no inset, no stroke, no blur and a blur radius of
         * 0.
         */
        private @Nullable Padding padding;
        private int cornerRadius;
        private int inset;
        /**
         * Ghost states unless set: the backgrounds built without a colour are those of buttons,
         * which should only show on hover and press.
         */
        private ColorStateList backgroundColor = Theme.GHOST_BUTTON_STATES;
        private int strokeWidth;
        /**
         * Read only when strokeWidth is above 0.
         */
        private int strokeColor;
        private BackdropBlur backdropBlur = BackdropBlur.NONE;
        /**
         * Read only when backdropBlur is UI_LAYER or GAME_FRAME.
         */
        private int backdropBlurRadius;

        private Builder() {
        }

        /**
         * Null clears a padding set earlier, and the background then reports none.
         */
        public Builder padding(@Nullable Padding padding) {
            this.padding = padding;
            return this;
        }

        public Builder cornerRadius(int px) {
            this.cornerRadius = px;
            return this;
        }

        public Builder inset(int px) {
            this.inset = px;
            return this;
        }

        public Builder backgroundColor(ColorStateList color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder strokeWidth(int px) {
            this.strokeWidth = px;
            return this;
        }

        public Builder strokeColor(int argb) {
            this.strokeColor = argb;
            return this;
        }

        public Builder backdropBlur(BackdropBlur backdropBlur) {
            this.backdropBlur = backdropBlur;
            return this;
        }

        public Builder backdropBlurRadius(int px) {
            this.backdropBlurRadius = px;
            return this;
        }

        /**
         * Can be called more than once; each call copies the builder's current values into a new
         * factory.
         */
        public InsetBackgroundFactory build() {
            return new InsetBackgroundFactory(this);
        }
    }

    /**
     * The installed background: the blur (if any) then the shape, both inset from the bounds.
     * Its padding is what the view pads its content by.
     */
    static final class InsetBackground extends Drawable implements Drawable.Callback {
        private final ShapeDrawable shape;
        /**
         * Read by applyBackgroundTo to release the blur when this background is replaced.
         */
        final @Nullable Drawable blur;
        private final int inset;
        private final @Nullable Padding padding;

        InsetBackground(ShapeDrawable shape, @Nullable Drawable blur, int inset,
                        @Nullable Padding padding) {
            this.shape = shape;
            this.blur = blur;
            this.inset = inset;
            this.padding = padding;
            // Recolouring the live shape must reach the view so it redraws.
            shape.setCallback(this);
            if (blur != null) {
                // The blur's invalidations are relayed the same way.
                blur.setCallback(this);
            }
        }

        @Override
        protected void onBoundsChange(Rect b) {
            if (blur != null) {
                blur.setBounds(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset);
            }
            shape.setBounds(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset);
        }

        @Override
        public void draw(@NotNull Canvas canvas) {
            // Blur first, so the shape is painted over it.
            if (blur != null) {
                blur.draw(canvas);
            }
            shape.draw(canvas);
        }

        @Override
        public boolean getPadding(@NotNull Rect out) {
            if (padding == null) {
                out.setEmpty();
                return false;
            }
            out.set(padding.left(), padding.top(), padding.right(), padding.bottom());
            // All-zero padding reports none, like any drawable without padding, so the view keeps
            // the padding it set itself.
            return padding.left() != 0 || padding.top() != 0 || padding.right() != 0 || padding.bottom() != 0;
        }

        @Override
        public void setAlpha(float alpha) {
            // Both layers get the same alpha, so getAlpha can read it back from the shape alone.
            shape.setAlpha(alpha);
            if (blur != null) {
                blur.setAlpha(alpha);
            }
        }

        @Override
        public float getAlpha() {
            return shape.getAlpha();
        }

        @Override
        public boolean setVisible(boolean visible, boolean restart) {
            // The blur drops its published image while hidden.
            if (blur != null) {
                blur.setVisible(visible, restart);
            }
            shape.setVisible(visible, restart);
            // Only the wrapper's own visibility change from super is returned; the layers' return
            // values are not used.
            return super.setVisible(visible, restart);
        }

        @Override
        public void invalidateDrawable(@NotNull Drawable who) {
            // Any layer's invalidation becomes an invalidation of the whole background, so the
            // view holding it redraws.
            invalidateSelf();
        }
    }
}
