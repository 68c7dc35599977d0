// Stand-in for Arc3D's NWayCanvas: a canvas that forwards to several canvases (kept in mList).
package icyllis.arc3d.sketch;

public class NWayCanvas extends Canvas {
    private Canvas[] mList;

    /**
     * Nothing is forwarded to mList here; Arc3D's NWayCanvas repeats each call on every canvas.
     */
    public NWayCanvas(Canvas... canvases) {
        super(null);
        mList = canvases.clone();
    }
}
