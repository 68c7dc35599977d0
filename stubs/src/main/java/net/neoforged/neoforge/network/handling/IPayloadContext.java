// Stand-in for NeoForge's payload context: the player at the other end of the connection (on the
// client, its own player).
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface IPayloadContext {
    /**
     * Only the player here; NeoForge's context also offers reply and enqueueWork, among others.
     */
    Player player();
}
