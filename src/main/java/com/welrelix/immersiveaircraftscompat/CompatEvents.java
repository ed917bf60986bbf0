/*
 * Connects Recruits with Immersive Aircraft through Forge server events. On server start, the
 * aircraft entity ids are merged into the Recruits mount whitelist. Promotion to profession 5 is
 * cancelled and replaced by a pilot tag in the recruit's persistent data. Each tick, a recruit
 * riding a VehicleEntity that it controls, or that has no controller, is handed to PilotController
 * when auto-pilot is configured or the tag is set. Death and leaving the level clear that
 * recruit's pilot and attack-mission state.
 */
package com.welrelix.immersiveaircraftscompat;

import com.talhanation.recruits.RecruitEvent;
import com.talhanation.recruits.config.RecruitsServerConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import immersive_aircraft.entity.VehicleEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = ImmersiveAircraftsCompatMod.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CompatEvents {
    public static final String PILOT_TAG = "iaccompat_is_pilot";
    /**
     * Each id is appended only when absent, in this order.
     */
    private static final List<String> AIRCRAFT_MOUNT_IDS = List.of(
            "immersive_aircraft:airship",
            "immersive_aircraft:biplane",
            "immersive_aircraft:cargo_airship",
            "immersive_aircraft:gyrodyne",
            "immersive_aircraft:quadrocopter",
            "immersive_aircraft:warship",
            "immersive_aircraft:bamboo_hopper"
    );

    private CompatEvents() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        addAircraftToRecruitMountWhitelist();
    }

    @SubscribeEvent
    public static void onRecruitPromoted(RecruitEvent.Promoted event) {
        // Any other profession passes through to Recruits untouched.
        if (event.getNewProfession() != 5) {
            return;
        }

        AbstractRecruitEntity recruit = event.getRecruit();
        recruit.getPersistentData().m_128379_(PILOT_TAG, true);
        // Cancelling the event stops Recruits' own promotion handling, so the persistent tag is
        // the only record of the pilot role.
        event.setCanceled(true);
        // The promoting player can be null, so the message is sent only when one is present.
        if (event.getPromotingPlayer() != null) {
            event.getPromotingPlayer().m_213846_(Component.m_237113_("Recruit promoted to Pilot role for Immersive Aircraft."));
        }
    }

    @SubscribeEvent
    public static void onRecruitTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) {
            return;
        }
        if (recruit.m_9236_().m_5776_()) {
            return;
        }

        // Dismounting or riding a non-aircraft mount clears the pilot state, so a later flight
        // starts fresh.
        Entity vehicleEntity = recruit.m_20202_();
        if (!(vehicleEntity instanceof VehicleEntity vehicle)) {
            PilotController.clear(recruit.m_20148_());
            return;
        }

        Entity controller = vehicle.m_6688_();
        // Another controlling entity takes precedence; a null controller still lets the recruit
        // fly.
        if (controller != null && controller != recruit) {
            return;
        }

        // Either the config flag or the tag set on promotion is enough to fly.
        if (!CompatConfig.AUTO_PILOT_MOUNTED_RECRUITS.get() && !recruit.getPersistentData().m_128471_(PILOT_TAG)) {
            return;
        }

        PilotController.tick(recruit, vehicle);
    }

    @SubscribeEvent
    public static void onRecruitDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof AbstractRecruitEntity recruit) {
            PilotController.clear(recruit.m_20148_());
            AttackMissionManager.clearMission(recruit.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof AbstractRecruitEntity recruit) {
            PilotController.clear(recruit.m_20148_());
            AttackMissionManager.clearMission(recruit.m_20148_());
        }
    }

    private static void addAircraftToRecruitMountWhitelist() {
        // Copied so entries can be added without touching the config's own list.
        List<String> current = new ArrayList<>(RecruitsServerConfig.MountWhiteList.get());
        boolean changed = false;

        for (String aircraftId : AIRCRAFT_MOUNT_IDS) {
            if (!current.contains(aircraftId)) {
                current.add(aircraftId);
                changed = true;
            }
        }

        // When every id is already present, the config is left unwritten.
        if (!changed) {
            return;
        }

        RecruitsServerConfig.MountWhiteList.set(current);
        // MOUNTS gets its own copy alongside the stored config value.
        RecruitsServerConfig.MOUNTS = new ArrayList<>(current);
        ImmersiveAircraftsCompatMod.LOGGER.info("Added Immersive Aircraft entities to Recruits mount whitelist.");
    }
}
