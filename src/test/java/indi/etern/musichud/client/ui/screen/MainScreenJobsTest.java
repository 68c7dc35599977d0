/*
 * Drives the music HUD's main screen as a player would: pressing bound keys, opening the mod's
 * config screen factory, clicking views found by their shown text and typing into settings fields.
 * Each check then reads the open screen, the page in MainFragment's router container, the stored
 * ClientConfig, the connection state, or the text that the frame and the UI tree record.
 * ClientConfig is one shared instance whose file outlives a test, so each test that changes a
 * setting sets it back and saves it. The after-each hook closes the screen, leaves any world and
 * resets the music server before the next test.
 */
package indi.etern.musichud.client.ui.screen;

import static indi.etern.musichud.TestGame.click;
import static indi.etern.musichud.TestGame.frames;
import static indi.etern.musichud.TestGame.pressKey;
import static indi.etern.musichud.TestGame.resource;
import static indi.etern.musichud.TestGame.runUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.server.MusicServer;

import icyllis.modernui.mc.UIManager;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;
import icyllis.modernui.widget.TextView;

import indi.etern.musichud.TestGame;
import indi.etern.musichud.client.audio.NowPlayingInfo;
import indi.etern.musichud.client.ui.ClientScreens;
import indi.etern.musichud.client.ui.components.SegmentedBar;
import indi.etern.musichud.client.ui.pages.HomeView;
import indi.etern.musichud.client.ui.pages.SettingsView;
import indi.etern.musichud.connection.ConnectionStateMachine;
import indi.etern.musichud.connection.ConnectionStateMachine.ConnectStatus;
import indi.etern.musichud.interfaces.ClientConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/// The main screen's jobs through the game stand-in: keys, the loader's config screen factory,
/// clicks on the hosted view tree.
class MainScreenJobsTest {
    /**
     * JUnit makes a new test instance for every method by default, so TestGame.boot is called
     * before each test.
     */
    private final Minecraft minecraft = TestGame.boot();
    private final ClientConfig config = ClientConfig.getInstance();

    /**
     * The screen is closed and a frame runs while any world is still joined; then the world is
     * left and the music server reset, so tracks added by joinWhileATrackPlays don't reach the
     * next test.
     */
    @AfterEach
    void closeScreenAndLeave() {
        minecraft.gui.setScreen(null);
        frames(1);
        minecraft.leave();
        MusicServer.getInstance().reset();
    }

    /**
     * The tests read the shown page as the router container's first child, whatever the last
     * navigation showed.
     */
    private static View page() {
        return MainFragment.getInstance().getRouterContainer().getChildAt(0);
    }

    @Test
    void openMainKeyOpensTheHomePage() {
        pressKey("music_hud.open_main");
        assertInstanceOf(MusicHudScreen.class, minecraft.gui.screen());
        assertEquals(MainFragment.getInstance(), UIManager.getInstance().getScreen().getFragment());
        assertInstanceOf(HomeView.class, page());
        // The HUD is occluded while this screen is open, and closing it clears that at once,
        // before any frame runs.
        assertTrue(MusicHudScreen.isHudOccluded());
        minecraft.gui.setScreen(null);
        assertFalse(MusicHudScreen.isHudOccluded());
    }

    @Test
    void configScreenFactoryOpensTheSettingsPage() {
        // The factory is found as the mods list would find it, by the mod id music_hud;
        // orElseThrow fails the test if the mod or its extension is absent.
        ModContainer mod = ModLoader.getMods().stream()
                .filter(m -> m.getModId().equals("music_hud")).findFirst().orElseThrow();
        var factory = mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        // A null parent screen is passed, and one frame runs before the page is read.
        minecraft.gui.setScreen(factory.createScreen(mod, null));
        frames(1);
        assertInstanceOf(MusicHudScreen.class, minecraft.gui.screen());
        assertInstanceOf(SettingsView.class, page());
    }

    @Test
    void clickingATabShowsItsPageWithTheIndicatorUnderIt() {
        pressKey("music_hud.open_main");
        frames(1);
        // The tab is found by its shown text after one frame of the open screen.
        View tab = UIManager.getInstance().findShownView("Settings");
        click(tab);
        assertInstanceOf(SettingsView.class, page());

        // The tab sits two levels under the SegmentedBar, whose second child is the sliding
        // indicator.
        SegmentedBar bar = (SegmentedBar) tab.getParent().getParent();
        View indicator = bar.getChildAt(1);
        // The indicator is centred under the tab: for a tab at x 100, 80 wide, and an indicator 40
        // wide, the target is 100 + (80 - 40) / 2 = 120. runUntil waits for the animation to come
        // within half a pixel, and Settings is segment index 2.
        float centred = tab.getX() + (tab.getWidth() - indicator.getWidth()) / 2f;
        runUntil(() -> Math.abs(indicator.getTranslationX() - centred) < 0.5f);
        assertEquals(2, bar.getSelectedIndex());
    }

