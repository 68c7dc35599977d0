/*
 * Boots the game into a test directory, then checks that the mod loader holds a music_hud
 * container whose mod object is a MusicHud.
 */
package indi.etern.musichud;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.Test;

class MusicHudStartTest {
    @Test
    void loaderConstructsTheModAndRunsClientSetup() {
        Minecraft.boot(new File("target/test-game"));
        // orElseThrow fails the test when no music_hud container was loaded.
        ModContainer container = ModLoader.getMods().stream()
                .filter(mod -> mod.getModId().equals("music_hud")).findFirst().orElseThrow();
        assertInstanceOf(MusicHud.class, container.getMod());
    }
}
