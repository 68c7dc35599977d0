// Stand-in for Arc3D's RecordingContext: where UI drawing would be recorded before submission;
// snap() hands out an empty Recording and counts it.
package icyllis.arc3d.granite;

import icyllis.arc3d.engine.Device;
import icyllis.arc3d.engine.ImmediateContext;

public class RecordingContext {
    private final ImmediateContext immediate;
    private int snaps;

    private RecordingContext(ImmediateContext immediate) {
        this.immediate = immediate;
    }

    public static RecordingContext makeRecordingContext(ImmediateContext immediate, Options options) {
        return new RecordingContext(immediate);
    }

    public Device getDevice() {
        return immediate.getDevice();
    }

    public Recording snap() {
        return new Recording(++snaps);
    }

    /**
     * Does nothing here; Arc3D frees resources left unused for msNotUsed milliseconds.
     */
    public void performDeferredCleanup(long msNotUsed) {
    }

    public static class Options {
    }
}
