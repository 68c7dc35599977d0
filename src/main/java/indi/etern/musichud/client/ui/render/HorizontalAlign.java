/*
 * Names the horizontal anchor that SceneStyle uses to turn an x offset into a left edge.
 */
package indi.etern.musichud.client.ui.render;

/**
 * Window edge a {@link SceneStyle}'s x offset counts from. The constant names are what the config
 * stores (hudHorizontalPosition), so renaming one breaks saved configs.
 */
public enum HorizontalAlign {
    LEFT,
    CENTER,
    RIGHT
}
