// Stand-in for Modern UI's ViewConfiguration: the hover tooltip timings.
package icyllis.modernui.view;

public final class ViewConfiguration {
    private ViewConfiguration() {
    }

    public static int getHoverTooltipShowTimeout() {
        return 500;
    }

    public static int getHoverTooltipHideTimeout() {
        return 15000;
    }
}
