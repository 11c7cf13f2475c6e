/*
 * Describes the eleven weak points by index: their lineage, key, maximum and side. It also builds
 * one flat table of hit-boxes when the class loads, where each entry pairs a weak point with the
 * skeleton bone it moves with and its bone-local bounds. Callers iterate j from 0 to hitCount()-1,
 * use hitPoint(j) to find the owner, and place the box in the world through the pose's bone
 * matrices. One weak point can own several hit-boxes, so the table is longer than COUNT.
 */
package com.welnorex.divinity.entity.behemoth;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The Behemoth's eleven weak points and their hit-boxes over the skeleton
 * positioned by a pose.
 *
 * Pure data: no world, no rendering.
 */
public final class BehemothWeakPoints
{
    /**
     * The vomit plan indexes arrays by these ordinals, so reordering the constants changes which
     * lineage each slot means.
     */
    public enum Lineage { BREATH, LEGS, VOID, BONES, FLESH }

    /** Number of weak points. */
    public static final int COUNT = 11;

    /**
     * The index layout is gills 0-5, eyes 6-7, rift 8, wound 9 and rot 10, eleven in all, which
     * matches COUNT and the length of KEYS and MAX.
     */
    public static final int FIRST_GILL = 0, GILLS = 6;
    public static final int FIRST_EYES = GILLS, EYES = 2;
    public static final int RIFT = FIRST_EYES + EYES;
    public static final int WOUND = RIFT + 1;
    public static final int ROT = WOUND + 1;

    private static final String[] KEYS = {
            "gill_1", "gill_2", "gill_3", "gill_4", "gill_5", "gill_6",
            "eyes_1", "eyes_2", "rift", "wound", "rot" };

    /** Maxima, in the order of the key list. */
    private static final double[] MAX = {
            5.0e7, 5.0e7, 5.0e7, 5.0e7, 5.0e7, 5.0e7,
            1.2e8, 1.2e8, 1.8e8, 1.4e8, 1.4e8 };

    /* Hit-boxes in bone-local coordinates: the weak point each belongs to, the bone
     * it moves with, and its extents there. */
    private static final int[] HIT_POINT;
    /**
     * Each bound is six floats: minimum x, y, z followed by maximum x, y, z, in the frame of
     * HIT_BONE[j].
     */
    private static final int[] HIT_BONE;
    private static final float[][] HIT_LOCAL;

