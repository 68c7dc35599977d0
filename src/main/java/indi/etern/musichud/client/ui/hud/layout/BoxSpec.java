/*
 * Immutable container description that LayoutCompiler turns into an HBox or VBox; children are
 * copied, so a null list throws.
 */
package indi.etern.musichud.client.ui.hud.layout;

import java.util.List;

public record BoxSpec(
        FlexDirection direction,
        BoxStyleSpec style,
        List<LayoutSpec> children
) implements LayoutSpec {
    public BoxSpec {
        children = List.copyOf(children);
    }
}
