package com.welnorex.divinity.entity.behemoth;

/**
 * The behemoth's interior as a walkable corridor.
 *
 * <p>The corridor is a chain of tapered capsules between stations along the
 * way, joined by an ellipsoid chest. The heart inside the chest is solid,
 * except for a cleft above it.
 *
 * <p>Built from the animated pose each tick, so the interior follows the
 * body as it moves.
 */
public final class BehemothInside {
    // Number of centreline stations along the way.
    public static final int STATIONS = BehemothSkeleton.WAY.length;

    /** Largest share the corridor narrows by under full squeeze. */
    public static final float SQUEEZE = 0.15f;

    // Stations in world space, their radii, and the torso transform with its
    // inverse.
    final float[] at = new float[STATIONS * 3];
    final float[] radius = new float[STATIONS];
    final float[] trunk = new float[12];
    private final float[] trunkInverse = new float[12];
    /**
     * Every toTrunk call overwrites this scratch, so calls on one instance must not overlap, and
     * it is read straight after each toTrunk.
     */
    private final float[] local = new float[3];
    private boolean ready;

    /** Rebuild from this tick's pose; squeeze (clamped to 0..1) narrows the corridor. */
    public void update(BehemothPose pose, float squeeze) {

        // Squeeze 1 gives 0.85 of the base radius, squeeze 0.5 gives 0.925, and values outside
        // 0..1 are clamped.
        float narrow = 1 - SQUEEZE * Math.max(0, Math.min(1, squeeze));

        for (int i = 0; i < STATIONS; i++) {
            var m = pose.matrices[BehemothSkeleton.WAY_BONE[i]];
            var w = BehemothSkeleton.WAY[i];

            // The row-major 3x4 pose matrix is applied to the way point, whose fourth entry is its
            // base radius.
            at[i * 3] = m[0] * w[0] + m[1] * w[1] + m[2] * w[2] + m[3];
            at[i * 3 + 1] = m[4] * w[0] + m[5] * w[1] + m[6] * w[2] + m[7];
            at[i * 3 + 2] = m[8] * w[0] + m[9] * w[1] + m[10] * w[2] + m[11];
            radius[i] = w[3] * narrow;

        }

        // The chest and heart are measured in the torso's frame.
        System.arraycopy(pose.matrices[BehemothSkeleton.TORSO], 0, trunk, 0, 12);
        BehemothInside.invert(trunk, trunkInverse);
        this.ready = true;

    }

    public boolean ready() {

        return ready;

    }

    /**
     * Clearance of a point: positive inside the corridor, negative in the
     * wall. Spans before {@code station} are ignored.
     */
    public float depth(float x, float y, float z, float clear, int station) {

        float best = -Float.MAX_VALUE;
        int first = Math.max(0, station);
        // Span i runs from station i to i+1, so there are STATIONS - 1 spans. A negative station
        // is treated as 0.
        for (int i = first; i + 1 < STATIONS; i++) {
            float d = inWay(i, x, y, z, clear, null);
            // A point behind the head of the first span is not inside it.
            if (i == first && first > 0) {
                // A point behind the head counts as negative by how far behind it is.
                d = Math.min(d, along(i, x, y, z));
            }

            best = Math.max(best, d);

        }
        best = Math.max(best, inChest(x, y, z, clear, null));
        // Inside the corridor the heart is still solid.
        if (best >= 0) {
            float post = outOfHeart(x, y, z, clear, null);
            if (post < 0) return post;
        }

        return best;

    }

