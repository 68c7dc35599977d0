// Stand-in for Blaze3D's vertex format: a name and the bytes of one vertex.
package com.mojang.blaze3d.vertex;

/**
 * Keeps no element list, unlike Blaze3D's, whose size comes from its elements.
 */
public record VertexFormat(String name, int vertexSize) {
}
