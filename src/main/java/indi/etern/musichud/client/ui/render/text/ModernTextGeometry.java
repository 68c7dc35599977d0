/*
 * Turns a plain string into gradient-colored text render states using ModernUI's layout engine and
 * glyph atlases. build looks up a layout and lets resolveDraw pick a drawing mode from the pose:
 * pixel-aligned direct mask, uniformly scaled direct mask, or SDF. From that mode it derives the
 * pixel density and font size, and it bakes the glyphs into a cache keyed by layout and font size.
 * It then cuts the glyph sequence into runs of equal RunKey and wraps each run in a ModernTextRun
 * inside a GradientTextRenderState. When a run is drawn, writeVertices reads the cached glyphs
 * again and emits one quad per glyph, with colors sampled from the gradient at the quad's left and
 * right edges.
 */
package indi.etern.musichud.client.ui.render.text;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import icyllis.modernui.mc.text.BitmapFont;
import icyllis.modernui.mc.text.GlyphManager;
import icyllis.modernui.mc.text.ModernBakedGlyph;
import icyllis.modernui.mc.text.ModernTextRenderer;
import icyllis.modernui.mc.text.TextLayout;
import icyllis.modernui.mc.text.TextLayoutEngine;
import icyllis.modernui.mc.text.TextLayoutProcessor;
import icyllis.modernui.mc.text.TextRenderType;

import indi.etern.musichud.client.ui.render.gpu.blaze3d.SceneSamplers;
import indi.etern.musichud.client.ui.render.pipeline.SceneRenderPipelines;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

/**
 * Builds gradient text render states from ModernUI text layouts. Instead of a single color per
 * glyph, a {@linkplain GradientSpec#sample(float, float) gradient color} is written per vertex,
 * keyed on the glyph's x-coordinate, so one glyph can span part of the gradient.
 *
 * <p>Runs are split by pipeline/texture (font atlas vs emoji vs {@link BitmapFont}) so the
 * renderer can draw each run over its own texture.
 */
public final class ModernTextGeometry {
    private static final Random OBFUSCATED_RANDOM = new Random();
    private static final Map<TextLayout, Map<Integer, ModernBakedGlyph[]>> GLYPH_CACHE =
            new WeakHashMap<>();

    private ModernTextGeometry() {
    }

    public static List<GradientTextRenderState> build(Font font, String plain, int drawX, int drawY,
                                                     GradientSpec gradient, float alpha,
                                                     TextEdgeFade edgeFade,
                                                     @Nullable ScreenRectangle scissor,
                                                     Matrix3x2f pose) {
        TextLayout layout = TextLayoutEngine.getInstance().lookupVanillaLayout(plain);
        // Clamped to at least 1 because it later divides glyph x positions to get the gradient
        // coordinate.
        float totalAdvance = Math.max(1.0f, layout.getTotalAdvance());
        // An empty layout yields no render states at all.
        if (totalAdvance <= 1.0f && layout.getGlyphs().length == 0) {
            return List.of();
        }
        int resLevel = layout.getCreatedResLevel();
        // The states below get the pose from drawSetup, not the caller's pose; that pose may have
        // had its translation folded into the origin.
        DrawSetup drawSetup = resolveDraw(pose, drawX, drawY, resLevel);
        int mode = drawSetup.mode();
        float pixelDensity;
        // modes: 0 = direct mask, 1 = SDF, 4 = uniformly scaled direct mask
        if (mode == 1) {
            pixelDensity = TextLayoutEngine.adjustPixelDensityForSDF(resLevel);
        } else if (mode == 4) {
            if (drawSetup.uniformScale() <= 0.001f) {
                return List.of();
            }
            // Uniform scaling goes into the density instead of the pose. For example, resLevel 2
            // and scale 1.5 give density 3, and mode becomes 0 so the glyphs are drawn as
            // pixel-snapped direct mask at that density.
            pixelDensity = resLevel * drawSetup.uniformScale();
            mode = 0;
        } else {
            pixelDensity = resLevel;
        }
        float inverseDensity = 1.0f / pixelDensity;
        int fontSize = TextLayoutProcessor.computeFontSize(pixelDensity);
        boolean directMask = mode == 0;

        // Bakes the glyphs into GLYPH_CACHE ahead of time; writeVertices fetches the same array
        // again with the same layout and font size.
        bakedGlyphs(layout, fontSize);
        int[] flags = layout.getGlyphFlags();

        List<GradientTextRenderState> states = new ArrayList<>();
        int runStart = 0;
        RunKey runKey = null;
        // Runs one past the end so that the null key at i == flags.length closes the last run. For
        // keys A, A, B the loop emits runs [0,2) and [2,3).
        for (int i = 0; i <= flags.length; i++) {
            RunKey key = i == flags.length ? null
                                           : keyOf(layout, flags[i], i, mode, directMask);
            // runKey is non-null here, because i > runStart means at least one key has already
            // been stored.
            if (i > runStart && (key == null || !key.equals(runKey))) {
                GradientTextRun run = new ModernTextRun(layout, runStart, i, fontSize, pixelDensity,
                                                        inverseDensity, directMask, runKey.pipeline,
                                                        runKey.kind, runKey.bitmapFont,
                                                        runKey.isColorEmoji,
                                                        drawSetup.originX(), drawSetup.originY(),
                                                        totalAdvance);
                states.add(new GradientTextRenderState(drawSetup.pose(), run, gradient, alpha,
                                                       edgeFade, scissor));
                runStart = i;
            }
            runKey = key;
        }
        return states;
    }

