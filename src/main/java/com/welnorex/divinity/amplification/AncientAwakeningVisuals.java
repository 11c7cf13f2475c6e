/*
 * Resizes the player through the SCALE attribute's base value during an awakening and plays its
 * sounds. The pre-awakening base scale is saved once in the player's persistent data, and every
 * later target is that saved value times the awakening size multiplier, so repeated grow or ensure
 * calls never compound. restoreScale writes the saved value back and erases both keys, while
 * copyScaleSnapshot carries the saved value and the current base scale over to a replacement
 * player object. The sound methods only read the level and ascension stage and change no state.
 */
package com.welnorex.divinity.amplification;

import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.ascension.AscensionState;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public final class AncientAwakeningVisuals {
    /**
     * Holds the base scale before any awakening growth; growScale, ensureScale and restoreScale
     * all test for its presence.
     */
    private static final String DATA_ORIGINAL_SCALE = "divinity_awakening_original_scale";
    /**
     * Flag written alongside the saved scale; hasScaleSnapshot accepts either this flag or the
     * saved scale.
     */
    private static final String DATA_SCALE_SNAPSHOT = "divinity_awakening_has_scale_snapshot";

    private AncientAwakeningVisuals() {
    }

    public static boolean hasScaleSnapshot(Player player) {
        return player.getPersistentData().contains(DATA_ORIGINAL_SCALE)
                || player.getPersistentData().getBoolean(DATA_SCALE_SNAPSHOT);
    }

    public static void copyScaleSnapshot(Player original, Player replacement) {
        // Nothing is copied unless the original carries a snapshot.
        if (!hasScaleSnapshot(original)) {
            return;
        }
        AttributeInstance source = original.getAttribute(Attributes.SCALE);
        AttributeInstance target = replacement.getAttribute(Attributes.SCALE);
        // Prefers the saved pre-awakening scale; without it, the original's current base value is
        // recorded instead, or 1.0 when it has no SCALE attribute.
        double base = original.getPersistentData().contains(DATA_ORIGINAL_SCALE)
                ? original.getPersistentData().getDouble(DATA_ORIGINAL_SCALE)
                : (source == null ? 1.0 : source.getBaseValue());
        replacement.getPersistentData().putDouble(DATA_ORIGINAL_SCALE, base);
        replacement.getPersistentData().putBoolean(DATA_SCALE_SNAPSHOT, true);
        // The replacement also takes the original's present, possibly enlarged, base scale, and
        // its dimensions are refreshed only when that value actually differs.
        if (source != null && target != null) {
            double sourceBase = source.getBaseValue();
            if (Math.abs(target.getBaseValue() - sourceBase) > 1.0E-6) {
                target.setBaseValue(sourceBase);
                replacement.refreshDimensions();
            }
        }
    }

    public static void clearScaleSnapshot(Player player) {
        player.getPersistentData().remove(DATA_ORIGINAL_SCALE);
        player.getPersistentData().remove(DATA_SCALE_SNAPSHOT);
    }

    public static void snapshotAndApplyScale(Player player, int level) {
        AttributeInstance scale = player.getAttribute(Attributes.SCALE);
        if (scale == null) {
            clearScaleSnapshot(player);
            return;
        }
        // Recording only when the key is absent keeps the first, unenlarged value; otherwise a
        // call made mid-awakening would save the grown scale as the original.
        if (!player.getPersistentData().contains(DATA_ORIGINAL_SCALE)) {
            player.getPersistentData().putDouble(DATA_ORIGINAL_SCALE, scale.getBaseValue());
        }
        player.getPersistentData().putBoolean(DATA_SCALE_SNAPSHOT, true);
        // ensureScale finds the key just written, so it sets the target directly instead of
        // calling back here.
        ensureScale(player, level);
    }

    public static void snapshotScale(Player player) {
        AttributeInstance scale = player.getAttribute(Attributes.SCALE);
        if (scale == null) {
            clearScaleSnapshot(player);
            return;
        }
        if (!player.getPersistentData().contains(DATA_ORIGINAL_SCALE)) {
            player.getPersistentData().putDouble(DATA_ORIGINAL_SCALE, scale.getBaseValue());
        }
        player.getPersistentData().putBoolean(DATA_SCALE_SNAPSHOT, true);
    }

    /**
     * Gradual growth: approach the {@code original × multiplier} target by ten percent of the
     * remaining gap per call plus a small floor proportional to the target, snapping to the
     * target once a step would overshoot it.
     */
    public static void growScale(Player player, int level) {
        AttributeInstance scale = player.getAttribute(Attributes.SCALE);
        // Without a saved original there is no base to grow from, so the full target is applied at
        // once via ensureScale, which also takes the snapshot.
        if (scale == null || !player.getPersistentData().contains(DATA_ORIGINAL_SCALE)) {
            ensureScale(player, level);
            return;
        }
        double target = player.getPersistentData().getDouble(DATA_ORIGINAL_SCALE)
                * DivineAwakeningMath.totalSizeMultiplier(player, level);
        double current = scale.getBaseValue();
        double delta = target - current;
        if (Math.abs(delta) <= 1.0E-6) {
            return;
        }
        // Worked example: with original 1.0, target 2.0 and current 1.0, delta is 1.0 and the step
        // is 0.1 + 0.012 = 0.112. At current 1.99 the step of 0.013 exceeds the 0.01 gap, so it
        // snaps to 2.0. A negative delta shrinks the player the same way.
        double step = delta * 0.10 + Math.signum(delta) * 0.006 * target;
        if (Math.abs(step) >= Math.abs(delta)) {
            step = delta;
        }
        scale.setBaseValue(current + step);
        player.refreshDimensions();
    }

    public static void ensureScale(Player player, int level) {
        AttributeInstance scale = player.getAttribute(Attributes.SCALE);
        if (scale == null) {
            clearScaleSnapshot(player);
            return;
        }
        if (!player.getPersistentData().contains(DATA_ORIGINAL_SCALE)) {
            // snapshotAndApplyScale stores the original and then calls back here, where the key
            // now exists, so the recursion stops after one round.
            snapshotAndApplyScale(player, level);
            return;
        }
        // Only refresh dimensions when the scale actually changes.
        double targetValue = player.getPersistentData().getDouble(DATA_ORIGINAL_SCALE)
                * DivineAwakeningMath.totalSizeMultiplier(player, level);
        if (Math.abs(scale.getBaseValue() - targetValue) > 1.0E-6) {
            scale.setBaseValue(targetValue);
            player.refreshDimensions();
        }
    }

    public static void restoreScale(Player player) {
        AttributeInstance scale = player.getAttribute(Attributes.SCALE);
        // The snapshot keys are cleared even when there is no attribute or no saved value, so the
        // player never keeps a snapshot after this call.
        if (scale != null && player.getPersistentData().contains(DATA_ORIGINAL_SCALE)) {
            double original = player.getPersistentData().getDouble(DATA_ORIGINAL_SCALE);
            if (Math.abs(scale.getBaseValue() - original) > 1.0E-6) {
                scale.setBaseValue(original);
                player.refreshDimensions();
            }
        }
        clearScaleSnapshot(player);
    }

    public static void playActivation(ServerPlayer player, int level) {
        ServerLevel world = player.serverLevel();
        double y = player.getY() + Math.max(1.0, player.getBbHeight() * 0.45);
        // Progress runs from 0 at level 5 to 1 at level 20; at level 20 the explosion pitch drops
        // to 0.66 and the beacon pitch rises to 0.80.
        float progress = (AncientAwakeningMath.clampLevel(level) - AncientAwakeningMath.MIN_LEVEL)
                / (float) (AncientAwakeningMath.MAX_LEVEL - AncientAwakeningMath.MIN_LEVEL);
        // Passing null as the excluded player sends the sound to every nearby client, the awakened
        // player included.
        world.playSound(null, player.getX(), y, player.getZ(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 1.75f, 0.76f - progress * 0.10f);
        world.playSound(null, player.getX(), y, player.getZ(), SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 1.55f, 0.72f + progress * 0.08f);
        world.playSound(null, player.getX(), y, player.getZ(), SoundEvents.RESPAWN_ANCHOR_CHARGE,
                SoundSource.PLAYERS, 1.25f, 0.84f + progress * 0.08f);

        // Ascended players get extra layers that grow louder with the stage.
        AscensionStage stage = AscensionState.getStage(player);
        if (stage != AscensionStage.MORTAL) {
            // Volume above 1 widens the distance at which the sound carries; a stage with id 2
            // gives a boost of 5.5.
            float boost = 2.5f + stage.id() * 1.5f;
            world.playSound(null, player.getX(), y, player.getZ(), SoundEvents.TOTEM_USE,
                    SoundSource.PLAYERS, 1.2f + stage.id() * 0.2f, 0.7f + stage.id() * 0.1f);
            world.playSound(null, player.getX(), y, player.getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER,
                    SoundSource.PLAYERS, boost, 0.55f + stage.id() * 0.10f);
            world.playSound(null, player.getX(), y, player.getZ(), SoundEvents.CONDUIT_ACTIVATE,
                    SoundSource.PLAYERS, boost, 0.60f);
        }
    }

    /** Plays the sounds for the shift into exhaustion. */
    public static void playExhaustionTransition(ServerPlayer player, int level) {
        ServerLevel world = player.serverLevel();
        int clamped = AncientAwakeningMath.clampLevel(Math.max(level, AncientAwakeningMath.MIN_LEVEL));
        float progress = (clamped - AncientAwakeningMath.MIN_LEVEL)
                / (float) (AncientAwakeningMath.MAX_LEVEL - AncientAwakeningMath.MIN_LEVEL);
        // Pitches fall as progress rises, so higher levels sound deeper, while the curse sound
        // stays fixed at volume and pitch 0.55.
        double y = player.getY() + Math.max(0.85, player.getBbHeight() * 0.46);
        world.playSound(null, player.getX(), y, player.getZ(), SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 1.55f, 0.72f - progress * 0.08f);
        world.playSound(null, player.getX(), y, player.getZ(), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(),
                SoundSource.PLAYERS, 1.15f, 0.82f - progress * 0.06f);
        world.playSound(null, player.getX(), y, player.getZ(), SoundEvents.ELDER_GUARDIAN_CURSE,
                SoundSource.PLAYERS, 0.55f, 0.55f);
    }

}
