/*
 * Size rule for one axis: a mode plus a value. Only FIXED, an absolute size, and PERCENT, a
 * fraction of the available size, use the value.
 */
package indi.etern.musichud.client.ui.hud.layout;

public record SizeSpec(Mode mode, float value) {
    public static final SizeSpec AUTO = new SizeSpec(Mode.AUTO, 0.0f);
    public static final SizeSpec CONTENT = new SizeSpec(Mode.CONTENT, 0.0f);
    public static final SizeSpec FILL = new SizeSpec(Mode.FILL, 0.0f);

    public static SizeSpec fixed(float value) {
        return new SizeSpec(Mode.FIXED, value);
    }

    public static SizeSpec percent(float fraction) {
        return new SizeSpec(Mode.PERCENT, fraction);
    }

    public enum Mode {
        AUTO,
        FIXED,
        PERCENT,
        CONTENT,
        FILL
    }
}
