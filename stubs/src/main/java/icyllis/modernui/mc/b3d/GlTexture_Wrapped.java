// Stand-in for Modern UI's wrapper that shows an Arc3D GL texture to the game as a
// renderpearl texture with the same GL name; closing it leaves the GL texture to Arc3D.
package icyllis.modernui.mc.b3d;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import icyllis.arc3d.opengl.GLTexture;

public class GlTexture_Wrapped extends GlTexture {
    public GlTexture_Wrapped(GLTexture texture) {
        super(USAGE_TEXTURE_BINDING | USAGE_RENDER_ATTACHMENT, "modernui:" + texture.getLabel(),
                GpuFormat.RGBA8_UNORM, texture.getWidth(), texture.getHeight(), 1, 1, texture.getHandle());
    }
}
