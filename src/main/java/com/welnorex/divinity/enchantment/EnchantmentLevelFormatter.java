package com.welnorex.divinity.enchantment;

/**
 * Enchantment levels as Roman numerals at any height, not only the ten vanilla translates. Levels
 * below 1, and from 4000 on, which numerals cannot write, stay as digits.
 */
public final class EnchantmentLevelFormatter {
    private static final int[] VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    private static final String[] NUMERALS = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

    private EnchantmentLevelFormatter() {
    }

    /** For example 4 gives IV, 14 gives XIV and 255 gives CCLV. */
    public static String format(int level) {
        if (level < 1 || level >= 4000) {
            return Integer.toString(level);
        }
        StringBuilder out = new StringBuilder();
        int rest = level;
        for (int i = 0; i < VALUES.length; i++) {
            while (rest >= VALUES[i]) {
                out.append(NUMERALS[i]);
                rest -= VALUES[i];
            }
        }
        return out.toString();
    }
}
