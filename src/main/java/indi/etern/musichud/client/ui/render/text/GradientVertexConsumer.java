/*
 * Wraps a vertex consumer so that glyph colors come from a gradient rather than from the color the
 * glyph writer passes in. Each vertex added with a matrix records its untransformed x. The next
 * color call replaces the supplied color with the gradient sampled at that x, scaled by alpha and
 * by the edge fade at x. Vertices added without a matrix keep their own color, and every other
 * attribute passes through unchanged.
 */
package indi.etern.musichud.client.ui.render.text;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4fc;

/**
 * Positions reach this wrapper in local text space. Individual glyph colors are
 * sampled from those local coordinates before the real transform is applied.
 */
final class GradientVertexConsumer implements VertexConsumer {
    private final VertexConsumer delegate;
    private final float originX;
    private final float totalAdvance;
    private final GradientSpec gradient;
    private final float alpha;
    private final TextEdgeFade fade;

    /**
     * Untransformed x of the last vertex added with a matrix. It is only meaningful while
     * hasLocalX is true.
     */
    private float localX;
    private boolean hasLocalX;

    GradientVertexConsumer(VertexConsumer delegate, float originX, float totalAdvance,
                            GradientSpec gradient, float alpha, TextEdgeFade fade) {
        this.delegate = delegate;
        this.originX = originX;
        this.totalAdvance = totalAdvance;
        this.gradient = gradient;
        this.alpha = alpha;
        this.fade = fade;
    }

    @Override
    public @NotNull VertexConsumer addVertex(@NotNull Matrix4fc matrix, float x, float y, float z) {
        localX = x;
        hasLocalX = true;
        delegate.addVertex(matrix, x, y, z);
        return this;
    }

    @Override
    public @NotNull VertexConsumer addVertex(float x, float y, float z) {
        // With no matrix there is no local position to sample, so the caller's color is kept.
        hasLocalX = false;
        delegate.addVertex(x, y, z);
        return this;
    }

    @Override
    public @NotNull VertexConsumer setColor(int argb) {
        if (hasLocalX) {
            delegate.setColor(sampleColor());
        } else {
            delegate.setColor(argb);
        }
        return this;
    }

    @Override
    public @NotNull VertexConsumer setColor(int red, int green, int blue, int alpha) {
        if (hasLocalX) {
            delegate.setColor(sampleColor());
        } else {
            delegate.setColor(red, green, blue, alpha);
        }
        return this;
    }

    @Override
    public @NotNull VertexConsumer setUv(float u, float v) {
        delegate.setUv(u, v);
        return this;
    }

    @Override
    public @NotNull VertexConsumer setUv1(int u, int v) {
        delegate.setUv1(u, v);
        return this;
    }

    @Override
    public @NotNull VertexConsumer setUv2(int u, int v) {
        delegate.setUv2(u, v);
        return this;
    }

    @Override
    public @NotNull VertexConsumer setUv3(float u, float v) {
        delegate.setUv3(u, v);
        return this;
    }

    @Override
    public @NotNull VertexConsumer setNormal(float x, float y, float z) {
        delegate.setNormal(x, y, z);
        return this;
    }

    @Override
    public @NotNull VertexConsumer setLineWidth(float width) {
        delegate.setLineWidth(width);
        return this;
    }

    private int sampleColor() {
        // The fade factor multiplies the caller's alpha. For example, alpha 0.8 and factor 0.5 on
        // a stop whose alpha is 255 give (int)(255 × 0.4) = 102.
        float edgeAlpha = alpha * fade.factorAt(localX);
        // Maps x to the gradient parameter: originX gives 0 and originX + totalAdvance gives 1.
        // For example, origin 10, advance 40 and x 30 give 0.5.
        return gradient.sample((localX - originX) / totalAdvance, edgeAlpha);
    }
}
