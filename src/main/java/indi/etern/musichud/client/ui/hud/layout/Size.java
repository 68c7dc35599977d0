/*
 * Width and height pair returned by measure functions.
 */
package indi.etern.musichud.client.ui.hud.layout;

public record Size(float width, float height) {
}
