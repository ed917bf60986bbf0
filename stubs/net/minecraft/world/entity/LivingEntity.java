// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: an entity that lives, fights and dies.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;

public abstract class LivingEntity extends Entity {
    private LivingEntity lastHurtMob;

    protected LivingEntity(Level level, float width, float height) {
        super(level, width, height);
    }

    public LivingEntity m_21214_() {
        return lastHurtMob;
    }

    public void setLastHurtMob(LivingEntity mob) {
        lastHurtMob = mob;
    }

    @Override
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this));
        super.tick();
    }

    public void kill() {
        // Death happens at once even if a handler cancels this event, which in Forge stops the
        // death.
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this));
        discard();
    }
}
