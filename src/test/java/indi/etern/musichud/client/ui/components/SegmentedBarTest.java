/*
 * Lays out a two-item SegmentedBar at unspecified size and checks that selecting the second item
 * moves the indicator under it. Child 0 holds the item buttons and child 1 is the indicator, which
 * is placed by translation rather than by layout.
 */
package indi.etern.musichud.client.ui.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import icyllis.modernui.ModernUI;
import icyllis.modernui.view.MeasureSpec;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;

import org.junit.jupiter.api.Test;

class SegmentedBarTest {
    @Test
    void indicatorIsCentredUnderTheSelectedItem() {
        SegmentedBar bar = new SegmentedBar(ModernUI.getInstance());
        bar.addItem(new SegmentedBar.Item("home", "Home", null, null));
        bar.addItem(new SegmentedBar.Item("settings", "Settings", null, null));
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        bar.measure(unspecified, unspecified);
        // The bar needs a measure and a layout before the buttons have the positions the indicator
        // is placed from.
        bar.layout(0, 0, bar.getMeasuredWidth(), bar.getMeasuredHeight());

        View second = ((ViewGroup) bar.getChildAt(0)).getChildAt(1);
        View indicator = bar.getChildAt(1);
        bar.setSelectedIndex(1, false);

        // Centred horizontally: button x + (button width - indicator width) / 2, e.g. 0, 80, 16 -> 32.
        assertEquals(second.getX() + (second.getWidth() - indicator.getWidth()) / 2f, indicator.getTranslationX());
        // Vertically, the indicator sits at the button's bottom, raised by 4 dp.
        assertEquals(second.getY() + second.getHeight() - indicator.getHeight() - bar.dp(4), indicator.getTranslationY());
    }
}
