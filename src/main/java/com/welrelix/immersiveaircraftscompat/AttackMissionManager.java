/*
 * Keeps strike missions for individual recruits in memory and picks targets for them.
 * assignMission gives each recruit in a batch the same center, radius and expiry tick. getMission
 * reads a recruit's mission and drops it once the recruit's level time passes that tick.
 * findMissionTarget gathers living entities inside the mission circle and returns the nearest one
 * the aircraft can see past blocks.
 */
package com.welrelix.immersiveaircraftscompat;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import immersive_aircraft.entity.VehicleEntity;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class AttackMissionManager {

    // Active missions keyed by recruit UUID
    private static final Map<UUID, AttackMission> MISSIONS = new HashMap<>();

    private AttackMissionManager() {
    }

    public static void assignMission(Collection<AbstractRecruitEntity> recruits, Vec3 center, double radius, long nowTick, long durationTicks) {
        // Durations below 20 ticks are raised to 20, so at tick 1000 a duration of 5 expires at
        // 1020 and 6000 expires at 7000.
        long expiresAt = nowTick + Math.max(20L, durationTicks);
        for (AbstractRecruitEntity recruit : recruits) {
            MISSIONS.put(recruit.m_20148_(), new AttackMission(center, radius, expiresAt));
        }
    }

    public static AttackMission getMission(AbstractRecruitEntity recruit) {
        AttackMission mission = MISSIONS.get(recruit.m_20148_());
        if (mission == null) {
            return null;
        }
        // Expiry is checked lazily, only when read, against the recruit's own level game time; on
        // the tick equal to expiresAt the mission is still valid.
        if (recruit.m_9236_().m_46467_() > mission.expiresAt()) {
            MISSIONS.remove(recruit.m_20148_());
            return null;
        }
        return mission;
    }

    public static boolean hasMission(AbstractRecruitEntity recruit) {
        return getMission(recruit) != null;
    }

    public static void clearMission(UUID recruitId) {
        MISSIONS.remove(recruitId);
    }

    public static LivingEntity findMissionTarget(AbstractRecruitEntity recruit, VehicleEntity vehicle) {
        AttackMission mission = getMission(recruit);
        if (mission == null) {
            return null;
        }

        double radius = mission.radius();
        Vec3 center = mission.center();
        // X and Z span the radius, Y only 24 below and 40 above the center, then all sides grow by
        // 18; center y 64 gives y 22 to 122. contains tests only horizontal distance, so height is
        // limited just by this box.
        AABB search = new AABB(
                center.f_82479_ - radius,
                center.f_82480_ - 24.0,
                center.f_82481_ - radius,
                center.f_82479_ + radius,
                center.f_82480_ + 40.0,
                center.f_82481_ + radius
        ).m_82400_(18.0);

        List<LivingEntity> candidates = vehicle.m_9236_().m_6443_(
                LivingEntity.class,
                search,
                entity -> entity.m_6084_()
                        && entity != recruit
                        && mission.contains(entity.m_20182_())
                        && recruit.shouldAttack(entity)
        );

        // Pick the closest candidate visible from the aircraft
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        // Rays start above the vehicle origin by 40% of its height, at least 1 block: height 2
        // gives 1.0, height 5 gives 2.0.
        Vec3 from = vehicle.m_20182_().m_82520_(0.0, Math.max(1.0, vehicle.m_20206_() * 0.4), 0.0);
        for (LivingEntity candidate : candidates) {
            if (!hasLineOfSight(vehicle, from, candidate.m_146892_())) {
                continue;
            }
            double dist = candidate.m_20280_(vehicle);
            if (dist < bestDist) {
                bestDist = dist;
                best = candidate;
            }
        }
        return best;
    }

    private static boolean hasLineOfSight(VehicleEntity vehicle, Vec3 from, Vec3 to) {
        HitResult hit = vehicle.m_9236_().m_45547_(new ClipContext(
                from,
                to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                vehicle
        ));
        return hit.m_6662_() != HitResult.Type.BLOCK;
    }

    public record AttackMission(Vec3 center, double radius, long expiresAt) {
        public boolean contains(Vec3 pos) {
            double dx = pos.f_82479_ - center.f_82479_;
            double dz = pos.f_82481_ - center.f_82481_;
            return dx * dx + dz * dz <= radius * radius;
        }
    }
}
