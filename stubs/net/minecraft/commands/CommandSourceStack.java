// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: who runs a command, a player or the console.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final ServerPlayer player;
    private final int permissionLevel;

    public CommandSourceStack(ServerPlayer player) {
        this.player = player;
        this.permissionLevel = player.getPermissionLevel();
    }

    // The server console: no player, op level 4
    public CommandSourceStack() {
        this.player = null;
        this.permissionLevel = 4;
    }

    public ServerPlayer m_230896_() {
        return player;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        // broadcastToAdmins is ignored; the game also tells other operators when it is set.
        send(message.get().getString());
    }

    public void m_81352_(Component message) {
        send("Error: " + message.getString());
    }

    private void send(String text) {
        if (player != null) {
            player.m_213846_(Component.m_237113_(text));
        } else {
            System.out.println("[Server] " + text);
        }
    }
}
