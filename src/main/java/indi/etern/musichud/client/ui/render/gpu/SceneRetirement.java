/*
 * Delays running release actions until each is at least three frames and 50 milliseconds old.
 * retire queues an action stamped with the current frame count and wall-clock time; endFrame
 * advances the counter, removes every due entry under the lock on the shared list, and runs their
 * actions after leaving it. All state is static and shared by every caller, and entries that are
 * not yet due stay queued in their original order.
 */
package indi.etern.musichud.client.ui.render.gpu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Frame-timestamped deferred destruction for HUD scene GPU resources. */
public final class SceneRetirement {
    /**
     * Both limits must be met: the frame count guards against fast frame rates, the millisecond
     * floor against slow ones.
     */
    private static final int FRAMES = 3;
    private static final long MIN_MILLIS = 50L;
    private static final List<Entry> ENTRIES = new ArrayList<>();
    private static long frame;

    private SceneRetirement() {
    }

    public static void endFrame() {
        List<Runnable> due = null;
        long now = System.currentTimeMillis();
        synchronized (ENTRIES) {
            frame++;
            Iterator<Entry> iterator = ENTRIES.iterator();
            while (iterator.hasNext()) {
                Entry entry = iterator.next();
                // Example: an entry retired at frame 10 becomes due at the endFrame that raises
                // the counter to 13, provided at least 50 ms passed since retire; otherwise it
                // waits for a later endFrame.
                if (frame - entry.frame >= FRAMES && now - entry.millis >= MIN_MILLIS) {
                    iterator.remove();
                    if (due == null) {
                        due = new ArrayList<>();
                    }
                    due.add(entry.release);
                }
            }
        }
        // Running releases after the lock is left keeps other threads' retire calls from waiting
        // on slow releases, and a release that itself calls retire adds to the list without
        // disturbing the finished iteration.
        if (due != null) {
            for (Runnable release : due) {
                release.run();
            }
        }
    }

    /**
     * The stamp is the counter value read under the lock, so the entry needs three further
     * endFrame calls before it can run.
     */
    public static void retire(Runnable release) {
        long now = System.currentTimeMillis();
        synchronized (ENTRIES) {
            ENTRIES.add(new Entry(frame, now, release));
        }
    }

    public static void retire(SceneGpuContext owner, SceneGpuTexture texture) {
        retire(() -> owner.release(texture));
    }

    public static void retire(SceneGpuContext owner, SceneMesh mesh) {
        retire(() -> owner.release(mesh));
    }

    private record Entry(long frame, long millis, Runnable release) {
    }
}