    /**
     * Writes the push that moves a point back into the corridor. A point in
     * the wall is pushed only if the shortest way out is within
     * {@code flat}; inside the corridor only the heart pushes.
     */
    public void keep(float x, float y, float z, float clear, float flat, int station, Push out) {

        out.moved = false;
        out.x = out.y = out.z = 0;
        // Before the first update the cleared result stands: no push.
        if (!ready) return;

        float[] scratch = new float[3];
        float[] nearest = null;
        float nearestLength = Float.MAX_VALUE;
        float best = -Float.MAX_VALUE;
        int first = Math.max(0, station);
        for (int i = first; i + 1 < STATIONS; i++) {
            // A point behind the head of the first span is not its business.
            if (i == first && first > 0 && along(i, x, y, z) < 0) {
                
                // Unlike depth, the span is skipped outright here, so it offers no push.
                continue;
            
            }
            float d = inWay(i, x, y, z, clear, scratch);
            best = Math.max(best, d);

            float length = BehemothInside.length(scratch);

            // Keep the shortest way out of any wall the point is in.
            if (d < 0 && length < nearestLength) {

                nearestLength = length;
                // The copy is needed because scratch is rewritten by the next span and by the
                // chest.
                nearest = scratch.clone();

            }

        }

        float chest = inChest(x, y, z, clear, scratch);
        best = Math.max(best, chest);

        if (chest < 0 && length(scratch) < nearestLength) {

            nearestLength = length(scratch);
            nearest = scratch.clone();

        }

        // Inside the corridor, only the heart can push the point out.
        if (best >= 0) {

            float post = outOfHeart(x, y, z, clear, scratch);
            // Inside the corridor, wall pushes are dropped even if the heart does not push.
            if (post < 0) set(out, scratch);

            return;

        }

        // Points deeper in the wall than flat are left where they are.
        if (nearest != null && nearestLength <= flat) {

            set(out, nearest);

        }

    }

    private static void set(Push out, float[] v) {

        var l = BehemothInside.length(v);

        out.x = v[0];
        out.y = v[1];
        out.z = v[2];
        // The normal is written only when moved; otherwise nx, ny and nz keep whatever they held
        // before.
        out.moved = l > 1e-5f;

        if (out.moved) {

            out.nx = v[0] / l;
            out.ny = v[1] / l;
            out.nz = v[2] / l;

        }

    }

    /** Clearance inside span i's tapered capsule; writes the push to its surface if asked. */
    private float inWay(int i, float x, float y, float z, float clear, float[] push) {

        int a = i * 3;
        int b = a + 3;
        float sx = at[b] - at[a], sy = at[b + 1] - at[a + 1], sz = at[b + 2] - at[a + 2];
        float d = sx * sx + sy * sy + sz * sz;
        // A span shorter than about 0.001 projects everything to its head.
        float u = d < 1e-6f ? 0 : (((x - at[a]) * sx + (y - at[a + 1]) * sy + (z - at[a + 2]) * sz) / d);

        u = Math.max(0, Math.min(1, u));

        float cx = at[a] + sx * u, cy = at[a + 1] + sy * u, cz = at[a + 2] + sz * u;
        // The radius tapers linearly along the span. Radii 100 and 60 at u = 0.5 with clear 10
        // give 70.
        float r = radius[i] + (radius[i + 1] - radius[i]) * u - clear;
        float ox = x - cx, oy = y - cy, oz = z - cz;
        float off = (float) Math.sqrt(ox * ox + oy * oy + oz * oz);

        if (push != null) {

            // The push rescales the offset so the point sits r from the centreline. A point on the
            // centreline has no direction and gets no push.
            float s = off > 1e-5f ? (r - off) / off : 0;

            push[0] = ox * s;
            push[1] = oy * s;
            push[2] = oz * s;

        }

        return r - off;

    }

    /** Signed advance of a point down a span: zero at its head, length at its foot. */
    public float past(int i, float x, float y, float z) {

        // Before the first update this is -Float.MAX_VALUE, i.e. never past.
        return ready ? along(i, x, y, z) : -Float.MAX_VALUE;

    }

    private float along(int i, float x, float y, float z) {

        int a = i * 3;
        int b = a + 3;
        float sx = at[b] - at[a], sy = at[b + 1] - at[a + 1], sz = at[b + 2] - at[a + 2];
        float l = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);

        if (l < 1e-5f) return 0;

