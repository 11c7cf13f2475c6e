package com.welnorex.divinity.entity.behemoth;

/**
 * Timings of the fall and of the cry that follows it.
 */
public final class BehemothFall {
    private BehemothFall() {}

    /** Tick at which the fall lands. */
    public static final int IMPACT_TICK = (int) Math.ceil(170.0);

    /** The cry starts 50 ticks after the impact. */
    public static final int CRY_AT = IMPACT_TICK + 50;

    public static final int CRY_RISE = 40;
    public static final int CRY_HOLD = 150;
    public static final int CRY_FADE = 90;
    /**
     * 280 ticks, so the cry runs from 220 to 499 ticks after the fall.
     */
    public static final int CRY_LENGTH = CRY_RISE + CRY_HOLD + CRY_FADE;

    /** Ticks into the cry at which the voice sound plays. */
    public static final int CRY_VOICE = 26;

    public static final float CRUSH = 0.6F;

    public static final double DUST_SECONDS = 9.0;

    public static final float FEET_STILL = 0.15F;

    /**
     * Whether the fall crossed its impact point between the previous progress value and
     * this one.
     */
    public static boolean struck(float before, float after) {
        // True on one call only per crossing of 0.85, because a before value already at 0.85 fails
        // the test.
        return before < 0.85F && after >= 0.85F;
    }

    /** Pan side for the fall, opposite to the sign of foeX. */
    public static float side(double foeX) {
        // A foeX of exactly 0 gives 1.
        return foeX > 0.0 ? -1.0F : 1.0F;
    }

    // ---- the death voice ----------------------------------------------------

    /** Strength of the cry against ticks since the fall: it rises, holds, then fades. */
    public static float cry(double sinceFell) {
        double c = sinceFell - CRY_AT;
        if (c < 0.0 || c >= CRY_LENGTH) {
            return 0.0F;
        }
        if (c < CRY_RISE) {
            return smooth((float) (c / CRY_RISE));
        }
        if (c < CRY_RISE + CRY_HOLD) {
            return 1.0F;
        }
        return 1.0F - smooth((float) ((c - CRY_RISE - CRY_HOLD) / CRY_FADE));
    }

    /**
     * How open the mouth is against ticks since the fall: it lags the cry by 8 ticks and
     * closes over 82.
     */
    public static float mouth(double sinceFell) {
        double c = sinceFell - CRY_AT - 8.0;
        // The window runs 272 ticks from tick 228. The fade starts at 190 and, taking 82 ticks,
        // ends exactly at 272.
        if (c < 0.0 || c >= (CRY_LENGTH - 8)) {
            return 0.0F;
        }
        if (c < CRY_RISE) {
            return smooth((float) (c / CRY_RISE));
        }
        if (c < CRY_RISE + CRY_HOLD) {
            return 1.0F;
        }
        return 1.0F - smooth((float) ((c - CRY_RISE - CRY_HOLD) / 82.0));
    }

    /** Tick at which the cry's voice plays. */
    public static long voiceAt(long fellAt) {
        return fellAt + CRY_AT + CRY_VOICE;
    }

    /**
     * Smoothstep with its input clamped to [0, 1]; for example, 0.5 gives 0.5 and 0.25 gives
     * 0.15625.
     */
    private static float smooth(float v) {
        float k = Math.max(0.0F, Math.min(1.0F, v));
        return k * k * (3.0F - 2.0F * k);
    }

}
