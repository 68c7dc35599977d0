/*
 * Drives the main screen as a player would, in a booted game joined to the music server. The
 * open-main key opens the screen, and mouse, scroll and key events then go through the game's
 * handlers to the hosted view tree. Most tests start from playAndOpenMain, so one track plays and
 * another waits, and then check what the pages show and what reached the server or the config.
 * Views are found by their text or class name: through the UI host for the whole screen, and
 * through in for one subtree. Waits use runUntil and frames, since pages only update as frames
 * run.
 */
package indi.etern.musichud.client.ui.screen;

import static indi.etern.musichud.TestGame.click;
import static indi.etern.musichud.TestGame.frameDraws;
import static indi.etern.musichud.TestGame.frames;
import static indi.etern.musichud.TestGame.pressKey;
import static indi.etern.musichud.TestGame.resource;
import static indi.etern.musichud.TestGame.runUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.server.MusicServer;

import icyllis.modernui.mc.UIManager;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;
import icyllis.modernui.widget.TextView;

import indi.etern.musichud.TestGame;
import indi.etern.musichud.beans.music.Album;
import indi.etern.musichud.beans.music.MusicDetail;
import indi.etern.musichud.beans.music.Traceable;
import indi.etern.musichud.client.audio.NowPlayingInfo;
import indi.etern.musichud.client.audio.StreamAudioPlayer;
import indi.etern.musichud.client.services.music.MusicService;
import indi.etern.musichud.client.ui.components.StaggeredLyricScrollView;
import indi.etern.musichud.client.ui.pages.HomeView;
import indi.etern.musichud.client.ui.pages.routes.ArtistDetailView;
import indi.etern.musichud.client.ui.pages.routes.MusicCollectionDetailView;
import indi.etern.musichud.connection.ConnectionStateMachine;
import indi.etern.musichud.connection.ConnectionStateMachine.ConnectStatus;
import indi.etern.musichud.interfaces.ClientConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/// The pages' jobs inside the main screen, as a player does them: the open-main key, then the
/// pointer and keys on the hosted view tree, against the server stand-in.
class MainPagesJobsTest {
    /**
     * The prefix of the pipeline names listed by frameDraws.
     */
    private static final String PIPELINE = "music_hud:pipeline/";
    private final Minecraft minecraft = TestGame.boot();
    private final MusicServer server = MusicServer.getInstance();
    private final NowPlayingInfo now = NowPlayingInfo.getInstance();
    private final MusicService music = MusicService.getInstance();
    /**
     * Audio and cover files shared by the tracks and sources the tests add.
     */
    private final Path tone = resource("/tone.mp3"), chime = resource("/chime.mp3"), cover = resource("/cover.png");

    /**
     * Running before as well as after each test clears anything an earlier test class may have
     * left open.
     */
    @BeforeEach
    @AfterEach
    void closeLeaveAndReset() {
        minecraft.gui.setScreen(null);
        minecraft.leave();
        server.reset();
    }

    /** Tone plays and chime waits in the queue (both by Example, on Examples), then the main screen opens. */
    private void playAndOpenMain() {
        server.addTrack(tone, cover, resource("/tone.lrc"), "Steve");
        server.addTrack(chime, cover, resource("/tone.lrc"), "Steve");
        minecraft.join("Steve");
        // A queue size of 1 means the chime is queued behind the playing tone.
        runUntil(() -> now.getCurrentlyPlayingMusic() != null && music.getMusicQueue().size() == 1);
        pressKey("music_hud.open_main");
        // Two frames let the opened screen lay out before the tests look for views.
        frames(2);
    }

    @Test
    void homePageShowsThePlayingTrackWithItsLyricLineAndFollowsATrackChange() {
        playAndOpenMain();
        View home = page();
        assertInstanceOf(HomeView.class, home);
        for (String shown : List.of("tone", "Example - Examples", "Like", "Vote to skip", "LinearProgressBar")) {
            assertNotNull(in(home, shown), shown);
        }
        // "It goes on" starts at 1 s, "Halfway there" at 1.5 s.
        runUntil(() -> now.getPlayedDuration().toMillis() >= 1100);
        frames(2);
        // The scroll view's first child holds one view per lyric line, and each line's own first
        // child is its text.
        var lyrics = (ViewGroup) ((ViewGroup) in(home, "StaggeredLyricScrollView")).getChildAt(0);
        // The current line is told apart by an alpha of exactly 1.
        assertEquals(List.of("It goes on"), IntStream.range(0, lyrics.getChildCount()).mapToObj(lyrics::getChildAt)
                .filter(line -> line.getAlpha() == 1f).map(line -> UIManager.textOf(((ViewGroup) line).getChildAt(0))).toList());
        // The chime shows on the page once the tone ends and the queue moves on.
        runUntil(() -> in(page(), "chime") != null);
    }

