/*
 * Supplies the progress bar's fixed colours and glow settings as one std140 uniform block. The
 * render pipeline asks checkDirty whether an upload is needed and calls write to fill the block.
 * write packs the three ARGB colours as RGBA vec4s and the glow parameters as a fourth vec4, then
 * sets written, after which checkDirty stops asking for uploads.
 */
package indi.etern.musichud.client.ui.hud.metadata;

import indi.etern.musichud.client.ui.render.SceneStyle;
import indi.etern.musichud.client.ui.render.pipeline.DirtyMarker;
import indi.etern.musichud.client.ui.render.pipeline.SceneUniform;
import indi.etern.musichud.client.ui.render.pipeline.Std140Sizes;
import indi.etern.musichud.client.ui.render.pipeline.Std140Writer;

import lombok.Getter;

/**
 * Block MHProgressBar: the bar's track, fill and glow colours (RGBA 0..1, not premultiplied) and
 * vec4(glow width in GUI units, glow falloff, edge softness, 0). The playback position comes from
 * {@link DynamicStatusUniform}, so this block never changes once made.
 */
public final class ProgressBarData implements SceneUniform {
    private static final String UBO_NAME = "MHProgressBar";
    /**
     * Four vec4s; under std140 each takes 16 bytes, so the block is 64 bytes, and write must put
     * exactly these four in this order.
     */
    private static final int UBO_SIZE = Std140Sizes.calc().putVec4().putVec4().putVec4().putVec4().get();

    @Getter
    private final SceneStyle hudStyle;
    private final int trackArgb;
    private final int fillArgb;
    private final int glowArgb;
    private final float glowWidth;
    private final float glowFalloff;
    private final float edgeSoftness;
    /**
     * False until the first write; volatile so a write on one thread is seen by checkDirty on
     * another.
     */
    private volatile boolean written;

    public ProgressBarData(SceneStyle hudStyle, int trackArgb, int fillArgb, int glowArgb,
                           float glowWidth, float glowFalloff, float edgeSoftness) {
        this.hudStyle = hudStyle;
        this.trackArgb = trackArgb;
        this.fillArgb = fillArgb;
        this.glowArgb = glowArgb;
        this.glowWidth = glowWidth;
        this.glowFalloff = glowFalloff;
        this.edgeSoftness = edgeSoftness;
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
    public void write(Std140Writer writer) {
        // The order matches the block: track, fill, glow, then the glow parameters with a zero
        // pad.
        putColor(writer, trackArgb);
        putColor(writer, fillArgb);
        putColor(writer, glowArgb);
        writer.putVec4(glowWidth, glowFalloff, edgeSoftness, 0f);
        written = true;
    }

    /** The values are fixed, so only the first write is needed. */
    @Override
    public void checkDirty(DirtyMarker dirtyMarker) {
        if (!written) {
            dirtyMarker.markDirty();
        }
    }

    private static void putColor(Std140Writer writer, int argb) {
        // Reorders packed ARGB into RGBA floats; >>> keeps the alpha positive when its top bit is
        // set. Example: 0x80FF0000 gives (1, 0, 0, 128/255 ≈ 0.502).
        writer.putVec4((argb >> 16 & 0xFF) / 255f, (argb >> 8 & 0xFF) / 255f, (argb & 0xFF) / 255f,
                (argb >>> 24) / 255f);
    }
}
