// Stand-in for the game client: boots the loader and the mods, and runs frames when the example
// host or a test asks, on the render thread (the thread that booted it). Per frame: queued tasks,
// RenderFrameEvent.Pre, the client ticks due (20 a second), the GUI layers, the overlay message,
// the open screen, RenderFrameEvent.Post. Joining and leaving a world post the login and logout
// events; while in a world the connection lists the player. Like the game's sound engine it opens
// the default OpenAL device at boot and makes its context current for the process (here OpenAL
// Soft, with ALSOFT_DRIVERS=null: no sound card). Nothing renders the world or draws the
// extracted GUI; the GUI is kept as what the frame drew. The game would draw it after
// RenderFrameEvent.Post, so Post is the point between a frame's GUI extraction and its GUI draw.
package net.minecraft.client;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;

public class Minecraft implements Executor {
    private static final long TICK_NANOS = 50_000_000L;
    private static final int MAX_TICKS_PER_FRAME = 10;
    private static volatile Minecraft instance;
    private static final Identifier DEFAULT_SKIN = Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");

    public final File gameDirectory;
    private final Window window = new Window();
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer(window.getWidth(), window.getHeight());
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public LocalPlayer player;
    public ClientLevel level;
    private final TextureManager textureManager = new TextureManager();
    private ClientPacketListener connection;
    private final ShaderManager shaderManager = new ShaderManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private GuiGraphicsExtractor lastFrame;
    /** Where the open screen's submissions begin in the last frame's record. */
    private int lastScreenStart;
    private long lastTickNanos;
    private long lastFrameNanos;
    private long frameCount;
    private long tickCount;
    private long frameTimeNs;
    private long fpsWindowStart;
    private int framesInWindow;
    private int fps;
    private boolean stopped;
    private long soundDevice;
    private long soundContext;

    private Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * Starts the game on this thread, which becomes the render thread: constructs the mods, then
     * posts key mapping and GUI layer registration and client setup on the mod buses. Later calls
     * return the running game.
     */
    public static synchronized Minecraft boot(File gameDirectory) {
        if (instance != null) return instance;
        RenderSystem.initRenderThread();
        Minecraft minecraft = new Minecraft(gameDirectory);
        instance = minecraft;
        minecraft.openSound();
        ModLoader.loadMods();
        ModLoader.postModEvent(new RegisterKeyMappingsEvent());
        ModLoader.postModEvent(new RegisterPayloadHandlersEvent());
        RegisterGuiLayersEvent layers = ModLoader.postModEvent(new RegisterGuiLayersEvent());
        minecraft.gui.layers().putAll(layers.layers());
        ModLoader.postModEvent(new FMLClientSetupEvent());
        minecraft.lastTickNanos = minecraft.lastFrameNanos = minecraft.fpsWindowStart = System.nanoTime();
        return minecraft;
    }

    /**
     * Enters a world as the named player (an offline-mode id made from the name) and posts the
     * login event; a player already in a world leaves it first.
     */
    public void join(String name) {
        if (player != null) leave();
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        player = new LocalPlayer(uuid, name);
        level = new ClientLevel();
        // The server lists the joining player, with the game's default skin.
        connection = new ClientPacketListener();
        connection.addPlayer(uuid, new PlayerInfo(new PlayerSkin(DEFAULT_SKIN)));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    /** Posts the logout event while the player is still set, then leaves the world. */
    public void leave() {
        if (player == null) return;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        player = null;
        level = null;
        connection = null;
    }

    /** Posts the shutdown event on the game bus, once. */
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        NeoForge.EVENT_BUS.post(new GameShuttingDownEvent());
        closeSound();
    }

