// Stand-in for Minecraft's in-game GUI: the open screen and the GUI layers drawn every frame.
package net.minecraft.client.gui;

import java.util.LinkedHashMap;
import java.util.SequencedMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.gui.GuiLayer;

public class Gui {
    private final Minecraft minecraft;
    private final SequencedMap<Identifier, GuiLayer> layers = new LinkedHashMap<>();
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** Removes the open screen, then opens the new one (null for none) at the GUI size. */
    public void setScreen(Screen screen) {
        Screen old = this.screen;
        if (old != null) old.removed();
        this.screen = screen;
        if (screen != null) {
            screen.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }

    /** The GUI layers in drawing order, bottom first. */
    public SequencedMap<Identifier, GuiLayer> layers() {
        return layers;
    }
}
