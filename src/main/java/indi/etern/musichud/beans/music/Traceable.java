/*
 * A record: equality compares both the value and the source. of() builds the queued-track form,
 * with no source.
 */
package indi.etern.musichud.beans.music;

import org.jetbrains.annotations.Nullable;

/// A value with the idle play source it came from; the source is null for a queued track.
public record Traceable<T>(T value, @Nullable SourceMeta source) {
    public static <T> Traceable<T> of(T value) {
        return new Traceable<>(value, null);
    }
}
