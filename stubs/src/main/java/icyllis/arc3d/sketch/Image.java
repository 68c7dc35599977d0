// Stand-in for Arc3D's sketch Image: an image of a given size that a canvas can draw.
package icyllis.arc3d.sketch;

import icyllis.arc3d.core.RefCnt;

public abstract class Image extends RefCnt {
    public abstract int getWidth();

    public abstract int getHeight();
}