    /**
     * Chooses mode 0 for a pure translation, 4 for uniform scale when sComputeDeviceFontSize is
     * on, and 1 for SDF when allowed, falling back to 0. It works on a copy of the pose, so the
     * caller's matrix is not changed.
     */
    private static DrawSetup resolveDraw(Matrix3x2f pose, float drawX, float drawY, int resLevel) {
        Matrix3x2f ctm = new Matrix3x2f(pose);
        int mode;
        boolean translationOnly = approxZero(ctm.m01) && approxZero(ctm.m10) &&
                                  approxEqual(ctm.m00, 1.0f) && approxEqual(ctm.m11, 1.0f);
        if (translationOnly) {
            mode = 0;
        } else if (ModernTextRenderer.sComputeDeviceFontSize && approxZero(ctm.m01) &&
                   approxZero(ctm.m10) && approxEqual(ctm.m00, ctm.m11)) {
            mode = 4;
        } else if (ModernTextRenderer.sAllowSDFTextIn2D) {
            mode = 1;
        } else {
            mode = 0;
        }

        float uniformScale = 1.0f;
        // With device font sizing, translation moves out of the matrix into the draw origin,
        // divided by the scale. Scale 2 with translation (10, 20) adds (5, 10) to drawX/drawY. The
        // remaining scale is then rechecked: 1 gives mode 0, scales up to minimumScale stay as
        // scaled direct mask, and larger ones switch to SDF if allowed.
        if (ModernTextRenderer.sComputeDeviceFontSize &&
            (translationOnly || mode == 4)) {
            drawX += ctm.m20 / ctm.m00;
            drawY += ctm.m21 / ctm.m11;
            ctm.m20 = 0.0f;
            ctm.m21 = 0.0f;
            uniformScale = ctm.m00;
            if (approxEqual(uniformScale, 1.0f)) {
                mode = 0;
            } else {
                float minimumScale = Math.max(1.0f,
                                              (float) TextLayoutEngine.sMinPixelDensityForSDF / resLevel);
                if (uniformScale <= minimumScale) {
                    mode = 4;
                } else {
                    mode = ModernTextRenderer.sAllowSDFTextIn2D ? 1 : 0;
                }
            }
        }

        return new DrawSetup(mode, ctm, drawX, drawY, uniformScale);
    }

    /**
     * The 1e-5 tolerance absorbs float error so that near-identity poses still count as
     * translation-only.
     */
    private static boolean approxZero(float value) {
        return Math.abs(value) <= 1.0e-5f;
    }

