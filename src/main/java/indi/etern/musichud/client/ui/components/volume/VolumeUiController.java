/*
 * Shares one VolumePanel among any number of registered volume buttons, held weakly, and keeps a
 * level in 0..100 plus a mute flag mirrored from ClientConfig, pushing both into every button and
 * the panel. Hovering an icon posts a delayed open on the overlay layer, leaving both the icon and
 * the panel posts a delayed close, and scrolling opens at once and adjusts. Changes go to
 * ClientConfig; it is saved on scroll adjustments, mute toggles and the end of a slider drag, not
 * on each drag step. The panel can open only after attachLayer and before detachLayer.
 */
package indi.etern.musichud.client.ui.components.volume;

import icyllis.modernui.mc.MuiModApi;
import icyllis.modernui.view.MotionEvent;
import icyllis.modernui.view.ViewGroup;
import icyllis.modernui.widget.FrameLayout;

import indi.etern.musichud.client.ui.screen.MainFragment;
import indi.etern.musichud.interfaces.ClientConfig;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Owns the shared volume panel and coordinates all volume trigger buttons.
 */
public final class VolumeUiController {
    private static final ClientConfig clientConfig = ClientConfig.getInstance();

    private static final int OPEN_DELAY_MS = 100;
    private static final int CLOSE_DELAY_MS = 280;
    /**
     * Mute toggles arriving within this many milliseconds of the previous accepted one are
     * ignored.
     */
    private static final long MUTE_COALESCE_MS = 80L;
    private static final VolumeUiController INSTANCE = new VolumeUiController();

    /**
     * Weak keys let buttons that are never unregistered still be garbage-collected;
     * applyVolumeState reaches only the ones still alive.
     */
    private final Set<VolumeIconButton> buttons = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Fixed Runnable instances let removeCallbacks match the exact object that was posted.
     */
    private final Runnable openRunnable = this::open;
    private final Runnable closeRunnable = this::close;

    private FrameLayout overlayLayer;
    private VolumePanel panel;
    /**
     * The button the panel opens beside; it is updated on hover and scroll.
     */
    private VolumeIconButton activeAnchor;
    /** Button currently in tooltip-suppressed state (always mirrors the open panel's anchor). */
    private VolumeIconButton suppressedAnchor;
    /**
     * Stops every hover move from posting another open while one is already queued.
     */
    private boolean openPending;
    private boolean iconHovered;
    private boolean panelHovered;

    private int level;
    private boolean muted;
    /**
     * Half of Long.MIN_VALUE keeps now - lastMuteToggleTime from overflowing, so the first toggle
     * passes the check; with Long.MIN_VALUE the difference would wrap negative and the toggle
     * would be ignored.
     */
    private long lastMuteToggleTime = Long.MIN_VALUE / 2;

    private final VolumeIconButton.Listener iconListener = new VolumeIconButton.Listener() {
        @Override
        public void onToggleMute(VolumeIconButton button) {
            // A pending hover open is dropped, so clicking to mute does not also pop up the panel.
            cancelOpen();
            toggleMute();
        }

        @Override
        public void onScroll(VolumeIconButton button, MotionEvent event) {
            activeAnchor = button;
            // Scrolling supersedes the hover delay, so any queued open is removed before opening
            // directly.
            cancelOpen();

            if (!isPanelShowing()) {
                // Open immediately on scroll – no need to wait for hover delay
                open();
            }

            adjust(event.getAxisValue(MotionEvent.AXIS_VSCROLL));
        }

        @Override
        public void onHover(VolumeIconButton button, MotionEvent event) {
            handleIconHover(button, event);
        }
    };

    private final VolumePanel.Listener panelListener = new VolumePanel.Listener() {
        @Override
        public void onValueChanged(int value) {
            // Dragging keeps the panel open; each step is not saved, and onTrackingStopped saves
            // once.
            cancelClose();
            setVolume(value, false);
        }

        @Override
        public void onTrackingStopped() {
            saveVolume();
            // After a drag ends, closing waits until the pointer is over neither the icon nor the
            // panel.
            if (!panelHovered && !iconHovered) {
                scheduleClose();
            }
        }

        @Override
        public void onScroll(float steps) {
            cancelClose();
            adjust(steps);
        }

        @Override
        public void onHoverChanged(boolean hovered) {
            // Closing needs the panel unhovered, no drag in progress, and the icon unhovered.
            panelHovered = hovered;
            if (hovered) {
                cancelClose();
            } else if ((panel == null || !panel.isDragging()) && !iconHovered) {
                scheduleClose();
            }
        }
    };

