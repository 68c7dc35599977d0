/*
 * Keeps a synchronized stack of background overrides in which the most recently pushed layer wins.
 * It also records when the top layer's effective image last changed. Callers keep the Layer handle
 * returned by push so they can update or pop that layer later, in any order.
 */
package indi.etern.musichud.client.ui.hud.presentation;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.ui.hud.metadata.BackgroundData;
import indi.etern.musichud.client.utils.image.ImageTextureData;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

public final class BackgroundOverrideStack {
    public static final class Layer {
        private BackgroundData data;

        private Layer(BackgroundData data) {
            this.data = data;
        }
    }

    private final Deque<Layer> layers = new ArrayDeque<>();
    private ImageTextureData topImage;
    private long topImageChangedAtMillis;

    public synchronized Layer push(BackgroundData data) {
        if (data == null) {
            return null;
        }
        Layer layer = new Layer(data);
        // push adds at the head, so peek and getTop see the newest layer.
        layers.push(layer);
        refreshTopImage();
        return layer;
    }

    public synchronized boolean update(Layer layer, BackgroundData data) {
        // Handles for layers that were already popped or cleared are rejected with false, so a
        // stale handle cannot change the stack.
        if (layer == null || data == null || !layers.contains(layer)) {
            return false;
        }
        layer.data = data;
        refreshTopImage();
        return true;
    }

    public synchronized void pop(Layer layer) {
        if (layer == null) {
            return;
        }
        // Fast path when the layer is on top; otherwise it is removed wherever it sits, matched by
        // identity because Layer does not override equals.
        if (layers.peek() == layer) layers.pop();
        else layers.remove(layer);
        refreshTopImage();
    }

    public synchronized void clear() {
        layers.clear();
        refreshTopImage();
    }

    public synchronized BackgroundData getTop() {
        Layer top = layers.peek();
        return top == null ? null : top.data;
    }

    public synchronized long getTopImageChangedAtMillis() {
        return topImageChangedAtMillis;
    }

    private void refreshTopImage() {
        BackgroundData top = getTop();
        ImageTextureData image = top == null ? null : effectiveImage(top);
        // The timestamp moves only when the effective image actually differs, so replacing a
        // layer's data with the same image keeps the old change time.
        if (!Objects.equals(topImage, image)) {
            topImage = image;
            topImageChangedAtMillis = MusicHud.getRunningMillis();
        }
    }

    private static ImageTextureData effectiveImage(BackgroundData data) {
        if (data == null || data.image() == null) return null;
        // Prefers original over current; for example, a bundle with both set reports original.
        return data.image().original != null ? data.image().original : data.image().current;
    }
}
