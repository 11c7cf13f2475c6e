package com.welnorex.divinity.entity.behemoth;

import java.util.List;

/**
 * The Behemoth's body as solid boxes in world space, taken from a
 * {@link BehemothPose}.
 *
 * <p>Bones the pose marks as hidden ({@code BehemothPose.hidden}) are
 * not solid. Nothing here allocates per call: every query writes into
 * scratch arrays or a caller supplied {@link Contact}.
 */
public final class BehemothBody {

    /** The answer to one {@code push} call. */
    public static final class Contact {
        /** Offset that moves the pushed box clear; the inputs are not moved. */
        public float x, y, z;
        /** Unit direction of the most upward push. */
        public float nx, ny, nz;
        /**
         * Set once any pass has moved the box, even if the final offset happens to come out as
         * zero.
         */
        public boolean touched;
        /** The bone of that push, or -1. */
        public int bone = -1;
        /** Its upward component; -1 to start so that anything qualifies. */
        public float up;

        /**
         * Resets every field so a reused Contact carries nothing over from an earlier call.
         */
        void clear() {
            touched = false;
            bone = -1;
            up = -1f;
            nx = ny = nz = 0f;
            x = y = z = 0f;
        }
    }

    /* Bone local bounds of everything solid on each bone, or null for
       a bone with nothing solid. */
    private static final float[][] BONE_BOUNDS = bounds();

    private final int bones = BehemothSkeleton.boneCount();
    /**
     * Row-major 3x4 affine: rows start at 0, 4 and 8, and the translation sits in 3, 7 and 11.
     */
    private final float[][] matrices = new float[bones][12];
    private final float[][] inverses = new float[bones][12];
    /**
     * A cached inverse is valid only while this flag is set; update clears it for every bone.
     */
    private final boolean[] inverted = new boolean[bones];
    private final boolean[] gone = new boolean[bones];
    /* world bounds per bone: minX, minY, minZ, maxX, maxY, maxZ */
    private final float[][] around = new float[bones][6];

    /**
     * Scratch shared by every query, so one instance must not be queried from two threads at once.
     */
    private final float[] corner = new float[3];
    private final float[] local = new float[3];

    /** Set by the first update; until then nothing is solid. */
    private boolean ready;

    /** Take over the bone matrices and hidden bones of a pose. */
    public void update(BehemothPose pose) {
        for (int b = 0; b < bones; b++) {
            float[] m = pose.matrices[b];
            // Copied, so the pose may change after this returns without moving the body.
            System.arraycopy(m, 0, matrices[b], 0, 12);
            // The matrix just changed, so the cached inverse is stale.
            inverted[b] = false;
            gone[b] = pose.hidden[b];

            float[] bb = BONE_BOUNDS[b];
            // Bones with nothing solid keep stale world bounds; every reader skips them through
            // the same null check.
            if (bb == null) continue;

            float[] a = around[b];
            // Starts at opposite extremes so the first corner sets both min and max.
            a[2] = a[1] = a[0] = Float.MAX_VALUE;
            a[5] = a[4] = a[3] = -Float.MAX_VALUE;
            // Bit 4 picks max x, bit 2 max y and bit 1 max z. The world box around the eight
            // transformed corners encloses the rotated bone box, loosely when the bone is rotated.
            for (int c = 0; c < 8; c++) {
                float x = (c & 4) != 0 ? bb[3] : bb[0];
                float y = (c & 2) != 0 ? bb[4] : bb[1];
                float z = (c & 1) != 0 ? bb[5] : bb[2];
                transform(m, x, y, z, corner);
                for (int k = 0; k < 3; k++) {
                    a[k]     = Math.min(a[k],     corner[k]);
                    a[k + 3] = Math.max(a[k + 3], corner[k]);
                }
            }
        }
        ready = true;
    }

    public boolean ready() { return ready; }

    /** Push a box out of the body without stepping up. */
    public Contact push(float cx, float cy, float cz, float ex, float ey, float ez,
                        Contact out) {
        return push(cx, cy, cz, ex, ey, ez, 0f, false, out);
    }

