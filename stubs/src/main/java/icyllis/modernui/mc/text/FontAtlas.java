// Stand-in for Modern UI's font atlas: a texture glyphs are baked into (empty here).
package icyllis.modernui.mc.text;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public class FontAtlas {
    private final String label;
    private GpuTextureView view;

    FontAtlas(String label) {
        this.label = label;
    }

    public GpuTextureView getTextureView() {
        if (view == null) {
            var device = RenderSystem.getDevice();
            view = device.createTextureView(device.createTexture(label, 4 | 1, GpuFormat.RGBA8_UNORM, 1024, 1024, 1, 1));
        }
        return view;
    }
}
