// Stand-in for Arc3D's ImmediateContext: the context that would submit recordings to the GPU.
package icyllis.arc3d.engine;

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
}
