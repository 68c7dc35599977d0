// Stand-in for Modern UI's ColorStateList: colours per view state; the last entry or the
// single colour is the default.
package icyllis.modernui.util;

public class ColorStateList {
    private final int[][] states;
    private final int[] colors;

    public ColorStateList(int[][] states, int[] colors) {
        this.states = states;
        this.colors = colors;
    }

    public static ColorStateList valueOf(int color) {
        return new ColorStateList(new int[][]{new int[0]}, new int[]{color});
    }

}