    /**
     * Push a box with center {@code c} and half extents {@code e} out
     * of everything solid, in up to four passes, each resolving the
     * deepest overlap.
     *
     * @param stepUp   what the caller can climb; box tops on a level
     *                 bone lower than this are stepped onto
     * @param noDown   reject pushes that point mostly downward
     */
    public Contact push(float cx, float cy, float cz, float ex, float ey, float ez,
                        float stepUp, boolean noDown, Contact out) {
        // Cleared before the ready check, so a body that has not been updated returns an untouched
        // zero contact.
        out.clear();
        if (!ready) return out;

        // The box is moved through the passes while c stays put, so the result is the total
        // offset.
        float px = cx, py = cy, pz = cz;
        // After four passes the box may still overlap something.
        for (int pass = 0; pass < 4; pass++) {
            // Zero, so only a positive weight can win a pass.
            float bestDepth = 0f;
            int bestBone = -1;
            float bx = 0f, by = 0f, bz = 0f;

            for (int b = 0; b < bones; b++) {
                float[] a = around[b];
                if (BONE_BOUNDS[b] == null || gone[b]) continue;
                // Cheap rejection against the bone's world bounds; merely touching still counts as
                // a candidate.
                if (px + ex < a[0] || px - ex > a[3]
                    || py + ey < a[1] || py - ey > a[4]
                    || pz + ez < a[2] || pz - ez > a[5]) continue;

                float[] m = matrices[b];
                float[] r = inverse(b);
                transform(r, px, py, pz, local);

                /* half extents of the query box in bone space, and the
                   bone's scale along each of its axes */
                float hx = Math.abs(r[0]) * ex + Math.abs(r[1]) * ey + Math.abs(r[2]) * ez;
                float hy = Math.abs(r[4]) * ex + Math.abs(r[5]) * ey + Math.abs(r[6]) * ez;
                float hz = Math.abs(r[8]) * ex + Math.abs(r[9]) * ey + Math.abs(r[10]) * ez;
                // Column lengths are the bone's scale along each local axis, used to turn
                // bone-space distances into world distances.
                float sx = length(m[0], m[4], m[8]);
                float sy = length(m[1], m[5], m[9]);
                float sz = length(m[2], m[6], m[10]);

                List<BehemothSkeleton.Box> boxes = BehemothSkeleton.bone(b).boxes();
                for (int i = 0; i < boxes.size(); i++) {
                    BehemothSkeleton.Box box = boxes.get(i);
                    if (!box.solid) continue;

                    // Moving by -ox0 clears the box past its low x side, and +ox1 clears it past
                    // its high side. If both are positive, the boxes overlap on x.
                    float ox0 = local[0] + hx - box.x0;
                    float ox1 = box.x1 - (local[0] - hx);
                    float oy0 = local[1] + hy - box.y0;
                    float oy1 = box.y1 - (local[1] - hy);
                    float oz0 = local[2] + hz - box.z0;
                    float oz1 = box.z1 - (local[2] - hz);
                    /* no overlap on some axis means no collision */
                    if (ox0 <= 0f || ox1 <= 0f
                        || oy0 <= 0f || oy1 <= 0f
                        || oz0 <= 0f || oz1 <= 0f) continue;

                    // If depth stays at MAX_VALUE, noDown rejected every axis.
                    float depth = Float.MAX_VALUE;
                    float vx = 0f, vy = 0f, vz = 0f;
                    /* the bone's up axis points mostly up */
                    boolean level = m[5] > 0.85f * sy;
                    // Axis 3 is the step-up option along local y, tried after the three plain
                    // exits.
                    for (int axis = 0; axis < 4; axis++) {
                        float move, d;
                        // Takes the shorter way out on this axis. For example, ox0 = 0.3 and ox1 =
                        // 0.1 gives move = +0.1.
                        if (axis == 0)      { move = ox1 < ox0 ? ox1 : -ox0; d = Math.abs(move) * sx; }
                        else if (axis == 1) { move = oy1 < oy0 ? oy1 : -oy0; d = Math.abs(move) * sy; }
                        else if (axis == 2) { move = oz1 < oz0 ? oz1 : -oz0; d = Math.abs(move) * sz; }
                        else {
                            // oy1 * sy is the box top above the query box's bottom in world units.
                            // Stepping is allowed only on a level bone and only when that height
                            // is within stepUp.
                            if (!level || stepUp <= 0f || oy1 * sy > stepUp) continue;
                            /* step onto the top of the box, preferred over
                               any real push */
                            move = oy1; d = 0f;
                        }

                        // A step moves along local y, like axis 1.
                        int along = axis == 3 ? 1 : axis;
                        // The world-up cosine of this push. The floor avoids dividing by zero when
                        // move is zero.
                        float dot = m[4 + along] * move / Math.max(1e-6f,
                            Math.abs(move) * length(m[along], m[4 + along], m[8 + along]));
                        // Below -0.5 means more than 30 degrees below horizontal.
                        if (noDown && dot < -0.5f) continue;
                        // Strict, so on a tie the earlier axis wins. A real push always has
                        // positive depth, so a step with d = 0 beats it.
                        if (d < depth) {
                            depth = d;
                            vx = along == 0 ? move : 0f;
                            vy = along == 1 ? move : 0f;
                            vz = along == 2 ? move : 0f;
                        }
                    }
                    if (depth == Float.MAX_VALUE) continue;

                    // A step has zero depth, so it is weighed by its world rise to still compete.
                    // Across all bones and boxes, the heaviest push wins the pass.
                    float weight = depth > 0f ? depth : Math.abs(vy) * sy;
                    if (weight > bestDepth) {
                        bestDepth = weight;
                        bestBone = b;
                        // Only the 3x3 part is applied, because this is a direction and offset,
                        // not a point.
                        bx = m[0] * vx + m[1] * vy + m[2] * vz;
                        by = m[4] * vx + m[5] * vy + m[6] * vz;
                        bz = m[8] * vx + m[9] * vy + m[10] * vz;
                    }
                }
            }

            if (bestBone < 0) break;
            float l = length(bx, by, bz);
            // A zero-length push cannot be normalized, so resolving stops here.
            if (l < 1e-6f) break;

            float ux = bx / l, uy = by / l, uz = bz / l;
            /* land a hair clear of the surface */
            bx += ux * 0.001f; by += uy * 0.001f; bz += uz * 0.001f;
            px += bx; py += by; pz += bz;

            out.touched = true;
            // The first push is always recorded. A later one replaces it only if it points more
            // upward.
            if (out.bone < 0 || uy > out.up) {
                out.bone = bestBone;
                out.up = uy;
                out.nx = ux; out.ny = uy; out.nz = uz;
            }
        }

        // Includes the 0.001 clearance added on each pass.
        out.x = px - cx;
        out.y = py - cy;
        out.z = pz - cz;
        return out;
    }

