/*
 * Declares the mod's Forge configuration. A static initializer registers each setting with one
 * shared builder, giving it a key, a comment and a default, plus lower and upper bounds for
 * numeric settings. It then builds the finished spec. The public handles are read for their
 * current values, while SPEC is the object that describes the whole file.
 */
package com.welrelix.immersiveaircraftscompat;

import net.minecraftforge.common.ForgeConfigSpec;

public final class CompatConfig {

    /**
     * Used only inside the static block. It collects definitions in call order, which is also the
     * order the keys appear in the generated file.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    /**
     * Every handle below is final, so the static block must assign each one exactly once before
     * SPEC is built.
     */
    public static final ForgeConfigSpec.BooleanValue AUTO_PILOT_MOUNTED_RECRUITS;
    public static final ForgeConfigSpec.DoubleValue BASE_ALTITUDE_ABOVE_GROUND;
    public static final ForgeConfigSpec.DoubleValue TARGET_ALTITUDE_OFFSET;
    public static final ForgeConfigSpec.DoubleValue DISTANCE_ALTITUDE_FACTOR;
    public static final ForgeConfigSpec.DoubleValue MAX_DISTANCE_ALTITUDE_BONUS;
    public static final ForgeConfigSpec.DoubleValue FIRE_RANGE;
    /**
     * Compared against a forward dot product. For unit vectors the default 0.70 allows about 45.6
     * degrees either side of straight ahead. A value of 1.0 demands dead-on aim, and -1.0 accepts
     * any direction.
     */
    public static final ForgeConfigSpec.DoubleValue FIRE_ANGLE_DOT;
    /**
     * Minecraft runs 20 ticks per second, so the default of 18 is 0.9 seconds and the upper bound
     * of 200 is 10 seconds.
     */
    public static final ForgeConfigSpec.IntValue WEAPON_COOLDOWN_TICKS;
    /**
     * The default of 45 ticks is 2.25 seconds.
     */
    public static final ForgeConfigSpec.IntValue BREAK_OFF_TICKS;
    public static final ForgeConfigSpec.DoubleValue ROTOR_COMBAT_MIN_ALTITUDE_ABOVE_GROUND;
    public static final ForgeConfigSpec.DoubleValue AIRPLANE_COMBAT_MIN_ALTITUDE_ABOVE_GROUND;
    /**
     * An integer absolute world height, unlike the other altitude settings, which are measured
     * above the ground.
     */
    public static final ForgeConfigSpec.IntValue AIRPLANE_MAX_Y;
    public static final ForgeConfigSpec.DoubleValue BOMB_COMBAT_MIN_ALTITUDE_ABOVE_GROUND;
    public static final ForgeConfigSpec.DoubleValue BOMB_MIN_DROP_ALTITUDE_ABOVE_GROUND;
    public static final ForgeConfigSpec.DoubleValue BOMB_MIN_TARGET_DISTANCE;
    public static final ForgeConfigSpec.DoubleValue BOMB_MIN_VERTICAL_SEPARATION;
    public static final ForgeConfigSpec.DoubleValue OBSTACLE_LOOKAHEAD;
    public static final ForgeConfigSpec.DoubleValue OBSTACLE_CLIMB_AMOUNT;
    public static final ForgeConfigSpec.DoubleValue OBSTACLE_SIDESTEP;
    /**
     * The default of 200 ticks is 10 seconds, and the allowed range spans 1 to 60 seconds.
     */
    public static final ForgeConfigSpec.IntValue LAND_AFTER_IDLE_TICKS;
    public static final ForgeConfigSpec.DoubleValue LANDING_ALTITUDE_ABOVE_GROUND;
    public static final ForgeConfigSpec SPEC;

