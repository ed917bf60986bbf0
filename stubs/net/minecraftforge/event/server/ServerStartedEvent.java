// Stand-in for Forge's net.minecraftforge.event.server.ServerStartedEvent: the server has started.
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;

public class ServerStartedEvent extends Event {
}
