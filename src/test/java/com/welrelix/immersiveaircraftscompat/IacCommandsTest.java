/*
 * Drives the /iac commands through the example server's dispatcher, acting as a player, and checks
 * three things: what each command returns, what it replies, and what it does to the selection
 * context, the takeoff switch and attack missions. Each test sends command strings with world.run,
 * reads the player's newest chat line with lastMessage and advances time with tick. Selection
 * state is read back per player UUID from IacSelectionManager, so later commands in a test build
 * on what earlier ones selected or marked. The takeoff switch is set through a static
 * TakeoffControl method, so the test that turns it off turns it back on in finally.
 */
package com.welrelix.immersiveaircraftscompat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import immersive_aircraft.entity.AirplaneEntity;
import immersive_aircraft.entity.QuadrocopterEntity;
import immersive_aircraft.entity.weapon.RotaryCannon;

import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class IacCommandsTest {
    private final TestWorld world;

    /**
     * JUnit 5 makes a new instance for each test method by default, so every test starts its own
     * server and world here.
     */
    IacCommandsTest() throws Exception {
        world = new TestWorld();
    }

    /**
     * Looked up again on every call, so each assertion sees the selection as the last command left
     * it.
     */
    private Set<UUID> selection() {
        return IacSelectionManager.get(world.player.m_20148_()).getSelectedRecruitIds();
    }

    @Test
    void takeoffSwitchKeepsGroundedAirplanesPut() throws Exception {
        AirplaneEntity airplane = world.piloted(new AirplaneEntity(world.level), 40.0D, 64.0D, 40.0D);
        // A follow order gives the pilot a reason to fly (see PilotingTest). A plane that stays
        // put below therefore shows that the switch grounded it, not a lack of orders.
        TestWorld.pilot(airplane).setFollowState(1);
        ServerPlayer guest = new ServerPlayer(world.level, 0);
        // A player built with 0 must be refused with an exception instead of a return value, while
        // the world's own player gets 1 just below.
        assertThrows(CommandSyntaxException.class, () -> world.server.dispatcher.execute("iac takeoff off", new CommandSourceStack(guest)));
        try {
            assertEquals(1, world.run("iac takeoff off"));
            assertEquals("Immersive Aircraft Compat: recruit plane takeoff is now OFF.", world.lastMessage());
            world.run("iac takeoff");
            assertEquals("Immersive Aircraft Compat: recruit plane takeoff is currently OFF.", world.lastMessage());
            world.tick(60);
            // Comparing toString forms needs an exact match with the spawn vector, so even a small
            // drift fails.
            assertEquals(new Vec3(40.0D, 64.0D, 40.0D).toString(), airplane.m_20182_().toString());
            assertEquals(0.0F, airplane.getEngineTarget());

            world.run("iac takeoff on");
            assertEquals("Immersive Aircraft Compat: recruit plane takeoff is now ON.", world.lastMessage());
            world.tick(60);
            // Once the switch is ON again, the same plane must leave its spot within 60 ticks; the
            // test for that is the 5.0 threshold on m_82554_ against the spawn vector.
            assertTrue(airplane.m_20182_().m_82554_(new Vec3(40.0D, 64.0D, 40.0D)) > 5.0D, "takes off " + airplane.m_20182_());
        } finally {
            // Runs even if an assertion failed, so later tests don't inherit takeoff OFF from this
            // static setting.
            TakeoffControl.setRecruitsPlaneTakeoffEnabled(true);
        }
    }

    @Test
    void selectsTheLookedAtAircraftOrItsGroup() throws Exception {
        UUID group = UUID.randomUUID();
        AbstractRecruitEntity looked = TestWorld.pilot(world.piloted(new AirplaneEntity(world.level), 0.0D, 64.0D, 10.0D));
        // This quadrocopter sits near the looked-at plane but its pilot has no group and must
        // never be selected, so 'select ac' picks one aircraft, not everything close by.
        world.piloted(new QuadrocopterEntity(world.level), 2.0D, 64.0D, 5.0D);
        // The wingman shares both group and owner with the looked-at pilot. The otherGroup pilot
        // has the same owner but a different group, and the otherOwner pilot has the same group
        // but another owner. Only the wingman may join the group selection.
        AbstractRecruitEntity wingman = TestWorld.pilot(world.piloted(new QuadrocopterEntity(world.level), 40.0D, 64.0D, 40.0D));
        AbstractRecruitEntity otherGroup = TestWorld.pilot(world.piloted(new QuadrocopterEntity(world.level), -40.0D, 64.0D, 40.0D));
        AbstractRecruitEntity otherOwner = TestWorld.pilot(world.piloted(new QuadrocopterEntity(world.level), 40.0D, 64.0D, -40.0D));
        looked.setGroup(group);
        wingman.setGroup(group);
        otherGroup.setGroup(UUID.randomUUID());
        otherOwner.setGroup(group);
        otherOwner.setOwner(new ServerPlayer(world.level, 0));

        assertEquals(1, world.run("iac select ac"));
        assertEquals("Selected single aircraft pilot.", world.lastMessage());
        assertEquals(Set.of(looked.m_20148_()), selection());

        // The 2 is both the return value and the count in the message: the looked-at pilot plus
        // the wingman.
        assertEquals(2, world.run("iac select group"));
        assertEquals("Selected aircraft group pilots: 2", world.lastMessage());
        assertEquals(Set.of(looked.m_20148_(), wingman.m_20148_()), selection());

        // After m_146922_(-135.0F) both select forms must fail with 0, and the earlier selection
        // must survive the failed attempts unchanged.
        world.player.m_146922_(-135.0F);
        for (String command : new String[]{"iac select ac", "iac select group"}) {
            assertEquals(0, world.run(command), command);
            assertEquals("Error: Look at an aircraft piloted by one of your recruits first.", world.lastMessage());
        }
        assertEquals(Set.of(looked.m_20148_(), wingman.m_20148_()), selection());
    }

    @Test
    void marksAStrikeArea() throws Exception {
        world.piloted(new AirplaneEntity(world.level), 0.0D, 64.0D, 10.0D);
        // Marking needs a selection first (see refusesWhatItCannotDo), so an aircraft is selected
        // before the mark.
        world.run("iac select ac");
        // The message shows coordinates to one decimal, so -60.25 appears as -60.3, while the
        // stored centre keeps -60.25 exactly.
        assertEquals(1, world.run("iac mark 60 70 -60.25 24"));
        assertEquals("Marked strike area at 60.0 70.0 -60.3 (radius 24.0).", world.lastMessage());
        IacSelectionManager.SelectionContext context = IacSelectionManager.get(world.player.m_20148_());
        assertEquals(new Vec3(60.0D, 70.0D, -60.25D).toString(), context.getMarkedCenter().toString());
        assertEquals(24.0D, context.getMarkedRadius());
    }

    @Test
    void commencedAttackFliesToTheAreaAndFightsWhatItSeesThere() throws Exception {
        RotaryCannon cannon = new RotaryCannon();
        // The cannon is fitted to the plane so that its shot counter later shows whether the pilot
        // fired.
        AirplaneEntity airplane = world.piloted(new AirplaneEntity(world.level), 0.0D, 64.0D, 10.0D, cannon);
        AbstractRecruitEntity pilot = TestWorld.pilot(airplane);
        // This zombie is 34 from the centre (60, 64, 60), outside the radius of 24 marked below,
        // so it must not count as a mission target.
        world.zombie(26.0D, 64.0D, 60.0D);
        world.run("iac select ac");
        world.run("iac mark 60 64 60 24");
        assertEquals(1, world.run("iac commence attack"));
        assertEquals("Commence attack: 1 aircraft heading to target area.", world.lastMessage());
        assertNull(AttackMissionManager.findMissionTarget(pilot, airplane));

        world.tick(400);
        // 400 ticks later the plane must be within 30 horizontally of the centre, with m_20096_
        // false.
        assertTrue(Math.hypot(airplane.m_20182_().f_82479_ - 60.0D, airplane.m_20182_().f_82481_ - 60.0D) < 30.0D, "over the area " + airplane.m_20182_());
        assertFalse(airplane.m_20096_());
        Mob inside = world.zombie(60.0D, 64.0D, 60.0D);
        // A zombie placed at the centre is inside the area and becomes the mission target; the
        // next 200 ticks give the cannon time to fire at it.
        assertSame(inside, AttackMissionManager.findMissionTarget(pilot, airplane));
        world.tick(200);
        assertTrue(cannon.getShots() > 0);

        world.level.setBlock(new BlockPos(60, 65, 60));
        // A block just above the zombie at (60, 65, 60) makes the target disappear while the
        // mission itself stays, matching the test's claim that the pilot fights only what it sees.
        assertNull(AttackMissionManager.findMissionTarget(pilot, airplane));
        assertTrue(AttackMissionManager.hasMission(pilot));
        // The test has already run 400 + 200 = 600 ticks, so this brings the total to 6001, one
        // past 6000, and by then the mission must be gone.
        world.tick(6000 - 600 + 1);
        assertFalse(AttackMissionManager.hasMission(pilot));
    }

    @Test
    void refusesWhatItCannotDo() throws Exception {
        CommandSourceStack console = new CommandSourceStack();
        for (String command : new String[]{"iac select ac", "iac select group", "iac mark 0 64 0 16", "iac commence attack"}) {
            // A source with no player behind it must get 0 from every command, not an exception.
            assertEquals(0, world.server.dispatcher.execute(command, console), command);
        }
        world.player.m_146922_(180.0F);
        // No aircraft exist yet, so both select forms fail with the look-at message.
        assertEquals(0, world.run("iac select ac"));
        assertEquals("Error: Look at an aircraft piloted by one of your recruits first.", world.lastMessage());
        assertEquals(0, world.run("iac select group"));
        assertEquals("Error: Look at an aircraft piloted by one of your recruits first.", world.lastMessage());
        // Each missing step gets its own message: marking asks for a selection, and attacking
        // reports that there is none.
        assertEquals(0, world.run("iac mark 0 64 0 16"));
        assertEquals("Error: Select an aircraft or group first with /iac select ac|group.", world.lastMessage());
        assertEquals(0, world.run("iac commence attack"));
        assertEquals("Error: No aircraft selection. Use /iac select ac|group first.", world.lastMessage());
        // A bare mark returns 0 with a usage line, but a radius under the minimum of 8 is rejected
        // while the argument is parsed and throws instead.
        assertEquals(0, world.run("iac mark"));
        assertEquals("Error: Usage: /iac mark <x> <y> <z> <radius>", world.lastMessage());
        assertEquals("Double must not be less than 8.0, found 4.0",
                assertThrows(CommandSyntaxException.class, () -> world.run("iac mark 0 64 0 4")).getMessage());

        world.player.m_146922_(0.0F);
        AbstractRecruitEntity pilot = TestWorld.pilot(world.piloted(new AirplaneEntity(world.level), 0.0D, 64.0D, 10.0D));
        world.run("iac select ac");
        // A selection without a marked area fails at the next precondition.
        assertEquals(0, world.run("iac commence attack"));
        assertEquals("Error: No strike area marked. Use /iac mark <x> <y> <z> <radius>.", world.lastMessage());
        world.run("iac mark 0 64 0 16");
        // The selection still holds the discarded pilot's UUID, so the attack finds no selected
        // pilot loaded or mounted and returns 0.
        pilot.discard();
        assertEquals(0, world.run("iac commence attack"));
        assertEquals("Error: No selected aircraft pilots are currently loaded/mounted.", world.lastMessage());
    }
}
