package indi.etern.musichud.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.server.MusicServer;

import icyllis.modernui.ModernUI;
import icyllis.modernui.core.Context;
import icyllis.modernui.mc.UIManager;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;
import icyllis.modernui.widget.LinearLayout;
import icyllis.modernui.widget.TextView;

import indi.etern.musichud.beans.api.IdlePlaySource;
import indi.etern.musichud.beans.music.Album;
import indi.etern.musichud.beans.music.MusicDetail;
import indi.etern.musichud.beans.music.QueueItem;
import indi.etern.musichud.client.audio.NowPlayingInfo;
import indi.etern.musichud.client.services.music.MusicService;
import indi.etern.musichud.client.ui.components.MusicTrackItem;
import indi.etern.musichud.client.ui.components.RouterContainer;
import indi.etern.musichud.client.ui.components.StaggeredLyricScrollView;
import indi.etern.musichud.client.ui.components.UrlImageView;
import indi.etern.musichud.client.ui.components.buttons.ModifyPlaylistTrackModalButton;
import indi.etern.musichud.client.ui.components.buttons.ToggleTrackLikeStateButton;
import indi.etern.musichud.client.ui.components.buttons.VoteSkipButton;
import indi.etern.musichud.client.ui.pages.account.PhoneCodeLoginView;
import indi.etern.musichud.client.ui.pages.account.QRLoginView;
import indi.etern.musichud.client.ui.pages.routes.MusicCollectionDetailView;
import indi.etern.musichud.connection.ConnectionStateMachine;
import indi.etern.musichud.connection.ConnectionStateMachine.ConnectStatus;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/// The pages' jobs on their components, each shown on a plain Modern UI screen and driven by the
/// mouse and keys, against the server stand-in.
class PagesJobsTest {
    private static Minecraft minecraft;
    private static MusicServer server;
    private static Path tone, chime, cover, lyrics;
    private final Context context = ModernUI.getInstance();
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

    @BeforeEach
    @AfterEach
    void closeLeaveAndReset() {
        minecraft.gui.setScreen(null);
        minecraft.leave();
        server.reset();
    }

    @Test
    void lyricsHighlightAndFollowTheLineOfThePlayedPosition() {
        server.addTrack(tone, cover, lyrics, "Steve");
        minecraft.join("Steve");
        runUntil(() -> now.getCurrentlyPlayingMusic() != null);
        StaggeredLyricScrollView view = new StaggeredLyricScrollView(context);
        view.setLyricFollowRatio(0.3f);
        view.switchLyrics(now.getCurrentlyPlayingMusicDetail(), now.getLyricLines());
        UiTestScreen.show(view);
        // "It goes on" starts at 1 s, "Halfway there" at 1.5 s.
        runUntil(() -> now.getPlayedDuration().toMillis() >= 1100);
        runFrames(2);
        assertEquals(List.of("It goes on"), strongLines(view));
        assertTrue(view.getScrollY() > 0, "scrolled to the current line");
    }

    @Test
    void removeButtonOfOwnQueuedTrackTakesItOutOnBothSides() {
        server.addTrack(tone, cover, lyrics, "Steve");
        server.addTrack(chime, cover, lyrics, "Steve");
        minecraft.join("Steve");
        runUntil(() -> music.getMusicQueue().size() == 1);
        QueueItem item = music.getMusicQueue().peek();
        MusicTrackItem row = new MusicTrackItem(context);
        row.bindData(item.musicDetail());
        row.addActionButton("/assets/music_hud/textures/gui/icons/trash_2.png", "Remove",
                v -> music.sendRemoveMusicFromQueue(item));
        UiTestScreen.show(row);
        runFrames(1);
        assertNotNull(shown("chime"));
        click("Remove");
        runUntil(() -> music.getMusicQueue().isEmpty());
    }

    @Test
    void likeAddToPlaylistAndVoteSkipReachTheServerAndToastItsAnswer() {
        server.addTrack(tone, cover, lyrics, "Steve");
        server.addPlaylist("Steve", "Road trip");
        minecraft.join("Steve");
        runUntil(() -> now.getCurrentlyPlayingMusic() != null
                && music.getMusicTrackState(MusicDetail.NONE).currentUsersLikeList() != null);
        MusicDetail track = now.getCurrentlyPlayingMusicDetail();
        ToggleTrackLikeStateButton like = new ToggleTrackLikeStateButton(context);
        ModifyPlaylistTrackModalButton add = new ModifyPlaylistTrackModalButton(context);
        VoteSkipButton vote = new VoteSkipButton(context);
        like.bindMusicList(music.getMusicTrackState(track).currentUsersLikeList());
        add.bindMusicDetail(track);
        LinearLayout bar = new LinearLayout(context);
        for (View button : List.of(like, add, vote)) bar.addView(button, new LinearLayout.LayoutParams(40, 40));
        UiTestScreen.show(bar);
        runFrames(1);

        click("Like");
        runUntil(() -> shown("Liked") != null);
        assertEquals(List.of("tone"), server.playlistTracks("Steve", "Steve's liked tracks"));
        assertNotNull(shown("Unlike"));

        click("Add to a playlist");
        runUntil(() -> shown("Road trip (0)") != null);
        click("Road trip");
        runUntil(() -> shown("Added to the playlist") != null);
        assertEquals(List.of("tone"), server.playlistTracks("Steve", "Road trip"));
        assertNull(shown("Road trip"), "the modal closed");

        click("Vote to skip");
        runUntil(() -> shown("Skipped") != null);
        runUntil(() -> now.getCurrentlyPlayingMusic() == null);
    }