    private VolumeUiController() {
        // The config value is clamped into 0..100 before it is used anywhere.
        level = Math.clamp(clientConfig.getSoundVolume(), 0, 100);
        muted = clientConfig.getMuted();
    }

    public static VolumeUiController getInstance() {
        return INSTANCE;
    }

    public void attachLayer(FrameLayout layer) {
        overlayLayer = layer;
        // The panel is created only when none exists; its 0x0 layout params are replaced once
        // showFor places it.
        if (panel == null) {
            panel = new VolumePanel(layer.getContext());
            panel.setListener(panelListener);
            layer.addView(panel, new FrameLayout.LayoutParams(0, 0));
        }
        refreshAll();
    }

    public void detachLayer() {
        // Pending callbacks are removed while overlayLayer is still set, because cancelOpen and
        // cancelClose need it to reach the queue.
        cancelOpen();
        cancelClose();
        // Even when the layer is torn down, put the anchor back so the user doesn't end up
        // with a permanently tooltip-stripped button.
        setSuppressedAnchor(null);
        if (panel != null && panel.getParent() instanceof ViewGroup parent) {
            parent.removeView(panel);
        }
        panel = null;
        overlayLayer = null;
        activeAnchor = null;
        iconHovered = false;
        panelHovered = false;
    }

    public void register(VolumeIconButton button) {
        buttons.add(button);
        button.setListener(iconListener);
        // A new button shows the current level immediately.
        button.setLevel(level, muted);
    }

    public void unregister(VolumeIconButton button) {
        buttons.remove(button);
        button.setListener(null);
        // Releases the tooltip suppression and hides the panel if the button going away is the one
        // the panel belongs to.
        if (suppressedAnchor == button) {
            setSuppressedAnchor(null);
        }
        if (activeAnchor == button) {
            cancelOpen();
            activeAnchor = null;
            iconHovered = false;
            hidePanel();
        }
    }

    public void dismiss() {
        cancelOpen();
        cancelClose();
        iconHovered = false;
        hidePanel();
    }

    /**
     * Posted to the UI thread, so it can be called from other threads; config values are read when
     * the task runs.
     */
    public void refresh() {
        MuiModApi.postToUiThread(this::refreshAll);
    }

    private void handleIconHover(VolumeIconButton button, MotionEvent event) {
        switch (event.getAction()) {
            // Hover moves do not cancel a pending close, but entering does; in both cases a
            // pressed button does not schedule an open.
            case MotionEvent.ACTION_HOVER_MOVE -> {
                activeAnchor = button;
                iconHovered = true;
                if (isPanelShowing()) {
                    if (panel != null) panel.refreshAnchor();
                } else if (!button.isPressed()) {
                    scheduleOpen();
                }
            }
            case MotionEvent.ACTION_HOVER_ENTER -> {
                activeAnchor = button;
                iconHovered = true;
                cancelClose();
                if (isPanelShowing()) {
                    if (panel != null) panel.refreshAnchor();
                } else if (!button.isPressed()) {
                    scheduleOpen();
                }
            }
            case MotionEvent.ACTION_HOVER_EXIT -> {
                // Leaving the icon schedules a close unless the pointer has already moved onto the
                // panel.
                iconHovered = false;
                cancelOpen();
                if (!panelHovered) {
                    scheduleClose();
                }
            }
            default -> { }
        }
    }

    private boolean isPanelShowing() {
        return panel != null && panel.isShowing();
    }

    private void scheduleOpen() {
        // Needs a layer to post to; a second request while one is pending is ignored, so the 100
        // ms counts from the first hover.
        if (overlayLayer == null || openPending) {
            return;
        }
        openPending = true;
        overlayLayer.postDelayed(openRunnable, OPEN_DELAY_MS);
    }

    private void cancelOpen() {
        openPending = false;
        if (overlayLayer != null) {
            overlayLayer.removeCallbacks(openRunnable);
        }
    }

