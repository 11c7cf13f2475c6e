// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.core.particles;

import net.minecraft.world.level.gameevent.EntityPositionSource;

public class VibrationParticleOption implements ParticleOptions {
    private final EntityPositionSource destination;
    private final int arrivalInTicks;

    public VibrationParticleOption(EntityPositionSource destination, int arrivalInTicks) {
        this.destination = destination;
        this.arrivalInTicks = arrivalInTicks;
    }

    public EntityPositionSource getDestination() { return destination; }

    public int getArrivalInTicks() { return arrivalInTicks; }

    @Override
    public ParticleType<?> getType() { return ParticleTypes.VIBRATION; }
}
