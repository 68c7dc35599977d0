// Stand-in for Minecraft's game renderer: here only the main render target.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

public class GameRenderer {
    private final RenderTarget mainRenderTarget;

    public GameRenderer(int width, int height) {
        mainRenderTarget = new RenderTarget("Main", width, height);
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }
}
