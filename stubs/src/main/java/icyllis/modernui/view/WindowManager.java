// Stand-in for Modern UI's WindowManager: adds sub-windows (tooltips, popups) over the main view.
package icyllis.modernui.view;

public interface WindowManager {
    void addView(View view, ViewGroup.LayoutParams params);

    void removeView(View view);

    class LayoutParams extends ViewGroup.LayoutParams {
        public static final int FLAG_NOT_FOCUSABLE = 8;
        public static final int TYPE_APPLICATION_SUB_PANEL = 1002;
        public int flags, type, gravity = Gravity.TOP | Gravity.LEFT, x, y;

        public LayoutParams() {
            super(MATCH_PARENT, MATCH_PARENT);
        }
    }
}
