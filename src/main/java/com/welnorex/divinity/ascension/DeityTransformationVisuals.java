/*
 * Plays the sound and particle effects for three moments of a deity's path: finishing an
 * ascension, failing one, and dying. finish and death both end in cosmicBurst, which sends a
 * shared particle burst scaled by a radius and then either plays an explosion sound or sets off a
 * real explosion. death reads the player's current ascension stage and picks one of three tiers of
 * volume, pitch, particle count and burst radius from it. Every effect is centred on the player's
 * position and sent through the server level, so nearby clients see and hear it.
 */
package com.welnorex.divinity.ascension;

import com.welnorex.divinity.registry.ModSounds;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Sounds, particles and the death explosion for a deity's ascension and death.
 */
public final class DeityTransformationVisuals {
    private DeityTransformationVisuals() {
    }

    /**
     * Ascension finish: a harmless burst with radius 10, so particle spreads of 3.5 to 4.5 blocks,
     * then five layered sounds at the same spot. Passing null as the first playSound argument
     * excludes no one, so the ascending player hears them too.
     */
    public static void finish(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 center = player.position();
        cosmicBurst(level, center, 10.0D, false, player);

        level.playSound(
                null,
                center.x,
                center.y,
                center.z,
                ModSounds.DEITY_ASCENSION_FINISH.get(),
                SoundSource.PLAYERS,
                2.6F,
                0.55F
        );
        level.playSound(
                null,
                center.x,
                center.y,
                center.z,
                SoundEvents.END_PORTAL_SPAWN,
                SoundSource.PLAYERS,
                2.2F,
                0.45F
        );
        level.playSound(
                null,
                center.x,
                center.y,
                center.z,
                SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS,
                2.0F,
                0.4F
        );
        level.playSound(
                null,
                center.x,
                center.y,
                center.z,
                SoundEvents.RESPAWN_ANCHOR_CHARGE,
                SoundSource.PLAYERS,
                1.9F,
                0.55F
        );
        level.playSound(
                null,
                center.x,
                center.y,
                center.z,
                SoundEvents.WITHER_SPAWN,
                SoundSource.PLAYERS,
                1.2F,
                0.8F
        );
    }

