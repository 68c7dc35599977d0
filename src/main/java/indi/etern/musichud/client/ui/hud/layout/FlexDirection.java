/*
 * Main axis of a FlexBox: ROW runs along the width, COLUMN along the height.
 */
package indi.etern.musichud.client.ui.hud.layout;

public enum FlexDirection {
    ROW,
    COLUMN
}
