// Stand-in for renderpearl's blend function; the mod only passes none, so it holds no factors.
package com.mojang.renderpearl.api.pipeline;

public record BlendFunction(String name) {
}
