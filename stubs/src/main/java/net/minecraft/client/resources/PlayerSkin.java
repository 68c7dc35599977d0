// Stand-in for a player's skin: the id of its texture in the texture manager.
package net.minecraft.client.resources;

import net.minecraft.resources.Identifier;

public record PlayerSkin(Identifier texture) {
}
