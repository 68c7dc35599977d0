/*
 * Draws the cover texture as three rotating, scaled layers into a render target with the canvas's
 * aspect ratio. CoverUniform.create turns the cover's dimensions into half spans for the base
 * layer. Its write derives each layer's angle from speed and time and packs centers, rotations,
 * spans, opacity and canvas aspect into seven vec4 slots. apply sizes the target from the canvas,
 * caches it per context and size, then issues one SCENE_COVER_LAYERS draw with the cover as
 * Sampler0.
 */
package indi.etern.musichud.client.ui.render.gpu;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.ui.render.pipeline.SceneUniform;
import indi.etern.musichud.client.ui.render.pipeline.Std140Sizes;
import indi.etern.musichud.client.ui.render.pipeline.Std140Writer;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Composes three rotating copies of the cover into a target shaped like the canvas,
 * with its long edge capped at {@link #MAX_LONG_EDGE}.
 */
public final class SceneCoverLayers {
    private static final Logger LOGGER = MusicHud.getLogger(SceneCoverLayers.class);
    private static final int MAX_LONG_EDGE = 320;
    /**
     * 2 * sqrt(2), about 2.828; its half, about 1.414, is the base layer's half span along the
     * cover's long edge.
     */
    public static final float COVER_LONG_EDGE_SPAN = (float) (2D * Math.sqrt(2D));
    public static final float COVER_BASE_HALF_SPAN = COVER_LONG_EDGE_SPAN / 2F;
    /**
     * Relative to the base, 1.2 / 2.828 gives a scale of about 0.424; the third layer's 1.4 gives
     * about 0.495.
     */
    public static final float SECOND_LAYER_LONG_EDGE_SPAN = 1.2F;
    public static final float SECOND_LAYER_SCALE = SECOND_LAYER_LONG_EDGE_SPAN / COVER_LONG_EDGE_SPAN;
    /**
     * About 0.656; the second layer turns at this fraction of the base angle, offset by half a
     * turn through SECOND_LAYER_PHASE.
     */
    public static final float SECOND_LAYER_SPEED_RATIO = 0.625F * (float) Math.sqrt(1.1D);
    public static final float SECOND_LAYER_PHASE = (float) Math.PI;
    public static final float THIRD_LAYER_LONG_EDGE_SPAN = 1.4F;
    public static final float THIRD_LAYER_SCALE = THIRD_LAYER_LONG_EDGE_SPAN / COVER_LONG_EDGE_SPAN;
    public static final float THIRD_LAYER_SPEED_RATIO = 0.75F;
    public static final float THIRD_LAYER_ORBIT_SPEED_RATIO = 0.375F * (2F / (float) Math.sqrt(5D));
    public static final float THIRD_LAYER_ORBIT_RADIUS = 1F;

    /**
     * halfSpanX and halfSpanY belong to the base layer; create derives enabled from opacity.
     */
    public record CoverUniform(
            float speedRadiansPerSecond, float opacity, float timeSeconds,
            float driftX, float driftY,
            float thirdCenterX, float thirdCenterY,
            float halfSpanX, float halfSpanY,
            float canvasAspect, boolean enabled
    ) implements SceneUniform {
        private static final String UBO_NAME = "MHCover";
        /**
         * Seven vec4 slots, one for each putVec4 in write; the two must stay in step.
         */
        private static final int UBO_SIZE = Std140Sizes.calc()
                .putVec4().putVec4().putVec4().putVec4()
                .putVec4().putVec4().putVec4().get();

        public static CoverUniform create(
                float speedRadiansPerSecond,
                float opacity,
                float timeSeconds,
                float driftX,
                float driftY,
                float thirdCenterX,
                float thirdCenterY,
                float canvasAspect,
                int coverWidth,
                int coverHeight
        ) {
            // Each dimension is clamped to at least 1, so a zero size cannot divide by zero. A
            // 400x200 cover gives aspect 2 and half spans of 1.414 by 0.707, while a 200x400 cover
            // gives 0.707 by 1.414, so the long edge always keeps the base span.
            float coverAspect = (float) Math.max(1, coverWidth) / Math.max(1, coverHeight);
            float halfSpanX;
            float halfSpanY;
            if (coverAspect >= 1F) {
                halfSpanX = COVER_BASE_HALF_SPAN;
                halfSpanY = COVER_BASE_HALF_SPAN / coverAspect;
            } else {
                halfSpanX = COVER_BASE_HALF_SPAN * coverAspect;
                halfSpanY = COVER_BASE_HALF_SPAN;
            }
            // enabled is off for any opacity at or below 1e-4.
            return new CoverUniform(
                    speedRadiansPerSecond, opacity, timeSeconds,
                    driftX, driftY, thirdCenterX, thirdCenterY,
                    halfSpanX, halfSpanY, canvasAspect, opacity > 1e-4F
            );
        }

        @Override
        public String getUBOName() {
            return UBO_NAME;
        }

        @Override
        public int getUBOSize() {
            return UBO_SIZE;
        }

        @Override
        public void write(Std140Writer w) {
            // Angles are computed here, so the shader gets only cosines and sines. Example: speed
            // 0.5 and time 4 give angle 2, a second angle of 2 * 0.656 + pi (about 4.45) and a
            // third angle of 1.5.
            float angle = speedRadiansPerSecond * timeSeconds;
            float secondAngle = angle * SECOND_LAYER_SPEED_RATIO + SECOND_LAYER_PHASE;
            float thirdAngle = angle * THIRD_LAYER_SPEED_RATIO;
            float enabledValue = enabled ? 1F : 0F;
            // Slots come in pairs per layer: the center with the cosine and sine of its angle,
            // then half spans, opacity and the enabled flag. The base layer is centered at 0,0,
            // the second at the drift offset and the third at the given center.
            w.putVec4(0F, 0F, (float) Math.cos(angle), (float) Math.sin(angle));
            w.putVec4(halfSpanX, halfSpanY, opacity, enabledValue);
            w.putVec4(driftX, driftY, (float) Math.cos(secondAngle), (float) Math.sin(secondAngle));
            w.putVec4(
                    halfSpanX * SECOND_LAYER_SCALE, halfSpanY * SECOND_LAYER_SCALE,
                    opacity, enabledValue
            );
            w.putVec4(thirdCenterX, thirdCenterY, (float) Math.cos(thirdAngle), (float) Math.sin(thirdAngle));
            w.putVec4(
                    halfSpanX * THIRD_LAYER_SCALE, halfSpanY * THIRD_LAYER_SCALE,
                    opacity, enabledValue
            );
            // The last slot carries only the canvas aspect.
            w.putVec4(canvasAspect, 0F, 0F, 0F);
        }
    }

    private SceneGpuContext owner;
    private int width;
    private int height;
    private SceneGpuTexture target;

    public @Nullable SceneGpuTexture apply(
            SceneGpuContext gpu,
            SceneGpuTexture cover,
            CoverUniform uniform,
            int canvasWidth,
            int canvasHeight
    ) {
        if (gpu == null || cover == null || uniform == null || canvasWidth < 1 || canvasHeight < 1) return null;
        // The long edge follows the canvas but never exceeds 320: a 1920x1080 canvas gives
        // 320x180, 1080x1920 gives 180x320, and 200x100 stays 200x100. The short edge is rounded
        // and kept at least 1.
        int size = Math.clamp(Math.max(canvasWidth, canvasHeight), 1, MAX_LONG_EDGE);
        int targetWidth;
        int targetHeight;
        if (canvasWidth >= canvasHeight) {
            targetWidth = size;
            targetHeight = Math.max(1, Math.round((float) size * canvasHeight / canvasWidth));
        } else {
            targetHeight = size;
            targetWidth = Math.max(1, Math.round((float) size * canvasWidth / canvasHeight));
        }
        // Any canvas resize that changes the computed size recreates the target.
        if (target == null || owner != gpu || width != targetWidth || height != targetHeight) {
            release(gpu);
            try {
                target = gpu.createRenderTarget(
                        "MusicHud cover layers", targetWidth, targetHeight, SceneTextureFormat.RGBA16F
                );
                owner = gpu;
                width = targetWidth;
                height = targetHeight;
            } catch (RuntimeException ex) {
                LOGGER.debug("While creating the cover layers target", ex);
                release(gpu);
                return null;
            }
        }
        try {
            gpu.draw(new SceneDraw(
                    target,
                    gpu.pipeline(ScenePipelineKey.SCENE_COVER_LAYERS, target.actualFormat()),
                    List.of(new SceneSamplerBinding("Sampler0", cover)),
                    List.of(new SceneUniformBinding("MHCover", uniform))
            ));
            return target;
        } catch (RuntimeException ex) {
            LOGGER.debug("While composing the cover layers", ex);
            release(gpu);
            return null;
        }
    }

    public void release() {
        SceneGpuContext current = owner;
        if (current != null) release(current);
    }

    private void release(SceneGpuContext gpu) {
        // Released directly through the context, and only when gpu owns it; the fields are reset
        // regardless.
        if (target != null && owner == gpu) gpu.release(target);
        target = null;
        owner = null;
        width = 0;
        height = 0;
    }
}
