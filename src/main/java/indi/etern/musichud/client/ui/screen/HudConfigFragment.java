/*
 * Builds the HUD settings panel as an Options list of toggle, choice and slider rows, each bound
 * to a getter and a setter on the ClientConfig singleton. Every setter is wrapped: after storing
 * the value, it queues a relayout of HudScene on the game thread. The relayout makes the HUD
 * reread its position, size and corner radius from the config and refresh its style. The panel
 * gets a rounded backdrop that blurs the game frame, and it sits centred at a fixed width in a
 * FrameLayout root.
 */
package indi.etern.musichud.client.ui.screen;

import icyllis.modernui.fragment.Fragment;
import icyllis.modernui.util.DataSet;
import icyllis.modernui.view.Gravity;
import icyllis.modernui.view.LayoutInflater;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;
import icyllis.modernui.widget.FrameLayout;

import indi.etern.musichud.client.ui.components.options.Options;
import indi.etern.musichud.client.ui.hud.scene.HudScene;
import indi.etern.musichud.client.ui.render.HorizontalAlign;
import indi.etern.musichud.client.ui.render.VerticalAlign;
import indi.etern.musichud.client.utils.ui.InsetBackgroundFactory;
import indi.etern.musichud.client.utils.ui.PanelStyle;
import indi.etern.musichud.interfaces.ClientConfig;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import net.minecraft.client.Minecraft;

/**
 * The HUD's settings, hosted by {@link HudConfigScreen}: one panel of rows over the live HUD, so
 * each change shows on the HUD at once.
 */
public class HudConfigFragment extends Fragment {
    /**
     * Converted to pixels with panel.dp when the panel is added; the height follows the rows.
     */
    private static final int PANEL_WIDTH_DP = 420;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, DataSet savedInstanceState) {
        var context = requireContext();
        ClientConfig c = ClientConfig.getInstance();
        // The choice rows offer the constant names of HorizontalAlign and VerticalAlign. Slider
        // values arrive as doubles and are narrowed to float before reaching the config setters.
        var panel = new Options(context)
                .toggle("music_hud.options.enableHud", c::getEnableHud, hud(c::setEnableHud))
                .choice("music_hud.options.hudHorizontalPosition",
                        Arrays.stream(HorizontalAlign.values()).map(Enum::name).toList(),
                        c::getHudHorizontalPosition, hud(c::setHudHorizontalPosition))
                .choice("music_hud.options.hudVerticalPosition",
                        Arrays.stream(VerticalAlign.values()).map(Enum::name).toList(),
                        c::getHudVerticalPosition, hud(c::setHudVerticalPosition))
                .slider("music_hud.options.hudOffsetX", 0, 200, 1, c::getHudOffsetX, hudNumber(v -> c.setHudOffsetX((float) v)))
                .slider("music_hud.options.hudOffsetY", 0, 200, 1, c::getHudOffsetY, hudNumber(v -> c.setHudOffsetY((float) v)))
                .slider("music_hud.options.hudWidth", 100, 400, 1, c::getHudWidth, hudNumber(v -> c.setHudWidth((float) v)))
                .slider("music_hud.options.hudHeight", 32, 120, 1, c::getHudHeight, hudNumber(v -> c.setHudHeight((float) v)))
                .slider("music_hud.options.hudCornerRadius", 0, 32, 1, c::getHudCornerRadius,
                        hudNumber(v -> c.setHudCornerRadius((float) v)))
                .getView();
        int padding = panel.dp(12);
        // The panel floats over the game and the live HUD, which are the game's frame, not the
        // UI layer: HudConfigScreen has that frame blurred under the panel's area.
        PanelStyle.applyDynamically(panel, panel.dp(16),
                new InsetBackgroundFactory.Padding(padding, padding, padding, padding),
                InsetBackgroundFactory.BackdropBlur.GAME_FRAME);
        // The panel is centred in the root at PANEL_WIDTH_DP, and its height wraps its content.
        var root = new FrameLayout(context);
        root.addView(panel, new FrameLayout.LayoutParams(panel.dp(PANEL_WIDTH_DP),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    /**
     * Does the same as hud for the slider setters, which take a primitive double instead of a
     * boxed value.
     */
    private static DoubleConsumer hudNumber(DoubleConsumer set) {
        return value -> {
            set.accept(value);
            relayoutHud();
        };
    }

    /**
     * Writes the config first and only then queues the relayout, so the HUD always rereads the
     * value just stored.
     */
    private static <T> Consumer<T> hud(Consumer<T> set) {
        return value -> {
            set.accept(value);
            relayoutHud();
        };
    }

    /** The HUD reads its layout from the config only when told; it lives on the game's thread. */
    private static void relayoutHud() {
        // The task is handed to the game's own executor rather than run on the UI thread. The
        // layout is reread before the style is refreshed.
        Minecraft.getInstance().execute(() -> {
            HudScene scene = HudScene.getInstance();
            scene.updateLayoutFromConfig();
            scene.refreshStyle();
        });
    }
}
