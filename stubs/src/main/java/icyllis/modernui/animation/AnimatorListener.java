// Stand-in for Modern UI's AnimatorListener: start/end/cancel/repeat notifications.
package icyllis.modernui.animation;

public interface AnimatorListener {
    default void onAnimationStart(Animator animation) {
    }

    default void onAnimationEnd(Animator animation) {
    }

    default void onAnimationCancel(Animator animation) {
    }

    default void onAnimationRepeat(Animator animation) {
    }
}
