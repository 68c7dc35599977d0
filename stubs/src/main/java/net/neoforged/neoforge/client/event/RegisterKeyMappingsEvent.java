// Stand-in for NeoForge's key mapping registration, posted on the mod buses at start.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> registered = new ArrayList<>();

    public void register(KeyMapping mapping) {
        // Only listed here; NeoForge's register also adds the mapping to the game's key options.
        registered.add(mapping);
    }

    public List<KeyMapping> registered() {
        return registered;
    }
}
