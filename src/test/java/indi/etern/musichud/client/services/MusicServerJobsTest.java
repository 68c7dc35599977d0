/*
 * Drives the client's music services end to end against a MusicServer running in the same process.
 * Tests stock the server with tracks and sources, join a world as a player, send a request, then
 * run game frames until the client state shows the server's answer or push. The game, the server
 * and the resource paths are static and shared by every test, so each test begins and ends by
 * leaving the world and resetting the server. All waiting goes through runUntil and await, which
 * poll by running frames for up to five seconds and fail with "timed out".
 */
package indi.etern.musichud.client.services;

import static indi.etern.musichud.TestGame.resource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.server.MusicServer;

import indi.etern.musichud.beans.api.IdlePlaySource;
import indi.etern.musichud.beans.music.Album;
import indi.etern.musichud.beans.music.MusicCollection;
import indi.etern.musichud.beans.music.MusicDetail;
import indi.etern.musichud.beans.music.Playlist;
import indi.etern.musichud.beans.music.QueueItem;
import indi.etern.musichud.beans.music.Traceable;
import indi.etern.musichud.beans.result.ActionResponse;
import indi.etern.musichud.beans.result.ActionResult;
import indi.etern.musichud.client.audio.NowPlayingInfo;
import indi.etern.musichud.client.dto.LyricLine;
import indi.etern.musichud.client.services.music.MusicService;
import indi.etern.musichud.connection.ConnectionStateMachine;
import indi.etern.musichud.connection.ConnectionStateMachine.ConnectStatus;
import indi.etern.musichud.interfaces.ClientConfig;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/// The server jobs as the game runs them: join through the game stand-in, act, run frames until
/// the server's answer or push arrived.
class MusicServerJobsTest {
    /**
     * Booted once in boot and shared by all tests, which only join and leave it.
     */
    private static Minecraft minecraft;
    private static MusicServer server;
    private static Path tone, chime, cover, lyrics;
    /**
     * Singletons that hold the client-side state; tests read them after frames have run.
     */
    private final NowPlayingInfo now = NowPlayingInfo.getInstance();
    private final MusicService music = MusicService.getInstance();

    @BeforeAll
    static void boot() throws Exception {
        minecraft = Minecraft.boot(new File("target/test-game"));
        server = MusicServer.getInstance();
        tone = resource("/tone.mp3");
        chime = resource("/chime.mp3");
        cover = resource("/cover.png");
        lyrics = resource("/tone.lrc");
    }

    /**
     * Running before and after each test keeps a world or server tracks left by a failed test out
     * of the next one.
     */
    @BeforeEach
    @AfterEach
    void leaveAndReset() {
        minecraft.leave();
        server.reset();
    }

    @Test
    void joinConnectsAndBringsCurrentNextAndQueue() {
        // The first track added becomes the current one and the second waits in the queue, as the
        // assertions below check.
        server.addTrack(tone, cover, lyrics, "Steve");
        long queued = server.addTrack(chime, cover, lyrics, "Alex");
        server.addSource(Album.class, "Tones", "Alex", cover, List.of(tone));
        minecraft.join("Steve");
        // Both conditions are awaited because the assertions read both the queue and the
        // next-to-play entry.
        runUntil(() -> !music.getMusicQueue().isEmpty() && now.getNextToPlayMusic() != null);

        assertEquals(ConnectStatus.CONNECTED, ConnectionStateMachine.getConnectStatus());
        assertEquals("tone", now.getCurrentlyPlayingMusicDetail().getName());
        // Index 1 is the second line of tone.lrc.
        assertEquals("It goes on", List.copyOf(now.getLyricLines()).get(1).text());
        // The audio URL points at a loopback host, where the in-process server serves the file.
        assertTrue(now.getAudioUrl().startsWith("http://127.0.0.1:"));
        assertEquals(queued, music.getMusicQueue().peek().musicDetail().value().getId());
        // The next-to-play entry is traced to the album added with addSource.
        assertEquals("Tones", now.getNextToPlayMusic().source().name());
        assertEquals(1, music.getIdlePlaySourceState().external().getSources().size());
    }

    @Test
    void isolatedModeJoinsWithoutConnecting() {
        ClientConfig config = ClientConfig.getInstance();
        // Isolated mode lives in the shared config, so it is switched back off in finally even
        // when an assertion fails.
        config.setEnableIsolatedMode(true);
        try {
            minecraft.join("Steve");
            // Five frames give a connect attempt time to happen; the status must still be
            // DISCONNECTED.
            runFrames(5);
            assertEquals(ConnectStatus.DISCONNECTED, ConnectionStateMachine.getConnectStatus());
        } finally {
            config.setEnableIsolatedMode(false);
        }
    }

    @Test
    void voteSkipKeySkipsToTheNextTrack() {
        server.addTrack(tone, cover, lyrics, "Steve");
        long second = server.addTrack(chime, cover, lyrics, "Steve");
        minecraft.join("Steve");
        runUntil(() -> !music.getMusicQueue().isEmpty());

        // The skip is sent the way the key bind sends it; success shows only when the second track
        // becomes current, leaving the queue empty.
        music.keyBindsVoteSkipCurrent();
        runUntil(() -> now.getCurrentlyPlayingMusicDetail().getId() == second);
        assertTrue(music.getMusicQueue().isEmpty());
    }

