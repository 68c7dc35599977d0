/*
 * Base of the layout tree. Each node holds the style copied from a BoxStyleSpec, the size and
 * position computed by layout, and its collapse state. Subclasses implement measure and arrange. A
 * parent FlexBox writes resolvedMain and reads the style fields directly. Results leave the tree
 * through an optional LayoutTarget: writeBounds reports the arranged box, and collapsing reports
 * an all-zero box.
 */
package indi.etern.musichud.client.ui.hud.layout;

import lombok.Getter;
import lombok.Setter;

public abstract class LayoutNode {
    protected Insets padding = Insets.NONE;
    protected Insets margin = Insets.NONE;
    protected float gap;
    protected SizeSpec.Mode widthMode = SizeSpec.Mode.AUTO;
    protected float widthValue;
    protected SizeSpec.Mode heightMode = SizeSpec.Mode.AUTO;
    protected float heightValue;
    protected float flexGrow;
    protected float flexShrink;
    protected int overflowOrder;
    protected boolean hideOnOverflow;
    @Getter
    protected boolean collapseWhenEmptyAndTrailing;
    protected float aspectRatio;
    protected AlignItems alignItems = AlignItems.START;
    protected JustifyContent justifyContent = JustifyContent.START;
    protected AlignSelf alignSelf = AlignSelf.AUTO;
    /**
     * Visibility set by the caller; a node takes part in layout only when it is visible and not
     * collapsed.
     */
    @Getter
    @Setter
    protected boolean visible = true;
    protected float minWidth;
    protected float maxWidth = Float.MAX_VALUE;
    protected float minHeight;
    protected float maxHeight = Float.MAX_VALUE;
    @Getter
    protected float x;
    @Getter
    protected float y;
    protected float measuredWidth;
    protected float measuredHeight;
    /**
     * Scratch main-axis size written by the parent FlexBox during its measure, not this node's
     * final size.
     */
    protected float resolvedMain;
    @Getter
    protected boolean collapsed;
    @Setter
    protected LayoutTarget target;

    /**
     * Overwrites every style field, so earlier setWidth or setHeight calls are lost.
     */
    public void apply(BoxStyleSpec style) {
        padding = style.padding();
        margin = style.margin();
        gap = style.gap();
        widthMode = style.width().mode();
        widthValue = style.width().value();
        heightMode = style.height().mode();
        heightValue = style.height().value();
        flexGrow = style.flexGrow();
        flexShrink = style.flexShrink();
        overflowOrder = style.overflowOrder();
        hideOnOverflow = style.hideOnOverflow();
        collapseWhenEmptyAndTrailing = style.collapseWhenEmptyAndTrailing();
        aspectRatio = style.aspectRatio();
        alignItems = style.alignItems();
        justifyContent = style.justifyContent();
        alignSelf = style.alignSelf();
        visible = style.visible();
        minWidth = style.minWidth();
        maxWidth = style.maxWidth();
        minHeight = style.minHeight();
        maxHeight = style.maxHeight();
    }

    /**
     * Switches to a fixed width, replacing any AUTO, PERCENT or FILL mode from the style.
     */
    public void setWidth(float width) {
        widthMode = SizeSpec.Mode.FIXED;
        widthValue = width;
    }

    public void setHeight(float height) {
        heightMode = SizeSpec.Mode.FIXED;
        heightValue = height;
    }

    /**
     * Measured and clamped width; meaningful only after measure.
     */
    public float getWidth() {
        return measuredWidth;
    }

    public float getHeight() {
        return measuredHeight;
    }

    public boolean isLayoutVisible() {
        return visible && !collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        // A collapsed node gets a zero box so its target does not keep stale bounds; un-collapsing
        // writes nothing until the next arrange.
        if (collapsed && target != null) {
            target.setBounds(0F, 0F, 0F, 0F);
        }
    }

    /**
     * Clears only this node; FlexBox overrides it to cascade.
     */
    public void resetCollapse() {
        collapsed = false;
    }

    public abstract void measure(float availableWidth, float availableHeight);

    public abstract void arrange(float x, float y);

    protected final void setMeasuredSize(float width, float height) {
        // Math.clamp throws when min exceeds max, so style bounds must be ordered; e.g. width 300
        // with max 200 gives 200.
        measuredWidth = Math.clamp(width, minWidth, maxWidth);
        measuredHeight = Math.clamp(height, minHeight, maxHeight);
    }

    /**
     * Main-axis size including margins; e.g. a row child 40 wide with margins 2 and 3 takes 45.
     */
    protected final float outerMain(boolean row) {
        return (row ? measuredWidth : measuredHeight)
                + (row ? margin.left() + margin.right() : margin.top() + margin.bottom());
    }

    protected final float outerCross(boolean row) {
        return (row ? measuredHeight : measuredWidth)
                + (row ? margin.top() + margin.bottom() : margin.left() + margin.right());
    }

    protected final void writeBounds() {
        if (target != null) target.setBounds(x, y, measuredWidth, measuredHeight);
    }

    /**
     * PERCENT treats value as a fraction, so 0.5 of 200 gives 100; AUTO and CONTENT both use the
     * content size.
     */
    protected final float resolveSize(SizeSpec.Mode mode, float value, float parentSize, float contentSize) {

        return switch (mode) {
            case FIXED -> value;
            case PERCENT -> parentSize * value;
            case FILL -> parentSize;
            case AUTO, CONTENT -> contentSize;
        };
    }

    /**
     * Content size defaults to zero for nodes that do not override it.
     */
    protected float intrinsicWidth(float availableWidth, float availableHeight) {
        return 0;
    }

    protected float intrinsicHeight(float availableWidth, float availableHeight) {
        return 0;
    }

}
