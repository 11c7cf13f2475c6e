// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.particle;

public interface ParticleRenderType {
    ParticleRenderType TERRAIN_SHEET = new ParticleRenderType() {};
    ParticleRenderType PARTICLE_SHEET_OPAQUE = new ParticleRenderType() {};
    ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = new ParticleRenderType() {};
}
