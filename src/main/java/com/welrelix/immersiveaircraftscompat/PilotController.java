/*
 * Flies a vehicle for a recruit each tick, choosing a goal point, steering toward it and firing at
 * a target when lined up. `tick` runs a fixed pipeline: read the command, pick a target, update
 * landing, choose a goal point by mode and combat state, then adjust that point for obstacles, a
 * combat floor and an airplane ceiling. The adjusted point then drives both control inputs and a
 * direct velocity nudge. Per-recruit state such as combat phase, cooldowns, dodge offset, landing
 * and avoidance lives in a `PilotMemory` kept in a static map between ticks. Bomb-bay,
 * rotary-cannon and plain gun setups each get their own standoff distances, pitch limits and
 * firing tests.
 */
package com.welrelix.immersiveaircraftscompat;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import immersive_aircraft.entity.AirplaneEntity;
import immersive_aircraft.entity.EngineVehicle;
import immersive_aircraft.entity.InventoryVehicleEntity;
import immersive_aircraft.entity.QuadrocopterEntity;
import immersive_aircraft.entity.VehicleEntity;
import immersive_aircraft.entity.weapon.BombBay;
import immersive_aircraft.entity.weapon.RotaryCannon;
import immersive_aircraft.entity.weapon.Weapon;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class PilotController {
    /**
     * One `PilotMemory` per recruit UUID, created lazily by `tick`. Entries are only removed
     * through `clear`, so a recruit that stops being ticked keeps its entry until then.
     */
    private static final Map<UUID, PilotMemory> MEMORIES = new HashMap<>();
    /**
     * Squared horizontal radius, so a move order counts as reached within 10 blocks on x/z,
     * whatever the height.
     */
    private static final double MOVE_ARRIVAL_RADIUS_SQ = 100.0D;

    private PilotController() {}

    /**
     * The order of steps matters. The command is read before the landing update because landing
     * depends on `moveReached`. The goal point is adjusted by obstacle avoidance first, then the
     * combat floor, then the airplane ceiling, so the ceiling wins whenever the floor would push
     * above it. Inputs are set before the assist nudge changes velocity, and firing comes last so
     * it uses this tick's cooldown value.
     */
    public static void tick(AbstractRecruitEntity recruit, VehicleEntity vehicle) {
        // The first `m_188499_()` result fixes the starting break direction as +1 or -1. It is
        // reassigned each time FIRE turns into BREAK_OFF.
        PilotMemory memory = MEMORIES.computeIfAbsent(recruit.m_20148_(), ignored -> new PilotMemory(recruit.m_217043_().m_188499_() ? 1 : -1));
        CommandInfo command = readCommandInfo(recruit, vehicle, memory);
        // The cooldown drops here before `tryFire` checks it. With a cooldown of 5 set on tick T,
        // it reads 0 again on tick T+5, so the pilot fires every 5 ticks.
        if (memory.fireCooldown > 0) {
            memory.fireCooldown--;
        }
        // `dodgeTicks` starts at 0, so the first tick replaces the zero `dodgeOffset` at once.
        // After that a new offset is drawn each time the counter runs out, with a new period of 30
        // plus `m_188503_(40)` ticks.
        if (memory.dodgeTicks > 0) {
            memory.dodgeTicks--;
        } else {
            memory.dodgeTicks = 30 + recruit.m_217043_().m_188503_(40);
            // Each `m_188500_()` value v gives (v - 0.5) * 10 on x and z and v * 2 on y. Callers
            // scale the offset down again, between 0.14 and 0.4 times.
            memory.dodgeOffset = new Vec3((recruit.m_217043_().m_188500_() - 0.5D) * 10.0D, recruit.m_217043_().m_188500_() * 2.0D, (recruit.m_217043_().m_188500_() - 0.5D) * 10.0D);
        }
        LivingEntity target = selectTarget(recruit, vehicle);
        AttackMissionManager.AttackMission mission = AttackMissionManager.getMission(recruit);
        updateLandingState(memory, command, target, mission != null);
        Vec3 desired = selectDesiredPosition(recruit, vehicle, target, memory, command, mission);
        desired = avoidObstacles(vehicle, desired, memory);
        // The floor only ever raises y and applies only when there is a target.
        desired = enforceCombatMinAltitude(vehicle, desired, target);
        // Applied after the floor, so an airplane never gets a goal above `AIRPLANE_MAX_Y`, even
        // if the combat floor asked for more.
        desired = enforceAirplaneCeiling(vehicle, desired);
        controlVehicle(recruit, vehicle, desired, target, memory);
        // This adds velocity on top of what `controlVehicle` set, so both act in the same tick.
        applyAssistMovement(vehicle, desired, memory);
        if (target != null) {
            tryFire(vehicle, target, memory);
        }
    }

    /**
     * Without this call the recruit's memory stays in `MEMORIES`, and a later `tick` resumes with
     * its old state, cooldowns and landing flag.
     */
    public static void clear(UUID recruitId) {
        MEMORIES.remove(recruitId);
    }

    /**
     * Anchor precedence is move position, then hold position, then the owner's position when
     * following, then the recruit's own position. `shouldFollow` can be true with a null owner;
     * the anchor then falls back to the recruit, yet `hasDirective` stays true.
     */
    private static CommandInfo readCommandInfo(AbstractRecruitEntity recruit, VehicleEntity vehicle, PilotMemory memory) {
        int followState = recruit.getFollowState();
        boolean shouldMove = recruit.getShouldMovePos();
        boolean shouldFollow = recruit.getShouldFollow() || followState == 1;
        // `followState` 1 counts as follow and 2 to 4 as hold. Both flags can be true at once;
        // shouldMove and shouldHold are checked first, so they win.
        boolean shouldHold = recruit.getShouldHoldPos() || followState == 2 || followState == 3 || followState == 4;
        Vec3 anchor;
        if (shouldMove) {
            anchor = Vec3.m_82512_(recruit.getMovePos());
        } else if (shouldHold) {
            anchor = recruit.getHoldPos();
        } else if (shouldFollow && recruit.getOwner() != null) {
            anchor = recruit.getOwner().m_20182_();
        } else {
            anchor = recruit.m_20182_();
        }
        boolean moveReached = false;
        if (shouldMove) {
            // Arrival stays latched until the move target changes
            if (memory.lastMoveAnchor == null || horizontalDistanceSqr(memory.lastMoveAnchor, anchor) > 1.0D) {
                // A new move position resets the latch, idle count and landing. A shift of up to 1
                // block horizontally (squared distance 1.0) counts as the same order, so small
                // jitter in the position does not restart the idle timer.
                memory.lastMoveAnchor = anchor;
                memory.moveReachedLatched = false;
                memory.idleTicks = 0;
                memory.landing = false;
            }
            // Once within 10 blocks the latch is set and stays true even if the vehicle later
            // drifts out of range. Only a new anchor clears it.
            if (!memory.moveReachedLatched && horizontalDistanceSqr(vehicle.m_20182_(), anchor) <= MOVE_ARRIVAL_RADIUS_SQ) {
                memory.moveReachedLatched = true;
            }
            moveReached = memory.moveReachedLatched;
        } else {
            // Clearing the remembered anchor means any later move order starts unlatched, even if
            // it has the same position as before.
            memory.lastMoveAnchor = null;
            memory.moveReachedLatched = false;
        }
        boolean hasDirective = shouldMove || shouldFollow || shouldHold;
        return new CommandInfo(shouldMove, shouldFollow, shouldHold, moveReached, hasDirective, anchor);
    }

    /**
     * Priority: mission target, then the recruit's own target, then the owner's `m_21214_()`
     * entity. The `shouldAttack` check and the 120-block range check (14400 = 120²) apply only to
     * the last two; a mission target returns before them.
     */
    private static LivingEntity selectTarget(AbstractRecruitEntity recruit, VehicleEntity vehicle) {
        LivingEntity missionTarget = AttackMissionManager.findMissionTarget(recruit, vehicle);
        if (missionTarget != null) {
            return missionTarget;
        }
        LivingEntity target = recruit.m_5448_();
        // A target whose `m_6084_()` is false is dropped here so the owner's target can take its
        // place below.
        if (target != null && !target.m_6084_()) {
            target = null;
        }
        Player owner = recruit.getOwner();
        if (target == null && owner != null && owner.m_21214_() != null && owner.m_21214_().m_6084_()) {
            target = owner.m_21214_();
        }
        // If the recruit's own target fails `shouldAttack`, the result is null. The owner's target
        // is not tried as a second choice, because it was only consulted when the own target was
        // already null.
        if (target != null && !recruit.shouldAttack(target)) {
            return null;
        }
        if (target != null && target.m_20280_(vehicle) > 14400.0D) {
            return null;
        }
        return target;
    }

    /**
     * Decides the landing flag from scratch each tick. An active mission clears it. Having no
     * target with either no directive or a hold order sets landing at once and primes `idleTicks`
     * to the threshold. A reached move order lands after `LAND_AFTER_IDLE_TICKS` idle ticks. A
     * target, a follow order or an unreached move always cancels landing, because of the final
     * check.
     */
    private static void updateLandingState(PilotMemory memory, CommandInfo command, LivingEntity target, boolean missionActive) {
        if (missionActive) {
            memory.idleTicks = 0;
            memory.landing = false;
            return;
        }
        if (target == null && !command.hasDirective) {
            memory.idleTicks = CompatConfig.LAND_AFTER_IDLE_TICKS.get();
            memory.landing = true;
            return;
        }
        if (target == null && command.shouldHold) {
            memory.idleTicks = CompatConfig.LAND_AFTER_IDLE_TICKS.get();
            memory.landing = true;
            return;
        }
        // Only a reached move order with no target counts idle time. For example, with
        // `LAND_AFTER_IDLE_TICKS` at 100 the pilot starts landing on the 100th tick after
        // arriving. Any other case resets the count to 0.
        boolean idleEligible = target == null && command.shouldMove && command.moveReached;
        if (idleEligible) {
            memory.idleTicks++;
        } else {
            memory.idleTicks = 0;
        }
        if (memory.idleTicks >= CompatConfig.LAND_AFTER_IDLE_TICKS.get()) {
            memory.landing = true;
        }
        // This runs after the threshold check so it overrides it. A target appearing mid-landing
        // aborts the landing on the same tick.
        if (target != null || command.shouldFollow || (command.shouldMove && !command.moveReached)) {
            memory.landing = false;
        }
    }

    /**
     * With no target the state is forced to FOLLOW and the goal is a mission orbit, a landing
     * point or a follow point, checked in that order. With a target the combat state machine
     * advances: FOLLOW becomes APPROACH, APPROACH becomes FIRE when `canFire` passes, FIRE becomes
     * BREAK_OFF after 15 ticks or when too close, and BREAK_OFF returns to APPROACH after
     * `BREAK_OFF_TICKS`. A bomb bay takes precedence over a rotary cannon in choosing the point
     * functions.
     */
    private static Vec3 selectDesiredPosition(AbstractRecruitEntity recruit, VehicleEntity vehicle, LivingEntity target, PilotMemory memory, CommandInfo command, AttackMissionManager.AttackMission mission) {
        boolean bombMode = hasBombBay(vehicle);
        // A vehicle carrying both a bomb bay and a rotary cannon is treated as a bomber, not as
        // rotary.
        boolean rotaryMode = hasRotaryCannon(vehicle) && !bombMode;
        if (mission != null && target == null) {
            memory.state = PilotState.FOLLOW;
            memory.stateTicks = 0;
            return missionPoint(recruit, vehicle, mission, memory);
        }
        if (target == null && !command.hasDirective) {
            memory.state = PilotState.FOLLOW;
            memory.stateTicks = 0;
            // With no directive at all, the landing spot is directly under the vehicle rather than
            // at the anchor.
            return landingPoint(recruit.m_9236_(), vehicle.m_20182_(), vehicle instanceof AirplaneEntity);
        }
        if (memory.landing && target == null) {
            memory.state = PilotState.FOLLOW;
            memory.stateTicks = 0;
            return landingPoint(recruit.m_9236_(), command.anchor, vehicle instanceof AirplaneEntity);
        }
        if (target == null) {
            memory.state = PilotState.FOLLOW;
            memory.stateTicks = 0;
            return followPoint(recruit, vehicle, memory, command);
        }
        // The counter increments before the transitions, and each transition resets it to 0. FIRE
        // entered at tick T therefore has a count of 16 at T+16, exceeds 15 and breaks off, so it
        // lasts 15 ticks after the entry tick unless the too-close test ends it sooner.
        memory.stateTicks++;
        // This check is separate from the chain below, so FOLLOW can pass through APPROACH into
        // FIRE within the same tick when `canFire` already holds.
        if (memory.state == PilotState.FOLLOW) {
            memory.state = PilotState.APPROACH;
            memory.stateTicks = 0;
        }
        if (memory.state == PilotState.APPROACH && canFire(vehicle, target)) {
            memory.state = PilotState.FIRE;
            memory.stateTicks = 0;
        } else if (memory.state == PilotState.FIRE && (memory.stateTicks > 15 || tooCloseForBombRun(vehicle, target, bombMode))) {
            memory.state = PilotState.BREAK_OFF;
            memory.stateTicks = 0;
            memory.breakDirection = recruit.m_217043_().m_188499_() ? 1 : -1;
        } else if (memory.state == PilotState.BREAK_OFF && memory.stateTicks > CompatConfig.BREAK_OFF_TICKS.get()) {
            memory.state = PilotState.APPROACH;
            memory.stateTicks = 0;
        }
        if (bombMode) {
            return switch (memory.state) {
                case APPROACH -> bombApproachPoint(recruit, vehicle, target, memory);
                case FIRE -> bombFirePoint(recruit, vehicle, target, memory);
                case BREAK_OFF -> bombBreakOffPoint(recruit, vehicle, target, memory);
                // FOLLOW cannot be the state at this point because it was moved to APPROACH above;
                // the case keeps the switch exhaustive.
                case FOLLOW -> followPoint(recruit, vehicle, memory, command);
            };
        }
        if (rotaryMode) {
            return switch (memory.state) {
                case APPROACH -> rotaryApproachPoint(recruit, vehicle, target, memory);
                case FIRE -> rotaryFirePoint(recruit, vehicle, target, memory);
                case BREAK_OFF -> rotaryBreakOffPoint(recruit, vehicle, target, memory);
                case FOLLOW -> followPoint(recruit, vehicle, memory, command);
            };
        }
        return switch (memory.state) {
            case APPROACH -> approachPoint(recruit, vehicle, target, memory);
            case FIRE -> firePoint(recruit, vehicle, target, memory);
            case BREAK_OFF -> breakOffPoint(recruit, vehicle, target, memory);
            case FOLLOW -> followPoint(recruit, vehicle, memory, command);
        };
    }

    /**
     * Orbit radius is 0 for move orders, so the pilot goes to the exact point, 2 for hold, and 5
     * plus (id & 3) for follow, which gives 5 to 8 blocks. The angle advances 0.05 radians per
     * tick, so one orbit takes about 126 ticks. The phase offset of id * 0.7 spreads pilots around
     * the same anchor.
     */
    private static Vec3 followPoint(AbstractRecruitEntity recruit, VehicleEntity vehicle, PilotMemory memory, CommandInfo command) {
        Vec3 anchor = command.anchor;
        double orbitRadius;
        if (command.shouldMove) {
            orbitRadius = 0.0D;
        } else if (command.shouldHold) {
            orbitRadius = 2.0D;
        } else if (command.shouldFollow) {
            orbitRadius = 5.0D + (recruit.m_19879_() & 3);
        } else {
            orbitRadius = 0.0D;
        }
        double angle = vehicle.f_19797_ * 0.05D + (recruit.m_19879_() * 0.7D);
        Vec3 orbit = orbitRadius <= 0.01D ? Vec3.f_82478_ : new Vec3(Math.cos(angle) * orbitRadius, 0.0D, Math.sin(angle) * orbitRadius);
        // Move orders get no jitter so arrival can be measured against a fixed point. Other orders
        // add up to about 0.8 blocks of horizontal wobble from the dodge offset.
        Vec3 jitter = command.shouldMove ? Vec3.f_82478_ : memory.dodgeOffset.m_82490_(0.16D);
        Vec3 base = anchor.m_82549_(orbit).m_82549_(jitter);
        // A null target makes the height ground-based only; the distance argument is unused in
        // that case.
        double y = desiredAltitude(recruit.m_9236_(), base, null, horizontalDistanceSqr(vehicle.m_20182_(), base), recruit.m_19879_(), vehicle.f_19797_);
        return new Vec3(base.f_82479_, y, base.f_82481_);
    }

    /**
     * Holds 14 blocks from the target on the side the vehicle is already on. If the vehicle is
     * directly above the target, the flattened offset is near zero and the +z fallback picks the
     * side.
     */
    private static Vec3 approachPoint(AbstractRecruitEntity recruit, VehicleEntity vehicle, LivingEntity target, PilotMemory memory) {
        Vec3 fromTarget = vehicle.m_20182_().m_82546_(target.m_20182_());
        Vec3 dir = horizontalSafeNormalize(fromTarget, new Vec3(0.0D, 0.0D, 1.0D));
        Vec3 base = target.m_20182_().m_82549_(dir.m_82490_(14.0D)).m_82549_(memory.dodgeOffset.m_82490_(0.4D));
        double y = desiredAltitude(recruit.m_9236_(), base, target, vehicle.m_20280_(target), recruit.m_19879_(), vehicle.f_19797_);
        return new Vec3(base.f_82479_, y, base.f_82481_);
    }

    private static Vec3 firePoint(AbstractRecruitEntity recruit, VehicleEntity vehicle, LivingEntity target, PilotMemory memory) {
        // Heads straight for the target's position, offset by a quarter of the dodge vector.
        // Height comes from `desiredAltitude`, which keeps it at or above the target-relative
        // height.
        Vec3 base = target.m_20182_().m_82549_(memory.dodgeOffset.m_82490_(0.25D));
        double y = desiredAltitude(recruit.m_9236_(), base, target, vehicle.m_20280_(target), recruit.m_19879_(), vehicle.f_19797_);
        return new Vec3(base.f_82479_, y, base.f_82481_);
    }

    private static Vec3 breakOffPoint(AbstractRecruitEntity recruit, VehicleEntity vehicle, LivingEntity target, PilotMemory memory) {
        Vec3 right = horizontalSafeNormalize(toVec3(vehicle.getRightDirection()), new Vec3(1.0D, 0.0D, 0.0D));
        Vec3 forward = horizontalSafeNormalize(toVec3(vehicle.getForwardDirection()), new Vec3(0.0D, 0.0D, 1.0D));
        // The point lies 18 blocks to the vehicle's right times `breakDirection` and 22 blocks
        // back along its forward axis from the target, and 5 blocks higher than usual. Because it
        // follows the vehicle's own heading, the point moves as the vehicle turns.
        Vec3 base = target.m_20182_().m_82549_(right.m_82490_(memory.breakDirection * 18.0D)).m_82549_(forward.m_82490_(-22.0D)).m_82549_(memory.dodgeOffset.m_82490_(0.35D));
        double y = desiredAltitude(recruit.m_9236_(), base, target, vehicle.m_20280_(target), recruit.m_19879_(), vehicle.f_19797_) + 5.0D;
        return new Vec3(base.f_82479_, y, base.f_82481_);
    }

    private static Vec3 missionPoint(AbstractRecruitEntity recruit, VehicleEntity vehicle, AttackMissionManager.AttackMission mission, PilotMemory memory) {
        Vec3 center = mission.center();
        // With a mission radius of 20, the orbit radius is 11. The head-to-center test is 20 * 20
        // * 1.25 = 500 squared, so the pilot flies to the center when farther than about 22.4
        // blocks out. The floor of 4 keeps tiny missions from collapsing the orbit.
        double radius = Math.max(4.0D, mission.radius() * 0.55D);
        double distToCenterSq = horizontalDistanceSqr(vehicle.m_20182_(), center);
        Vec3 base;
        if (distToCenterSq > mission.radius() * mission.radius() * 1.25D) {
            base = center;
        } else {
            // Orbit speed is 0.06 radians per tick, about 105 ticks per lap, with a per-entity
            // phase of id * 0.45.
            double angle = vehicle.f_19797_ * 0.06D + (recruit.m_19879_() * 0.45D);
            base = center.m_82520_(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
        }
        base = base.m_82549_(memory.dodgeOffset.m_82490_(0.18D));
        double y = desiredAltitude(recruit.m_9236_(), base, null, horizontalDistanceSqr(vehicle.m_20182_(), base), recruit.m_19879_(), vehicle.f_19797_);
        return new Vec3(base.f_82479_, y, base.f_82481_);
    }

    /**
     * Bombers hold off on the vehicle's side of the target, falling back to the vehicle's forward
     * axis when directly overhead. With `BOMB_MIN_TARGET_DISTANCE` at 20, the standoff is max(20,
     * 27) = 27 blocks. Height is at least the bomb combat floor plus 2.
     */
    private static Vec3 bombApproachPoint(AbstractRecruitEntity recruit, VehicleEntity vehicle, LivingEntity target, PilotMemory memory) {
        Vec3 fromTarget = vehicle.m_20182_().m_82546_(target.m_20182_());
        Vec3 dir = horizontalSafeNormalize(fromTarget, horizontalSafeNormalize(toVec3(vehicle.getForwardDirection()), new Vec3(0.0D, 0.0D, 1.0D)));
        double standoff = Math.max(20.0D, CompatConfig.BOMB_MIN_TARGET_DISTANCE.get() * 1.35D);
        Vec3 base = target.m_20182_().m_82549_(dir.m_82490_(standoff)).m_82549_(memory.dodgeOffset.m_82490_(0.22D));
        double minY = groundY(recruit.m_9236_(), base) + CompatConfig.BOMB_COMBAT_MIN_ALTITUDE_ABOVE_GROUND.get() + 2.0D;
        double y = Math.max(desiredAltitude(recruit.m_9236_(), base, target, vehicle.m_20280_(target), recruit.m_19879_(), vehicle.f_19797_), minY);
        return new Vec3(base.f_82479_, y, base.f_82481_);
    }

    private static Vec3 bombFirePoint(AbstractRecruitEntity recruit, VehicleEntity vehicle, LivingEntity target, PilotMemory memory) {
        Vec3 fromTarget = vehicle.m_20182_().m_82546_(target.m_20182_());
        Vec3 dir = horizontalSafeNormalize(fromTarget, horizontalSafeNormalize(toVec3(vehicle.getForwardDirection()), new Vec3(0.0D, 0.0D, 1.0D)));
        // The firing standoff is tighter than the approach one. With `BOMB_MIN_TARGET_DISTANCE` at
        // 20 it is max(12, 19) = 19 blocks, and the extra height over the floor drops to 0.5.
        double standoff = Math.max(12.0D, CompatConfig.BOMB_MIN_TARGET_DISTANCE.get() * 0.95D);
        Vec3 base = target.m_20182_().m_82549_(dir.m_82490_(standoff)).m_82549_(memory.dodgeOffset.m_82490_(0.16D));
        double minY = groundY(recruit.m_9236_(), base) + CompatConfig.BOMB_COMBAT_MIN_ALTITUDE_ABOVE_GROUND.get() + 0.5D;
        double y = Math.max(desiredAltitude(recruit.m_9236_(), base, target, vehicle.m_20280_(target), recruit.m_19879_(), vehicle.f_19797_), minY);
        return new Vec3(base.f_82479_, y, base.f_82481_);
    }

    private static Vec3 bombBreakOffPoint(AbstractRecruitEntity recruit, VehicleEntity vehicle, LivingEntity target, PilotMemory memory) {
        Vec3 right = horizontalSafeNormalize(toVec3(vehicle.getRightDirection()), new Vec3(1.0D, 0.0D, 0.0D));
        Vec3 fromTarget = horizontalSafeNormalize(vehicle.m_20182_().m_82546_(target.m_20182_()), new Vec3(0.0D, 0.0D, 1.0D));
        // With `BOMB_MIN_TARGET_DISTANCE` at 20, the pilot retreats max(34, 44) = 44 blocks away
        // from the target, plus 12 blocks sideways in `breakDirection`, and climbs 2 above the
        // bomb floor.
        double standoff = Math.max(34.0D, CompatConfig.BOMB_MIN_TARGET_DISTANCE.get() * 2.2D);
        Vec3 base = target.m_20182_().m_82549_(fromTarget.m_82490_(standoff)).m_82549_(right.m_82490_(memory.breakDirection * 12.0D)).m_82549_(memory.dodgeOffset.m_82490_(0.24D));
        double minY = groundY(recruit.m_9236_(), base) + CompatConfig.BOMB_COMBAT_MIN_ALTITUDE_ABOVE_GROUND.get() + 2.0D;
        double y = Math.max(desiredAltitude(recruit.m_9236_(), base, target, vehicle.m_20280_(target), recruit.m_19879_(), vehicle.f_19797_), minY);
        return new Vec3(base.f_82479_, y, base.f_82481_);
    }

    /**
     * Rotary pilots approach from 24 blocks, at least 1.5 above the rotary combat floor.
     */
    private static Vec3 rotaryApproachPoint(AbstractRecruitEntity recruit, VehicleEntity vehicle, LivingEntity target, PilotMemory memory) {
        Vec3 fromTarget = vehicle.m_20182_().m_82546_(target.m_20182_());
        Vec3 dir = horizontalSafeNormalize(fromTarget, horizontalSafeNormalize(toVec3(vehicle.getForwardDirection()), new Vec3(0.0D, 0.0D, 1.0D)));
        Vec3 base = target.m_20182_().m_82549_(dir.m_82490_(24.0D)).m_82549_(memory.dodgeOffset.m_82490_(0.22D));
        double minY = groundY(recruit.m_9236_(), base) + rotaryCombatMinAltitude(vehicle) + 1.5D;
        double y = Math.max(desiredAltitude(recruit.m_9236_(), base, target, vehicle.m_20280_(target), recruit.m_19879_(), vehicle.f_19797_), minY);
        return new Vec3(base.f_82479_, y, base.f_82481_);
    }

    private static Vec3 rotaryFirePoint(AbstractRecruitEntity recruit, VehicleEntity vehicle, LivingEntity target, PilotMemory memory) {
        Vec3 fromTarget = vehicle.m_20182_().m_82546_(target.m_20182_());
        Vec3 dir = horizontalSafeNormalize(fromTarget, horizontalSafeNormalize(toVec3(vehicle.getForwardDirection()), new Vec3(0.0D, 0.0D, 1.0D)));
        // Fires from 11 blocks out, right at the rotary floor with no extra height.
        Vec3 base = target.m_20182_().m_82549_(dir.m_82490_(11.0D)).m_82549_(memory.dodgeOffset.m_82490_(0.14D));
        double minY = groundY(recruit.m_9236_(), base) + rotaryCombatMinAltitude(vehicle);
        double y = Math.max(desiredAltitude(recruit.m_9236_(), base, target, vehicle.m_20280_(target), recruit.m_19879_(), vehicle.f_19797_), minY);
        return new Vec3(base.f_82479_, y, base.f_82481_);
    }

    private static Vec3 rotaryBreakOffPoint(AbstractRecruitEntity recruit, VehicleEntity vehicle, LivingEntity target, PilotMemory memory) {
        Vec3 right = horizontalSafeNormalize(toVec3(vehicle.getRightDirection()), new Vec3(1.0D, 0.0D, 0.0D));
        Vec3 fromTarget = horizontalSafeNormalize(vehicle.m_20182_().m_82546_(target.m_20182_()), new Vec3(0.0D, 0.0D, 1.0D));
        // Retreats 30 blocks out and 13 sideways, 2 blocks above the rotary floor.
        Vec3 base = target.m_20182_().m_82549_(fromTarget.m_82490_(30.0D)).m_82549_(right.m_82490_(memory.breakDirection * 13.0D)).m_82549_(memory.dodgeOffset.m_82490_(0.2D));
        double minY = groundY(recruit.m_9236_(), base) + rotaryCombatMinAltitude(vehicle) + 2.0D;
        double y = Math.max(desiredAltitude(recruit.m_9236_(), base, target, vehicle.m_20280_(target), recruit.m_19879_(), vehicle.f_19797_), minY);
        return new Vec3(base.f_82479_, y, base.f_82481_);
    }

    /**
     * The height is taken from the `MOTION_BLOCKING_NO_LEAVES` heightmap at the anchor's x/z, so
     * leaves do not raise the landing point. Airplanes aim 4 blocks higher than other vehicles.
     */
    private static Vec3 landingPoint(Level level, Vec3 anchor, boolean airplane) {
        BlockPos groundPos = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BlockPos.m_274561_(anchor.f_82479_, 0.0D, anchor.f_82481_));
        double y = groundPos.m_123342_() + CompatConfig.LANDING_ALTITUDE_ABOVE_GROUND.get();
        if (airplane) {
            y += 4.0D;
        }
        return new Vec3(anchor.f_82479_, y, anchor.f_82481_);
    }

    /**
     * The base is ground plus `BASE_ALTITUDE_ABOVE_GROUND`. With a target, the result is at least
     * target y plus `TARGET_ALTITUDE_OFFSET` plus a distance bonus. For example, with a factor of
     * 0.1 and a maximum bonus of 8, a distance of 50 adds min(5, 8) = 5. `distanceSq` is read only
     * when `target` is non-null.
     */
    private static double desiredAltitude(Level level, Vec3 base, LivingEntity target, double distanceSq, int entityId, int tickCount) {
        BlockPos groundPos = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BlockPos.m_274561_(base.f_82479_, 0.0D, base.f_82481_));
        double desired = groundPos.m_123342_() + CompatConfig.BASE_ALTITUDE_ABOVE_GROUND.get();
        if (target != null) {
            double distance = Math.sqrt(distanceSq);
            double targetRelative = target.m_20186_() + CompatConfig.TARGET_ALTITUDE_OFFSET.get() + Math.min(distance * CompatConfig.DISTANCE_ALTITUDE_FACTOR.get(), CompatConfig.MAX_DISTANCE_ALTITUDE_BONUS.get());
            desired = Math.max(desired, targetRelative);
        }
        // Small per-entity oscillation so pilots don't all hold the same height
        double noise = Math.sin((tickCount + entityId * 13) * 0.08D) * 1.1D;
        return desired + noise;
    }

    /**
     * Without a target, yaw and pitch point at the goal. With a target, both the vehicle's
     * steering and the recruit's head aim at the target, so for airplanes the goal point no longer
     * steers at all and acts only through `applyAssistMovement`. Steering pitch is limited per
     * mode: -8..10 for bombers, -20..26 for rotary, -35..35 otherwise.
     */
    private static void controlVehicle(AbstractRecruitEntity recruit, VehicleEntity vehicle, Vec3 desired, LivingEntity target, PilotMemory memory) {
        Vec3 toGoal = desired.m_82546_(vehicle.m_20182_());
        double horizontalDistance = Math.sqrt(toGoal.f_82479_ * toGoal.f_82479_ + toGoal.f_82481_ * toGoal.f_82481_);
        // Yaw is atan2(-dx, dz) in degrees. A goal straight along +z gives 0, and one along +x
        // gives atan2(-1, 0) = -90.
        float navYaw = (float) Math.toDegrees(Math.atan2(-toGoal.f_82479_, toGoal.f_82481_));
        // Pitch is negative when the goal is above. The 0.001 floor on the horizontal distance
        // makes a goal straight overhead give close to -90 instead of an undefined angle.
        float navPitch = (float) -Math.toDegrees(Math.atan2(toGoal.f_82480_, Math.max(horizontalDistance, 0.001D)));
        float steerYaw = navYaw;
        float steerPitch = navPitch;
        float recruitYaw = navYaw;
        float recruitPitch = navPitch;
        boolean bombMode = hasBombBay(vehicle);
        boolean rotaryMode = hasRotaryCannon(vehicle) && !bombMode;
        if (target != null) {
            AimAngles aim = computeAimAngles(vehicle.m_20182_(), target);
            recruitYaw = aim.yaw();
            recruitPitch = aim.pitch();
            steerYaw = aim.yaw();
            if (bombMode) {
                steerPitch = Mth.m_14036_(aim.pitch(), -8.0F, 10.0F);
            } else if (rotaryMode) {
                steerPitch = Mth.m_14036_(aim.pitch(), -20.0F, 26.0F);
            } else {
                steerPitch = Mth.m_14036_(aim.pitch(), -35.0F, 35.0F);
            }
        }
        rotateVehicleLikePilot(vehicle, steerYaw, steerPitch, memory);
        recruit.m_146922_(recruitYaw);
        recruit.m_5616_(recruitYaw);
        recruit.m_5618_(recruitYaw);
        recruit.m_146926_(recruitPitch);
        if (vehicle instanceof AirplaneEntity) {
            controlAirplane(vehicle, steerYaw, steerPitch, target, memory);
        } else {
            controlRotor(vehicle, desired, steerYaw, target, memory);
        }
    }

    /**
     * A grounded airplane that `canAirplaneMove` rejects gets zero inputs and no engine. Otherwise
     * the yaw error divided by 45 gives the turn input and the pitch error divided by 35 gives the
     * pitch input. Bomb and rotary pilots in combat get a gentler, narrower pitch range, and
     * landing replaces it with /25 limited to ±0.6.
     */
    private static void controlAirplane(VehicleEntity vehicle, float desiredYaw, float desiredPitch, LivingEntity target, PilotMemory memory) {
        if (!canAirplaneMove(vehicle)) {
            vehicle.setInputs(0.0F, 0.0F, 0.0F);
            if (vehicle instanceof EngineVehicle engineVehicle) {
                engineVehicle.setEngineTarget(0.0F);
            }
            return;
        }
        float yawDiff = Mth.m_14177_(desiredYaw - vehicle.m_146908_());
        float pitchDiff = Mth.m_14177_(desiredPitch - vehicle.m_146909_());
        boolean bombMode = hasBombBay(vehicle);
        boolean rotaryMode = hasRotaryCannon(vehicle) && !bombMode;
        // The turn input is -yawDiff / 45, so a 45 degree yaw error asks for a full turn input and
        // 22.5 degrees asks for half.
        float xInput = Mth.m_14036_(-yawDiff / 45.0F, -1.0F, 1.0F);
        float zInput = Mth.m_14036_(pitchDiff / 35.0F, -1.0F, 1.0F);
        if (bombMode && target != null) {
            zInput = Mth.m_14036_(pitchDiff / 55.0F, -0.3F, 0.22F);
        } else if (rotaryMode && target != null) {
            zInput = Mth.m_14036_(pitchDiff / 52.0F, -0.34F, 0.34F);
            double aboveGround = vehicle.m_20186_() - groundY(vehicle.m_9236_(), vehicle.m_20182_());
            if (aboveGround < rotaryCombatMinAltitude(vehicle) + 2.0D) {
                // Below the rotary floor plus 2 blocks, the positive pitch input is held to at
                // most 0.16. A positive zInput comes from a goal below, so this limits nosing down
                // near the ground.
                zInput = Math.min(zInput, 0.16F);
            }
        }
        if (memory.landing) {
            zInput = Mth.m_14036_(pitchDiff / 25.0F, -0.6F, 0.6F);
        }
        double maxY = CompatConfig.AIRPLANE_MAX_Y.get();
        // Near the ceiling, negative zInput, which is what a goal above produces, is zeroed. Above
        // the ceiling plus 2 blocks, zInput is forced to at least 0.2 to push the nose back down.
        if (vehicle.m_20186_() >= maxY - 0.5D && zInput < 0.0F) {
            zInput = 0.0F;
        }
        if (vehicle.m_20186_() > maxY + 2.0D) {
            zInput = Math.max(zInput, 0.2F);
        }
        // Inputs are applied before the fuel check, so an airplane with no fuel still steers while
        // its engine target drops to 0.
        vehicle.setInputs(xInput, 0.0F, zInput);
        if (vehicle instanceof EngineVehicle engineVehicle) {
            if (!hasUsableFuel(engineVehicle)) {
                engineVehicle.setEngineTarget(0.0F);
                return;
            }
            // Throttle is 1.0 with a target or during BREAK_OFF, 0.8 when cruising and 0.45 when
            // landing. Landing is checked last, so it wins over the others.
            float throttle = target != null ? 1.0F : 0.8F;
            if (memory.state == PilotState.BREAK_OFF) {
                throttle = 1.0F;
            }
            if (memory.landing) {
                throttle = 0.45F;
            }
            engineVehicle.setEngineTarget(throttle);
        }
    }

    /**
     * Quadrocopters strafe: the horizontal goal direction projected onto right and forward gives
     * the x and z inputs. Other rotors only move forward, damped to 35% above 80 degrees of yaw
     * error and stopped above 130, so they turn before flying. The vertical input is the height
     * error divided by 9, so it is full at 9 blocks or more.
     */
    private static void controlRotor(VehicleEntity vehicle, Vec3 desired, float desiredYaw, LivingEntity target, PilotMemory memory) {
        Vec3 toGoal = desired.m_82546_(vehicle.m_20182_());
        // The zero fallback makes both horizontal inputs 0 when the goal is straight above or
        // below.
        Vec3 flatDirection = horizontalSafeNormalize(toGoal, Vec3.f_82478_);
        Vec3 forward = horizontalSafeNormalize(toVec3(vehicle.getForwardDirection()), new Vec3(0.0D, 0.0D, 1.0D));
        Vec3 right = horizontalSafeNormalize(toVec3(vehicle.getRightDirection()), new Vec3(1.0D, 0.0D, 0.0D));
        float yawDiff = Mth.m_14177_(desiredYaw - vehicle.m_146908_());
        boolean strafeRotor = vehicle instanceof QuadrocopterEntity;
        float xInput;
        float zInput;
        if (strafeRotor) {
            xInput = (float) Mth.m_14008_(flatDirection.m_82526_(right), -1.0D, 1.0D);
            zInput = (float) Mth.m_14008_(flatDirection.m_82526_(forward), -1.0D, 1.0D);
            if (Math.abs(yawDiff) > 120.0F) {
                zInput *= 0.3F;
            }
        } else {
            xInput = 0.0F;
            zInput = (float) Mth.m_14008_(flatDirection.m_82526_(forward), -1.0D, 1.0D);
            if (Math.abs(yawDiff) > 80.0F) {
                zInput *= 0.35F;
            }
            if (Math.abs(yawDiff) > 130.0F) {
                zInput = 0.0F;
            }
        }
        float yInput = (float) Mth.m_14008_((desired.f_82480_ - vehicle.m_20186_()) / 9.0D, -1.0D, 1.0D);
        // Within 3 blocks horizontally (9 squared) forward input stops, so the vehicle settles
        // instead of overshooting.
        if (horizontalDistanceSqr(vehicle.m_20182_(), desired) < 9.0D) {
            zInput = 0.0F;
        }
        // This comes after the near-goal cut, so a break-off always drives forward at 0.8 or more
        // and climbs at 0.2 or more, even close to the goal point.
        if (memory.state == PilotState.BREAK_OFF) {
            zInput = Math.max(zInput, 0.8F);
            yInput = Math.max(yInput, 0.2F);
        }
        if (memory.landing) {
            zInput *= 0.5F;
            // While landing, the vertical input uses the height error divided by 4 and is capped
            // at 0.35 upward, so descent can reach full rate while climbing stays gentle.
            yInput = (float) Mth.m_14008_((desired.f_82480_ - vehicle.m_20186_()) / 4.0D, -1.0D, 0.35D);
        }
        vehicle.setInputs(xInput, yInput, zInput);
        if (vehicle instanceof EngineVehicle engineVehicle) {
            if (!hasUsableFuel(engineVehicle)) {
                engineVehicle.setEngineTarget(0.0F);
                return;
            }
            float throttle = target != null ? 1.0F : 0.75F;
            if (memory.landing) {
                double ground = groundY(vehicle.m_9236_(), vehicle.m_20182_());
                // Within 1.6 blocks of the ground the engine is cut to 0 to settle; above that it
                // stays at 0.45.
                throttle = (vehicle.m_20186_() - ground < 1.6D) ? 0.0F : 0.45F;
            }
            engineVehicle.setEngineTarget(throttle);
        }
    }

    // Nudges the vehicle's velocity toward the goal on top of its own input handling
    private static void applyAssistMovement(VehicleEntity vehicle, Vec3 desired, PilotMemory memory) {
        // Skips the nudge within 0.4 blocks horizontally, which also keeps the normalize below
        // away from a near-zero vector. It also skips grounded airplanes that cannot take off and
        // engine vehicles without usable fuel.
        Vec3 toGoal = desired.m_82546_(vehicle.m_20182_());
        double horizontalDistance = Math.sqrt(toGoal.f_82479_ * toGoal.f_82479_ + toGoal.f_82481_ * toGoal.f_82481_);
        if (horizontalDistance < 0.4D) {
            return;
        }
        if (vehicle instanceof AirplaneEntity && !canAirplaneMove(vehicle)) {
            return;
        }
        if (vehicle instanceof EngineVehicle engineVehicle && !hasUsableFuel(engineVehicle)) {
            return;
        }
        Vec3 goalDir = new Vec3(toGoal.f_82479_, 0.0D, toGoal.f_82481_).m_82541_();
        Vec3 forward = horizontalSafeNormalize(toVec3(vehicle.getForwardDirection()), new Vec3(0.0D, 0.0D, 1.0D));
        boolean canStrafe = vehicle instanceof QuadrocopterEntity;
        // Only quadrocopters are pushed straight toward the goal; others are pushed along their
        // nose.
        Vec3 assistDir = canStrafe ? goalDir : forward;
        // For example, cruising more than 16 blocks away gives 0.024 + 0.012 = 0.036 per tick
        // before the alignment scaling.
        double assistStrength = memory.landing ? 0.010D : 0.024D;
        if (horizontalDistance > 16.0D) {
            assistStrength += 0.012D;
        }
        if (!canStrafe) {
            // The alignment factor is dot + 0.2 with a floor of 0.15. Facing the goal gives 1.2
            // times, so 0.036 becomes 0.0432. Perpendicular gives 0.2 times, and facing away gives
            // 0.15.
            double alignment = Mth.m_14008_(forward.m_82526_(goalDir), -1.0D, 1.0D);
            assistStrength *= Math.max(0.15D, alignment + 0.2D);
        }
        if (vehicle instanceof EngineVehicle engineVehicle && engineVehicle.getEnginePower() < 0.05F) {
            // With engine power under 0.05, the push is scaled by 1.35.
            assistStrength *= 1.35D;
        }
        Vec3 current = vehicle.m_20184_();
        Vec3 next = current.m_82549_(assistDir.m_82490_(assistStrength));
        double maxHorizontalSpeed = memory.landing ? 0.42D : 0.92D;
        double hMag = Math.sqrt(next.f_82479_ * next.f_82479_ + next.f_82481_ * next.f_82481_);
        // Caps only the horizontal speed, at 0.92 or 0.42 when landing, and scales x and z
        // together so the direction is kept; vertical speed is left alone.
        if (hMag > maxHorizontalSpeed) {
            double scale = maxHorizontalSpeed / hMag;
            next = new Vec3(next.f_82479_ * scale, next.f_82480_, next.f_82481_ * scale);
        }
        // The vertical nudge is 0.015 per block of height error, clamped to ±0.08, so it reaches
        // full strength at about 5.3 blocks.
        double yAssist = Mth.m_14008_((desired.f_82480_ - vehicle.m_20186_()) * 0.015D, -0.08D, 0.08D);
        next = new Vec3(next.f_82479_, next.f_82480_ + yAssist, next.f_82481_);
        vehicle.m_20256_(next);
    }

    private static void tryFire(VehicleEntity vehicle, LivingEntity target, PilotMemory memory) {
        // Only vehicles of type `InventoryVehicleEntity` have weapons to fire.
        if (!(vehicle instanceof InventoryVehicleEntity inventoryVehicle)) {
            return;
        }
        if (memory.fireCooldown > 0) {
            return;
        }
        if (!canFire(vehicle, target)) {
            return;
        }
        Vec3 aimDirection = computeAimDirection(vehicle, target);
        Vector3f directionF = new Vector3f((float) aimDirection.f_82479_, (float) aimDirection.f_82480_, (float) aimDirection.f_82481_);
        // At most one weapon fires per call: the first non-null one found in `getWeapons()` entry
        // order, skipping bomb bays while a drop is not allowed. The cooldown is set only when
        // something actually fires.
        for (Map.Entry<Integer, List<Weapon>> entry : inventoryVehicle.getWeapons().entrySet()) {
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            for (int weaponIndex = 0; weaponIndex < entry.getValue().size(); weaponIndex++) {
                Weapon weapon = entry.getValue().get(weaponIndex);
                if (weapon == null) {
                    continue;
                }
                if (weapon instanceof BombBay && !isBombDropSafe(vehicle, target)) {
                    continue;
                }
                inventoryVehicle.fireWeapon(entry.getKey(), weaponIndex, directionF);
                memory.fireCooldown = CompatConfig.WEAPON_COOLDOWN_TICKS.get();
                return;
            }
        }
    }

    /**
     * First a range check against `FIRE_RANGE`. Bombers then need a safe drop and a target not
     * behind them, with a horizontal dot of at least 0.05. Rotary airplanes, other airplanes and
     * rotors each use their own angle rule. For example, with `FIRE_ANGLE_DOT` at 0.9 the rotary
     * airplane needs a horizontal dot of 0.5 (60 degrees), other airplanes a 3D dot of 0.8 (about
     * 37 degrees), and rotors a horizontal dot of 0.45 (about 63 degrees).
     */
    private static boolean canFire(VehicleEntity vehicle, LivingEntity target) {
        double maxRange = CompatConfig.FIRE_RANGE.get();
        if (target.m_20280_(vehicle) > maxRange * maxRange) {
            return false;
        }
        if (hasBombBay(vehicle)) {
            if (!isBombDropSafe(vehicle, target)) {
                return false;
            }
            Vec3 forward = horizontalSafeNormalize(safeNormalize(toVec3(vehicle.getForwardDirection())), Vec3.f_82478_);
            Vec3 toTarget = horizontalSafeNormalize(target.m_20182_().m_82546_(vehicle.m_20182_()), Vec3.f_82478_);
            // If either flattened direction is zero, for example the target straight below, the
            // angle test is skipped and firing is allowed.
            if (forward.m_82556_() < 1.0E-6D || toTarget.m_82556_() < 1.0E-6D) {
                return true;
            }
            return forward.m_82526_(toTarget) >= 0.05D;
        }
        Vec3 forward = safeNormalize(toVec3(vehicle.getForwardDirection()));
        Vec3 aimDirection = computeAimDirection(vehicle, target);
        if (vehicle instanceof AirplaneEntity && hasRotaryCannon(vehicle) && !hasBombBay(vehicle)) {
            Vec3 forwardH = horizontalSafeNormalize(forward, Vec3.f_82478_);
            Vec3 aimH = horizontalSafeNormalize(aimDirection, Vec3.f_82478_);
            if (forwardH.m_82556_() < 1.0E-6D || aimH.m_82556_() < 1.0E-6D) {
                return true;
            }
            // Only yaw alignment counts here, so pitch error never blocks a rotary airplane, and
            // the 0.22 floor keeps a low config value from allowing side shots.
            double minHorizontalDot = Math.max(0.22D, CompatConfig.FIRE_ANGLE_DOT.get() - 0.40D);
            if (forwardH.m_82526_(aimH) < minHorizontalDot) {
                return false;
            }
            return true;
        }
        if (vehicle instanceof AirplaneEntity) {
            return forward.m_82526_(aimDirection) >= CompatConfig.FIRE_ANGLE_DOT.get() - 0.10D;
        }
        // Rotor vehicles, including rotors with a rotary cannon, reach this point and are judged
        // on horizontal alignment alone.
        Vec3 forwardH = horizontalSafeNormalize(forward, Vec3.f_82478_);
        Vec3 aimH = horizontalSafeNormalize(aimDirection, Vec3.f_82478_);
        if (forwardH.m_82556_() < 1.0E-6D || aimH.m_82556_() < 1.0E-6D) {
            return true;
        }
        double minHorizontalDot = Math.max(0.15D, CompatConfig.FIRE_ANGLE_DOT.get() - 0.45D);
        return forwardH.m_82526_(aimH) >= minHorizontalDot;
    }

    /**
     * Aims at 52% of `target.m_20206_()` for rotary and 45% otherwise. It leads by the target's
     * `m_20184_()` vector times distance/44, at most 0.95, for rotary, or distance/35, at most
     * 1.2, otherwise. For example, a rotary shot at 22 blocks leads by 0.5. The y component is
     * then lowered and the vector renormalized.
     */
    private static Vec3 computeAimDirection(VehicleEntity vehicle, LivingEntity target) {
        boolean rotaryMode = hasRotaryCannon(vehicle) && !hasBombBay(vehicle);
        Vec3 aimPoint = target.m_20182_().m_82520_(0.0D, target.m_20206_() * (rotaryMode ? 0.52D : 0.45D), 0.0D);
        double distance = vehicle.m_20182_().m_82554_(aimPoint);
        double leadScale = rotaryMode ? Math.min(distance / 44.0D, 0.95D) : Math.min(distance / 35.0D, 1.20D);
        aimPoint = aimPoint.m_82549_(target.m_20184_().m_82490_(leadScale));
        Vec3 direction = safeNormalize(aimPoint.m_82546_(vehicle.m_20182_()));
        // The downward bias grows with distance. For rotary it is 0.012 + min(0.02, d * 0.0005),
        // so 0.032 at 40 blocks. Otherwise it is 0.03 + min(0.03, d * 0.0008), which hits its 0.06
        // cap at 37.5 blocks.
        double downwardBias = rotaryMode ? 0.012D + Math.min(0.020D, distance * 0.0005D) : 0.03D + Math.min(0.03D, distance * 0.0008D);
        return safeNormalize(new Vec3(direction.f_82479_, direction.f_82480_ - downwardBias, direction.f_82481_));
    }

    /**
     * Used for steering and head rotation. It aims at 40% of the height with no lead and no bias,
     * so the vehicle points slightly differently from where `computeAimDirection` shoots.
     */
    private static AimAngles computeAimAngles(Vec3 from, LivingEntity target) {
        Vec3 aimPoint = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.4D, 0.0D);
        Vec3 toTarget = aimPoint.m_82546_(from);
        double horizontal = Math.sqrt(toTarget.f_82479_ * toTarget.f_82479_ + toTarget.f_82481_ * toTarget.f_82481_);
        float yaw = (float) Math.toDegrees(Math.atan2(-toTarget.f_82479_, toTarget.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(toTarget.f_82480_, Math.max(horizontal, 0.001D)));
        return new AimAngles(yaw, pitch);
    }

    /**
     * Ignores y, so all arrival and orbit checks built on this are height-independent.
     */
    private static double horizontalDistanceSqr(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return dx * dx + dz * dz;
    }

    /**
     * Returns the top of the `MOTION_BLOCKING_NO_LEAVES` heightmap at the position's x/z; the
     * position's own y is not used.
     */
    private static double groundY(Level level, Vec3 pos) {
        return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BlockPos.m_274561_(pos.f_82479_, 0.0D, pos.f_82481_)).m_123342_();
    }

    private static Vec3 toVec3(Vector3f vector3f) {
        return new Vec3(vector3f.x, vector3f.y, vector3f.z);
    }

    /**
     * Drops y before normalizing. Below a length of 0.001 (squared 1e-6) it returns the fallback
     * as given, so callers pass a unit vector or zero.
     */
    private static Vec3 horizontalSafeNormalize(Vec3 input, Vec3 fallback) {
        Vec3 flattened = new Vec3(input.f_82479_, 0.0D, input.f_82481_);
        if (flattened.m_82556_() < 1.0E-6D) {
            return fallback;
        }
        return flattened.m_82541_();
    }

    /**
     * Returns the zero vector for near-zero input instead of normalizing it.
     */
    private static Vec3 safeNormalize(Vec3 input) {
        if (input.m_82556_() < 1.0E-6D) {
            return Vec3.f_82478_;
        }
        return input.m_82541_();
    }

    private static void rotateVehicleLikePilot(VehicleEntity vehicle, float desiredYaw, float desiredPitch, PilotMemory memory) {
        // Yaw steps are 5 degrees per tick for airplanes and 7.5 for rotors, plus 2.5 during
        // BREAK_OFF. Landing subtracts 1.5 with a floor of 4: an airplane's 5 becomes 3.5 and is
        // raised to 4, and a rotor breaking off while landing gets 8.5.
        float yawStep = vehicle instanceof AirplaneEntity ? 5.0F : 7.5F;
        if (memory.state == PilotState.BREAK_OFF) {
            yawStep += 2.5F;
        }
        if (memory.landing) {
            yawStep = Math.max(4.0F, yawStep - 1.5F);
        }
        float nextYaw = Mth.m_14148_(vehicle.m_146908_(), desiredYaw, yawStep);
        vehicle.m_146922_(nextYaw);
        if (vehicle instanceof AirplaneEntity) {
            float pitchStep = memory.landing ? 2.0F : 4.5F;
            float nextPitch = Mth.m_14148_(vehicle.m_146909_(), desiredPitch, pitchStep);
            vehicle.m_146926_(nextPitch);
        } else {
            // Rotor vehicles are eased back to level pitch at 3 degrees per tick whatever pitch
            // was requested.
            float nextPitch = Mth.m_14148_(vehicle.m_146909_(), 0.0F, 3.0F);
            vehicle.m_146926_(nextPitch);
        }
    }

    private static boolean hasUsableFuel(EngineVehicle engineVehicle) {
        // Fuel utilization at or below 0.01 counts as out of fuel for every throttle and assist
        // decision.
        return engineVehicle.getFuelUtilization() > 0.01F;
    }

    /**
     * Scans every weapon list on each call, and it is called several times per tick. Null lists
     * are skipped.
     */
    private static boolean hasBombBay(VehicleEntity vehicle) {
        if (!(vehicle instanceof InventoryVehicleEntity inventoryVehicle)) {
            return false;
        }
        for (Map.Entry<Integer, List<Weapon>> entry : inventoryVehicle.getWeapons().entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            for (Weapon weapon : entry.getValue()) {
                if (weapon instanceof BombBay) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasRotaryCannon(VehicleEntity vehicle) {
        if (!(vehicle instanceof InventoryVehicleEntity inventoryVehicle)) {
            return false;
        }
        for (Map.Entry<Integer, List<Weapon>> entry : inventoryVehicle.getWeapons().entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            for (Weapon weapon : entry.getValue()) {
                if (weapon instanceof RotaryCannon) {
                    return true;
                }
            }
        }
        return false;
    }

    // Requires enough height above ground, horizontal distance and vertical separation from the target
    private static boolean isBombDropSafe(VehicleEntity vehicle, LivingEntity target) {
        // For example, with a config drop altitude of 20 the vehicle needs max(10, 13) = 13 blocks
        // above the ground under it. With a target distance of 20 it needs max(8, 12) = 12 blocks
        // horizontally, and with a vertical separation of 6 it must be max(2, 3) = 3 blocks above
        // the target.
        double aboveGround = vehicle.m_20186_() - groundY(vehicle.m_9236_(), vehicle.m_20182_());
        double minDropAltitude = Math.max(10.0D, CompatConfig.BOMB_MIN_DROP_ALTITUDE_ABOVE_GROUND.get() * 0.65D);
        if (aboveGround < minDropAltitude) {
            return false;
        }
        Vec3 v = vehicle.m_20182_();
        Vec3 t = target.m_20182_();
        double dx = v.f_82479_ - t.f_82479_;
        double dz = v.f_82481_ - t.f_82481_;
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        double minHorizontalDistance = Math.max(8.0D, CompatConfig.BOMB_MIN_TARGET_DISTANCE.get() * 0.6D);
        if (horizontalDistance < minHorizontalDistance) {
            return false;
        }
        double verticalSeparation = v.f_82480_ - t.f_82480_;
        double minVerticalSeparation = Math.max(2.0D, CompatConfig.BOMB_MIN_VERTICAL_SEPARATION.get() * 0.5D);
        return verticalSeparation >= minVerticalSeparation;
    }

    private static boolean tooCloseForBombRun(VehicleEntity vehicle, LivingEntity target, boolean bombMode) {
        if (!bombMode) {
            // Without a bomb bay this is a plain 8-block `m_20270_` distance test.
            return vehicle.m_20270_(target) < 8.0F;
        }
        Vec3 v = vehicle.m_20182_();
        Vec3 t = target.m_20182_();
        double dx = v.f_82479_ - t.f_82479_;
        double dz = v.f_82481_ - t.f_82481_;
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        // The bomber limit is max(9, 0.6 * `BOMB_MIN_TARGET_DISTANCE`). With a small config value,
        // drops are allowed from 8 blocks, but FIRE already breaks off under 9.
        return horizontalDistance < Math.max(9.0D, CompatConfig.BOMB_MIN_TARGET_DISTANCE.get() * 0.6D);
    }

    private static boolean canAirplaneMove(VehicleEntity vehicle) {
        if (!(vehicle instanceof AirplaneEntity)) {
            return true;
        }
        // Only airplanes are restricted: they may fly when takeoff is enabled or when `m_20096_()`
        // is false.
        return TakeoffControl.isRecruitsPlaneTakeoffEnabled() || !vehicle.m_20096_();
    }

    /**
     * The floor is the higher ground, under the goal or under the vehicle, plus the vehicle type's
     * combat minimum. Bombers use at least the bomb minimum plus 1, and rotary airplanes at least
     * `rotaryCombatMinAltitude`. Using the ground under the vehicle too keeps a goal past a cliff
     * from pulling the pilot down early. Only y is raised.
     */
    private static Vec3 enforceCombatMinAltitude(VehicleEntity vehicle, Vec3 desired, LivingEntity target) {
        if (target == null) {
            return desired;
        }
        double minAboveGround = vehicle instanceof AirplaneEntity ? CompatConfig.AIRPLANE_COMBAT_MIN_ALTITUDE_ABOVE_GROUND.get() : CompatConfig.ROTOR_COMBAT_MIN_ALTITUDE_ABOVE_GROUND.get();
        boolean bombMode = hasBombBay(vehicle);
        if (bombMode) {
            minAboveGround = Math.max(minAboveGround, CompatConfig.BOMB_COMBAT_MIN_ALTITUDE_ABOVE_GROUND.get() + 1.0D);
        } else if (vehicle instanceof AirplaneEntity && hasRotaryCannon(vehicle)) {
            minAboveGround = Math.max(minAboveGround, rotaryCombatMinAltitude(vehicle));
        }
        double floorDesired = groundY(vehicle.m_9236_(), desired) + minAboveGround;
        // Bombers get 0.5 extra under the current position only, so the floor there sits half a
        // block above the floor under the goal.
        double floorCurrent = groundY(vehicle.m_9236_(), vehicle.m_20182_()) + minAboveGround + (bombMode ? 0.5D : 0.0D);
        double floor = Math.max(floorDesired, floorCurrent);
        if (desired.f_82480_ >= floor) {
            return desired;
        }
        return new Vec3(desired.f_82479_, floor, desired.f_82481_);
    }

    private static Vec3 enforceAirplaneCeiling(VehicleEntity vehicle, Vec3 desired) {
        if (!(vehicle instanceof AirplaneEntity)) {
            return desired;
        }
        double maxY = CompatConfig.AIRPLANE_MAX_Y.get();
        // Only airplanes are capped; other vehicles pass through unchanged.
        if (desired.f_82480_ <= maxY) {
            return desired;
        }
        return new Vec3(desired.f_82479_, maxY, desired.f_82481_);
    }

    private static double rotaryCombatMinAltitude(VehicleEntity vehicle) {
        // At least 24 blocks. For example, an `AIRPLANE_COMBAT_MIN_ALTITUDE_ABOVE_GROUND` of 30
        // gives 34.
        return Math.max(24.0D, CompatConfig.AIRPLANE_COMBAT_MIN_ALTITUDE_ABOVE_GROUND.get() + 4.0D);
    }

    /**
     * A ray is cast forward `OBSTACLE_LOOKAHEAD` blocks, plus 4 for airplanes, from a point raised
     * max(1, 0.35 * height). If it is clear, the goal is unchanged and the avoidance memory
     * decays. If blocked, the pilot climbs if a raised ray is clear, otherwise sidesteps to the
     * first clear side starting with the remembered one, and otherwise climbs anyway.
     */
    private static Vec3 avoidObstacles(VehicleEntity vehicle, Vec3 desired, PilotMemory memory) {
        Level level = vehicle.m_9236_();
        Vec3 start = vehicle.m_20182_().m_82520_(0.0D, Math.max(1.0D, vehicle.m_20206_() * 0.35D), 0.0D);
        Vec3 forward = horizontalSafeNormalize(toVec3(vehicle.getForwardDirection()), new Vec3(0.0D, 0.0D, 1.0D));
        if (forward.m_82556_() < 1.0E-6D) {
            return desired;
        }
        double lookAhead = CompatConfig.OBSTACLE_LOOKAHEAD.get() + (vehicle instanceof AirplaneEntity ? 4.0D : 0.0D);
        Vec3 ahead = start.m_82549_(forward.m_82490_(lookAhead));
        if (!isPathBlocked(level, start, ahead, vehicle)) {
            // `avoidTicks` only delays forgetting the chosen side. After 20 clear ticks the next
            // obstacle picks a fresh side.
            memory.avoidTicks = Math.max(0, memory.avoidTicks - 1);
            if (memory.avoidTicks == 0) {
                memory.avoidSide = 0;
            }
            return desired;
        }
        double climb = CompatConfig.OBSTACLE_CLIMB_AMOUNT.get() + (vehicle instanceof AirplaneEntity ? 2.0D : 0.0D);
        Vec3 upProbe = ahead.m_82520_(0.0D, climb, 0.0D);
        memory.avoidTicks = 20;
        if (!isPathBlocked(level, start, upProbe, vehicle)) {
            memory.avoidSide = 0;
            // The climb target never lowers the goal: y becomes the higher of the goal and the
            // vehicle's height plus `climb`.
            return new Vec3(desired.f_82479_, Math.max(desired.f_82480_, vehicle.m_20186_() + climb), desired.f_82481_);
        }
        Vec3 right = horizontalSafeNormalize(toVec3(vehicle.getRightDirection()), new Vec3(1.0D, 0.0D, 0.0D));
        // Keeps the last side that worked. With none remembered, the parity of tick count plus id
        // chooses +1 or -1.
        int preferred = memory.avoidSide == 0 ? ((vehicle.f_19797_ + vehicle.m_19879_()) & 1) == 0 ? 1 : -1 : memory.avoidSide;
        double sidestep = CompatConfig.OBSTACLE_SIDESTEP.get();
        for (int side : new int[]{preferred, -preferred}) {
            Vec3 sidePos = start.m_82549_(right.m_82490_(side * sidestep));
            Vec3 sideForward = sidePos.m_82549_(forward.m_82490_(lookAhead * 0.65D));
            // A side counts as clear only if both the lateral ray and a shorter forward ray at 65%
            // lookahead from there are unobstructed.
            if (!isPathBlocked(level, start, sidePos, vehicle) && !isPathBlocked(level, sidePos, sideForward, vehicle)) {
                memory.avoidSide = side;
                // The whole goal is shifted sideways by `sidestep` and raised by 40% of `climb`,
                // so later altitude rules still apply to the shifted point.
                return desired.m_82549_(right.m_82490_(side * sidestep)).m_82520_(0.0D, climb * 0.4D, 0.0D);
            }
        }
        // When both sides are blocked, the preferred side is still stored so the next blocked tick
        // tries it first.
        memory.avoidSide = preferred;
        return new Vec3(desired.f_82479_, Math.max(desired.f_82480_, vehicle.m_20186_() + climb), desired.f_82481_);
    }

    private static boolean isPathBlocked(Level level, Vec3 from, Vec3 to, VehicleEntity vehicle) {
        // Tests block collision shapes only; fluids are ignored, and only a block hit counts as
        // blocked.
        HitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, vehicle));
        return hit.m_6662_() == HitResult.Type.BLOCK;
    }

    /**
     * FOLLOW covers every non-combat goal, including missions and landing; the other three are
     * combat phases cycled by `selectDesiredPosition`.
     */
    private enum PilotState {
        FOLLOW,
        APPROACH,
        FIRE,
        BREAK_OFF
    }

    private static final class PilotMemory {
        private PilotState state = PilotState.FOLLOW;
        /**
         * Ticks spent in the current state, reset to 0 on each transition and while non-combat.
         */
        private int stateTicks = 0;
        private int fireCooldown = 0;
        private int dodgeTicks = 0;
        /**
         * Sign, +1 or -1, of the sideways offset used by both break-off point functions.
         */
        private int breakDirection;
        /**
         * Counts ticks spent at a reached move point with no target; landing starts once it
         * reaches `LAND_AFTER_IDLE_TICKS`.
         */
        private int idleTicks = 0;
        private boolean landing = false;
        /**
         * Stays true from first arrival until the move anchor changes or the move order ends.
         */
        private boolean moveReachedLatched = false;

        /**
         * Set to 20 on every blocked probe and counted down on clear ticks; `avoidSide` is reset
         * to 0 only when it reaches zero.
         */
        private int avoidTicks = 0;
        private int avoidSide = 0;

        /**
         * Move anchor from the previous tick, used to tell a new move order from the same one.
         */
        private Vec3 lastMoveAnchor = null;
        /**
         * Starts at zero and is replaced on the first tick; callers scale it between 0.14 and 0.4
         * times.
         */
        private Vec3 dodgeOffset = Vec3.f_82478_;

        private PilotMemory(int breakDirection) {
            this.breakDirection = breakDirection;
        }
    }

    /**
     * Built fresh each tick by `readCommandInfo`; `moveReached` can only be true when `shouldMove`
     * is.
     */
    private record CommandInfo(boolean shouldMove, boolean shouldFollow, boolean shouldHold, boolean moveReached, boolean hasDirective, Vec3 anchor) {
    }

    /**
     * Both values are in degrees, using the same yaw and pitch convention as `controlVehicle`.
     */
    private record AimAngles(float yaw, float pitch) {
    }
}
