/*
 * Runs registered actions after every client tick: registerClientTickPost appends to a list, and
 * onClientTickPost, once subscribed, runs the whole list in registration order.
 */
package indi.etern.musichud.client.neoforge;

import indi.etern.musichud.client.interfaces.IClientEventService;
import indi.etern.musichud.interfaces.Unregister;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.neoforge.client.event.ClientTickEvent;

public final class NeoForgeClientEventService implements IClientEventService {
    public static final NeoForgeClientEventService INSTANCE = new NeoForgeClientEventService();
    /** Copy-on-write, so an action may unregister itself while the tick runs it. */
    private final List<Runnable> tickPostActions = new CopyOnWriteArrayList<>();

    private NeoForgeClientEventService() {
    }

    @Override
    public Unregister registerClientTickPost(Runnable action) {
        tickPostActions.add(action);
        // List.remove drops the first equal entry, so an action registered twice runs twice per
        // tick and each handle removes one copy.
        return () -> tickPostActions.remove(action);
    }

    /** MusicHud subscribes this to the game bus. */
    public void onClientTickPost(ClientTickEvent.Post event) {
        tickPostActions.forEach(Runnable::run);
    }
}
