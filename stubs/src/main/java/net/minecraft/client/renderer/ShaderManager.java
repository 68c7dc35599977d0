// Stand-in for Minecraft's shader manager: the post effects its resources provide.
package net.minecraft.client.renderer;

import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

public class ShaderManager {
    // The game's own post effects; the stand-in loads no shader resources of its own.
    private static final Set<Identifier> POST_EFFECTS = Set.of(Identifier.withDefaultNamespace("blur"));

    public Stream<Identifier> getAvailablePostEffects() {
        return POST_EFFECTS.stream();
    }
}
