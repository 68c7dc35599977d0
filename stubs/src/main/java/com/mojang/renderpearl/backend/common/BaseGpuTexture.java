// Stand-in for renderpearl's common texture base: the fields every backend's texture declares.
package com.mojang.renderpearl.backend.common;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

public class BaseGpuTexture implements GpuTexture {
    // Not final: renderpearl's own texture aliases fill them in reflectively.
    protected GpuFormat format;
    protected int width;
    protected int height;
    protected int depthOrLayers;
    protected int mipLevels;
    protected int usage;
    protected String label;
    private boolean closed;

    public BaseGpuTexture(int usage, String label, GpuFormat format, int width, int height,
                          int depthOrLayers, int mipLevels) {
        this.usage = usage;
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
        this.depthOrLayers = depthOrLayers;
        this.mipLevels = mipLevels;
    }

    @Override
    public int usage() {
        return usage;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public GpuFormat getFormat() {
        return format;
    }

    @Override
    public int getWidth(int mipLevel) {
        return Math.max(1, width >> mipLevel);
    }

    @Override
    public int getHeight(int mipLevel) {
        return Math.max(1, height >> mipLevel);
    }

    @Override
    public int getDepthOrLayers() {
        return depthOrLayers;
    }

    @Override
    public int getMipLevels() {
        return mipLevels;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public String toString() {
        return "texture '" + label + "' " + width + "x" + height + " " + format;
    }
}
