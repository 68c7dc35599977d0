// Stand-in for the game client: boots the loader and runs frames when the example host asks.
package net.minecraft.client;

import java.io.File;

import net.neoforged.fml.ModLoader;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

public class Minecraft {
    private static Minecraft instance;
    public final File gameDirectory;
    private long frameCount;

    private Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Starts the game: constructs the mods, then posts client setup, as the game's start does. */
    public static synchronized Minecraft boot(File gameDirectory) {
        if (instance != null) return instance;
        instance = new Minecraft(gameDirectory);
        ModLoader.loadMods();
        ModLoader.postModEvent(new FMLClientSetupEvent());
        return instance;
    }

    public void runFrame() {
        frameCount++;
    }

    public long getFrameCount() {
        return frameCount;
    }
}
