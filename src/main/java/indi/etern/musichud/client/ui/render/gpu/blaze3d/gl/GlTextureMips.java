package indi.etern.musichud.client.ui.render.gpu.blaze3d.gl;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.opengl.GlStateManager;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.ui.render.gpu.blaze3d.Blaze3dBackends;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.texture.AbstractTexture;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

/** Best-effort OpenGL mip generation and lazy sampler promotion. */
public final class GlTextureMips {
    private static final Logger LOGGER = MusicHud.getLogger(GlTextureMips.class);
    /**
     * Weak keys let dropped textures leave both sets; keys are the texture as passed in, not the
     * unwrapped one.
     */
    private static final Set<GpuTexture> PREPARED =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private static final Set<GpuTexture> FAILED =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private GlTextureMips() {}

    /**
     * Enables trilinear sampling for one texture without asserting on engines,
     * device wrappers, or driver limits that cannot provide a mip chain.
     */
    public static void enableTrilinear(@Nullable AbstractTexture abstractTexture) {
        if (!Blaze3dBackends.isOpenGl(RenderSystem.getDevice()))
            return;

        GpuTexture texture = abstractTexture == null ? null : abstractTexture.getTexture();
        GpuTexture realTexture = texture == null ? null : NeoForgeValidationBridge.unwrap(texture);
        // Textures that do not resolve to an open GlTexture are skipped without being recorded.
        if (!(realTexture instanceof GlTexture glTexture) || glTexture.isClosed())
            return;
        // Each texture is tried once; a failure is never retried.
        if (PREPARED.contains(texture) || FAILED.contains(texture))
            return;

        int id = glTexture.glId();
        int previousBinding = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            GlStateManager._bindTexture(id);
            // Without draining, an earlier unrelated error would mark this texture FAILED.
            clearGlErrors();
            // Full chain length is floor(log2(max side)) + 1, e.g. 300x200 gives 9 levels and
            // MAX_LEVEL 8; the max(1, ...) keeps a zero size at one level. MAX_LEVEL is raised
            // first because the chain is generated only up to it; a failure restores it.
            int levels = 32 - Integer.numberOfLeadingZeros(
                    Math.max(1, Math.max(glTexture.getWidth(0), glTexture.getHeight(0))));
            int previousMaxLevel = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL);
            GlStateManager._texParameter(
                    GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, Math.max(0, levels - 1));
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
            if (GL11.glGetError() != GL11.GL_NO_ERROR) {
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, previousMaxLevel);
                FAILED.add(texture);
                LOGGER.debug("No mip chain for texture {} ({}x{})",
                        id, glTexture.getWidth(0), glTexture.getHeight(0));
                return;
            }
            PREPARED.add(texture);
            LOGGER.debug("Trilinear sampling enabled for texture {} ({}x{})",
                    id, glTexture.getWidth(0), glTexture.getHeight(0));
        } catch (RuntimeException failure) {
            FAILED.add(texture);
            LOGGER.debug("While generating a mip chain for texture " + id, failure);
        } finally {
            // Runs on every path, including the early return after a GL error.
            GlStateManager._bindTexture(previousBinding);
        }
    }

    private static void clearGlErrors() {
        while (GL11.glGetError() != GL11.GL_NO_ERROR) {
            // Drain stale errors so the mip generation result is attributed correctly.
        }
    }
}
