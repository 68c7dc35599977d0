/*
 * Holds a built layout's root node and a read-only lookup of nodes by element id. It reruns the
 * reset, measure and arrange passes only after invalidate or a change in size.
 */
package indi.etern.musichud.client.ui.hud.layout;

import java.util.Collections;
import java.util.Map;

public final class LayoutTree {
    private final LayoutNode root;
    private final Map<String, LayoutNode> nodes;
    /**
     * Starts true so the first measureAndArrange call always lays out.
     */
    private boolean dirty = true;
    private float lastWidth = -1.0f;
    private float lastHeight = -1.0f;

    LayoutTree(LayoutNode root, Map<String, LayoutNode> nodes) {
        this.root = root;
        this.nodes = Collections.unmodifiableMap(nodes);
    }

    public LayoutNode root() {
        return root;
    }

    public LayoutNode node(String elementId) {
        // Returns null for an id that has no node.
        return nodes.get(elementId);
    }

    public void invalidate() {
        this.dirty = true;
    }

    public void measureAndArrange(float width, float height) {
        // Cached: repeated calls at 320 by 180 with no invalidate in between lay out only once.
        if (!this.dirty && width == this.lastWidth && height == this.lastHeight) {
            return;
        }
        // Collapse state is reset before measuring, then the tree is placed from the top-left
        // origin.
        this.root.resetCollapse();
        this.root.measure(width, height);
        this.root.arrange(0.0f, 0.0f);
        this.lastWidth = width;
        this.lastHeight = height;
        this.dirty = false;
    }
}
