package com.welnorex.divinity.entity.behemoth;

/**
 * The stomp attack: the forefeet rise, hold high and slam down.
 *
 * <p>This class holds the timing, the height envelope and the radii of the
 * attack.</p>
 */
public final class BehemothStomp {

    private BehemothStomp() {}

    /** Frames spent raising the forefeet. */
    public static final int RAISE = 42;
    /** Frames held high before the collapse. */
    public static final int HOLD = 18;
    /** Frames of the collapse itself. */
    public static final int SLAM = 10;
    /** Total clip length in frames. */
    public static final int LENGTH = RAISE + HOLD + SLAM;

    /** How high the forefeet lift, in model px. */
    public static final float LIFT = 190f;
    public static final float SOLE_AHEAD = 22f;
    public static final float CRUSH = 44f;

    /** Radii in model px. */
    public static final float NEAR = 210f;
    public static final float LOW = 260f;
    public static final float REACH = 150f;

    public static final float SHOCK = 300f;
    public static final float SHOCK_HIGH = 40f;

    /** Eased progress 0..1 over the raise, for {@code age} given as a
     * fraction of the clip. */
    public static double along(double age) {
        // 70 equals LENGTH, so age * 70 turns the clip fraction into frames. Only the first RAISE
        // = 42 frames advance q.
        double q = Math.max(0.0, Math.min(1.0, age * LENGTH / RAISE));
        return q * q * (3 - 2 * q);
    }

    /** Height 0..1 of the forefeet for {@code age} given as a fraction of the
     * clip: lift, hold, collapse. */
    public static double height(double age) {
        double t = age * LENGTH;
        if (t <= 0 || t >= LENGTH) return 0;
        if (t < RAISE) {
            double q = t / RAISE;
            // For example, age 0.5 is frame 35, where q is about 0.83 and the height about 0.93.
            return q * q * (3 - 2 * q);
        }
        if (t < RAISE + HOLD) return 1;
        // Collapse with an ease-in.
        double q = (t - RAISE - HOLD) / SLAM;
        // Frame 65, halfway through the slam, gives 1 - 0.25 = 0.75, and the height reaches 0 at
        // frame 70.
        return 1 - q * q;
    }

    /** True during the slam frames. */
    public static boolean slamming(double age) {
        return age >= RAISE + HOLD && age <= LENGTH;
    }
}
