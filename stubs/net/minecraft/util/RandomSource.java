// Stand-in for Minecraft's net.minecraft.util.RandomSource: an entity's random numbers.
package net.minecraft.util;

import java.util.Random;

public class RandomSource {
    private final Random random;

    public RandomSource(long seed) {
        this.random = new Random(seed);
    }

    public boolean m_188499_() {
        return random.nextBoolean();
    }

    public int m_188503_(int bound) {
        return random.nextInt(bound);
    }

    public double m_188500_() {
        return random.nextDouble();
    }
}
