package indi.etern.musichud.client.ui;

import icyllis.modernui.fragment.Fragment;
import icyllis.modernui.mc.MuiScreen;
import icyllis.modernui.mc.ScreenCallback;
import icyllis.modernui.mc.UIManager;
import icyllis.modernui.util.DataSet;
import icyllis.modernui.view.LayoutInflater;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/// A plain Modern UI screen showing one view, as the mod's own screens host their pages.
public final class UiTestScreen extends Screen implements MuiScreen {
    private final Fragment fragment;

    private UiTestScreen(View content) {
        super(Component.literal("Test"));
        fragment = new Fragment() {
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, DataSet savedInstanceState) {
                return content;
            }
        };
    }

    public static void show(View content) {
        Minecraft.getInstance().gui.setScreen(new UiTestScreen(content));
    }

    @Override
    protected void init() {
        UIManager.getInstance().initScreen(this);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        UIManager.getInstance().render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        return UIManager.getInstance().onKeyPress(input.key(), input.keycode(), input.modifiers());
    }

    @Override
    public boolean charTyped(CharacterEvent input) {
        return UIManager.getInstance().onCharTyped((char) input.codepoint());
    }

    @Override
    public void removed() {
        UIManager.getInstance().removed(this);
    }

    @Override
    public Screen self() {
        return this;
    }

    @Override
    public Fragment getFragment() {
        return fragment;
    }

    @Override
    public ScreenCallback getCallback() {
        return null;
    }

    @Override
    public Screen getPreviousScreen() {
        return null;
    }

    @Override
    public boolean isMenuScreen() {
        return false;
    }

    @Override
    public void onBackPressed() {
        UIManager.getInstance().getOnBackPressedDispatcher().onBackPressed();
    }
}
