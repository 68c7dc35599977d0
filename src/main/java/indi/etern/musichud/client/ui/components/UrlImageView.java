/*
 * Fetches an image's bytes, then decodes and optionally downscales them on MusicHud.EXECUTOR. Back
 * on the view's thread through post, it turns the pixels into a toolkit Image and stores it in a
 * shared cache keyed by URL plus target size. requestKey ties each view to its latest request, so
 * when loadUrl is called several times in a row only the last result is shown and earlier
 * completions are dropped. Every access to the shared LRU map holds the map's own monitor. onDraw
 * fits the image inside the padded area, keeping its aspect ratio, centres it and rounds its
 * corners.
 */
package indi.etern.musichud.client.ui.components;

import icyllis.modernui.core.Context;
import icyllis.modernui.graphics.Canvas;
import icyllis.modernui.graphics.Image;
import icyllis.modernui.graphics.Paint;
import icyllis.modernui.view.View;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.utils.image.ImageUtils;

import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Shows the image at an http(s) or data URL, fitted into the view and centred, with rounded
 * corners. Until a new image arrives the previous one stays, so a cover change never flashes empty
 * and a failed load leaves what was shown (e.g. the placeholder).
 */
public class UrlImageView extends View {
    private static final Logger LOGGER = MusicHud.getLogger(UrlImageView.class);
    /** Covers of the cards on screen and the home page; more would only hold memory. */
    private static final int MAX_CACHED_IMAGES = 16;
    /**
     * Access-ordered. An evicted image is only dropped, never closed: a view may still show it, and
     * the toolkit frees it once nothing holds it.
     */
    private static final Map<String, Image> IMAGES = new LinkedHashMap<>(32, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Image> eldest) {
            // Checked after each put: the 17th entry evicts the least recently accessed one, so
            // the map never holds more than 16.
            return size() > MAX_CACHED_IMAGES;
        }
    };

    private final Paint paint = new Paint();
    @Getter
    private @Nullable Image image;
    /** The URL and size of the latest request; a load that finishes under another key is stale. */
    private @Nullable String requestKey;
    private int cornerRadius;

    public UrlImageView(Context context) {
        super(context);
        // Linear filtering, because covers are almost always drawn scaled.
        paint.setFilter(true);
    }

    /** Loads the image at its own size. */
    public void loadUrl(String url) {
        load(url, 0, 0);
    }

    /** Loads the image scaled down to fit width x height, which saves memory on large covers. */
    public void loadUrl(String url, int width, int height) {
        // A negative size becomes 0, which load treats as "no limit". Scaling needs both sides to
        // be positive, so loadUrl(u, -1, 64) loads at full size.
        load(url, Math.max(0, width), Math.max(0, height));
    }

    public void setCornerRadius(int radiusPx) {
        cornerRadius = Math.max(0, radiusPx);
        invalidate();
    }

    /** Shows nothing and drops any pending load. */
    public void clear() {
        requestKey = null;
        image = null;
        invalidate();
    }

    /** The image cache for the render stats line: "" when empty, else " | ...". */
    public static String describeImageCache() {
        int size;
        synchronized (IMAGES) {
            size = IMAGES.size();
        }
        // With 5 entries this returns " | ui images 5/16".
        return size == 0 ? "" : " | ui images " + size + "/" + MAX_CACHED_IMAGES;
    }

    private void load(String url, int maxWidth, int maxHeight) {
        if (url == null || url.isBlank()) {
            clear();
            return;
        }
        // Sized requests get their own key, such as "u @64x64", so a scaled load and a full-size
        // load of one URL are cached apart.
        String key = maxWidth > 0 && maxHeight > 0 ? url + " @" + maxWidth + "x" + maxHeight : url;
        // The same request again keeps the image shown or the load under way.
        if (key.equals(requestKey)) return;
        // Set before the lookup and the fetch, so any older load still in flight finds a different
        // key when it completes and is discarded.
        requestKey = key;
        Image cached;
        synchronized (IMAGES) {
            cached = IMAGES.get(key);
        }
        // A closed image counts as a miss; it is fetched again and the later put overwrites the
        // stale entry.
        if (cached != null && !cached.isClosed()) {
            show(cached);
            return;
        }
        // Fetch, decode and fit all run off the view's thread. post moves the completion back,
        // where requestKey, image and Image creation are handled.
        ImageUtils.fetchBytes(url).thenApplyAsync(bytes -> {
            BufferedImage decoded = ImageUtils.decode(bytes);
            return maxWidth > 0 && maxHeight > 0 ? ImageUtils.fitInto(decoded, maxWidth, maxHeight) : decoded;
        }, MusicHud.EXECUTOR).whenComplete((pixels, failure) -> post(() -> {
            // Superseded by a later loadUrl or by clear: the pixels are thrown away, neither
            // cached nor shown.
            if (!key.equals(requestKey)) return;
            if (failure != null) {
                LOGGER.debug("Could not load image {}", url, failure);
                // Forgotten, so asking for the same URL again retries.
                requestKey = null;
                return;
            }
            // The toolkit's images are made on the UI thread.
            Image loaded = Image.createFromPixels(pixels.getWidth(), pixels.getHeight(),
                    ImageUtils.argbPixels(pixels));
            synchronized (IMAGES) {
                IMAGES.put(key, loaded);
            }
            show(loaded);
        }));
    }

    private void show(Image loaded) {
        // Showing the same instance again skips the redraw.
        if (Objects.equals(image, loaded)) return;
        image = loaded;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Image shown = image;
        if (shown == null || shown.isClosed()) return;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) return;
        // Fit scale: a 300x300 image in a 100x50 area gives min(0.333, 0.167) = 0.167, so it is
        // drawn at 50x50.
        float scale = Math.min((float) width / shown.getWidth(), (float) height / shown.getHeight());
        int save = canvas.save();
        // Centres the scaled image. In the example above the x offset is paddingLeft + (100 - 50)
        // / 2 = 25 and the y offset is paddingTop.
        canvas.translate(getPaddingLeft() + (width - shown.getWidth() * scale) / 2f,
                getPaddingTop() + (height - shown.getHeight() * scale) / 2f);
        canvas.scale(scale, scale);
        // The radius is in view pixels, so it is undone by the scale to keep the corners as asked.
        canvas.drawRoundImage(shown, 0, 0, cornerRadius / scale, paint);
        canvas.restoreToCount(save);
    }
}
