// Stand-in for NeoForge's client setup event, posted on each mod bus once the game is up.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
}
