/*
 * Receives bounds computed by layout; a collapsed node is sent all zeros.
 */
package indi.etern.musichud.client.ui.hud.layout;

public interface LayoutTarget {
    void setBounds(float x, float y, float width, float height);
}