    private static boolean approxEqual(float a, float b) {
        return Math.abs(a - b) <= 1.0e-5f;
    }

    /**
     * originX/originY are the draw position after any translation was folded in. uniformScale is
     * the pose's m00 only when that folding happened; otherwise it is 1.
     */
    private record DrawSetup(int mode, Matrix3x2f pose, float originX, float originY,
                             float uniformScale) {
    }

    /**
     * Selects which GlyphManager atlas texture a run samples.
     */
    private enum TextureKind {
        FONT,
        EMOJI,
        BITMAP,
    }

    /**
     * Record equality decides where runs split, so a change of pipeline, texture kind, bitmap font
     * instance or emoji flag starts a new run.
     */
    private record RunKey(RenderPipeline pipeline, TextureKind kind, @Nullable BitmapFont bitmapFont,
                          boolean isColorEmoji) {
    }

    /**
     * Bitmap-font glyphs get the BITMAP kind with their font instance, and other flagged glyphs
     * are treated as color emoji. Regular glyphs use the gradient pipeline in direct mask and
     * ModernUI's GUI pipeline for the current mode otherwise.
     */
    private static RunKey keyOf(TextLayout layout, int flags, int index, int mode,
                                boolean directMask) {
        // bitmap font or emoji glyph
        if ((flags & 0x20000000) != 0) {
            if ((Object) layout.getFont(index) instanceof BitmapFont bitmapFont) {
                return new RunKey(TextRenderType.getPipelineForGui(0, true),
                                  TextureKind.BITMAP, bitmapFont, false);
            }
            return new RunKey(TextRenderType.getPipelineForGui(0, false),
                              TextureKind.EMOJI, null, true);
        }
        return new RunKey(directMask ? SceneRenderPipelines.GRADIENT_TEXT
                                     : TextRenderType.getPipelineForGui(mode, false),
                          TextureKind.FONT, null, false);
    }

    /**
     * Builds the array once per layout and font size, looking up each glyph in its own font at
     * that size; later calls return the cached array.
     */
    private static ModernBakedGlyph[] bakedGlyphs(TextLayout layout, int fontSize) {
        return GLYPH_CACHE.computeIfAbsent(layout, key -> new HashMap<>())
                .computeIfAbsent(fontSize, size -> {
                    int[] rawGlyphs = layout.getGlyphs();
                    int[] flags = layout.getGlyphFlags();
                    GlyphManager glyphManager = GlyphManager.getInstance();
                    ModernBakedGlyph[] baked = new ModernBakedGlyph[rawGlyphs.length];
                    for (int i = 0; i < baked.length; i++) {
                        // obfuscated glyphs get a set of candidate glyphs
                        baked[i] = (flags[i] & 0x10000000) != 0
                                   ? glyphManager.lookupFastChars(layout.getFont(i), size,
                                                                  rawGlyphs[i])
                                   : glyphManager.lookupGlyph(layout.getFont(i), size, rawGlyphs[i]);
                    }
                    return baked;
                });
    }

    /**
     * Draws glyphs [start, end) of one layout; every glyph in that range shares one pipeline and
     * one texture.
     */
    private static final class ModernTextRun implements GradientTextRun {
        private final TextLayout layout;
        private final int start;
        private final int end;
        private final int fontSize;
        private final float density;
        private final float invDensity;
        private final boolean directMask;
        private final RenderPipeline pipeline;
        private final TextureKind kind;
        private final @Nullable BitmapFont bitmapFont;
        private final boolean isColorEmoji;
        /**
         * Added to every quad, while glyph positions stay local so that the edge fade and the
         * gradient work in layout space.
         */
        private final float originX;
        private final float originY;
        /**
         * The gradient position for x is x / totalAdvance, so the layout's full width spans 0 to
         * 1.
         */
        private final float totalAdvance;

