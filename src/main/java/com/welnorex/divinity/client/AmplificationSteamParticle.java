/*
 * A client-side translucent steam and smoke particle drawn with vanilla big_smoke or generic
 * sprites from the particle atlas. Callers set up a Style through chained setters and pass it to
 * spawn. spawn respects the particle setting and adds the particle only if a sprite was found.
 * Each tick the particle drifts with slight jitter and slows under friction. It rises with a
 * buoyancy that weakens over its life, blends from the start colour to the end colour, fades in
 * and out, and grows from its start size to its end size.
 */
package com.welnorex.divinity.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

// Humo y vapor suave. Reutiliza las texturas de smoke de vanilla.

final class AmplificationSteamParticle extends TextureSheetParticle {

    /**
     * Built once in the static block as big_smoke_0 to big_smoke_11 and generic_0 to generic_7, in
     * the minecraft namespace.
     */
    private static final ResourceLocation[] BIG_SMOKE = new ResourceLocation[12];
    private static final ResourceLocation[] GENERIC = new ResourceLocation[8];

    static {
        for (int index = 0; index < BIG_SMOKE.length; index++)
            BIG_SMOKE[index] = ResourceLocation.withDefaultNamespace("big_smoke_" + index);
        for (int index = 0; index < GENERIC.length; index++)
            GENERIC[index] = ResourceLocation.withDefaultNamespace("generic_" + index);
    }

    /**
     * Copied from Style in the constructor, so changing a Style later does not affect particles
     * that are already alive.
     */
    private final float startSize;
    private final float endSize;
    private final float r0, g0, b0;
    private final float r1, g1, b1;
    private final float peakAlpha;
    private final boolean glowing;
    private final float spin;
    private final float buoyancy;
    private final boolean smallSprites;

    private AmplificationSteamParticle(final ClientLevel level, final double x, final double y, final double z,
            final double vx, final double vy, final double vz, final Style style) {
        super(level, x, y, z);
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;
        this.lifetime = style.lifetime;
        this.startSize = style.startSize;
        this.endSize = style.endSize;
        this.r0 = style.r0;
        this.g0 = style.g0;
        this.b0 = style.b0;
        this.r1 = style.r1;
        this.g1 = style.g1;
        this.b1 = style.b1;
        this.peakAlpha = style.alpha;
        this.glowing = style.glowing;
        this.buoyancy = style.buoyancy;
        this.smallSprites = style.smallSprites;
        // The spin is a random roll change per tick in [-0.03, 0.03) radians, and the starting
        // roll is random.
        this.spin = (this.random.nextFloat() - 0.5F) * 0.06F;
        this.roll = this.random.nextFloat() * Mth.TWO_PI;
        // oRoll matches roll, so the first frame does not interpolate from a roll of 0.
        this.oRoll = this.roll;
        this.hasPhysics = style.physics;
        // tick applies the friction itself. Gravity is 0 because vertical motion comes only from
        // the velocity given at spawn plus buoyancy.
        this.friction = 0.94F;
        this.gravity = 0.0F;
        this.quadSize = this.startSize;
        // The particle starts invisible, and tick's fade-in raises alpha.
        this.alpha = 0.0F;
        this.setColor(this.r0, this.g0, this.b0);
        this.setSize(0.2F, 0.2F);
        // Without the atlas no sprite can be set, so the particle removes itself and spawn sees it
        // as not alive.
        if (!this.pickSprite())
            this.remove();
    }