    @Test
    void volumeKeysShowAToast() {
        // With a volume step of 10, the value the field test sets back, one increase takes 50 to
        // 60 and the later decrease takes it back to 50.
        config.forceSetSoundVolume(50);
        pressKey("music_hud.increase_volume");
        // In game, the toast is the overlay message above the hotbar.
        runUntil(() -> minecraft.lastFrame().recorded().stream().anyMatch(line -> line.contains("Volume 60%")));

        pressKey("music_hud.open_main");
        pressKey("music_hud.decrease_volume");
        // Over the main screen, it is a view in the screen's window.
        runUntil(() -> UIManager.getInstance().describeTree().stream().anyMatch(line -> line.contains("Volume 50%")));
        // Set back to full volume and saved, so the stored file starts later tests at 100.
        config.forceSetSoundVolume(100);
        config.save();
    }

    @Test
    void aSettingsRowChangesItsValueAndSavesIt() throws Exception {
        // The settings page opens directly with a null parent, and two frames run before rows are
        // looked up by label.
        minecraft.gui.setScreen(ClientScreens.configScreen(null));
        frames(2);
        try {
            click(switchOf("Scrolling long texts", "Off"));
            assertFalse(config.getEnableMarqueeText());
            // Clicking Off changes the live config and writes the file at once: the JSON under the
            // game directory already holds the new value when it is read.
            Path file = minecraft.gameDirectory.toPath().resolve("config/music_hud-client.json");
            assertTrue(Files.readString(file).contains("\"enableMarqueeText\": false"));
        } finally {
            // Set back on and saved whether or not the checks passed, since the stored file
            // outlives this test.
            config.setEnableMarqueeText(true);
            config.save();
        }
    }

    @Test
    void musicHudRowOffDisconnectsAndOnAgainConnectsInAWorld() {
        joinWhileATrackPlays();
        try {
            // Inside a world, Music HUD off ends the connection and clears the playing track; on
            // again reconnects and the server's track plays again, each waited for with runUntil.
            click(switchOf("Music HUD", "Off"));
            runUntil(() -> ConnectionStateMachine.getConnectStatus() == ConnectStatus.DISCONNECTED);
            assertNull(NowPlayingInfo.getInstance().getCurrentlyPlayingMusic());
            click(switchOf("Music HUD", "On"));
            runUntil(() -> ConnectionStateMachine.getConnectStatus() == ConnectStatus.CONNECTED
                    && NowPlayingInfo.getInstance().getCurrentlyPlayingMusic() != null);
        } finally {
            config.setEnable(true);
            config.save();
        }
    }

    @Test
    void isolatedModeRowOnDisconnectsAtOnceInAWorld() {
        joinWhileATrackPlays();
        try {
            click(switchOf("Isolated mode", "On"));
            runUntil(() -> ConnectionStateMachine.getConnectStatus() == ConnectStatus.DISCONNECTED);
        } finally {
            config.setEnableIsolatedMode(false);
            config.save();
        }
    }

    @Test
    void aSettingsFieldShowsTheStoredValueOnceEnterIsPressedOrItIsLeft() {
        minecraft.gui.setScreen(ClientScreens.configScreen(null));
        frames(2);
        TextView step = field("Volume step");
        try {
            click(step);
            minecraft.keyboardHandler.keyPress(259);
            minecraft.keyboardHandler.keyPress(259);
            "500".chars().forEach(minecraft.keyboardHandler::charTyped);
            // Stored clamped to the row's range, shown as typed until Enter.
            assertEquals(25, config.getSoundVolumeInterval());
            // Typing 500 stores the clamped 25 right away, but only Enter rewrites the text to the
            // stored value.
            assertEquals("500", step.getText().toString());
            minecraft.keyboardHandler.keyPress(257);
            assertEquals("25", step.getText().toString());
            // No number: ignored, and shown once the field is left for another.
            minecraft.keyboardHandler.charTyped('x');
            click(field("Panel opacity"));
            assertEquals("25", step.getText().toString());
        } finally {
            // 10 is the step that the volume test's 50 to 60 arithmetic relies on.
            config.setSoundVolumeInterval(10);
            config.save();
        }
    }

    /** A track plays in a world, and the settings page is open. */
    private void joinWhileATrackPlays() {
        // Serves one track for the player Steve, joins as Steve and waits until playback has set
        // the now-playing track. It then opens the settings page with two frames, so switchOf and
        // field can find the rows.
        MusicServer.getInstance().addTrack(resource("/tone.mp3"), resource("/cover.png"), resource("/tone.lrc"), "Steve");
        minecraft.join("Steve");
        runUntil(() -> NowPlayingInfo.getInstance().getCurrentlyPlayingMusic() != null);
        minecraft.gui.setScreen(ClientScreens.configScreen(null));
        frames(2);
    }

    /** A settings row's button: the row holds the label, the slider host with the bar, the input. */
    private static View switchOf(String label, String button) {
        // The label's parent is the row. Its child 1 is the slider host, whose first child is the
        // bar, whose first child in turn holds the buttons. "Off" picks button 0, and any other
        // text picks button 1.
        ViewGroup row = (ViewGroup) UIManager.getInstance().findShownView(label).getParent();
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) row.getChildAt(1)).getChildAt(0)).getChildAt(0);
        return buttons.getChildAt(button.equals("Off") ? 0 : 1);
    }

    private static TextView field(String label) {
        // The row's third child, index 2, is its input, cast to TextView.
        return (TextView) ((ViewGroup) UIManager.getInstance().findShownView(label).getParent()).getChildAt(2);
    }
}
