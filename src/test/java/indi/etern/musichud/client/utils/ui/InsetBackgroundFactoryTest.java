/*
 * Checks that InsetBackgroundFactory gives each view its own InsetBackground wrapping a new
 * ShapeDrawable and sets the view's padding. It also checks that a blur layer is added under the
 * shape only when a backdrop blur is chosen.
 */
package indi.etern.musichud.client.utils.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import icyllis.modernui.ModernUI;
import icyllis.modernui.graphics.Rect;
import icyllis.modernui.graphics.drawable.ShapeDrawable;
import icyllis.modernui.view.View;

import org.junit.jupiter.api.Test;

class InsetBackgroundFactoryTest {
    @Test
    void eachViewGetsAFreshLiveShapeInsetInItsBackground() {
        InsetBackgroundFactory factory = InsetBackgroundFactory.builder()
                .inset(2).cornerRadius(4).padding(new InsetBackgroundFactory.Padding(5, 6, 7, 8)).build();
        View a = new View(ModernUI.getInstance());
        View b = new View(ModernUI.getInstance());
        ShapeDrawable shapeA = factory.applyBackgroundTo(a);
        ShapeDrawable shapeB = factory.applyBackgroundTo(b);

        assertNotSame(shapeA, shapeB);
        assertNotSame(a.getBackground(), b.getBackground());
        // With inset 2, bounds 0,0,100,50 give the shape 2,2,98,48, and padding (5, 6, 7, 8) lands
        // as left 5 and bottom 8.
        a.getBackground().setBounds(0, 0, 100, 50);
        assertEquals(new Rect(2, 2, 98, 48).toString(), shapeA.getBounds().toString());
        assertEquals(5, a.getPaddingLeft());
        assertEquals(8, a.getPaddingBottom());
        assertNull(((InsetBackgroundFactory.InsetBackground) a.getBackground()).blur);

        // Applying again replaces the background and its shape.
        ShapeDrawable again = factory.applyBackgroundTo(a);
        assertNotSame(shapeA, again);
    }

    @Test
    void uiLayerBlurIsLayeredUnderTheShape() {
        View view = new View(ModernUI.getInstance());
        InsetBackgroundFactory.builder().inset(3).backdropBlur(InsetBackgroundFactory.BackdropBlur.UI_LAYER)
                .backdropBlurRadius(16).build().applyBackgroundTo(view);
        var background = (InsetBackgroundFactory.InsetBackground) view.getBackground();
        assertNotNull(background.blur);
        // Bounds 0,0,40,40 with inset 3 put the blur at 3,3,37,37, the same inset as the shape.
        // The blur reports its changes through the background, which is its callback.
        background.setBounds(0, 0, 40, 40);
        assertEquals(new Rect(3, 3, 37, 37).toString(), background.blur.getBounds().toString());
        assertSame(background, background.blur.getCallback());
    }
}
