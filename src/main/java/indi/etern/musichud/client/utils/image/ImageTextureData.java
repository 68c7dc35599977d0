/*
 * Wraps one uploaded game texture whose owner must release it explicitly. closeDirect clears the
 * shared volatile field before closing, so another thread reading the getter sees null rather than
 * a closed texture.
 */
package indi.etern.musichud.client.utils.image;

import lombok.Getter;

import net.minecraft.client.renderer.texture.DynamicTexture;

import org.jetbrains.annotations.Nullable;

/**
 * One loaded image as a game texture. Equality is identity on purpose: the scene tells covers
 * apart by the object, so two loads of the same picture are two different covers.
 */
public final class ImageTextureData {
    /** Null once released. */
    @Getter
    private volatile @Nullable DynamicTexture texture;

    public ImageTextureData(DynamicTexture texture) {
        this.texture = texture;
    }

    /**
     * Frees the texture at once; the caller must be on the render thread, where the GPU texture
     * was made. Closing twice does nothing.
     */
    public void closeDirect() {
        // Read once into a local, so the null check and the close act on the same object.
        DynamicTexture current = texture;
        texture = null;
        if (current != null) current.close();
    }
}
