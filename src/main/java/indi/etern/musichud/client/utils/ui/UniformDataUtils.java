/*
 * Maps an axis-aligned box through a 2D pose matrix and returns the smallest whole-pixel screen
 * rectangle that covers the result, for GUI code that needs the screen area a transformed element
 * touches.
 */
package indi.etern.musichud.client.utils.ui;

import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/// Helpers for the data that scene elements hand to the GUI.
public final class UniformDataUtils {
    private UniformDataUtils() {
    }

    /**
     * The screen rectangle enclosing a box after the pose moved, scaled or rotated it: all four
     * corners are mapped, since a rotation can put any of them at the edge. Null for an empty box.
     */
    public static @Nullable ScreenRectangle getBounds(float left, float top, float right, float bottom,
                                                      Matrix3x2f pose) {
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        Vector2f corner = new Vector2f();
        for (int i = 0; i < 4; i++) {
            // Bit 0 of i picks left or right and bit 1 picks top or bottom, so i = 0..3 visits
            // (left,top), (right,top), (left,bottom), (right,bottom).
            pose.transformPosition((i & 1) == 0 ? left : right, (i & 2) == 0 ? top : bottom, corner);
            minX = Math.min(minX, corner.x);
            minY = Math.min(minY, corner.y);
            maxX = Math.max(maxX, corner.x);
            maxY = Math.max(maxY, corner.y);
        }
        // Flooring the minimum and ceiling the maximum grows the rectangle to cover partly touched
        // pixels: x from 1.2 to 3.7 gives x0 = 1, x1 = 4, width 3.
        int x0 = (int) Math.floor(minX), y0 = (int) Math.floor(minY);
        int x1 = (int) Math.ceil(maxX), y1 = (int) Math.ceil(maxY);
        return x1 > x0 && y1 > y0 ? new ScreenRectangle(x0, y0, x1 - x0, y1 - y0) : null;
    }
}
