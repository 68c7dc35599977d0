/*
 * Hands out clamp-to-edge samplers from the render system's shared sampler cache: linear with the
 * flag true, linear with it false, and nearest.
 */
package indi.etern.musichud.client.ui.render.gpu.blaze3d;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

public final class SceneSamplers {
    private SceneSamplers() {}
    public static GpuSampler linearClamp() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR, true);
    }
    /**
     * Same as linearClamp() except that the second argument is false.
     */
    public static GpuSampler linearClampSingleLevel() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR, false);
    }
    public static GpuSampler nearestClamp() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
    }
}
