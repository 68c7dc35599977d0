/*
 * Checks that the game and the music HUD still work when every Modern UI class is refused. The
 * tagged test hands Jobs to NoModernUiClassLoader.runMain, and Jobs.main then plays a track, opens
 * the main key's screen, closes it, and checks the mods list.
 */
package indi.etern.musichud.client.ui.screen;

import static indi.etern.musichud.TestGame.frames;
import static indi.etern.musichud.TestGame.pressKey;
import static indi.etern.musichud.TestGame.resource;
import static indi.etern.musichud.TestGame.runUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.NoModernUiClassLoader;
import example.server.MusicServer;

import indi.etern.musichud.TestGame;
import indi.etern.musichud.client.audio.StreamAudioPlayer;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/// Runs in its own JVM (see pom.xml), the game and the mod loaded as the example host loads them
/// with -Dexample.withoutModernUi=true: through a class loader that refuses every `icyllis.` class.
@Tag("modern-ui-missing")
class ModernUiMissingTest {
    @Test
    void theGameRunsWithoutModernUi() throws Throwable {
        NoModernUiClassLoader.runMain(Jobs.class, new String[0]);
    }

    /** The jobs as a player without Modern UI does them. */
    public static final class Jobs {
        public static void main(String[] args) throws Exception {
            Minecraft minecraft = TestGame.boot();
            frames(3);
            // Boot runs no frames of its own: after three frames the count is exactly 3.
            assertEquals(3, minecraft.getFrameCount());

            MusicServer.getInstance().addTrack(resource("/tone.mp3"), resource("/cover.png"),
                    resource("/tone.lrc"), "Steve");
            minecraft.join("Steve");
            // Both the player's status and the frame's recorded text must show the track, so audio
            // plays and the HUD draws without Modern UI.
            runUntil(() -> StreamAudioPlayer.getInstance().getStatus() == StreamAudioPlayer.Status.PLAYING
                    && minecraft.lastFrame().recorded().stream().anyMatch(l -> l.contains("\"tone\"")));

            pressKey("music_hud.open_main");
            // Without Modern UI, the open key gives ModernUiRequiredScreen rather than the main
            // screen; a press and release of key 256, then one frame, close it.
            assertInstanceOf(ModernUiRequiredScreen.class, minecraft.gui.screen());
            minecraft.keyboardHandler.keyPress(256);
            minecraft.keyboardHandler.keyRelease(256);
            minecraft.runFrame();
            assertNull(minecraft.gui.screen());

            // Nor does the mods list offer a config screen that would need Modern UI.
            assertTrue(ModLoader.getMods().stream().filter(m -> m.getModId().equals("music_hud")).findFirst()
                    .orElseThrow().getCustomExtension(IConfigScreenFactory.class).isEmpty());
        }
    }
}
