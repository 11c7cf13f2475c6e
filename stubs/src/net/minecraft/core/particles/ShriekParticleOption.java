// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.core.particles;

public class ShriekParticleOption implements ParticleOptions {
    private final int delay;

    public ShriekParticleOption(int delay) {
        this.delay = delay;
    }

    public int getDelay() { return delay; }

    @Override
    public ParticleType<?> getType() { return ParticleTypes.SHRIEK; }
}
