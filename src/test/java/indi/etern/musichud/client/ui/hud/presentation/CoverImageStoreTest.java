/*
 * Plays a track from the music server in a booted game and checks how CoverImageStore turns its
 * cover into artwork. A cover URL the server lacks must publish nothing, while the real cover is
 * scaled into a thumbnail and a background, published to TrackArtworkStore and handed to
 * BackgroundState's transition. The test ends by publishing, retiring and republishing one artwork
 * before a sweep. Every wait goes through runUntil, which drives game frames, because the loads
 * only finish as frames run.
 */
package indi.etern.musichud.client.ui.hud.presentation;

import static indi.etern.musichud.TestGame.resource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;

import example.server.MusicServer;

import indi.etern.musichud.beans.music.Album;
import indi.etern.musichud.beans.music.MusicDetail;
import indi.etern.musichud.client.audio.NowPlayingInfo;
import indi.etern.musichud.client.ui.hud.metadata.BackgroundImages;
import indi.etern.musichud.client.utils.image.ImageTextureData;
import indi.etern.musichud.client.utils.image.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/// The cover of the track the server plays, as the HUD gets it.
class CoverImageStoreTest {
    /**
     * JUnit makes one instance per test method, so each test gets a freshly booted game.
     */
    private final Minecraft minecraft = Minecraft.boot(new File("target/test-game"));
    private final MusicServer server = MusicServer.getInstance();

    /**
     * Leaving the world and resetting the server keeps one test's track and player out of the
     * next.
     */
    @AfterEach
    void leave() {
        minecraft.leave();
        server.reset();
    }

    @Test
    void coverIsScaledIntoTheBoxesAndPublished_aBadOneLeavesThePlaceholder() throws Exception {
        Path cover = Files.createTempFile("cover-640x480", ".png");
        // A 640x480 source: divided by 5 it gives the 128x96 thumbnail, and divided by 2 the
        // 320x240 background checked below.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", cover.toFile());
        // Four tones in a row: the track must not end while the covers are made, since a track
        // change has the HUD start its own cover request, which drops the test's.
        byte[] tone = Files.readAllBytes(resource("/tone.mp3"));
        Path audio = Files.createTempFile("tone-x4", ".mp3");
        // The temp file starts empty, so the four appends leave exactly four copies of the tone
        // back to back.
        for (int i = 0; i < 4; i++) {
            Files.write(audio, tone, java.nio.file.StandardOpenOption.APPEND);
        }
        server.addTrack(audio, cover, resource("/tone.lrc"), "Steve");
        minecraft.join("Steve");
        NowPlayingInfo now = NowPlayingInfo.getInstance();
        // Both null and MusicDetail.NONE count as nothing playing yet.
        runUntil(() -> now.getCurrentlyPlayingMusicDetail() != null
                && now.getCurrentlyPlayingMusicDetail() != MusicDetail.NONE);
        MusicDetail track = now.getCurrentlyPlayingMusicDetail();
        CoverImageStore store = CoverImageStore.getInstance();

        // A cover the server does not have: nothing is published, so the HUD keeps the placeholder.
        MusicDetail broken = new MusicDetail(99L, "broken", List.of(),
                new Album(0L, "", track.getAlbum().getPicUrl() + "-missing", List.of()), 1000L, track.getPusherInfo());
        // The predicate accepts any detail, so only the missing cover can stop the publish; no
        // completion callback is given.
        store.load(broken, store.beginRequest(), detail -> true, null);
        // Frames run for 300 ms, well inside runUntil's 5 s cap, which gives the failed load time
        // to publish if it were going to.
        long end = System.nanoTime() + 300_000_000L;
        runUntil(() -> System.nanoTime() > end);
        assertNull(TrackArtworkStore.getInstance().current());
        assertNull(BackgroundState.getInstance().getTransition().getMixed().image());
        assertNotNull(ImageUtils.loadBase64(ImageUtils.coverPlaceholder()));

        AtomicBoolean loaded = new AtomicBoolean();
        // A fresh token from beginRequest; the predicate passes only this track's own detail, and
        // the callback flags the end of the load so the wait can stop.
        store.load(track, store.beginRequest(), detail -> detail == track, duration -> loaded.set(true));
        runUntil(loaded::get);
        TrackArtwork artwork = TrackArtworkStore.getInstance().current();
        assertNotNull(artwork);
        // Thumbnail 128 and background 320 (the source size starts at 320, so it is the background).
        assertSize(artwork.thumbnail(), 128, 96);
        assertSize(artwork.background(), 320, 240);
        // The same object, so the background size serves as the source and no third image is kept.
        assertSame(artwork.background(), artwork.source());
        BackgroundImages shown = BackgroundState.getInstance().getTransition().getNext().image();
        assertSame(artwork.thumbnail(), shown.current);
        assertTrue(BackgroundState.getInstance().holdsArtwork(artwork));

        // Retired and published again before a sweep: the sweep leaves the artwork on screen open.
        TrackArtworkStore artworks = TrackArtworkStore.getInstance();
        // Loaded beside the frames, since the textures are made on the render thread.
        var loading = CompletableFuture.supplyAsync(() -> TrackArtwork.load(track.getAlbum().getPicUrl(), 8, 8, 8));
        runUntil(loading::isDone);
        TrackArtwork again = loading.join();
        // The null publish retires the artwork, and the next publish makes it current again before
        // sweep runs.
        artworks.publish(again);
        artworks.publish(null);
        artworks.publish(again);
        artworks.sweep();
        assertFalse(again.isClosed());
    }

    private static void assertSize(ImageTextureData texture, int width, int height) {
        NativeImage pixels = texture.getTexture().getPixels();
        assertEquals(width, pixels.getWidth());
        assertEquals(height, pixels.getHeight());
    }

    /**
     * Runs game frames until done holds or 5 s pass; on a timeout it returns quietly, so the
     * assertion that follows is what fails.
     */
    private void runUntil(BooleanSupplier done) {
        long end = System.nanoTime() + 5_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            minecraft.runFrame();
            Thread.onSpinWait();
        }
    }
}
