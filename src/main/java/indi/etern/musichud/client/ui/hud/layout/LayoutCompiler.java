/*
 * Turns a LayoutSpec tree into a LayoutNode tree by recursion. Box specs become an HBox or VBox
 * carrying their style and compiled children. Leaf specs become LeafNodes bound to the slot
 * registered under their element id, and each leaf is indexed by id into the map given to
 * LayoutTree.
 */
package indi.etern.musichud.client.ui.hud.layout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LayoutCompiler {
    private LayoutCompiler() {
    }

    public static LayoutTree compile(LayoutSpec spec, LayoutSlotRegistry slots) {
        Map<String, LayoutNode> nodes = new HashMap<>();
        LayoutNode root = compile(spec, slots, nodes);
        return new LayoutTree(root, nodes);
    }

    private static LayoutNode compile(LayoutSpec spec, LayoutSlotRegistry slots, Map<String, LayoutNode> nodes) {
        if (spec instanceof BoxSpec(FlexDirection direction, BoxStyleSpec style, List<LayoutSpec> children)) {
            // Any direction other than ROW, including null, yields a VBox.
            FlexBox node = direction == FlexDirection.ROW ? new HBox() : new VBox();
            node.apply(style);
            for (LayoutSpec child : children) {
                node.add(compile(child, slots, nodes));
            }
            return node;
        }
        LeafSpec leaf = (LeafSpec) spec;
        LayoutSlotRegistry.Slot slot = slots.slot(leaf.elementId());
        // An id without a registered slot still gets a node, only without measure function or
        // target.
        LeafNode node = new LeafNode(slot == null ? null : slot.measure());
        node.apply(leaf.style());
        if (slot != null) node.setTarget(slot.target());
        // A repeated leaf id overwrites the earlier entry, so only the last node stays findable.
        nodes.put(leaf.elementId(), node);
        return node;
    }
}
