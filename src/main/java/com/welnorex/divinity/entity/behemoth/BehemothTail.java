package com.welnorex.divinity.entity.behemoth;

/**
 * The tail sweep: its timing envelope and club geometry.
 *
 * <p>The club sits on the last tail bone, so its path comes from the pose
 * matrices of {@link BehemothPose}.</p>
 */
public final class BehemothTail {

    private BehemothTail() {}

    public static final int WIND = 40;
    public static final int LOCK = 10;
    public static final int STRIKE = 8;
    public static final int HOLD = 6;
    public static final int BACK = 34;
    /**
     * This equals WIND + STRIKE + HOLD + BACK = 40 + 8 + 6 + 34; LOCK is not part of the sum.
     */
    public static final int LENGTH = 88;

    /** Club centre along the last tail bone's local z axis, in model px. */
    public static final float CLUB_Z = -96f;
    /** Club radius in model px. */
    public static final float CLUB_RADIUS = 34f;

    public static final float TO_CLUB = 540f;
    /** Farthest target distance from the tail root, in model px. */
    public static final float REACH = 565f;
    /** Targets nearer than this to the tail root are not swept. */
    public static final float TOO_NEAR = 300f;
    /** Largest angle, in degrees, off the root's -Z axis that the sweep covers. */
    public static final float BEHIND = 80f;

    /** True once the clip has ended. */
    public static boolean over(double age) {
        return age >= LENGTH;
    }

    /** True while the club is striking. */
    public static boolean striking(double age) {
        return age >= WIND && age < WIND + STRIKE + HOLD;
    }

    /** 0..1: rises early in the wind-up, falls during the strike. */
    public static float wind(float age) {
        if (age < 0f) return 0f;
        // Reaches 1 by frame 14 (35% of WIND) and holds there. It then falls to 0 over the 8
        // strike frames and stays 0.
        if (age < WIND) return smooth(Math.min(1f, age / (WIND * 0.35f)));
        return 1f - smooth(Math.min(1f, (age - WIND) / STRIKE));
    }

    /** 0..1: rises over the wind-up, zero otherwise. */
    public static float tremble(float age) {
        return age < 0f || age >= WIND ? 0f : smooth(age / (float) WIND);
    }

    private static float smooth(float v) {
        float c = Math.max(0f, Math.min(1f, v));
        return c * c * (3f - 2f * c);
    }

    /**
     * 0..1: eases in during the strike, holds, then eases out over the
     * recovery.
     */
    public static float steer(float age) {
        if (age < WIND) return 0f;
        if (age < WIND + STRIKE) return smooth((age - WIND) / (float) STRIKE);
        if (age < WIND + STRIKE + HOLD) return 1f;
        // Frame 44, halfway through the strike, gives 0.5. The recovery ends at frame 88, which is
        // LENGTH.
        return 1f - smooth(Math.min(1f, (age - WIND - STRIKE - HOLD) / (float) BACK));
    }

    /** Position of the club centre in {@code pose}. */
    public static void club(BehemothPose pose, float[] out) {
        float[] m = pose.matrices[BehemothSkeleton.TAIL[BehemothSkeleton.TAIL.length - 1]];
        // This is the local point (0, 0, CLUB_Z) through the row-major matrix: the third column
        // times CLUB_Z, plus the translation.
        out[0] = m[2] * CLUB_Z + m[3];
        out[1] = m[6] * CLUB_Z + m[7];
        out[2] = m[10] * CLUB_Z + m[11];
    }

    /**
     * Where the tail attaches: the root tail bone's translation.
     */
    public static void root(BehemothPose pose, float[] out) {
        float[] m = pose.matrices[BehemothSkeleton.TAIL[0]];
        out[0] = m[3];
        out[1] = m[7];
        out[2] = m[11];
    }

    /**
     * Is {@code (x, y, z)} in the cone the tail can sweep: toward -Z from the
     * tail root, between {@link #TOO_NEAR} and {@link #REACH} away, and at
     * most {@link #BEHIND} degrees off that axis?
     */
    public static boolean behind(BehemothPose pose, float x, float y, float z) {
        float[] r = new float[3];
        root(pose, r);
        float dx = x - r[0], dy = y - r[1], dz = z - r[2];
        float dd = dx * dx + dy * dy + dz * dz;
        // Distances are compared squared, from 300² to 565².
        if (dz >= 0 || dd > REACH * REACH || dd < TOO_NEAR * TOO_NEAR) return false;
        // Here dz < 0, so the angle from -Z lies in [0, 90) degrees. The angle uses only x and z;
        // y counts toward the distance alone.
        return Math.toDegrees(Math.atan2(Math.abs(dx), -dz)) <= BEHIND;
    }
}
