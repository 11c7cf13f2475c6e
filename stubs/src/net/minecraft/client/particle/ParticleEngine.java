// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.particle;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.block.state.BlockState;

public class ParticleEngine {
    public void add(Particle particle) {
    }

    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed,
                                   double zSpeed) {
        return null;
    }

    public void destroy(BlockPos pos, BlockState state) {
    }
}
