/*
 * Holds warp parameter values with a seed and a stream flag. Unset parameters read as zero, and
 * copy gives a preset with its own map.
 */
package indi.etern.musichud.client.ui.render.warp;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

public final class WarpPreset {
    private final EnumMap<WarpParameter, Float> values = new EnumMap<>(WarpParameter.class);
    @Setter
    private int seed;
    @Getter @Setter
    private boolean stream = true;

    public int seed() {
        return seed;
    }

    public float value(WarpParameter parameter) {
        Float value = values.get(parameter);
        return value == null ? 0F : value;
    }

    public void setValue(WarpParameter parameter, float value) {
        // NaN and infinite values are ignored, so every stored value is finite.
        if (!Float.isFinite(value)) return;
        values.put(Objects.requireNonNull(parameter, "parameter"), value);
    }

    public WarpPreset copy() {
        WarpPreset copy = new WarpPreset();
        copy.values.putAll(values);
        copy.seed = seed;
        copy.stream = stream;
        return copy;
    }

    public Map<WarpParameter, Float> values() {
        // Map.copyOf returns an unmodifiable snapshot, so callers cannot change the preset through
        // it.
        return Map.copyOf(values);
    }
}