        ModernTextRun(TextLayout layout, int start, int end, int fontSize, float density,
                      float invDensity, boolean directMask, RenderPipeline pipeline,
                      TextureKind kind, @Nullable BitmapFont bitmapFont, boolean isColorEmoji,
                      float originX, float originY, float totalAdvance) {
            this.layout = layout;
            this.start = start;
            this.end = end;
            this.fontSize = fontSize;
            this.density = density;
            this.invDensity = invDensity;
            this.directMask = directMask;
            this.pipeline = pipeline;
            this.kind = kind;
            this.bitmapFont = bitmapFont;
            this.isColorEmoji = isColorEmoji;
            this.originX = originX;
            this.originY = originY;
            this.totalAdvance = totalAdvance;
        }

        @Override
        public RenderPipeline pipeline() {
            return pipeline;
        }

        @Override
        public GpuTextureView texture() {
            GlyphManager glyphManager = GlyphManager.getInstance();
            return switch (kind) {
                case FONT -> glyphManager.getFontTexture().getTextureView();
                case EMOJI -> glyphManager.getEmojiTexture().getTextureView();
                // bitmapFont is set only for the BITMAP kind, and this is the only case that reads
                // it.
                case BITMAP -> glyphManager.getCurrentTexture(bitmapFont).getTextureView();
            };
        }

        @Override
        public GpuSampler sampler() {
            // Direct-mask quads are snapped to device pixels, so nearest sampling maps texels one
            // to one. The other case that reaches here is SDF, which uses linear filtering.
            return directMask ? SceneSamplers.nearestClamp() : SceneSamplers.linearClamp();
        }

