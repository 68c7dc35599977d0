package indi.etern.musichud.client.ui.shadow;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/// Immutable description of a blur shadow.
public record BlurShadowSpec(
        @NotNull Shape shape,
        float radiusDp,
        float offsetXDp,
        float offsetYDp,
        int color,
        float alpha,
        @NotNull CacheMode cacheMode
) {
    public BlurShadowSpec {
        Objects.requireNonNull(shape, "shape");
        Objects.requireNonNull(cacheMode, "cacheMode");
        // A negative radius becomes 0, which the renderer treats as no shadow.
        radiusDp = Math.max(0f, radiusDp);
        // Alpha is kept within 0 to 1. It scales the colour's alpha rather than replacing it.
        alpha = Math.clamp(alpha, 0f, 1f);
    }

    public @NotNull Shape shape() {
        return shape;
    }

    public @NotNull CacheMode cacheMode() {
        return cacheMode;
    }

    /// The shadow geometry in the local coordinate space of the target View.
    public sealed interface Shape {
        /// A rounded rectangle filling the View's bounds.
        ///
        /// @param cornerRadiusDp  corner radius in density-independent pixels, `>= 0`
        record RoundedRect(float cornerRadiusDp) implements Shape {
            public RoundedRect {
                // Negative values become 0, which gives square corners.
                cornerRadiusDp = Math.max(0f, cornerRadiusDp);
            }
        }
    }

    public enum CacheMode {
        STATIC,

        LIVE
    }
}
