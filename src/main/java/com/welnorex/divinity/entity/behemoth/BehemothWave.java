package com.welnorex.divinity.entity.behemoth;

/**
 * The way a wave runs from him: how far each kind carries, how hard it throws and
 * lifts, and how likely it is to break.
 *
 * Everything here depends only on the distance from him.
 *
 * Pure data: no world, no rendering.
 */
public final class BehemothWave
{
    /** How far a wave front travels per tick. */
    public static final double SPEED = 5.0D * 30.0D;

    /**
     * Kinds index every table here and must be 0 to 3.
     */
    public static final int CRY = 0;
    public static final int STEP = 1;
    public static final int STOMP = 2;
    public static final int FALL = 3;

    /** How far a wave of each kind carries. */
    private static final double[] CARRIES = {1500.0, 300.0, 600.0, 1600.0};

    /** How far a wave of each kind can still break. */
    private static final double[] BREAKS = {320.0, 160.0, 260.0, 420.0};

    /** How hard a wave throws, at its source and at the edge of its reach. */
    private static final double[] THROW_NEAR = {1.38, 0.75, 2.1, 2.6};
    private static final double[] THROW_FAR = {0.18, 0.12, 0.2, 0.25};

    /** How high a wave lifts, at its source and at the edge of its reach. */
    private static final double[] LIFT_NEAR = {0.47, 0.28, 0.62, 0.95};
    private static final double[] LIFT_FAR = {0.12, 0.06, 0.1, 0.14};

    private BehemothWave()
    {
    }

    /** How far from him a wave has run, `ticks` after it was made. */
    public static double front(double ticks)
    {
        // Negative ticks give a front of 0.
        return Math.max(0.0D, ticks) * SPEED;
    }

    public static double carries(int kind)
    {
        return CARRIES[kind];
    }

    public static double breaks(int kind)
    {
        return BREAKS[kind];
    }

    /** How far a wave of this kind runs, judged by the further of its two reaches. */
    public static double runs(int kind)
    {
        // For every kind the carry is the further reach, but the max keeps this true if the tables
        // change.
        return Math.max(CARRIES[kind], BREAKS[kind]);
    }

    /** How hard a wave throws a body. Zero past what it carries. */
    public static double thrown(int kind, double distance)
    {
        double k = reach(kind, distance);
        // At the carry edge this is THROW_FAR, not zero, and it drops to zero just beyond. A stomp
        // at 300 of 600 gives k = 0.5 and 0.2 + 1.9 * 0.33 ≈ 0.83.
        return k < 0.0D ? 0.0D : THROW_FAR[kind] + (THROW_NEAR[kind] - THROW_FAR[kind]) * Math.pow(k, 1.6D);
    }

    /** How high a wave lifts a body. Zero past what it carries. */
    public static double lifted(int kind, double distance)
    {
        double k = reach(kind, distance);
        return k < 0.0D ? 0.0D : LIFT_FAR[kind] + (LIFT_NEAR[kind] - LIFT_FAR[kind]) * k * k;
    }

    /**
     * The chance a wave breaks a body `distance` from him: none at its edge,
     * certain at its source. The cry falls off more steeply than the others.
     */
    public static double breakChance(int kind, double distance)
    {
        if (distance >= BREAKS[kind])
        {
            return 0.0D;
        }

        // A fall at 210 of 420 gives 0.5^0.8 ≈ 0.57. A cry at 160 of 320 gives 0.5^1.2 ≈ 0.44.
        return Math.pow(1.0D - distance / BREAKS[kind], kind == CRY ? 1.2D : 0.8D);
    }

    /** How close a body is to him: 1 at the source, 0 at the edge of the carry, -1 beyond. */
    private static double reach(int kind, double distance)
    {
        if (distance > CARRIES[kind])
        {
            return -1.0D;
        }

        // A negative distance counts as the source.
        return 1.0D - Math.max(0.0D, distance) / CARRIES[kind];
    }
}
