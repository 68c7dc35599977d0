// Stand-in for renderpearl's index sizes.
package com.mojang.renderpearl.api.pipeline;

public enum IndexType {
    SHORT,
    INT
}
