package com.welnorex.divinity.entity.behemoth;

/**
 * An oriented box in plain arrays, built from its eight corners.
 *
 * <p>The third axis is derived as the cross product of the first two
 * rather than taken from the measured edge, so the basis stays
 * orthonormal even for very thin boxes.
 */
public final class BehemothBox {
    private double ox, oy, oz;
    /* unit directions of the three edges out of the first corner */
    private final double[][] axes = new double[3][3];
    private final double[] lengths = new double[3];

    /* Axis aligned bounds, for cheap rejection */
    public double minX, minY, minZ, maxX, maxY, maxZ;

    /** Eight corners as x, y, z triples; corners 4, 2 and 1 are the far
     *  ends of the three edges out of corner 0. */
    public void set(double[] c) {
        // Corner 0 is the origin that every along() coordinate is measured from.
        ox = c[0]; oy = c[1]; oz = c[2];

        /* corners 4, 2 and 1 are i, j, k off the first one */
        double[][] e = new double[3][3];
        for (int i = 0; i < 3; i++) {
            // For i = 0, 1, 2 this gives corners 4, 2, 1; times 3 indexes the x of that triple.
            int k = 4 >> i;
            e[i][0] = c[k * 3] - ox;
            e[i][1] = c[k * 3 + 1] - oy;
            e[i][2] = c[k * 3 + 2] - oz;
        }

        unit(e[0], axes[0]);
        // Removes the first axis from the second edge, so axes[1] is perpendicular even if the
        // edges are not.
        double pj = dot(e[1], axes[0]);
        double[] v = {e[1][0] - axes[0][0] * pj, e[1][1] - axes[0][1] * pj, e[1][2] - axes[0][2] * pj};
        unit(v, axes[1]);
        /* the cross of the first two, not e[2], flipped to the side the
           third edge points to */
        double[] cx = {axes[0][1] * axes[1][2] - axes[0][2] * axes[1][1],
            axes[0][2] * axes[1][0] - axes[0][0] * axes[1][2],
            axes[0][0] * axes[1][1] - axes[0][1] * axes[1][0]};
        // Keeps the third axis on the side of the actual third edge, so contains() covers the
        // measured corners.
        if (dot(cx, e[2]) < 0) { cx[0] = -cx[0]; cx[1] = -cx[1]; cx[2] = -cx[2]; }
        unit(cx, axes[2]);

        // Each length is the edge's projection onto its axis, floored at 0. A slanted third edge
        // therefore gives a shorter depth than its raw length.
        for (int i = 0; i < 3; i++) lengths[i] = Math.max(0, dot(e[i], axes[i]));

        minX = minY = minZ = Double.MAX_VALUE;
        maxX = maxY = maxZ = -Double.MAX_VALUE;
        for (int i = 0; i < 8; i++) {
            minX = Math.min(minX, c[i * 3]);
            minY = Math.min(minY, c[i * 3 + 1]);
            minZ = Math.min(minZ, c[i * 3 + 2]);
            maxX = Math.max(maxX, c[i * 3]);
            maxY = Math.max(maxY, c[i * 3 + 1]);
            maxZ = Math.max(maxZ, c[i * 3 + 2]);
        }
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static void unit(double[] v, double[] out) {
        double l = Math.sqrt(dot(v, v));
        // A degenerate edge yields a zero axis instead of NaN.
        double inv = l > 1.0E-9 ? 1.0 / l : 0;
        out[0] = v[0] * inv; out[1] = v[1] * inv; out[2] = v[2] * inv;
    }

    private double along(int a, double x, double y, double z) {
        return (x - ox) * axes[a][0] + (y - oy) * axes[a][1] + (z - oz) * axes[a][2];
    }

    /**
     * Boundaries are inclusive. A negative margin shrinks the box.
     */
    public boolean contains(double x, double y, double z, double margin) {
        for (int i = 0; i < 3; i++) {
            double t = along(i, x, y, z);
            if (t < -margin || t > lengths[i] + margin) return false;
        }
        return true;
    }

    /** The nearest point on or in the box to this one. */
    public void nearest(double x, double y, double z, double[] out) {
        out[0] = ox; out[1] = oy; out[2] = oz;
        for (int i = 0; i < 3; i++) {
            // Each box coordinate is clamped into [0, length], so a point inside maps to itself.
            double t = Math.max(0, Math.min(lengths[i], along(i, x, y, z)));
            out[0] += axes[i][0] * t;
            out[1] += axes[i][1] * t;
            out[2] += axes[i][2] * t;
        }
    }

    /** Where a ray enters the box, between 0 and {@code max}, or NaN if it misses. */
    public double ray(double x, double y, double z, double dx, double dy, double dz, double max) {
        // Slab test. t is in units of the direction's length, and an origin inside the box returns
        // 0.
        double enter = 0, exit = max;
        for (int i = 0; i < 3; i++) {
            double p = along(i, x, y, z);
            double d = dx * axes[i][0] + dy * axes[i][1] + dz * axes[i][2];
            // Parallel to this pair of faces: a miss unless the origin already lies between them.
            if (Math.abs(d) < 1.0E-12) {
                if (p < 0 || p > lengths[i]) return Double.NaN;
                continue;
            }
            double t0 = -p / d, t1 = (lengths[i] - p) / d;
            // A negative d reverses which face is entered first.
            if (t0 > t1) { double s = t0; t0 = t1; t1 = s; }
            enter = Math.max(enter, t0);
            exit = Math.min(exit, t1);
            if (enter > exit) return Double.NaN;
        }
        return enter;
    }
}
