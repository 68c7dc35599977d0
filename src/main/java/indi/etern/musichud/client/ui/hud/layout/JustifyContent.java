/*
 * Main-axis start offset; CENTER_IF_SINGLE centres only when exactly one child is visible.
 */
package indi.etern.musichud.client.ui.hud.layout;

public enum JustifyContent {
    START,
    CENTER,
    END,
    CENTER_IF_SINGLE
}
