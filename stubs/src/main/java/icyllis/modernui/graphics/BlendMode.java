// Stand-in for Modern UI's BlendMode: the names of the blend modes.
package icyllis.modernui.graphics;

public enum BlendMode {
    CLEAR, SRC, DST, SRC_OVER, DST_OVER, SRC_IN, DST_IN, SRC_OUT, DST_OUT, SRC_ATOP, DST_ATOP,
    XOR, PLUS, MODULATE, SCREEN, MULTIPLY
}
