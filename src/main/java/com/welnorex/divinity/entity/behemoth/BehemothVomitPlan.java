package com.welnorex.divinity.entity.behemoth;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * What the Behemoth vomits, and how the thrown masses fly.
 *
 * Pure data, so the pick-and-pace logic can be tested without a world.
 */
public final class BehemothVomitPlan
{
    /** The most of his vomited entities alive at once. */
    public static final int MOST = 8;

    /**
     * Not read by any method in this class.
     */
    public static final int MOST_ENDER = 2;

    public static final int WAVE_MIN = 5;
    public static final int WAVE_MAX = 6;

    /** Void entries in a wave of the void lineage. */
    public static final int RIFT_ENDERS_MIN = 2;
    public static final int RIFT_ENDERS_MAX = 3;

    /** Bounds on the wait between two regular vomits. */
    public static final int REGULAR_MIN = 3600;
    public static final int REGULAR_MAX = 6000;

    /** How fast a thrown mass flies. */
    public static final double FLIGHT_SPEED = 6.0;
    public static final int FLIGHT_MIN = 50;
    public static final int FLIGHT_MAX = 180;

    /**
     * Lineages travel as Lineage ordinals. The void lineage is compared by ordinal, so the enum
     * order must not change.
     */
    private static final int VOID = BehemothWeakPoints.Lineage.VOID.ordinal();

    private BehemothVomitPlan()
    {
    }

    /** The lineages that still have at least one weak point left intact. */
    public static boolean[] available(boolean[] destroyed)
    {
        // Indexed by lineage ordinal, while `destroyed` is indexed by weak point and needs at
        // least COUNT entries.
        boolean[] out = new boolean[BehemothWeakPoints.Lineage.values().length];

        for (int k = 0; k < BehemothWeakPoints.COUNT; k++)
        {
            if (!destroyed[k])
            {
                out[BehemothWeakPoints.lineage(k).ordinal()] = true;
            }
        }
        return out;
    }

    /** A random available lineage other than `except` and the void; -1 if there is none. */
    public static int pick(boolean[] available, Random random, int except)
    {
        int total = 0;

        for (int l = 0; l < available.length; l++)
        {
            if (available[l] && l != except && l != VOID)
            {
                total++;
            }
        }

        if (total == 0)
        {
            return -1;
        }

        // Both loops use the same filter, so each eligible lineage is equally likely. For example,
        // with three eligible lineages and r = 1, the second is returned.
        int r = random.nextInt(total);

        for (int l = 0; l < available.length; l++)
        {
            // The post-decrement tests r before lowering it. Because both loops agree, the closing
            // -1 is never reached when total > 0.
            if (available[l] && l != except && l != VOID && r-- == 0)
            {
                return l;
            }
        }
        return -1;
    }

    /** A regular vomit: one or two picked lineages, never the void. */
    public static List<Integer> regular(boolean[] available, Random random)
    {
        List<Integer> out = new ArrayList<>();
        // One or two tries. A try that finds nothing adds nothing, so the list may come back short
        // or empty.
        int n = 1 + random.nextInt(2);

        for (int i = 0; i < n; i++)
        {
            int l = pick(available, random, -1);

            if (l >= 0)
            {
                out.add(l);
            }
        }
        return out;
    }

