/*
 * Bundles a background texture with its aspect ratio, an optional original and source texture, and
 * the running time when the bundle was built. BackgroundState reports that time as the
 * background's change time.
 */
package indi.etern.musichud.client.ui.hud.metadata;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.utils.image.ImageTextureData;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class BackgroundImages {
    public volatile ImageTextureData current;
    public volatile float imageAspect;
    public final ImageTextureData original;
    public final ImageTextureData source;
    public final long changedAtMillis;

    public BackgroundImages(ImageTextureData current, float imageAspect) {
        this(current, imageAspect, null, null);
    }

    public BackgroundImages(ImageTextureData current, float imageAspect, ImageTextureData original, ImageTextureData source) {
        this.current = current;
        this.imageAspect = imageAspect;
        this.original = original;
        this.source = source;
        // Stamped once in the constructor; later writes to current or imageAspect do not move it.
        this.changedAtMillis = MusicHud.getRunningMillis();
    }

}
