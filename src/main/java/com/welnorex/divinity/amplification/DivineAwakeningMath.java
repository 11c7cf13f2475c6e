/*
 * Pure formulas and constants for divine awakening: per-stage multipliers on top of
 * AncientAwakeningMath and AncientAwakeningAbilityMath bases for size, flight speed, beam radius
 * and damage, and ground-slam radius and push. Each stage switch is an exhaustive switch
 * expression with no default, so adding a stage to the enum stops this class compiling until every
 * table has a value for it.
 */
package com.welnorex.divinity.amplification;

import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.ascension.AscensionState;

import net.minecraft.world.entity.player.Player;

public final class DivineAwakeningMath {
    /**
     * Beam reach in blocks from the eye; the damage and explosion intervals below are in ticks.
     */
    public static final double LASER_RANGE = 600.0D;
    public static final int LASER_DAMAGE_INTERVAL_TICKS = 5;
    public static final int LASER_EXPLOSION_INTERVAL_TICKS = 4;
    public static final double LASER_CARVE_DEPTH = 2.0D;

    private DivineAwakeningMath() {
    }

    // Maps the clamped awakening level onto a 0..1 scale.
    private static float progress(int level) {
        int clamped = AncientAwakeningMath.clampLevel(level);
        // A level the clamp leaves unchanged maps directly: 5 gives 0, 11 gives 0.4, 20 gives 1.0.
        return (clamped - 5) / 15.0F;
    }

    public static float sizeStageMultiplier(AscensionStage stage) {
        return switch (stage) {
            case MORTAL -> 1.0F;
            case DEITY -> 2.0F;
            case CREATIVITY -> 6.0F;
            case TRUE_DEITY -> 8.0F;
        };
    }

    public static float totalSizeMultiplier(Player player, int level) {
        // The stage factor multiplies the level-based base size; at TRUE_DEITY the result is eight
        // times the base.
        return AncientAwakeningMath.sizeMultiplier(level) * sizeStageMultiplier(AscensionState.getStage(player));
    }

    public static float flightSpeedMultiplier(AscensionStage stage, int level) {
        float p = progress(level);
        return switch (stage) {
            case MORTAL -> 1.0F;
            // Each stage starts at its base multiplier and doubles it at full progress; DEITY runs
            // from 2.5 to 5.0.
            case DEITY -> 2.5F + p * 2.5F;
            case CREATIVITY -> 5.0F + p * 5.0F;
            case TRUE_DEITY -> 8.0F + p * 8.0F;
        };
    }

    private static float stageArea(AscensionStage stage) {
        return switch (stage) {
            // Zero for MORTAL makes the beam radius zero at that stage.
            case MORTAL -> 0.0F;
            case DEITY -> 1.0F;
            case CREATIVITY -> 1.75F;
            case TRUE_DEITY -> 2.5F;
        };
    }

    public static double laserRadius(AscensionStage stage, int level) {
        // Example: progress 0.4 gives 4 + 1.6 = 5.6, kept at DEITY and scaled to 14.0 at
        // TRUE_DEITY.
        return (4.0D + progress(level) * 4.0D) * stageArea(stage);
    }

    public static float laserDamage(float blow) {
        return blow * AwakeningAbilityMath.LASER_BLOWS;
    }

    public static double groundSlamRadius(AscensionStage stage, int level) {
        double base = AncientAwakeningAbilityMath.slamRadius(level);
        // Example: a base radius of 10 becomes 60 at TRUE_DEITY.
        return base * switch (stage) {
            case MORTAL -> 1.0D;
            case DEITY -> 2.0D;
            case CREATIVITY -> 4.0D;
            case TRUE_DEITY -> 6.0D;
        };
    }

    public static float groundSlamDamage(float blow) {
        return blow * AwakeningAbilityMath.SLAM_BLOWS;
    }

    public static double groundSlamHorizontalPush(AscensionStage stage, int level) {
        double base = AncientAwakeningAbilityMath.slamHorizontalPush(level);
        return base * switch (stage) {
            case MORTAL -> 1.0D;
            case DEITY -> 1.75D;
            case CREATIVITY -> 3.0D;
            case TRUE_DEITY -> 5.0D;
        };
    }

    public static double groundSlamVerticalPush(AscensionStage stage, int level) {
        double base = AncientAwakeningAbilityMath.slamVerticalPush(level);
        return base * switch (stage) {
            case MORTAL -> 1.0D;
            case DEITY -> 1.45D;
            case CREATIVITY -> 2.25D;
            case TRUE_DEITY -> 3.25D;
        };
    }
}
