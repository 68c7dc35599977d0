// Stand-in for Blaze3D's built-in vertex formats.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION = new VertexFormat("position", 12);
    public static final VertexFormat POSITION_TEX = new VertexFormat("position_tex", 20);
    // Position, packed colour, UV0 and the packed lightmap coordinates of text.
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = new VertexFormat("position_color_tex_lightmap", 28);

    private DefaultVertexFormat() {
    }
}
