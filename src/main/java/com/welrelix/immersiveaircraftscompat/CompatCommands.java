/*
 * Registers the /iac command tree and turns player input into aircraft orders for recruits. The
 * expected order is select, then mark, then commence. selectGroup and selectAircraft store recruit
 * UUIDs in the player's IacSelectionManager context, and markAreaAtCoordinates adds a strike
 * center and radius to that same context. commenceAttack resolves the selection to recruits that
 * are loaded and mounted and hands them to AttackMissionManager, while the takeoff subcommands
 * only read or set a flag through TakeoffControl. Each handler returns a count, with zero meaning
 * refusal, and Brigadier reports it as the command result.
 */
package com.welrelix.immersiveaircraftscompat;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import immersive_aircraft.entity.VehicleEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge registers the static handler below on the game event bus, so no instance is needed.
 */
@Mod.EventBusSubscriber(modid = ImmersiveAircraftsCompatMod.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CompatCommands {

    private static final double SELECT_RANGE = 128.0;
    /**
     * 20 ticks per second times 300, giving 6000 ticks or five minutes of game time.
     */
    private static final long MISSION_DURATION_TICKS = 20L * 300L;

    private CompatCommands() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only the takeoff branch requires permission level 2; select, mark and commence are open
        // to any source, though their handlers refuse non-players. Brigadier enforces the argument
        // bounds before markAreaAtCoordinates runs, so the radius there is always between 8 and
        // 256. A bare /iac mark reaches the usage message on the mark node.
        dispatcher.register(Commands.m_82127_("iac")
                .then(Commands.m_82127_("takeoff")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> sendTakeoffStatus(context.getSource()))
                        .then(Commands.m_82127_("on")
                                .executes(context -> setTakeoff(context.getSource(), true)))
                        .then(Commands.m_82127_("off")
                                .executes(context -> setTakeoff(context.getSource(), false))))
                .then(Commands.m_82127_("select")
                        .then(Commands.m_82127_("group")
                                .executes(context -> selectGroup(context.getSource())))
                        .then(Commands.m_82127_("ac")
                                .executes(context -> selectAircraft(context.getSource()))))
                .then(Commands.m_82127_("mark")
                        .then(Commands.m_82129_("x", DoubleArgumentType.doubleArg(-30_000_000.0, 30_000_000.0))
                                .then(Commands.m_82129_("y", DoubleArgumentType.doubleArg(-128.0, 2048.0))
                                        .then(Commands.m_82129_("z", DoubleArgumentType.doubleArg(-30_000_000.0, 30_000_000.0))
                                                .then(Commands.m_82129_("radius", DoubleArgumentType.doubleArg(8.0, 256.0))
                                                        .executes(context -> markAreaAtCoordinates(
                                                                context.getSource(),
                                                                DoubleArgumentType.getDouble(context, "x"),
                                                                DoubleArgumentType.getDouble(context, "y"),
                                                                DoubleArgumentType.getDouble(context, "z"),
                                                                DoubleArgumentType.getDouble(context, "radius")))))))
                        .executes(context -> sendMarkUsage(context.getSource())))
                .then(Commands.m_82127_("commence")
                        .then(Commands.m_82127_("attack")
                                .executes(context -> commenceAttack(context.getSource())))));
    }

    private static int setTakeoff(CommandSourceStack source, boolean enabled) {
        TakeoffControl.setRecruitsPlaneTakeoffEnabled(enabled);
        // Passing true lets the change be relayed to other operators and logged, unlike the status
        // query below.
        source.m_288197_(
                () -> Component.m_237113_("Immersive Aircraft Compat: recruit plane takeoff is now " + (enabled ? "ON" : "OFF") + "."),
                true
        );
        return 1;
    }

    private static int sendTakeoffStatus(CommandSourceStack source) {
        boolean enabled = TakeoffControl.isRecruitsPlaneTakeoffEnabled();
        source.m_288197_(
                () -> Component.m_237113_("Immersive Aircraft Compat: recruit plane takeoff is currently " + (enabled ? "ON" : "OFF") + "."),
                false
        );
        return 1;
    }

    /**
     * Selects every mounted pilot with the same owner and, if the looked-at pilot has a group, the
     * same group. A pilot without a group selects all of the owner's mounted recruits found. The
     * box inflated by 2048 limits the search to loaded entities near the player.
     */
    private static int selectGroup(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        // Console and command-block sources have no player and are refused, because selections are
        // stored per player UUID.
        if (player == null) {
            source.m_81352_(Component.m_237113_("Only players can use this command."));
            return 0;
        }
        AbstractRecruitEntity pilot = findLookedPilot(player);
        // findLookedPilot does not check ownership, so it is tested here; a pilot owned by someone
        // else gets the same message as no pilot.
        if (pilot == null || !player.m_20148_().equals(pilot.getOwnerUUID())) {
            source.m_81352_(Component.m_237113_("Look at an aircraft piloted by one of your recruits first."));
            return 0;
        }

        UUID owner = pilot.getOwnerUUID();
        UUID group = pilot.getGroupUUID().orElse(null);
        List<AbstractRecruitEntity> allPilots = player.m_284548_().m_6443_(
                AbstractRecruitEntity.class,
                player.m_20191_().m_82400_(2048.0),
                rider -> rider.m_20202_() instanceof VehicleEntity
        );
        Set<UUID> selected = new HashSet<>();
        for (AbstractRecruitEntity recruit : allPilots) {
            if (!owner.equals(recruit.getOwnerUUID())) {
                continue;
            }
            UUID recruitGroup = recruit.getGroupUUID().orElse(null);
            if (group != null && !group.equals(recruitGroup)) {
                continue;
            }
            selected.add(recruit.m_20148_());
        }
        // Keeps the looked-at pilot selected if no recruit in the box matched, so the stored set
        // is never empty.
        if (selected.isEmpty()) {
            selected.add(pilot.m_20148_());
        }
        // Stores the set in the player's context, creating the context if needed, for mark and
        // commence to read.
        IacSelectionManager.getOrCreate(player.m_20148_()).setSelectedRecruitIds(selected);
        source.m_288197_(() -> Component.m_237113_("Selected aircraft group pilots: " + selected.size()), false);
        return selected.size();
    }

    private static int selectAircraft(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237113_("Only players can use this command."));
            return 0;
        }
        AbstractRecruitEntity pilot = findLookedPilot(player);
        if (pilot == null || !player.m_20148_().equals(pilot.getOwnerUUID())) {
            source.m_81352_(Component.m_237113_("Look at an aircraft piloted by one of your recruits first."));
            return 0;
        }

        Set<UUID> selected = new HashSet<>();
        selected.add(pilot.m_20148_());
        IacSelectionManager.getOrCreate(player.m_20148_()).setSelectedRecruitIds(selected);
        source.m_288197_(() -> Component.m_237113_("Selected single aircraft pilot."), false);
        return 1;
    }

    /**
     * Needs a prior selection but stores only the center and radius; no mission starts until
     * commence attack.
     */
    private static int markAreaAtCoordinates(CommandSourceStack source, double x, double y, double z, double radius) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237113_("Only players can use this command."));
            return 0;
        }
        IacSelectionManager.SelectionContext context = IacSelectionManager.get(player.m_20148_());
        // The context is null for a player who never selected, and an empty set is refused the
        // same way.
        if (context == null || context.getSelectedRecruitIds().isEmpty()) {
            source.m_81352_(Component.m_237113_("Select an aircraft or group first with /iac select ac|group."));
            return 0;
        }
        Vec3 center = new Vec3(x, y, z);
        context.setMarkedArea(center, radius);
        source.m_288197_(() -> Component.m_237113_(String.format(
                "Marked strike area at %.1f %.1f %.1f (radius %.1f).",
                center.f_82479_, center.f_82480_, center.f_82481_, radius
        )), false);
        return 1;
    }

    private static int sendMarkUsage(CommandSourceStack source) {
        source.m_81352_(Component.m_237113_("Usage: /iac mark <x> <y> <z> <radius>"));
        return 0;
    }

    /**
     * Requires both a selection and a marked area. The selected UUIDs are resolved to live
     * recruits inside a box inflated by 4096 that still ride a VehicleEntity, so a dismounted or
     * unloaded pilot is silently dropped. All found recruits share one mission built from the
     * marked center and radius, starting at the current game time and lasting
     * MISSION_DURATION_TICKS.
     */
    private static int commenceAttack(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237113_("Only players can use this command."));
            return 0;
        }
        IacSelectionManager.SelectionContext context = IacSelectionManager.get(player.m_20148_());
        if (context == null || context.getSelectedRecruitIds().isEmpty()) {
            source.m_81352_(Component.m_237113_("No aircraft selection. Use /iac select ac|group first."));
            return 0;
        }
        if (context.getMarkedCenter() == null) {
            source.m_81352_(Component.m_237113_("No strike area marked. Use /iac mark <x> <y> <z> <radius>."));
            return 0;
        }

        List<AbstractRecruitEntity> recruits = player.m_284548_().m_6443_(
                AbstractRecruitEntity.class,
                player.m_20191_().m_82400_(4096.0),
                recruit -> context.getSelectedRecruitIds().contains(recruit.m_20148_())
                        && recruit.m_20202_() instanceof VehicleEntity
        );
        if (recruits.isEmpty()) {
            source.m_81352_(Component.m_237113_("No selected aircraft pilots are currently loaded/mounted."));
            return 0;
        }
        AttackMissionManager.assignMission(
                recruits,
                context.getMarkedCenter(),
                context.getMarkedRadius(),
                player.m_284548_().m_46467_(),
                MISSION_DURATION_TICKS
        );
        source.m_288197_(() -> Component.m_237113_("Commence attack: " + recruits.size() + " aircraft heading to target area."), true);
        // The result is how many pilots got the mission, for example 3 when two of 5 selected
        // pilots are unloaded.
        return recruits.size();
    }

    // Ray-casts along the player's view to find a recruit piloting an aircraft
    private static AbstractRecruitEntity findLookedPilot(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        Vec3 end = eye.m_82549_(look.m_82490_(SELECT_RANGE));
        // The player box is stretched 128 blocks along the look vector and grown by 2 to bound the
        // entity query. Each candidate's own box, grown by 0.3, is then clipped against the
        // eye-to-end segment, and the nearest hit by squared distance wins.
        AABB search = player.m_20191_().m_82369_(look.m_82490_(SELECT_RANGE)).m_82400_(2.0);

        Entity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity entity : player.m_284548_().m_6249_(
                player,
                search,
                e -> e instanceof VehicleEntity || e instanceof AbstractRecruitEntity
        )) {
            Optional<Vec3> clip = entity.m_20191_().m_82400_(0.3).m_82371_(eye, end);
            if (clip.isEmpty()) {
                continue;
            }
            double distance = eye.m_82557_(clip.get());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = entity;
            }
        }
        if (best == null) {
            return null;
        }
        // If the nearest hit is a recruit on foot, the result is null even when an aircraft lies
        // behind it.
        if (best instanceof AbstractRecruitEntity recruit) {
            if (recruit.m_20202_() instanceof VehicleEntity) {
                return recruit;
            }
            return null;
        }
        if (best instanceof VehicleEntity vehicle) {
            // The controlling passenger takes priority; otherwise the first recruit among the
            // passengers is used, even if it is not controlling.
            Entity controller = vehicle.m_6688_();
            if (controller instanceof AbstractRecruitEntity controllerPilot) {
                return controllerPilot;
            }
            for (Entity passenger : vehicle.m_20197_()) {
                if (passenger instanceof AbstractRecruitEntity passengerPilot) {
                    return passengerPilot;
                }
            }
        }
        // A vehicle with no recruit aboard also yields null.
        return null;
    }
}
