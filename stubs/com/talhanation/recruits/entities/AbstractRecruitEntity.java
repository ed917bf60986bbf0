// Replacement for the Recruits mod's com.talhanation.recruits.entities.AbstractRecruitEntity: a soldier with an owner, a group and orders.
package com.talhanation.recruits.entities;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractRecruitEntity extends Mob {
    private Player owner;
    private UUID groupId;
    private int followState;
    private boolean shouldFollow;
    private boolean shouldHoldPos;
    private Vec3 holdPos;
    private boolean shouldMovePos;
    private BlockPos movePos;

    /**
     * Takes only a level and fixes the size here, whereas Minecraft entities are built from an
     * EntityType that gives their size.
     */
    protected AbstractRecruitEntity(Level level) {
        super(level, 0.6F, 1.95F);
    }

    public Player getOwner() {
        return owner;
    }

    public void setOwner(Player newOwner) {
        owner = newOwner;
    }

    public UUID getOwnerUUID() {
        return owner == null ? null : owner.m_20148_();
    }

    public Optional<UUID> getGroupUUID() {
        return Optional.ofNullable(groupId);
    }

    public void setGroup(UUID group) {
        groupId = group;
    }

    // 0 wander, 1 follow the owner, 2 hold its position, 3 back to its position, 4 hold the owner's position
    public int getFollowState() {
        return followState;
    }

    public void setFollowState(int state) {
        followState = state;
    }

    public boolean getShouldFollow() {
        return shouldFollow;
    }

    public void setShouldFollow(boolean follow) {
        shouldFollow = follow;
    }

    public boolean getShouldHoldPos() {
        return shouldHoldPos;
    }

    public void setShouldHoldPos(boolean hold) {
        shouldHoldPos = hold;
    }

    public Vec3 getHoldPos() {
        return holdPos;
    }

    public void setHoldPos(Vec3 pos) {
        holdPos = pos;
    }

    public boolean getShouldMovePos() {
        return shouldMovePos;
    }

    public void setShouldMovePos(boolean move) {
        shouldMovePos = move;
    }

    public BlockPos getMovePos() {
        return movePos;
    }

    public void setMovePos(BlockPos pos) {
        movePos = pos;
    }

    // Never itself, its owner, or a recruit of the same owner
    public boolean shouldAttack(LivingEntity target) {
        if (target == this || (owner != null && target == owner)) {
            return false;
        }
        return !(target instanceof AbstractRecruitEntity other && other.getOwnerUUID() != null && other.getOwnerUUID().equals(getOwnerUUID()));
    }
}
