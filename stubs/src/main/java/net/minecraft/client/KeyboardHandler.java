// Stand-in for Minecraft's keyboard handler: keys go to the open screen, or with no screen to
// the key mappings bound to them; typed characters go to the open screen.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** key is a GLFW key number; the stand-in keyboard has no scan codes (0). */
    public void keyPress(int key) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            // Scan code and modifiers are always 0, and there is no key repeat or debug-key
            // handling as in the game.
            screen.keyPressed(new KeyEvent(key, 0, 0));
        } else {
            KeyMapping.set(key, true);
            KeyMapping.click(key);
        }
    }

    public void keyRelease(int key) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.keyReleased(new KeyEvent(key, 0, 0));
        // Released whatever is open, so no mapping stays held behind a screen.
        KeyMapping.set(key, false);
    }

    public void charTyped(int codepoint) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.charTyped(new CharacterEvent(codepoint, 0));
    }
}
