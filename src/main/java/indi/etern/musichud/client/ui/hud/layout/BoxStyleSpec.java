/*
 * Immutable bundle of every style value a LayoutNode copies in apply: spacing, sizes, flex
 * factors, overflow rules, alignment, visibility and min/max bounds.
 */
package indi.etern.musichud.client.ui.hud.layout;

public record BoxStyleSpec(
        Insets padding,
        Insets margin,
        float gap,
        SizeSpec width,
        SizeSpec height,
        float flexGrow,
        float flexShrink,
        int overflowOrder,
        boolean hideOnOverflow,
        boolean collapseWhenEmptyAndTrailing,
        float aspectRatio,
        AlignItems alignItems,
        JustifyContent justifyContent,
        AlignSelf alignSelf,
        boolean visible,
        float minWidth,
        float maxWidth,
        float minHeight,
        float maxHeight
) {
    /**
     * Neutral style with no spacing, AUTO sizes, no grow or shrink, visible, and bounds from zero
     * to Float.MAX_VALUE, so clamping only lifts negative sizes to zero.
     */
    public static final BoxStyleSpec DEFAULT = new BoxStyleSpec(
            Insets.NONE, Insets.NONE, 0.0F,
            SizeSpec.AUTO, SizeSpec.AUTO,
            0.0F, 0.0F, 0,
            false, false, 0.0F,
            AlignItems.START, JustifyContent.START, AlignSelf.AUTO,
            true, 0.0F, Float.MAX_VALUE, 0.0F, Float.MAX_VALUE
    );
}
