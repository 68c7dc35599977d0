package indi.etern.musichud.client.ui.components.volume;

import icyllis.modernui.annotation.NonNull;
import icyllis.modernui.core.Choreographer;
import icyllis.modernui.core.Context;
import icyllis.modernui.graphics.Canvas;
import icyllis.modernui.graphics.LinearGradient;
import icyllis.modernui.graphics.Paint;
import icyllis.modernui.graphics.Shader;
import icyllis.modernui.mc.MuiModApi;
import icyllis.modernui.view.MotionEvent;
import icyllis.modernui.view.View;

import indi.etern.musichud.client.ui.drawable.LinearProgressStyle;
import indi.etern.musichud.client.utils.ui.SpringValue;

import lombok.Getter;

/**
 * A vertical master-volume slider: the track fills upward from the bottom
 * (0%) to the top (100%). Value increases when dragging upward and
 * decreases when dragging downward.
 * <p>
 * The view draws no shadow or background, only the track and its fill.
 */
public class VerticalVolumeSlider extends View {

    /**
     * Maximum of the volume range (the value range is {@code [0, MAX_VALUE]}).
     */
    public static final int MAX_VALUE = 100;

    /**
     * Default size used only when the parent leaves it open: a 24dp wide touch target, 80dp tall.
     */
    private static final int TOUCH_WIDTH_DP = 24;
    private static final int DEFAULT_HEIGHT_DP = 80;
    /**
     * Inset kept between the track ends and the view edges.
     */
    private static final int EDGE_INSET_DP = 2;
    /**
     * Alpha applied to the fill while the volume is muted.
     */
    private static final float MUTED_ALPHA = 0.35f;

    private static final int TRACK_COLOR = 0x30ffffff;

    /**
     * Visual style; see {@link LinearProgressStyle}. The {@code fillColors}
     * run start(bottom)→end(top).
     */
    private static final LinearProgressStyle STYLE = LinearProgressStyle.builder()
            .trackColor(TRACK_COLOR)
            .fillColors(0x24ffffff, 0x50ffffff)
            .trackThicknessDp(4)
            .cornerRadiusDp(-1)
            .gradientLengthDp(24)
            .alphaFadeIn(0.01f)
            .build();

    /**
     * Spring response time for the displayed value.
     */
    private static final float RESPONSE_TIME = 0.1f;
    private static final float DAMPING = 1.0f;
    /**
     * Once the spring is within 0.05 of the target and slower than 0.5, advanceDisplay snaps it
     * exactly onto the target and stops.
     */
    private static final float SETTLE_VALUE_EPSILON = 0.05f;
    private static final float SETTLE_VELOCITY_EPSILON = 0.5f;

    private final Paint trackPaint = new Paint();
    private final Paint fillPaint = new Paint();
    private final float thicknessPx;
    private final float radiusPx;
    private final float edgeInsetPx;
    private final float alphaFadeIn;

    /**
     * Resolved 0..{@link #MAX_VALUE} value.
     */
    @Getter
    private int value = MAX_VALUE;
    private boolean muted;
    private boolean dragging;
    private OnValueChangeListener listener;
    /** Eased fill position. */
    private final SpringValue displaySpring = new SpringValue(RESPONSE_TIME, DAMPING);
    private boolean animating;
    private final Choreographer.FrameCallback frameCallback = this::advanceDisplay;

    public VerticalVolumeSlider(Context context) {
        super(context);
        setClickable(true);

        thicknessPx = dp(STYLE.getTrackThicknessDp());
        // A negative corner radius means fully rounded, so the 4dp track gets 2dp corners. A
        // non-negative radius is capped at half the thickness.
        radiusPx = STYLE.getCornerRadiusDp() < 0
                ? thicknessPx / 2f
                : Math.min(dp(STYLE.getCornerRadiusDp()), thicknessPx / 2f);
        float gradientLengthPx = dp(STYLE.getGradientLengthDp());
        edgeInsetPx = dp(EDGE_INSET_DP);
        alphaFadeIn = STYLE.getAlphaFadeIn();

        trackPaint.setAntiAlias(true);
        trackPaint.setColor(STYLE.getTrackColor());

        fillPaint.setAntiAlias(true);
        int[] fillColors = STYLE.getFillColors();
        // The gradient spans only 24dp down from the fill top, because onDraw moves the shader
        // origin there. CLAMP repeats the start colour below that.
        if (fillColors.length > 1 && gradientLengthPx > 0) {
            // fillColors run (start=bottom) → (end=top); LinearGradient maps
            // index 0 to the top of the gradient rect, so reverse the array.
            int[] headFirst = new int[fillColors.length];
            for (int i = 0; i < fillColors.length; i++)
                headFirst[i] = fillColors[fillColors.length - 1 - i];
            fillPaint.setShader(new LinearGradient(
                    0, 0, 0, gradientLengthPx, headFirst, null, Shader.TileMode.CLAMP, null));
        } else {
            // Solid → use the end (head) colour.
            fillPaint.setColor(fillColors[fillColors.length - 1]);
        }
        // Starts the eased fill already at the initial value, so it does not animate on first
        // show.
        displaySpring.jumpTo(value);
    }

    public interface OnValueChangeListener {
        void onValueChanged(int value);

        default void onTrackingStopped() {
        }
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the fill level from outside, animating the displayed fill.
     */
    public void setValue(int value) {
        // Out-of-range values land on 0 or 100. The listener is not called here, so a value set
        // from outside never comes back as a user change.
        int clamped = Math.clamp(value, 0, MAX_VALUE);
        if (this.value == clamped) return;
        this.value = clamped;
        animateDisplayTo(clamped);
    }

