// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: a player, keeping the messages it receives.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final List<Component> messages = new ArrayList<>();

    protected Player(Level level) {
        super(level, 0.6F, 1.8F);
    }

    /**
     * Only stored; Minecraft's ServerPlayer sends it to its client.
     */
    public void m_213846_(Component message) {
        messages.add(message);
    }

    public List<Component> getMessages() {
        return messages;
    }
}
