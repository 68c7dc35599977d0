// Stand-in for renderpearl's OpenGL state calls: each forwards to GL. Only reached when the
// device is OpenGL, which the stand-in renderer is not.
package com.mojang.renderpearl.backend.opengl;

import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GL40C;

public final class GlStateManager {
    private GlStateManager() {
    }

    public static void clearGlErrors() {
        while (GL33C.glGetError() != GL33C.GL_NO_ERROR) {
            // Drained.
        }
    }

    public static int _genTexture() {
        return GL33C.glGenTextures();
    }

    public static void _deleteTexture(int texture) {
        GL33C.glDeleteTextures(texture);
    }

    public static void _bindTexture(int texture) {
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture);
    }

    public static void _activeTexture(int unit) {
        GL33C.glActiveTexture(unit);
    }

    public static void _texParameter(int target, int name, int value) {
        GL33C.glTexParameteri(target, name, value);
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
        GL33C.glBindFramebuffer(target, framebuffer);
    }

    public static void _disableScissorTest() {
        GL33C.glDisable(GL33C.GL_SCISSOR_TEST);
    }

    /** Blending on for one draw buffer. */
    public static void _enableBlend(int drawBuffer) {
        GL40C.glEnablei(GL33C.GL_BLEND, drawBuffer);
    }

    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        GL33C.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }

    public static void _disableDepthTest() {
        GL33C.glDisable(GL33C.GL_DEPTH_TEST);
    }

    public static void _depthFunc(int func) {
        GL33C.glDepthFunc(func);
    }

    public static void _depthMask(boolean mask) {
        GL33C.glDepthMask(mask);
    }

    public static void _disableCull() {
        GL33C.glDisable(GL33C.GL_CULL_FACE);
    }
}
