/*
 * Adapts a Minecraft Screen to Modern UI's MuiScreen. It holds the UIManager host, the fragment,
 * an optional callback and the previous screen, and registers with the host in init and leaves it
 * in removed. The background pass renders the GuiBackgroundScene, and the foreground pass is the
 * host's render. Keyboard, scroll, hover and back events go to the host, while clicks are left to
 * Modern UI's own hook. A static flag tracks whether the screen is open, so the HUD can skip
 * drawing under it.
 */
package indi.etern.musichud.client.ui.screen;

import icyllis.modernui.fragment.Fragment;
import icyllis.modernui.mc.MuiScreen;
import icyllis.modernui.mc.ScreenCallback;
import icyllis.modernui.mc.UIManager;

import indi.etern.musichud.client.ui.hud.scene.GuiBackgroundScene;
import indi.etern.musichud.client.ui.render.RenderRuntime;
import indi.etern.musichud.client.ui.render.VanillaSceneGraphics;

import java.util.Objects;

import lombok.NonNull;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/// The game screen that hosts the main Modern UI fragment ([MainFragment]). Input goes to the
/// Modern UI host as in [HudConfigScreen].
public class MusicHudScreen extends Screen implements MuiScreen {
    /// Raised while this screen is open: it covers the game, so the HUD need not draw under it.
    private static volatile boolean hudOccluded;

    private final UIManager mHost;
    @Nullable
    private final Screen mPrevious;
    private final Fragment mFragment;
    @Nullable
    private final ScreenCallback mCallback;

    /**
     * Package-private; outside code goes through createScreen, which supplies the shared
     * UIManager.
     */
    MusicHudScreen(UIManager host,
                   Fragment fragment,
                   @Nullable ScreenCallback callback,
                   @Nullable Screen previous,
                   @Nullable CharSequence title) {
        // A null or empty title becomes the empty component.
        super(title != null && !title.isEmpty()
                ? Component.literal(title.toString()) : CommonComponents.EMPTY);
        mHost = host;
        mPrevious = previous;
        // The fragment is required; a null one throws here instead of later inside the host.
        mFragment = Objects.requireNonNull(fragment);
        // As in HudConfigScreen, a fragment that is a ScreenCallback answers for itself.
        mCallback = callback != null ? callback :
                fragment instanceof ScreenCallback cb ? cb : null;
    }

    public static MusicHudScreen createScreen(@NonNull Fragment fragment, @Nullable ScreenCallback callback,
                                              @Nullable Screen previous, @Nullable CharSequence title) {
        return new MusicHudScreen(UIManager.getInstance(), fragment, callback, previous, title);
    }

    public static boolean isHudOccluded() {
        return hudOccluded;
    }

    @Override
    protected void init() {
        super.init();
        // Raised before the host builds the screen and lowered in removed.
        hudOccluded = true;
        mHost.initScreen(this);
    }

    /// The background scene renders every frame the screen is open: its bake is what the main
    /// fragment's MinecraftBackgroundView draws.
    @Override
    public void extractBackground(@NonNull GuiGraphicsExtractor gr, int mouseX, int mouseY, float deltaTick) {
        super.extractBackground(gr, mouseX, mouseY, deltaTick);
        // Runs after the default background, every frame, drawing the scene through the vanilla
        // graphics wrapper.
        RenderRuntime.getInstance().renderFrame(new VanillaSceneGraphics(gr), GuiBackgroundScene.getInstance());
    }

    @Override
    public void extractRenderState(@NonNull GuiGraphicsExtractor gr, int mouseX, int mouseY, float deltaTick) {
        // The base Screen's rendering is not called; the host draws the whole foreground.
        mHost.render(gr, mouseX, mouseY, deltaTick);
    }

    @Override
    public void removed() {
        super.removed();
        hudOccluded = false;
        // Once the screen is gone, the background scene is paused, since no view is left to show
        // its bake.
        GuiBackgroundScene.getInstance().pause();
        mHost.removed(this);
    }

    /// The music plays on while the screen is open, so it does not pause the game unless its
    /// callback asks to.
    @Override
    public boolean isPauseScreen() {
        var cb = getCallback();
        // Without a callback, the screen never pauses the game.
        return cb != null && cb.isPauseScreen();
    }

    @NonNull
    @Override
    public Screen self() {
        return this;
    }

    @NonNull
    @Override
    public Fragment getFragment() {
        return mFragment;
    }

    @Nullable
    @Override
    public ScreenCallback getCallback() {
        return mCallback;
    }

    @Nullable
    @Override
    public Screen getPreviousScreen() {
        return mPrevious;
    }

    @Override
    public boolean isMenuScreen() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Goes through the dispatcher, so a callback such as the router's can consume the press
        // before the screen closes.
        mHost.getOnBackPressedDispatcher().onBackPressed();
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        // The host reads the pointer from the game's mouse handler itself.
        mHost.onHoverMove(true);
    }

    @Override
    public boolean mouseClicked(@NotNull MouseButtonEvent mouseButtonEvent, boolean consumed) {
        // Buttons reach the host through Modern UI's own input hook, not through the screen.
        return false;
    }

    @Override
    public boolean mouseReleased(@NotNull MouseButtonEvent mouseButtonEvent) {
        // Releases, like clicks, reach the host through Modern UI's hook.
        return false;
    }

    @Override
    public boolean mouseDragged(@NotNull MouseButtonEvent mouseButtonEvent, double dragX, double dragY) {
        // Drags are reported as handled, so the base screen takes no action on them.
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double xDelta, double yDelta) {
        // Only the deltas are passed on, and the event always counts as handled.
        mHost.onScroll(xDelta, yDelta);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        // Escape too goes to the host, whose back dispatcher pops a pushed page first and closes
        // the screen only when nothing is left to pop.
        mHost.onKeyPress(input.key(), input.keycode(), input.modifiers());
        return false;
    }

    @Override
    public boolean keyReleased(KeyEvent input) {
        // Reports the key as unhandled to the caller, as keyPressed does.
        mHost.onKeyRelease(input.key(), input.keycode(), input.modifiers());
        return false;
    }

    @Override
    public boolean charTyped(CharacterEvent input) {
        // The host's answer decides whether the character counts as handled.
        return mHost.onCharTyped((char) input.codepoint());
    }
}
