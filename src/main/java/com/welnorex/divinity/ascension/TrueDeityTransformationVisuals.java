package com.welnorex.divinity.ascension;

import com.welnorex.divinity.registry.ModSounds;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * The finish of the ascension to True Deity: the deity's burst at radius 36, with the sparks,
 * reverse-portal cloud and flashes, and the loudest and lowest sounds, of a True Deity's death.
 */
public final class TrueDeityTransformationVisuals {
    private TrueDeityTransformationVisuals() {
    }

    public static void finish(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 center = player.position();
        double y = center.y + 1.0D;
        // Not destructive: ascending never damages blocks or entities.
        DeityTransformationVisuals.cosmicBurst(level, center, 36.0D, false, player);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x, y, center.z, 1_000, 12.0D, 8.0D, 12.0D, 0.78D);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, center.x, y, center.z, 1_200, 15.0D, 10.0D, 15.0D, 0.95D);
        level.sendParticles(ParticleTypes.FLASH, center.x, y, center.z, 18, 1.4D, 1.6D, 1.4D, 0.0D);
        level.playSound(null, center.x, center.y, center.z, ModSounds.DEITY_ASCENSION_FINISH.get(), SoundSource.PLAYERS, 4.0F, 0.3F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 4.8F, 0.18F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 4.2F, 0.42F);
    }
}
