/*
 * Turns cover URLs and base64 payloads into game textures, and bundled icons into Modern UI
 * images. Remote bytes go through a small shared cache of download futures, so a prefetch and the
 * later load share one request. Decoding and scaling run on MusicHud.EXECUTOR, and the GPU upload
 * then moves to the game client's executor. Icons are read once from the class path and kept.
 * Textures made here belong to the caller, who closes them through ImageTextureData.
 */
package indi.etern.musichud.client.utils.image;

import com.mojang.blaze3d.platform.NativeImage;

import icyllis.modernui.ModernUI;
import icyllis.modernui.graphics.Image;
import icyllis.modernui.text.style.ImageSpan;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.ui.drawable.ScaledImageDrawable;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/** Downloading, decoding and scaling of covers, and the icons shipped with the mod. */
public final class ImageUtils {
    private static final Logger LOGGER = MusicHud.getLogger(ImageUtils.class);
    /** An 8x8 neutral grey PNG: what a cover slot shows while there is no cover. */
    private static final String COVER_PLACEHOLDER = "data:image/png;base64,"
            + "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAD0lEQVR42mNowAEYhpYEAILzYAEllbNjAAAAAElFTkSuQmCC";
    /** Covers of the current, next and a few queued tracks; older ones are downloaded again. */
    private static final int MAX_CACHED_DOWNLOADS = 8;
    /** Icons sit in a line of text, so they are drawn at about the text size. */
    private static final int ICON_SPAN_SIZE = 16;
    /**
     * One client serves every cover request. Connecting waits at most 5 seconds, and redirects
     * follow the NORMAL policy; download adds a 15-second overall timeout per request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** Access-ordered, so the least recently asked download is dropped first. */
    private static final Map<String, CompletableFuture<byte[]>> DOWNLOADS =
            new LinkedHashMap<>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CompletableFuture<byte[]>> eldest) {
                    // Runs after each put: once a ninth URL is added, the least recently asked one
                    // is evicted. A future already handed out stays usable, but the next fetch of
                    // that URL downloads again.
                    return size() > MAX_CACHED_DOWNLOADS;
                }
            };
    /** The icon set is fixed, so every icon is decoded once and kept. */
    private static final Map<String, Image> ICONS = new ConcurrentHashMap<>();

    private ImageUtils() {
    }

    public static String coverPlaceholder() {
        return COVER_PLACEHOLDER;
    }

    /** Starts downloading a cover that will likely be shown soon, so its load finds the bytes. */
    public static void prefetchBytes(String url) {
        // Null and blank URLs are ignored here, because fetchBytes would throw a
        // NullPointerException on a null URL at startsWith.
        if (url == null || url.isBlank()) return;
        fetchBytes(url);
    }

    /**
     * Downloads once and makes one texture per box, index for index with {@code boxes}; each box is
     * the long edge the image is scaled into. The caller owns the textures and closes them.
     */
    public static CompletableFuture<ImageTextureData[]> downloadScaledSetOwned(String url, int[] boxes) {
        // Copied, so later changes to the caller's array cannot alter the sizes the background
        // step scales to.
        int[] sizes = boxes.clone();
        return fetchBytes(url)
                .thenApplyAsync(bytes -> {
                    // An undecodable image throws UncheckedIOException here, which fails the
                    // returned future and skips the upload stage.
                    BufferedImage image = decode(bytes);
                    NativeImage[] scaled = new NativeImage[sizes.length];
                    for (int i = 0; i < sizes.length; i++) {
                        // Each box limits both width and height, so only the longer edge is bound
                        // by it.
                        scaled[i] = toNativeImage(fitInto(image, sizes[i], sizes[i]));
                    }
                    return scaled;
                }, MusicHud.EXECUTOR)
                // GPU textures are made on the render thread, as the game requires.
                .thenApplyAsync(scaled -> upload(url, scaled), Minecraft.getInstance());
    }

    /**
     * Decodes a base64 image (a bare payload or a {@code data:} URL) into a texture at once, so the
     * caller must be on the render thread. Null when it does not decode.
     */
    public static @Nullable ImageTextureData loadBase64(String base64) {
        try {
            // A malformed payload throws IllegalArgumentException from the Base64 decoder, and a
            // non-image throws UncheckedIOException from decode; the catch below handles both.
            NativeImage pixels = toNativeImage(decode(dataBytes(base64)));
            return upload("base64 image", new NativeImage[]{pixels})[0];
        } catch (RuntimeException e) {
            LOGGER.debug("Could not load a base64 image", e);
            return null;
        }
    }

    /** An image from the class path (e.g. an icon), or null when it is missing or unreadable. */
    public static @Nullable Image getImageFromResource(String path) {
        // ConcurrentHashMap does not store a null result, so a missing or unreadable icon is
        // looked up and warned about again on every call.
        return ICONS.computeIfAbsent(path, ImageUtils::readResource);
    }

    /** A span that shows the image in a line of text. */
    public static ImageSpan getIconSpan(Image image) {
        return IconSpans.of(image);
    }

    /**
     * A class of its own, loaded only when a span is made: verifying this code loads Modern UI's
     * Drawable (ScaledImageDrawable's superclass), and the HUD uses ImageUtils without Modern UI.
     */
    private static final class IconSpans {
        static ImageSpan of(Image image) {
            ScaledImageDrawable drawable = new ScaledImageDrawable(ModernUI.getInstance().getResources(),
                    image, ICON_SPAN_SIZE, ICON_SPAN_SIZE);
            drawable.setFilter(true);
            drawable.setBounds(0, 0, ICON_SPAN_SIZE, ICON_SPAN_SIZE);
            return new ImageSpan(drawable);
        }
    }

    /** The byte cache for the render stats line: "" when empty, else " | ...". */
    public static String describeCache() {
        int entries;
        long bytes = 0;
        // The lock is held while summing, so the count and the byte total come from one view of
        // the map. Only finished downloads add bytes, since getNow(null) gives null while a
        // request is in flight.
        synchronized (DOWNLOADS) {
            entries = DOWNLOADS.size();
            for (CompletableFuture<byte[]> download : DOWNLOADS.values()) {
                byte[] data = download.getNow(null);
                if (data != null) bytes += data.length;
            }
        }
        if (entries == 0 && ICONS.isEmpty()) return "";
        // Example: 3 entries holding 250000 bytes and 5 icons read " | cover bytes 3/8 (244 KB),
        // icons 5"; integer division rounds the KB down.
        return " | cover bytes " + entries + "/" + MAX_CACHED_DOWNLOADS + " (" + bytes / 1024 + " KB), icons "
                + ICONS.size();
    }

    /**
     * The bytes of an http(s) or data URL. Downloads are shared through the cache, so a prefetch
     * and the load after it make one request; a failed one is dropped so the next ask retries.
     */
    public static CompletableFuture<byte[]> fetchBytes(String url) {
        // Data URLs are decoded on the executor and never cached, as their bytes are already in
        // the string.
        if (url.startsWith("data:")) {
            return CompletableFuture.supplyAsync(() -> dataBytes(url), MusicHud.EXECUTOR);
        }
        CompletableFuture<byte[]> download;
        // Lookup and insert share one lock, so two callers asking for the same URL at once get the
        // same future and one request. Plain reads need the lock too, because get reorders the
        // access-ordered map.
        synchronized (DOWNLOADS) {
            download = DOWNLOADS.get(url);
            if (download != null) return download;
            download = CompletableFuture.supplyAsync(() -> download(url), MusicHud.EXECUTOR);
            DOWNLOADS.put(url, download);
        }
        CompletableFuture<byte[]> started = download;
        started.whenComplete((bytes, failure) -> {
            if (failure == null) return;
            synchronized (DOWNLOADS) {
                // The two-argument remove drops only this exact future. A newer download started
                // for the same URL after this one was evicted stays in place.
                DOWNLOADS.remove(url, started);
            }
        });
        return started;
    }

    public static BufferedImage decode(byte[] bytes) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            // ImageIO.read returns null instead of throwing when no installed reader recognises
            // the bytes, so that case becomes an exception here.
            if (image == null) throw new IOException("Not a PNG or JPEG image");
            return image;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Scales the image down so it fits into maxWidth x maxHeight with its aspect ratio kept. A
     * smaller image is returned as it is: blowing it up adds memory, not detail.
     */
    public static BufferedImage fitInto(BufferedImage image, int maxWidth, int maxHeight) {
        int width = image.getWidth(), height = image.getHeight();
        // Example: 1200x800 into 300x300 gives min(0.25, 0.375) = 0.25, hence 300x200. A 200x100
        // image gets a scale of 1 and is returned as the same object.
        double scale = Math.min(1, Math.min((double) maxWidth / width, (double) maxHeight / height));
        if (scale >= 1) return image;
        // Each side is at least 1 pixel. Without the clamp, 4000x2 into 100x100 (scale 0.025)
        // would round its height to 0.
        int w = Math.max(1, (int) Math.round(width * scale));
        int h = Math.max(1, (int) Math.round(height * scale));
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // Area averaging looks at every source pixel, so a large cover shrinks without aliasing.
        scaled.getGraphics().drawImage(image.getScaledInstance(w, h, java.awt.Image.SCALE_AREA_AVERAGING),
                0, 0, null);
        return scaled;
    }

    /** The pixels row by row as ARGB. */
    public static int[] argbPixels(BufferedImage image) {
        // A scansize equal to the width puts the pixel at (x, y) at index y * width + x.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    private static byte[] download(String url) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .header("User-Agent", "MusicHUD")
                .GET().build();
        try {
            HttpResponse<byte[]> response = HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray());
            // Integer division groups status codes by hundreds: 200 and 204 pass, while 304 or 404
            // give 3 or 4 and fail.
            if (response.statusCode() / 100 != 2) {
                throw new IOException("HTTP " + response.statusCode() + " for " + url);
            }
            return response.body();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before failing, so the executor thread still sees the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while downloading " + url, e);
        }
    }

    private static byte[] dataBytes(String base64) {
        // A data URL carries its payload after the first comma.
        String payload = base64.startsWith("data:") ? base64.substring(base64.indexOf(',') + 1) : base64;
        return Base64.getDecoder().decode(payload.trim());
    }

    private static NativeImage toNativeImage(BufferedImage image) {
        int width = image.getWidth(), height = image.getHeight();
        int[] argb = argbPixels(image);
        NativeImage pixels = new NativeImage(width, height, false);
        for (int y = 0; y < height; y++) {
            // For an image 4 pixels wide, the pixel at (1, 2) comes from index 9 of the ARGB
            // array.
            for (int x = 0; x < width; x++) pixels.setPixel(x, y, argb[y * width + x]);
        }
        return pixels;
    }

    private static ImageTextureData[] upload(String label, NativeImage[] images) {
        ImageTextureData[] textures = new ImageTextureData[images.length];
        try {
            for (int i = 0; i < images.length; i++) {
                NativeImage pixels = images[i];
                // The label names the texture by source and size, for example "music_hud base64
                // image 64x64".
                DynamicTexture texture = new DynamicTexture(
                        () -> "music_hud " + label + " " + pixels.getWidth() + "x" + pixels.getHeight(), pixels);
                texture.upload();
                textures[i] = new ImageTextureData(texture);
            }
            return textures;
        } catch (RuntimeException e) {
            // Half a set has no owner, so it is released here.
            for (ImageTextureData texture : textures) {
                if (texture != null) texture.closeDirect();
            }
            // Rethrown after cleanup: the async stage of downloadScaledSetOwned fails with it, or
            // loadBase64 catches it and returns null.
            throw e;
        }
    }

    private static @Nullable Image readResource(String path) {
        try (InputStream in = ImageUtils.class.getResourceAsStream(path)) {
            if (in == null) {
                LOGGER.warn("Missing image resource {}", path);
                return null;
            }
            BufferedImage image = ImageIO.read(in);
            if (image == null) throw new IOException("Not a PNG or JPEG image");
            return Image.createFromPixels(image.getWidth(), image.getHeight(), argbPixels(image));
        } catch (IOException e) {
            LOGGER.warn("Could not read image resource {}", path, e);
            return null;
        }
    }
}
