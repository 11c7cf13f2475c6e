package com.welnorex.divinity.entity.colossus;

import java.util.List;

/**
 * The pose of one Colossus in one instant: a pitch, yaw and roll per part, offsets, stretches and a
 * visibility flag, and the matrices that fall out of walking the hierarchy. Parents come before
 * children in the shape's list, so one forward pass settles the whole body.
 */
public final class ColossusRig {
    public final ColossusShape shape;

    /** Per-part rotations and offsets, indexed by {@link ColossusShape.Part#index}. */
    public final float[] xRot, yRot, zRot;
    public final float[] dx, dy, dz;
    /** Scale about each part's joint; 1,1,1 is the authored proportion. */
    public final float[] sx, sy, sz;
    public final boolean[] visible;

    /** Row-major 3x4 model-space matrices rebuilt by {@link #solve}. */
    private final float[][] m;
    private final List<ColossusShape.Part> parts;

    public ColossusRig(ColossusShape shape) {
        this.shape = shape;
        this.parts = shape.parts();
        int n = parts.size();
        // Arrays are sized from the part count at construction, so the shape must be complete
        // before a rig is made; parts added later have no slots.
        xRot = new float[n]; yRot = new float[n]; zRot = new float[n];
        dx = new float[n]; dy = new float[n]; dz = new float[n];
        sx = new float[n]; sy = new float[n]; sz = new float[n];
        visible = new boolean[n];
        // Until the first solve every matrix is zero, so point returns the origin for every part.
        m = new float[n][12];
        reset();
    }

    /** Back to the authored pose. */
    public void reset() {
        for (ColossusShape.Part p : parts) {
            // Rotations return to the authored angles, not to zero. Offsets and stretches return
            // to neutral.
            xRot[p.index] = p.rx; yRot[p.index] = p.ry; zRot[p.index] = p.rz;
            dx[p.index] = 0f; dy[p.index] = 0f; dz[p.index] = 0f;
            sx[p.index] = 1f; sy[p.index] = 1f; sz[p.index] = 1f;
            visible[p.index] = true;
        }
    }

    /** Walks the hierarchy and rebuilds every matrix. */
    public void solve() {
        for (ColossusShape.Part p : parts) {
            int i = p.index;
            // Offsets add to the authored pivot rather than replacing it.
            float[] local = local(p.px + dx[i], p.py + dy[i], p.pz + dz[i],
                    xRot[i], yRot[i], zRot[i]);
            // Scaling the columns makes local = R·S, so a stretch acts along the part's own axes.
            // The translation column is untouched, so the joint does not move. All-ones skips the
            // work.
            if (sx[i] != 1f || sy[i] != 1f || sz[i] != 1f) {
                for (int row = 0; row < 3; row++) {
                    local[row * 4] *= sx[i];
                    local[row * 4 + 1] *= sy[i];
                    local[row * 4 + 2] *= sz[i];
                }
            }
            // Parent indices are always lower than their children's, so m[p.parent] is already
            // current. Each solve stores fresh arrays, so a matrix fetched earlier keeps the older
            // pose.
            if (p.parent < 0) m[i] = local;
            else m[i] = mul(m[p.parent], local);
        }
    }

    /** Carries a point given in {@code part}'s box space into model space. */
    public void point(int part, float x, float y, float z, float[] out) {
        // Pass 0,0,0 to get the part's joint.
        float[] a = m[part];
        out[0] = a[0] * x + a[1] * y + a[2] * z + a[3];
        out[1] = a[4] * x + a[5] * y + a[6] * z + a[7];
        out[2] = a[8] * x + a[9] * y + a[10] * z + a[11];
    }

    /** The solved matrix of {@code part}, 3x4 row-major. It is reused by the next {@link #solve}. */
    public float[] matrix(int part) { return m[part]; }