    private void scheduleClose() {
        if (overlayLayer == null) {
            return;
        }
        // The timer restarts on each call, so the close fires 280 ms after the latest call.
        overlayLayer.removeCallbacks(closeRunnable);
        overlayLayer.postDelayed(closeRunnable, CLOSE_DELAY_MS);
    }

    private void cancelClose() {
        if (overlayLayer != null) {
            overlayLayer.removeCallbacks(closeRunnable);
        }
    }

    private void open() {
        // The conditions are checked again when the delayed task runs, because the anchor may have
        // been hidden or pressed during the delay.
        openPending = false;
        VolumeIconButton anchor = activeAnchor;
        if (panel == null || overlayLayer == null || anchor == null || !anchor.isShown() || anchor.isPressed()) {
            return;
        }

        // The panel's slider is brought up to date before it becomes visible.
        applyVolumeState();
        if (panel.showFor(anchor, overlayLayer)) {
            panelHovered = false;
            // Suppression is applied only if showFor succeeded, so a failed show leaves the
            // button's tooltip alone.
            setSuppressedAnchor(anchor);
        }
    }

    private void close() {
        // A close that arrives during a drag is dropped; onTrackingStopped schedules a new one.
        if (panel != null && panel.isDragging()) {
            return;
        }
        hidePanel();
    }

    private void hidePanel() {
        panelHovered = false;
        setSuppressedAnchor(null);
        if (panel != null) {
            panel.hide();
        }
    }

    /**
     * Move the "tooltip suppressed" flag from the previous anchor to the new one. The controller
     * is the single source of truth for which button is currently displaced by the open panel —
     * each suppression has exactly one matching release.
     */
    private void setSuppressedAnchor(VolumeIconButton target) {
        if (suppressedAnchor == target) {
            return;
        }
        if (suppressedAnchor != null) {
            suppressedAnchor.setTooltipSuppressed(false);
        }
        suppressedAnchor = target;
        if (target != null) {
            target.setTooltipSuppressed(true);
        }
    }

    private void toggleMute() {
        long now = System.currentTimeMillis();
        // Example: toggles at 1000 ms and 1050 ms are 50 ms apart, under 80, so the second is
        // ignored.
        if (now - lastMuteToggleTime < MUTE_COALESCE_MS) {
            return;
        }

        lastMuteToggleTime = now;
        muted = !muted;
        clientConfig.setMuted(muted);
        applyVolumeState();
        saveVolume();
        MainFragment.refreshCoverScale();
    }

    private void adjust(float steps) {
        if (steps == 0) {
            return;
        }

        // Both the interval and the step count are at least 1. Example: steps -2.4 with an
        // interval of 5 gives stepCount 2 and delta -10, so level 30 becomes 20; steps 0.3 still
        // moves one interval.
        int interval = Math.max(1, clientConfig.getSoundVolumeInterval());
        int stepCount = Math.max(1, Math.round(Math.abs(steps)));
        int delta = (int) Math.signum(steps) * stepCount * interval;
        setVolume(level + delta, true);
    }

    private void setVolume(int newLevel, boolean save) {
        int target = Math.clamp(newLevel, 0, 100);
        boolean mutedBefore = muted;
        // Returns early only when the level is unchanged and not muted; a muted state at the same
        // level goes on and unmutes.
        if (level == target && !mutedBefore) {
            return;
        }

        level = target;
        // The mute flag follows the level: 0 mutes and any other value unmutes, so scrolling from
        // a muted 40 to 45 clears mute.
        muted = target == 0;

        clientConfig.forceSetSoundVolume(target);
        applyVolumeState();
        // The cover scale is refreshed only when the mute state actually flips.
        if (mutedBefore != muted) {
            MainFragment.refreshCoverScale();
        }
        if (save) {
            saveVolume();
        }
    }

    private void saveVolume() {
        clientConfig.save();
    }

    /**
     * Reloads both values from ClientConfig, clamping the level, and pushes them to every view.
     */
    private void refreshAll() {
        level = Math.clamp(clientConfig.getSoundVolume(), 0, 100);
        muted = clientConfig.getMuted();
        applyVolumeState();
    }

    private void applyVolumeState() {
        for (VolumeIconButton button : buttons) {
            button.setLevel(level, muted);
        }
        if (panel != null) {
            panel.setLevel(level, muted);
        }
    }
}
