/*
 * FlexBox fixed to the row direction; LayoutCompiler builds one for ROW specs.
 */
package indi.etern.musichud.client.ui.hud.layout;

public final class HBox extends FlexBox {
    public HBox() {
        super(FlexDirection.ROW);
    }
}