    /**
     * Entries are added in a fixed order: six gills, two eye clusters, three rift boxes, two wound
     * halves, then one box per rot bone. centre() depends on this order because it uses the first
     * box it finds.
     */
    static
    {
        List<int[]> owners = new ArrayList<>();
        List<float[]> bounds = new ArrayList<>();

        /* The gills' own boxes. */
        for (int i = 0; i < GILLS; i++)
        {
            int bone = BehemothSkeleton.GILLS[i];
            owners.add(new int[] { FIRST_GILL + i, bone });
            // The pad arguments are x on both sides, y below, y above and z on both sides.
            bounds.add(pad(solidBounds(bone, null), 3, 3, 3, 3));
        }

        /* Both eye clusters, from every eye that belongs to them, moving with their neck segment. */
        for (int c = 0; c < EYES; c++)
        {
            // Each eye box is shifted by its eye bone's px, py, pz before it grows the cluster
            // bounds. The result is attached to the neck segment, not to the eyes.
            int neck = BehemothSkeleton.NECK[BehemothSkeleton.EYE_CLUSTER_NECK[c]];
            float[] b = empty();

            // EYE_CLUSTERS[c] holds a start index into EYES followed by a count.
            for (int e = BehemothSkeleton.EYE_CLUSTERS[c][0]; e < BehemothSkeleton.EYE_CLUSTERS[c][0]
                    + BehemothSkeleton.EYE_CLUSTERS[c][1]; e++)
            {
                BehemothSkeleton.Bone eye = BehemothSkeleton.bone(BehemothSkeleton.EYES[e]);

                for (BehemothSkeleton.Box box : eye.boxes())
                {
                    // Unlike solidBounds, this loop takes every box of the eye, whether or not it
                    // is solid.
                    grow(b, eye.px + box.x0, eye.py + box.y0, eye.pz + box.z0, eye.px + box.x1, eye.py + box.y1, eye.pz + box.z1);
                }
            }

            owners.add(new int[] { FIRST_EYES + c, neck });
            bounds.add(pad(b, 7, 9, 9, 9));
        }

        /* The rift, split along z into three hit-boxes. */
        for (float[] b : splitAlongZ(BehemothSkeleton.RIFT, 3))
        {
            owners.add(new int[] { RIFT, BehemothSkeleton.RIFT });
            // The rift's boxes reach 14 above against 4 below.
            bounds.add(pad(b, 6, 4, 14, 4));
        }

        /* The wound, in two halves. */
        for (float[] b : splitAlongZ(BehemothSkeleton.WOUND, 2))
        {
            owners.add(new int[] { WOUND, BehemothSkeleton.WOUND });
            bounds.add(pad(b, 4, 4, 4, 4));
        }

        /* The rot bones, one box each. */
        for (int k = 0; k < BehemothSkeleton.ROT.length; k++)
        {
            int bone = BehemothSkeleton.ROT[k];
            owners.add(new int[] { ROT, bone });
            bounds.add(pad(solidBounds(bone, null), 4, 4, 4, 4));
        }

        // The temporary lists are flattened into parallel arrays that share the index j.
        HIT_POINT = new int[owners.size()];
        HIT_BONE = new int[owners.size()];
        HIT_LOCAL = new float[owners.size()][];

        for (int j = 0; j < owners.size(); j++)
        {
            HIT_POINT[j] = owners.get(j)[0];
            HIT_BONE[j] = owners.get(j)[1];
            HIT_LOCAL[j] = bounds.get(j);
        }
    }

    private BehemothWeakPoints()
    {
    }

    public static String key(int point)
    {
        return KEYS[point];
    }

    public static double max(int point)
    {
        return MAX[point];
    }

    public static Lineage lineage(int point)
    {
        if (point < FIRST_EYES)
        {
            return Lineage.BREATH;
        }
        if (point < RIFT)
        {
            return Lineage.LEGS;
        }

        // Point 8 is the void, 9 is bones, and every later index is flesh.
        return point == RIFT ? Lineage.VOID : point == WOUND ? Lineage.BONES : Lineage.FLESH;
    }

    /** Which side a weak point is on: 1 or -1, 0 for the rift. */
    public static float side(int point)
    {
        if (point < FIRST_EYES)
        {
            // A gill whose pivot px is exactly zero counts as side -1.
            return BehemothSkeleton.bone(BehemothSkeleton.GILLS[point]).px > 0 ? 1.0f : -1.0f;
        }
        if (point < RIFT)
        {
            // Point 7, the second eye cluster, is -1, and point 6 is 1.
            return point == RIFT - 1 ? -1.0f : 1.0f;
        }

        return point == RIFT ? 0.0f : point == WOUND ? 1.0f : -1.0f;
    }

    public static int hitCount()
    {
        return HIT_POINT.length;
    }

    public static int hitPoint(int j)
    {
        return HIT_POINT[j];
    }

    /** The eight corners of a hit-box, under a pose, in world space (24 floats). */
    public static void hitCorners(BehemothPose pose, int j, float[] out)
    {
        float[] m = pose.matrices[HIT_BONE[j]];
        float[] b = HIT_LOCAL[j];

        for (int c = 0; c < 8; c++)
        {
            // Bit 2 of c picks maximum x, bit 1 maximum y and bit 0 maximum z. For example, c = 5
            // (binary 101) gives (maxX, minY, maxZ).
            float x = (c & 4) != 0 ? b[3] : b[0];
            float y = (c & 2) != 0 ? b[4] : b[1];
            float z = (c & 1) != 0 ? b[5] : b[2];

            // The matrix is read row-major, with translation in m[3], m[7] and m[11]. Only its
            // first twelve entries are used.
            out[c * 3]     = m[0] * x + m[1] * y + m[2] * z + m[3];
            out[c * 3 + 1] = m[4] * x + m[5] * y + m[6] * z + m[7];
            out[c * 3 + 2] = m[8] * x + m[9] * y + m[10] * z + m[11];
        }
    }

