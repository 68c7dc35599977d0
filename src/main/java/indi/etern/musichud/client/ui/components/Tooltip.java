/*
 * Shows a hover tooltip for a view in its own small window above the UI. Attaching a tooltip to a
 * view makes hover events on that view schedule a delayed show and a timed hide. When the show
 * fires, a text view is built, measured and placed below or above the anchor, then faded and
 * scaled in. Hover exit, empty text, detach, or the anchor leaving its window remove it, either at
 * once or after a short fade-out. The posted show and hide tasks, the visible text view and the
 * running animation are per-tooltip state that each of these paths clears before acting.
 */
package indi.etern.musichud.client.ui.components;

import icyllis.modernui.animation.Animator;
import icyllis.modernui.animation.AnimatorListener;
import icyllis.modernui.animation.AnimatorSet;
import icyllis.modernui.animation.ObjectAnimator;
import icyllis.modernui.view.Gravity;
import icyllis.modernui.view.MeasureSpec;
import icyllis.modernui.view.MotionEvent;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewConfiguration;
import icyllis.modernui.view.WindowManager;
import icyllis.modernui.widget.TextView;

import indi.etern.musichud.client.utils.ui.Easing;
import indi.etern.musichud.client.utils.ui.InsetBackgroundFactory;
import indi.etern.musichud.client.utils.ui.PanelStyle;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Tooltip {

    /**
     * Animation lengths in milliseconds; the show and hide animations both run between this scale
     * and full size.
     */
    private static final int SHOW_DURATION = 150;
    private static final int HIDE_DURATION = 100;
    private static final float SHOW_SCALE_FROM = 0.95f;

    private static final int GAP_DP = 4;
    private static final int CORNER_RADIUS_DP = 6;
    private static final int PADDING_HORIZONTAL_DP = 8;
    private static final int PADDING_VERTICAL_DP = 4;
    private static final int MAX_WIDTH_DP = 512;
    /**
     * Anchors at least this wide or tall place the tooltip at the hover point on that axis rather
     * than at the anchor's edge or centre.
     */
    private static final int PRECISE_ANCHOR_DP = 96;

    /**
     * Holds one tooltip per anchor so attach reuses it. The anchor's hover listener captures the
     * tooltip, which keeps it reachable while the listener is installed.
     */
    private static final WeakHashMap<View, WeakReference<Tooltip>> ATTACHED = new WeakHashMap<>();

    private final View anchor;
    private final View.OnAttachStateChangeListener attachListener;
    private final Runnable showRunnable = this::show;
    private final Runnable hideRunnable = () -> hide(true);

    private CharSequence text;
    private TextView content;
    private boolean pendingShow;
    private boolean detached;
    private int hoverX;
    private int hoverY;

    /**
     * Replaces any hover listener the anchor already had. Returning false leaves the hover event
     * unconsumed.
     */
    private Tooltip(@NotNull View anchor) {
        this.anchor = anchor;
        anchor.setOnHoverListener((view, event) -> {
            handleHover(event);
            return false;
        });
        this.attachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Once the anchor is off its window, nothing is animated: pending tasks are
                // dropped and the window is removed at once.
                cancelShow();
                anchor.removeCallbacks(hideRunnable);
                hide(false);
            }
        };
        anchor.addOnAttachStateChangeListener(attachListener);
    }

    /**
     * Calling this again for the same anchor only swaps the text, so no second listener is added.
     */
    public static Tooltip attach(View anchor, @Nullable CharSequence text) {
        WeakReference<Tooltip> reference = ATTACHED.get(anchor);
        Tooltip tooltip = reference == null ? null : reference.get();
        if (tooltip == null) {
            tooltip = new Tooltip(anchor);
            ATTACHED.put(anchor, new WeakReference<>(tooltip));
        }
        tooltip.setText(text);
        return tooltip;
    }

    @Nullable
    public CharSequence getText() {
        return this.text;
    }

    /**
     * Lets other code forward hover events for an anchor. It returns false when no tooltip is
     * attached, and the instance method also returns false in every case.
     */
    public static boolean handleHover(View anchor, @NotNull MotionEvent event) {
        WeakReference<Tooltip> reference = ATTACHED.get(anchor);
        Tooltip tooltip = reference == null ? null : reference.get();
        return tooltip != null && tooltip.handleHover(event);
    }

    public void setText(@Nullable CharSequence text) {
        this.text = text;
        // Null or empty text removes any visible tooltip immediately. Otherwise an open tooltip
        // gets the new text in place.
        if (text == null || text.isEmpty()) {
            anchor.removeCallbacks(hideRunnable);
            hide(false);
        } else if (content != null) {
            content.setText(text);
        }
    }

    public boolean handleHover(@NotNull MotionEvent event) {
        if (detached) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_HOVER_ENTER, MotionEvent.ACTION_HOVER_MOVE -> {
                // Coordinates are relative to the anchor. The positioning step reads them when the
                // anchor is at least 96dp on an axis.
                hoverX = (int) event.getX();
                hoverY = (int) event.getY();
                // pendingShow stops every move event from posting another show task while one is
                // waiting.
                if (content == null && !pendingShow) {
                    pendingShow = true;
                    anchor.postDelayed(showRunnable, ViewConfiguration.getHoverTooltipShowTimeout());
                }
                // Each hover event restarts the auto-hide timer
                anchor.removeCallbacks(hideRunnable);
                anchor.postDelayed(hideRunnable, ViewConfiguration.getHoverTooltipHideTimeout());
            }
            case MotionEvent.ACTION_HOVER_EXIT -> {
                cancelShow();
                anchor.removeCallbacks(hideRunnable);
                hide(true);
            }
            default -> {
            }
        }
        return false;
    }

    /**
     * Public hide fades the tooltip out. It also cancels a show that has not fired yet.
     */
    public void hide() {
        cancelShow();
        anchor.removeCallbacks(hideRunnable);
        hide(true);
    }

    public void detach() {
        // Set first so a show or hover that arrives later does nothing.
        detached = true;
        cancelShow();
        anchor.removeCallbacks(hideRunnable);
        hide(false);
        anchor.setOnHoverListener(null);
        anchor.removeOnAttachStateChangeListener(attachListener);
        ATTACHED.remove(anchor);
    }

    private void show() {
        pendingShow = false;
        CharSequence value = text;
        // The show runs after a delay, so text, detach state and visibility are checked again
        // here.
        if (detached || content != null || value == null || value.isEmpty()
                || !anchor.isAttachedToWindow() || !anchor.isShown()) {
            return;
        }
        View root = anchor.getRootView();
        WindowManager windowManager = windowManager();
        // A root with no measured width yet cannot size the tooltip, so the show is skipped.
        if (root == null || root.getMeasuredWidth() <= 0 || windowManager == null) {
            return;
        }

        TextView tooltip = new TextView(anchor.getContext());
        tooltip.setTextSize(12.0f);
        tooltip.setTextColor(0xe0ffffff);
        tooltip.setGravity(Gravity.CENTER_VERTICAL);
        tooltip.setText(value);
        // Caps the width at half the root's width or 512dp, whichever is smaller. For example,
        // with an 800px root the cap is 400px unless 512dp is fewer pixels.
        tooltip.setMaxWidth(Math.min(root.getMeasuredWidth() / 2, tooltip.dp(MAX_WIDTH_DP)));
        PanelStyle.applyDynamically(tooltip, tooltip.dp(CORNER_RADIUS_DP), new InsetBackgroundFactory.Padding(tooltip.dp(PADDING_HORIZONTAL_DP), tooltip.dp(PADDING_VERTICAL_DP), tooltip.dp(PADDING_HORIZONTAL_DP), tooltip.dp(PADDING_VERTICAL_DP)), InsetBackgroundFactory.BackdropBlur.UI_LAYER);

        // Measured before it is added so position has its height and the scale pivot sits at its
        // centre.
        int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        tooltip.measure(spec, spec);
        tooltip.setPivotX(tooltip.getMeasuredWidth() / 2.0f);
        tooltip.setPivotY(tooltip.getMeasuredHeight() / 2.0f);
        // Starts from the same alpha and scale that animateIn animates from, so the first frame
        // shows nothing.
        tooltip.setAlpha(0.0f);
        tooltip.setScaleX(SHOW_SCALE_FROM);
        tooltip.setScaleY(SHOW_SCALE_FROM);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // sub-window type layered above sub panels
        params.type = 1005;
        position(params, tooltip, root);
        windowManager.addView(tooltip, params);
        // content is set only after the view is added; a non-null content is what marks the
        // tooltip as showing.
        content = tooltip;
        animateIn(tooltip);
    }

    private void position(WindowManager.LayoutParams params, TextView tooltip, View root) {
        int gap = tooltip.dp(GAP_DP);
        int precise = tooltip.dp(PRECISE_ANCHOR_DP);
        // Large anchors follow the cursor, small ones are centered on
        int offsetX = anchor.getWidth() >= precise ? hoverX : anchor.getWidth() / 2;
        int offsetBelow;
        int offsetAbove;
        if (anchor.getHeight() >= precise) {
            int extra = tooltip.dp(8);
            offsetBelow = hoverY + extra;
            offsetAbove = hoverY - extra;
        } else {
            offsetBelow = anchor.getHeight();
            offsetAbove = 0;
        }
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // With CENTER_HORIZONTAL gravity, x is measured from the root's centre. For example, root
        // width 1000, anchor at x 300 and offsetX 25 give 325 - 500 = -175.
        params.x = location[0] + offsetX - root.getMeasuredWidth() / 2;
        int height = tooltip.getMeasuredHeight();
        int below = location[1] + offsetBelow + gap;
        int above = location[1] + offsetAbove - gap - height;
        // Prefer below the anchor, flip above if it would overflow the root
        params.y = below + height <= root.getMeasuredHeight() ? below : above;
    }

    private void animateIn(TextView tooltip) {
        // Stops a fade still running so two animation sets never drive the field at once.
        cancelAnimation();
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(tooltip, View.ALPHA, 0.0f, 1.0f),
                ObjectAnimator.ofFloat(tooltip, View.SCALE_X, SHOW_SCALE_FROM, 1.0f),
                ObjectAnimator.ofFloat(tooltip, View.SCALE_Y, SHOW_SCALE_FROM, 1.0f));
        set.setDuration(SHOW_DURATION);
        set.setInterpolator(Easing.EASE_OUT_QUAD);
        animation = set;
        set.start();
    }

    private void hide(boolean animate) {
        cancelShow();
        TextView tooltip = content;
        if (tooltip == null) {
            return;
        }
        // content is cleared before the fade, so a new show can start while the old view is still
        // fading out.
        content = null;
        cancelAnimation();
        if (!animate) {
            remove(tooltip);
            return;
        }

        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(tooltip, View.ALPHA, tooltip.getAlpha(), 0.0f),
                ObjectAnimator.ofFloat(tooltip, View.SCALE_X, tooltip.getScaleX(), SHOW_SCALE_FROM),
                ObjectAnimator.ofFloat(tooltip, View.SCALE_Y, tooltip.getScaleY(), SHOW_SCALE_FROM));
        set.setDuration(HIDE_DURATION);
        set.setInterpolator(Easing.EASE_IN_QUAD);
        set.addListener(new AnimatorListener() {
            @Override
            public void onAnimationEnd(@NotNull Animator animator) {
                // The window is removed only when the fade ends. A tooltip hidden with animate
                // false is removed at once above.
                remove(tooltip);
            }
        });
        animation = set;
        set.start();
    }

    private void remove(TextView tooltip) {
        WindowManager windowManager = windowManager();
        // The parent check skips views no longer in the window; an exception from removal is
        // ignored.
        if (windowManager != null && tooltip.getParent() != null) {
            try {
                windowManager.removeView(tooltip);
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void cancelShow() {
        // Callbacks are removed only when a show task is known to be queued.
        if (pendingShow) {
            pendingShow = false;
            anchor.removeCallbacks(showRunnable);
        }
    }

    private void cancelAnimation() {
        if (animation != null) {
            AnimatorSet set = animation;
            // The field is cleared before cancel, so animation never points at a stopped set.
            animation = null;
            set.cancel();
        }
    }

    private AnimatorSet animation;

    @Nullable
    private WindowManager windowManager() {
        // May return null, which callers treat as nothing to show or remove.
        return (WindowManager) anchor.getContext().getSystemService("window");
    }
}
