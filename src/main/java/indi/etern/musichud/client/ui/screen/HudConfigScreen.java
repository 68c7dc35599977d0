/*
 * Shows a Modern UI fragment inside a vanilla Minecraft screen and passes lifecycle, drawing and
 * input events to the UIManager host. When no world is loaded, the background pass draws the
 * panorama and the HUD scene. Every background pass also queues a GPU blur of the main color
 * source for the panel backdrop. A static flag is set in init and cleared in removed. On removal
 * the backdrop and blur resources are released before the host detaches the screen.
 */
package indi.etern.musichud.client.ui.screen;

import icyllis.modernui.fragment.Fragment;
import icyllis.modernui.mc.MuiScreen;
import icyllis.modernui.mc.ScreenCallback;
import icyllis.modernui.mc.UIManager;

import indi.etern.musichud.client.ui.hud.scene.HudScene;
import indi.etern.musichud.client.ui.render.RenderRuntime;
import indi.etern.musichud.client.ui.render.VanillaSceneGraphics;
import indi.etern.musichud.client.ui.render.gpu.HudPanelBackdrop;
import indi.etern.musichud.client.ui.render.gpu.PanelBlurRenderer;

import java.util.Objects;

import lombok.Getter;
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

/// Minecraft screen hosting a Modern UI fragment for the HUD configuration.
public class HudConfigScreen extends Screen implements MuiScreen {
    private final UIManager mHost;
    @Nullable
    private final Screen mPrevious;
    private final Fragment mFragment;
    @Nullable
    private final ScreenCallback mCallback;
    /// Renders the blurred backdrop behind the config panels.
    private final PanelBlurRenderer panelBlur = new PanelBlurRenderer();

    /// Deferred task that blurs the main color source behind the panels; errors are ignored.
    private final Runnable panelBlurTask = () -> {
        try {
            // The runtime and GPU are looked up each time the task runs, not captured once.
            var gpu = RenderRuntime.getInstance().gpu();
            panelBlur.render(gpu, gpu.mainColorSource());
        } catch (RuntimeException | LinkageError ignored) {}
    };

    /**
     * Static and volatile, so other code and other threads can see whether this screen is open.
     */
    @Getter
    private static volatile boolean visible = false;

    HudConfigScreen(UIManager host,
                    Fragment fragment,
                    @Nullable ScreenCallback callback,
                    @Nullable Screen previous,
                    @Nullable CharSequence title) {
        // A null or empty title becomes the empty component.
        super(title != null && !title.isEmpty()
                ? Component.literal(title.toString()) : CommonComponents.EMPTY);
        mHost = host;
        mPrevious = previous;
        mFragment = Objects.requireNonNull(fragment);
        // Without an explicit callback, the fragment is used when it implements ScreenCallback;
        // otherwise there is none.
        mCallback = callback != null ? callback :
                fragment instanceof ScreenCallback cb ? cb : null;
    }
    public static HudConfigScreen createScreen(@NonNull Fragment fragment, @Nullable Screen previousScreen, @Nullable CharSequence title) {
        // No callback is passed here, so only the fragment can supply one.
        return new HudConfigScreen(UIManager.getInstance(), fragment, null, previousScreen, title);
    }

    @Override
    protected void init() {
        super.init();
        // The flag is set before the host initializes the screen.
        visible = true;
        mHost.initScreen(this);
    }

    @Override
    public void extractBackground(@NonNull GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float deltaTick) {
        // With no world loaded, draw the panorama and then the HUD scene as background
        if (this.minecraft.level == null) {
            this.extractPanorama(guiGraphics, deltaTick);
            // Draw the HUD scene in its own stratum above the panorama.
            guiGraphics.nextStratum();
            RenderRuntime.getInstance().renderFrame(
                    new VanillaSceneGraphics(guiGraphics), HudScene.getInstance());
        }

        // Defer the panel blur to the GPU backdrop pass; errors are ignored.
        try {
            RenderRuntime.getInstance().gpu().deferBackdrop(panelBlurTask);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    @Override
    public void extractRenderState(@NonNull GuiGraphicsExtractor gr, int mouseX, int mouseY, float deltaTick) {
        // All foreground drawing is left to the Modern UI host.
        mHost.render(gr, mouseX, mouseY, deltaTick);
    }

    @Override
    public void removed() {
        super.removed();
        visible = false;
        // Backdrop state and blur resources are released before the host is told the screen is
        // gone.
        HudPanelBackdrop.clear();
        panelBlur.release();
        mHost.removed(this);
    }

    public boolean isPauseScreen() {
        var cb = getCallback();
        // The game pauses unless a callback exists and says otherwise.
        return cb == null || cb.isPauseScreen();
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
        // The HUD config screen is not a menu screen.
        return false;
    }

    @Override
    public void onBackPressed() {
        mHost.getOnBackPressedDispatcher().onBackPressed();
    }


    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        // Only a hover refresh reaches the host; the coordinates are not used.
        mHost.onHoverMove(true);
    }

    @Override
    public boolean mouseClicked(@NotNull MouseButtonEvent mouseButtonEvent, boolean consumed) {
        // Clicks and releases are not forwarded and are reported as unhandled.
        return false;
    }

    @Override
    public boolean mouseReleased(@NotNull MouseButtonEvent mouseButtonEvent) {
        return false;
    }

    @Override
    public boolean mouseDragged(@NotNull MouseButtonEvent mouseButtonEvent, double dragX, double dragY) {
        // Drags are reported as handled without being forwarded.
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double xDelta, double yDelta) {
        // Only the scroll deltas reach the host, and the scroll counts as handled.
        mHost.onScroll(xDelta,yDelta);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        mHost.onKeyPress(input.key(), input.keycode(), input.modifiers());
        // Key presses and releases go to the host but are reported as unhandled.
        return false;
    }

    @Override
    public boolean keyReleased(KeyEvent input) {
        mHost.onKeyRelease(input.key(), input.keycode(), input.modifiers());
        return false;
    }

    @Override
    public boolean charTyped(CharacterEvent input) {
        // The host's answer decides whether the typed character counts as handled.
        return mHost.onCharTyped((char) input.codepoint());
    }
}
