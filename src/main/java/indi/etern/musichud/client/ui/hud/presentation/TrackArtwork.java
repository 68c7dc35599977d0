package indi.etern.musichud.client.ui.hud.presentation;

import com.mojang.blaze3d.systems.RenderSystem;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.ui.hud.metadata.BackgroundImages;
import indi.etern.musichud.client.utils.image.ImageTextureData;
import indi.etern.musichud.client.utils.image.ImageUtils;

import java.util.Arrays;

import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * The cover textures of one track (thumbnail, background and source size), loaded together from one
 * picture URL and released together.
 *
 * <p>Sizes that coincide share one texture. The record owns its textures and {@linkplain #close releases}
 * them on the render thread.</p>
 */
public final class TrackArtwork {

    private static final Logger LOGGER = MusicHud.getLogger(TrackArtwork.class);

    private final ImageTextureData background;
    private final ImageTextureData thumbnail;
    private final ImageTextureData source;
    private boolean closed;

    private TrackArtwork(ImageTextureData background, ImageTextureData thumbnail, ImageTextureData source) {
        this.background = background;
        this.thumbnail = thumbnail;
        this.source = source;
    }

    /**
     * Downloads {@code picUrl} and scales it into the requested boxes. A missing background or source
     * texture falls back to the thumbnail.
     *
     * @return the loaded artwork, or {@code null} when an argument is invalid or the download or decode failed
     */
    public static @Nullable TrackArtwork load(String picUrl, int thumbnailSize,
                                              int backgroundSize, int sourceSize) {
        // Every size must be at least 1; otherwise nothing is downloaded and the load yields null.
        if (picUrl == null || picUrl.isBlank()
                || thumbnailSize < 1 || backgroundSize < 1 || sourceSize < 1) {
            return null;
        }
        // Distinct sizes, smallest first.
        int[] boxes = Arrays.stream(new int[]{thumbnailSize, backgroundSize, sourceSize})
                .filter(box -> box > 0).distinct().sorted().toArray();
        // Sizes 64, 512 and 64 give boxes [64, 512], so the thumbnail and the source end up as the
        // same texture object.
        try {
            // join blocks the caller until the download finishes, and a failure surfaces as an
            // unchecked exception caught below. The returned array lines up index by index with
            // boxes, which pick relies on.
            ImageTextureData[] textures = ImageUtils.downloadScaledSetOwned(picUrl, boxes).join();
            ImageTextureData thumbnail = pick(textures, boxes, thumbnailSize);
            if (thumbnail == null) {
                return null;
            }
            ImageTextureData background = pick(textures, boxes, backgroundSize);
            ImageTextureData source = pick(textures, boxes, sourceSize);
            return new TrackArtwork(
                    background != null ? background : thumbnail,
                    thumbnail,
                    source != null ? source : thumbnail);
        } catch (RuntimeException failure) {
            LOGGER.debug("While loading the track artwork", failure);
            return null;
        }
    }

    /**
     * Returns the texture at the index of box within boxes, or null when box is not among them.
     */
    private static @Nullable ImageTextureData pick(ImageTextureData[] textures, int[] boxes, int box) {
        for (int i = 0; i < boxes.length; i++) {
            if (boxes[i] == box) {
                return textures[i];
            }
        }
        return null;
    }

    public ImageTextureData background() {
        return background;
    }

    public ImageTextureData thumbnail() {
        return thumbnail;
    }

    public ImageTextureData source() {
        return source;
    }

    /** The backdrop images built from this artwork's textures. */
    public BackgroundImages images() {
        return new BackgroundImages(thumbnail, 1F, background, source);
    }

    /** {@code true} if {@code texture} is one of this record's textures. */
    public boolean holds(@Nullable ImageTextureData texture) {
        // Compares by identity, the same way shared textures are told apart on release.
        return texture != null
                && (texture == background || texture == thumbnail || texture == source);
    }

    public boolean isClosed() {
        synchronized (this) {
            return closed;
        }
    }

    /** Releases every texture on the render thread, at most once. Idempotent. */
    public void close() {
        // The flag is set under the lock so only the first caller goes on to release. The release
        // itself runs outside the lock.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        // Textures are released on the render thread. They are released directly when already
        // there, and otherwise queued on the client's executor.
        if (RenderSystem.isOnRenderThread()) {
            closeTextures();
            return;
        }
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft != null) {
                minecraft.submit(this::closeTextures);
            }
        } catch (RuntimeException failure) {
            LOGGER.debug("While scheduling the artwork release", failure);
        }
    }

    private void closeTextures() {
        // Shared textures are closed only once.
        closeQuietly(background);
        // Identity checks tell shared instances apart. With the thumbnail and background both
        // sized 64, they are one object.
        if (thumbnail != background) {
            closeQuietly(thumbnail);
        }
        if (source != background && source != thumbnail) {
            closeQuietly(source);
        }
    }

    /**
     * Failures are logged and swallowed so one failing texture does not stop the rest from being
     * released.
     */
    private static void closeQuietly(ImageTextureData texture) {
        if (texture == null) {
            return;
        }
        try {
            texture.closeDirect();
        } catch (RuntimeException failure) {
            LOGGER.debug("While releasing an artwork texture", failure);
        }
    }
}
