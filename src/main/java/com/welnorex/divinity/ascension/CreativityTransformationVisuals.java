package com.welnorex.divinity.ascension;

import com.welnorex.divinity.registry.ModSounds;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * The finish of the ascension to Creativity: the deity's burst at radius 20, with the louder and
 * lower sounds and the sparks a Creativity deity's death has.
 */
public final class CreativityTransformationVisuals {
    private CreativityTransformationVisuals() {
    }

    public static void finish(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 center = player.position();
        // Not destructive: ascending never damages blocks or entities.
        DeityTransformationVisuals.cosmicBurst(level, center, 20.0D, false, player);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x, center.y + 1.0D, center.z, 520, 7.0D, 5.0D, 7.0D, 0.52D);
        level.playSound(null, center.x, center.y, center.z, ModSounds.DEITY_ASCENSION_FINISH.get(), SoundSource.PLAYERS, 3.2F, 0.42F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 3.2F, 0.26F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 2.8F, 0.62F);
    }
}
