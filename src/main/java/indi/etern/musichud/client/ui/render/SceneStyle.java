/*
 * Holds the position, size, corner radius and alpha of one HUD element and resolves them to
 * absolute GUI coordinates on demand. Absolute positions come from walking up the parent chain to
 * the root, and only the root is anchored to a window edge through its alignments. Alpha is
 * multiplied along the same chain. The layout writes relative bounds through setBounds, renderers
 * read the absolute top-left or the posed centre, and the same object is also written as the
 * element's MHStyle uniform block.
 */
package indi.etern.musichud.client.ui.render;

import com.mojang.blaze3d.platform.Window;

import indi.etern.musichud.client.ui.hud.layout.LayoutTarget;
import indi.etern.musichud.client.ui.render.pipeline.SceneUniform;
import indi.etern.musichud.client.ui.render.pipeline.Std140Sizes;
import indi.etern.musichud.client.ui.render.pipeline.Std140Writer;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/**
 * Box of one HUD element in GUI units. A style without a parent is placed against the window edge
 * its alignment names; a child is placed relative to its parent's top-left corner, which is where
 * the layout's bounds count from. As a uniform it hands element shaders the absolute box.
 */
public class SceneStyle implements LayoutTarget, SceneUniform {
    public static final String UBO_NAME = "MHStyle";
    /** vec4(x, y, width, height), then vec4(radius, absolute alpha, 0, 0). */
    private static final int UBO_SIZE = Std140Sizes.calc().putVec4().putVec4().get();

    private final HorizontalAlign horizontalAlign;
    private final VerticalAlign verticalAlign;
    /**
     * For a root these offsets count inwards from its aligned window edges; for a child they count
     * from the parent's top-left corner.
     */
    private float x;
    private float y;
    @Getter
    private float width;
    @Getter
    private float height;
    @Getter
    @Setter
    private float radius;
    @Getter
    @Setter
    private float alpha = 1f;
    @Setter
    @Nullable
    private SceneStyle parent;

    public SceneStyle(float x, float y, float width, float height, float radius) {
        this(x, y, width, height, radius, HorizontalAlign.LEFT, VerticalAlign.TOP);
    }

    /**
     * x and y are offsets from the window edges named by the alignments, pointing inwards (for
     * CENTER, from the centre towards right and down). The window size is read only when a
     * position is computed, because the GUI scale can change after the style is built.
     */
    public SceneStyle(float x, float y, float width, float height, float radius,
                      HorizontalAlign horizontalAlign, VerticalAlign verticalAlign) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.radius = radius;
        this.horizontalAlign = horizontalAlign;
        this.verticalAlign = verticalAlign;
    }

    /** Text boxes have square corners; the layout fills in their position later. */
    public static SceneStyle ofTextLayout(float x, float y, float width, float height) {
        return new SceneStyle(x, y, width, height, 0f);
    }

    /** Bounds come from the layout, relative to the parent's top-left corner. */
    @Override
    public void setBounds(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** The HUD's fade reaches every element through its parent chain. */
    public float calcAbsoluteAlpha() {
        // The call recurses up the whole chain. For example, alpha 0.5 under a parent with 0.8,
        // whose root has 1, gives 0.4.
        return parent == null ? alpha : alpha * parent.calcAbsoluteAlpha();
    }

    /**
     * Centre of the box in GUI units, mapped through the context's pose so it follows a scene
     * drawn with a moved or scaled pose (as a preview would be).
     */
    public AbsolutePosition calcAbsoluteCenterPosition(@Nullable SceneRenderContext context) {
        Vector2f center = calcAbsoluteTopLeft(window()).add(width / 2f, height / 2f);
        Matrix3x2f pose = context == null ? null : context.currentPose();
        if (pose != null) {
            // transformPosition changes center in place, using the context's pose as given.
            pose.transformPosition(center);
        }
        return new AbsolutePosition(center.x, center.y);
    }

    /** Top-left corner in GUI units before any pose, for renderers that pose their own draws. */
    public AbsolutePosition calcAbsolutePosition() {
        Vector2f topLeft = calcAbsoluteTopLeft(window());
        return new AbsolutePosition(topLeft.x, topLeft.y);
    }

    private Vector2f calcAbsoluteTopLeft(@Nullable Window window) {
        if (parent != null) {
            // Each ancestor adds its own offset. A child at (4, 6) under a root at (10, 20) lands
            // at (14, 26).
            return parent.calcAbsoluteTopLeft(window).add(x, y);
        }
        // Without a game window (tests, early start) the offsets are used as they are.
        if (window == null) {
            return new Vector2f(x, y);
        }
        float guiWidth = window.getGuiScaledWidth();
        float guiHeight = window.getGuiScaledHeight();
        float left = switch (horizontalAlign) {
            case LEFT -> x;
            // For a GUI width of 320, a box width of 100 and x = 10, CENTER gives (320 − 100) / 2
            // + 10 = 120. RIGHT gives 320 − 100 − 10 = 210, which leaves the box ending 10 units
            // from the right edge.
            case CENTER -> (guiWidth - width) / 2f + x;
            case RIGHT -> guiWidth - width - x;
        };
        float top = switch (verticalAlign) {
            case TOP -> y;
            // The vertical cases mirror the horizontal ones: BOTTOM keeps the box y units above
            // the bottom edge.
            case CENTER -> (guiHeight - height) / 2f + y;
            case BOTTOM -> guiHeight - height - y;
        };
        return new Vector2f(left, top);
    }

    @Nullable
    private static Window window() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a client instance there is no window, and positions fall back to the raw
        // offsets.
        return minecraft == null ? null : minecraft.getWindow();
    }

    @Override
    public String getUBOName() {
        return UBO_NAME;
    }

    @Override
    public int getUBOSize() {
        return UBO_SIZE;
    }

    /** The shader gets the absolute box before the pose; the vertex stage applies the pose. */
    @Override
    public void write(Std140Writer writer) {
        // The uniform gets the unposed top-left rather than the centre, together with the absolute
        // alpha from the parent chain.
        Vector2f topLeft = calcAbsoluteTopLeft(window());
        writer.putVec4(topLeft.x, topLeft.y, width, height);
        writer.putVec4(radius, calcAbsoluteAlpha(), 0f, 0f);
    }

    /** A point in GUI units. */
    public record AbsolutePosition(float x, float y) {
    }
}
