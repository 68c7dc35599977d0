// Stand-in for NeoForge's server-side payload sender.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Forwards to NetworkRegistry for any Player; NeoForge's sendToPlayer requires a ServerPlayer.
 */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(Player player, CustomPacketPayload payload) {
        NetworkRegistry.sendToPlayer(player, payload);
    }
}
