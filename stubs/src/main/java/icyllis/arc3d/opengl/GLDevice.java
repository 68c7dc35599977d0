// Stand-in for Arc3D's GLDevice: an OpenGL device.
package icyllis.arc3d.opengl;

import icyllis.arc3d.engine.Device;

public class GLDevice extends Device {
    @Override
    public String getBackendName() {
        return "OpenGL";
    }

    public void flushRenderCalls() {
    }
}
