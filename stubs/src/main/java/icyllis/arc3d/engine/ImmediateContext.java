// Stand-in for Arc3D's ImmediateContext: the context that would submit recordings to the GPU.
// Recordings added and submits are accepted; nothing is executed.
package icyllis.arc3d.engine;

import icyllis.arc3d.granite.Recording;

public class ImmediateContext {
    private final Device device;

    public ImmediateContext(Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }

    public void resetContext(int state) {
    }

    /** Queues a snapped recording for the next submit. */
    public boolean addTask(Recording recording) {
        return recording != null;
    }

    /** Sends what was added to the GPU queue. */
    public boolean submit() {
        return true;
    }
}
