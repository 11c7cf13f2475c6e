package com.welnorex.divinity.entity.behemoth;

/**
 * The Behemoth's cry as curves over a clock in ticks: a rise, a hold
 * and a fall, with the mouth and the voice following their own
 * timing.
 */
public final class BehemothCry {
    private BehemothCry() {}

    public static final int RISE = 50;
    /* the voice starts this many ticks in */
    public static final int VOICE = 36;
    public static final int HOLD = 220;
    public static final int FALL = 60;
    public static final int VOICE_LENGTH = 250;

    /**
     * 330 ticks in total.
     */
    public static final int LENGTH = RISE + HOLD + FALL;

    public static final int BRAKE_AT_MOST = 140;

    public static final int EVERY_MIN = 1800;
    public static final int EVERY_SPREAD = 1200;

    /** Overall strength of the cry, 0 to 1. */
    public static float intensity(double clock) {
        if (clock < 0 || clock >= LENGTH) return 0f;
        if (clock < RISE) return smooth((float) (clock / RISE));
        if (clock < RISE + HOLD) return 1f;
        return 1f - smooth((float) ((clock - RISE - HOLD) / FALL));
    }

    /** How far open the mouth is, 0 to 1; it opens a little after the rise starts. */
    public static float mouth(double clock) {
        if (clock < 0 || clock >= LENGTH) return 0f;
        if (clock < RISE) {
            // The mouth starts at tick 8 and is fully open at tick 50, where the rise ends.
            return smooth(Math.max(0f, (float) ((clock - 8) / 42)));
        }
        if (clock < RISE + HOLD) return 1f;
        // The mouth closes over 48 ticks, 12 before the fall ends.
        return 1f - smooth((float) Math.min(1, (clock - RISE - HOLD) / 48));
    }

    /** Loudness of the voice, 0 to 1, starting {@link #VOICE} ticks in. */
    public static float voice(double clock) {
        double v = clock - VOICE;
        if (v < 0) return 0f;
        // The voice swells over 30 ticks (full at clock 66). It fades from 200 to 250 ticks in, so
        // it is silent from clock 286 on.
        float swell = smooth((float) Math.min(1, v / 30.0));
        float fade = v < 200.0 ? 1f
            : (float) Math.max(0, 1 - (v - 200.0) / 50.0);
        return swell * fade;
    }

    private static float smooth(float x) {
        x = Math.max(0, Math.min(1, x));
        // Smoothstep 3x² - 2x³: 0 and 1 at the ends, 0.5 at the midpoint.
        return x * x * (3 - 2 * x);
    }
}
