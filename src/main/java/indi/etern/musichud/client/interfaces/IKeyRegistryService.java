/*
 * Key mappings and their actions, reached through getInstance, which always returns the NeoForge
 * implementation that hands the mappings to the game.
 */
package indi.etern.musichud.client.interfaces;

import indi.etern.musichud.client.neoforge.NeoForgeKeyRegistryService;

import net.minecraft.client.KeyMapping;

/// Key mappings with their actions.
public interface IKeyRegistryService {
    static IKeyRegistryService getInstance() {
        return NeoForgeKeyRegistryService.INSTANCE;
    }

    /** Registers the mapping with the game; the action runs once for each hold of its key. */
    void register(KeyMapping mapping, Runnable action);
}
