/*
 * Accumulates a std140 block size through chained calls: calc starts at zero, each putVec4 aligns
 * and adds 16, and get rounds the total up to a multiple of 16.
 */
package indi.etern.musichud.client.ui.render.pipeline;

/**
 * Counts the byte size of a std140 uniform block, so a uniform's declared size follows the same
 * puts its write() makes instead of a hand-written number.
 */
public final class Std140Sizes {
    private int size;

    private Std140Sizes() {
    }

    public static Std140Sizes calc() {
        return new Std140Sizes();
    }

    /** A vec4 is aligned to 16 bytes and takes 16. */
    public Std140Sizes putVec4() {
        size = align(size, 16) + 16;
        return this;
    }

    /**
     * The block size is rounded up to a vec4, which std140 requires of a block and which keeps
     * successive blocks in one buffer aligned.
     */
    public int get() {
        return align(size, 16);
    }

    static int align(int offset, int alignment) {
        // Rounds up to a multiple through integer division. align(20, 16) is 35 / 16 * 16 = 32,
        // and align(32, 16) stays 32. The alignment must be positive.
        return (offset + alignment - 1) / alignment * alignment;
    }
}