    static {
        // A boolean setting takes only a key and a default, so it has no range.
        AUTO_PILOT_MOUNTED_RECRUITS = BUILDER
                .comment("If true, any recruit mounted on Immersive Aircraft can pilot it.")
                .define("autoPilotMountedRecruits", true);

        // The arguments to defineInRange are key, default, minimum and maximum. The D suffixes
        // keep all four as doubles so the double overload is chosen.
        BASE_ALTITUDE_ABOVE_GROUND = BUILDER
                .comment("Base desired altitude above terrain.")
                .defineInRange("baseAltitudeAboveGround", 17.0D, 4.0D, 64.0D);

        TARGET_ALTITUDE_OFFSET = BUILDER
                .comment("Extra altitude when attacking a target.")
                .defineInRange("targetAltitudeOffset", 8.0D, 0.0D, 64.0D);

        DISTANCE_ALTITUDE_FACTOR = BUILDER
                .comment("Altitude gain from target distance.")
                .defineInRange("distanceAltitudeFactor", 0.08D, 0.0D, 1.0D);

        MAX_DISTANCE_ALTITUDE_BONUS = BUILDER
                .comment("Max altitude bonus from target distance.")
                .defineInRange("maxDistanceAltitudeBonus", 10.0D, 0.0D, 64.0D);

        FIRE_RANGE = BUILDER
                .comment("Max weapon fire range.")
                .defineInRange("fireRange", 52.0D, 8.0D, 192.0D);

        FIRE_ANGLE_DOT = BUILDER
                .comment("Minimum forward dot product to fire weapons.")
                .defineInRange("fireAngleDot", 0.70D, -1.0D, 1.0D);

        WEAPON_COOLDOWN_TICKS = BUILDER
                .comment("Ticks between weapon fire attempts.")
                .defineInRange("weaponCooldownTicks", 18, 1, 200);

        BREAK_OFF_TICKS = BUILDER
                .comment("How long pilots stay in break-off after a firing run.")
                .defineInRange("breakOffTicks", 45, 10, 200);

        ROTOR_COMBAT_MIN_ALTITUDE_ABOVE_GROUND = BUILDER
                .comment("Minimum altitude above ground while rotorcraft are in combat.")
                .defineInRange("rotorCombatMinAltitudeAboveGround", 12.0D, 4.0D, 64.0D);

        AIRPLANE_COMBAT_MIN_ALTITUDE_ABOVE_GROUND = BUILDER
                .comment("Minimum altitude above ground while airplanes are in combat.")
                .defineInRange("airplaneCombatMinAltitudeAboveGround", 20.0D, 6.0D, 96.0D);

        AIRPLANE_MAX_Y = BUILDER
                .comment("Absolute world Y ceiling for recruit-piloted airplanes.")
                .defineInRange("airplaneMaxY", 200, -64, 2048);

        BOMB_COMBAT_MIN_ALTITUDE_ABOVE_GROUND = BUILDER
                .comment("Minimum altitude above ground while bomb-bay weapons are equipped.")
                .defineInRange("bombCombatMinAltitudeAboveGround", 28.0D, 8.0D, 128.0D);

        // This bound and the next two are separate thresholds from the bomb combat altitude above.
        // They can be tuned independently, and none is derived from another.
        BOMB_MIN_DROP_ALTITUDE_ABOVE_GROUND = BUILDER
                .comment("Minimum aircraft altitude above local ground required before bomb release.")
                .defineInRange("bombMinDropAltitudeAboveGround", 22.0D, 6.0D, 128.0D);

        BOMB_MIN_TARGET_DISTANCE = BUILDER
                .comment("Minimum horizontal distance to target required before bomb release.")
                .defineInRange("bombMinTargetDistance", 18.0D, 4.0D, 128.0D);

        BOMB_MIN_VERTICAL_SEPARATION = BUILDER
                .comment("Minimum vertical separation above target required before bomb release.")
                .defineInRange("bombMinVerticalSeparation", 8.0D, 0.0D, 64.0D);

        OBSTACLE_LOOKAHEAD = BUILDER
                .comment("Forward obstacle detection distance.")
                .defineInRange("obstacleLookahead", 16.0D, 4.0D, 48.0D);

        OBSTACLE_CLIMB_AMOUNT = BUILDER
                .comment("How much altitude is added when avoiding an obstacle.")
                .defineInRange("obstacleClimbAmount", 9.0D, 2.0D, 24.0D);

        OBSTACLE_SIDESTEP = BUILDER
                .comment("Side-step distance used when going around obstacles.")
                .defineInRange("obstacleSidestep", 10.0D, 2.0D, 24.0D);

        LAND_AFTER_IDLE_TICKS = BUILDER
                .comment("How many idle ticks before pilots descend and land.")
                .defineInRange("landAfterIdleTicks", 200, 20, 1200);

        LANDING_ALTITUDE_ABOVE_GROUND = BUILDER
                .comment("Landing hover height above terrain.")
                .defineInRange("landingAltitudeAboveGround", 2.0D, 0.5D, 12.0D);

        // This must run after every define call. A setting defined after this line would not be
        // part of SPEC.
        SPEC = BUILDER.build();
    }

    /**
     * The class is a static holder only, and the private constructor blocks instances.
     */
    private CompatConfig() {
    }
}
