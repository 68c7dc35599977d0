package indi.etern.musichud.client.ui.screen;

import static indi.etern.musichud.TestGame.click;
import static indi.etern.musichud.TestGame.frames;
import static indi.etern.musichud.TestGame.pressKey;
import static indi.etern.musichud.TestGame.runUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import icyllis.modernui.mc.UIManager;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;

import indi.etern.musichud.TestGame;
import indi.etern.musichud.client.ui.ClientScreens;
import indi.etern.musichud.client.ui.components.SegmentedBar;
import indi.etern.musichud.client.ui.pages.HomeView;
import indi.etern.musichud.client.ui.pages.SettingsView;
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
    private final Minecraft minecraft = TestGame.boot();
    private final ClientConfig config = ClientConfig.getInstance();

    @AfterEach
    void closeScreen() {
        minecraft.gui.setScreen(null);
        frames(1);
    }

    private static View page() {
        return MainFragment.getInstance().getRouterContainer().getChildAt(0);
    }

    @Test
    void openMainKeyOpensTheHomePage() {
        pressKey("music_hud.open_main");
        assertInstanceOf(MusicHudScreen.class, minecraft.gui.screen());
        assertEquals(MainFragment.getInstance(), UIManager.getInstance().getScreen().getFragment());
        assertInstanceOf(HomeView.class, page());
        assertTrue(MusicHudScreen.isHudOccluded());
        minecraft.gui.setScreen(null);
        assertFalse(MusicHudScreen.isHudOccluded());
    }

    @Test
    void configScreenFactoryOpensTheSettingsPage() {
        ModContainer mod = ModLoader.getMods().stream()
                .filter(m -> m.getModId().equals("music_hud")).findFirst().orElseThrow();
        var factory = mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        minecraft.gui.setScreen(factory.createScreen(mod, null));
        frames(1);
        assertInstanceOf(MusicHudScreen.class, minecraft.gui.screen());
        assertInstanceOf(SettingsView.class, page());
    }

    @Test
    void clickingATabShowsItsPageWithTheIndicatorUnderIt() {
        pressKey("music_hud.open_main");
        frames(1);
        View tab = UIManager.getInstance().findShownView("Settings");
        click(tab);
        assertInstanceOf(SettingsView.class, page());

        SegmentedBar bar = (SegmentedBar) tab.getParent().getParent();
        View indicator = bar.getChildAt(1);
        float centred = tab.getX() + (tab.getWidth() - indicator.getWidth()) / 2f;
        runUntil(() -> Math.abs(indicator.getTranslationX() - centred) < 0.5f);
        assertEquals(2, bar.getSelectedIndex());
    }

    @Test
    void volumeKeysShowAToast() {
        config.forceSetSoundVolume(50);
        pressKey("music_hud.increase_volume");
        // In game, the toast is the overlay message above the hotbar.
        runUntil(() -> minecraft.lastFrame().recorded().stream().anyMatch(line -> line.contains("Volume 60%")));

        pressKey("music_hud.open_main");
        pressKey("music_hud.decrease_volume");
        // Over the main screen, it is a view in the screen's window.
        runUntil(() -> UIManager.getInstance().describeTree().stream().anyMatch(line -> line.contains("Volume 50%")));
        config.forceSetSoundVolume(100);
        config.save();
    }

    @Test
    void aSettingsRowChangesItsValueAndSavesIt() throws Exception {
        minecraft.gui.setScreen(ClientScreens.configScreen(null));
        frames(2);
        // The row: label, slider host holding the Off/On bar, hidden input.
        View label = UIManager.getInstance().findShownView("Scrolling long texts");
        ViewGroup host = (ViewGroup) ((ViewGroup) label.getParent()).getChildAt(1);
        ViewGroup buttons = (ViewGroup) ((ViewGroup) host.getChildAt(0)).getChildAt(0);
        try {
            click(buttons.getChildAt(0));
            assertFalse(config.getEnableMarqueeText());
            Path file = minecraft.gameDirectory.toPath().resolve("config/music_hud-client.json");
            assertTrue(Files.readString(file).contains("\"enableMarqueeText\": false"));
        } finally {
            config.setEnableMarqueeText(true);
            config.save();
        }
    }
}
