/*
 * Presses each music_hud key through TestGame and waits until the change shows in the in-memory
 * config, in the saved JSON file that saved reads back, or on the test music server. Tests that
 * change settings put them back at the end, and leave resets the game and the server after every
 * test.
 */
package indi.etern.musichud.client.config;

import static indi.etern.musichud.TestGame.pressKey;
import static indi.etern.musichud.TestGame.resource;
import static indi.etern.musichud.TestGame.runUntil;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.Gson;

import example.server.MusicServer;

import indi.etern.musichud.TestGame;
import indi.etern.musichud.client.audio.NowPlayingInfo;
import indi.etern.musichud.client.services.music.MusicService;
import indi.etern.musichud.connection.ConnectionStateMachine;
import indi.etern.musichud.connection.ConnectionStateMachine.ConnectStatus;
import indi.etern.musichud.interfaces.ClientConfig;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/// The key mappings' jobs: each key pressed through the game stand-in, its effect seen in the
/// config file or on the server stand-in.
class KeybindJobsTest {
    /**
     * config, server and now are singletons, so their state carries over between tests unless a
     * test restores it.
     */
    private final Minecraft minecraft = TestGame.boot();
    private final ClientConfig config = ClientConfig.getInstance();
    private final MusicServer server = MusicServer.getInstance();
    private final NowPlayingInfo now = NowPlayingInfo.getInstance();

    @AfterEach
    void leave() {
        minecraft.leave();
        server.reset();
    }

    /** Whether the config file, read back as the game reads it at start, passes the test. */
    private boolean saved(Predicate<ClientConfig> test) {
        try (Reader reader = Files.newBufferedReader(
                minecraft.gameDirectory.toPath().resolve("config/music_hud-client.json"))) {
            // A plain Gson reads the pretty-printed file equally well, and missing keys keep
            // ClientConfig's defaults.
            ClientConfig read = new Gson().fromJson(reader, ClientConfig.class);
            // fromJson returns null for an empty file, such as one that was just truncated for
            // writing.
            return read != null && test.test(read);
        } catch (IOException | RuntimeException e) {
            // Caught mid-write; the next frame reads it again.
            return false;
        }
    }

    @Test
    void toggleHudKeyFlipsEnableHudAndSavesIt() {
        boolean before = config.getEnableHud();
        pressKey("music_hud.toggle_hud");
        // The flip is checked in memory first and then in the file, so a failure shows which of
        // the two steps did not happen.
        runUntil(() -> config.getEnableHud() != before);
        runUntil(() -> saved(c -> c.getEnableHud() != before));
        pressKey("music_hud.toggle_hud");
        runUntil(() -> saved(c -> c.getEnableHud() == before));
    }

    @Test
    void muteKeyFlipsMutedAndSavesIt() {
        boolean before = config.getMuted();
        pressKey("music_hud.mute");
        runUntil(() -> saved(c -> c.getMuted() != before));
        pressKey("music_hud.mute");
        runUntil(() -> saved(c -> c.getMuted() == before));
    }

    @Test
    void volumeKeysStepByTheIntervalClampedAndSave() {
        config.setSoundVolumeInterval(10);
        // Saved first, so the file shows the key's save and not an earlier one.
        config.forceSetSoundVolume(95);
        config.save();
        pressKey("music_hud.increase_volume");
        // 95 + 10 would be 105; the key is expected to clamp the volume to 100.
        runUntil(() -> saved(c -> c.getSoundVolume() == 100));
        config.forceSetSoundVolume(5);
        config.save();
        pressKey("music_hud.decrease_volume");
        // 5 - 10 would be -5, which is expected to clamp to 0.
        runUntil(() -> saved(c -> c.getSoundVolume() == 0));
        // Reaching 0 must also have saved muted = true.
        runUntil(() -> saved(ClientConfig::getMuted));
        // Restores full volume, which also unmutes, for the tests that follow.
        config.forceSetSoundVolume(100);
        config.save();
    }

    @Test
    void voteSkipKeySkipsOnTheServer() throws Exception {
        server.addTrack(resource("/tone.mp3"), resource("/cover.png"), resource("/tone.lrc"), "Steve");
        long second = server.addTrack(resource("/chime.mp3"), resource("/cover.png"), resource("/tone.lrc"), "Steve");
        minecraft.join("Steve");
        // Waits until the client has received the queue, so the key acts on a connected session.
        runUntil(() -> !MusicService.getInstance().getMusicQueue().isEmpty());
        pressKey("music_hud.vote_skip");
        // The skip succeeded once the second track's id is the one playing.
        runUntil(() -> now.getCurrentlyPlayingMusicDetail().getId() == second);
    }

    @Test
    void toggleConnectionKeyFlipsIsolatedModeAndTheLinkFollows() throws Exception {
        server.addTrack(resource("/tone.mp3"), resource("/cover.png"), resource("/tone.lrc"), "Steve");
        minecraft.join("Steve");
        runUntil(() -> now.getCurrentlyPlayingMusic() != null);
        try {
            // Isolated now (saved): the link drops and nothing plays.
            pressKey("music_hud.toggle_connection");
            runUntil(() -> saved(ClientConfig::getEnableIsolatedMode));
            // Turning isolated mode on must end in DISCONNECTED, and the current track must be
            // cleared by the time that state is seen.
            runUntil(() -> ConnectionStateMachine.getConnectStatus() == ConnectStatus.DISCONNECTED);
            assertNull(now.getCurrentlyPlayingMusic());
            // No longer isolated: connected again, with the server's track.
            pressKey("music_hud.toggle_connection");
            runUntil(() -> saved(c -> !c.getEnableIsolatedMode()));
            runUntil(() -> ConnectionStateMachine.getConnectStatus() == ConnectStatus.CONNECTED
                    && now.getCurrentlyPlayingMusic() != null);
        } finally {
            // Always turns isolated mode off and saves it, so a failed assertion does not leave
            // later tests or the file in isolated mode.
            config.setEnableIsolatedMode(false);
            config.save();
        }
    }
}
