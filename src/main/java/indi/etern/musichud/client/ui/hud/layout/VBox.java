/*
 * Flex box built with the column direction.
 */
package indi.etern.musichud.client.ui.hud.layout;

public final class VBox extends FlexBox {
    public VBox() {
        super(FlexDirection.COLUMN);
    }
}
