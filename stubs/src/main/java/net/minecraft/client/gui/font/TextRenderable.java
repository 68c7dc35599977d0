// Stand-in for Minecraft's prepared glyph or text effect: its texture, pipeline and quad.
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import org.joml.Matrix4f;

public interface TextRenderable {
    GpuTextureView textureView();

    RenderPipeline guiPipeline();

    void render(Matrix4f pose, VertexConsumer consumer, int packedLight, boolean flat);

    /** A glyph (as opposed to an underline or background effect). */
    interface Styled extends TextRenderable {
    }
}
