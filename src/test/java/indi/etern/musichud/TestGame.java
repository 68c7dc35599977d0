/*
 * Static helpers shared by the job tests. Each one gets the game from boot, feeds it key or mouse
 * input, and runs ticks or frames so that the effect shows. frameDraws and runUntil let tests
 * observe drawing and wait on a condition.
 */
package indi.etern.musichud;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.renderpearl.api.commands.RenderPass;

import icyllis.modernui.view.View;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/// Drives the game stand-in as a player would, for the job tests.
public final class TestGame {
    private TestGame() {
    }

    public static Minecraft boot() {
        return Minecraft.boot(new File("target/test-game"));
    }

    /** A file of src/test/resources, such as the sample tracks the server stand-in serves. */
    public static Path resource(String name) {
        try {
            // getResource returns null for a missing resource, so a wrong name fails with a
            // NullPointerException here.
            return Path.of(TestGame.class.getResource(name).toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Down with one click, a tick, up, a tick, a frame: the example host's `key`. */
    public static void pressKey(String name) {
        Minecraft minecraft = boot();
        KeyMapping mapping = KeyMapping.get(name);
        mapping.setDown(true);
        // click() records the press on the mapping; a tick runs with the key down and another
        // after release, before the frame is drawn.
        mapping.click();
        minecraft.tick();
        mapping.setDown(false);
        minecraft.tick();
        minecraft.runFrame();
    }

    /** Presses and releases the left button over the view's centre. */
    public static void click(View view) {
        Minecraft minecraft = boot();
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        // Aims at the centre: the view's screen position plus half its size, so a view at (100,
        // 40) sized 80 by 20 puts the pointer at (140, 50).
        minecraft.mouseHandler.move(loc[0] + view.getWidth() / 2.0, loc[1] + view.getHeight() / 2.0);
        minecraft.mouseHandler.press(0);
        minecraft.mouseHandler.release(0);
        minecraft.runFrame();
    }

    public static void frames(int n) {
        for (int i = 0; i < n; i++) boot().runFrame();
    }

    /** Runs one frame; the pipelines the stand-in device drew with in it, in order. */
    public static List<String> frameDraws() {
        long before = RenderPass.drawCount() + RenderPass.indexedDrawCount();
        boot().runFrame();
        // Counts both kinds of draw made during this one frame.
        int drawn = (int) (RenderPass.drawCount() + RenderPass.indexedDrawCount() - before);
        List<String> log = RenderPass.drawLog();
        // Keeps the last `drawn` entries, capped at the log's size: with 10 entries and 3 draws
        // this is subList(7, 10).
        return log.subList(log.size() - Math.min(drawn, log.size()), log.size());
    }

    /** Runs frames (a few ms apart, so animations advance) until done, at most 5 s. */
    public static void runUntil(BooleanSupplier done) {
        long end = System.nanoTime() + 5_000_000_000L;
        while (!done.getAsBoolean()) {
            // Checked before each frame, so a condition that is never met fails the test after 5 s
            // instead of hanging.
            assertTrue(System.nanoTime() < end, "timed out");
            frames(1);
            try {
                Thread.sleep(4);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which catching the exception clears.
                Thread.currentThread().interrupt();
            }
        }
    }
}
