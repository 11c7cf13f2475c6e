/*
 * Keeps the awakening and exhaustion mob effects on a player matched to externally tracked timers,
 * showing the effect icon but no particles. Each sync method rebuilds its effect only when it is
 * missing, its amplifier differs, or its duration has drifted more than 40 ticks from the
 * requested value. That lets the methods run every tick without re-adding the effect each time.
 */
package com.welnorex.divinity.amplification;

import com.welnorex.divinity.registry.ModMobEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;

public final class AncientAwakeningEffectSync {
    private AncientAwakeningEffectSync() {
    }

    public static void syncAwakening(Player player, int level, int remainingTicks) {
        MobEffectInstance current = player.getEffect(ModMobEffects.ANCIENT_AWAKENING);
        // Amplifiers are zero-based, so level 3 becomes amplifier 2 when 3 lies within
        // clampLevel's range.
        int amplifier = AncientAwakeningMath.clampLevel(level) - 1;
        if (current != null
                && current.getAmplifier() == amplifier
                && Math.abs(current.getDuration() - remainingTicks) <= 40) {
            return;
        }

        // The old instance is removed first because addEffect merges into an existing instance,
        // which would not shorten a longer duration.
        if (current != null) {
            player.removeEffect(ModMobEffects.ANCIENT_AWAKENING);
        }

        // max(1, …) keeps a zero or negative remaining time from producing a non-positive
        // duration.
        player.addEffect(new MobEffectInstance(
                ModMobEffects.ANCIENT_AWAKENING,
                Math.max(1, remainingTicks),
                amplifier,
                false,
                false,
                true));
    }

    public static void syncExhaustion(Player player, int remainingTicks) {
        MobEffectInstance current = player.getEffect(ModMobEffects.AWAKENING_EXHAUSTION);
        if (current != null
                && Math.abs(current.getDuration() - remainingTicks) <= 40) {
            return;
        }

        if (current != null) {
            player.removeEffect(ModMobEffects.AWAKENING_EXHAUSTION);
        }

        player.addEffect(new MobEffectInstance(
                ModMobEffects.AWAKENING_EXHAUSTION,
                Math.max(1, remainingTicks),
                0,
                false,
                false,
                true));
    }

    public static void clearAwakening(Player player) {
        player.removeEffect(ModMobEffects.ANCIENT_AWAKENING);
    }

    public static void clearExhaustion(Player player) {
        player.removeEffect(ModMobEffects.AWAKENING_EXHAUSTION);
    }

    public static void clearAll(Player player) {
        clearAwakening(player);
        clearExhaustion(player);
    }
}
