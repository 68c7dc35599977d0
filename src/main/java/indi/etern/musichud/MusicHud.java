/*
 * Wires the mod into the game's lifecycle. The constructor subscribes handlers on the mod bus for
 * setup, key, GUI-layer and payload registration, and on the game bus for ticks, login, logout,
 * frame start and end, and shutdown. Client setup then creates the config, audio player and
 * presenter singletons before any server join. Each frame the HUD layer hands the scene to the
 * render runtime, and incoming payloads go to the connection manager. The class also owns the
 * shared worker pool and a monotonic clock for running time.
 */
package indi.etern.musichud;

import indi.etern.musichud.client.audio.StreamAudioPlayer;
import indi.etern.musichud.client.config.Keybinds;
import indi.etern.musichud.client.neoforge.NeoForgeClientEventService;
import indi.etern.musichud.client.neoforge.NeoForgeKeyRegistryService;
import indi.etern.musichud.client.services.ConnectionManager;
import indi.etern.musichud.client.ui.ClientScreens;
import indi.etern.musichud.client.ui.ModernUiSupport;
import indi.etern.musichud.client.ui.hud.presentation.HudPresenter;
import indi.etern.musichud.client.ui.hud.scene.HudScene;
import indi.etern.musichud.client.ui.render.RenderRuntime;
import indi.etern.musichud.client.ui.render.SceneFrameHooks;
import indi.etern.musichud.client.ui.render.VanillaSceneGraphics;
import indi.etern.musichud.interfaces.ClientConfig;
import indi.etern.musichud.neoforge.NeoForgeCommonEventService;
import indi.etern.musichud.network.PushPayload;
import indi.etern.musichud.network.ResponsePayload;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/// The mod's entry point: the loader constructs it with the mod bus, and it registers what the
/// game calls.
@Mod("music_hud")
public class MusicHud {
    /**
     * One logger for code that has no class-specific one.
     */
    public static final Logger LOGGER = LogManager.getLogger("MusicHud");
    /**
     * Used only to number worker threads. Each new thread takes the next value, so names run
     * MHWorker-1, MHWorker-2 and so on.
     */
    private static final AtomicInteger WORKER_COUNT = new AtomicInteger();
    /**
     * Background work (downloads, spooling, mesh evaluation). Daemon threads, so a pending task
     * never keeps the game from exiting.
     */
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        // A cached pool builds a thread only when none is idle, so this factory runs once per new
        // thread.
        Thread thread = new Thread(runnable, "MHWorker-" + WORKER_COUNT.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    /** Monotonic origin of [#getRunningMillis()]; wall-clock changes do not move it. */
    private static final long START_NANOS = System.nanoTime();

    /**
     * Runs once, when the loader builds the mod, before any of these events fire. The mod bus
     * carries startup and registration events; NeoForge.EVENT_BUS carries those of the running
     * game.
     */
    public MusicHud(IEventBus modBus, ModContainer container) {
        modBus.addListener(FMLClientSetupEvent.class, this::onClientSetup);
        modBus.addListener(RegisterKeyMappingsEvent.class, this::onRegisterKeyMappings);
        modBus.addListener(RegisterGuiLayersEvent.class, this::onRegisterGuiLayers);
        modBus.addListener(RegisterPayloadHandlersEvent.class, this::onRegisterPayloadHandlers);
        NeoForge.EVENT_BUS.addListener(GameShuttingDownEvent.class,
                NeoForgeCommonEventService.INSTANCE::onGameShuttingDown);
        // Both tick services listen to the same post-tick event, so each runs once after every
        // client tick.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class,
                NeoForgeClientEventService.INSTANCE::onClientTickPost);
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class,
                NeoForgeKeyRegistryService.INSTANCE::onClientTickPost);
        // Login and logout only call the connection manager; the event objects are not passed on.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingIn.class,
                event -> ConnectionManager.getInstance().onLoggingIn());
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class,
                event -> ConnectionManager.getInstance().onLoggingOut());
        // Scene rendering: a new frame stamp at frame start; the deferred backdrops and the UI
        // frame's blurs once the frame's GUI (and Modern UI's frame) is extracted.
        NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Pre.class, event -> SceneFrameHooks.beginFrame());
        // Pre and Post bracket each rendered frame, so the stamp from beginFrame covers everything
        // drawn before afterGuiExtracted.
        NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Post.class, event -> SceneFrameHooks.afterGuiExtracted());
        // The mods list's Config button opens the main screen on its settings page; that screen
        // is Modern UI's, so without Modern UI the mod offers none.
        if (ModernUiSupport.available()) {
            // The factory receives the mods list as parent, so closing the config screen can
            // return there.
            container.registerExtensionPoint(IConfigScreenFactory.class,
                    (mod, parent) -> ClientScreens.configScreen(parent));
        }
    }

    /**
     * Runs once on the client after registration. The results of the calls below are discarded;
     * they are made only for their side effects.
     */
    private void onClientSetup(FMLClientSetupEvent event) {
        // Read at start, so the first frame already sees the saved settings.
        ClientConfig.getInstance();
        // Probing here, not on the first key press, clears the UI flag before anything asks.
        ModernUiSupport.ensureProbed();
        // The player follows track changes from its creation on, so it must exist before a join.
        StreamAudioPlayer.getInstance();
        // Covers follow the track from the start, hidden HUD or not: the screens' background
        // shows them too.
        HudPresenter.getInstance();
    }

    private void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        // Above all layers, so the HUD draws over every vanilla overlay. Its id is music_hud:hud.
        event.registerAboveAll(Identifier.fromNamespaceAndPath("music_hud", "hud"), MusicHud::renderHud);
    }

    /**
     * The HUD is the in-game overlay, so it needs a world; with the mod off it draws nothing.
     * Hidden, it is still drawn until its fade-out has finished.
     */
    private static void renderHud(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        // With no level loaded, as on the title screen, there is no world to overlay.
        if (Minecraft.getInstance().level == null || !ClientConfig.getInstance().getEnable()) {
            return;
        }
        // With the HUD switched off it keeps drawing while its alpha is above 0. An alpha of 0.4
        // still draws; an alpha of 0 returns.
        if (!ClientConfig.getInstance().getEnableHud() && HudPresenter.getInstance().getModel().getHudAlpha() <= 0f) {
            return;
        }
        // A fresh wrapper around the game's graphics is made for every frame and handed to the
        // scene renderer.
        RenderRuntime.getInstance().renderFrame(new VanillaSceneGraphics(graphics), HudScene.getInstance());
    }

    private void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // The mappings must be made before the service hands them to the game.
        new Keybinds().register();
        NeoForgeKeyRegistryService.INSTANCE.registerMappings(event);
    }

    /**
     * The client's ends of the music protocol. The request payload's server end belongs to the
     * mod's server side, which registers it there.
     */
    private void onRegisterPayloadHandlers(RegisterPayloadHandlersEvent event) {
        // The version string under which both payloads are registered; a peer must register the
        // same one for them to match.
        PayloadRegistrar registrar = event.registrar("1");
        // Responses and pushes both end in the connection manager; the handler context is not
        // used.
        registrar.playToClient(ResponsePayload.TYPE, ResponsePayload.STREAM_CODEC,
                (payload, context) -> ConnectionManager.getInstance().onResponse(payload));
        registrar.playToClient(PushPayload.TYPE, PushPayload.STREAM_CODEC,
                (payload, context) -> ConnectionManager.getInstance().onPush(payload));
    }

    /**
     * A logger named after the given class, for classes that want their own.
     */
    public static Logger getLogger(Class<?> clazz) {
        return LogManager.getLogger(clazz);
    }

    /** Milliseconds since the mod class was loaded. */
    public static long getRunningMillis() {
        // Integer division truncates: 2_999_999 ns elapsed gives 2 ms. nanoTime differences stay
        // valid even if the clock value itself wraps.
        return (System.nanoTime() - START_NANOS) / 1_000_000L;
    }
}
