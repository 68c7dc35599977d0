/*
 * Tests once, on the render thread, whether the OpenGL device can allocate a 1x1 RGBA16F
 * half-float texture and use it as a complete framebuffer colour attachment. The answer is cached
 * in a static field for later calls. Non-OpenGL devices get false without any probe or caching.
 * The probe saves the 2D texture binding and the draw and read framebuffer bindings first, then
 * restores them and deletes its own objects whatever happens.
 */
package indi.etern.musichud.client.ui.render.gpu.blaze3d.gl;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.backend.opengl.GlStateManager;

import indi.etern.musichud.client.ui.render.gpu.blaze3d.Blaze3dBackends;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** OpenGL capability probes whose results are cached after the first run. */
final class GlSupportProbe {
    /**
     * Null until the first OpenGL probe finishes, then holds its result, including a false caused
     * by a caught exception.
     */
    private static Boolean halfFloatColorBuffer;

    private GlSupportProbe() {}

    static boolean supportsHalfFloatColorBuffer(GpuDevice device) {
        RenderSystem.assertOnRenderThread();
        if (!Blaze3dBackends.isOpenGl(device))
            return false;
        if (halfFloatColorBuffer != null)
            return halfFloatColorBuffer;

        boolean supported = false;
        int texture = 0;
        int framebuffer = 0;
        // Read before any GL change so the finally block can restore them even if the probe
        // throws.
        int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        try {
            // Stale errors are drained so the glGetError check after the allocation reflects only
            // that call.
            GlStateManager.clearGlErrors();
            texture = GlStateManager._genTexture();
            GlStateManager._bindTexture(texture);
            // Null data allocates storage only; a driver without RGBA16F textures reports an error
            // here and the framebuffer step is skipped.
            GL11.glTexImage2D(
                    GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F,
                    1, 1, 0, GL11.GL_RGBA, GL30.GL_HALF_FLOAT,
                    (ByteBuffer) null);
            if (GL11.glGetError() == GL11.GL_NO_ERROR) {
                framebuffer = GL30.glGenFramebuffers();
                GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
                GL30.glFramebufferTexture2D(
                        GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                        GL11.GL_TEXTURE_2D, texture, 0);
                // Allocation can succeed while the format is still not colour-renderable, so only
                // framebuffer completeness counts as support.
                supported = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER)
                        == GL30.GL_FRAMEBUFFER_COMPLETE;
            }
        } catch (RuntimeException | Error ignored) {
        } finally {
            // Binding GL_FRAMEBUFFER above replaced both the draw and read bindings, so each is
            // restored to its own saved value.
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
            if (framebuffer != 0)
                GL30.glDeleteFramebuffers(framebuffer);
            GlStateManager._bindTexture(previousTexture);
            // Zero means generation never ran, so there is nothing to delete.
            if (texture != 0)
                GlStateManager._deleteTexture(texture);
        }
        halfFloatColorBuffer = supported;
        return supported;
    }
}
