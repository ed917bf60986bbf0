/*
 * Checks how the mod hooks into Forge and the Recruits mod: config registration and defaults, the
 * aircraft added to the recruits' mount whitelist, the handling of the Promoted event, and the
 * cleanup of per-pilot state when a pilot dies or leaves. Each test first starts a TestWorld.
 * Events are posted on MinecraftForge.EVENT_BUS, and the results are read back from config values,
 * persistent data, chat, PilotController's private map and AttackMissionManager.
 */
package com.welrelix.immersiveaircraftscompat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talhanation.recruits.RecruitEvent;
import com.talhanation.recruits.config.RecruitsServerConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import immersive_aircraft.entity.QuadrocopterEntity;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

import org.junit.jupiter.api.Test;

class ModLifecycleTest {
    /**
     * Registry names that must each appear exactly once in the whitelist after the server has
     * started.
     */
    private static final List<String> AIRCRAFT = List.of("immersive_aircraft:airship", "immersive_aircraft:biplane",
            "immersive_aircraft:cargo_airship", "immersive_aircraft:gyrodyne", "immersive_aircraft:quadrocopter",
            "immersive_aircraft:warship", "immersive_aircraft:bamboo_hopper");

    @Test
    void configIsRegisteredAsCommonWithItsDefaults() throws Exception {
        // Started only for its effect on the mod loading context; the world itself is unused.
        new TestWorld();
        assertSame(CompatConfig.SPEC, ModLoadingContext.get().getConfigs().get(ModConfig.Type.COMMON));
        Map<String, ?> values = CompatConfig.SPEC.getValues();
        // The spec must hold 21 values, so adding or removing a config entry changes this count.
        assertEquals(21, values.size());
        assertEquals(true, CompatConfig.AUTO_PILOT_MOUNTED_RECRUITS.get());
        assertEquals(52.0D, CompatConfig.FIRE_RANGE.get());
        assertEquals(200, CompatConfig.LAND_AFTER_IDLE_TICKS.get());
    }

    @Test
    void serverStartAddsEachAircraftToTheMountWhitelistOnce() throws Exception {
        // Two starts run the whitelist step twice, yet each aircraft must appear once, so repeated
        // starts must not add duplicates.
        new TestWorld();
        new TestWorld();
        List<String> whitelist = RecruitsServerConfig.MountWhiteList.get();
        for (String aircraft : AIRCRAFT) {
            assertEquals(1, Collections.frequency(whitelist, aircraft), aircraft);
        }
        assertTrue(whitelist.contains("minecraft:horse"));
        // Entries that were already there, such as the horse, are kept, and the live MOUNTS list
        // must equal the config list.
        assertEquals(whitelist, RecruitsServerConfig.MOUNTS);
    }

    @Test
    void promotionToProfessionFiveMakesAPilotInstead() throws Exception {
        TestWorld world = new TestWorld();
        AbstractRecruitEntity recruit = TestWorld.pilot(world.piloted(new QuadrocopterEntity(world.level), 0.0D, 64.0D, 5.0D));

        // Profession 2 is left alone: post returns false because the event was not canceled, no
        // pilot tag is set and no message is sent.
        assertFalse(MinecraftForge.EVENT_BUS.post(new RecruitEvent.Promoted(recruit, 2, world.player)));
        assertFalse(recruit.getPersistentData().m_128471_(CompatEvents.PILOT_TAG));
        assertTrue(world.player.getMessages().isEmpty());

        // Profession 5 cancels the event, so post returns true, and the recruit gets PILOT_TAG
        // instead of the normal promotion.
        assertTrue(MinecraftForge.EVENT_BUS.post(new RecruitEvent.Promoted(recruit, 5, world.player)));
        assertTrue(recruit.getPersistentData().m_128471_(CompatEvents.PILOT_TAG));
        assertEquals("Recruit promoted to Pilot role for Immersive Aircraft.", world.lastMessage());
    }

    @Test
    void deathAndLeavingForgetThePilotAndItsMission() throws Exception {
        TestWorld world = new TestWorld();
        QuadrocopterEntity dying = world.piloted(new QuadrocopterEntity(world.level), 0.0D, 64.0D, 5.0D);
        QuadrocopterEntity leaving = world.piloted(new QuadrocopterEntity(world.level), 3.0D, 64.0D, 5.0D);
        List<AbstractRecruitEntity> pilots = List.of(TestWorld.pilot(dying), TestWorld.pilot(leaving));
        // Both pilots get one mission at (0, 64, 60) with radius 16. The tick that follows lets
        // PilotController create a memory entry for each pilot.
        AttackMissionManager.assignMission(pilots, new Vec3(0.0D, 64.0D, 60.0D), 16.0D, 0L, 6000L);
        world.tick(1);
        // MEMORIES is a private static field read through reflection; the containsKey checks show
        // that it is keyed by pilot UUID.
        Field memoriesField = PilotController.class.getDeclaredField("MEMORIES");
        memoriesField.setAccessible(true);
        Map<?, ?> memories = (Map<?, ?>) memoriesField.get(null);
        for (AbstractRecruitEntity pilot : pilots) {
            assertTrue(memories.containsKey(pilot.m_20148_()));
            assertTrue(AttackMissionManager.hasMission(pilot));
        }

        // One pilot dies through a LivingDeathEvent and the other is discarded; both paths must
        // clear the memory entry and the mission.
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(pilots.get(0)));
        pilots.get(1).discard();

        for (AbstractRecruitEntity pilot : pilots) {
            assertFalse(memories.containsKey(pilot.m_20148_()));
            assertFalse(AttackMissionManager.hasMission(pilot));
        }
    }
}
