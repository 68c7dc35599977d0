// Stand-in for NeoForge's game shutdown event, posted on the game bus when the game stops.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class GameShuttingDownEvent extends Event {
}
