package indi.etern.musichud.client.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;

/// Runs an action at most once per key hold.
///
/// Pending clicks of a [KeyMapping] are drained; the action is accepted only when the key is not
/// already marked as held, so further clicks during the same hold are consumed and dropped. The mark
/// is cleared when the key is released.
public final class HeldKeyGuard {
    /**
     * Keys are compared by reference. The synchronized wrapper makes each putIfAbsent and remove
     * atomic.
     */
    private final Map<KeyMapping, Boolean> held =
            Collections.synchronizedMap(new IdentityHashMap<>());

    /// Drains pending clicks into `action`, accepting at most one and dropping repeats for one hold.
    /// When `releasing` is set, the held mark is cleared after draining.
    public void run(KeyMapping mapping, boolean releasing, Consumer<KeyMapping> action) {
        // All pending clicks are drained, even during a hold, so they cannot fire later.
        while (mapping.consumeClick()) {
            // Only the first click of a hold finds no mark and runs the action.
            if (held.putIfAbsent(mapping, Boolean.TRUE) == null) action.accept(mapping);
        }
        // The mark is cleared after draining, so a click queued with the release is still handled
        // once.
        if (releasing) held.remove(mapping);
    }
}
