/*
 * Damps enchantment levels past a natural maximum: linear up to it, square-root growth beyond it.
 */
package com.welnorex.divinity.enchantment;

public final class DivineScaling {
    private DivineScaling() {
    }

    /**
     * With naturalMax 2, level 1 gives 1, level 11 gives 2 + 3 = 5, and negative levels give 0.
     */
    public static double reach(int level, int naturalMax) {
        if (level <= naturalMax) {
            return Math.max(0, level);
        }
        return naturalMax + Math.sqrt(level - naturalMax);
    }

    public static int reachCount(int level, int naturalMax) {
        // Level 4 with max 2 gives floor(3.41) = 3.
        return (int) Math.floor(reach(level, naturalMax));
    }

    public static double clamp(double value, double max) {
        if (!Double.isFinite(value)) {
            return max;
        }
        return Math.min(value, max);
    }
}