    /**
     * Eating an apple without the stage before its target: the burst collapses into smoke and soul
     * fire, larger for the higher target, with a wither's death cry. It harms nothing itself.
     */
    public static void failedAscension(ServerPlayer player, AscensionStage target) {
        ServerLevel level = player.serverLevel();
        Vec3 center = player.position();
        // Spread is the half-size of the particle box on each axis: 3 blocks for a failed True
        // Deity attempt, 2 for any other target.
        double spread = target == AscensionStage.TRUE_DEITY ? 3.0D : 2.0D;
        // Both particle clouds start one block above the player's feet.
        level.sendParticles(ParticleTypes.LARGE_SMOKE, center.x, center.y + 1.0D, center.z, 160, spread, spread, spread, 0.08D);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, center.x, center.y + 1.0D, center.z, 120, spread, spread, spread, 0.12D);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.WITHER_DEATH, SoundSource.PLAYERS, 2.0F, 0.5F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS, 1.6F, 0.6F);
    }

    public static void death(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 center = player.position();
        // The stage is read at call time, so the tier reflects whatever stage the player still
        // holds when this runs.
        AscensionStage stage = AscensionState.getStage(player);
        boolean creativityOrHigher = stage.isAtLeast(AscensionStage.CREATIVITY);
        boolean trueDeity = stage == AscensionStage.TRUE_DEITY;
        // Each ternary tests trueDeity before creativityOrHigher, so the True Deity value always
        // wins; for example a Creativity player gets volume 5.0 and pitch 0.32, and anyone below
        // Creativity gets 4.0 and 0.45.
        float deathVolume = trueDeity ? 6.5F : creativityOrHigher ? 5.0F : 4.0F;
        float deathPitch = trueDeity ? 0.20F : creativityOrHigher ? 0.32F : 0.45F;

        level.playSound(
                null,
                center.x,
                center.y,
                center.z,
                ModSounds.DEITY_DEATH.get(),
                SoundSource.PLAYERS,
                deathVolume,
                deathPitch
        );
        level.playSound(
                null,
                center.x,
                center.y,
                center.z,
                SoundEvents.WITHER_DEATH,
                SoundSource.PLAYERS,
                trueDeity ? 4.0F : creativityOrHigher ? 2.8F : 2.0F,
                trueDeity ? 0.25F : creativityOrHigher ? 0.38F : 0.50F
        );
        level.playSound(
                null,
                center.x,
                center.y,
                center.z,
                SoundEvents.END_PORTAL_SPAWN,
                SoundSource.PLAYERS,
                trueDeity ? 4.8F : creativityOrHigher ? 3.2F : 2.4F,
                trueDeity ? 0.18F : creativityOrHigher ? 0.26F : 0.35F
        );
        level.playSound(
                null,
                center.x,
                center.y,
                center.z,
                SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(),
                SoundSource.PLAYERS,
                trueDeity ? 3.0F : creativityOrHigher ? 1.8F : 1.1F,
                trueDeity ? 0.36F : creativityOrHigher ? 0.52F : 0.70F
        );
        // Only Creativity and above get the sonic boom and the spark and shockwave particles;
        // inside, True Deity gets about double the counts and spreads, such as 1,000 sparks over
        // 12 by 8 by 12 blocks against 520 over 7 by 5 by 7.
        if (creativityOrHigher) {
            double centerY = center.y + 1.0D;
            level.playSound(
                    null,
                    center.x,
                    center.y,
                    center.z,
                    SoundEvents.WARDEN_SONIC_BOOM,
                    SoundSource.PLAYERS,
                    trueDeity ? 4.2F : 2.8F,
                    trueDeity ? 0.42F : 0.62F
            );
            level.sendParticles(
                    ParticleTypes.ELECTRIC_SPARK,
                    center.x,
                    centerY,
                    center.z,
                    trueDeity ? 1_000 : 520,
                    trueDeity ? 12.0D : 7.0D,
                    trueDeity ? 8.0D : 5.0D,
                    trueDeity ? 12.0D : 7.0D,
                    trueDeity ? 0.78D : 0.52D
            );
            level.sendParticles(
                    ParticleTypes.SONIC_BOOM,
                    center.x,
                    centerY,
                    center.z,
                    trueDeity ? 16 : 8,
                    trueDeity ? 5.0D : 2.6D,
                    trueDeity ? 3.5D : 2.0D,
                    trueDeity ? 5.0D : 2.6D,
                    0.0D
            );
        }
        // True Deity alone adds a wide reverse-portal cloud and extra flashes.
        if (trueDeity) {
            double centerY = center.y + 1.0D;
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, center.x, centerY, center.z, 1_200, 15.0D, 10.0D, 15.0D, 0.95D);
            level.sendParticles(ParticleTypes.FLASH, center.x, centerY, center.z, 18, 1.4D, 1.6D, 1.4D, 0.0D);
        }

        // The radius sets both the particle spreads and, in cosmicBurst, the explosion power: 36
        // gives 57.6, 20 gives 32, and 12 gives 19.2, which the floor lifts to 20. The explosion
        // is set off last, after every sound and particle has been sent.
        double radius = trueDeity ? 36.0D : creativityOrHigher ? 20.0D : 12.0D;
        cosmicBurst(level, center, radius, true, player);
    }

    /**
     * Particle spreads are fixed fractions of radius while counts stay fixed, so a radius of 20
     * spreads END_ROD over 7 blocks each way and ENCHANT over 9.
     */
    static void cosmicBurst(ServerLevel level, Vec3 center, double radius, boolean destructive, ServerPlayer source) {
        double y = center.y + 1.0D;
        level.sendParticles(ParticleTypes.FLASH, center.x, y, center.z, 12, 0.6D, 0.8D, 0.6D, 0.0D);
        level.sendParticles(ParticleTypes.END_ROD, center.x, y, center.z, 260, radius * 0.35D, radius * 0.35D, radius * 0.35D, 0.30D);
        level.sendParticles(ParticleTypes.ENCHANT, center.x, y, center.z, 360, radius * 0.45D, radius * 0.45D, radius * 0.45D, 0.40D);
        level.sendParticles(ParticleTypes.PORTAL, center.x, y, center.z, 220, radius * 0.38D, radius * 0.28D, radius * 0.38D, 0.24D);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, center.x, y, center.z, 420, radius * 0.42D, radius * 0.28D, radius * 0.42D, 0.55D);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, center.x, y, center.z, 220, radius * 0.30D, radius * 0.30D, radius * 0.30D, 0.10D);
        level.sendParticles(ParticleTypes.GLOW, center.x, y, center.z, 180, radius * 0.32D, radius * 0.26D, radius * 0.32D, 0.14D);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, center.x, y, center.z, 2, 0.0D, 0.0D, 0.0D, 0.0D);

        // Non-destructive bursts end with an explosion sound only.
        if (!destructive) {
            level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 2.0F, 0.6F);
            return;
        }

        // Power is at least 20 and otherwise 1.6 times the radius. The player is passed as the
        // explosion's source, and the MOB interaction makes block damage follow the mob-griefing
        // game rule, as a mob's blast does.
        float power = (float) Math.max(20.0D, radius * 1.6D);
        level.explode(source, center.x, center.y, center.z, power, Level.ExplosionInteraction.MOB);
    }
}
