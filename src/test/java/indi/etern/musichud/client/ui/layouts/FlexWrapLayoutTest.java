/*
 * Lays out plain views in a FlexWrapLayout at fixed widths and checks where they land. A weighted
 * child fills what its line leaves, and a child wraps to a new line when its line runs out of room
 * or its wrap threshold ratio is passed.
 */
package indi.etern.musichud.client.ui.layouts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import icyllis.modernui.ModernUI;
import icyllis.modernui.view.MeasureSpec;
import icyllis.modernui.view.View;
import icyllis.modernui.widget.LinearLayout;

import org.junit.jupiter.api.Test;

class FlexWrapLayoutTest {
    /**
     * Every child is 20 high, so each line adds 20 to the measured height.
     */
    private static View add(FlexWrapLayout layout, int width, float weight) {
        View child = new View(ModernUI.getInstance());
        layout.addView(child, new LinearLayout.LayoutParams(width, 20, weight));
        return child;
    }

    private static void layOut(FlexWrapLayout layout, int width) {
        // The width is exact and the height unspecified, so the measured height comes out as the
        // sum of the lines.
        layout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout.layout(0, 0, width, layout.getMeasuredHeight());
    }

    @Test
    void weightedColumnTakesWhatItsLineLeaves() {
        FlexWrapLayout layout = new FlexWrapLayout(ModernUI.getInstance());
        View texts = add(layout, 0, 1f);
        View buttons = add(layout, 100, 0f);
        layout.setWrapThresholdRatio(buttons, 0.5f);

        layOut(layout, 400);
        // At 400 the fixed 100 is under half the width, so both children share a line and the
        // weighted one gets 400 - 100 = 300.
        assertEquals(300, texts.getWidth());
        assertEquals(300, buttons.getLeft());
        assertEquals(20, layout.getMeasuredHeight());

        // 100 is more than half of 150, so the buttons drop to a line of their own.
        layOut(layout, 150);
        assertEquals(150, texts.getWidth());
        assertEquals(0, buttons.getLeft());
        assertEquals(20, buttons.getTop());
        assertEquals(40, layout.getMeasuredHeight());
    }

    @Test
    void childrenThatDoNotFitWrapToTheNextLine() {
        FlexWrapLayout layout = new FlexWrapLayout(ModernUI.getInstance());
        View first = add(layout, 100, 0f);
        View second = add(layout, 100, 0f);
        View third = add(layout, 100, 0f);
        // 100 + 100 fits in 250, but a third 100 would make 300, so it starts the second line.
        layOut(layout, 250);
        assertEquals(0, first.getTop());
        assertEquals(100, second.getLeft());
        assertEquals(0, third.getLeft());
        assertEquals(20, third.getTop());
        assertEquals(40, layout.getMeasuredHeight());
    }
}
