/*
 * Loads images the ways the HUD does: from mod resources, from a base64 placeholder, and by
 * download from a local HTTP server that serves one 640 by 480 PNG. Downloads and view updates
 * complete as game frames run, so tests wait with pumpUntil. Each texture taken from ImageUtils is
 * closed with closeDirect once checked.
 */
package indi.etern.musichud.client.utils.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;
import com.sun.net.httpserver.HttpServer;

import icyllis.modernui.ModernUI;
import icyllis.modernui.graphics.Image;

import indi.etern.musichud.client.ui.components.PlayerHeadView;
import indi.etern.musichud.client.ui.components.UrlImageView;
import indi.etern.musichud.client.utils.PlayerInfoUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ImageLoadingTest {
    /**
     * Shared by all tests. The server binds port 0, so the system picks a free port, and coverUrl
     * is built from the port it got.
     */
    private static HttpServer server;
    private static String coverUrl;

    @BeforeAll
    static void serveCover() throws IOException {
        // The game is booted on target/test-game before any test, since the tests reach it through
        // Minecraft.getInstance.
        Minecraft.boot(new File("target/test-game"));
        byte[] png = png(640, 480);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cover.png", exchange -> {
            // Every request to /cover.png gets the same bytes with their exact length; other paths
            // match no context, so the JDK server answers 404.
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        coverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png";
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void iconResourceLoadsAsImage() {
        // The user_star icon is 24 pixels wide; a path with no file gives null instead of
        // throwing.
        Image icon = ImageUtils.getImageFromResource("/assets/music_hud/textures/gui/icons/user_star.png");
        assertNotNull(icon);
        assertEquals(24, icon.getWidth());
        assertNull(ImageUtils.getImageFromResource("/assets/music_hud/textures/gui/icons/none.png"));
    }

    @Test
    void placeholderLoadsThroughBase64() {
        ImageTextureData placeholder = ImageUtils.loadBase64(ImageUtils.coverPlaceholder());
        assertNotNull(placeholder);
        NativeImage pixels = placeholder.getTexture().getPixels();
        assertEquals(0xFF808080, pixels.getPixel(3, 3));
        placeholder.closeDirect();
        assertNull(placeholder.getTexture());
    }

    @Test
    void scaledSetKeepsAspectAndBoxOrderWithoutUpscaling() {
        // A 640x480 source is fitted into boxes of 64, 320 and 1000. A scale of 64/640 gives 64x48
        // and 320/640 gives 320x240, while 1000 would need enlarging, so the source size is kept.
        // Results come back in box order.
        CompletableFuture<ImageTextureData[]> set = ImageUtils.downloadScaledSetOwned(coverUrl, new int[]{64, 320, 1000});
        pumpUntil(set::isDone);
        ImageTextureData[] textures = set.join();
        int[][] sizes = {{64, 48}, {320, 240}, {640, 480}};
        for (int i = 0; i < sizes.length; i++) {
            NativeImage pixels = textures[i].getTexture().getPixels();
            assertEquals(sizes[i][0], pixels.getWidth());
            assertEquals(sizes[i][1], pixels.getHeight());
            textures[i].closeDirect();
        }
    }

    @Test
    void urlImageViewShowsTheImageOfItsAddress() {
        UrlImageView view = new UrlImageView(ModernUI.getInstance());
        view.loadUrl(ImageUtils.coverPlaceholder());
        // The placeholder is 8 wide, and the download fitted into 100x100 becomes 100x75, so
        // waiting for a width other than 8 waits for the new image.
        pumpUntil(() -> view.getImage() != null);
        assertEquals(8, view.getImage().getWidth());

        view.loadUrl(coverUrl, 100, 100);
        pumpUntil(() -> view.getImage().getWidth() != 8);
        assertEquals(75, view.getImage().getHeight());
        assertTrue(UrlImageView.describeImageCache().startsWith(" | "));

        // A failed load keeps what is shown.
        Image shown = view.getImage();
        view.loadUrl(coverUrl.replace("cover", "missing"));
        // No event marks a failed load, so frames run for a fixed 300 ms, under pumpUntil's
        // two-second cap, and the same Image object must still be shown.
        long end = System.nanoTime() + 300_000_000L;
        pumpUntil(() -> System.nanoTime() > end);
        assertEquals(shown, view.getImage());
    }

    @Test
    void playerHeadShowsTheFaceOfThePlayersSkinAndTellsEveryChange() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.join("Alex");
        UUID alex = minecraft.player.getUUID();
        String skinId = PlayerInfoUtil.getPlayerSkin(PlayerInfoUtil.getPlayerInfoByUUID(alex));
        // The game would have loaded the skin by now; the stand-in has no skin files.
        minecraft.getTextureManager().register(Identifier.parse(skinId), new DynamicTexture(() -> "skin", 64, 64, true));
        PlayerHeadView head = new PlayerHeadView(ModernUI.getInstance());
        AtomicInteger changes = new AtomicInteger();
        // Each change of avatar state counts once: becoming ready makes 1, and clearing the
        // supplier makes 2 at once, with no frames run.
        head.setOnAvatarStateChangedListener(changes::incrementAndGet);

        head.setPlayerSkinSupplier(() -> PlayerInfoUtil.getPlayerSkin(PlayerInfoUtil.getPlayerInfoByUUID(alex)));
        pumpUntil(head::isAvatarReady);
        assertEquals(1, changes.get());

        head.setPlayerSkinSupplier(null);
        assertFalse(head.isAvatarReady());
        assertEquals(2, changes.get());
        minecraft.leave();
        // Leaving the world drops the player's info.
        assertNull(PlayerInfoUtil.getPlayerInfoByUUID(alex));
    }

    /** Runs game frames (which run the UI queue) until the condition holds or two seconds pass. */
    static void pumpUntil(BooleanSupplier done) {
        // Gives up silently after two seconds, so a condition that never holds shows up as the
        // caller's next assertion failing. The 5 ms sleep keeps the loop from spinning.
        long end = System.nanoTime() + 2_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            Minecraft.getInstance().runFrame();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static byte[] png(int width, int height) throws IOException {
        // A new TYPE_INT_ARGB image has every pixel zero, and it is encoded in memory as PNG
        // bytes.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
