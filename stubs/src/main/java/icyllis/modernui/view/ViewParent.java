// Stand-in for Modern UI's ViewParent: what a view may ask of its parent.
package icyllis.modernui.view;

public interface ViewParent {
    ViewParent getParent();

    void requestLayout();

    boolean isLayoutRequested();
}
