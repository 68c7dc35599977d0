/*
 * Ties key mappings to actions for NeoForge. register fills the map, registerMappings hands its
 * keys to the game when the mapping event fires, and each tick passes every mapping's up state to
 * one shared HeldKeyGuard.
 */
package indi.etern.musichud.client.neoforge;

import indi.etern.musichud.client.interfaces.IKeyRegistryService;
import indi.etern.musichud.client.util.HeldKeyGuard;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

public final class NeoForgeKeyRegistryService implements IKeyRegistryService {
    public static final NeoForgeKeyRegistryService INSTANCE = new NeoForgeKeyRegistryService();
    /**
     * One action per mapping; registering the same mapping again replaces its action.
     */
    private final Map<KeyMapping, Runnable> actions = new ConcurrentHashMap<>();
    private final HeldKeyGuard guard = new HeldKeyGuard();
    private NeoForgeKeyRegistryService() {
    }

    @Override
    public void register(KeyMapping mapping, Runnable action) {
        actions.put(mapping, action);
    }

    /** Hands every registered mapping to the game, which lists and binds them. */
    public void registerMappings(RegisterKeyMappingsEvent event) {
        // Only mappings registered before this event fires reach the game.
        actions.keySet().forEach(event::register);
    }

    /**
     * Checked after each tick: a key's clicks are drained while it is held, the action runs for the
     * first only, and the hold ends once the key is up.
     */
    public void onClientTickPost(ClientTickEvent.Post event) {
        // The guard gets the key-up flag as !isDown(); the argument it passes back is ignored, and
        // the action just runs.
        actions.forEach((mapping, action) -> guard.run(mapping, !mapping.isDown(), held -> action.run()));
    }
}
