// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers; behaves for real (a seeded java.util.Random underneath). */
public interface RandomSource {
    /**
     * Unlike the game's interface, this one has no fork or triangle methods, and every call goes
     * straight to a java.util.Random.
     */
    static RandomSource create() {
        return new JavaRandomSource(new Random());
    }

    static RandomSource create(long seed) {
        return new JavaRandomSource(new Random(seed));
    }

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();
}

final class JavaRandomSource implements RandomSource {
    private final Random random;

    JavaRandomSource(Random random) {
        this.random = random;
    }

    @Override
    public void setSeed(long seed) { random.setSeed(seed); }

    @Override
    public int nextInt() { return random.nextInt(); }

    @Override
    public int nextInt(int bound) { return random.nextInt(bound); }

    @Override
    public long nextLong() { return random.nextLong(); }

    @Override
    public boolean nextBoolean() { return random.nextBoolean(); }

    @Override
    public float nextFloat() { return random.nextFloat(); }

    @Override
    public double nextDouble() { return random.nextDouble(); }

    @Override
    public double nextGaussian() { return random.nextGaussian(); }
}
