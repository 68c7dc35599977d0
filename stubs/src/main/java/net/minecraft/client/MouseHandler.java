// Stand-in for Minecraft's mouse handler: the pointer in window pixels; moves, buttons and
// scrolls go to the open screen in GUI coordinates, buttons first to the game bus.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private int heldButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public double guiX() {
        return xpos * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getWidth();
    }

    public double guiY() {
        return ypos * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getHeight();
    }

    public void move(double x, double y) {
        double oldX = guiX(), oldY = guiY();
        xpos = x;
        ypos = y;
        Screen screen = minecraft.gui.screen();
        if (screen == null) return;
        screen.mouseMoved(guiX(), guiY());
        if (heldButton >= 0) screen.mouseDragged(event(heldButton), guiX() - oldX, guiY() - oldY);
    }

    public void press(int button) {
        heldButton = button;
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, 1, 0)).isCanceled()) return;
        Screen screen = minecraft.gui.screen();
        // doubleClick is always false: unlike Minecraft, this stub never detects a double click.
        if (screen != null) screen.mouseClicked(event(button), false);
    }

    public void release(int button) {
        if (heldButton == button) heldButton = -1;
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, 0, 0)).isCanceled()) return;
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.mouseReleased(event(button));
    }

    public void scroll(double scrollX, double scrollY) {
        Screen screen = minecraft.gui.screen();
        // Scroll amounts reach the screen raw, without the scroll-sensitivity scaling Minecraft
        // applies.
        if (screen != null) screen.mouseScrolled(guiX(), guiY(), scrollX, scrollY);
    }

    private MouseButtonEvent event(int button) {
        return new MouseButtonEvent(guiX(), guiY(), button, 0);
    }
}
