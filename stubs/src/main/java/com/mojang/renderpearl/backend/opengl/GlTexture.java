// Stand-in for renderpearl's OpenGL texture: a texture with a GL name. Only an OpenGL device
// makes these, which the stand-in renderer is not.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.backend.common.BaseGpuTexture;

public class GlTexture extends BaseGpuTexture {
    protected final int id;

    protected GlTexture(int usage, String label, GpuFormat format, int width, int height,
                        int depthOrLayers, int mipLevels, int id) {
        super(usage, label, format, width, height, depthOrLayers, mipLevels);
        this.id = id;
    }

    public int glId() {
        return id;
    }
}
