/*
 * Static holder that passes Minecraft's background layer texture to the UI renderer through a
 * single PublishedSceneTexture.
 */
package indi.etern.musichud.client.ui.render.gpu;

import icyllis.arc3d.sketch.Image;

import org.jetbrains.annotations.Nullable;

/**
 * Publishes Minecraft's background layer texture for the UI renderer.
 */
public final class MinecraftBackgroundTexture {
    private static final PublishedSceneTexture TEXTURE = new PublishedSceneTexture();

    private MinecraftBackgroundTexture() {
    }

    public static void publish(SceneGpuTexture baked) {
        TEXTURE.publish(baked);
    }

    /** Retracts the published texture. */
    public static void clear() {
        // Only the published handle is cleared. The arc3d wrapper stays until the last consumer
        // unregisters or image wraps a different texture.
        TEXTURE.publish(null);
    }

    public static void registerConsumer() {
        TEXTURE.registerConsumer();
    }

    public static void unregisterConsumer() {
        TEXTURE.unregisterConsumer();
    }

    @Nullable
    public static Image image() {
        return TEXTURE.image();
    }
}
