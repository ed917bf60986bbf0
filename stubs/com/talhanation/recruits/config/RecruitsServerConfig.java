// Replacement for the Recruits mod's com.talhanation.recruits.config.RecruitsServerConfig: the entities recruits may mount.
package com.talhanation.recruits.config;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public final class RecruitsServerConfig {
    private static final List<String> DEFAULT_MOUNTS = List.of("minecraft:horse", "minecraft:boat");

    public static final ForgeConfigSpec.ConfigValue<List<String>> MountWhiteList = new ForgeConfigSpec.Builder()
            .comment("Entities that recruits may mount.")
            .define("MountWhiteList", DEFAULT_MOUNTS);

    // What Recruits reads when a recruit looks for a mount
    public static List<String> MOUNTS = new ArrayList<>(DEFAULT_MOUNTS);

    private RecruitsServerConfig() {
    }
}
