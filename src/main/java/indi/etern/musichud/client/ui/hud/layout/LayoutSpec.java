/*
 * Sealed spec tree node, either a BoxSpec container or a LeafSpec, each carrying a style.
 */
package indi.etern.musichud.client.ui.hud.layout;

public sealed interface LayoutSpec permits BoxSpec, LeafSpec {
    BoxStyleSpec style();
}
