// Stand-in for renderpearl's primitive topologies.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    TRIANGLES,
    TRIANGLE_STRIP,
    LINES
}
