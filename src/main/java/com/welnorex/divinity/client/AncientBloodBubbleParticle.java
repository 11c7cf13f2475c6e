package com.welnorex.divinity.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * A bubble of Ancient Blood: it rises slowly from where it was sent, drifting and slowing, and
 * bursts after a short while. Tinted as the blood's drips.
 */
final class AncientBloodBubbleParticle extends TextureSheetParticle {

    private AncientBloodBubbleParticle(ClientLevel level, double x, double y, double z,
                                       double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z);
        this.setSize(0.02F, 0.02F);
        this.quadSize *= 0.3F + this.random.nextFloat() * 0.5F;
        // A fifth of the sent speed, plus a slight random drift and a gentle lift.
        this.xd = xd * 0.2D + (this.random.nextDouble() * 2.0D - 1.0D) * 0.02D;
        this.yd = yd * 0.2D + 0.02D;
        this.zd = zd * 0.2D + (this.random.nextDouble() * 2.0D - 1.0D) * 0.02D;
        this.gravity = 0.0F;
        // Bursts after 8 to 19 ticks.
        this.lifetime = 8 + this.random.nextInt(12);
        this.setColor(0.36F, 0.08F, 0.12F);
        this.pickSprite(sprites);
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }
        this.yd += 0.002D;
        this.move(this.xd, this.yd, this.zd);
        // The thick blood slows it on every axis.
        this.xd *= 0.85D;
        this.yd *= 0.85D;
        this.zd *= 0.85D;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
    }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double xd, double yd, double zd) {
            return new AncientBloodBubbleParticle(level, x, y, z, xd, yd, zd, sprites);
        }
    }
}
