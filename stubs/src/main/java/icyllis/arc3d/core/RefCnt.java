// Stand-in for Arc3D's RefCnt: a reference count; the last unref calls deallocate.
package icyllis.arc3d.core;

public abstract class RefCnt implements RefCounted {
    private int refCnt = 1;

    public static <T extends RefCounted> T create(T sp) {
        if (sp != null) sp.ref();
        return sp;
    }

    @Override
    public void ref() {
        refCnt++;
    }

    @Override
    public void unref() {
        if (--refCnt == 0) deallocate();
    }

    protected void deallocate() {
    }
}
