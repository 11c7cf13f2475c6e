/*
 * Maps an awakening level to fixed stat values. Each method first clamps the level into 5..20,
 * then either feeds it into a linear duration formula or uses it directly as an index into one of
 * eight per-level tables. Nothing is stored between calls, so the methods can be called in any
 * order.
 */
package com.welnorex.divinity.amplification;

public final class AncientAwakeningMath {
    /**
     * Levels below MIN_LEVEL or above MAX_LEVEL behave exactly like these bounds in every method
     * here.
     */
    public static final int MIN_LEVEL = 5;
    public static final int MAX_LEVEL = 20;

    /** Length of the exhaustion that follows an awakening, in ticks (ten minutes). */
    public static final int EXHAUSTION_DURATION_TICKS = 12000;

    /*
     * Per-level tables indexed directly by the clamped level; entries 0..4 are unused placeholders.
     */
    private static final float[] SIZE_MULTIPLIER = {
            1.00f, 1.00f, 1.00f, 1.00f, 1.00f, 2.00f, 2.10f, 2.20f, 2.30f, 2.40f,
            2.50f, 2.60f, 2.75f, 2.90f, 3.05f, 3.20f, 3.40f, 3.60f, 3.80f, 4.00f, 4.25f
    };
    /**
     * Each table holds 21 entries, so any clamped level from 5 to 20 is a valid index. Raising
     * MAX_LEVEL past 20 needs every table to grow with it.
     */
    private static final float[] MAX_HEALTH_MULTIPLIER = {
            1.00f, 1.00f, 1.00f, 1.00f, 1.00f, 2.00f, 2.10f, 2.20f, 2.35f, 2.50f,
            2.65f, 2.80f, 3.00f, 3.20f, 3.40f, 3.60f, 3.85f, 4.10f, 4.40f, 4.70f, 5.00f
    };
    private static final float[] MOVEMENT_SPEED_BONUS = {
            0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.50f, 0.55f, 0.60f, 0.65f, 0.70f,
            0.75f, 0.80f, 0.85f, 0.90f, 0.95f, 1.00f, 1.10f, 1.20f, 1.30f, 1.40f, 1.50f
    };
    private static final float[] ATTACK_SPEED_BONUS = {
            0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.30f, 0.34f, 0.38f, 0.42f, 0.46f,
            0.50f, 0.55f, 0.60f, 0.65f, 0.70f, 0.75f, 0.80f, 0.85f, 0.90f, 0.95f, 1.00f
    };
    private static final float[] ATTACK_DAMAGE_MULTIPLIER = {
            1.00f, 1.00f, 1.00f, 1.00f, 1.00f, 1.50f, 1.57f, 1.65f, 1.75f, 1.85f,
            1.95f, 2.05f, 2.20f, 2.35f, 2.50f, 2.65f, 2.80f, 2.95f, 3.10f, 3.30f, 3.50f
    };
    private static final float[] REACH_BONUS = {
            0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 3.0f, 3.3f, 3.6f, 4.0f, 4.3f,
            4.6f, 5.0f, 5.5f, 6.0f, 6.5f, 7.0f, 7.5f, 8.0f, 8.5f, 9.0f, 10.0f
    };
    private static final float[] ARMOR_BONUS = {
            0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 10.0f, 12.0f, 14.0f, 16.0f, 18.0f,
            20.0f, 22.0f, 24.0f, 27.0f, 30.0f, 33.0f, 36.0f, 40.0f, 44.0f, 48.0f, 52.0f
    };
    private static final float[] TOUGHNESS_BONUS = {
            0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 4.0f, 5.0f, 6.0f, 7.0f, 8.0f,
            9.0f, 10.0f, 12.0f, 14.0f, 16.0f, 18.0f, 20.0f, 22.0f, 24.0f, 27.0f, 30.0f
    };

    private AncientAwakeningMath() {
    }

    /**
     * Pulls the level into MIN_LEVEL..MAX_LEVEL: level 3 becomes 5, level 25 becomes 20, and level
     * 12 is unchanged.
     */
    public static int clampLevel(int level) {
        return Math.max(MIN_LEVEL, Math.min(MAX_LEVEL, level));
    }

    /** Sixty seconds plus four seconds per level above five: 60 seconds at level 5, 120 seconds at level 20. */
    public static int durationTicks(int level) {
        int clamped = clampLevel(level);
        // Seconds are converted at twenty ticks per second; level 12 gives (60 + 7 × 4) × 20 =
        // 1760 ticks, or 88 seconds.
        return (60 + (clamped - MIN_LEVEL) * 4) * 20;
    }

    public static float sizeMultiplier(int level) {
        // The clamped level is the table index, so level 12 reads the thirteenth entry, 2.75, and
        // level 30 clamps to 20 and reads the last entry, 4.25.
        return SIZE_MULTIPLIER[clampLevel(level)];
    }

    public static float maxHealthMultiplier(int level) {
        return MAX_HEALTH_MULTIPLIER[clampLevel(level)];
    }

    public static float movementSpeedBonus(int level) {
        return MOVEMENT_SPEED_BONUS[clampLevel(level)];
    }

    public static float attackSpeedBonus(int level) {
        return ATTACK_SPEED_BONUS[clampLevel(level)];
    }

    public static float attackDamageMultiplier(int level) {
        return ATTACK_DAMAGE_MULTIPLIER[clampLevel(level)];
    }

    public static float reachBonus(int level) {
        return REACH_BONUS[clampLevel(level)];
    }

    public static float armorBonus(int level) {
        return ARMOR_BONUS[clampLevel(level)];
    }

    public static float toughnessBonus(int level) {
        return TOUGHNESS_BONUS[clampLevel(level)];
    }
}
