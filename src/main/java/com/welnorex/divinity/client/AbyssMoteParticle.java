package com.welnorex.divinity.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * A particle that fades in and out over its short life and, optionally, drifts a little as it goes:
 * its `peakAlpha` is the very most opaque it ever gets.
 */
final class AbyssMoteParticle extends TextureSheetParticle {
    private final float peakAlpha;
    private final boolean glowing;

    /**
     * How far it drifts sideways each tick, in blocks; 0 flies dead straight.
     *
     * @see #tick()
     */
    private final float sway;

    /** The phase of its drift, so two of these don't move in the same rhythm as each other. */
    private final float swayPhase;

    private AbyssMoteParticle(ClientLevel level, double x, double y, double z, double vx, double vy,
                              double vz, float r, float g, float b, float peakAlpha, float size,
                              int lifetimeTicks, boolean glowing, float sway, int spriteIndex) {
        super(level, x, y, z);
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;
        this.lifetime = lifetimeTicks;
        this.peakAlpha = peakAlpha;
        this.glowing = glowing;
        this.sway = sway;
        // A random phase in [0, 2π) keeps neighbouring motes from swaying in step.
        this.swayPhase = this.random.nextFloat() * (float) (Math.PI * 2);
        // With no collision, no gravity and friction 1, the velocity never changes, and tick()
        // simply adds it each tick.
        this.hasPhysics = false;
        this.gravity = 0.0F;
        this.friction = 1.0F;
        this.quadSize = size;
        // Starts invisible; tick() raises it through the fade-in.
        this.alpha = 0.0F;
        this.setColor(r, g, b);
        this.setSize(0.05F, 0.05F);

        AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_PARTICLES);
        if (texture instanceof TextureAtlas atlas) {
            // The index is clamped to 0..7, so any int picks one of the eight generic sprites.
            this.setSprite(atlas.getSprite(ResourceLocation.withDefaultNamespace("generic_" + Mth.clamp(spriteIndex, 0, 7))));
        } else {
            // Without the particle atlas there is no sprite; spawn() sees the mote is dead and
            // never adds it.
            this.remove();
        }
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;

        // Compares the age before the increment, so a lifetime of 0 or less removes the mote
        // before the division below.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }

        // Runs from 1/lifetime up to exactly 1 on the last live tick.
        float life = (float) this.age / this.lifetime;

        /* the drift only moves where the mote draws; the fade and lifetime below read
        `this.age / this.lifetime` directly and are not affected by it. */
        if (this.sway > 0) {
            float wander = this.age * 0.05F + this.swayPhase;
            // The sway is added to the position each tick, so it sums into a swing. With step 0.05
            // that swing is about 20 times `sway`, e.g. sway 0.01 gives about 0.2 blocks.
            this.x += Mth.sin(wander) * this.sway;
            this.z += Mth.cos(wander * 0.8F) * this.sway;
        }

        this.x += this.xd;
        this.y += this.yd;
        this.z += this.zd;

        // Fades in over the first 20% of life, holds, then fades out over the last 35%. At life
        // 0.1 or 0.825 the alpha is half of peakAlpha.
        float fadeIn = Mth.clamp(life / 0.2F, 0.0F, 1.0F);
        float fadeOut = 1.0F - Mth.clamp((life - 0.65F) / 0.35F, 0.0F, 1.0F);
        this.alpha = this.peakAlpha * fadeIn * fadeOut;
    }

    @Override
    protected int getLightColor(final float partialTick) {
        // Full block and sky light, so a glowing mote stays bright in the dark.
        return this.glowing ? 0xF000F0 : super.getLightColor(partialTick);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    static void spawn(ClientLevel level, double x, double y, double z, double vx, double vy, double vz,
                      float r, float g, float b, float alpha, float size, int lifetimeTicks, boolean glowing,
                      float sway, int spriteIndex) {
        ParticleStatus status = Minecraft.getInstance().options.particles().get();
        // MINIMAL spawns nothing; DECREASED keeps about one mote in three.
        if (status == ParticleStatus.MINIMAL
                || (status == ParticleStatus.DECREASED && level.random.nextInt(3) != 0)) {
            return;
        }

        AbyssMoteParticle particle = new AbyssMoteParticle(level, x, y, z, vx, vy, vz, r, g, b,
                alpha, size, lifetimeTicks, glowing, sway, spriteIndex);
        if (particle.isAlive()) {
            Minecraft.getInstance().particleEngine.add(particle);
        }
    }
}
