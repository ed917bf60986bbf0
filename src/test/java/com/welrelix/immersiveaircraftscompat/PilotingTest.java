/*
 * Tests the autopilot that flies recruit-piloted aircraft: following, holding and moving by the
 * recruit's orders, landing when idle, leaving alone the aircraft it must not fly, attack passes
 * with each weapon type, dodging walls, altitude limits and fuel. Each test spawns aircraft
 * through TestWorld.piloted, sets orders on the recruit that TestWorld.pilot returns, ticks the
 * world and then asserts on positions, engine targets, inputs or shot counts. Tests that change
 * CompatConfig values put them back in finally, because those values are static and other tests
 * expect the defaults.
 */
package com.welrelix.immersiveaircraftscompat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import immersive_aircraft.entity.AirplaneEntity;
import immersive_aircraft.entity.EngineVehicle;
import immersive_aircraft.entity.QuadrocopterEntity;
import immersive_aircraft.entity.weapon.BombBay;
import immersive_aircraft.entity.weapon.RotaryCannon;
import immersive_aircraft.entity.weapon.Weapon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class PilotingTest {
    private final TestWorld world;

    PilotingTest() throws Exception {
        world = new TestWorld();
    }

    /**
     * Math.hypot of the differences in f_82479_ and f_82481_, leaving f_82480_ out, for checks
     * where height must not count.
     */
    private static double horizontalDistance(Vec3 a, Vec3 b) {
        return Math.hypot(a.f_82479_ - b.f_82479_, a.f_82481_ - b.f_82481_);
    }

    @Test
    void flyByOrders() {
        // One quadrocopter for each order: follow the player, hold at (-60, 64, 0), move to block
        // (0, 64, -90), and a fourth with no orders that starts high at y 100.
        QuadrocopterEntity follower = world.piloted(new QuadrocopterEntity(world.level), 30.0D, 64.0D, 30.0D);
        TestWorld.pilot(follower).setFollowState(1);
        QuadrocopterEntity holder = world.piloted(new QuadrocopterEntity(world.level), -30.0D, 64.0D, 0.0D);
        TestWorld.pilot(holder).setShouldHoldPos(true);
        TestWorld.pilot(holder).setHoldPos(new Vec3(-60.0D, 64.0D, 0.0D));
        QuadrocopterEntity mover = world.piloted(new QuadrocopterEntity(world.level), 0.0D, 64.0D, -30.0D);
        TestWorld.pilot(mover).setShouldMovePos(true);
        TestWorld.pilot(mover).setMovePos(new BlockPos(0, 64, -90));
        QuadrocopterEntity idle = world.piloted(new QuadrocopterEntity(world.level), 40.0D, 100.0D, -40.0D);

        world.tick(250);
        assertTrue(horizontalDistance(follower.m_20182_(), world.player.m_20182_()) < 12.0D, "follows " + follower.m_20182_());
        // After 250 ticks the follower and the mover must be above 75, while the holder and the
        // idle one must have come down below 68.
        assertTrue(follower.m_20186_() > 75.0D, "follows in the air " + follower.m_20182_());
        assertTrue(horizontalDistance(holder.m_20182_(), new Vec3(-60.0D, 64.0D, 0.0D)) < 4.0D, "holds " + holder.m_20182_());
        assertTrue(holder.m_20186_() < 68.0D, "lands where it holds " + holder.m_20182_());
        // The move target is a block, so its centre (0.5, 64, -89.5) is the point compared.
        assertTrue(horizontalDistance(mover.m_20182_(), new Vec3(0.5D, 64.0D, -89.5D)) < 10.0D, "moves " + mover.m_20182_());
        assertTrue(mover.m_20186_() > 75.0D, "stays up after arriving " + mover.m_20182_());
        assertTrue(idle.m_20186_() < 68.0D, "lands without orders " + idle.m_20182_());

        // With the default of 200 this waits 300 more ticks; the mover, which arrived and then
        // idled, must now have landed too.
        world.tick(CompatConfig.LAND_AFTER_IDLE_TICKS.get() + 100);
        assertTrue(mover.m_20186_() < 68.0D, "lands after idling " + mover.m_20182_());
    }

    @Test
    void leavesTheAircraftAloneWhenItIsNotItsToFly() {
        QuadrocopterEntity playerFlown = new QuadrocopterEntity(world.level);
        // The player boards first, so this aircraft is flown by a player, with the recruit added
        // behind it by piloted.
        world.player.startRiding(playerFlown);
        world.piloted(playerFlown, 10.0D, 64.0D, 0.0D);
        QuadrocopterEntity untagged = world.piloted(new QuadrocopterEntity(world.level), 20.0D, 64.0D, 0.0D);
        QuadrocopterEntity tagged = world.piloted(new QuadrocopterEntity(world.level), 30.0D, 64.0D, 0.0D);
        // onClient lives in a separate anonymous Level built with true.
        QuadrocopterEntity onClient = world.piloted(new QuadrocopterEntity(new Level(true) {
        }), 0.0D, 64.0D, 0.0D);
        for (EngineVehicle aircraft : new EngineVehicle[]{playerFlown, untagged, tagged, onClient}) {
            TestWorld.pilot(aircraft).setFollowState(1);
            // Every recruit except untagged gets PILOT_TAG set to true; untagged gets it set to
            // false.
            TestWorld.pilot(aircraft).getPersistentData().m_128379_(CompatEvents.PILOT_TAG, aircraft != untagged);
        }
        // With auto-pilot for mounted recruits off, only tagged is expected to fly: playerFlown
        // has a player aboard, untagged lacks the tag and onClient is in the other level.
        CompatConfig.AUTO_PILOT_MOUNTED_RECRUITS.set(false);
        try {
            world.tick(20);
            // world.tick advances only the main level, so onClient's level is ticked once here by
            // hand.
            onClient.m_9236_().tick();
        } finally {
            CompatConfig.AUTO_PILOT_MOUNTED_RECRUITS.set(true);
        }
        assertEquals(0.0F, playerFlown.getEngineTarget());
        assertEquals(0.0F, untagged.getEngineTarget());
        assertTrue(tagged.getEngineTarget() > 0.0F);
        assertEquals(0.0F, onClient.getEngineTarget());
    }

    // Lets the aircraft fight the mob its owner hit: it closes in, fires in range, bombs only when safe, pulls away after a pass
    private void fight(EngineVehicle aircraft, Weapon weapon, Mob target) {
        world.player.setLastHurtMob(target);
        double start = horizontalDistance(aircraft.m_20182_(), target.m_20182_());
        // -1 means no shot yet; it is replaced by the horizontal distance on the first tick that
        // the shot counter rises.
        double atFirstShot = -1.0D;
        double closest = Double.MAX_VALUE;
        double pulledAway = 0.0D;
        // Ticks one at a time for 600 ticks, so each shot is checked on the tick it happens.
        for (int shots = 0, tick = 0; tick < 600; tick++) {
            world.tick(1);
            double distance = horizontalDistance(aircraft.m_20182_(), target.m_20182_());
            if (weapon.getShots() > shots) {
                shots = weapon.getShots();
                atFirstShot = atFirstShot < 0.0D ? distance : atFirstShot;
                // Every new shot must be within FIRE_RANGE of the target (52 by default).
                assertTrue(aircraft.m_20182_().m_82554_(target.m_20182_()) <= CompatConfig.FIRE_RANGE.get(), "fires within range");
                if (weapon instanceof BombBay) {
                    // Bombs need at least 14.3 of height over y 64 and at least 10.8 of horizontal
                    // distance. For example, y 80 at 12 away passes, but y 78 (14.0 up) fails.
                    assertTrue(aircraft.m_20186_() - 64.0D >= 14.3D && distance >= 10.8D, "drops bombs safely " + aircraft.m_20182_());
                }
            }
            if (atFirstShot >= 0.0D) {
                // After the first shot, closest keeps the nearest approach and pulledAway the most
                // distance regained from it. Closing to 5 and then drifting to 18 gives 13, which
                // passes the break-off check of more than 10.
                closest = Math.min(closest, distance);
                pulledAway = Math.max(pulledAway, distance - closest);
            }
        }
        // This requires a shot to have happened, not from exactly overhead, and closer in than the
        // starting distance.
        assertTrue(atFirstShot > 0.0D && atFirstShot < start, "closes in and fires " + start + " -> " + atFirstShot);
        assertTrue(weapon.getShots() >= 3, "fires again " + weapon.getShots());
        assertTrue(pulledAway > 10.0D, "breaks off " + pulledAway);
    }

    @Test
    void fightsWithGunRotaryCannonAndBombBay() {
        Weapon gun = new Weapon();
        // Each fight starts 80 blocks from a fresh zombie, so start is 80 and the first shot must
        // come from nearer.
        fight(world.piloted(new QuadrocopterEntity(world.level), 0.0D, 64.0D, 0.0D, gun), gun, world.zombie(0.0D, 64.0D, 80.0D));
        Weapon cannon = new RotaryCannon();
        fight(world.piloted(new AirplaneEntity(world.level), 0.0D, 64.0D, 0.0D, cannon), cannon, world.zombie(0.0D, 64.0D, 80.0D));
        Weapon bombs = new BombBay();
        fight(world.piloted(new AirplaneEntity(world.level), 0.0D, 64.0D, 0.0D, bombs), bombs, world.zombie(0.0D, 64.0D, 80.0D));

        BombBay lowBombs = new BombBay();
        // This bomber flies only 6 above y 64, under the 14.3 needed, so after one tick with a
        // target 20 away it must not have dropped anything.
        world.piloted(new AirplaneEntity(world.level), 200.0D, 70.0D, 0.0D, lowBombs);
        world.player.setLastHurtMob(world.zombie(200.0D, 64.0D, 20.0D));
        world.tick(1);
        assertEquals(0, lowBombs.getShots());
    }

    /**
     * Orders a move straight along z to toZ, keeping the start x and y; the int casts drop the
     * fractional part toward zero.
     */
    private QuadrocopterEntity movingTo(double x, double y, double z, int toZ) {
        QuadrocopterEntity aircraft = world.piloted(new QuadrocopterEntity(world.level), x, y, z);
        TestWorld.pilot(aircraft).setShouldMovePos(true);
        TestWorld.pilot(aircraft).setMovePos(new BlockPos((int) x, (int) y, toZ));
        return aircraft;
    }

    /**
     * A wall one block thick at z, from x1 to x2 and from y 64 to topY, with both ends inclusive.
     */
    private void wall(int x1, int x2, int topY, int z) {
        for (int x = x1; x <= x2; x++) {
            for (int y = 64; y <= topY; y++) {
                world.level.setBlock(new BlockPos(x, y, z));
            }
        }
    }

    @Test
    void climbsOverALowWallAndSideStepsATallOne() {
        // The low wall tops out at 81, just over the cruise height of 80, and spans x -3 to 3. The
        // tall one reaches 120 and spans 97 to 103. The third flier has an open path.
        QuadrocopterEntity climbing = movingTo(0.0D, 80.0D, 0.0D, 20);
        wall(-3, 3, 81, 10);
        QuadrocopterEntity sideStepping = movingTo(100.0D, 80.0D, 0.0D, 20);
        wall(97, 103, 120, 10);
        QuadrocopterEntity clear = movingTo(200.0D, 80.0D, 0.0D, 20);
        world.tick(1);
        // One tick is enough: the climber asks for full upward input and the open flier for under
        // half, and only the tall wall produces sideways input above 0.2.
        assertEquals(1.0F, climbing.getInputs().y);
        assertTrue(clear.getInputs().y < 0.5F);
        assertTrue(Math.abs(sideStepping.getInputs().x) > 0.2F, "side-steps " + sideStepping.getInputs());
        assertTrue(Math.abs(clear.getInputs().x) < 0.1F);
    }

    @Test
    void keepsCombatAltitudeFloorsAndTheAirplaneCeiling() {
        // With the base altitude at 4 and the target offset at 0, the rotorcraft at y 74 and the
        // plane at y 82 are well above those heights, yet both must still climb near a target;
        // that climb is the combat floor checked here.
        CompatConfig.BASE_ALTITUDE_ABOVE_GROUND.set(4.0D);
        CompatConfig.TARGET_ALTITUDE_OFFSET.set(0.0D);
        try {
            QuadrocopterEntity rotor = world.piloted(new QuadrocopterEntity(world.level), 0.0D, 74.0D, 0.0D, new Weapon());
            AirplaneEntity airplane = world.piloted(new AirplaneEntity(world.level), 3.0D, 82.0D, 0.0D, new Weapon());
            world.player.setLastHurtMob(world.zombie(0.0D, 64.0D, 20.0D));
            world.tick(1);
            assertTrue(rotor.getInputs().y > 0.0F, "rotor floor " + rotor.getInputs());
            assertTrue(airplane.m_20184_().f_82480_ > 0.0D, "airplane floor " + airplane.m_20184_());

            world.player.setLastHurtMob(null);
            CompatConfig.BASE_ALTITUDE_ABOVE_GROUND.set(17.0D);
            CompatConfig.AIRPLANE_MAX_Y.set(70);
            // With no combat target, a ceiling of 70 and a follow order, this plane is 1.5 above
            // the limit and must nose down, read as a positive m_146909_.
            AirplaneEntity cruising = world.piloted(new AirplaneEntity(world.level), 50.0D, 71.5D, 0.0D);
            TestWorld.pilot(cruising).setFollowState(1);
            world.tick(1);
            assertTrue(cruising.m_146909_() > 0.0F, "noses down under the ceiling " + cruising.m_146909_());
        } finally {
            // Puts back the values the other tests take as defaults: 17, 8 and 200.
            CompatConfig.BASE_ALTITUDE_ABOVE_GROUND.set(17.0D);
            CompatConfig.TARGET_ALTITUDE_OFFSET.set(8.0D);
            CompatConfig.AIRPLANE_MAX_Y.set(200);
        }
    }

    @Test
    void staysPutWithoutFuel() {
        QuadrocopterEntity empty = world.piloted(new QuadrocopterEntity(world.level), 30.0D, 64.0D, 30.0D);
        // Without fuel, a follow order must neither raise the engine target nor move the aircraft;
        // after 40 ticks it is within 1e-9 of its spawn point horizontally.
        empty.setFuelled(false);
        TestWorld.pilot(empty).setFollowState(1);
        world.tick(40);
        assertEquals(0.0F, empty.getEngineTarget());
        assertEquals(0.0D, horizontalDistance(empty.m_20182_(), new Vec3(30.0D, 64.0D, 30.0D)), 1.0E-9D);
    }
}
