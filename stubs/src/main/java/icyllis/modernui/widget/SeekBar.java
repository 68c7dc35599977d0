// Stand-in for Modern UI's SeekBar: a progress bar the player drags. A touch sets the progress
// from the pointer's x across the bar, and the listener hears the drag's start, changes and end.
package icyllis.modernui.widget;

import icyllis.modernui.core.Context;
import icyllis.modernui.view.MotionEvent;

public class SeekBar extends ProgressBar {
    /** The stand-in draws no thumb; this is the height one would give the bar. */
    private static final int THUMB_SIZE_DP = 20;
    private OnSeekBarChangeListener mListener;

    public SeekBar(Context context) {
        super(context);
        setClickable(true);
        setFocusable(true);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void setProgress(int progress, boolean animate) {
        // The animate argument is dropped, so the bar always jumps; Modern UI's ProgressBar
        // animates the change when it is true.
        setProgress(progress, false, false);
    }

    private void setProgress(int progress, boolean animate, boolean fromUser) {
        int old = getProgress();
        super.setProgress(progress, animate);
        if (getProgress() != old && mListener != null) mListener.onProgressChanged(this, getProgress(), fromUser);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && mListener != null) mListener.onStartTrackingTouch(this);
        if (action != MotionEvent.ACTION_CANCEL) {
            int track = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
            float fraction = Math.clamp((event.getX() - getPaddingLeft()) / track, 0f, 1f);
            setProgress(getMin() + Math.round(fraction * (getMax() - getMin())), false, true);
        }
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mListener != null) {
            mListener.onStopTrackingTouch(this);
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), Math.max(getMeasuredHeight(), resolveSize(dp(THUMB_SIZE_DP), heightMeasureSpec)));
    }

    public interface OnSeekBarChangeListener {
        void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekBar seekBar);

        void onStopTrackingTouch(SeekBar seekBar);
    }
}