    /**
     * The screen's background is the HUD's over the whole window: below full fluid opacity the
     * cover's fluid is mixed over the captured, blurred scene; at blur radius 0 the scene is not
     * blurred.
     */
    @Test
    void mainScreenRunsTheGuiBackgroundsPassesAndItsBlurRadiusSetsTheSceneBlur() {
        ClientConfig config = ClientConfig.getInstance();
        // Half opacity lets the captured scene show under the fluid, which brings in the capture
        // and blur passes.
        config.setGuiBackgroundFluidOpacity(0.5);
        try {
            playAndOpenMain();
            // Waiting for the overlay ensures the background has been drawn at least once.
            runUntil(() -> frameDraws().contains(PIPELINE + "scene_cover_overlay"));
            List<String> blurred = frameDraws();
            assertTrue(blurred.containsAll(List.of(PIPELINE + "scene_capture", PIPELINE + "scene_cover_layers_rgba16f",
                    PIPELINE + "scene_cover_overlay")), blurred.toString());

            config.setGuiBackgroundBlurRadius(0);
            // Read after the radius change: the capture and overlay remain, but fewer blur passes
            // run.
            List<String> unblurred = frameDraws();
            assertTrue(unblurred.containsAll(List.of(PIPELINE + "scene_capture", PIPELINE + "scene_cover_overlay")),
                    unblurred.toString());
            assertTrue(blurPasses(unblurred) < blurPasses(blurred), unblurred + " after " + blurred);
        } finally {
            config.setGuiBackgroundFluidOpacity(1.0);
            config.setGuiBackgroundBlurRadius(24);
        }
    }

    private static long blurPasses(List<String> draws) {
        // Each pipeline whose name starts with scene_blur_ counts as one blur pass.
        return draws.stream().filter(d -> d.startsWith(PIPELINE + "scene_blur_")).count();
    }

    @Test
    void artistAndAlbumLinksOpenTheirPagesAndBackReturns() {
        playAndOpenMain();
        // The text reads "Example - Examples": the album name starts at index 10, so the click
        // lands on its middle character, at index 14.
        clickWords("Examples");
        assertInstanceOf(MusicCollectionDetailView.class, page());
        // The album's tracks come from the server.
        runUntil(() -> in(page(), "2 tracks") != null);
        back();
        assertInstanceOf(HomeView.class, page());
        // "Example" is first found at index 0, so this click hits the artist link, not the album
        // link.
        clickWords("Example");
        assertInstanceOf(ArtistDetailView.class, page());
        back();
        assertInstanceOf(HomeView.class, page());
    }

    @Test
    void sidebarLibraryRemovesOwnQueuedTrackAndRotatesNextToPlay() {
        playAndOpenMain();
        server.addSource(Album.class, "Tones", "Steve", cover, List.of(tone, chime));
        runUntil(() -> shown("Added by Steve") != null);
        click(shown("Remove"));
        runUntil(() -> music.getMusicQueue().isEmpty() && shown("Remove") == null);
        // With the queue empty the idle album's next track shows, with the button to pick another.
        runUntil(() -> shown("Pick another next track") != null);
        // The next track before the click, compared with equals to detect the rotation.
        Traceable<MusicDetail> before = now.getNextToPlayMusic();
        click(shown("Pick another next track"));
        runUntil(() -> !before.equals(now.getNextToPlayMusic()));
        // The row is the grandparent of the "Next up" label, and the next track's name must show
        // inside it.
        View row = (View) shown("Next up").getParent().getParent();
        runUntil(() -> in(row, now.getNextToPlayMusic().value().getName()) != null);
    }

    @Test
    void likeAddToPlaylistAndVoteSkipReachTheServerAndToastItsAnswer() {
        server.addPlaylist("Steve", "Road trip");
        playAndOpenMain();
        // Waits until the user's like list is loaded before Like is clicked.
        runUntil(() -> music.getMusicTrackState(MusicDetail.NONE).currentUsersLikeList() != null);
        click(shown("Like"));
        runUntil(() -> shown("Liked") != null);
        // The server keeps likes in a playlist named after the player.
        assertEquals(List.of("tone"), server.playlistTracks("Steve", "Steve's liked tracks"));

        click(shown("Add to a playlist"));
        // "(0)" is the playlist's track count before the add.
        runUntil(() -> shown("Road trip (0)") != null);
        click(shown("Road trip"));
        runUntil(() -> shown("Added to the playlist") != null);
        assertEquals(List.of("tone"), server.playlistTracks("Steve", "Road trip"));

        click(shown("Vote to skip"));
        runUntil(() -> shown("Skipped") != null);
        // The vote skips the tone, so the chime becomes current.
        runUntil(() -> "chime".equals(now.getCurrentlyPlayingMusicDetail().getName()));
    }

