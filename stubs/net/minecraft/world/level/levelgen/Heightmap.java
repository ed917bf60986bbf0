// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: the kinds of column height.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {
    }

    public enum Types {
        MOTION_BLOCKING_NO_LEAVES
    }
}
