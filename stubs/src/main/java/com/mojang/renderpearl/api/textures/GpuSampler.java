// Stand-in for renderpearl's sampler: remembers its filter and whether it samples mipmaps.
package com.mojang.renderpearl.api.textures;

public record GpuSampler(FilterMode filter, boolean mipmaps) {
}
