/*
 * Adds a listener to a LayoutTransition. Each start begins a loop, posted through the
 * Choreographer every frame, that requests layout of the container and all its ancestors until the
 * transition stops running. Each end makes one final request.
 */
package indi.etern.musichud.client.utils.ui;

import icyllis.modernui.animation.LayoutTransition;
import icyllis.modernui.core.Choreographer;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;
import icyllis.modernui.view.ViewParent;

/**
 * A layout transition animates the bounds of the container's children, but the containers
 * above it are not laid out again meanwhile, so the container's siblings keep their old places
 * until the next unrelated layout. Attached to a transition, this re-requests layout of the
 * whole parent chain on every frame while the transition runs, and once more when it ends, so
 * everything around the animated container flows with it.
 */
public final class LayoutTransitionReflow {
    private LayoutTransitionReflow() {
    }

    public static void attach(LayoutTransition transition) {
        transition.addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition t, ViewGroup container, View view, int type) {
                // Every start call begins its own loop, so several changes at once run several
                // loops, each ending once isRunning turns false.
                reflowWhileRunning(t, container);
            }

            @Override
            public void endTransition(LayoutTransition t, ViewGroup container, View view, int type) {
                requestLayoutUpwards(container);
            }
        });
    }

    private static void reflowWhileRunning(LayoutTransition transition, ViewGroup container) {
        requestLayoutUpwards(container);
        // The request comes before the check, so the frame that finds the transition finished
        // still gets one reflow, and no further callback is posted.
        if (transition.isRunning()) {
            Choreographer.getInstance().postFrameCallback((choreographer, frameTimeNanos) ->
                    reflowWhileRunning(transition, container));
        }
    }

    private static void requestLayoutUpwards(ViewGroup container) {
        // Each ancestor is asked itself: requestLayout stops climbing at a parent that already
        // has a pending request, which may be stale during the animation.
        for (ViewParent p = container; p != null; p = p.getParent()) {
            p.requestLayout();
        }
    }
}
