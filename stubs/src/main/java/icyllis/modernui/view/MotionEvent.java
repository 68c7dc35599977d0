// Stand-in for Modern UI's MotionEvent: one pointer action at a point in view coordinates,
// with scroll axes.
package icyllis.modernui.view;

public final class MotionEvent {
    public static final int ACTION_DOWN = 0, ACTION_UP = 1, ACTION_MOVE = 2, ACTION_CANCEL = 3,
            ACTION_HOVER_MOVE = 7, ACTION_SCROLL = 8, ACTION_HOVER_ENTER = 9, ACTION_HOVER_EXIT = 10;
    public static final int AXIS_VSCROLL = 9, AXIS_HSCROLL = 10;

    private int action;
    private float x, y, vscroll, hscroll;

    private MotionEvent(long eventTime, int action, float x, float y) {
        this.action = action;
        this.x = x;
        this.y = y;
    }

    public static MotionEvent obtain(long eventTime, int action, float x, float y, int metaState) {
        // This stub drops eventTime and metaState, which Modern UI's event keeps and returns
        // later.
        return new MotionEvent(eventTime, action, x, y);
    }

    public MotionEvent copy() {
        MotionEvent e = new MotionEvent(0, action, x, y);
        e.vscroll = vscroll;
        e.hscroll = hscroll;
        return e;
    }

    public int getAction() {
        return action;
    }

    public int getActionMasked() {
        return action & 0xff;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void offsetLocation(float dx, float dy) {
        x += dx;
        y += dy;
    }

    public float getAxisValue(int axis) {
        return switch (axis) {
            case AXIS_VSCROLL -> vscroll;
            case AXIS_HSCROLL -> hscroll;
            default -> 0;
        };
    }

    public void setAxisValue(int axis, float value) {
        switch (axis) {
            case AXIS_VSCROLL -> vscroll = value;
            case AXIS_HSCROLL -> hscroll = value;
            default -> {
            }
        }
    }

    @Override
    public String toString() {
        return "MotionEvent[action=" + action + ", x=" + x + ", y=" + y + "]";
    }
}
