/*
 * Bridges textures between the game's OpenGL renderer and arc3d in both directions, and hands the
 * GL context between the two. exportTexture wraps a scene texture's GL name as an arc3d
 * GraniteImage. importImage turns an arc3d GLTexture into a wrapped game texture plus a texture
 * view. Each result holds its wrapper and releases it in close. prepareGameGraphics sets GL state
 * for the game's drawing, and restoreArc3d asks arc3d's immediate context to reset all of its
 * tracked state. All failure paths return null instead of throwing.
 */
package indi.etern.musichud.client.ui.render.interop.gl;

import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.opengl.GlStateManager;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import icyllis.arc3d.core.ColorSpaces;
import icyllis.arc3d.engine.Image;
import icyllis.arc3d.engine.ImageProxy;
import icyllis.arc3d.engine.ImageProxyView;
import icyllis.arc3d.engine.ImmediateContext;
import icyllis.arc3d.granite.GraniteImage;
import icyllis.arc3d.opengl.GLBackendImage;
import icyllis.arc3d.opengl.GLDevice;
import icyllis.arc3d.opengl.GLImageDesc;
import icyllis.arc3d.opengl.GLTexture;
import icyllis.arc3d.opengl.GLTextureMutableState;
import icyllis.modernui.core.Core;
import icyllis.modernui.mc.MuiModApi;
import icyllis.modernui.mc.b3d.GlTexture_Wrapped;

import indi.etern.musichud.client.ui.render.gpu.SceneGpuTexture;
import indi.etern.musichud.client.ui.render.gpu.blaze3d.BlazeTextureViewRef;
import indi.etern.musichud.client.ui.render.gpu.blaze3d.SceneGpuTextureImpl;
import indi.etern.musichud.client.ui.render.gpu.blaze3d.gl.NeoForgeValidationBridge;
import indi.etern.musichud.client.ui.render.interop.InteropCapabilities;
import indi.etern.musichud.client.ui.render.interop.InteropSource;
import indi.etern.musichud.client.ui.render.interop.InteropTarget;
import indi.etern.musichud.client.ui.render.interop.InteropUsage;
import indi.etern.musichud.client.ui.render.interop.SceneInteropBackend;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL33C;

/**
 * Interop backend for arc3d's OpenGL backend and the GL rendering backends.
 *
 * <p>Exporting wraps the scene's GL texture id as an arc3d image; importing wraps an arc3d GL
 * texture in a wrapped texture object and creates a game texture view for it.
 */
public final class GlInteropBackend implements SceneInteropBackend {

    /**
     * Single shared instance; the private constructor allows no other.
     */
    public static final GlInteropBackend INSTANCE = new GlInteropBackend();

    /** Full context reset mask. */
    private static final int ALL_STATE = 0x1FF;

    private GlInteropBackend() {
    }

    @Override
    public InteropCapabilities capabilities() {
        // On GL both directions are reported as supported with no runtime check, unlike the Vulkan
        // backend.
        return InteropCapabilities.FULL;
    }

    @Override
    @Nullable
    public InteropSource importImage(@Nullable Image image, InteropUsage usage) {
        // Anything other than a GL texture is rejected, but its reference is still released, so
        // the image passed in does not leak on this path.
        if (!(image instanceof GLTexture texture)) {
            if (image != null) image.unref();
            return null;
        }
        int textureId = texture.getHandle();
        // A zero handle, or a name GL does not recognise as a texture, is rejected and
        // unreferenced before any wrapper exists.
        if (textureId == 0 || !GL11.glIsTexture(textureId)) {
            texture.unref();
            return null;
        }
        GlTexture_Wrapped wrapped = null;
        try {
            // From here on, the wrapper holds arc3d's reference, and Source.close releases it by
            // closing the wrapper after the view.
            wrapped = new GlTexture_Wrapped(texture);
            GpuTextureView view = MuiModApi.get().getRealGpuDevice()
                    .createTextureView(wrapped);
            return new Source(wrapped, view, texture.getWidth(), texture.getHeight());
        } catch (Throwable t) {
            // A wrapper exists here only if creating the view failed, so closing it releases the
            // reference it took over.
            if (wrapped != null) {
                wrapped.close();
            } else {
                // No wrapper took ownership: release arc3d's reference ourselves.
                texture.unref();
            }
            return null;
        }
    }

