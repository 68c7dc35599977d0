package indi.etern.musichud.client.ui.render.text;

import icyllis.modernui.mc.FontResourceManager;
import icyllis.modernui.mc.text.TextLayoutEngine;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.RuntimeFlags;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

/**
 * Builds gradient text render states, using {@link ModernTextGeometry} when
 * Modern UI's text layout engine is active and {@link VanillaTextGeometry}
 * otherwise or when the modern path fails.
 */
public final class GradientTextRenderer {
    /**
     * Static entry point only.
     */
    private GradientTextRenderer() {
    }

    public static List<GradientTextRenderState> build(Font font, String text, int x, int y,
                                                      GradientSpec gradient, float alpha,
                                                      TextEdgeFade fade,
                                                      @Nullable ScreenRectangle scissor,
                                                      Matrix3x2f pose) {
        try {
            // The cast to Object stops the compiler rejecting this as an impossible type test.
            // Without Modern UI its classes are not asked for (the HUD draws text without it).
            if (RuntimeFlags.isClientUiAvailable()
                    && (Object) FontResourceManager.getInstance() instanceof TextLayoutEngine) {
                return ModernTextGeometry.build(font, text, x, y, gradient, alpha, fade,
                        scissor, pose);
            }
        } catch (Throwable t) {
            MusicHud.getLogger(GradientTextRenderer.class)
                    .debug("Modern gradient text geometry failed", t);
        }
        return VanillaTextGeometry.build(font, text, x, y, gradient, alpha, fade,
                scissor, pose);
    }
}
