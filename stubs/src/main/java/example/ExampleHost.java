// The example host: plays the game's part for a player. It boots the game stand-in, which has
// the stand-in loader construct the mod, then reads commands one a line from a file or standard
// input and prints what a player would see.
package example;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class ExampleHost {
    private ExampleHost() {
    }

    public static void main(String[] args) throws IOException {
        Minecraft minecraft = Minecraft.boot(new File(System.getProperty("example.gameDir", "run")));
        System.out.println("Game started; mods loaded.");
        try (BufferedReader in = args.length > 0
                ? new BufferedReader(new FileReader(args[0]))
                : new BufferedReader(new InputStreamReader(System.in))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                if (!run(minecraft, line)) break;
            }
        }
        System.exit(0);
    }

    /** Runs one command; false ends the session. */
    static boolean run(Minecraft minecraft, String line) {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "frames" -> {
                int n = Integer.parseInt(rest.strip());
                for (int i = 0; i < n; i++) minecraft.runFrame();
                System.out.println("ran " + n + " frames (" + minecraft.getFrameCount() + " in all)");
            }
            case "key" -> key(minecraft, rest.strip());
            case "hud" -> hud(minecraft);
            case "wait" -> {
                long end = System.nanoTime() + Long.parseLong(rest.strip()) * 1_000_000L;
                long frames = minecraft.getFrameCount();
                while (System.nanoTime() < end) {
                    minecraft.runFrame();
                    sleepMillis(16);
                }
                System.out.println("ran " + (minecraft.getFrameCount() - frames) + " frames");
            }
            case "quit" -> {
                minecraft.stop();
                return false;
            }
            default -> {
                if (!MusicCommands.run(minecraft, words[0], rest)) System.out.println("unknown command: " + words[0]);
            }
        }
        return true;
    }

    /** Presses the mapping as a player would (down and one click), ticks, releases, ticks, draws. */
    private static void key(Minecraft minecraft, String name) {
        KeyMapping mapping = KeyMapping.get(name);
        if (mapping == null) {
            System.out.println("no key mapping " + name);
            return;
        }
        mapping.setDown(true);
        mapping.click();
        minecraft.tick();
        mapping.setDown(false);
        minecraft.tick();
        minecraft.runFrame();
        System.out.println("pressed " + mapping);
    }

    /** What the last frame's GUI layers and screen drew, one line per item. */
    private static void hud(Minecraft minecraft) {
        GuiGraphicsExtractor frame = minecraft.lastFrame();
        if (frame == null || frame.recorded().isEmpty()) {
            System.out.println("(nothing drawn)");
            return;
        }
        frame.recorded().forEach(line -> System.out.println("  " + line));
    }

    private static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
