/*
 * Owns one Granite render surface, recreated only when its size changes. Content is recorded into
 * it through a Modern UI canvas. ensure must succeed before render, renderSnapshot or renderImage
 * record anything; otherwise they report failure. A surface for blur sources prefers the blur
 * recording context and falls back to the UI one.
 */
package indi.etern.musichud.client.ui.render.gpu;

import icyllis.arc3d.core.ColorSpaces;
import icyllis.arc3d.core.ImageInfo;
import icyllis.arc3d.core.Rect2f;
import icyllis.arc3d.core.SamplingOptions;
import icyllis.arc3d.granite.GraniteSurface;
import icyllis.arc3d.granite.RecordingContext;
import icyllis.arc3d.sketch.Canvas;
import icyllis.arc3d.sketch.Image;
import icyllis.arc3d.sketch.Surface;
import icyllis.modernui.core.Core;
import icyllis.modernui.graphics.pipeline.ArcCanvas;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 离屏渲染表面：按需创建 Granite 渲染目标，并把内容录制进去。
 */
public final class SceneOffscreen {

    private final String label;
    private final boolean blurSource;
    private Surface surface;
    private int width;
    private int height;

    public SceneOffscreen(@NotNull String label) {
        this(label, false);
    }

    /**
     * @param blurSource 为 true 时优先使用模糊专用的录制上下文，不可用时回退到 UI 录制上下文
     */
    public SceneOffscreen(@NotNull String label, boolean blurSource) {
        this.label = label;
        this.blurSource = blurSource;
    }

    @Nullable
    public Surface surface() {
        return surface;
    }

    public boolean isReady() {
        return surface != null;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /**
     * 确保表面为给定尺寸。
     *
     * @return 本次新建了表面时为 {@code true}；尺寸未变、尺寸无效或创建失败时为 {@code false}
     */
    public boolean ensure(int width, int height) {
        // The same size keeps the surface. Any other size releases it before creating a new one.
        if (surface != null && this.width == width && this.height == height) {
            return false;
        }
        release();
        // Non-positive sizes leave the offscreen released.
        if (width < 1 || height < 1) {
            return false;
        }
        try {
            RecordingContext context = recordingContext();
            surface = GraniteSurface.makeRenderTarget(
                    context,
                    ImageInfo.make(width, height, 3, 2, ColorSpaces.SRGB),
                    false,
                    0,
                    label);
            this.width = width;
            this.height = height;
            return surface != null;
        } catch (RuntimeException e) {
            // On failure the offscreen is left empty, with zero size.
            release();
            return false;
        }
    }

    private RecordingContext recordingContext() {
        if (blurSource) {
            RecordingContext context = BlurRecordingContext.get();
            if (context != null) {
                return context;
            }
            // The fallback is flagged before the UI context is used instead.
            BlurRecordingContext.markFallback();
        }
        return Core.requireUiRecordingContext();
    }

    /**
     * 清空表面后把内容平移 {@code (dx, dy)} 录制进去。
     *
     * @return 表面尚未创建时为 {@code false}
     */
    public boolean render(float dx, float dy, @NotNull Content content) {
        if (surface == null) {
            return false;
        }
        surface.notifyWillChange();
        Canvas recordCanvas = surface.getCanvas();
        // The surface is cleared to 0 each time, so nothing from the previous render remains.
        recordCanvas.clear(0);
        icyllis.modernui.graphics.Canvas canvas = new ArcCanvas(recordCanvas);
        // save and restore keep the translation from leaking past this content.
        canvas.save();
        canvas.translate(dx, dy);
        content.draw(canvas);
        canvas.restore();
        return true;
    }

    /**
     * 录制内容并返回表面快照。
     *
     * @return 快照；表面尚未创建时为 {@code null}
     */
    @Nullable
    public Image renderSnapshot(float dx, float dy, @NotNull Content content) {
        if (!render(dx, dy, content)) {
            return null;
        }
        return surface.makeImageSnapshot();
    }

    /**
     * Draws the {@code (width, height)} region of {@code source} at the origin of the offscreen.
     */
    public boolean renderImage(@Nullable Image source, int width, int height) {
        if (source == null) {
            return false;
        }
        // The cast holds because render wraps the surface canvas in an ArcCanvas. Identical source
        // and destination rectangles copy the region 1:1 with linear sampling.
        return render(0, 0, canvas -> ((ArcCanvas) canvas).getCanvas()
                .drawImageRect(source,
                        new Rect2f(0, 0, width, height),
                        new Rect2f(0, 0, width, height),
                        SamplingOptions.LINEAR, null, 0));
    }

    public void release() {
        if (surface != null) {
            // unref drops this offscreen's reference to the surface.
            surface.unref();
            surface = null;
        }
        width = 0;
        height = 0;
    }

    /** 等同于 {@link #release}。 */
    public void close() {
        release();
    }

    /**
     * 录制进离屏表面的内容。
     */
    public interface Content {

        void draw(@NotNull icyllis.modernui.graphics.Canvas canvas);
    }
}