    /** Without a device the game runs on silent; so does this. */
    private void openSound() {
        try {
            soundDevice = ALC10.alcOpenDevice((ByteBuffer) null);
            if (soundDevice == 0L) throw new IllegalStateException("no OpenAL device");
            var deviceCapabilities = ALC.createCapabilities(soundDevice);
            soundContext = ALC10.alcCreateContext(soundDevice, (IntBuffer) null);
            if (soundContext == 0L || !ALC10.alcMakeContextCurrent(soundContext)) {
                throw new IllegalStateException("no OpenAL context");
            }
            AL.createCapabilities(deviceCapabilities);
            System.out.println("[game] OpenAL device: " + ALC10.alcGetString(soundDevice, ALC10.ALC_DEVICE_SPECIFIER));
        } catch (Throwable e) {
            System.out.println("[game] No sound: " + e);
            closeSound();
        }
    }

    private void closeSound() {
        if (soundContext != 0L) {
            ALC10.alcMakeContextCurrent(0L);
            ALC10.alcDestroyContext(soundContext);
            soundContext = 0L;
        }
        if (soundDevice != 0L) {
            ALC10.alcCloseDevice(soundDevice);
            soundDevice = 0L;
        }
    }

    public Window getWindow() {
        return window;
    }

    public boolean isWindowActive() {
        return true;
    }

    /** The connection to the server of the world the player is in; null outside a world. */
    public ClientPacketListener getConnection() {
        return connection;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ShaderManager getShaderManager() {
        return shaderManager;
    }

    /** Runs the task now on the render thread, else at the start of the next frame. */
    public CompletableFuture<Void> submit(Runnable task) {
        if (RenderSystem.isOnRenderThread()) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<Void> future = new CompletableFuture<>();
        tasks.add(() -> {
            try {
                task.run();
                future.complete(null);
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    /** Runs the task at the start of the next frame. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runFrame() {
        RenderSystem.assertOnRenderThread();
        long start = System.nanoTime();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();

        long due = (start - lastTickNanos) / TICK_NANOS;
        // Like the game, a long stall runs at most ten ticks and drops the rest.
        if (due > MAX_TICKS_PER_FRAME) {
            due = MAX_TICKS_PER_FRAME;
            lastTickNanos = start;
        } else {
            lastTickNanos += due * TICK_NANOS;
        }
        float partialTick = (start - lastTickNanos) / (float) TICK_NANOS;
        DeltaTracker delta = new DeltaTracker((start - lastFrameNanos) / (float) TICK_NANOS, partialTick);
        lastFrameNanos = start;

        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(delta));
        for (int i = 0; i < due; i++) tick();

        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        for (GuiLayer layer : gui.layers().values()) layer.render(graphics, delta);
        gui.extractOverlayMessage(graphics);
        Screen screen = gui.screen();
        lastScreenStart = graphics.recorded().size();
        if (screen != null) {
            int mouseX = (int) mouseHandler.guiX(), mouseY = (int) mouseHandler.guiY();
            screen.extractBackground(graphics, mouseX, mouseY, partialTick);
            screen.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(delta));
        lastFrame = graphics;

        frameCount++;
        frameTimeNs = System.nanoTime() - start;
        framesInWindow++;
        if (start - fpsWindowStart >= 1_000_000_000L) {
            fps = framesInWindow;
            framesInWindow = 0;
            fpsWindowStart = start;
        }
    }

    /** One client tick: ClientTickEvent.Pre, the open screen's tick, ClientTickEvent.Post. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
        gui.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        tickCount++;
    }

    /** What the last frame's GUI layers and screen submitted; null before the first frame. */
    public GuiGraphicsExtractor lastFrame() {
        return lastFrame;
    }

    /** What the open screen alone submitted in the last frame (empty before the first frame). */
    public List<String> lastScreenFrame() {
        return lastFrame == null ? List.of() : lastFrame.recorded().subList(lastScreenStart, lastFrame.recorded().size());
    }

    public long getFrameCount() {
        return frameCount;
    }

    public long getTickCount() {
        return tickCount;
    }

    /** Frames counted in the last full second. */
    public int getFps() {
        return fps;
    }

    public long getFrameTimeNs() {
        return frameTimeNs;
    }
}
