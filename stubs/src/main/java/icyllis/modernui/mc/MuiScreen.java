// Stand-in for Modern UI's MuiScreen: a game screen whose content is a Modern UI fragment.
package icyllis.modernui.mc;

import icyllis.modernui.fragment.Fragment;

import net.minecraft.client.gui.screens.Screen;

public interface MuiScreen {
    Screen self();

    Fragment getFragment();

    ScreenCallback getCallback();

    Screen getPreviousScreen();

    boolean isMenuScreen();

    void onBackPressed();
}