    @Override
    @Nullable
    public InteropTarget exportTexture(@Nullable SceneGpuTexture texture, InteropUsage usage) {
        if (!(texture instanceof SceneGpuTextureImpl impl)) {
            return null;
        }
        // textureId stays 0 when the unwrapped texture is not a GL texture, so the check below
        // rejects that case too.
        int textureId = 0;
        if (NeoForgeValidationBridge.unwrap(impl.gpuTexture()) instanceof GlTexture glTexture) {
            textureId = glTexture.glId();
        }
        int width = impl.width();
        int height = impl.height();
        // Example: a texture 256 wide and 0 high fails height < 1 and returns null before any
        // arc3d object is built.
        if (textureId == 0 || width < 1 || height < 1) {
            return null;
        }
        try {
            // Any throw from here on ends in null, including one from fetching the UI recording
            // context.
            GLDevice device = (GLDevice) (Object) Core.requireUiRecordingContext().getDevice();
            GLImageDesc desc = new GLImageDesc(
                    GL11.GL_TEXTURE_2D, GL11.GL_RGBA8,
                    1,
                    3,
                    width, height, 1, 1, 1,
                    1, 0);
            GLTexture glTexture = GLTexture.wrap(device, new GLBackendImage(
                    textureId, desc, new GLTextureMutableState()));
            // A null from wrap means arc3d refused the backend image, and nothing has been
            // allocated that needs releasing.
            if (glTexture == null) {
                return null;
            }
            var proxy = ImageProxy.wrap(glTexture);
            GraniteImage arc = new GraniteImage(
                    Core.requireUiRecordingContext(), new ImageProxyView(proxy),
                    3, 2, ColorSpaces.SRGB);
            // Target keeps the GraniteImage's reference and drops it in close.
            return new Target(arc, width, height);
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public void prepareGameGraphics() {
        // Unbind arc3d's samplers and reset the GL state machine to a clean default
        // before the game renders.
        for (int i = 0; i <= 3; i++) {
            // Clears sampler units 0 to 3, the same units whose textures are unbound further down.
            GL33C.glBindSampler(i, 0);
        }
        GL33C.glDisable(GL33C.GL_STENCIL_TEST);
        GlStateManager._disableScissorTest();
        GL33C.glDisable(GL33C.GL_SCISSOR_TEST);
        // Each state is set twice, once through GlStateManager and once with a raw GL call, so the
        // manager's tracked value and the real context end up the same.
        GlStateManager._blendFuncSeparate(
                GL33C.GL_SRC_ALPHA, GL33C.GL_ONE_MINUS_SRC_ALPHA,
                GL33C.GL_ONE, GL33C.GL_ZERO);
        GL33C.glBlendFuncSeparate(GL33C.GL_SRC_ALPHA, GL33C.GL_ONE_MINUS_SRC_ALPHA, GL33C.GL_ONE, GL33C.GL_ZERO);
        GlStateManager._enableBlend(0);
        GL33C.glEnable(GL33C.GL_BLEND);
        GL33C.glBlendEquation(GL33C.GL_FUNC_ADD);
        GlStateManager._disableDepthTest();
        GL33C.glDisable(GL33C.GL_DEPTH_TEST);
        GlStateManager._depthFunc(GL33C.GL_LEQUAL);
        GL33C.glDepthFunc(GL33C.GL_LEQUAL);
        GlStateManager._depthMask(true);
        GL33C.glDepthMask(true);
        // Walks the units from 3 down to 0 so the last _activeTexture call leaves unit 0 active in
        // GlStateManager; the raw call below does the same for GL itself.
        for (int i = 3; i >= 0; i--) {
            GlStateManager._activeTexture(GL33C.GL_TEXTURE0 + i);
            GlStateManager._bindTexture(0);
        }
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
        GlStateManager._disableCull();
    }

    @Override
    public void restoreArc3d() {
        try {
            // Uses the immediate context rather than the UI recording context that export uses; if
            // it cannot be obtained, the method does nothing.
            Core.requireImmediateContext().resetContext(ALL_STATE);
        } catch (RuntimeException e) {
            // No usable context; nothing to restore.
        }
    }

    @Override
    public void flushArc3d(ImmediateContext context) {
        // Only a GL device has render calls to flush; on any other device this does nothing.
        if ((Object) context.getDevice() instanceof GLDevice glDevice) {
            glDevice.flushRenderCalls();
        }
    }

    private record Source(GlTexture_Wrapped texture, GpuTextureView view, int width, int height)
            implements InteropSource, BlazeTextureViewRef {

        @Override
        public void close() {
            // The view is closed before the wrapped texture it was created from.
            view.close();
            texture.close();
        }
    }

    private record Target(GraniteImage image, int width, int height) implements InteropTarget {

        @Override
        public icyllis.arc3d.sketch.Image arcImage() {
            return image;
        }

        @Override
        public void close() {
            image.unref();
        }
    }
}
