/*
 * Layout node for a single element. measure takes all the space offered, and arrange stores the
 * origin and writes bounds. The intrinsic size comes from a FIXED or PERCENT spec, or else from
 * the measure function.
 */
package indi.etern.musichud.client.ui.hud.layout;

public final class LeafNode extends LayoutNode {
    private final MeasureFunction measureFunction;

    public LeafNode(MeasureFunction measureFunction) {
        this.measureFunction = measureFunction;
    }

    @Override
    public void measure(float availableWidth, float availableHeight) {
        // Fills whatever size the parent offers; intrinsic size is reported separately below.
        this.setMeasuredSize(availableWidth, availableHeight);
    }

    @Override
    public void arrange(float originX, float originY) {
        this.x = originX;
        this.y = originY;
        this.writeBounds();
    }

    @Override
    protected float intrinsicWidth(float availableWidth, float availableHeight) {
        // Without a measure function the leaf reports 0, even when its size is FIXED or PERCENT.
        if (this.measureFunction == null) {
            return 0.0f;
        }
        if (this.widthMode == SizeSpec.Mode.FIXED) {
            return this.widthValue;
        }
        if (this.widthMode == SizeSpec.Mode.PERCENT) {
            // For example, PERCENT 0.25 with 400 available gives 100.
            return availableWidth * this.widthValue;
        }
        // Any other mode asks the measure function, once per axis query.
        return this.measureFunction.measure(availableWidth, availableHeight).width();
    }

    @Override
    protected float intrinsicHeight(float availableWidth, float availableHeight) {
        if (this.measureFunction == null) {
            return 0.0f;
        }
        if (this.heightMode == SizeSpec.Mode.FIXED) {
            return this.heightValue;
        }
        if (this.heightMode == SizeSpec.Mode.PERCENT) {
            return availableHeight * this.heightValue;
        }
        return this.measureFunction.measure(availableWidth, availableHeight).height();
    }
}