    /**
     * Muted state dims the slider to {@link #MUTED_ALPHA}.
     */
    public void setMuted(boolean muted) {
        if (this.muted == muted) return;
        this.muted = muted;
        invalidate();
    }

    private void animateDisplayTo(int target) {
        displaySpring.setTarget(target, MuiModApi.getFrameTimeNanos());
        // The flag keeps at most one frame callback queued; a new target during a running
        // animation just retargets the spring.
        if (!animating) {
            animating = true;
            Choreographer.getInstance().postFrameCallback(frameCallback);
        }
        invalidate();
    }

    private void advanceDisplay(Choreographer choreographer, long frameTimeNanos) {
        if (!animating) {
            return;
        }
        displaySpring.update(frameTimeNanos);
        invalidate();
        if (displaySpring.isSettled(SETTLE_VALUE_EPSILON, SETTLE_VELOCITY_EPSILON)) {
            displaySpring.jumpTo(displaySpring.getTarget());
            animating = false;
            invalidate();
        } else {
            choreographer.postFrameCallback(frameCallback);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize honours an exact or at-most size from the parent and falls back to 24dp by
        // 80dp only when allowed.
        int w = resolveSize(dp(TOUCH_WIDTH_DP), widthMeasureSpec);
        int h = resolveSize(dp(DEFAULT_HEIGHT_DP), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // Track spans [top .. bottom] along Y, inset at the edges. The eased
        // value maps value 0 to the bottom and MAX_VALUE to the top.
        final float trackTop = getPaddingTop() + edgeInsetPx;
        final float trackBottom = getHeight() - getPaddingBottom() - edgeInsetPx;
        // A view no taller than its padding plus the two 2dp insets has no track to draw.
        if (trackBottom <= trackTop) return;

        // Clamped so the drawn level stays on the track even if the eased value does not.
        float shown = Math.clamp(displaySpring.getValue(), 0, MAX_VALUE);
        final float centerX = getWidth() / 2f;
        final float halfThickness = thicknessPx / 2f;
        final float anchorY = yForValue(shown, trackTop, trackBottom);

        // Full track background.
        canvas.drawRoundRect(centerX - halfThickness, trackTop,
                centerX + halfThickness, trackBottom, radiusPx, trackPaint);

        // Filled region: from the eased fill level down to the bottom.
        float segH = trackBottom - anchorY;
        float fraction = shown / MAX_VALUE;
        if (segH > 0 && fraction > 0) {
            // Cap the corner radius to half the filled segment so a small fill
            // can't overflow its own bounds and clip its top end flat.
            float segR = Math.min(radiusPx, segH / 2f);
            // Alpha rises with the filled fraction: 0%→transparent, alphaFadeIn→full.
            float alpha = muted ? MUTED_ALPHA : 1f;
            // Example: with alphaFadeIn 0.01, a shown value of 0.5 gives fraction 0.005 and alpha
            // 0.5, or 0.175 when muted. From 1 upward the alpha is full.
            if (alphaFadeIn > 0) alpha *= Math.min(1f, fraction / alphaFadeIn);
            fillPaint.setAlphaF(alpha);
            // Translate the shader origin to the segment's top so the gradient
            // stays anchored at the fill's top end.
            int save = canvas.save();
            canvas.translate(0, anchorY);
            canvas.drawRoundRect(centerX - halfThickness, 0,
                    centerX + halfThickness, segH, segR, fillPaint);
            canvas.restoreToCount(save);
        }
    }

    /**
     * Maps a 0..{@link #MAX_VALUE} value to a Y coordinate; 0 lands at the
     * bottom edge and {@link #MAX_VALUE} at the top edge, so the fill grows
     * upward.
     */
    private static float yForValue(float value, float trackTop, float trackBottom) {
        // Example: a track from 2 to 78 with value 25 gives 78 - 76 * 0.25 = 59.
        return trackBottom - (trackBottom - trackTop) * value / MAX_VALUE;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                // Returning true on down is what keeps the move, up and cancel events coming to
                // this view.
                dragging = true;
                setPressed(true);
                updateFromY(event.getY());
                return true;
            }
            case MotionEvent.ACTION_MOVE -> {
                if (dragging) {
                    updateFromY(event.getY());
                    return true;
                }
            }
            case MotionEvent.ACTION_UP -> {
                if (dragging) {
                    dragging = false;
                    setPressed(false);
                    // The release position is applied before performClick and onTrackingStopped,
                    // so listeners see the final value first. Cancel skips this and keeps the last
                    // dragged value.
                    updateFromY(event.getY());
                    performClick();
                    if (listener != null) listener.onTrackingStopped();
                    return true;
                }
            }
            case MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    dragging = false;
                    setPressed(false);
                    if (listener != null) listener.onTrackingStopped();
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /** Maps a view-local Y to the volume value (bottom = 0, top = MAX) and notifies. */
    private void updateFromY(float y) {
        float trackTop = getPaddingTop() + edgeInsetPx;
        float trackBottom = getHeight() - getPaddingBottom() - edgeInsetPx;
        float usable = trackBottom - trackTop;
        if (usable <= 0) return;
        // Example: trackTop 2, trackBottom 78 and y 40 give round(100 * 38 / 76) = 50. Touches
        // above or below the track clamp to 100 or 0.
        int next = Math.round(MAX_VALUE * (trackBottom - y) / usable);
        next = Math.clamp(next, 0, MAX_VALUE);
        // Moves that round to the same value start no animation and make no listener call.
        if (next == value) return;
        value = next;
        animateDisplayTo(next);
        if (listener != null) listener.onValueChanged(next);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the flag together with the callback means the next value change after
        // reattaching posts a fresh callback.
        animating = false;
        Choreographer.getInstance().removeFrameCallback(frameCallback);
        super.onDetachedFromWindow();
    }
}
