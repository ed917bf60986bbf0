// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a connected player with an op level.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final ServerLevel level;
    /**
     * Fixed here; Minecraft reads it from the operator list.
     */
    private final int permissionLevel;

    public ServerPlayer(ServerLevel level, int permissionLevel) {
        super(level);
        this.level = level;
        this.permissionLevel = permissionLevel;
    }

    public ServerLevel m_284548_() {
        return level;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }
}
