// Stand-in for Modern UI's Core: the UI thread's task queue (run once per game frame) and the
// plain Arc3D contexts the UI would record into.
package icyllis.modernui.core;

import java.util.ArrayList;
import java.util.Comparator;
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

    /** Runs the queued actions that are due; actions they post wait for the next frame. */
    public static void runUiQueue() {
        long now = System.nanoTime();
        List<Task> due;
        synchronized (QUEUE) {
            due = new ArrayList<>(QUEUE.stream().filter(t -> t.dueNanos <= now).toList());
            QUEUE.removeAll(due);
        }
        due.sort(Comparator.comparingLong(Task::dueNanos).thenComparingLong(Task::seq));
        for (Task task : due) {
            // An action removed by an earlier one in this batch no longer runs.
            if (task.dueNanos > now) continue;
            task.action.run();
        }
    }
}
