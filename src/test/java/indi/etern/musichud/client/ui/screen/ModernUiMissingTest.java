package indi.etern.musichud.client.ui.screen;

import static indi.etern.musichud.TestGame.pressKey;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import indi.etern.musichud.TestGame;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/// Runs in its own JVM with -Dmusic_hud.debug.forceModernUiMissing=true (see pom.xml).
@Tag("modern-ui-missing")
class ModernUiMissingTest {
    @Test
    void openMainKeyShowsTheModernUiRequiredScreen() {
        Minecraft minecraft = TestGame.boot();
        pressKey("music_hud.open_main");
        assertInstanceOf(ModernUiRequiredScreen.class, minecraft.gui.screen());
        // Nor does the mods list offer a config screen that would need Modern UI.
        assertTrue(ModLoader.getMods().stream().filter(m -> m.getModId().equals("music_hud")).findFirst()
                .orElseThrow().getCustomExtension(IConfigScreenFactory.class).isEmpty());
    }
}
