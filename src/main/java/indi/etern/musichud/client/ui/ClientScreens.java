/*
 * Builds the Music HUD screen from the MainFragment returned by getInstance, first setting which
 * entry it selects. openMain shows the screen at once with no parent; configScreen returns it for
 * the caller to display, with the given parent.
 */
package indi.etern.musichud.client.ui;

import indi.etern.musichud.client.ui.screen.MainFragment;
import indi.etern.musichud.client.ui.screen.MusicHudScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

/** 集中处理客户端界面入口。 */
public final class ClientScreens {
    private ClientScreens() {
    }

    /** 申请打开 Modern UI 主界面。 */
    public static void openMain() {
        MainFragment main = MainFragment.getInstance();
        main.setDefaultSelectedIndex(0);

        Screen screen = MusicHudScreen.createScreen(main, null, null, "Music HUD");
        Minecraft.getInstance().gui.setScreen(screen);
    }

    /** 配置界面入口。 */
    public static Screen configScreen(@Nullable Screen parent) {
        MainFragment main = MainFragment.getInstance();
        // Index 3, not openMain's 0, is set so the config entry opens on its own selection.
        main.setDefaultSelectedIndex(3);
        return MusicHudScreen.createScreen(main, null, parent, "Music HUD");
    }
}
