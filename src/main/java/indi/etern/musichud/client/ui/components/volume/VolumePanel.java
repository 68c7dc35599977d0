/*
 * Shows a vertical volume slider in a small card placed beside a trigger view inside an overlay
 * layer, and passes slider, hover and scroll events to one Listener. showFor finds the anchor's
 * rectangle in the layer, chooses whether to open up or down, sets the layout margins once, and
 * animates a reveal fraction toward 1. hide animates the fraction back to 0 and sets GONE when it
 * ends. The fraction drives the clip bounds and alpha, while syncToAnchor follows later anchor
 * movement by adjusting translation; showFor, refreshAnchor and every layout pass call it. The
 * dragging flag, set by slider changes, makes hide do nothing.
 */
package indi.etern.musichud.client.ui.components.volume;

import icyllis.modernui.animation.Animator;
import icyllis.modernui.animation.AnimatorListener;
import icyllis.modernui.animation.ValueAnimator;
import icyllis.modernui.annotation.NonNull;
import icyllis.modernui.core.Context;
import icyllis.modernui.graphics.Rect;
import icyllis.modernui.view.MeasureSpec;
import icyllis.modernui.view.MotionEvent;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;
import icyllis.modernui.widget.FrameLayout;
import icyllis.modernui.widget.LinearLayout;

import indi.etern.musichud.client.utils.ui.Easing;
import indi.etern.musichud.client.utils.ui.InsetBackgroundFactory;
import indi.etern.musichud.client.utils.ui.PanelStyle;

import lombok.Getter;
import lombok.Setter;

/**
 * Vertical volume control panel.
 *
 * <p>Anchored to the trigger button and opens upward by default (downward if the top would be
 * clipped).
 *
 * Reveal is decoupled from the view bounds: it uses clip bounds plus alpha, so the FrameLayout
 * can stay in its final state at all times.
 */
public final class VolumePanel extends FrameLayout {

    /**
     * Sizes are in dp and are turned into pixels once, in the constructor.
     */
    private static final int WIDTH_DP = 20;
    private static final int HEIGHT_DP = 96;

    /** Inner gap between card edges and slider. */
    private static final int CONTENT_PADDING_DP = 6;
    /** Gap between trigger button and panel anchor edge. */
    private static final int ANCHOR_GAP_DP = 4;
    /** Minimum gap from parent edges for horizontal clamping. */
    private static final int EDGE_MARGIN_DP = 8;
    /**
     * Opening runs 40 ms longer than closing, and the two use different easings.
     */
    private static final int OPEN_DURATION_MS = 170;
    private static final int CLOSE_DURATION_MS = 130;

    private final VerticalVolumeSlider slider;
    /**
     * Pixel height of the whole card; measurement, layout and clipping all use it, and the reveal
     * never changes it.
     */
    private final int fullHeight;
    private final int panelWidth;
    /**
     * Each applyReveal call reuses this rectangle instead of creating a new Rect for every
     * animation frame.
     */
    private final Rect clipBounds = new Rect();

    /**
     * Holds the running reveal animation, or null; the end callback compares against it so a
     * cancelled or replaced animation does not apply its end state.
     */
    private ValueAnimator animator;
    private View anchor;
    /**
     * Current reveal fraction in [0, 1]; each new animation starts from it, so reversing during an
     * animation carries on from the partly revealed state.
     */
    private float reveal;
    private boolean openDownward;
    /**
     * Anchor rectangle in overlay-layer coordinates, written by locate only when locate succeeds.
     */
    private int anchorLeft;
    private int anchorTop;
    private int anchorRight;
    private int anchorBottom;
    private int panelLeft;
    /**
     * True from the first slider value change until tracking stops; while it is true, hide returns
     * early.
     */
    @Getter private boolean dragging;
    @Setter private Listener listener;

    public VolumePanel(Context context) {
        super(context);

        // Being clickable lets the card handle presses on its own area.
        setClickable(true);
        setClipChildren(true);
        // The panel starts GONE, so isShowing is false and the first showFor reveals it from 0.
        setVisibility(GONE);

        panelWidth = dp(WIDTH_DP);
        fullHeight = dp(HEIGHT_DP);

        var content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(CONTENT_PADDING_DP);
        content.setPadding(pad, pad, pad, pad);

        slider = new VerticalVolumeSlider(context);
        // Height 0 with weight 1 lets the slider take all of the content's height left after the
        // padding.
        var sliderLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
        );
        sliderLp.setMargins(0, 0, 0, 0);
        content.addView(slider, sliderLp);

        slider.setOnValueChangeListener(new VerticalVolumeSlider.OnValueChangeListener() {
            @Override
            public void onValueChanged(int newValue) {
                // Any value change counts as a drag in progress until onTrackingStopped clears the
                // flag.
                dragging = true;
                if (listener != null) {
                    listener.onValueChanged(newValue);
                }
            }

            @Override
            public void onTrackingStopped() {
                dragging = false;
                if (listener != null) {
                    listener.onTrackingStopped();
                }
            }
        });

