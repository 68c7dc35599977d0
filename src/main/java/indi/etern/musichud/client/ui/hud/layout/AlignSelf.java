/*
 * Per-child cross-axis override; AUTO defers to the parent's AlignItems, the other values map one
 * to one.
 */
package indi.etern.musichud.client.ui.hud.layout;

public enum AlignSelf {
    AUTO,
    START,
    CENTER,
    END,
    STRETCH
}
