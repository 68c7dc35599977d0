/*
 * Builds layout spec trees from nested lambdas. hbox and vbox pick a flex direction, pass a fresh
 * BoxBuilder to the caller's lambda, then build a BoxSpec once the lambda returns; leaf makes a
 * LeafSpec for one element id. Style calls on either builder go through a shared base class that
 * keeps one BoxStyleBuilder, so boxes and leaves accept the same sizing, spacing, alignment and
 * overflow options. Setters only overwrite fields, so the last call for a property wins, and the
 * style is captured when build runs.
 */
package indi.etern.musichud.client.ui.hud.layout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Layouts {
    private Layouts() {
    }

    public static BoxSpec hbox(Consumer<BoxBuilder> spec) {
        return box(FlexDirection.ROW, spec);
    }

    public static BoxSpec vbox(Consumer<BoxBuilder> spec) {
        return box(FlexDirection.COLUMN, spec);
    }

    /**
     * The lambda runs before build, so the children and style it sets end up in the returned spec.
     */
    public static BoxSpec box(FlexDirection direction, Consumer<BoxBuilder> spec) {
        BoxBuilder builder = new BoxBuilder(direction);
        spec.accept(builder);
        return builder.build();
    }

    /**
     * Skips the builder and uses BoxStyleSpec.DEFAULT as the style.
     */
    public static LeafSpec leaf(String elementId) {
        return new LeafSpec(elementId, BoxStyleSpec.DEFAULT);
    }

    /**
     * Works like box, but the lambda can only set style, since a leaf has no children.
     */
    public static LeafSpec leaf(String elementId, Consumer<LeafBuilder> spec) {
        LeafBuilder builder = new LeafBuilder(elementId);
        spec.accept(builder);
        return builder.build();
    }

    /**
     * B is the concrete builder type, so each setter returns that subclass through self(). For
     * example, b.padding(4).child(x) compiles on a BoxBuilder because padding returns BoxBuilder,
     * not StyleBuilder.
     */
    public static abstract class StyleBuilder<B extends StyleBuilder<B>> {
        /**
         * One style accumulator per builder, and repeated calls overwrite it: margin(4) followed
         * by margin(0, 2, 0, 2) keeps only the second insets.
         */
        protected final BoxStyleBuilder style = new BoxStyleBuilder();

        /**
         * Applies the same value to all four sides.
         */
        public B padding(float value) {
            style.padding(value);
            return self();
        }

        /**
         * Arguments run left, top, right, bottom, not the top-first order CSS uses.
         */
        public B padding(float left, float top, float right, float bottom) {
            style.padding(left, top, right, bottom);
            return self();
        }

        public B padding(Insets value) {
            style.padding(value);
            return self();
        }

        public B margin(float value) {
            style.margin(value);
            return self();
        }

        /**
         * Same left, top, right, bottom order as padding.
         */
        public B margin(float left, float top, float right, float bottom) {
            style.margin(left, top, right, bottom);
            return self();
        }

        public B margin(Insets value) {
            style.margin(value);
            return self();
        }

        public B gap(float value) {
            style.gap(value);
            return self();
        }

        /**
         * Accepts any SizeSpec, including FILL, which has no shorthand of its own here.
         */
        public B width(SizeSpec value) {
            style.width(value);
            return self();
        }

        /**
         * Shorthand for SizeSpec.fixed, an absolute size.
         */
        public B width(float value) {
            style.width(value);
            return self();
        }

        /**
         * Takes a fraction, not a percentage. A leaf multiplies the available width by it, so 0.5
         * on 200 gives 100, while 50 would give 10000.
         */
        public B widthPercent(float value) {
            style.widthPercent(value);
            return self();
        }

        public B widthContent() {
            style.widthContent();
            return self();
        }

        public B height(SizeSpec value) {
            style.height(value);
            return self();
        }

        public B height(float value) {
            style.height(value);
            return self();
        }

        public B heightPercent(float value) {
            style.heightPercent(value);
            return self();
        }

        public B heightContent() {
            style.heightContent();
            return self();
        }

        /**
         * Sets flexGrow, which is 0 by default.
         */
        public B grow(float value) {
            style.grow(value);
            return self();
        }

        /**
         * Sets flexShrink, which is also 0 by default.
         */
        public B shrink(float value) {
            style.shrink(value);
            return self();
        }

        /**
         * Stays 0 if never set.
         */
        public B overflowOrder(int value) {
            style.overflowOrder(value);
            return self();
        }

        public B hideOnOverflow(boolean value) {
            style.hideOnOverflow(value);
            return self();
        }

        public B collapseWhenEmptyAndTrailing(boolean value) {
            style.collapseWhenEmptyAndTrailing(value);
            return self();
        }

        /**
         * Stays 0 if never set.
         */
        public B aspectRatio(float value) {
            style.aspectRatio(value);
            return self();
        }

        public B alignItems(AlignItems value) {
            style.alignItems(value);
            return self();
        }

        public B justifyContent(JustifyContent value) {
            style.justifyContent(value);
            return self();
        }

        public B alignSelf(AlignSelf value) {
            style.alignSelf(value);
            return self();
        }

        public B visible(boolean value) {
            style.visible(value);
            return self();
        }

        /**
         * With no call, the limits are 0 for the minimum and Float.MAX_VALUE for the maximum.
         */
        public B minWidth(float value) {
            style.minWidth(value);
            return self();
        }

        public B maxWidth(float value) {
            style.maxWidth(value);
            return self();
        }

        /**
         * Same defaults as the width limits: 0 and Float.MAX_VALUE.
         */
        public B minHeight(float value) {
            style.minHeight(value);
            return self();
        }

        public B maxHeight(float value) {
            style.maxHeight(value);
            return self();
        }

        /**
         * Returns this typed as B; each subclass implements it as return this.
         */
        protected abstract B self();
    }

    /**
     * Collects children in call order next to the shared style. box, hbox or vbox fixes the
     * direction when the builder is created.
     */
    public static final class BoxBuilder extends StyleBuilder<BoxBuilder> {
        private final FlexDirection direction;
        private final List<LayoutSpec> children = new ArrayList<>();

        /**
         * Private, so instances come only from Layouts.box and its wrappers.
         */
        private BoxBuilder(FlexDirection direction) {
            this.direction = direction;
        }

        /**
         * Appends with no null or duplicate check; children keep the order of these calls.
         */
        public BoxBuilder child(LayoutSpec child) {
            children.add(child);
            return this;
        }

        /**
         * Builds a new BoxStyleSpec from the current style on every call.
         */
        public BoxSpec build() {
            return new BoxSpec(direction, style.build(), children);
        }

        @Override
        protected BoxBuilder self() {
            return this;
        }
    }

    public static final class LeafBuilder extends StyleBuilder<LeafBuilder> {
        private final String elementId;

        /**
         * Private, so builder-made leaves come only from Layouts.leaf.
         */
        private LeafBuilder(String elementId) {
            this.elementId = elementId;
        }

        public LeafSpec build() {
            return new LeafSpec(elementId, style.build());
        }

        @Override
        protected LeafBuilder self() {
            return this;
        }
    }

    /**
     * Mutable accumulator behind every StyleBuilder. Its field initializers are the values for any
     * property never set, and build passes the current values to a BoxStyleSpec.
     */
    public static final class BoxStyleBuilder {
        /**
         * Zero insets unless set.
         */
        private Insets padding = Insets.NONE;
        private Insets margin = Insets.NONE;
        private float gap;
        /**
         * Both axes start in AUTO mode.
         */
        private SizeSpec width = SizeSpec.AUTO;
        private SizeSpec height = SizeSpec.AUTO;
        private float flexGrow;
        private float flexShrink;
        private int overflowOrder;
        private boolean hideOnOverflow;
        private boolean collapseWhenEmptyAndTrailing;
        private float aspectRatio;
        /**
         * Alignment starts at START for items and content, and at AUTO for the element itself.
         */
        private AlignItems alignItems = AlignItems.START;
        private JustifyContent justifyContent = JustifyContent.START;
        private AlignSelf alignSelf = AlignSelf.AUTO;
        /**
         * Visible unless turned off.
         */
        private boolean visible = true;
        private float minWidth;
        /**
         * Upper limits start at Float.MAX_VALUE and lower limits at 0.
         */
        private float maxWidth = Float.MAX_VALUE;
        private float minHeight;
        private float maxHeight = Float.MAX_VALUE;

        /**
         * Passes one value for every side to the four-sided form, so padding(3) gives Insets(3, 3,
         * 3, 3).
         */
        public BoxStyleBuilder padding(float value) {
            return padding(value, value, value, value);
        }

        public BoxStyleBuilder padding(float left, float top, float right, float bottom) {
            this.padding = new Insets(left, top, right, bottom);
            return this;
        }

        public BoxStyleBuilder padding(Insets value) {
            this.padding = value;
            return this;
        }

        public BoxStyleBuilder margin(float value) {
            return margin(value, value, value, value);
        }

        public BoxStyleBuilder margin(float left, float top, float right, float bottom) {
            this.margin = new Insets(left, top, right, bottom);
            return this;
        }

        public BoxStyleBuilder margin(Insets value) {
            this.margin = value;
            return this;
        }

        public BoxStyleBuilder gap(float value) {
            this.gap = value;
            return this;
        }

        public BoxStyleBuilder width(SizeSpec value) {
            this.width = value;
            return this;
        }

        public BoxStyleBuilder width(float value) {
            this.width = SizeSpec.fixed(value);
            return this;
        }

        /**
         * Stores the fraction unchanged as a PERCENT spec.
         */
        public BoxStyleBuilder widthPercent(float value) {
            this.width = SizeSpec.percent(value);
            return this;
        }

        /**
         * Switches to CONTENT mode, whose value is always 0.
         */
        public BoxStyleBuilder widthContent() {
            this.width = SizeSpec.CONTENT;
            return this;
        }

        public BoxStyleBuilder height(SizeSpec value) {
            this.height = value;
            return this;
        }

        public BoxStyleBuilder height(float value) {
            this.height = SizeSpec.fixed(value);
            return this;
        }

        public BoxStyleBuilder heightPercent(float value) {
            this.height = SizeSpec.percent(value);
            return this;
        }

        public BoxStyleBuilder heightContent() {
            this.height = SizeSpec.CONTENT;
            return this;
        }

        public BoxStyleBuilder grow(float value) {
            this.flexGrow = value;
            return this;
        }

        public BoxStyleBuilder shrink(float value) {
            this.flexShrink = value;
            return this;
        }

        public BoxStyleBuilder overflowOrder(int value) {
            this.overflowOrder = value;
            return this;
        }

        public BoxStyleBuilder hideOnOverflow(boolean value) {
            this.hideOnOverflow = value;
            return this;
        }

        public BoxStyleBuilder collapseWhenEmptyAndTrailing(boolean value) {
            this.collapseWhenEmptyAndTrailing = value;
            return this;
        }

        public BoxStyleBuilder aspectRatio(float value) {
            this.aspectRatio = value;
            return this;
        }

        public BoxStyleBuilder alignItems(AlignItems value) {
            this.alignItems = value;
            return this;
        }

        public BoxStyleBuilder justifyContent(JustifyContent value) {
            this.justifyContent = value;
            return this;
        }

        public BoxStyleBuilder alignSelf(AlignSelf value) {
            this.alignSelf = value;
            return this;
        }

        public BoxStyleBuilder visible(boolean value) {
            this.visible = value;
            return this;
        }

        public BoxStyleBuilder minWidth(float value) {
            this.minWidth = value;
            return this;
        }

        public BoxStyleBuilder maxWidth(float value) {
            this.maxWidth = value;
            return this;
        }

        public BoxStyleBuilder minHeight(float value) {
            this.minHeight = value;
            return this;
        }

        public BoxStyleBuilder maxHeight(float value) {
            this.maxHeight = value;
            return this;
        }

        /**
         * Arguments must follow BoxStyleSpec's component order. Many neighbours share a type, so
         * swapping minWidth and minHeight would still compile but mix up the axes.
         */
        public BoxStyleSpec build() {
            return new BoxStyleSpec(
                    padding,
                    margin,
                    gap,
                    width,
                    height,
                    flexGrow,
                    flexShrink,
                    overflowOrder,
                    hideOnOverflow,
                    collapseWhenEmptyAndTrailing,
                    aspectRatio,
                    alignItems,
                    justifyContent,
                    alignSelf,
                    visible,
                    minWidth,
                    maxWidth,
                    minHeight,
                    maxHeight
            );
        }
    }
}
