// Stand-in for Minecraft's net.minecraft.world.entity.Mob: a living entity with a target.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private LivingEntity target;

    protected Mob(Level level, float width, float height) {
        super(level, width, height);
    }

    public LivingEntity m_5448_() {
        return target;
    }

    public void setTarget(LivingEntity newTarget) {
        target = newTarget;
    }
}