    /** Is this point within {@code margin} of anything solid? */
    public boolean near(float x, float y, float z, float margin) {
        if (!ready) return false;
        for (int b = 0; b < bones; b++) {
            float[] a = around[b];
            if (BONE_BOUNDS[b] == null || gone[b]) continue;
            if (x + margin < a[0] || x - margin > a[3]
                || y + margin < a[1] || y - margin > a[4]
                || z + margin < a[2] || z - margin > a[5]) continue;

            float[] m = matrices[b];
            transform(inverse(b), x, y, z, local);
            // The world margin in bone units per axis. For example, margin 0.5 on a bone scaled 2
            // becomes 0.25. The 1e-3 floor bounds the result for a collapsed axis.
            float mx = margin / Math.max(1e-3f, length(m[0], m[4], m[8]));
            float my = margin / Math.max(1e-3f, length(m[1], m[5], m[9]));
            float mz = margin / Math.max(1e-3f, length(m[2], m[6], m[10]));

            List<BehemothSkeleton.Box> boxes = BehemothSkeleton.bone(b).boxes();
            for (int i = 0; i < boxes.size(); i++) {
                BehemothSkeleton.Box box = boxes.get(i);
                if (!box.solid) continue;
                // Strict bounds, so a point exactly at the margin is not near.
                if (local[0] > box.x0 - mx && local[0] < box.x1 + mx
                    && local[1] > box.y0 - my && local[1] < box.y1 + my
                    && local[2] > box.z0 - mz && local[2] < box.z1 + mz) return true;
            }
        }
        return false;
    }