    @Test
    void qrLoginSignsInOnceThePhoneAppConfirms() {
        minecraft.join("Steve");
        runUntil(() -> ConnectionStateMachine.getConnectStatus() == ConnectStatus.CONNECTED);
        UiTestScreen.show(new QRLoginView(context));
        runUntil(() -> shown("Waiting for the scan") != null
                && ((UrlImageView) shown("Sign-in QR code")).getImage() != null);
        assertTrue(server.confirmQrLogin("Steve"));
        runUntil(() -> shown("Signed in") != null);
        assertNotNull(server.accountOf("Steve"));
    }

    @Test
    void phoneLoginShowsTheErrorOfAWrongCodeAndSignsInWithTheSentOne() {
        minecraft.join("Steve");
        runUntil(() -> ConnectionStateMachine.getConnectStatus() == ConnectStatus.CONNECTED);
        UiTestScreen.show(new PhoneCodeLoginView(context));
        runFrames(1);
        click("Phone number");
        type("13800000000");
        click("Send code");
        runUntil(() -> shown("Code sent") != null);
        String sent = server.sentCode("13800000000");
        String wrong = sent.equals("000000") ? "111111" : "000000";
        click("Code from the text message");
        type(wrong);
        click("Sign in");
        runUntil(() -> shown("Wrong code") != null);
        assertNull(server.accountOf("Steve"));

        click(wrong);
        for (int i = 0; i < wrong.length(); i++) minecraft.keyboardHandler.keyPress(259);
        type(sent);
        click("Sign in");
        runUntil(() -> shown("Signed in") != null);
        assertEquals("13800000000", server.accountOf("Steve"));
    }

    @Test
    void collectionPageLoadsItsTracksAndBackReturns() {
        IdlePlaySource source = server.addSource(Album.class, "Tones", "Alex", cover, List.of(tone, chime));
        minecraft.join("Steve");
        runUntil(() -> now.getCurrentlyPlayingMusic() != null);
        RouterContainer router = new RouterContainer(context);
        router.registerPage("home", context -> text("Home page"));
        router.navigateToRoot("home");
        UiTestScreen.show(router);
        router.pushNavigate(new MusicCollectionDetailView(context, source.getMusicCollection()));
        runUntil(() -> shown("2 tracks") != null);
        assertNotNull(shown("chime"));
        click("Back");
        assertEquals(1, router.getChildCount());
        assertNotNull(shown("Home page"));
    }

    /** The texts of the lyric lines drawn at full strength. */
    private static List<String> strongLines(StaggeredLyricScrollView view) {
        ViewGroup content = (ViewGroup) view.getChildAt(0);
        return java.util.stream.IntStream.range(0, content.getChildCount()).mapToObj(content::getChildAt)
                .filter(line -> line.getAlpha() == 1f)
                .map(line -> ((TextView) ((ViewGroup) line).getChildAt(0)).getText().toString()).toList();
    }

    private TextView text(String content) {
        TextView text = new TextView(context);
        text.setText(content);
        return text;
    }

    private static View shown(String text) {
        return UIManager.getInstance().findShownView(text);
    }

    /** As a player clicks: the pointer to the view's centre, press, release. */
    private static void click(String text) {
        View view = shown(text);
        assertNotNull(view, "no shown view with \"" + text + "\"");
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        minecraft.mouseHandler.move(at[0] + view.getWidth() / 2.0, at[1] + view.getHeight() / 2.0);
        minecraft.mouseHandler.press(0);
        minecraft.mouseHandler.release(0);
        runFrames(1);
    }

    private static void type(String text) {
        text.codePoints().forEach(minecraft.keyboardHandler::charTyped);
        runFrames(1);
    }

    private static Path resource(String name) throws Exception {
        return Path.of(PagesJobsTest.class.getResource(name).toURI());
    }

    private static void runUntil(BooleanSupplier done) {
        long end = System.nanoTime() + 5_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) runFrames(1);
        assertTrue(done.getAsBoolean(), "timed out");
    }

    private static void runFrames(int n) {
        for (int i = 0; i < n; i++) {
            minecraft.runFrame();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
