// Stand-in for Arc3D's GLDevice: an OpenGL device; counts render-call flushes.
package icyllis.arc3d.opengl;

import icyllis.arc3d.engine.Device;

public class GLDevice extends Device {
    private int flushes;

    @Override
    public String getBackendName() {
        return "OpenGL";
    }

    public void flushRenderCalls() {
        flushes++;
    }

    public int getFlushCount() {
        return flushes;
    }
}
