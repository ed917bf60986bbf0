/*
 * Wraps one ExampleServer start so tests reach its level, player and dispatcher through short
 * helpers. piloted and zombie add entities, run sends a command as the player, lastMessage reads
 * the newest reply, and tick advances only this level.
 */
package com.welrelix.immersiveaircraftscompat;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import example.ExampleServer;

import immersive_aircraft.entity.EngineVehicle;
import immersive_aircraft.entity.weapon.Weapon;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

// A server started as the example starts it, with helpers to put aircraft, pilots and targets in its world
final class TestWorld {
    final ExampleServer server;
    final ServerLevel level;
    final ServerPlayer player;

    TestWorld() throws Exception {
        server = ExampleServer.start();
        level = server.level;
        player = server.player;
    }

    <T extends EngineVehicle> T piloted(T aircraft, double x, double y, double z, Weapon... weapons) {
        // The varargs become an immutable list; passing no weapons gives an empty list.
        return ExampleServer.piloted(aircraft, player, new Vec3(x, y, z), List.of(weapons));
    }

    static AbstractRecruitEntity pilot(EngineVehicle aircraft) {
        // Takes the last entry of m_20197_ as the pilot, so when a player also rides, the recruit
        // must have boarded after the player.
        return (AbstractRecruitEntity) aircraft.m_20197_().get(aircraft.m_20197_().size() - 1);
    }

    Mob zombie(double x, double y, double z) {
        // A plain anonymous Mob, not a real zombie, is added to the level as a target.
        Mob zombie = new Mob(level, 0.6F, 1.95F) {
        };
        zombie.setPos(x, y, z);
        level.addFreshEntity(zombie);
        return zombie;
    }

    int run(String command) throws CommandSyntaxException {
        return server.dispatcher.execute(command, new CommandSourceStack(player));
    }

    String lastMessage() {
        // Only the newest chat line is read, so tests check a reply right after the command that
        // produced it.
        return player.getMessages().get(player.getMessages().size() - 1).getString();
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            level.tick();
        }
    }
}
