// Stand-in for renderpearl's GPU texture: what a texture was made with, and whether it is closed.
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;

public interface GpuTexture extends AutoCloseable {
    // Usage bits as Blaze3D numbers them.
    int USAGE_COPY_DST = 1;
    int USAGE_COPY_SRC = 2;
    int USAGE_TEXTURE_BINDING = 4;
    int USAGE_RENDER_ATTACHMENT = 8;

    int usage();

    String getLabel();

    GpuFormat getFormat();

    int getWidth(int mipLevel);

    int getHeight(int mipLevel);

    int getDepthOrLayers();

    int getMipLevels();

    boolean isClosed();

    @Override
    void close();
}
