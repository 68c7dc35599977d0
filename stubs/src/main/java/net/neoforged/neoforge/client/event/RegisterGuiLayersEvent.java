// Stand-in for NeoForge's GUI layer registration, posted on the mod buses at start. The game's
// own layers are absent, so "above all" and "below all" order only the mods' layers.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.SequencedMap;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.gui.GuiLayer;

public class RegisterGuiLayersEvent extends Event {
    private final LinkedHashMap<Identifier, GuiLayer> layers = new LinkedHashMap<>();

    public void registerAboveAll(Identifier id, GuiLayer layer) {
        checkNew(id);
        layers.putLast(id, layer);
    }

    public void registerBelowAll(Identifier id, GuiLayer layer) {
        checkNew(id);
        layers.putFirst(id, layer);
    }

    /** The layers in drawing order, bottom first. */
    public SequencedMap<Identifier, GuiLayer> layers() {
        return layers;
    }

    private void checkNew(Identifier id) {
        if (layers.containsKey(id)) throw new IllegalArgumentException("GUI layer already registered: " + id);
    }
}
