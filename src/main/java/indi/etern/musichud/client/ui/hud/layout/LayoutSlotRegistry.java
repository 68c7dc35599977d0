/*
 * Maps element ids to the target and optional measure function that LayoutCompiler attaches to
 * leaf nodes; each id can be registered only once.
 */
package indi.etern.musichud.client.ui.hud.layout;

import java.util.HashMap;
import java.util.Map;

public final class LayoutSlotRegistry {
    private final Map<String, Slot> slots = new HashMap<>();

    public void register(String elementId, LayoutTarget target) {
        register(elementId, target, null);
    }

    public void register(String elementId, LayoutTarget target, MeasureFunction measure) {
        // putIfAbsent keeps the first slot, and a duplicate id throws without changing the
        // registry.
        if (slots.putIfAbsent(elementId, new Slot(target, measure)) != null) throw new IllegalArgumentException("Duplicate layout element: " + elementId);
    }

    public Slot slot(String elementId) {
        return slots.get(elementId);
    }

    public record Slot(LayoutTarget target, MeasureFunction measure) {
    }
}
