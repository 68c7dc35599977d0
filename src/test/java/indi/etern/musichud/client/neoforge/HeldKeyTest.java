/*
 * Checks that a key registered through IKeyRegistryService runs its action once per physical hold.
 * The test boots the game and registers a mapping on key code 90 with a counter. Press-then-tick
 * pairs then drive the keyboard handler: a second press with no release between must not count
 * again, and only a press after a release counts.
 */
package indi.etern.musichud.client.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.platform.InputConstants;

import indi.etern.musichud.client.interfaces.IKeyRegistryService;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class HeldKeyTest {
    @Test
    void holdingAKeyRunsItsActionOncePerHold() {
        Minecraft minecraft = Minecraft.boot(new File("target/test-game"));
        KeyMapping mapping = new KeyMapping("test.hold", InputConstants.Type.KEYBOARD, 90,
                KeyMapping.Category.register(Identifier.fromNamespaceAndPath("test", "hold")));
        AtomicInteger runs = new AtomicInteger();
        IKeyRegistryService.getInstance().register(mapping, runs::incrementAndGet);

        minecraft.keyboardHandler.keyPress(90);
        minecraft.tick();
        // The keyboard repeats the press while the key stays down.
        minecraft.keyboardHandler.keyPress(90);
        minecraft.tick();
        // Two presses, each followed by a tick, with no release between them still give one run.
        assertEquals(1, runs.get());

        minecraft.keyboardHandler.keyRelease(90);
        minecraft.tick();
        minecraft.keyboardHandler.keyPress(90);
        minecraft.tick();
        // The release and the later press make a new hold, so the count goes to two.
        assertEquals(2, runs.get());
    }
}