    /**
     * Maps a model-space point into {@code part}'s local box space without a general inverse, by
     * projecting onto each axis column of the matrix.
     */
    public void toPart(int part, float wx, float wy, float wz, float[] out) {
        float[] m = this.m[part];
        // Subtract the translation, then project onto each column, dividing by its squared length
        // to undo per-axis scale.
        double tx = wx - m[3], ty = wy - m[7], tz = wz - m[11];
        // This is exact only while the matrix's columns are mutually orthogonal. Example: a column
        // of length 2 and a point 3 local units along it give a dot of 12, and dividing by 4 gives
        // back 3.
        for (int c = 0; c < 3; c++) {
            double ax = m[c], ay = m[4 + c], az = m[8 + c];
            double len2 = ax * ax + ay * ay + az * az;
            // A collapsed column divides by 1 instead of blowing up.
            out[c] = (float) ((tx * ax + ty * ay + tz * az) / (len2 < 1.0e-12 ? 1.0 : len2));
        }
    }

    /** Whether {@code part} and all its ancestors are visible. */
    public boolean shown(int part) {
        // Walks up to the root, whose parent is -1.
        for (int i = part; i >= 0; i = parts.get(i).parent) if (!visible[i]) return false;
        return true;
    }

    /**
     * Maps a model-space point into world space around the entity position and body yaw, applying
     * the given scale. Written into {@code out} to stay allocation-free.
     */
    public static void toWorld(float[] model, double ex, double ey, double ez, float bodyYaw,
                                  float scale, double[] out) {
        // 16 model units make one world unit. Model Y grows downwards, so it is flipped about a
        // point 1.501·scale above ey, and Z is negated.
        double lx = scale * model[0] / 16.0;
        double ly = scale * (1.501 - model[1] / 16.0);
        double lz = -scale * model[2] / 16.0;
        // Example: model (16, 0, 0) with scale 1 and yaw 90 lands at (ex, ey + 1.501, ez + 1).
        double b = Math.toRadians(bodyYaw), c = Math.cos(b), s = Math.sin(b);
        out[0] = ex + lx * c - lz * s;
        out[1] = ey + ly;
        out[2] = ez + lx * s + lz * c;
    }

    /** Inverse of {@link #toWorld}, writing a model-space point. */
    public static void toModel(double wx, double wy, double wz, double ex, double ey, double ez,
                               float bodyYaw, float scale, float[] out) {
        // Undoes the yaw with the transposed rotation; scale must be non-zero.
        double x = wx - ex, z = wz - ez;
        double b = Math.toRadians(bodyYaw), c = Math.cos(b), s = Math.sin(b);
        double lx = x * c + z * s;
        double lz = -x * s + z * c;
        double ly = wy - ey;
        out[0] = (float) (lx / scale * 16.0);
        out[1] = (float) ((1.501 - ly / scale) * 16.0);
        out[2] = (float) (-lz / scale * 16.0);
    }

    // ---- matrix algebra, row-major 3x4: a point is transformed as M.xyz + M.translation ----

    /** Euler rotation (model = Rz · Ry · Rx) folded with a translation into a 3x4. */
    static float[] local(float px, float py, float pz, float rx, float ry, float rz) {
        // Rx acts on a point first, then Ry, then Rz, and ColossusPoser.euler decomposes in the
        // same order. Always returns a new array.
        float cx = (float) Math.cos(rx), sx = (float) Math.sin(rx);
        float cy = (float) Math.cos(ry), sy = (float) Math.sin(ry);
        float cz = (float) Math.cos(rz), sz = (float) Math.sin(rz);
        // Ry · Rx
        float a00 = cy, a01 = sy * sx, a02 = sy * cx;
        float a10 = 0, a11 = cx, a12 = -sx;
        float a20 = -sy, a21 = cy * sx, a22 = cy * cx;
        // Rz applied on top
        return new float[]{cz * a00 - sz * a10, cz * a01 - sz * a11, cz * a02 - sz * a12, px,
                sz * a00 + cz * a10, sz * a01 + cz * a11, sz * a02 + cz * a12, py,
                a20, a21, a22, pz};
    }

    /**
     * Returns a · b, so b applies first: its translation is carried through a's linear part before
     * a's translation is added. Always allocates.
     */
    static float[] mul(float[] a, float[] b) {
        float[] r = new float[12];
        for (int row = 0; row < 3; row++) {
            int o = row * 4;
            for (int col = 0; col < 3; col++) {
                r[o + col] = a[o] * b[col] + a[o + 1] * b[4 + col] + a[o + 2] * b[8 + col];
            }
            r[o + 3] = a[o] * b[3] + a[o + 1] * b[7] + a[o + 2] * b[11] + a[o + 3];
        }
        return r;
    }
}
