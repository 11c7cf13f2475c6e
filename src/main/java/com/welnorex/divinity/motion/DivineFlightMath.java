/*
 * Turns a flight charge into a cruise speed on a 1.6-power curve between 0.6 and 2.8. It also maps
 * a speed back to its linear place in that range and gives a per-stage multiplier. The other
 * constants are only declared here.
 */
package com.welnorex.divinity.motion;

import com.welnorex.divinity.ascension.AscensionStage;

import net.minecraft.util.Mth;

/**
 * 蓄力飞行的数学常量与纯函数。
 * <p>
 * 速度曲线 {@code V = MIN + (MAX-MIN)·charge^1.6}。
 */
public final class DivineFlightMath {
    private DivineFlightMath() {}

    public static final double MIN_SPEED = 0.6;
    public static final double MAX_SPEED = 2.8;
    public static final int RAMP_TICKS = 110;
    public static final double SUPERSONIC = 2.0;
    /**
     * 70% of SUPERSONIC, which is 1.4.
     */
    public static final double REARM = SUPERSONIC * 0.7;
    public static final double RAM_SPEED = 1.0;
    public static final double IMPACT_SPEED = 1.25;
    public static final float RAM_DAMAGE = 30.0F;
    public static final float IMPACT_DAMAGE = 60.0F;

    /** charge 先夹到 [0,1]。 */
    public static double cruise(float charge) {
        // Charge 0.5 gives 0.6 + 2.2 × 0.33, about 1.33. Charges outside 0..1 give the end speeds.
        return MIN_SPEED + (MAX_SPEED - MIN_SPEED) * Math.pow(Mth.clamp(charge, 0, 1), 1.6);
    }

    /** speed 在 [MIN,MAX] 中的归一位置。 */
    public static float fraction(double speed) {
        // Linear, so this does not undo cruise: cruise(0.5) maps back to about 0.33.
        return (float) Mth.clamp((speed - MIN_SPEED) / (MAX_SPEED - MIN_SPEED), 0, 1);
    }

    /** 阶位倍率。 */
    public static float rankMultiplier(AscensionStage stage) {
        return switch (stage) {
            case CREATIVITY -> 2f;
            case TRUE_DEITY -> 4f;
            default -> 1f;
        };
    }
}
