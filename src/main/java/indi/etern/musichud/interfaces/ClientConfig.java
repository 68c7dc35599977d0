/*
 * Holds every client setting in one lazily created singleton. getInstance reads the JSON file
 * under the game directory on its first call, callers change fields through the Lombok setters,
 * and save writes the whole object back with the same pretty-printing Gson. A missing or
 * unreadable file yields the field defaults below, and nothing is written until save is called.
 */
package indi.etern.musichud.interfaces;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import indi.etern.musichud.MusicHud;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.Logger;

/// The client's settings. They live in `config/music_hud-client.json` in the game directory, are
/// read back on first use and written by [#save()].
///
/// Switches are boxed so Lombok names their getters `getX`, as the callers read them; numbers are
/// primitive, since callers cast them to float.
@Getter
@Setter
public class ClientConfig {
    private static final Logger LOGGER = MusicHud.getLogger(ClientConfig.class);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully loaded object to
     * threads that skip the synchronized block.
     */
    private static volatile ClientConfig instance;

    private Boolean enable = true;
    private Boolean enableIsolatedMode = false;
    private Boolean enableHud = true;
    private Boolean enableMarqueeText = true;
    private Boolean muted = false;
    private int soundVolume = 100;
    private int soundVolumeInterval = 10;
    private double panelOpacity = 0.6;
    private double panelBrightness = 0.25;

    private float hudOffsetX = 8f;
    private float hudOffsetY = 8f;
    private float hudWidth = 200f;
    private float hudHeight = 52f;
    private float hudCornerRadius = 12f;
    /** Names of HorizontalAlign and VerticalAlign constants. */
    private String hudHorizontalPosition = "LEFT";
    private String hudVerticalPosition = "TOP";
    private Boolean showHudLayoutBoxes = false;

    private double guiBackgroundFluidOpacity = 1.0;
    private double hudBackgroundFluidOpacity = 0.85;
    private int guiBackgroundBlurRadius = 24;
    private int hudBackgroundBlurRadius = 16;
    private double guiBackgroundSamplingBlackOverlay = 0.25;
    private double hudBackgroundSamplingBlackOverlay = 0.35;

    private Boolean forceGL32Path = false;
    private Boolean forceRgba8Fallback = false;
    private Boolean debugLogRenderStats = false;

    /**
     * Loads the file on first use, so it needs the game directory: before the game exists this
     * throws, which RenderRuntime takes as "not yet".
     */
    public static ClientConfig getInstance() {
        if (instance == null) {
            synchronized (ClientConfig.class) {
                if (instance == null) {
                    // If file() throws here, instance stays null and the next call tries again.
                    instance = load(file());
                }
            }
        }
        return instance;
    }

    private static Path file() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            throw new IllegalStateException("The config is read once the game has started");
        }
        return minecraft.gameDirectory.toPath().resolve("config").resolve("music_hud-client.json");
    }

    private static ClientConfig load(Path file) {
        // A missing file, or a directory in its place, skips reading and falls to the defaults.
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                // Gson builds the object through the no-argument constructor, so keys absent from
                // the file keep the initial values above; an empty file makes fromJson return
                // null.
                ClientConfig loaded = GSON.fromJson(reader, ClientConfig.class);
                if (loaded != null) {
                    return loaded;
                }
            } catch (IOException | RuntimeException e) {
                // RuntimeException covers Gson's JsonSyntaxException for malformed JSON, so a
                // damaged file falls back to defaults instead of making getInstance fail.
                LOGGER.warn("Unreadable config {}, using defaults", file, e);
            }
        }
        return new ClientConfig();
    }

    /** Sets the volume with mute following it: 0 mutes, any other level unmutes. */
    public void forceSetSoundVolume(int volume) {
        soundVolume = volume;
        muted = volume == 0;
    }

    /**
     * Synchronized so two saves cannot write the file at once. Parent folders are created on the
     * first save, and a write failure is logged, not thrown.
     */
    public synchronized void save() {
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                // Gson skips static fields, so only the settings are written, not the logger, the
                // Gson or the instance.
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            LOGGER.error("Failed to save config {}", file, e);
        }
    }
}
