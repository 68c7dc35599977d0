// Stand-in for Modern UI's Core: the UI thread's task queue (run once per game frame) and the
// plain Arc3D contexts the UI would record into.
package icyllis.modernui.core;

import java.util.ArrayList;
import java.util.List;

import icyllis.arc3d.engine.Device;
import icyllis.arc3d.engine.ImmediateContext;
import icyllis.arc3d.granite.RecordingContext;

public final class Core {
    private static final ImmediateContext IMMEDIATE = new ImmediateContext(new Device());
    private static final RecordingContext UI_CONTEXT =
            RecordingContext.makeRecordingContext(IMMEDIATE, new RecordingContext.Options());
    private static final List<Task> QUEUE = new ArrayList<>();
    private static long sequence;

    private record Task(Runnable action, long dueNanos, long seq) {
    }

    private Core() {
    }

    public static RecordingContext requireUiRecordingContext() {
        return UI_CONTEXT;
    }

    public static ImmediateContext requireImmediateContext() {
        return IMMEDIATE;
    }

    public static ImmediateContext peekImmediateContext() {
        return IMMEDIATE;
    }

    /** Queues an action for the UI thread; it runs at the first frame after the delay. */
    public static void postOnUiThread(Runnable action, long delayMillis) {
        synchronized (QUEUE) {
            QUEUE.add(new Task(action, System.nanoTime() + Math.max(0, delayMillis) * 1_000_000L, sequence++));
        }
    }

    public static void removeUiCallbacks(Runnable action) {
        synchronized (QUEUE) {
            QUEUE.removeIf(t -> t.action == action);
        }
    }

    /** Runs the actions due now, in time then post order; those posted meanwhile wait a frame. */
    public static void runUiQueue() {
        long now = System.nanoTime(), limit;
        synchronized (QUEUE) {
            limit = sequence;
        }
        while (true) {
            Task next = null;
            synchronized (QUEUE) {
                for (Task t : QUEUE) {
                    if (t.dueNanos <= now && t.seq < limit && (next == null || t.dueNanos < next.dueNanos
                            || t.dueNanos == next.dueNanos && t.seq < next.seq)) next = t;
                }
                if (next == null) return;
                QUEUE.remove(next);
            }
            next.action.run();
        }
    }
}
