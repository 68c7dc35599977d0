// Stand-in for the world the client is in; null in Minecraft.level while on the title screen.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