    @Test
    void removingOwnQueuedItemRemovesItOnBothSides() {
        server.addTrack(tone, cover, lyrics, "Steve");
        server.addTrack(chime, cover, lyrics, "Steve");
        // Alex's track is the one Steve may not remove, and the only one left after the rejoin
        // below.
        long others = server.addTrack(tone, cover, lyrics, "Alex");
        minecraft.join("Steve");
        // The first of Steve's tracks plays, leaving Steve's second track at index 0 and Alex's at
        // index 1.
        runUntil(() -> music.getMusicQueue().size() == 2);
        List<Integer> removedAt = new ArrayList<>();
        BiConsumer<Integer, QueueItem> listener = (index, item) -> removedAt.add(index);
        music.getMusicQueueRemoveListeners().add(listener);
        try {
            // A snapshot, so the indices stay fixed while removals change the live queue.
            List<QueueItem> queue = List.copyOf(music.getMusicQueue());
            // Removing Alex's item at index 1 fails; removing Steve's own item at index 0
            // succeeds.
            assertEquals(ActionResult.FAIL, await(music.sendRemoveMusicFromQueue(queue.get(1))).actionResult());
            assertEquals(ActionResult.SUCCESS, await(music.sendRemoveMusicFromQueue(queue.get(0))).actionResult());
            // The response alone is not enough; frames run until the local queue has dropped to
            // one item.
            runUntil(() -> music.getMusicQueue().size() == 1);
            // The listener saw one removal, at index 0, and nothing for the failed attempt.
            assertEquals(List.of(0), removedAt);
        } finally {
            music.getMusicQueueRemoveListeners().remove(listener);
        }
        // A fresh connection shows the server's own queue.
        minecraft.leave();
        minecraft.join("Steve");
        runUntil(() -> music.getMusicQueue().size() == 1);
        assertEquals(others, music.getMusicQueue().peek().musicDetail().value().getId());
    }

    @Test
    void rotateNextToPlayAnswersWithItsResult() {
        // Three entries give the rotation a different entry to move to.
        server.addSource(Album.class, "Tones", "Steve", cover, List.of(tone, chime, tone));
        minecraft.join("Steve");
        runUntil(() -> now.getNextToPlayMusic() != null);
        Traceable<MusicDetail> before = now.getNextToPlayMusic();

        ActionResponse response = await(music.rotateNextToPlay());
        assertEquals(ActionResult.SUCCESS, response.actionResult());
        // The response and the new next-to-play entry are separate, so frames run until the entry
        // differs from the one saved before.
        runUntil(() -> !before.equals(now.getNextToPlayMusic()));

        // Joining as Alex, who does not own the album, makes the same request fail with a message
        // key.
        minecraft.join("Alex");
        runUntil(() -> now.getNextToPlayMusic() != null);
        response = await(music.rotateNextToPlay());
        assertEquals(ActionResult.FAIL, response.actionResult());
        assertEquals("music_hud.message.notYourSource", response.message());
    }

    @Test
    void loadingCollectionDetailBringsItsTracks() {
        server.addSource(Playlist.class, "Mix", "Alex", cover, List.of(tone, chime));
        minecraft.join("Steve");
        runUntil(() -> !music.getIdlePlaySourceState().external().getSources().isEmpty());
        IdlePlaySource source = music.getIdlePlaySourceState().external().getSources().iterator().next();

        // The id and type are passed exactly as the server sent them in the source list.
        MusicCollection detail = await(music.loadMusicCollectionDetail(source.getId(), source.getType()));
        assertInstanceOf(Playlist.class, detail);
        assertEquals(List.of("tone", "chime"), detail.getTracks().stream().map(MusicDetail::getName).toList());
    }

    @Test
    void withTheModOffJoiningStaysDisconnectedAndTheHudDrawsNothing() {
        server.addTrack(tone, cover, lyrics, "Steve");
        ClientConfig config = ClientConfig.getInstance();
        // The enable flag is shared config and is restored in finally.
        config.setEnable(false);
        try {
            minecraft.join("Steve");
            runFrames(5);
            assertEquals(ConnectStatus.DISCONNECTED, ConnectionStateMachine.getConnectStatus());
            // No recorded line of the last frame may name a music_hud: resource.
            assertTrue(minecraft.lastFrame().recorded().stream().noneMatch(line -> line.contains("music_hud:")), "HUD drawn");
        } finally {
            config.setEnable(true);
        }
    }

    /**
     * Waits by running frames instead of blocking, so once runUntil returns, join only returns the
     * value or rethrows the failure wrapped in a CompletionException.
     */
    private static <T> T await(CompletableFuture<T> future) {
        runUntil(future::isDone);
        return future.join();
    }

    private static void runUntil(BooleanSupplier done) {
        // Five-second budget; the condition is checked once more after the loop, so a timeout
        // fails with "timed out" instead of passing silently.
        long end = System.nanoTime() + 5_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) runFrames(1);
        assertTrue(done.getAsBoolean(), "timed out");
    }

    private static void runFrames(int n) {
        for (int i = 0; i < n; i++) {
            minecraft.runFrame();
            try {
                // Sleeps 5 ms per frame; an interrupt is kept as the thread's flag rather than
                // swallowed.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
