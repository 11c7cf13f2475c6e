/*
 * Lookup tables and formulas that turn an amplification level from 0 to 20 into attack, defense,
 * regeneration and knockback numbers. Each table has 21 entries indexed by the clamped level, so
 * out-of-range levels read the nearest end instead of failing.
 */
package com.welnorex.divinity.amplification;

public final class AncientAmplificationMath {
    /**
     * This is the top level, where every table's last index and the Roman numeral list end.
     */
    public static final int MAX_LEVEL = 20;

    private AncientAmplificationMath() {}

    /**
     * Index 0 renders as "0" rather than a numeral.
     */
    private static final String[] ROMAN = {
            "0", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX",
            "X", "XI", "XII", "XIII", "XIV", "XV", "XVI", "XVII", "XVIII", "XIX", "XX"
    };

    public static String roman(int level) {
        return ROMAN[clampLevel(level)];
    }

    public static int clampLevel(int level) {
        return Math.max(0, Math.min(MAX_LEVEL, level));
    }

    /**
     * Gems clamp to 0..8 and armor pieces to 0..4, and their product over four, with integer
     * division, adds a resonance bonus. Example: 3 gems and 2 pieces give 2 + 3 + 1 = 6, while 8
     * gems and 4 pieces give 4 + 8 + 8 = 20, exactly the cap.
     */
    public static int effectiveLevel(int gemLevel, int armorPieces) {
        int gems = Math.max(0, Math.min(8, gemLevel));
        int pieces = Math.max(0, Math.min(4, armorPieces));
        int resonanceBonus = (gems * pieces) / 4;
        return clampLevel(pieces + gems + resonanceBonus);
    }

    /* Flat bonus added before the percentage buff. */
    private static final float[] FLAT_ATTACK_DAMAGE = {
            0.0F, 3.0F, 6.0F, 10.0F, 15.0F, 22.0F, 31.0F, 42.0F, 55.0F, 69.0F,
            84.0F, 101.0F, 120.0F, 141.0F, 165.0F, 191.0F, 220.0F, 250.0F, 282.0F, 315.0F, 350.0F
    };

    /* Percent sized so multiplier stays 1 + PCT / 100 and level 20 hits ~+750%. */
    private static final float[] ATTACK_BONUS_PERCENT = {
            0.0F, 15.0F, 30.0F, 50.0F, 75.0F, 95.0F, 120.0F, 150.0F, 180.0F, 210.0F,
            245.0F, 280.0F, 320.0F, 360.0F, 405.0F, 450.0F, 500.0F, 555.0F, 615.0F, 680.0F, 750.0F
    };

    /**
     * Fraction of incoming damage removed; at level 20 the player keeps 10%.
     */
    private static final float[] DAMAGE_RESISTANCE = {
            0.0F, 0.10F, 0.20F, 0.35F, 0.50F, 0.55F, 0.60F, 0.64F, 0.68F, 0.71F,
            0.74F, 0.76F, 0.78F, 0.80F, 0.82F, 0.84F, 0.85F, 0.87F, 0.88F, 0.89F, 0.90F
    };

    private static final float[] REGENERATION_HP_PER_SECOND = {
            0.0F, 0.5F, 1.0F, 2.0F, 3.3F, 3.8F, 4.3F, 4.9F, 5.5F, 6.0F,
            6.5F, 7.0F, 7.5F, 8.1F, 8.8F, 9.5F, 10.2F, 10.9F, 11.7F, 12.5F, 13.3F
    };

    /**
     * Saturates at 1.0 from level 8 upward.
     */
    private static final float[] KNOCKBACK_RESISTANCE = {
            0.0F, 0.15F, 0.30F, 0.45F, 0.60F, 0.70F, 0.80F, 0.90F, 1.00F, 1.00F,
            1.00F, 1.00F, 1.00F, 1.00F, 1.00F, 1.00F, 1.00F, 1.00F, 1.00F, 1.00F, 1.00F
    };

    public static float flatAttackDamage(int level) {
        return FLAT_ATTACK_DAMAGE[clampLevel(level)];
    }

    public static float attackBonusPercent(int level) {
        return ATTACK_BONUS_PERCENT[clampLevel(level)];
    }

    /**
     * Example: level 20 gives 1 + 750 / 100 = 8.5.
     */
    public static float attackMultiplier(int level) {
        return 1.0F + attackBonusPercent(level) / 100.0F;
    }

    /**
     * Adds the flat bonus first, then applies the percentage multiplier, then awakening's
     * multiplier, and a level of 0 or below skips its stage. Example: a raw 5 at level 20 with no
     * awakening gives (5 + 350) × 8.5 = 3017.5.
     */
    public static float amplifiedBlow(float raw, int amplificationLevel, int awakeningLevel) {
        float blow = raw;
        if (amplificationLevel > 0) {
            blow = (blow + flatAttackDamage(amplificationLevel))
                    * attackMultiplier(amplificationLevel);
        }
        if (awakeningLevel > 0) {
            blow *= AncientAwakeningMath.attackDamageMultiplier(awakeningLevel);
        }
        return Math.max(0.0F, blow);
    }

    public static float damageResistance(int level) {
        return DAMAGE_RESISTANCE[clampLevel(level)];
    }

    public static float regenerationHpPerSecond(int level) {
        return REGENERATION_HP_PER_SECOND[clampLevel(level)];
    }

    public static float knockbackResistance(int level) {
        return KNOCKBACK_RESISTANCE[clampLevel(level)];
    }
}
