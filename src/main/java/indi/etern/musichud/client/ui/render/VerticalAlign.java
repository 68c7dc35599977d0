/*
 * Names the vertical anchor that SceneStyle uses to turn a y offset into a top edge.
 */
package indi.etern.musichud.client.ui.render;

/**
 * Window edge a {@link SceneStyle}'s y offset counts from. The constant names are what the config
 * stores (hudVerticalPosition), so renaming one breaks saved configs.
 */
public enum VerticalAlign {
    TOP,
    CENTER,
    BOTTOM
}