        // With a head at x = 0 and a foot at x = 100, a point at x = 30 gives 30, and points
        // behind the head go negative.
        return ((x - at[a]) * sx + (y - at[a + 1]) * sy + (z - at[a + 2]) * sz) / l;

    }

    /** Clearance inside the chest ellipsoid, in the torso frame; the push goes to its surface. */
    private float inChest(float x, float y, float z, float clear, float[] push) {

        var c = BehemothSkeleton.CHEST;

        toTrunk(x, y, z);

        // The floor of 1 keeps each semi-axis positive, so a clear larger than the axis neither
        // divides by zero nor flips the sign.
        float ex = (local[0] - c[0]) / Math.max(1, c[3] - clear);
        float ey = (local[1] - c[1]) / Math.max(1, c[4] - clear);
        float ez = (local[2] - c[2]) / Math.max(1, c[5] - clear);
        float e = (float) Math.sqrt(ex * ex + ey * ey + ez * ez);
        // This is an estimate, not a true distance: the normalised radius is scaled by the
        // smallest semi-axis. For example, e = 0.9 with a smallest axis of 200 gives 20.
        float depth = (1 - e) * Math.min(c[3], Math.min(c[4], c[5]));

        if (push == null) return depth;

        if (e > 1e-5f) {

            float k = 1 / e;

            // Scaling the offset by 1/e lands it on the ellipsoid shrunk by clear, and the result
            // comes back to world space as a push from the point.
            fromTrunk(c[0] + (local[0] - c[0]) * k, c[1] + (local[1] - c[1]) * k, c[2] + (local[2] - c[2]) * k, push);

            push[0] -= x;
            push[1] -= y;
            push[2] -= z;

        } else {

            push[0] = push[1] = push[2] = 0;

        }

        return depth;

    }

    /**
     * Clearance outside the heart sphere. Inside it only the cleft above the
     * heart is clear; the push is the shorter of out through the sphere's
     * surface or sideways into the cleft.
     */
    private float outOfHeart(float x, float y, float z, float clear, float[] push) {

        var h = BehemothSkeleton.HEART;
        var land = BehemothSkeleton.CLEFT;

        toTrunk(x, y, z);

        float dx = local[0] - h[0];
        float dy = local[1] - h[1];
        float dz = local[2] - h[2];
        float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Positive outside the heart sphere grown by clear.
        float out = d - (h[3] + clear);

        if (out >= 0) return out;

        float roomX = land[0] - clear - Math.abs(dx);
        float roomY = land[1] - clear - Math.abs(dy);

        // Within the cleft: clear by the room left to its sides.
        if (dz >= 0 && roomX >= 0 && roomY >= 0) return Math.min(roomX, roomY);

        if (push != null) {

            float s = d > 1e-5f ? (h[3] + clear - d) / d : 0;
            float[] sphere = { dx * s, dy * s, dz * s };

            // Sideways into the cleft, where it has room for the point.
            float[] pavement = sphere;
            // Only a cleft wider than the clearance on both sides can take the point; otherwise
            // only the sphere push remains.
            if (dz >= 0 && land[0] > clear && land[1] > clear) {

                // Each axis that overshoots the cleft's half-width moves back toward the heart's
                // centre line by the overshoot. Axes with room and the vertical axis stay at zero.
                pavement = new float[] { roomX < 0 ? -Math.signum(dx) * -roomX : 0, roomY < 0 ? -Math.signum(dy) * -roomY : 0, 0 };

            }

            var way = BehemothInside.length(pavement) < BehemothInside.length(sphere) ? pavement : sphere;
            fromTrunk(local[0] + way[0], local[1] + way[1], local[2] + way[2], push);

            push[0] -= x;
            push[1] -= y;
            push[2] -= z;

        }

        return out;

    }

    /** The core point, in world space, as the body stands this tick. */
    public void core(float[] world) {

        fromTrunk(BehemothSkeleton.CORE[0], BehemothSkeleton.CORE[1], BehemothSkeleton.CORE[2], world);

    }

    /** The heart's centre, in world space, as the body stands this tick. */
    public void heart(float[] world) {

        fromTrunk(BehemothSkeleton.HEART[0], BehemothSkeleton.HEART[1], BehemothSkeleton.HEART[2], world);

    }

    public void station(int i, float[] world) {

        world[0] = at[i * 3];
        world[1] = at[i * 3 + 1];
        world[2] = at[i * 3 + 2];

    }

    public float radius(int i) {

        return radius[i];

    }

    /** How far ahead of the first station the spit starts. */
    public static final float SPIT_AHEAD = 60f;

    /** Start point and direction of the spit, pointing out from the first span. */
    public void spit(float[] from, float[] way) {

        float headX = at[0], headY = at[1], headZ = at[2];
        // The direction runs from station 1 to station 0, out of the mouth end.
        float tx = headX - at[3], ty = headY - at[4], tz = headZ - at[5];
        float l = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);

        way[0] = tx / l;
        way[1] = ty / l;
        way[2] = tz / l;
        from[0] = headX + way[0] * SPIT_AHEAD;
        from[1] = headY + way[1] * SPIT_AHEAD;
        from[2] = headZ + way[2] * SPIT_AHEAD;

    }

    /** 1 at the heart's centre, falling to 0 at 900 units away. */
    public float nearHeart(float x, float y, float z) {

        float[] h = new float[3];

        heart(h);

        float dx = x - h[0], dy = y - h[1], dz = z - h[2];
        float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);

        // At 450 units away this gives 0.5; beyond 900 it gives 0.
        return Math.max(0, Math.min(1, 1 - d / 900f));

    }

    private void toTrunk(float x, float y, float z) {

        var m = trunkInverse;

        local[0] = m[0] * x + m[1] * y + m[2] * z + m[3];
        local[1] = m[4] * x + m[5] * y + m[6] * z + m[7];
        local[2] = m[8] * x + m[9] * y + m[10] * z + m[11];

    }

    private void fromTrunk(float x, float y, float z, float[] out) {

        var m = trunk;

        out[0] = m[0] * x + m[1] * y + m[2] * z + m[3];
        out[1] = m[4] * x + m[5] * y + m[6] * z + m[7];
        out[2] = m[8] * x + m[9] * y + m[10] * z + m[11];

    }

    private static float length(float[] v) {

        return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);

    }

    /** Inverse of an affine row-major 3x4 transform (last row implicit 0 0 0 1). */
    static void invert(float[] m, float[] out) {

        float a = m[0], b = m[1], c = m[2];
        float d = m[4], e = m[5], f = m[6];
        float g = m[8], h = m[9], j = m[10];

        float det = a * (e * j - f * h) - b * (d * j - f * g) + c * (d * h - e * g);
        // A near-singular rotation block gives k of zero, so the whole inverse is zero and every
        // point maps to the torso origin rather than producing infinities.
        float k = Math.abs(det) < 1e-12f ? 0 : 1 / det;

        // Cofactors of the rotation block, transposed: adjugate form.
        out[0] = (e * j - f * h) * k;
        out[1] = (c * h - b * j) * k;
        out[2] = (b * f - c * e) * k;
        out[4] = (f * g - d * j) * k;
        out[5] = (a * j - c * g) * k;
        out[6] = (c * d - a * f) * k;
        out[8] = (d * h - e * g) * k;
        out[9] = (b * g - a * h) * k;
        out[10] = (a * e - b * d) * k;

        // Translation: the inverted block applied to the negated translation.
        out[3] = -(out[0] * m[3] + out[1] * m[7] + out[2] * m[11]);
        out[7] = -(out[4] * m[3] + out[5] * m[7] + out[6] * m[11]);
        out[11] = -(out[8] * m[3] + out[9] * m[7] + out[10] * m[11]);

    }

    public static final class Push {
        public float x, y, z;
        public float nx, ny, nz;
        public boolean moved;
    }
}
