/*
 * Draws a square player face taken from a skin texture, asking a supplier for the skin id once per
 * second while the view is attached. refresh compares that id with the face shown and the load in
 * flight, reads the 8x8 face and hat pixels on the game's executor, and posts them back to the UI
 * thread, where setFace builds the drawable and notifies the listener. A generation counter shared
 * by setFace and refresh discards results that finish after a reset or after another face was set.
 * onDraw centres the face as the largest square that fits inside the padding.
 */
package indi.etern.musichud.client.ui.components;

import com.mojang.blaze3d.platform.NativeImage;

import icyllis.modernui.core.Context;
import icyllis.modernui.graphics.Canvas;
import icyllis.modernui.graphics.Image;
import icyllis.modernui.view.View;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.ui.drawable.ScaledImageDrawable;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import lombok.Setter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Shows a player's face (with the hat layer) cut from their skin texture. The skin comes from a
 * supplier that is asked again while the view is attached, because a player's real skin arrives
 * some time after they join.
 */
public class PlayerHeadView extends View {
    private static final Logger LOGGER = MusicHud.getLogger(PlayerHeadView.class);
    /**
     * Delay between supplier checks while attached; refresh skips loading when the id is
     * unchanged, so an unchanged skin costs only the supplier call.
     */
    private static final long POLL_MILLIS = 1000;
    /** Face and hat squares of the skin layout, 8x8 each. */
    private static final int FACE_SIZE = 8, FACE_X = 8, FACE_Y = 8, HAT_X = 40;

    /** Told on every change of the face shown, so owners can show a fallback meanwhile. */
    @Setter
    private @Nullable Runnable onAvatarStateChangedListener;
    private @Nullable Supplier<String> skinSupplier;
    /** The skin texture id of the face shown, or of the load under way. */
    private @Nullable String shownSkin, loadingSkin;
    private @Nullable ScaledImageDrawable face;
    /** Bumped on every reset, so a face loaded for an older state is dropped. */
    private int generation;
    /**
     * One Runnable kept for the view's life, so removeCallbacks matches exactly the callback that
     * poll posted.
     */
    private final Runnable poll = this::poll;

    public PlayerHeadView(Context context) {
        super(context);
    }

    public void setPlayerSkinSupplier(@Nullable Supplier<String> supplier) {
        skinSupplier = supplier;
        // A null supplier clears the face at once; refresh would otherwise return early and leave
        // the old face shown.
        if (supplier == null) {
            setFace(null, null);
            return;
        }
        // Loads the new supplier's skin now instead of waiting for the next poll.
        refresh();
    }

    /** Forgets the face, so the next skin from the supplier is loaded even if it is the same. */
    public void resetSkin() {
        // With shownSkin null, the next refresh no longer matches the current id and loads it
        // again; the generation bump also discards any load still in flight.
        setFace(null, null);
    }

    public boolean isAvatarReady() {
        return face != null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the loop: poll refreshes and then reposts itself every POLL_MILLIS while the view
        // stays attached.
        poll();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the queued poll stops the loop; poll also checks attachment before it reposts.
        removeCallbacks(poll);
        super.onDetachedFromWindow();
    }

    private void poll() {
        refresh();
        // Removing first keeps at most one poll queued when poll is also called directly, as from
        // onAttachedToWindow.
        removeCallbacks(poll);
        if (isAttachedToWindow()) postDelayed(poll, POLL_MILLIS);
    }

    private void refresh() {
        Supplier<String> supplier = skinSupplier;
        if (supplier == null) return;
        String skin = supplier.get();
        // A null id is ignored, and an id already shown or already loading is not loaded a second
        // time.
        if (skin == null || skin.equals(shownSkin) || skin.equals(loadingSkin)) return;
        loadingSkin = skin;
        // Captured so the completion can tell whether setFace ran while the pixels were being
        // read.
        int expected = generation;
        // The game's textures are read on the render thread; the face is made on the UI thread.
        CompletableFuture.supplyAsync(() -> readFace(skin), Minecraft.getInstance())
                .whenComplete((pixels, failure) -> post(() -> {
                    // Drops the result if a reset or another face came in meanwhile, or if a newer
                    // skin id replaced loadingSkin; that newer load delivers its own result.
                    if (expected != generation || !skin.equals(loadingSkin)) return;
                    loadingSkin = null;
                    // loadingSkin is already cleared here, so after a failure or a null from
                    // readFace the next poll tries the same skin again.
                    if (failure != null || pixels == null) {
                        LOGGER.debug("No face in skin {}", skin, failure);
                        return;
                    }
                    setFace(skin, Image.createFromPixels(FACE_SIZE, FACE_SIZE, pixels));
                }));
    }

    private void setFace(@Nullable String skin, @Nullable Image image) {
        // Bumping the generation invalidates every load started before this call, also when image
        // is null.
        generation++;
        loadingSkin = null;
        shownSkin = skin;
        // Detaches the old drawable so it no longer asks this view to redraw.
        if (face != null) face.setCallback(null);
        face = null;
        if (image != null) {
            face = new ScaledImageDrawable(getContext().getResources(), image);
            // Skins are pixel art: nearest sampling keeps the face's pixels square.
            face.setFilter(false);
            face.setCallback(this);
        }
        invalidate();
        if (onAvatarStateChangedListener != null) onAvatarStateChangedListener.run();
    }

    /** The face pixels as ARGB, the hat drawn over them; null when the skin has no CPU pixels. */
    private static int @Nullable [] readFace(String skin) {
        AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(Identifier.parse(skin));
        // Only a DynamicTexture gives pixels here; any other texture yields null, and since
        // loadingSkin is then cleared, the next poll tries again.
        if (!(texture instanceof DynamicTexture dynamic)) return null;
        NativeImage image = dynamic.getPixels();
        if (image == null || image.getWidth() < FACE_X + FACE_SIZE || image.getHeight() < FACE_Y + FACE_SIZE) {
            return null;
        }
        // Old 64x32 skins have the hat too; smaller images have none.
        boolean hasHat = image.getWidth() >= HAT_X + FACE_SIZE;
        // Filled row by row at index y*8+x and passed as an 8x8 image to Image.createFromPixels in
        // refresh.
        int[] pixels = new int[FACE_SIZE * FACE_SIZE];
        for (int y = 0; y < FACE_SIZE; y++) {
            for (int x = 0; x < FACE_SIZE; x++) {
                int argb = image.getPixel(FACE_X + x, FACE_Y + y);
                // Without a hat layer hat is 0, whose alpha is zero, so the face pixel is used.
                int hat = hasHat ? image.getPixel(HAT_X + x, FACE_Y + y) : 0;
                // The game cuts the hat out by alpha rather than blending it.
                pixels[y * FACE_SIZE + x] = hat >>> 24 != 0 ? hat : argb | 0xFF000000;
            }
        }
        return pixels;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (face == null) return;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Largest square inside the padding, centred on the longer axis; e.g. a 60x40 content area
        // draws a 40x40 face 10 pixels in from the left padding.
        int size = Math.min(width, height);
        if (size <= 0) return;
        int left = getPaddingLeft() + (width - size) / 2, top = getPaddingTop() + (height - size) / 2;
        face.setBounds(left, top, left + size, top + size);
        face.draw(canvas);
    }
}