    /** The centre of a hit-box, under a pose, in world space. */
    public static void hitCentre(BehemothPose pose, int j, float[] out)
    {
        float[] m = pose.matrices[HIT_BONE[j]];
        float[] b = HIT_LOCAL[j];

        float x = (b[0] + b[3]) * 0.5f;
        float y = (b[1] + b[4]) * 0.5f;
        float z = (b[2] + b[5]) * 0.5f;

        out[0] = m[0] * x + m[1] * y + m[2] * z + m[3];
        out[1] = m[4] * x + m[5] * y + m[6] * z + m[7];
        out[2] = m[8] * x + m[9] * y + m[10] * z + m[11];
    }

    /** The world position of a weak point: the centre of its first hit-box. */
    public static void centre(BehemothPose pose, int point, float[] out)
    {
        // This is a linear scan. If no hit-box belongs to the point, out is left unchanged.
        for (int j = 0; j < HIT_POINT.length; j++)
        {
            if (HIT_POINT[j] == point)
            {
                hitCentre(pose, j, out);
                return;
            }
        }
    }

    /* -- bounds over bones ------------------------------------------------- */

    private static float[] empty()
    {
        // The bounds start inverted so the first grow sets both ends. If nothing grows them, min
        // stays above max.
        return new float[] {
                Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
    }

    private static void grow(float[] b, float x0, float y0, float z0, float x1, float y1, float z1)
    {
        b[0] = Math.min(b[0], x0); b[1] = Math.min(b[1], y0); b[2] = Math.min(b[2], z0);
        b[3] = Math.max(b[3], x1); b[4] = Math.max(b[4], y1); b[5] = Math.max(b[5], z1);
    }

    private static float[] solidBounds(int bone, List<BehemothSkeleton.Box> only)
    {
        float[] b = empty();

        // When a list is given, it replaces the bone's own boxes and the bone argument is ignored,
        // but non-solid boxes are still skipped.
        for (BehemothSkeleton.Box box : only != null ? only : BehemothSkeleton.bone(bone).boxes())
        {
            if (box.solid)
            {
                grow(b, box.x0, box.y0, box.z0, box.x1, box.y1, box.z1);
            }
        }

        return b;
    }

    private static List<float[]> splitAlongZ(int bone, int parts)
    {
        List<BehemothSkeleton.Box> boxes = new ArrayList<>();

        for (BehemothSkeleton.Box box : BehemothSkeleton.bone(bone).boxes())
        {
            if (box.solid)
            {
                boxes.add(box);
            }
        }

        // Sorting by z0 + z1, twice each box's z centre, orders the boxes from front to back.
        boxes.sort(Comparator.comparingDouble(a -> a.z0 + a.z1));

        List<float[]> out = new ArrayList<>();

        for (int p = 0; p < parts; p++)
        {
            // Integer division spreads the boxes across the parts. For example, 7 boxes in 3 parts
            // give the cuts 0, 2, 4, 7, so the parts hold 2, 2 and 3 boxes. With fewer boxes than
            // parts, some parts are empty and come back inverted.
            int from = boxes.size() * p / parts;
            int to = boxes.size() * (p + 1) / parts;
            out.add(solidBounds(bone, boxes.subList(from, to)));
        }

        return out;
    }

    private static float[] pad(float[] b, float x0, float y0, float y1, float z)
    {
        return new float[] { b[0] - x0, b[1] - y0, b[2] - z, b[3] + x0, b[4] + y1, b[5] + z };
    }
}