    @Test
    void volumePanelOpensOverTheVolumeButtonAndItsSliderSetsTheVolume() throws Exception {
        ClientConfig config = ClientConfig.getInstance();
        playAndOpenMain();
        View button = shown("VolumeIconButton");
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        // The pointer moves to the button's centre; hovering opens the panel without a click.
        minecraft.mouseHandler.move(at[0] + button.getWidth() / 2.0, at[1] + button.getHeight() / 2.0);
        runUntil(() -> shown("VerticalVolumeSlider") != null);
        View panel = shown("VolumePanel");
        int[] panelAt = new int[2];
        panel.getLocationOnScreen(panelAt);
        // The panel's bottom is at or above the button's top, and the button's centre x lies
        // within the panel's width.
        assertTrue(panelAt[1] + panel.getHeight() <= at[1] && panelAt[0] <= at[0] + button.getWidth() / 2
                && at[0] + button.getWidth() / 2 <= panelAt[0] + panel.getWidth(), "over the button");
        try {
            // The click is expected to give 50, the slider's midpoint, with a source gain of 0.5.
            click(shown("VerticalVolumeSlider"));
            runUntil(() -> config.getSoundVolume() == 50 && Math.abs(StreamAudioPlayer.getInstance().getSourceGain() - 0.5f) < 0.01f);
            Path file = minecraft.gameDirectory.toPath().resolve("config/music_hud-client.json");
            // The new volume is written to the client config file straight away.
            assertTrue(Files.readString(file).contains("\"soundVolume\": 50"));
            minecraft.mouseHandler.scroll(0, 2);
            // Two scroll steps raise 50 to 70, 10 per step.
            runUntil(() -> config.getSoundVolume() == 70);
        } finally {
            // forceSetSoundVolume and save put 100 back both in memory and on disk, so later tests
            // and runs start from it.
            config.forceSetSoundVolume(100);
            config.save();
        }
    }

    @Test
    void eachLoginTabSignsInAndAWrongCodeShowsItsError() {
        minecraft.join("Steve");
        runUntil(() -> ConnectionStateMachine.getConnectStatus() == ConnectStatus.CONNECTED);
        pressKey("music_hud.open_main");
        click(shown("Account"));
        runUntil(() -> shown("Waiting for the scan") != null);
        // The server confirms the QR scan for the player, and must report true.
        assertTrue(server.confirmQrLogin("Steve"));
        runUntil(() -> server.accountOf("Steve") != null && shown("Signed in") != null);

        click(shown("Sign in with a phone code"));
        frames(2);
        click(shown("Phone number"));
        type("13800000000");
        click(shown("Send code"));
        runUntil(() -> shown("Code sent") != null);
        String sent = server.sentCode("13800000000");
        // The wrong code is whichever of 000000 and 111111 differs from the code sent.
        String wrong = sent.equals("000000") ? "111111" : "000000";
        click(shown("Code from the text message"));
        type(wrong);
        click(shown("Sign in"));
        runUntil(() -> shown("Wrong code") != null);
        // One key press per character of the wrong code, clearing the field before the sent code
        // is typed.
        for (int i = 0; i < wrong.length(); i++) minecraft.keyboardHandler.keyPress(259);
        type(sent);
        click(shown("Sign in"));
        // The account is bound to the phone number and the error text is gone.
        runUntil(() -> "13800000000".equals(server.accountOf("Steve")) && shown("Wrong code") == null);
    }

    /** The page the router shows: the last one pushed. */
    private static View page() {
        // The router stacks its pages as children, with the newest last.
        var router = MainFragment.getInstance().getRouterContainer();
        return router.getChildAt(router.getChildCount() - 1);
    }

    /**
     * Searches everything the UI host shows, by text.
     */
    private static View shown(String text) {
        return UIManager.getInstance().findShownView(text);
    }

    /** The first shown view under root with the text, or the class name, as the host finds one. */
    private static View in(View root, String text) {
        // Hidden subtrees are skipped, so a view under a hidden parent is never returned.
        if (!root.isShown()) return null;
        if (UIManager.textOf(root).contains(text) || root.getClass().getSimpleName().equals(text)) return root;
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = in(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A click on the words inside a text, where a link over them lies. */
    private void clickWords(String words) {
        TextView text = (TextView) shown(words);
        // The index of the middle character of the first occurrence of words in the text.
        int middle = text.getText().toString().indexOf(words) + words.length() / 2;
        // Walks x right one pixel at a time until the character offset at that x on the first line
        // reaches the middle.
        int x = 0;
        while (text.getOffsetForPosition(x, 0) < middle) x++;
        int[] at = new int[2];
        text.getLocationOnScreen(at);
        // Screen position of that x at the text's vertical middle, followed by a press and release
        // of button 0.
        minecraft.mouseHandler.move(at[0] + x, at[1] + text.getHeight() / 2.0);
        minecraft.mouseHandler.press(0);
        minecraft.mouseHandler.release(0);
        frames(1);
    }

    private void back() {
        // The key pressed and released here pops the router page, and the assertion checks that
        // the screen stays open.
        minecraft.keyboardHandler.keyPress(256);
        minecraft.keyboardHandler.keyRelease(256);
        frames(1);
        assertInstanceOf(MusicHudScreen.class, minecraft.gui.screen(), "back pops the page, not the screen");
    }

    private void type(String text) {
        // Each code point goes through charTyped as one typed character, then a single frame lets
        // the field update.
        text.codePoints().forEach(minecraft.keyboardHandler::charTyped);
        frames(1);
    }
}
