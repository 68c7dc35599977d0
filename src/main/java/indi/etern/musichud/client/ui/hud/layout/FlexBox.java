/*
 * Lays out children along one axis in two passes. In measure, each visible child gets a main-axis
 * size, and overflow groups shrink or hide children until the rest fit. Leftover space is then
 * spread by flex grow, and a cross size is resolved before the child is measured recursively. In
 * arrange, children are placed at a running cursor using their measured sizes, so measure must run
 * first. Any collapse during measure restarts the whole measure. Collapse flags persist across
 * calls: measure never clears them, and resetCollapse does.
 */
package indi.etern.musichud.client.ui.hud.layout;

import java.util.ArrayList;
import java.util.List;

public class FlexBox extends LayoutNode {
    /**
     * Tolerance for float comparisons, so rounding residue below 0.01 units counts as fitting.
     */
    private static final float EPSILON = 0.01F;
    private final FlexDirection direction;
    /**
     * All children in insertion order, including hidden and collapsed ones; children() hands out
     * this live list.
     */
    private final List<LayoutNode> children = new ArrayList<>();
    /**
     * Scratch list of children that are visible and not collapsed, rebuilt by
     * collectVisibleChildren; it goes stale whenever a child's collapse changes.
     */
    private final List<LayoutNode> visibleChildren = new ArrayList<>();

    public FlexBox(FlexDirection direction) {
        this.direction = direction;
    }

    /**
     * Appends without null or duplicate checks and returns this for chaining.
     */
    public FlexBox add(LayoutNode child) {
        children.add(child);
        return this;
    }

    /**
     * Returns the live mutable list, so caller edits change the layout directly.
     */
    public List<LayoutNode> children() {
        return children;
    }

    @Override
    public void measure(float width, float height) {
        // The box takes the offered size (clamped to its min/max) instead of sizing to content,
        // then lays out children inside it.
        setMeasuredSize(width, height);
        measureChildren();
    }

    @Override
    public void setCollapsed(boolean collapsed) {
        // Collapse state cascades to every descendant, in both directions.
        super.setCollapsed(collapsed);
        for (LayoutNode child : children) child.setCollapsed(collapsed);
    }

    @Override
    public void resetCollapse() {
        super.resetCollapse();
        // Clears collapse through the whole subtree so the next measure starts with every child
        // eligible again.
        for (LayoutNode child : children) child.resetCollapse();
    }

    private void measureChildren() {
        boolean row = direction == FlexDirection.ROW;
        // Math.max keeps the inner space non-negative when padding exceeds the box size.
        float innerWidth = Math.max(0, measuredWidth - padding.left() - padding.right());
        float innerHeight = Math.max(0, measuredHeight - padding.top() - padding.bottom());
        float mainAvailable = row ? innerWidth : innerHeight;
        float crossAvailable = row ? innerHeight : innerWidth;
        collectVisibleChildren();
        // With no visible child, nothing is sized and children keep their previous measured sizes.
        if (visibleChildren.isEmpty()) return;

        // First guess at each main size, before overflow handling and grow adjust it.
        for (LayoutNode child : visibleChildren) {
            child.resolvedMain = row
                    ? resolveMainWidth(child, innerWidth, crossAvailable)
                    : resolveMainHeight(child, innerHeight, crossAvailable);
        }
        resolveOverflow(row, mainAvailable);
        // Overflow handling may have collapsed children, so the list is rebuilt before totals are
        // taken.
        collectVisibleChildren();
        float used = usedMain(row);
        float free = mainAvailable - used;
        // Leftover space is split by flexGrow ratio; e.g. free 60 with grow 1 and 2 adds 20 and
        // 40, and children with grow 0 keep their size.
        if (free > EPSILON) {
            float grow = 0;
            for (LayoutNode child : visibleChildren) grow += child.flexGrow;
            if (grow > 0) {
                for (LayoutNode child : visibleChildren) {
                    if (child.flexGrow > 0) child.resolvedMain += free * (child.flexGrow / grow);
                }
            }
        }

        // A hideOnOverflow child that ends below its minimum on either axis is collapsed here
        // instead of being measured.
        boolean hidden = false;
        for (LayoutNode child : visibleChildren) {
            if (!child.isLayoutVisible()) continue;
            float minMain = row ? child.minWidth : child.minHeight;
            if (child.hideOnOverflow && child.resolvedMain + EPSILON < minMain) {
                child.setCollapsed(true);
                hidden = true;
                continue;
            }
            float crossMarginStart = row ? child.margin.top() : child.margin.left();
            float crossMarginEnd = row ? child.margin.bottom() : child.margin.right();
            // Cross margins are passed so the cross size is capped to the space between them.
            float cross = resolveCross(child, child.resolvedMain, crossAvailable, crossMarginStart, crossMarginEnd);
            float minCross = row ? child.minHeight : child.minWidth;
            if (child.hideOnOverflow && cross + EPSILON < minCross) {
                child.setCollapsed(true);
                hidden = true;
                continue;
            }
            // The (main, cross) pair is mapped back to (width, height) for the direction.
            if (row) {
                child.measure(child.resolvedMain, cross);
            } else {
                child.measure(cross, child.resolvedMain);
            }
        }
        // Any collapse invalidates sizes already given to siblings, so everything is redone;
        // recursion ends because each rerun has at least one fewer visible child and nothing here
        // clears a collapse.
        if (hidden) {
            measureChildren();
        } else if (collapseTrailingEmptyContainers()) {
            measureChildren();
        }
    }

