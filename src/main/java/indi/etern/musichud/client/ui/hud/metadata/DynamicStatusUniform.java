/*
 * A singleton uniform. write packs the two progress values into one std140 vec4 and records what
 * it wrote. checkDirty recomputes both values and marks the pass dirty when either differs from
 * the recorded pair. The fields are volatile, so a value set or written on one thread is seen when
 * another thread reads it.
 */
package indi.etern.musichud.client.ui.hud.metadata;

import indi.etern.musichud.client.audio.NowPlayingInfo;
import indi.etern.musichud.client.ui.render.pipeline.DirtyMarker;
import indi.etern.musichud.client.ui.render.pipeline.SceneUniform;
import indi.etern.musichud.client.ui.render.pipeline.Std140Sizes;
import indi.etern.musichud.client.ui.render.pipeline.Std140Writer;
import indi.etern.musichud.client.utils.ui.Transitionable;

import lombok.Setter;

/**
 * Block MHDynamicStatus: vec4(background transition progress, playback progress, 0, 0), shared by
 * the cover and the progress bar. Both values move on their own every frame, so elements bind
 * this one instance and ask it whether their pass must run again.
 */
public final class DynamicStatusUniform implements SceneUniform {
    private static final DynamicStatusUniform INSTANCE = new DynamicStatusUniform();
    private static final String UBO_NAME = "MHDynamicStatus";
    /**
     * Sized for exactly one vec4.
     */
    private static final int UBO_SIZE = Std140Sizes.calc().putVec4().get();

    /** Set by the background renderer each frame; null until then. */
    @Setter
    private volatile Transitionable<BackgroundData> transitionable;
    /**
     * NaN equals nothing, so the first checkDirty always marks dirty before any write.
     */
    private volatile float writtenTransition = Float.NaN;
    private volatile float writtenPlayback = Float.NaN;

    private DynamicStatusUniform() {
    }

    public static DynamicStatusUniform getInstance() {
        return INSTANCE;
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
        float transition = transitionProgress();
        float playback = playbackProgress();
        writer.putVec4(transition, playback, 0f, 0f);
        // Recorded after the values are put, so the recorded pair matches the buffer's contents.
        writtenTransition = transition;
        writtenPlayback = playback;
    }

    /** Dirty while what would be written differs from the last write (NaN before the first). */
    @Override
    public void checkDirty(DirtyMarker dirtyMarker) {
        // An exact float compare: any change, however small, makes the pass run again, so a bar
        // that keeps moving marks dirty on every frame it moves.
        if (transitionProgress() != writtenTransition || playbackProgress() != writtenPlayback) {
            dirtyMarker.markDirty();
        }
    }

    private float transitionProgress() {
        Transitionable<BackgroundData> current = transitionable;
        // 0 until the background renderer sets a transitionable.
        return current == null ? 0f : current.getProgress();
    }

    private static float playbackProgress() {
        // Clamped into 0..1: a rate of 1.02 past the end is written as 1, and a negative one as 0.
        return Math.clamp(NowPlayingInfo.getInstance().getProgressRate(), 0f, 1f);
    }
}
