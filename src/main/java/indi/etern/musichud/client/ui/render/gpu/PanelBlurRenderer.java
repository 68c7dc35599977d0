/*
 * Each render call reads the requested panel region, captures a padded copy of that framebuffer
 * rect, blurs it, and publishes the result with the covered rect through HudPanelBackdrop. A
 * Pipeline pairs a capture and a blur for one capture size. A size change moves the old pipeline
 * to a list stamped with the current frame, and purgeRetired releases it once two counted frames
 * have passed. The frame counter advances only on calls that get past the first checks.
 */
package indi.etern.musichud.client.ui.render.gpu;

import icyllis.arc3d.core.Rect2i;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.ui.render.interop.SceneInterop;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * GPU half of the HUD config panel backdrop: captures the framebuffer region
 * under the panel, blurs it, and publishes it through {@link HudPanelBackdrop}.
 *
 * <p>The capture-blur pipeline is recreated whenever the captured size changes;
 * the previous one is released two frames later so work that still samples it
 * stays valid.
 */
public final class PanelBlurRenderer {
    private static final Logger LOGGER = MusicHud.getLogger(PanelBlurRenderer.class);
    private static final int RETIRE_FRAMES = 2;

    private Pipeline pipeline;
    private final List<Retired> retired = new ArrayList<>();
    private long frame;

    public void render(SceneGpuContext gpu, SceneGpuContext.MainColorSource source) {
        HudPanelBackdrop.Region region = HudPanelBackdrop.request();
        if (gpu == null || source == null || region == null || !SceneInterop.capabilities().canExport()) {
            return;
        }
        // Counting before purging means a pipeline retired on frame n is released at the start of
        // frame n + 2.
        frame++;
        purgeRetired();
        try {
            // Capture the rect expanded by the blur's reach so the edge texels
            // sample the panel's true surroundings, not the captured border's clamp.
            int padding = (int) Math.ceil(region.sigma() * 3F) + 2;
            // For sigma 4 the padding is ceil(12) + 2 = 14. The rect is then clipped to the
            // source, so a panel at x 5 starts its capture at 0.
            int left = Math.max(0, region.left() - padding);
            int top = Math.max(0, region.top() - padding);
            int right = Math.min(source.width(), region.left() + region.width() + padding);
            int bottom = Math.min(source.height(), region.top() + region.height() + padding);
            int width = right - left;
            int height = bottom - top;
            if (width < 1 || height < 1) {
                return;
            }
            Pipeline current = usePipeline(width, height, region.sigma());
            SceneGpuTexture captured = current.capture.capture(
                    gpu, source, new SceneCapture.Region(left, top, width, height), 1);
            if (captured == null) {
                return;
            }
            SceneBlur.PendingBlur pending = current.blur.prepare(
                    gpu, captured.width(), captured.height(), region.sigma());
            // A failed prepare or apply returns before publish, which leaves the previous
            // publication in place.
            if (pending == null || !pending.apply(gpu, captured)) {
                return;
            }
            // Rect2i takes the right and bottom edges here: the clipped capture bounds rather than
            // the requested panel rect.
            HudPanelBackdrop.publish(pending.target(), new Rect2i(left, top, right, bottom));
        } catch (RuntimeException failure) {
            LOGGER.debug("While blurring the HUD config panel backdrop", failure);
        }
    }

    private Pipeline usePipeline(int width, int height, float sigma) {
        Pipeline current = pipeline;
        // A matching size keeps the existing textures and only recomputes the blur level for the
        // current sigma.
        if (current != null && current.width == width && current.height == height) {
            current.level = SceneBlur.levelFor(width, height, sigma);
            return current;
        }
        if (current != null) {
            retired.add(new Retired(frame, current));
        }
        pipeline = new Pipeline(width, height, SceneBlur.levelFor(width, height, sigma));
        return pipeline;
    }

    private void purgeRetired() {
        Iterator<Retired> iterator = retired.iterator();
        while (iterator.hasNext()) {
            Retired entry = iterator.next();
            if (frame - entry.frame >= RETIRE_FRAMES) {
                entry.pipeline.release();
                iterator.remove();
            }
        }
    }

    /**
     * Releases the live pipeline and every retired one at once, without waiting out RETIRE_FRAMES.
     */
    public void release() {
        if (pipeline != null) {
            pipeline.release();
            pipeline = null;
        }
        for (Retired entry : retired) {
            entry.pipeline.release();
        }
        retired.clear();
    }

    private static final class Pipeline {
        final int width;
        final int height;
        int level;
        final SceneCapture capture = new SceneCapture();
        final SceneBlur blur = new SceneBlur(SceneTextureFormat.RGBA8);

        Pipeline(int width, int height, int level) {
            this.width = width;
            this.height = height;
            this.level = level;
        }

        void release() {
            capture.release();
            blur.release();
        }
    }

    private record Retired(long frame, Pipeline pipeline) {
    }
}
