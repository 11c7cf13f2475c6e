/*
 * A client particle for one drop of ancient blood that moves through three phases held in phase.
 * In phase 0 it hangs still with the drip_hang sprite for 30 to 54 ticks. In phase 1 it falls with
 * drip_fall, colliding with blocks, for up to 120 ticks. In phase 2, on touching ground, it shows
 * drip_land for 6 to 10 ticks and plays the mod's drip sound once. Each phase resets age and
 * lifetime, and the particle is removed only when a phase other than 0 runs out.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

// Una gota de sangre antigua: cuelga, cae y al tocar el suelo salpica, con su sonido propio.

final class AncientBloodDripParticle extends TextureSheetParticle {

    /**
     * A fixed dark red tint, set once in the constructor and shared by all three sprites.
     */
    private static final float R = 0.36F;
    private static final float G = 0.08F;
    private static final float B = 0.12F;

    /**
     * FALL is added downward each tick before the 0.98 drag; LANDS is the landing sound's volume.
     */
    private static final float FALL = 0.06F;
    private static final float LANDS = 0.30F;
    /**
     * 0 means hanging, 1 falling and 2 landed.
     */
    private int phase;

    private AncientBloodDripParticle(final ClientLevel level, final double x, final double y, final double z) {
        super(level, x, y, z);
        this.setSize(0.01F, 0.01F);
        this.xd = 0.0D;
        this.yd = 0.0D;
        this.zd = 0.0D;
        this.gravity = 0.0F;
        // Collision is on, so move stops at blocks and sets onGround, which ends the fall.
        this.hasPhysics = true;
        this.lifetime = 30 + this.random.nextInt(25);
        this.setColor(R, G, B);
        this.sprite("drip_hang");
    }

    /** Invocado desde AncientHeartClient.drip. */
    static void spawn(final ClientLevel level, final double x, final double y, final double z) {
        ParticleStatus status = Minecraft.getInstance().options.particles().get();
        // MINIMAL spawns nothing. DECREASED drops about one in three, returning when nextInt(3) ==
        // 0.
        if (status == ParticleStatus.MINIMAL
                || (status == ParticleStatus.DECREASED && level.random.nextInt(3) == 0))
            return;
        Minecraft.getInstance().particleEngine.add(new AncientBloodDripParticle(level, x, y, z));
    }

    /**
     * Swaps the sprite by vanilla name, or removes the particle when the particle atlas is
     * unavailable.
     */
    private void sprite(final String name) {
        AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_PARTICLES);
        if (texture instanceof TextureAtlas atlas) {
            this.setSprite(atlas.getSprite(ResourceLocation.withDefaultNamespace(name)));
        } else {
            this.remove();
        }
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        if (this.age++ >= this.lifetime) {
            // When the hang time ends, the drop starts falling with a fresh 120-tick limit.
            if (this.phase == 0) {
                this.phase = 1;
                this.age = 0;
                this.lifetime = 120;
                this.sprite("drip_fall");
            } else {
                this.remove();
            }
            return;
        }
        // The hanging and landed phases do not move.
        if (this.phase != 1)
            return;
        this.yd -= FALL;
        this.move(this.xd, this.yd, this.zd);
        this.yd *= 0.98D;
        // The first tick on ground starts the short splash and stops vertical motion.
        if (this.onGround) {
            this.phase = 2;
            this.age = 0;
            this.lifetime = 6 + this.random.nextInt(5);
            this.yd = 0.0D;
            this.sprite("drip_land");
            // Pitch varies from 0.9 to 1.1.
            this.level.playLocalSound(this.x, this.y, this.z, ModSounds.ANCIENT_BLOOD_DRIP.get(), SoundSource.BLOCKS,
                    LANDS, 0.9F + this.random.nextFloat() * 0.2F, false);
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
    }
}