    private boolean pickSprite() {
        AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_PARTICLES);
        if (texture instanceof TextureAtlas atlas) {
            ResourceLocation[] set = this.smallSprites ? GENERIC : BIG_SMOKE;
            // Small sprites use generic_2 to generic_6 (2 + nextInt(5)); big sprites may use any
            // of the 12.
            int index = this.smallSprites ? 2 + this.random.nextInt(5) : this.random.nextInt(set.length);
            TextureAtlasSprite sprite = atlas.getSprite(set[index]);
            this.setSprite(sprite);
            return true;
        }
        return false;
    }

    @Override
    public void tick() {
        // The previous position and roll are saved before moving so rendering can interpolate
        // between ticks.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.oRoll = this.roll;
        // age is incremented after the check. With a lifetime of 40, t runs from 1/40 up to 1.0,
        // and the particle is removed on the next tick.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }
        float t = (float) this.age / (float) this.lifetime;
        // Lift fades with age. With the default 0.002, t = 0.5 adds 0.001 per tick, and nothing is
        // added at t = 1.
        this.yd += this.buoyancy * (1.0F - t);
        // The horizontal jitter is under ±0.002 per tick on each axis.
        this.xd += (double) ((this.random.nextFloat() - 0.5F) * 0.004F);
        this.zd += (double) ((this.random.nextFloat() - 0.5F) * 0.004F);
        this.move(this.xd, this.yd, this.zd);
        // Friction is applied after the move, so this tick's step uses the full velocity.
        this.xd *= this.friction;
        this.yd *= this.friction;
        this.zd *= this.friction;
        // The spin rate falls linearly to half by the end of the life.
        this.roll += this.spin * (1.0F - t * 0.5F);
        // The colour reaches the end colour at t ≈ 0.71 (1 / 1.4) and then holds.
        float colorT = Mth.clamp(t * 1.4F, 0.0F, 1.0F);
        this.setColor(Mth.lerp(colorT, this.r0, this.r1), Mth.lerp(colorT, this.g0, this.g1),
                Mth.lerp(colorT, this.b0, this.b1));
        // The particle fades in over the first 15% of its life and out from 45% to the end. For
        // example, t = 0.1 gives fadeIn 0.67, t = 0.725 gives fadeOut 0.5, and the peak alpha
        // holds from 0.15 to 0.45.
        float fadeIn = Mth.clamp(t / 0.15F, 0.0F, 1.0F);
        float fadeOut = 1.0F - Mth.clamp((t - 0.45F) / 0.55F, 0.0F, 1.0F);
        this.alpha = this.peakAlpha * fadeIn * fadeOut;
        // sqrt(t) makes the growth early-heavy: at t = 0.25 the size is already halfway from start
        // to end.
        this.quadSize = Mth.lerp((float) Math.sqrt(t), this.startSize, this.endSize);
    }

    @Override
    protected int getLightColor(final float partialTick) {
        // Packs sky light 15 (bits 20+) and block light 15 (bits 4+), so glowing particles render
        // at full brightness in the dark.
        if (this.glowing)
            return 15 << 20 | 15 << 4;
        return super.getLightColor(partialTick);
    }

    @Override
    public ParticleRenderType getRenderType() {
        // The translucent sheet is needed for the alpha fade to show.
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    static void spawn(final ClientLevel level, final double x, final double y, final double z, final double vx,
            final double vy, final double vz, final Style style) {
        ParticleStatus status = Minecraft.getInstance().options.particles().get();
        // MINIMAL spawns nothing. DECREASED keeps about one in three, since only nextInt(3) == 0
        // passes.
        if (status == ParticleStatus.MINIMAL || (status == ParticleStatus.DECREASED && level.random.nextInt(3) != 0))
            return;
        AmplificationSteamParticle p = new AmplificationSteamParticle(level, x, y, z, vx, vy, vz, style);
        if (p.isAlive())
            Minecraft.getInstance().particleEngine.add(p);
    }

    /**
     * A mutable builder where each setter returns this for chaining. Defaults: 40 ticks, size 0.4
     * to 1.2, white, alpha 0.4, glowing, no collision, big sprites, buoyancy 0.002.
     */
    static final class Style {
        int lifetime = 40;
        float startSize = 0.4F, endSize = 1.2F;
        float r0 = 1.0F, g0 = 1.0F, b0 = 1.0F;
        float r1 = 1.0F, g1 = 1.0F, b1 = 1.0F;
        float alpha = 0.4F;
        boolean glowing = true;
        boolean physics = false;
        boolean smallSprites = false;
        float buoyancy = 0.002F;

        Style life(final int ticks) {
            // Lifetimes below 4 ticks are raised to 4.
            this.lifetime = Math.max(4, ticks);
            return this;
        }

        Style size(final float start, final float end) {
            this.startSize = start;
            this.endSize = end;
            return this;
        }

        Style from(final float r, final float g, final float b) {
            this.r0 = r;
            this.g0 = g;
            this.b0 = b;
            return this;
        }

        Style to(final float r, final float g, final float b) {
            this.r1 = r;
            this.g1 = g;
            this.b1 = b;
            return this;
        }

        Style alpha(final float alpha) {
            this.alpha = alpha;
            return this;
        }

        Style glowing(final boolean glowing) {
            this.glowing = glowing;
            return this;
        }

        /**
         * There is no setter that switches back to big sprites.
         */
        Style small() {
            this.smallSprites = true;
            return this;
        }

        Style buoyancy(final float buoyancy) {
            this.buoyancy = buoyancy;
            return this;
        }
    }
}