    /**
     * Collapses child FlexBoxes marked collapseWhenEmptyAndTrailing that have no visible child and
     * no visible sibling after them, and returns whether anything changed. Emptiness is read after
     * the children were measured. In a run of such boxes, only the last one collapses per call,
     * because its predecessors still see it as visible; each rerun of measure removes the next.
     */
    private boolean collapseTrailingEmptyContainers() {
        collectVisibleChildren();
        boolean changed = false;
        for (int i = 0; i < visibleChildren.size(); i++) {
            LayoutNode child = visibleChildren.get(i);
            if (!child.isCollapseWhenEmptyAndTrailing()) continue;
            if (!(child instanceof FlexBox box) || !box.isEffectivelyEmpty()) continue;
            boolean hasFollowing = false;
            for (int j = i + 1; j < visibleChildren.size(); j++) {
                if (visibleChildren.get(j).isLayoutVisible()) {
                    hasFollowing = true;
                    break;
                }
            }
            if (!hasFollowing) {
                child.setCollapsed(true);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * True when no direct child is visible and uncollapsed, including when there are no children;
     * grandchildren are not inspected.
     */
    public boolean isEffectivelyEmpty() {
        for (LayoutNode child : children) {
            if (child.isLayoutVisible()) return false;
        }
        return true;
    }

    /**
     * Removes overflow group by group, highest overflowOrder first. Within a group it shrinks
     * repeatedly, then hides one child at a time, and moves to the next lower group only when the
     * current one can give nothing more. It returns as soon as the total fits, so lower groups are
     * left untouched. E.g. orders 2 and 0: group 2 gives way before group 0.
     */
    private void resolveOverflow(boolean row, float mainAvailable) {
        // Distinct overflowOrder values among the visible children.
        List<Integer> orders = new ArrayList<>();
        for (LayoutNode child : visibleChildren) {
            if (!orders.contains(child.overflowOrder)) {
                orders.add(child.overflowOrder);
            }
        }
        orders.sort((a, b) -> Integer.compare(b, a));
        for (int order : orders) {
            while (true) {
                // Rebuilt each round because the previous step may have collapsed a child.
                collectVisibleChildren();
                float overflow = usedMain(row) - mainAvailable;
                if (overflow <= EPSILON) return;
                // A true result means something changed, so overflow is recomputed; when neither
                // step can act, the loop falls to the next order.
                if (shrinkGroupOnce(row, order, overflow)) continue;
                if (hideGroupOnce(order)) continue;
                break;
            }
        }
    }

    /**
     * Spreads the overflow over the group's shrinkable children in proportion to flexShrink times
     * current size. E.g. overflow 30 with sizes 100 and 50, shrink 1 each, gives weights 100 and
     * 50 and shares 20 and 10. A child whose share exceeds its room above its minimum is either
     * collapsed, if it has hideOnOverflow, or pinned at its minimum. Returns whether any size or
     * collapse changed.
     */
    private boolean shrinkGroupOnce(boolean row, int order, float overflow) {
        float totalWeight = 0;
        for (LayoutNode child : visibleChildren) {
            if (child.overflowOrder != order || !child.isLayoutVisible()) continue;
            float minMain = row ? child.minWidth : child.minHeight;
            // Skips children with no shrink factor or already at their minimum.
            if (child.flexShrink <= 0 || child.resolvedMain <= minMain + EPSILON) continue;
            totalWeight += child.flexShrink * child.resolvedMain;
        }
        // No shrinkable weight is left, so the caller falls back to hiding.
        if (totalWeight <= EPSILON) return false;
        boolean changed = false;
        for (LayoutNode child : visibleChildren) {
            if (child.overflowOrder != order || !child.isLayoutVisible()) continue;
            float minMain = row ? child.minWidth : child.minHeight;
            if (child.flexShrink <= 0 || child.resolvedMain <= minMain + EPSILON) continue;
            float weight = child.flexShrink * child.resolvedMain;
            float share = overflow * (weight / totalWeight);
            float capacity = child.resolvedMain - minMain;
            if (share > capacity + EPSILON) {
                if (child.hideOnOverflow) {
                    child.setCollapsed(true);
                    // Returns at once because the visible list and the totals are now stale.
                    return true;
                }
                if (child.resolvedMain != minMain) {
                    child.resolvedMain = minMain;
                    changed = true;
                }
                continue;
            }
            if (share > EPSILON) {
                child.resolvedMain -= share;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Collapses the group's hideOnOverflow child with the largest flexShrink, the earliest one on
     * ties; returns false when the group has none left.
     */
    private boolean hideGroupOnce(int order) {
        LayoutNode victim = null;
        for (LayoutNode child : visibleChildren) {
            if (child.overflowOrder != order || !child.isLayoutVisible() || !child.hideOnOverflow) continue;
            if (victim == null || child.flexShrink > victim.flexShrink) victim = child;
        }
        if (victim == null) return false;
        victim.setCollapsed(true);
        return true;
    }

    /**
     * Sums the gaps between visible children plus each child's resolvedMain and main-axis margins;
     * e.g. three children of 40 with gap 5 use 130. Gaps are counted from the list size, so the
     * list must be rebuilt after collapses.
     */
    private float usedMain(boolean row) {
        float used = visibleChildren.isEmpty() ? 0 : gap * (visibleChildren.size() - 1);
        for (LayoutNode child : visibleChildren) {
            if (!child.isLayoutVisible()) continue;
            used += child.resolvedMain + (row
                    ? child.margin.left() + child.margin.right()
                    : child.margin.top() + child.margin.bottom());
        }
        return used;
    }

    /**
     * Initial width for a row child. A growing AUTO or FILL child starts at zero, so grow alone
     * sizes it. An AUTO width with FILL height takes the height times aspectRatio; e.g. 20 tall at
     * ratio 2 gives 40. Otherwise the SizeSpec is resolved against the parent width, with
     * intrinsicWidth as the content size. Min/max are applied later, in setMeasuredSize.
     */
    private float resolveMainWidth(LayoutNode child, float parentWidth, float parentHeight) {
        float width;
        if (child.flexGrow > 0 && (child.widthMode == SizeSpec.Mode.AUTO || child.widthMode == SizeSpec.Mode.FILL)) {
            width = 0;
        } else if (child.widthMode == SizeSpec.Mode.AUTO && child.heightMode == SizeSpec.Mode.FILL && child.aspectRatio > 0) {
            width = parentHeight * child.aspectRatio;
        } else {
            float intrinsic = child.intrinsicWidth(parentWidth, parentHeight);
            width = resolveSize(child.widthMode, child.widthValue, parentWidth, intrinsic);
        }
        return width;
    }

    /**
     * Column counterpart of resolveMainWidth; aspectRatio is width over height, so width 100 at
     * ratio 4 gives height 25.
     */
    private float resolveMainHeight(LayoutNode child, float parentHeight, float parentWidth) {
        float height;
        if (child.flexGrow > 0 && (child.heightMode == SizeSpec.Mode.AUTO || child.heightMode == SizeSpec.Mode.FILL)) {
            height = 0;
        } else if (child.heightMode == SizeSpec.Mode.AUTO && child.widthMode == SizeSpec.Mode.FILL && child.aspectRatio > 0) {
            height = parentWidth / child.aspectRatio;
        } else {
            float intrinsic = child.intrinsicHeight(parentWidth, parentHeight);
            height = resolveSize(child.heightMode, child.heightValue, parentHeight, intrinsic);
        }
        return height;
    }

    /**
     * A stretched AUTO or FILL child takes all the space between its cross margins. Otherwise the
     * aspect ratio and main size decide when available, and the SizeSpec decides when not. The
     * result is always capped at the space between the margins.
     */
    private float resolveCross(LayoutNode child, float main, float parentCross, float marginStart, float marginEnd) {
        // AUTO falls back to this container's alignItems.
        var align = switch (child.alignSelf) {
            case START -> AlignItems.START;
            case CENTER -> AlignItems.CENTER;
            case END -> AlignItems.END;
            case STRETCH -> AlignItems.STRETCH;
            case AUTO -> alignItems;
        };
        boolean row = direction == FlexDirection.ROW;
        SizeSpec.Mode crossMode = row ? child.heightMode : child.widthMode;
        float crossValue = row ? child.heightValue : child.widthValue;
        float available = Math.max(0, parentCross - marginStart - marginEnd);
        float cross;
        if (align == AlignItems.STRETCH && (crossMode == SizeSpec.Mode.AUTO || crossMode == SizeSpec.Mode.FILL)) {
            cross = available;
        } else if (crossMode == SizeSpec.Mode.AUTO && child.aspectRatio > 0 && main > 0) {
            cross = row ? (main / child.aspectRatio) : (main * child.aspectRatio);
        } else {
            float intrinsic = row ? child.intrinsicHeight(main, parentCross) : child.intrinsicWidth(parentCross, main);
            cross = resolveSize(crossMode, crossValue, parentCross, intrinsic);
        }
        return Math.min(cross, available);
    }

    /**
     * Places this box at (x, y) and pushes its bounds to the target. Visible children are then
     * walked from a start offset set by justifyContent, and the cursor advances by each child's
     * outer size plus the gap.
     */
    @Override
    public void arrange(float x, float y) {
        this.x = x;
        this.y = y;
        writeBounds();
        boolean row = direction == FlexDirection.ROW;
        float innerWidth = Math.max(0, measuredWidth - padding.left() - padding.right());
        float innerHeight = Math.max(0, measuredHeight - padding.top() - padding.bottom());
        float mainSize = row ? innerWidth : innerHeight;
        float crossSize = row ? innerHeight : innerWidth;
        collectVisibleChildren();
        // Totals use measured sizes, not resolvedMain, because children clamp their sizes in
        // measure.
        float usedMain = visibleChildren.isEmpty() ? 0 : gap * (visibleChildren.size() - 1);
        for (LayoutNode child : visibleChildren) {
            if (child.isLayoutVisible()) usedMain += child.outerMain(row);
        }
        float remaining = mainSize - usedMain;
        // CENTER and CENTER_IF_SINGLE never start below zero, but END follows remaining even when
        // negative; e.g. main 200 with 150 used starts CENTER at 25 and END at 50.
        float startOffset = switch (justifyContent) {
            case START -> 0;
            case CENTER -> Math.max(0, remaining) / 2F;
            case END -> remaining;
            case CENTER_IF_SINGLE -> visibleChildren.size() == 1 ? Math.max(0, remaining) / 2F : 0;
        };
        float cursor = startOffset;
        for (LayoutNode child : visibleChildren) {
            if (!child.isLayoutVisible()) continue;
            float mainMarginStart = row ? child.margin.left() : child.margin.top();
            float crossMarginStart = row ? child.margin.top() : child.margin.left();
            float crossMarginEnd = row ? child.margin.bottom() : child.margin.right();
            AlignItems align = switch (child.alignSelf) {
                case START -> AlignItems.START;
                case CENTER -> AlignItems.CENTER;
                case END -> AlignItems.END;
                case STRETCH -> AlignItems.STRETCH;
                case AUTO -> alignItems;
            };
            float childCross = row ? child.measuredHeight : child.measuredWidth;
            // STRETCH sits at the start margin because measure already sized it to fill; CENTER
            // centres within the space left by both margins.
            float crossStart = switch (align) {
                case START, STRETCH -> crossMarginStart;
                case CENTER -> crossMarginStart + (crossSize - crossMarginStart - crossMarginEnd - childCross) / 2F;
                case END -> crossSize - crossMarginEnd - childCross;
            };
            // Positions are absolute: this box's position plus padding plus the offsets.
            if (row) {
                child.arrange(this.x + padding.left() + cursor + mainMarginStart,
                        this.y + padding.top() + crossStart);
            } else {
                child.arrange(this.x + padding.left() + crossStart,
                        this.y + padding.top() + cursor + mainMarginStart);
            }
            // outerMain covers both margins, so the next child starts after this one's end margin
            // and the gap.
            cursor += child.outerMain(row) + gap;
        }
    }

    /**
     * Rebuilds the visible list in child order; call it after any collapse change.
     */
    private void collectVisibleChildren() {
        visibleChildren.clear();
        for (LayoutNode child : children) if (child.isLayoutVisible()) visibleChildren.add(child);
    }
}
