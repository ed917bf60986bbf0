// Stand-in for Minecraft's net.minecraft.world.entity.Mob: a living entity that may pick a target.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected Mob(Level level, float width, float height) {
        super(level, width, height);
    }

    // No mob AI runs in this world, so no mob has picked a target of its own
    public LivingEntity m_5448_() {
        return null;
    }
}