        @Override
        public void writeVertices(VertexConsumer consumer, Matrix3x2f pose, GradientSpec gradient,
                                  float alpha, TextEdgeFade edgeFade) {
            // The same array that build() baked, keyed on layout and fontSize.
            ModernBakedGlyph[] glyphs = bakedGlyphs(layout, fontSize);
            float[] positions = layout.getPositions();
            int[] flags = layout.getGlyphFlags();
            for (int i = start; i < end; i++) {
                ModernBakedGlyph glyph = glyphAt(glyphs, i, flags[i]);
                if (glyph == null || glyph.x == Integer.MIN_VALUE) {
                    continue;
                }
                int sampleFlags = flags[i];
                boolean bitmapFontOrEmoji = (sampleFlags & 0x20000000) != 0;
                boolean obliqueShear = false;
                int baselineDelta = 0;
                // Positions are interleaved x, y pairs, so glyph 3 reads indices 6 and 7.
                float charX = positions[i << 1];
                float charY = positions[i << 1 | 1];
                float glyphX;
                float glyphY;
                float glyphWidth;
                float glyphHeight;

                if (bitmapFontOrEmoji) {
                    float scale;
                    if (!isColorEmoji) {
                        // Bitmap and emoji glyph metrics use fixed scales instead of invDensity.
                        // baselineDelta feeds the italic shear below.
                        baselineDelta = -glyph.y / 8;
                        scale = 0.125f;
                    } else {
                        baselineDelta = 7;
                        scale = TextLayoutProcessor.sBaseFontSize / 64f;
                    }
                    // synthetic italic
                    obliqueShear = (sampleFlags & 0x2000000) != 0;
                    glyphX = charX + glyph.x * scale;
                    glyphY = TextLayout.sBaselineOffset + charY + glyph.y * scale;
                    glyphWidth = glyph.width * scale;
                    glyphHeight = glyph.height * scale;
                } else {
                    // Atlas metrics are in device pixels, and invDensity converts them to layout
                    // units: width 10 at density 2 becomes 5.
                    glyphX = charX + glyph.x * invDensity;
                    glyphY = TextLayout.sBaselineOffset + charY + glyph.y * invDensity;
                    glyphWidth = glyph.width * invDensity;
                    glyphHeight = glyph.height * invDensity;
                }

                if (directMask) {
                    // Snaps the glyph to the device pixel grid. glyphX 3.3 at density 2 gives
                    // round(6.6) = 7, so the result is 3.5.
                    glyphX = Math.round(glyphX * density) * invDensity;
                    glyphY = Math.round(glyphY * density) * invDensity;
                }

                // Fade factors are taken at both horizontal edges in local space, before originX
                // is added, which matches the local coordinates TextEdgeFade.between produces.
                float leftAlpha = alpha * edgeFade.factorAt(glyphX);
                float rightAlpha = alpha * edgeFade.factorAt(glyphX + glyphWidth);
                int leftColor;
                int rightColor;
                if (isColorEmoji) {
                    // Emoji keep their own colors: white RGB with only the faded alpha in the top
                    // byte. Alpha 0.5 gives 127 << 24.
                    leftColor = Math.clamp((int) (leftAlpha * 255.0f), 0, 255) << 24 | 0xFF_FFFF;
                    rightColor = Math.clamp((int) (rightAlpha * 255.0f), 0, 255) << 24 | 0xFF_FFFF;
                } else {
                    // With totalAdvance 100, a glyph at x 25 with width 10 samples the gradient at
                    // 0.25 and 0.35.
                    leftColor = gradient.sample(glyphX / totalAdvance, leftAlpha);
                    rightColor = gradient.sample((glyphX + glyphWidth) / totalAdvance, rightAlpha);
                }

                float shearLeft = 0f;
                float shearRight = 0f;
                if (obliqueShear) {
                    // Top vertices shift by 0.25 * baselineDelta and bottom ones by 0.25 *
                    // (baselineDelta - height), so the top leans 0.25 * height right of the
                    // bottom. Height 8 and delta 7 give +1.75 and -0.25.
                    shearLeft = 0.25f * baselineDelta;
                    shearRight = 0.25f * (baselineDelta - glyphHeight);
                }

                float left = originX + glyphX;
                float top = originY + glyphY;
                float tu1 = glyph.u1;
                float tv1 = glyph.v1;
                float tu2 = glyph.u2;
                float tv2 = glyph.v2;
                // Grows direct-mask atlas quads by one device pixel on each side and widens the
                // UVs by one texel to match, which keeps the texel-to-pixel ratio unchanged.
                if (directMask && !bitmapFontOrEmoji) {
                    float texelU = (tu2 - tu1) / glyph.width;
                    float texelV = (tv2 - tv1) / glyph.height;
                    left -= invDensity;
                    top -= invDensity;
                    glyphWidth += 2.0f * invDensity;
                    glyphHeight += 2.0f * invDensity;
                    tu1 -= texelU;
                    tv1 -= texelV;
                    tu2 += texelU;
                    tv2 += texelV;
                }

                // Vertices go top-left, bottom-left, bottom-right, top-right. Left vertices carry
                // leftColor and right ones rightColor, so the gradient interpolates across each
                // quad.
                consumer.addVertexWith2DPose(pose, left + shearLeft, top)
                        .setColor(leftColor)
                        .setUv(tu1, tv1)
                        .setLight(15728880);
                consumer.addVertexWith2DPose(pose, left + shearRight, top + glyphHeight)
                        .setColor(leftColor)
                        .setUv(tu1, tv2)
                        .setLight(15728880);
                consumer.addVertexWith2DPose(pose,
                                             left + glyphWidth + shearRight,
                                             top + glyphHeight)
                        .setColor(rightColor)
                        .setUv(tu2, tv2)
                        .setLight(15728880);
                consumer.addVertexWith2DPose(pose, left + glyphWidth + shearLeft, top)
                        .setColor(rightColor)
                        .setUv(tu2, tv1)
                        .setLight(15728880);
            }
        }

        private static @Nullable ModernBakedGlyph glyphAt(ModernBakedGlyph[] glyphs, int index,
                                                          int flags) {
            ModernBakedGlyph glyph = glyphs[index];
            if (glyph == null) {
                return null;
            }
            // obfuscated: pick a random glyph from the set
            if ((flags & 0x10000000) != 0) {
                GlyphManager.FastCharSet set = (GlyphManager.FastCharSet) (Object) glyph;
                if (set.glyphs.isEmpty()) {
                    return null;
                }
                return (ModernBakedGlyph) set.glyphs.get(OBFUSCATED_RANDOM.nextInt(set.glyphs.size()));
            }
            return glyph;
        }
    }
}