    /**
     * A wave of WAVE_MIN-WAVE_MAX entries for a lineage. A void wave starts with
     * RIFT_ENDERS_MIN-RIFT_ENDERS_MAX void entries; any other wave is mostly its own
     * lineage, with one void entry when the void is available and `enderRoom` allows.
     */
    public static List<Integer> wave(int lineage, boolean[] available, Random random, int enderRoom)
    {
        List<Integer> out = new ArrayList<>();
        // n is WAVE_MIN to WAVE_MAX inclusive, here 5 or 6.
        int n = WAVE_MIN + random.nextInt(WAVE_MAX - WAVE_MIN + 1);

        if (lineage == VOID)
        {
            int enders = RIFT_ENDERS_MIN + random.nextInt(RIFT_ENDERS_MAX - RIFT_ENDERS_MIN + 1);

            for (int i = 0; i < enders; i++)
            {
                out.add(VOID);
            }

            /* Fill the rest with other available lineages. */
            for (int i = out.size(); i < n; i++)
            {
                // Void is excluded here. When no other lineage is left, the slot is skipped, so a
                // void wave can end up with fewer than n entries.
                int l = pick(available, random, VOID);

                if (l >= 0)
                {
                    out.add(l);
                }
            }
            return out;
        }

        /* Mostly the wave's own lineage, one slot kept for a void entry, the rest
         * picked from the other lineages. */
        int own = n - 1 - random.nextInt(2);

        // own is n - 1 or n - 2, and the loops below add n - 1 entries with or without this one. A
        // wave with no void entry is therefore one short of n. `enderRoom` only gates this one
        // entry.
        if (available[VOID] && enderRoom > 0)
        {
            out.add(VOID);
        }

        for (int i = 0; i < own; i++)
        {
            out.add(lineage);
        }

        for (int i = own + 1; i < n; i++)
        {
            int l = pick(available, random, lineage);
            // Falls back to the wave's own lineage, so a non-void wave never loses a slot here.
            out.add(l >= 0 ? l : lineage);
        }
        return out;
    }

    /**
     * The index of the next queued entry to throw, or -1 while the queue is empty
     * or too many of his entities are alive.
     */
    public static int next(List<Integer> queue, int alive)
    {
        // The queue is always thrown front first. Removing the thrown entry is left to the caller.
        return alive >= MOST || queue.isEmpty() ? -1 : 0;
    }

    /** Flight time in ticks for a distance, clamped to FLIGHT_MIN-FLIGHT_MAX. */
    public static int flightTicks(double distance)
    {
        // Distance 600 gives 100 ticks. Distance 120 gives 20, which is raised to 50. Distance
        // 1200 gives 200, which is cut to 180.
        return (int) Math.max(FLIGHT_MIN, Math.min(FLIGHT_MAX, Math.round(distance / FLIGHT_SPEED)));
    }

    /**
     * The point `u` of the way along the quadratic Bézier from `m` over the control
     * point `c` to `l`.
     */
    public static void at(double[] m, double[] c, double[] l, double u, double[] out)
    {
        // u = 0 gives m and u = 1 gives l. Each component reads only its own index, so `out` may
        // be one of the inputs.
        double v = 1.0 - u;

        for (int i = 0; i < 3; i++)
        {
            out[i] = v * v * m[i] + 2.0 * v * u * c[i] + u * u * l[i];
        }
    }

    /** The control point of an arc: ahead of `m` along `forward`, by 0.45 of the distance to `l`. */
    public static double[] control(double[] m, double[] forward, double[] l)
    {
        double dx = l[0] - m[0];
        double dy = l[1] - m[1];
        double dz = l[2] - m[2];
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // `forward` should be of unit length for the offset to be 0.45 of the distance. When m
        // equals l, the control point equals m.
        double k = 0.45 * d;
        return new double[] {
                m[0] + forward[0] * k,
                m[1] + forward[1] * k,
                m[2] + forward[2] * k};
    }

    /** The length of an arc, summed over 24 straight segments. */
    public static double length(double[] m, double[] c, double[] l)
    {
        // A copy, because the arraycopy below overwrites `a`. A sum of chords never exceeds the
        // true arc length, so curved arcs come out slightly short.
        double[] a = m.clone();
        double[] b = new double[3];
        double sum = 0.0;

        for (int i = 1; i <= 24; i++)
        {
            at(m, c, l, i / 24.0, b);
            double dx = b[0] - a[0];
            double dy = b[1] - a[1];
            double dz = b[2] - a[2];
            sum += Math.sqrt(dx * dx + dy * dy + dz * dz);
            System.arraycopy(b, 0, a, 0, 3);
        }
        return sum;
    }
}
