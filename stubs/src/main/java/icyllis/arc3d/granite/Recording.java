// Stand-in for Arc3D's Recording: one snapped batch of recorded work (empty here).
package icyllis.arc3d.granite;

public record Recording(int sequence) implements AutoCloseable {
    @Override
    public void close() {
    }
}
