/*
 * Cross-axis placement a FlexBox applies to children whose AlignSelf is AUTO.
 */
package indi.etern.musichud.client.ui.hud.layout;

public enum AlignItems {
    START,
    CENTER,
    END,
    STRETCH,
}
