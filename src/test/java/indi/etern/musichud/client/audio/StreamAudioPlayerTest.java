/*
 * Drives real playback against the test music server. Each test queues sample tracks, joins as
 * Steve and runs frames until the player reaches a status. It then checks the statuses a listener
 * recorded, the played time, the spectrum or the source gain. start and end leave the game and
 * reset the server around every test, and runFor paces frames about 5 ms apart, so playback
 * advances in real time.
 */
package indi.etern.musichud.client.audio;

import static indi.etern.musichud.TestGame.resource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.server.MusicServer;

import indi.etern.musichud.client.audio.StreamAudioPlayer.Status;
import indi.etern.musichud.interfaces.ClientConfig;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/// The audio jobs, played for real through OpenAL Soft's null driver (ALSOFT_DRIVERS=null).
class StreamAudioPlayerTest {
    private static Minecraft minecraft;
    private static MusicServer server;
    private static Path tone, chime, cover, lyrics;
    private final StreamAudioPlayer player = StreamAudioPlayer.getInstance();
    private final NowPlayingInfo now = NowPlayingInfo.getInstance();
    private final ClientConfig config = ClientConfig.getInstance();
    /**
     * JUnit makes a new test instance per test, so each test starts with an empty status list.
     */
    private final List<Status> statuses = new CopyOnWriteArrayList<>();
    private final Consumer<Status> record = statuses::add;

    @BeforeAll
    static void boot() throws Exception {
        minecraft = Minecraft.boot(new File("target/test-game"));
        server = MusicServer.getInstance();
        tone = resource("/tone.mp3");
        chime = resource("/chime.mp3");
        cover = resource("/cover.png");
        lyrics = resource("/tone.lrc");
    }

    @BeforeEach
    void start() {
        minecraft.leave();
        server.reset();
        config.setMuted(false);
        config.setSoundVolume(100);
        // Waiting for IDLE before adding the listener keeps transitions left over from the
        // previous test out of statuses.
        runUntil(() -> player.getStatus() == Status.IDLE);
        player.getStatusChangeListener().add(record);
    }

    @AfterEach
    void end() {
        // The player is a shared singleton, so the listener must come off; otherwise it would keep
        // filling this list during the next test.
        player.getStatusChangeListener().remove(record);
        minecraft.leave();
        server.reset();
    }

    @Test
    void trackPlaysAndStopsOnLeave() {
        server.addTrack(tone, cover, lyrics, "Steve");
        minecraft.join("Steve");
        runUntil(() -> player.getStatus() == Status.PLAYING);
        // Exactly two changes are expected, with no RETRYING, since the download is not cut in
        // this test.
        assertEquals(List.of(Status.BUFFERING, Status.PLAYING), statuses);

        long before = now.getPlayedDuration().toMillis();
        runFor(300);
        long advanced = now.getPlayedDuration().toMillis() - before;
        // runFor(300) runs at least 300 ms of frames; accepting 200-400 ms allows for frame pacing
        // and sleep jitter while still catching a stalled or doubled clock.
        assertTrue(advanced > 200 && advanced < 400, "advanced " + advanced + " ms");
        runUntil(() -> {
            SpectrumSnapshot spectrum = player.getSpectrum();
            return spectrum.low() + spectrum.mid() + spectrum.high() > 0.1F;
        });

        minecraft.leave();
        // Checked right after leave with no frames run, so stopping and clearing the spectrum must
        // happen within the leave call.
        assertEquals(Status.IDLE, player.getStatus());
        assertEquals(0F, player.getSpectrum().mid());
    }

    @Test
    void muteAndVolumeSetTheSourceGain() {
        server.addTrack(tone, cover, lyrics, "Steve");
        minecraft.join("Steve");
        runUntil(() -> player.getStatus() == Status.PLAYING && player.getSourceGain() == 1F);
        config.setMuted(true);
        runUntil(() -> player.getSourceGain() == 0F);
        // forceSetSoundVolume also clears muted, so the gain returns to 0.4 rather than staying at
        // 0; the tolerance absorbs float rounding.
        config.forceSetSoundVolume(40);
        runUntil(() -> Math.abs(player.getSourceGain() - 0.4F) < 1e-6F);
    }

    @Test
    void cutDownloadResumesWithRange() {
        // 2800 bytes are 0.7 s of the 32 kbit/s tone: playback starts, runs dry, and goes on once
        // the download resumes (a second later). The track starts after joining, so playback
        // starts near its beginning rather than seeking past the cut.
        server.media().cutNextDownloadAfter(2800);
        minecraft.join("Steve");
        server.addTrack(tone, cover, lyrics, "Steve");
        // More than 1200 ms played shows that playback went on past the cut at 0.7 s.
        runUntil(() -> player.getStatus() == Status.PLAYING && now.getPlayedDuration().toMillis() > 1200);
        assertEquals(List.of(Status.BUFFERING, Status.PLAYING, Status.RETRYING, Status.PLAYING), statuses);
        // The media server's log must show a ranged request from byte 2800 answered with 206
        // Partial Content, so the download resumed instead of starting over.
        assertTrue(server.media().served().stream().anyMatch(line -> line.contains("bytes=2800- -> 206")),
                server.media().served().toString());
    }

    @Test
    void nextTrackFollows() {
        List<String> events = new CopyOnWriteArrayList<>();
        // Tags each status with the track name current at that moment, so the order of the tracks
        // can be asserted.
        Consumer<Status> named = status -> events.add(now.getCurrentlyPlayingMusicDetail().getName() + " " + status);
        player.getStatusChangeListener().add(named);
        try {
            server.addTrack(chime, cover, lyrics, "Steve");
            server.addTrack(tone, cover, lyrics, "Steve");
            minecraft.join("Steve");
            runUntil(() -> events.contains("tone PLAYING"));
            // chime was added first, so it must be the first track to buffer and play, before
            // tone.
            assertEquals(List.of("chime BUFFERING", "chime PLAYING"), events.subList(0, 2), events.toString());
        } finally {
            player.getStatusChangeListener().remove(named);
        }
    }

    private static void runUntil(BooleanSupplier done) {
        long end = System.nanoTime() + 4_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) runFor(5);
        // The message supplier runs only on failure and names the track, the played time and the
        // status, to show where it stalled.
        assertTrue(done.getAsBoolean(), () -> "timed out; " + NowPlayingInfo.getInstance().getCurrentlyPlayingMusicDetail().getName()
                + " at " + NowPlayingInfo.getInstance().getPlayedDuration() + ", " + StreamAudioPlayer.getInstance().getStatus());
    }

    private static void runFor(long millis) {
        long end = System.nanoTime() + millis * 1_000_000L;
        // do-while runs at least one frame, even when millis is 0.
        do {
            minecraft.runFrame();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.nanoTime() < end);
    }
}
