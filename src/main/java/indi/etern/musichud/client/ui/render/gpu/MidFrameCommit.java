/*
 * Cuts the UI recording into numbered pieces while scene blurs are pending, so a consumer can
 * match each piece to its blur work by batch. commitIfPending snaps the given recording context,
 * or Modern UI's UI recording context when none is given. It adds the recording with the current
 * batch number to a lock-guarded list, and takeAll drains that list in one step.
 */
package indi.etern.musichud.client.ui.render.gpu;

import icyllis.arc3d.granite.Recording;
import icyllis.arc3d.granite.RecordingContext;
import icyllis.modernui.core.Core;

import indi.etern.musichud.MusicHud;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Stores partial UI frames recorded while scene blurs are pending.
 */
public final class MidFrameCommit {
    public record Commit(Recording recording, int batch) {
    }

    private static final Logger LOGGER = MusicHud.getLogger(MidFrameCommit.class);
    private static final List<Commit> PENDING = new ArrayList<>();
    private static int batch;

    private MidFrameCommit() {
    }

    public static int currentBatch() {
        return batch;
    }

    public static void commitIfPending() {
        commitIfPending(null);
    }

    public static void commitIfPending(@Nullable RecordingContext context) {
        if (context != null) {
            BlurRecordingContext.cleanupIfDue();
        }
        if (!SceneBlurSlot.hasPending()) {
            return;
        }
        Recording recording = context != null
                ? context.snap()
                : Core.requireUiRecordingContext().snap();
        if (recording == null) {
            LOGGER.warn("Failed to record a partial UI frame at batch {}", batch);
        } else {
            synchronized (PENDING) {
                PENDING.add(new Commit(recording, batch));
            }
        }
        // The batch advances even when the snap failed, so batch numbers count commit points
        // rather than stored recordings.
        batch++;
    }

    public static List<Commit> takeAll() {
        synchronized (PENDING) {
            if (PENDING.isEmpty()) {
                return List.of();
            }
            List<Commit> copy = new ArrayList<>(PENDING);
            PENDING.clear();
            return copy;
        }
    }
}
