// The example host: plays the game's part for a player. It boots the game stand-in, which has
// the stand-in loader construct the mod, then reads commands one a line from a file or standard
// input and prints what a player would see.
package example;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import example.server.MusicServer;

import icyllis.modernui.mc.MuiScreen;
import icyllis.modernui.mc.UIManager;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;
import icyllis.modernui.widget.TextView;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.ui.hud.scene.HudScene;
import indi.etern.musichud.interfaces.ClientConfig;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

public final class ExampleHost {
    private static final boolean WITHOUT_MODERN_UI = Boolean.getBoolean("example.withoutModernUi");

    private ExampleHost() {
    }

    public static void main(String[] args) throws Throwable {
        // -Dexample.withoutModernUi=true: the game as a player without Modern UI has it. Started
        // from the class path, the host runs itself again through a loader refusing its classes.
        if (WITHOUT_MODERN_UI && ExampleHost.class.getClassLoader() == ClassLoader.getSystemClassLoader()) {
            NoModernUiClassLoader.runMain(ExampleHost.class, args);
            return;
        }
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
            case "screen" -> screen(minecraft);
            case "click" -> click(minecraft, rest.strip());
            case "scroll" -> scroll(minecraft, rest.strip());
            case "hover" -> hover(minecraft, rest.strip());
            case "type" -> type(minecraft, rest);
            case "backspace" -> {
                int n = rest.isBlank() ? 1 : Integer.parseInt(rest.strip());
                for (int i = 0; i < n; i++) {
                    minecraft.keyboardHandler.keyPress(259);
                    minecraft.keyboardHandler.keyRelease(259);
                }
                minecraft.runFrame();
                System.out.println("pressed Backspace " + n + " time(s)");
            }
            case "enter" -> {
                minecraft.keyboardHandler.keyPress(257);
                minecraft.keyboardHandler.keyRelease(257);
                minecraft.runFrame();
                System.out.println("pressed Enter");
            }
            // As the player reads the text message on the phone and types its code.
            case "type-code" -> {
                String code = MusicServer.getInstance().sentCode(rest.strip());
                if (code == null) System.out.println("no code was sent to " + rest.strip());
                else type(minecraft, code);
            }
            case "back" -> back(minecraft);
            case "config-screen" -> configScreen(minecraft, rest.isBlank() ? "music_hud" : rest.strip());
            case "config" -> config(minecraft, rest.strip());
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

    /**
     * Presses the mapping as a player would (down and one click), ticks, releases, ticks, waits
     * until the work the key handed to MusicHud.EXECUTOR has run (a save, say, that a next command
     * reads), draws. While the key is down and up the pool's core size is raised, so each task it
     * is given starts a worker of its own rather than going to an idle one: the key's work is the
     * first task of the workers started meanwhile, done once they ask the pool for the next.
     */
    private static void key(Minecraft minecraft, String name) {
        KeyMapping mapping = KeyMapping.get(name);
        if (mapping == null) {
            System.out.println("no key mapping " + name);
            return;
        }
        ThreadPoolExecutor pool = (ThreadPoolExecutor) MusicHud.EXECUTOR;
        Set<Thread> before = workers();
        int core = pool.getCorePoolSize();
        pool.setCorePoolSize(Integer.MAX_VALUE);
        mapping.setDown(true);
        mapping.click();
        minecraft.tick();
        mapping.setDown(false);
        minecraft.tick();
        pool.setCorePoolSize(core);
        for (Thread worker : workers()) {
            while (!before.contains(worker) && worker.isAlive()
                    && Arrays.stream(worker.getStackTrace()).noneMatch(f -> f.getMethodName().equals("getTask"))) {
                sleepMillis(1);
            }
        }
        minecraft.runFrame();
        System.out.println("pressed " + mapping);
    }

    /** The live worker threads of MusicHud.EXECUTOR. */
    private static Set<Thread> workers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("MHWorker-")).collect(Collectors.toSet());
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

    /** The open screen: its class and title, then a Modern UI screen's view tree, else what it drew last frame. */
    private static void screen(Minecraft minecraft) {
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            System.out.println("(no screen open)");
            return;
        }
        System.out.println(screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
        if (!WITHOUT_MODERN_UI && screen instanceof MuiScreen mui && UIManager.getInstance().getScreen() == mui) {
            UIManager.getInstance().describeTree().forEach(line -> System.out.println("  " + line));
        } else {
            minecraft.lastScreenFrame().forEach(line -> System.out.println("  " + line));
        }
    }

    /**
     * The first shown view of the open Modern UI screen with the text, after saying why not.
     * `TEXT beside LABEL` looks in the row of the view showing the label (its parent), as for the
     * On of one settings row among many.
     */
    private static View findView(String text) {
        if (WITHOUT_MODERN_UI || UIManager.getInstance().getScreen() == null) {
            System.out.println("no Modern UI screen open");
            return null;
        }
        int beside = text.indexOf(" beside ");
        View label = beside < 0 ? null : UIManager.getInstance().findShownView(text.substring(beside + 8));
        View view = beside < 0 ? UIManager.getInstance().findShownView(text)
                : label == null ? null : findIn((View) label.getParent(), text.substring(0, beside));
        if (view == null) System.out.println("no shown view with text \"" + text + "\"");
        return view;
    }

