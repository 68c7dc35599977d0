/*
 * Leaf description that pairs an element id with its box style.
 */
package indi.etern.musichud.client.ui.hud.layout;

public record LeafSpec(String elementId, BoxStyleSpec style) implements LayoutSpec {
}
