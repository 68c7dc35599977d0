// Stand-in for renderpearl's colour target: blend, format and write mask.
package com.mojang.renderpearl.api.pipeline;

import java.util.Optional;

import com.mojang.renderpearl.api.GpuFormat;

public record ColorTargetState(Optional<BlendFunction> blend, GpuFormat format, int writeMask) {
}
