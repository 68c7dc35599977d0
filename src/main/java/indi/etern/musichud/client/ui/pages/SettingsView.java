/*
 * Builds the settings page as one scrolling column of option rows, each bound to the client config
 * through a getter and setter pair. Most rows write straight to the config. The enable switches
 * also ask the game thread to update the server link, and the panel sliders restyle panels already
 * on screen. One row is a button that opens the HUD layout screen on the game thread.
 */
package indi.etern.musichud.client.ui.pages;

import icyllis.modernui.core.Context;
import icyllis.modernui.view.ViewGroup;
import icyllis.modernui.widget.ScrollView;

import indi.etern.musichud.client.services.ConnectionManager;
import indi.etern.musichud.client.ui.components.options.Options;
import indi.etern.musichud.client.ui.screen.HudConfigFragment;
import indi.etern.musichud.client.ui.screen.HudConfigScreen;
import indi.etern.musichud.client.utils.ui.PanelStyle;
import indi.etern.musichud.interfaces.ClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;

/**
 * The settings page: a row for each setting that no other control changes. Volume and mute have
 * their own controls and keys; the HUD's layout is set on its own screen, over the live HUD.
 */
public class SettingsView extends ScrollView {
    /** Leaves room for the navigator floating over the top of the pages. */
    private static final int TOP_INSET_DP = 64;

    public SettingsView(Context context) {
        super(context);
        // The config singleton gives both the value each row shows and the setter it writes back
        // to.
        ClientConfig c = ClientConfig.getInstance();
        // Each row takes a translation key, a getter and a setter. Sliders also take a minimum,
        // maximum and step, and integer settings round the slider's value, so 12.6 becomes 13.
        Options options = new Options(context)
                .toggle("music_hud.options.enable", c::getEnable, v -> {
                    c.setEnable(v);
                    // The config is written before the update is queued, so the queued update
                    // reads the new value.
                    updateConnection();
                })
                .toggle("music_hud.options.enableIsolatedMode", c::getEnableIsolatedMode, v -> {
                    c.setEnableIsolatedMode(v);
                    // Same order as the enable switch: write, then queue the connection update.
                    updateConnection();
                })
                .toggle("music_hud.options.enableMarqueeText", c::getEnableMarqueeText, c::setEnableMarqueeText)
                .slider("music_hud.options.soundVolumeInterval", 1, 25, 1, c::getSoundVolumeInterval,
                        v -> c.setSoundVolumeInterval((int) Math.round(v)))
                // Panels on screen keep the colours they were built with until told to restyle.
                .slider("music_hud.options.panelOpacity", 0, 1, 0.05, c::getPanelOpacity, v -> {
                    c.setPanelOpacity(v);
                    PanelStyle.updateDynamicStyles();
                })
                .slider("music_hud.options.panelBrightness", 0, 1, 0.05, c::getPanelBrightness, v -> {
                    c.setPanelBrightness(v);
                    PanelStyle.updateDynamicStyles();
                })
                .button("music_hud.options.hud", "music_hud.options.hud.open", SettingsView::openHudSettings)
                .toggle("music_hud.options.forceGL32Path", c::getForceGL32Path, c::setForceGL32Path)
                .toggle("music_hud.options.forceRgba8Fallback", c::getForceRgba8Fallback, c::setForceRgba8Fallback)
                .toggle("music_hud.options.debugLogRenderStats", c::getDebugLogRenderStats, c::setDebugLogRenderStats)
                .toggle("music_hud.options.showHudLayoutBoxes", c::getShowHudLayoutBoxes, c::setShowHudLayoutBoxes)
                .slider("music_hud.options.guiBackgroundFluidOpacity", 0, 1, 0.05,
                        c::getGuiBackgroundFluidOpacity, c::setGuiBackgroundFluidOpacity)
                .slider("music_hud.options.hudBackgroundFluidOpacity", 0, 1, 0.05,
                        c::getHudBackgroundFluidOpacity, c::setHudBackgroundFluidOpacity)
                .slider("music_hud.options.guiBackgroundBlurRadius", 0, 64, 1,
                        c::getGuiBackgroundBlurRadius, v -> c.setGuiBackgroundBlurRadius((int) Math.round(v)))
                .slider("music_hud.options.hudBackgroundBlurRadius", 0, 64, 1,
                        c::getHudBackgroundBlurRadius, v -> c.setHudBackgroundBlurRadius((int) Math.round(v)))
                .slider("music_hud.options.guiBackgroundSamplingBlackOverlay", 0, 1, 0.05,
                        c::getGuiBackgroundSamplingBlackOverlay, c::setGuiBackgroundSamplingBlackOverlay)
                .slider("music_hud.options.hudBackgroundSamplingBlackOverlay", 0, 1, 0.05,
                        c::getHudBackgroundSamplingBlackOverlay, c::setHudBackgroundSamplingBlackOverlay);
        var column = options.getView();
        // Top padding is the inset, so the first row starts below the navigator; the other sides
        // get 16 dp.
        column.setPadding(dp(16), dp(TOP_INSET_DP), dp(16), dp(16));
        // Full width with wrapping height as the ScrollView's child, so the column scrolls once
        // its rows are taller than the page.
        addView(column, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** In a world the link follows either switch at once, on the game thread, as it follows the key. */
    private static void updateConnection() {
        // execute queues the call on the game's main thread. The method reference binds the
        // ConnectionManager instance here, on the calling thread.
        Minecraft.getInstance().execute(ConnectionManager.getInstance()::updateConnection);
    }

    /**
     * The HUD screen opens over this one and returns to it on Back. Screens change on the game's
     * thread, not the UI thread that runs this click.
     */
    private static void openHudSettings() {
        Minecraft minecraft = Minecraft.getInstance();
        // The current screen is read inside the queued task, so the parent is the screen shown
        // when the task runs; Back returns to it.
        minecraft.execute(() -> minecraft.gui.setScreen(HudConfigScreen.createScreen(
                new HudConfigFragment(), minecraft.gui.screen(), I18n.get("music_hud.options.hud"))));
    }
}
