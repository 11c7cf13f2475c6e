/*
 * Linear ramps over awakening level for leap and slam movement numbers.
 */
package com.welnorex.divinity.amplification;

public final class AncientAwakeningAbilityMath {
    private AncientAwakeningAbilityMath() {}

    /**
     * Maps level 5 to 0 and level 20 to 1, so each method returns its base at 5 and its base plus
     * the full span at 20. Example: level 11 gives 0.4, a leap horizontal speed of 3.0. Levels
     * below 5 give negative progress.
     */
    private static float progress(int level) {
        int clamped = AncientAwakeningMath.clampLevel(level);
        return (clamped - 5) / 15.0F;
    }

    public static double leapHorizontalVelocity(int level) {
        return 2.0D + progress(level) * 2.5D;
    }

    public static double leapVerticalVelocity(int level) {
        return 1.35D + progress(level) * 0.95D;
    }

    /**
     * Negated so the result is a downward velocity: -2.4 at level 5 and -4.0 at level 20.
     */
    public static double slamDownwardVelocity(int level) {
        return -(2.4D + progress(level) * 1.6D);
    }

    public static double slamRadius(int level) {
        return 7.0D + progress(level) * 11.0D;
    }

    public static double slamHorizontalPush(int level) {
        return 1.2D + progress(level) * 2.0D;
    }

    public static double slamVerticalPush(int level) {
        return 0.35D + progress(level) * 0.55D;
    }
}
