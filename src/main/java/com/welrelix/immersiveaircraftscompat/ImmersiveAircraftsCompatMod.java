/*
 * Forge loads this as the mod's entry point under MODID. Its constructor registers
 * CompatConfig.SPEC as a common config, and LOGGER is a shared static logger.
 */
package com.welrelix.immersiveaircraftscompat;

import com.mojang.logging.LogUtils;

import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

import org.slf4j.Logger;

@Mod(ImmersiveAircraftsCompatMod.MODID)
public class ImmersiveAircraftsCompatMod {
    public static final String MODID = "immersiveaircraftscompat";

    public static final Logger LOGGER = LogUtils.getLogger();

    public ImmersiveAircraftsCompatMod() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, CompatConfig.SPEC);
    }
}
