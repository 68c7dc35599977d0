// Stand-in for Modern UI's TextLayoutProcessor: the base font size and the device font size.
package icyllis.modernui.mc.text;

public final class TextLayoutProcessor {
    public static float sBaseFontSize = 8;

    private TextLayoutProcessor() {
    }

    public static int computeFontSize(float density) {
        return Math.max(1, Math.round(sBaseFontSize * density));
    }
}
