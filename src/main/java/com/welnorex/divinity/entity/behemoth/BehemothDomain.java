package com.welnorex.divinity.entity.behemoth;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The Behemoth's domain as functions of a distance {@code d}: inside
 * {@link #RADIUS} everything deepens toward the center.
 */
public final class BehemothDomain {
    private BehemothDomain() {}

    /** Where the domain ends. */
    public static final double RADIUS = 10000.0;

    /* the far wall starts fading here */
    public static final double SEEN_FROM = 20_000.0;
    /* and is gone from here */
    public static final double SEEN_UNTIL = 22_000.0;

    /* {distance, visibility}, outermost first */
    private static final double[][] VISIBILITY = {
        {10_000, 200},
        {5_000, 100},
        {2_000, 50},
        {600, 25},
        {0, 25},
    };

    public static final double ENTRY = 450;
    /* visibility outside the domain */
    private static final double OUTSIDE = 2_500;

    private static final float LIGHT_AT_EDGE = 0.45f;
    private static final float LIGHT_AT_IT = 0.15f;

    public static final int MIST_FADES = 20 * 60;
    public static final int MIST_RETURNS = 40 * 60;

    /** The mist after the Behemoth's death: full, fading out once the
     *  cry is over, then coming back much later. */
    public static float mistAfterDeath(double sinceDeath) {
        // The mist is full until 270 ticks, fades over MIST_FADES, stays at 0, then returns from
        // 69,600 over MIST_RETURNS.
        double fading = (sinceDeath - 270.0) / BehemothDomain.MIST_FADES;
        double back = (sinceDeath - 69600.0)
            / BehemothDomain.MIST_RETURNS;
        if (back > 0) return smooth((float) Math.min(1, back));
        return 1f - smooth((float) Math.max(0, Math.min(1, fading)));
    }

    /** The distance pushed further out as the mist thins. */
    public static double through(double d, float mist) {
        float t = Math.max(0, Math.min(1, mist));
        // Mist 1 leaves d unchanged. Mist 0 adds 32,000, beyond SEEN_UNTIL and RADIUS, so wall and
        // depth read 0.
        return d + (1.0 - t) * 32_000.0;
    }

    /** 0 at the edge and beyond, 1 at the center, linear in between. */
    public static float depth(double d) {
        if (d >= RADIUS) return 0;
        // A negative d counts as the center. For example, d = 2,500 gives 0.75.
        return (float) (1 - Math.max(0, d) / RADIUS);
    }

    /**
     * How much of the wall shows at this distance: rising across the
     * entry band around the edge, full out to {@link #SEEN_FROM}, gone
     * by {@link #SEEN_UNTIL}.
     */
    public static float wall(double d) {
        if (d < RADIUS - ENTRY || d > SEEN_UNTIL) return 0f;
        if (d < RADIUS + ENTRY) return smooth((float) ((d - RADIUS + ENTRY) / (2 * ENTRY)));
        // RADIUS + 10,000 and + 12,000 match SEEN_FROM and SEEN_UNTIL only while RADIUS is 10,000.
        if (d > RADIUS + 10_000) return 1f - smooth((float) ((d - RADIUS - 10_000) / 2_000));
        return 1f;
    }

    /** How many dead stand around a player at this distance. */
    public static int crowd(double d) {
        float k = depth(d);
        if (k <= 0) return 0;
        // 4 at the edge up to 24 at the center. For example, d = 5,000 gives k = 0.5 and 4 + 5 =
        // 9.
        return 4 + Math.round(20 * k * k);
    }

    /** The chance of a giant at this distance. */
    public static float giantChance(double d) {
        float k = depth(d);
        if (k <= 0) return 0f;
        // 0.004 at the edge up to 0.184 at the center.
        return 0.004f + 0.18f * k * k * k;
    }

    /** How many giants at this distance. */
    public static int giants(double d) {
        float k = depth(d);
        if (k <= 0) return 0;
        // 1 at the edge up to 4 at the center.
        return 1 + Math.round(3 * k * k);
    }

    /** A slight darkening that grows toward the center. */
    public static float veil(double d) {
        float k = depth(d);
        // 1 outside down to 0.915 at the center.
        return 1f - 0.085f * (float) Math.pow(k, 1.5);
    }

    /** Light level: 1 outside, darker deeper in. */
    public static float light(double d) {
        float in = entry(d);
        if (in <= 0) return 1f;
        float k = (float) Math.pow(depth(d), 0.7);
        float deep = LIGHT_AT_EDGE + (LIGHT_AT_IT - LIGHT_AT_EDGE) * k;
        // Eases from 1 toward the deep value across the entry band. At d = 0 the result is 0.15.
        return 1f + (deep - 1f) * in;
    }

    /* Visibility from the table, interpolated logarithmically between
     * entries. */
    private static double table(double d) {
        // Rows run outward to inward. The first row at or below d bounds the interval. For
        // example, d = 3,500 gives t = 0.5 and sqrt(100 * 50) ≈ 70.7.
        for (int i = 1; i < VISIBILITY.length; i++) {
            double[] outer = VISIBILITY[i - 1];
            double[] inner = VISIBILITY[i];
            if (d >= inner[0]) {
                double t = (outer[0] - d) / (outer[0] - inner[0]);
                return Math.exp(Math.log(outer[1]) + (Math.log(inner[1]) - Math.log(outer[1])) * t);
            }
        }
        // Reached only for negative d.
        return VISIBILITY[VISIBILITY.length - 1][1];
    }

    public static double visibility(double d) {
        if (d >= RADIUS) return Double.MAX_VALUE;
        double seen = table(d);
        /* eased from the outside value to the table's across the entry band */
        float in = entry(d);
        // A log blend. For example, in = 0.5 with table 200 gives sqrt(2,500 * 200) ≈ 707.
        return Math.exp(Math.log(OUTSIDE) + (Math.log(seen) - Math.log(OUTSIDE)) * in);
    }

    /** 0 outside, rising to 1 across the entry band inside the edge. */
    public static float entry(double d) {
        // 0 at and beyond RADIUS, 1 from RADIUS - ENTRY inward.
        return smooth((float) ((RADIUS - d) / ENTRY));
    }

    private static float smooth(float x) {
        x = Math.max(0, Math.min(1, x));
        return x * x * (3 - 2 * x);
    }

    /** Spars as {@code {x, z, height, width, second width, thickness}},
     *  laid in rings from a fixed seed so every client sees the same. */
    public static float[][] bank() {
        // Changing the seed, the order of the add calls, or the order of the draws inside add
        // reshuffles every spar.
        Random r = new Random(691);
        float a = (float) RADIUS;
        List<float[]> spars = new ArrayList<>();
        add(spars, r, 90, 0.93f * a, 1.02f * a, 0, 650, 2400, 3800, 0.20f);
        add(spars, r, 70, 0.75f * a, 0.93f * a, 150, 1000, 2800, 4400, 0.18f);
        add(spars, r, 60, 0.35f * a, 0.75f * a, 300, 1300, 3200, 5200, 0.16f);
        add(spars, r, 40, 0,         0.90f * a, 1200, 1900, 2000, 3600, 0.10f);
        return spars.toArray(new float[0][]);
    }

    private static void add(List<float[]> out, Random r, int n,
                            float inner, float outer, float loY, float hiY,
                            float wNear, float wFar, float lift) {
        for (int i = 0; i < n; i++) {
            // Each spar jitters up to 0.8 of its slot, so neighbours stay at least 0.2 of a slot
            // apart and never swap.
            double ang = (i + r.nextFloat() * 0.8f) * Math.PI * 2 / n;
            // The square root skews distances toward the outer radius. It gives uniform area
            // density only when inner is 0.
            float dist = inner + (outer - inner) * (float) Math.sqrt(r.nextFloat());
            float w = wNear + (wFar - wNear) * r.nextFloat();
            out.add(new float[]{
                (float) Math.cos(ang) * dist,
                (float) Math.sin(ang) * dist,
                loY + (hiY - loY) * r.nextFloat(),
                w, w * (0.45f + r.nextFloat() * 0.20f),
                lift * (0.75f + r.nextFloat() * 0.5f)
            });
        }
    }

}
