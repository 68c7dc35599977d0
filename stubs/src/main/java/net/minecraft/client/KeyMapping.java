// Stand-in for Minecraft's key mapping: a named action bound to a key, with its held state and
// the clicks not yet consumed. Every mapping made is kept by name, bound or not.
package net.minecraft.client;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final InputConstants.Type type;
    private final Category category;
    private int key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.type = type;
        this.key = key;
        this.category = category;
        synchronized (ALL) {
            ALL.put(name, this);
        }
    }

    public static KeyMapping get(String name) {
        synchronized (ALL) {
            return ALL.get(name);
        }
    }

    public static Collection<KeyMapping> all() {
        synchronized (ALL) {
            return List.copyOf(ALL.values());
        }
    }

    /** A press of the keyboard key: each mapping bound to it gets a click. */
    public static void click(int key) {
        for (KeyMapping mapping : all()) {
            // Only keyboard bindings match; the game also presses mappings bound to mouse buttons,
            // which nothing here reaches.
            if (mapping.type == InputConstants.Type.KEYBOARD && mapping.key == key && !mapping.isUnbound()) mapping.click();
        }
    }

    /** The keyboard key went down or up: each mapping bound to it follows. */
    public static void set(int key, boolean down) {
        for (KeyMapping mapping : all()) {
            if (mapping.type == InputConstants.Type.KEYBOARD && mapping.key == key && !mapping.isUnbound()) mapping.setDown(down);
        }
    }

    public String getName() {
        return name;
    }

    public Category getCategory() {
        return category;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        // Takes effect at once; in the game, a rebound mapping is found by its new key only after
        // KeyMapping.resetMapping.
        this.key = key;
    }

    public boolean isUnbound() {
        return key == InputConstants.UNKNOWN.getValue();
    }

    public synchronized boolean isDown() {
        return down;
    }

    public synchronized void setDown(boolean down) {
        this.down = down;
    }

    public synchronized void click() {
        clickCount++;
    }

    /** True once per click since the last consume. */
    public synchronized boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    @Override
    public String toString() {
        return name + (isUnbound() ? " (unbound)" : " (key " + key + ")");
    }

    /** The group a mapping is listed under in the controls screen. */
    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
