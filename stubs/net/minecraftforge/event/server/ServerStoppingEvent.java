// Stand-in for Forge's ServerStoppingEvent, written from the mod's calls: the server is stopping.
package net.minecraftforge.event.server;

public class ServerStoppingEvent {
}
