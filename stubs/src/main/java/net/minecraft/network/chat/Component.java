// Stand-in for Minecraft's chat component: literal or translated text, resolved when read.
package net.minecraft.network.chat;

import net.minecraft.client.resources.language.I18n;

@FunctionalInterface
public interface Component extends FormattedText {
    static Component literal(String text) {
        return () -> text;
    }

    static Component translatable(String key, Object... args) {
        // Filled in with String.format, so %d works here; Minecraft's translatable text accepts
        // only %s and %n$s placeholders.
        return () -> I18n.get(key, args);
    }

    static Component empty() {
        return CommonComponents.EMPTY;
    }
}