    /** The first shown view in the tree with the text, or of the class so named. */
    private static View findIn(View view, String text) {
        if (!view.isShown()) return null;
        if (UIManager.textOf(view).contains(text) || view.getClass().getSimpleName().equals(text)) return view;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findIn(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Moves the mouse to the view's centre (window pixels); on a text holding the words among
     * others, to the middle of the words, where a link in the text (an artist, an album) lies.
     */
    private static boolean pointAt(Minecraft minecraft, View view, String words) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        double x = view.getWidth() / 2.0;
        String text = view instanceof TextView tv ? tv.getText().toString() : "";
        int at = text.indexOf(words);
        if (at >= 0 && words.length() < text.length()) {
            int middle = at + words.length() / 2;
            for (int px = 0; px < view.getWidth(); px++) {
                if (((TextView) view).getOffsetForPosition(px, view.getHeight() / 2f) >= middle) {
                    x = px;
                    break;
                }
            }
        }
        minecraft.mouseHandler.move(loc[0] + x, loc[1] + view.getHeight() / 2.0);
        return true;
    }

    private static String describe(View view, Minecraft minecraft) {
        return view.getClass().getSimpleName() + " \"" + UIManager.textOf(view) + "\" at ("
                + (int) minecraft.mouseHandler.xpos() + ", " + (int) minecraft.mouseHandler.ypos() + ")";
    }

    private static void click(Minecraft minecraft, String text) {
        View view = findView(text);
        if (view == null) return;
        pointAt(minecraft, view, text);
        String what = describe(view, minecraft);
        minecraft.mouseHandler.press(0);
        minecraft.mouseHandler.release(0);
        minecraft.runFrame();
        System.out.println("clicked " + what);
    }

    /** The pointer rests over the view (hover tooltips and panels open after their delay). */
    private static void hover(Minecraft minecraft, String text) {
        View view = findView(text);
        if (view == null) return;
        pointAt(minecraft, view, text);
        minecraft.runFrame();
        System.out.println("pointer over " + describe(view, minecraft));
    }

    /** scroll <text> <amount>: wheel notches over the view, positive scrolls up. */
    private static void scroll(Minecraft minecraft, String args) {
        int split = args.lastIndexOf(' ');
        if (split < 0) {
            System.out.println("usage: scroll <text> <amount>");
            return;
        }
        View view = findView(args.substring(0, split).strip());
        if (view == null) return;
        double amount = Double.parseDouble(args.substring(split + 1));
        pointAt(minecraft, view, args.substring(0, split).strip());
        minecraft.mouseHandler.scroll(0, amount);
        minecraft.runFrame();
        System.out.println("scrolled " + amount + " over " + describe(view, minecraft));
    }

    private static void type(Minecraft minecraft, String text) {
        text.codePoints().forEach(minecraft.keyboardHandler::charTyped);
        minecraft.runFrame();
        System.out.println("typed \"" + text + "\"");
    }

    private static void back(Minecraft minecraft) {
        minecraft.keyboardHandler.keyPress(256);
        minecraft.keyboardHandler.keyRelease(256);
        minecraft.runFrame();
        Screen screen = minecraft.gui.screen();
        System.out.println("pressed Escape; open screen: " + (screen == null ? "none" : screen.getClass().getSimpleName()));
    }

    /** What the mods list's Config button does: opens the screen the mod's factory makes, over the open one. */
    private static void configScreen(Minecraft minecraft, String modId) {
        ModContainer mod = ModLoader.getMods().stream().filter(m -> m.getModId().equals(modId)).findFirst().orElse(null);
        var factory = mod == null ? null : mod.getCustomExtension(IConfigScreenFactory.class).orElse(null);
        if (factory == null) {
            System.out.println(modId + " has no config screen");
            return;
        }
        minecraft.gui.setScreen(factory.createScreen(mod, minecraft.gui.screen()));
        minecraft.runFrame();
        System.out.println("opened " + minecraft.gui.screen().getClass().getSimpleName() + " from " + modId + "'s config screen factory");
    }

    /**
     * config <key> <value>: sets a ClientConfig value through its setter, saves, and has the HUD
     * take its settings again, as a settings screen would; then draws a frame.
     */
    private static void config(Minecraft minecraft, String args) {
        if (args.isBlank()) {
            MusicCommands.run(minecraft, "config", "");
            return;
        }
        String[] keyValue = args.split("\\s+", 2);
        if (keyValue.length < 2) {
            System.out.println("usage: config [<key> <value>]");
            return;
        }
        String setter = "set" + Character.toUpperCase(keyValue[0].charAt(0)) + keyValue[0].substring(1);
        ClientConfig config = ClientConfig.getInstance();
        for (Method method : ClientConfig.class.getMethods()) {
            if (!method.getName().equals(setter) || method.getParameterCount() != 1) continue;
            try {
                method.invoke(config, parse(method.getParameterTypes()[0], keyValue[1]));
            } catch (ReflectiveOperationException | IllegalArgumentException e) {
                System.out.println("cannot set " + keyValue[0] + " to " + keyValue[1] + ": " + e);
                return;
            }
            config.save();
            HudScene.getInstance().updateLayoutFromConfig();
            HudScene.getInstance().refreshStyle();
            minecraft.runFrame();
            System.out.println(keyValue[0] + " = " + keyValue[1]);
            return;
        }
        System.out.println("no config value " + keyValue[0]);
    }

    private static Object parse(Class<?> type, String value) {
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(value);
        if (type == int.class) return Integer.parseInt(value);
        if (type == float.class) return Float.parseFloat(value);
        if (type == double.class) return Double.parseDouble(value);
        return value;
    }

    private static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
