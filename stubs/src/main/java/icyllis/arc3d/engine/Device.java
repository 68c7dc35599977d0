// Stand-in for Arc3D's engine Device: the GPU device behind the contexts (none here).
package icyllis.arc3d.engine;

public class Device {
    public String getBackendName() {
        return "none";
    }
}