    /** A world point in bone local space, through the cached inverse. */
    public void toBone(int bone, float x, float y, float z, float[] out) {
        transform(inverse(bone), x, y, z, out);
    }

    /** Bone local back to world. */
    public void fromBone(int bone, float x, float y, float z, float[] out) {
        transform(matrices[bone], x, y, z, out);
    }

    /** minX, minY, minZ, maxX, maxY, maxZ of everything solid that is shown. */
    public void bounds(float[] out) {
        // If nothing solid is shown, out is left with min above max.
        out[2] = out[1] = out[0] = Float.MAX_VALUE;
        out[5] = out[4] = out[3] = -Float.MAX_VALUE;
        for (int b = 0; b < bones; b++) {
            if (BONE_BOUNDS[b] == null || gone[b]) continue;
            for (int k = 0; k < 3; k++) {
                out[k]     = Math.min(out[k],     around[b][k]);
                out[k + 3] = Math.max(out[k + 3], around[b][k + 3]);
            }
        }
    }

    /* Computed lazily, at most once per update. */
    private float[] inverse(int b) {
        if (!inverted[b]) {
            invert(matrices[b], inverses[b]);
            inverted[b] = true;
        }
        return inverses[b];
    }

    private static void transform(float[] m, float x, float y, float z, float[] out) {
        out[0] = m[0] * x + m[1] * y + m[2] * z + m[3];
        out[1] = m[4] * x + m[5] * y + m[6] * z + m[7];
        out[2] = m[8] * x + m[9] * y + m[10] * z + m[11];
    }

    private static float length(float x, float y, float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /* Affine inverse: the 3x3 part inverted through cofactors, then the
       translation mapped through it and negated. */
    static void invert(float[] m, float[] r) {
        float a = m[0], b = m[1], c = m[2];
        float d = m[4], e = m[5], f = m[6];
        float g = m[8], h = m[9], i = m[10];

        float co00 = e * i - f * h;
        float co01 = -(d * i - f * g);
        float co02 = d * h - e * g;
        float det = a * co00 + b * co01 + c * co02;
        // A near-singular matrix gets det = 1e-12 with its sign dropped. This gives huge but
        // finite entries instead of dividing by zero.
        if (Math.abs(det) < 1e-12f) det = 1e-12f;
        float inv = 1f / det;

        // The transposed cofactors over det form the inverse of the 3x3 part.
        r[0] = co00 * inv;                       r[1] = -(b * i - c * h) * inv; r[2] = (b * f - c * e) * inv;
        r[4] = co01 * inv;                       r[5] = (a * i - c * g) * inv;  r[6] = -(a * f - c * d) * inv;
        r[8] = co02 * inv;                       r[9] = -(a * h - b * g) * inv; r[10] = (a * e - b * d) * inv;

        // The inverse translation is -R * t.
        r[3]  = -(r[0] * m[3] + r[1] * m[7] + r[2] * m[11]);
        r[7]  = -(r[4] * m[3] + r[5] * m[7] + r[6] * m[11]);
        r[11] = -(r[8] * m[3] + r[9] * m[7] + r[10] * m[11]);
    }

    /**
     * The bone-local union of each bone's solid boxes, or null if it has none.
     */
    private static float[][] bounds() {
        int n = BehemothSkeleton.boneCount();
        float[][] out = new float[n][];
        for (int b = 0; b < n; b++) {
            /* minX, minY, minZ, maxX, maxY, maxZ */
            float[] bb = null;
            List<BehemothSkeleton.Box> boxes = BehemothSkeleton.bone(b).boxes();
            for (BehemothSkeleton.Box box : boxes) {
                if (!box.solid) continue;
                // The first solid box seeds the bounds, so no sentinel values are needed.
                if (bb == null) {
                    bb = new float[]{box.x0, box.y0, box.z0, box.x1, box.y1, box.z1};
                    continue;
                }
                bb[0] = Math.min(bb[0], box.x0); bb[1] = Math.min(bb[1], box.y0); bb[2] = Math.min(bb[2], box.z0);
                bb[3] = Math.max(bb[3], box.x1); bb[4] = Math.max(bb[4], box.y1); bb[5] = Math.max(bb[5], box.z1);
            }
            out[b] = bb;
        }
        return out;
    }
}
