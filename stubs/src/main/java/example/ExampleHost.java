// The example host: plays the game's part for a player. It boots the game stand-in, which has
// the stand-in loader construct the mod, then reads commands one a line from a file or standard
// input and prints what a player would see.
package example;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.minecraft.client.Minecraft;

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
            case "quit" -> {
                return false;
            }
            default -> System.out.println("unknown command: " + words[0]);
        }
        return true;
    }
}
