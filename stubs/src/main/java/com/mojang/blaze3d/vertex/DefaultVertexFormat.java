// Stand-in for Blaze3D's built-in vertex formats.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION = new VertexFormat("position", 12);
    public static final VertexFormat POSITION_TEX = new VertexFormat("position_tex", 20);

    private DefaultVertexFormat() {
    }
}
