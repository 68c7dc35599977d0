// Stand-in for Minecraft's display-order character sequence: here the plain text in order.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    String plainText();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
