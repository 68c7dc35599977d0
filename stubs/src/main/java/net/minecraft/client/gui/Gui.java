// Stand-in for Minecraft's in-game GUI: the open screen, the GUI layers drawn every frame, and the
// overlay message (the line above the hotbar), shown for 60 ticks.
package net.minecraft.client.gui;

import java.util.LinkedHashMap;
import java.util.SequencedMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.gui.GuiLayer;

public class Gui {
    private final Minecraft minecraft;
    private final SequencedMap<Identifier, GuiLayer> layers = new LinkedHashMap<>();
    private static final int OVERLAY_MESSAGE_TICKS = 60;
    private Screen screen;
    private Component overlayMessage;
    private int overlayMessageTime;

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

    public void setOverlayMessage(Component message, boolean animateColor) {
        // animateColor is ignored here, while Minecraft uses it to cycle the message's colour.
        overlayMessage = message;
        overlayMessageTime = OVERLAY_MESSAGE_TICKS;
    }

    /** Called by the game each client tick. */
    public void tick() {
        if (overlayMessageTime > 0) overlayMessageTime--;
    }

    /** Called by the game each frame after the GUI layers: the overlay message, while it lasts. */
    public void extractOverlayMessage(GuiGraphicsExtractor graphics) {
        if (overlayMessageTime <= 0 || overlayMessage == null) return;
        // The message is drawn opaque white for every remaining tick, where Minecraft fades it out
        // over its last ticks.
        graphics.drawCenteredString(minecraft.font, overlayMessage.getString(), graphics.guiWidth() / 2,
                graphics.guiHeight() - 68, 0xffffffff);
    }
}