        // The content fills the width and is exactly fullHeight tall; onMeasure enforces the same
        // size.
        addView(content, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                fullHeight
        ));

        // Rounded panel background with UI-layer backdrop blur
        PanelStyle.applyDynamically(
                this,
                dp(16),
                new InsetBackgroundFactory.Padding(0, 0, 0, 0),
                InsetBackgroundFactory.BackdropBlur.UI_LAYER);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void setLevel(int value, boolean muted) {
        slider.setValue(value);
        slider.setMuted(muted);
    }

    /**
     * Returns false and changes nothing if the layer has no size yet or the anchor cannot be
     * located. For example, with a scale of 1 px per dp and anchorTop 60, 60 - 4 - 96 = -40, which
     * is below the 8 margin, so the panel opens downward.
     */
    public boolean showFor(View anchor, ViewGroup layer) {
        int layerW = layer.getWidth();
        int layerH = layer.getHeight();
        if (layerW <= 0 || layerH <= 0 || !locate(anchor, layer)) {
            return false;
        }
        this.anchor = anchor;
        openDownward = anchorTop - dp(ANCHOR_GAP_DP) - fullHeight < dp(EDGE_MARGIN_DP);
        panelLeft = desiredLeft(layerW);

        // When the panel is already visible, reveal keeps its current value, so a re-show during a
        // close animation reverses smoothly instead of jumping.
        if (!isShowing()) {
            reveal = 0f;
        }
        applyFrameLayout();
        setVisibility(VISIBLE);
        // The clip is applied before the animator starts, so the first frame after VISIBLE does
        // not draw the full card.
        applyReveal(reveal);
        // The new margins take effect only on the next layout, so translation makes up the
        // difference until then; onLayout calls syncToAnchor again.
        syncToAnchor();
        animateTo(1f, OPEN_DURATION_MS, Easing.EASE_OUT_QUAD);
        return true;
    }

    /**
     * The panel stays VISIBLE until the close animation ends.
     */
    public void hide() {
        if (!isShowing() || dragging) {
            return;
        }
        animateTo(0f, CLOSE_DURATION_MS, Easing.EASE_IN_QUAD);
    }

    public void refreshAnchor() {
        syncToAnchor();
    }

    /**
     * Starts from the current reveal, so the duration covers the whole range even when starting
     * part way; if the value is already at target, the end state is applied at once.
     */
    private void animateTo(float target, int duration, Easing easing) {
        cancelAnimator();
        if (reveal == target) {
            applyReveal(target);
            syncVisibility(target);
            return;
        }

        var a = ValueAnimator.ofFloat(reveal, target);
        a.setDuration(duration);
        a.setInterpolator(easing);
        a.addUpdateListener(anim -> applyReveal((float) anim.getAnimatedValue()));
        a.addListener(new AnimatorListener() {
            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                // A cancelled animator has already been removed from the field, so this check
                // drops its end callback.
                if (animator != a) return;
                animator = null;
                applyReveal(target);
                syncVisibility(target);
            }
        });
        animator = a;
        a.start();
    }

    /**
     * Only hiding changes visibility here, because showFor sets VISIBLE before it animates.
     */
    private void syncVisibility(float target) {
        if (target <= 0f) {
            setVisibility(GONE);
        }
    }

    /**
     * Place the FrameLayout once at its final position; reveal is achieved by clipping
     * & alpha in {@link #applyReveal}.
     */
    private void applyFrameLayout() {
        // Applies only when the parent gave FrameLayout params; the controller adds the panel with
        // FrameLayout params sized 0x0, which this replaces.
        var lp = getLayoutParams();
        if (lp instanceof LayoutParams fl) {
            fl.width = panelWidth;
            fl.height = fullHeight;
            fl.leftMargin = panelLeft;
            fl.topMargin = desiredTop();
            setLayoutParams(fl);
        }
        // The margins now hold the target position, so leftover translation is cleared;
        // syncToAnchor works it out again from the laid-out position.
        setTranslationX(0f);
        setTranslationY(0f);
    }

    private int desiredLeft(int layerW) {
        // The Math.max keeps the upper bound at or above the lower one, because Math.clamp throws
        // if min > max. Example: layer width 200, panel 20, margin 8 gives maxLeft 172; an anchor
        // spanning 190..210 centres the panel at 190, which is clamped to 172.
        int maxLeft = Math.max(dp(EDGE_MARGIN_DP), layerW - panelWidth - dp(EDGE_MARGIN_DP));
        return Math.clamp(anchorLeft + (anchorRight - anchorLeft) / 2 - panelWidth / 2,
                dp(EDGE_MARGIN_DP), maxLeft);
    }

    private int desiredTop() {
        // Downward puts the top edge one gap below the anchor; upward puts the bottom edge one gap
        // above the anchor's top.
        return openDownward
                ? anchorBottom + dp(ANCHOR_GAP_DP)
                : anchorTop - dp(ANCHOR_GAP_DP) - fullHeight;
    }

    /**
     * Locates the anchor again on every call, so the panel follows an anchor that moved after
     * showFor.
     */
    private void syncToAnchor() {
        var a = anchor;
        if (a == null || !isShowing() || !(getParent() instanceof ViewGroup layer)) {
            return;
        }
        int layerW = layer.getWidth();
        if (layerW <= 0 || !locate(a, layer)) {
            return;
        }

        // Compute the delta from the laid-out position to the desired position and apply via
        // translation.
        int targetLeft = desiredLeft(layerW);
        int targetTop = desiredTop();
        // The offset is measured from where layout actually placed the panel; for example, a panel
        // laid out at left 100 with target 112 gets translationX 12.
        int dx = targetLeft - getLeft();
        int dy = targetTop - getTop();
        // The setter is skipped when the value has not changed.
        if (getTranslationX() != dx) setTranslationX(dx);
        if (getTranslationY() != dy) setTranslationY(dy);
    }

    /**
     * @param fraction 0 = fully hidden, 1 = fully revealed
     */
    private void applyReveal(float fraction) {
        // Example: fullHeight 96 and a fraction of 0.5 give a visible height of 48; opening
        // upward, the clip covers rows 48 to 96, so the card grows up from its bottom edge.
        reveal = Math.clamp(fraction, 0f, 1f);
        int visibleHeight = Math.round(fullHeight * reveal);
        if (openDownward) {
            // Show from the top edge; trigger button is just above the panel.
            clipBounds.set(0, 0, panelWidth, visibleHeight);
        } else {
            // Reveal from the bottom edge, align with the panel's real bottom.
            clipBounds.set(0, fullHeight - visibleHeight, panelWidth, fullHeight);
        }
        setClipBounds(clipBounds);
        // Alpha follows the same fraction, so the card fades in as the clip grows.
        setAlpha(reveal);
    }

    /**
     * The field is set to null before cancel so that the end callback's identity check ignores
     * this animator.
     */
    private void cancelAnimator() {
        if (animator != null) {
            var a = animator;
            animator = null;
            a.cancel();
        }
    }

    /**
     * Adds up each view's left/top plus its rounded translation, from the anchor up to the
     * ancestor but not including the ancestor. Returns false, leaving the anchor fields unchanged,
     * when the anchor has no size or the parent chain ends before reaching the ancestor.
     */
    private boolean locate(View a, View ancestor) {
        int w = a.getWidth();
        int h = a.getHeight();
        if (w <= 0 || h <= 0) {
            return false;
        }
        int left = 0;
        int top = 0;
        View cur = a;
        while (cur != ancestor) {
            left += cur.getLeft() + Math.round(cur.getTranslationX());
            top += cur.getTop() + Math.round(cur.getTranslationY());
            if (!(cur.getParent() instanceof View parent)) {
                return false;
            }
            cur = parent;
        }
        anchorLeft = left;
        anchorTop = top;
        anchorRight = left + w;
        anchorBottom = top + h;
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dropping the anchor makes syncToAnchor do nothing until the next showFor.
        cancelAnimator();
        anchor = null;
        super.onDetachedFromWindow();
    }

    /**
     * Reports hover state through {@link Listener#onHoverChanged} so the controller can keep the
     * panel open while the pointer rests over it. Only ENTER/EXIT are reported; all events are
     * still dispatched normally so the child slider receives its own hover events.
     */
    @Override
    protected boolean dispatchHoverEvent(@NonNull MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_HOVER_ENTER) {
            notifyHover(true);
        } else if (action == MotionEvent.ACTION_HOVER_EXIT) {
            notifyHover(false);
        }
        return super.dispatchHoverEvent(event);
    }

    private void notifyHover(boolean hovered) {
        if (listener != null) {
            listener.onHoverChanged(hovered);
        }
    }

    /**
     * Scrolling with a non-zero vertical axis is consumed even when no listener is set; zero-axis
     * events go to the default handling.
     */
    @Override
    public boolean onGenericMotionEvent(@NonNull MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_SCROLL) {
            float steps = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            if (steps != 0f) {
                if (listener != null) {
                    listener.onScroll(steps);
                }
                return true;
            }
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the sizes the parent offers whatever their mode, then measures every visible child
        // to exactly the panel width and fullHeight.
        int panelW = MeasureSpec.getSize(widthMeasureSpec);
        int panelH = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(panelW, panelH);

        int childWidthSpec = MeasureSpec.makeMeasureSpec(panelW, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(fullHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            var child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            child.measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int panelW = right - left;
        int panelH = bottom - top;
        for (int i = 0; i < getChildCount(); i++) {
            var child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // Children are aligned to the bottom edge; when the panel is fullHeight tall, as
            // applyFrameLayout sets it, the child's top is 0.
            int childBottom = panelH;
            int childTop = childBottom - child.getMeasuredHeight();
            child.layout(0, childTop, panelW, childTop + child.getMeasuredHeight());
        }
        // Each layout can change getLeft and getTop, so the translation toward the anchor is
        // worked out again.
        syncToAnchor();
    }

    public interface Listener {
        void onValueChanged(int value);

        void onTrackingStopped();

        void onScroll(float steps);

        /** Called when the pointer enters / leaves the panel area. */
        void onHoverChanged(boolean hovered);
    }
}
