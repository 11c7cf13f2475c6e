package com.welnorex.divinity.client;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A hypercube in four dimensions and the eye that holds it.
 * <p>
 * The cage is modelled as the real object: the 16 vertices of a hypercube, the
 * 32 edges joining them and the 24 square faces bounding it. Each frame the
 * vertices are rotated in 4D, projected down to 3D with a perspective divide,
 * and the edges and vertices are drawn as tubes and beads. The eye itself is
 * built from sphere patches: sclera, iris, pupil and limbus.
 * <p>
 * Geometry is written to a {@link Sink}, so this class does not depend on any
 * particular vertex format.
 */
public final class TesseractMesh {
    /**
     * Where generated vertices go.
     */
    public interface Sink {
        /**
         * Positions arrive already transformed by the batch pose. UVs arrive already divided by
         * the sheet size. The normal is unit length unless it was too short to normalise. Colour
         * is ARGB.
         */
        void vertex(float x, float y, float z, float u, float v, float nx, float ny, float nz, int color);
    }

    // ------------------------------------------------------------------
    // The hypercube itself: vertices are 4-bit masks, edges join one-bit
    // differences, faces span two bits with the other two held fixed. These
    // are precomputed once; everything downstream is projection.
    // ------------------------------------------------------------------
    public static final int[][] EDGES = edges();
    /**
     * Each of the 24 entries holds four vertex masks in order around the square.
     */
    public static final int[][] FACES = faces();

    /** Distance of the 4D eye from the projection plane, in hyper-units. */
    public static final float EYE_W = 4.0f;
    /** Scale applied to the projected cage (eye-local units). */
    public static final float CAGE_SCALE = 4.00f;

    // Eye geometry, in eye-local units.
    public static final float EYE_R = 2.9f;                   // sclera radius
    /**
     * Polar angle measured from the +z front pole, as used by spherePoint.
     */
    public static final float IRIS_ANGLE = 0.860f;            // iris rim (~49 deg)
    public static final float AURA = 3.3000002f;              // radius of the aura sphere that clips the cage

    // Texture sheet size; each region below is a UV rectangle {u0, v0, u1, v1} in it.
    public static final float SHEET = 64f;
    /**
     * Rectangles are in texels; vertex() divides them by sheet, so 64 maps them into 0..1.
     */
    static final float[] SCLERA    = {0, 0, 32, 32};    // sclera
    static final float[] GOLD      = {32,  0, 48, 16};  // cage tubes and beads
    static final float[] WHITE     = {48,  0, 64, 16};  // glow beads and sparks
    static final float[] BLACK     = {32, 16, 48, 32};  // pupil
    static final float[] VIOLET    = {48, 16, 64, 32};  // limbus ring
    static final float[] GOLD_GLOW = {32, 32, 48, 48};  // glowing cage tubes

    // Reused scratch so matrices and vectors are not allocated per vertex.
    private final Matrix4f pose = new Matrix4f();
    private final Matrix3f normalPose = new Matrix3f();
    private final Vector3f tmp = new Vector3f();
    private final Vector3f tmpN = new Vector3f();

    /**
     * Null until begin(); every emitting method needs begin() first.
     */
    private Sink sink;
    private int color = -1;
    private float sheet = SHEET;

    /**
     * Bind targets for one batch; every vertex that follows is transformed by
     * the given matrix immediately.
     */
    public TesseractMesh begin(Sink sink, Matrix4f pose, int argb) {
        this.sink = sink;
        this.pose.set(pose);
        // The normal matrix is recomputed here from the pose, so a pose change only reaches
        // normals through a new begin().
        this.pose.normal(this.normalPose);
        this.color = argb;
        // Reset in case an earlier batch stopped between iris() changing it and restoring it.
        this.sheet = SHEET;
        return this;
    }

    // ------------------------------------------------------------------
    // Hypercube topology.
    // ------------------------------------------------------------------
    private static int[][] edges() {
        int[][] e = new int[32][];
        int n = 0;
        for (int i = 0; i < 16; i++) {
            for (int b = 0; b < 4; b++) {
                // Emit each edge once, from the endpoint with the bit clear: 16 vertices times 4
                // bits, half clear, gives 32.
                if ((i & (1 << b)) == 0) {
                    e[n++] = new int[]{i, i | (1 << b)};
                }
            }
        }
        return e; // 16 * 4 / 2 = 32 edges
    }

    private static int[][] faces() {
        int[][] f = new int[24][];
        int n = 0;
        for (int a = 0; a < 4; a++) {
            for (int b = a + 1; b < 4; b++) {
                for (int rest = 0; rest < 16; rest++) {
                    // Skip masks with bit a or b set, so each of the four settings of the other
                    // two bits is used once.
                    if ((rest & ((1 << a) | (1 << b))) != 0) {
                        continue;
                    }
                    // The corners walk around the square, and each step flips one bit.
                    // Neighbouring corners share an edge, so the quad never crosses itself.
                    f[n++] = new int[]{rest, rest | (1 << a), rest | (1 << a) | (1 << b), rest | (1 << b)};
                }
            }
        }
        return f; // C(4,2) planes * 4 positions each = 24 faces
    }

    // ------------------------------------------------------------------
    // 4D -> 3D.
    // ------------------------------------------------------------------
    /**
     * Rotate every vertex through the XW and YW planes (the two rotations that
     * genuinely tumble a hypercube, as opposed to merely spinning its 3D shadow)
     * and perspective-project from w -> xyz. {@code w} receives the rotated w so
     * the renderer can colour vertices by how deep they sit in 4D.
     *
     * @param xyz out, 16 * 3
     * @param w   out, 16; may be null
     */
    public static void project(float xw, float yw, float[] xyz, float[] w) {
        float cax = (float) Math.cos(xw), sax = (float) Math.sin(xw);
        float cay = (float) Math.cos(yw), say = (float) Math.sin(yw);
        for (int i = 0; i < 16; i++) {
            // Bit 0 gives x, bit 1 gives y, bit 2 gives z and bit 3 gives w. Coordinates are plus
            // or minus 1, so the side length is 2.
            float x0 = (i & 1) != 0 ? 1f : -1f;
            float y0 = (i & 2) != 0 ? 1f : -1f;
            float z0 = (i & 4) != 0 ? 1f : -1f;
            float w0 = (i & 8) != 0 ? 1f : -1f;

            // XW rotation.
            float x1 = x0 * cax - w0 * sax;
            // XW must come first: the YW step below consumes w1, not w0.
            float w1 = x0 * sax + w0 * cax;
            // YW rotation.
            float y1 = y0 * cay - w1 * say;
            float w2 = y0 * say + w1 * cay;

            // The rotated w2 stays within ±√3 ≈ 1.73. The denominator therefore stays in
            // 2.27..5.73 and k in about 0.70..1.76. Vertices with larger w2 project larger.
            float k = EYE_W / (EYE_W - w2);          // perspective divide
            xyz[i * 3] = x1 * k;
            xyz[i * 3 + 1] = y1 * k;
            // z is never rotated; it is only scaled by k.
            xyz[i * 3 + 2] = z0 * k;
            if (w != null) {
                w[i] = w2;
            }
        }
    }

    // ------------------------------------------------------------------
    // Quad emission.
    // ------------------------------------------------------------------
    private void vertex(float x, float y, float z, float u, float v, float nx, float ny, float nz) {
        this.pose.transformPosition(x, y, z, this.tmp);
        this.normalPose.transform(nx, ny, nz, this.tmpN);
        // Normals from beams, beads and spheres are not unit length, and the normal matrix can
        // scale them, so renormalise here. Near-zero vectors are left alone instead of being
        // divided by almost nothing.
        float l = this.tmpN.length();
        if (l > 1.0E-6f) {
            this.tmpN.div(l);
        }
        // Dividing by sheet turns texel coordinates into 0..1. iris() sets sheet to 1 because its
        // UVs are already in 0..1.
        this.sink.vertex(this.tmp.x, this.tmp.y, this.tmp.z, u / this.sheet, v / this.sheet, this.tmpN.x, this.tmpN.y, this.tmpN.z, this.color);
    }

    /**
     * The four corners of a quad, sharing one normal and one UV.
     */
    private void quad(float[] p0, float[] p1, float[] p2, float[] p3, float nx, float ny, float nz, float u, float v) {
        vertex(p0[0], p0[1], p0[2], u, v, nx, ny, nz);
        vertex(p1[0], p1[1], p1[2], u, v, nx, ny, nz);
        vertex(p2[0], p2[1], p2[2], u, v, nx, ny, nz);
        vertex(p3[0], p3[1], p3[2], u, v, nx, ny, nz);
    }

    // ------------------------------------------------------------------
    // A tube between two points: a four-sided prism along the segment whose
    // side walls sample the given UV region, so it reads as a lit rod rather
    // than the flat ribbon a single quad would give.
    // ------------------------------------------------------------------
    private void beam(float x0, float y0, float z0, float x1, float y1, float z1, float half, float[] vt) {
        float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Zero-length segments draw nothing; this includes the degenerate pair outsideAura returns
        // for coincident points.
        if (len < 1.0E-5f) {
            return;
        }
        dx /= len;
        dy /= len;
        dz /= len;

        // Any vector not parallel to the axis seeds the cross product.
        float ax = 0f, ay = 1f, az = 0f;
        // When the tube runs mostly along y, the y seed is nearly parallel to it, so switch to x
        // to keep the cross product well away from zero.
        if (Math.abs(dy) > 0.9f) {
            ax = 1f;
            ay = 0f;
        }
        float px = dy * az - dz * ay, py = dz * ax - dx * az, pz = dx * ay - dy * ax;
        float pl = (float) Math.sqrt(px * px + py * py + pz * pz);
        px /= pl;
        py /= pl;
        pz /= pl;
        // d and p are perpendicular unit vectors, so q = d × p is already unit length.
        float qx = dy * pz - dz * py, qy = dz * px - dx * pz, qz = dx * py - dy * px;

        // Corners p±q lie √2·half from the axis, and walls lie half from it, so half is half the
        // tube's width across its faces.
        float[][] ring = {
            {px + qx,  py + qy,  pz + qz},
            {-px + qx, -py + qy, -pz + qz},
            {-px - qx, -py - qy, -pz - qz},
            {px - qx,  py - qy,  pz - qz}
        };
        float vmid = (vt[1] + vt[3]) * 0.5f;
        for (int i = 0; i < 4; i++) {
            float[] a = ring[i], b = ring[(i + 1) % 4];
            // The sum points out through the middle of the wall, e.g. (p+q)+(-p+q) = 2q. vertex()
            // fixes its length.
            float nx = a[0] + b[0], ny = a[1] + b[1], nz = a[2] + b[2];
            // alternate walls sample near the top or the bottom of the region
            float v0 = vt[1] + (vt[3] - vt[1]) * (i % 2 == 0 ? 0.2f : 0.8f);

            // u runs from vt[0] at the start point to vt[2] at the end point.
            vertex(x0 + a[0] * half, y0 + a[1] * half, z0 + a[2] * half, vt[0], v0, nx, ny, nz);
            vertex(x0 + b[0] * half, y0 + b[1] * half, z0 + b[2] * half, vt[0], vmid, nx, ny, nz);
            vertex(x1 + b[0] * half, y1 + b[1] * half, z1 + b[2] * half, vt[2], vmid, nx, ny, nz);
            vertex(x1 + a[0] * half, y1 + a[1] * half, z1 + a[2] * half, vt[2], v0, nx, ny, nz);
        }
    }

    /** A bead: an octahedron with corners on the three axes. */
    private void bead(float cx, float cy, float cz, float r, float[] vt) {
        // equator corners lie in the xz plane
        float u = (vt[0] + vt[2]) * 0.5f, v = (vt[1] + vt[3]) * 0.5f; // centre of the UV region
        float[][] eq = {{r, 0f}, {0f, r}, {-r, 0f}, {0f, -r}};
        for (int i = 0; i < 4; i++) {
            float[] e0 = eq[i], e1 = eq[(i + 1) % 4];
            for (int sign = -1; sign <= 1; sign += 2) {
                float[] a = {cx + e0[0], cy, cz + e0[1]};
                float[] b = {cx + e1[0], cy, cz + e1[1]};
                float[] c = {cx, cy + sign * r, cz};
                // The repeated c makes each quad a triangle. The lower half lists its corners in
                // reverse order so both halves face outward.
                if (sign > 0) {
                    // Example with r = 0.34: the first face's normal is (0.17, 0.238, 0.17) before
                    // normalising.
                    quad(a, c, c, b, (e0[0] + e1[0]) * 0.5f, sign * r * 0.7f, (e0[1] + e1[1]) * 0.5f, u, v);
                } else {
                    quad(b, c, c, a, (e0[0] + e1[0]) * 0.5f, sign * r * 0.7f, (e0[1] + e1[1]) * 0.5f, u, v);
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // THE CAGE: every edge is clipped against the aura sphere and only the
    // parts outside it are drawn; beads sit only on vertices outside it.
    // ------------------------------------------------------------------

    /**
     * @param xyz projected vertices, as filled by {@link #project}
     */
    public void cage(float[] xyz) {
        float s = CAGE_SCALE;
        // outsideAura writes at most two pairs, so four floats.
        float[] seg = new float[4]; // kept [t0,t1] pairs, flattened
        for (int[] e : EDGES) {
            int a = e[0] * 3, b = e[1] * 3;
            // Scale before clipping, because AURA is in eye-local units.
            int n = outsideAura(xyz[a] * s, xyz[a + 1] * s, xyz[a + 2] * s,
                xyz[b] * s, xyz[b + 1] * s, xyz[b + 2] * s, seg);
            for (int k = 0; k < n; k += 2) {
                beamPart(xyz, a, b, seg[k], seg[k + 1], 0.16f, GOLD);
            }
        }
        for (int i = 0; i < 16; i++) {
            // Uses the same scaled distance as the clipping. A vertex inside the aura gets no
            // bead, and its edges stop at the sphere.
            if (!inAura(xyz, i)) {
                bead(xyz[i * 3] * s, xyz[i * 3 + 1] * s, xyz[i * 3 + 2] * s,
                    0.34f, GOLD);
            }
        }
    }

    /**
     * Glow layer of the cage: tubes and beads brighten with their rotated w,
     * and sparks mark where an edge crosses the aura sphere. The batch colour
     * is restored afterwards.
     */
    public void cageGlow(float[] xyz, float[] w, float strength) {
        float s = CAGE_SCALE;
        // vertex() reads this.color, so each edge overwrites it. It is restored at the end.
        int base = this.color;
        float[] seg = new float[4];
        for (int[] e : EDGES) {
            int a = e[0] * 3, b = e[1] * 3;
            // w must be filled by project. The sum of two w values lies within ±3.46, so the
            // fraction spans about 0.02..0.98 and near spans about 0.46..0.99.
            float near = 0.45f + 0.55f * Math.max(0f, Math.min(1f, (w[e[0]] + w[e[1]] + 3.6f) / 7.2f));
            this.color = scale(base, near * strength);
            int n = outsideAura(xyz[a] * s, xyz[a + 1] * s, xyz[a + 2] * s,
                xyz[b] * s, xyz[b + 1] * s, xyz[b + 2] * s, seg);
            for (int k = 0; k < n; k += 2) {
                beamPart(xyz, a, b, seg[k], seg[k + 1], 0.2f, GOLD_GLOW);
            }
            // Sparks use 1.4 times strength, capped at 1.
            this.color = scale(base, Math.min(1f, 1.4f * strength));
            for (int k = 0; k < n; k++) {
                float t = seg[k];
                // 0 and 1 are segment ends, not crossings. A clamped t1 of exactly 1 is skipped
                // too.
                if (t > 0f && t < 1f) { // a cut point on the aura sphere
                    spark(lerp(xyz[a], xyz[b], t) * s, lerp(xyz[a + 1], xyz[b + 1], t) * s,
                        lerp(xyz[a + 2], xyz[b + 2], t) * s, 0.38f);
                }
            }
        }
        for (int i = 0; i < 16; i++) {
            if (!inAura(xyz, i)) {
                // (w+1.8)/3.6 maps -1.8..1.8 onto 0..1, giving 0.5..1 of strength.
                this.color = scale(base, strength * (0.5f + 0.5f * Math.max(0f, Math.min(1f, (w[i] + 1.8f) / 3.6f))));
                bead(xyz[i * 3] * s, xyz[i * 3 + 1] * s, xyz[i * 3 + 2] * s, 0.42f, WHITE);
            }
        }
        this.color = base;
    }

    private static float lerp(float p, float q, float t) {
        return p + (q - p) * t;
    }

    private static boolean inAura(float[] xyz, int node) {
        float s = CAGE_SCALE;
        float x = xyz[node * 3] * s, y = xyz[node * 3 + 1] * s, z = xyz[node * 3 + 2] * s;
        // Compares squared distances. A point exactly on the sphere counts as outside.
        return x * x + y * y + z * z < AURA * AURA;
    }

    private void beamPart(float[] xyz, int a, int b, float t0, float t1, float half, float[] vt) {
        float s = CAGE_SCALE;
        beam(lerp(xyz[a], xyz[b], t0) * s, lerp(xyz[a + 1], xyz[b + 1], t0) * s, lerp(xyz[a + 2], xyz[b + 2], t0) * s,
            lerp(xyz[a], xyz[b], t1) * s, lerp(xyz[a + 1], xyz[b + 1], t1) * s, lerp(xyz[a + 2], xyz[b + 2], t1) * s,
            half, vt);
    }

    /**
     * The parts of the segment from a to b that lie OUTSIDE the aura sphere, as
     * [t0,t1] pairs into {@code out}; returns the number of values written.
     */
    static int outsideAura(float ax, float ay, float az, float bx, float by, float bz, float[] out) {
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        float qa = dx * dx + dy * dy + dz * dz;
        // Solves |a + t(b-a)|² = AURA² as qa·t² + qb·t + qc = 0.
        float qb = 2f * (ax * dx + ay * dy + az * dz);
        float qc = ax * ax + ay * ay + az * az - AURA * AURA;
        float disc = qb * qb - 4f * qa * qc;
        // A tangent line (disc = 0) counts as no crossing. In that case the segment is kept whole
        // only if its start is outside (qc > 0) or it has no length.
        if (qa < 1.0E-8f || disc <= 0f) { // no crossing: wholly inside (c<=0) or outside
            out[0] = 0f;
            out[1] = 1f;
            return qc > 0f || qa < 1.0E-8f ? 2 : 0;
        }
        float sq = (float) Math.sqrt(disc);
        // t1 ≤ t2, and the segment is inside the sphere between them. Example: x from -5 to 5
        // gives t1 = 0.17 and t2 = 0.83, so the output is [0,0.17] and [0.83,1] and the return is
        // 4.
        float t1 = (-qb - sq) / (2f * qa);
        float t2 = (-qb + sq) / (2f * qa);
        int n = 0;
        // If t1 ≥ 1, the whole segment ends before reaching the sphere and comes out as [0,1].
        if (t1 > 0f) {
            out[n++] = 0f;
            out[n++] = Math.min(1f, t1);
        }
        // If both tests fail, the segment is wholly inside and 0 is returned.
        if (t2 < 1f) {
            out[n++] = Math.max(0f, t2);
            out[n++] = 1f;
        }
        return n;
    }

    public static int scale(int argb, float k) {
        // k is clamped to 0..1. Alpha is forced to FF and the input alpha is dropped. Channels
        // truncate, e.g. 0x80 at 0.5 gives 0x40.
        k = Math.max(0f, Math.min(1f, k));
        int r = (int) (((argb >> 16) & 0xFF) * k);
        int g = (int) (((argb >> 8) & 0xFF) * k);
        int b = (int) ((argb & 0xFF) * k);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * th is the polar angle from +z and ph is the azimuth; th = 0 is the front pole.
     */
    private static float[] spherePoint(float r, double th, double ph) {
        return new float[]{
            r * (float) (Math.sin(th) * Math.cos(ph)),
            r * (float) (Math.sin(th) * Math.sin(ph)),
            r * (float) Math.cos(th)
        };
    }

    // ------------------------------------------------------------------
    // The sclera: the sphere from just inside the iris rim round to the back
    // pole.
    // ------------------------------------------------------------------
    public void sclera() {
        int rings = 10, seg = 20;
        float r = EYE_R;
        // Starts about 0.069 rad in front of IRIS_ANGLE (0.860).
        double edge = 0.7912000131607057; // a little inside the iris rim, so the iris overlaps it
        for (int i = 0; i < rings; i++) {
            // The last ring ends at th = π, where its corners meet at the back pole.
            double th0 = edge + (Math.PI - edge) * i / rings, th1 = edge + (Math.PI - edge) * (i + 1) / rings;
            float v0 = SCLERA[1] + (SCLERA[3] - SCLERA[1]) * i / rings, v1 = SCLERA[1] + (SCLERA[3] - SCLERA[1]) * (i + 1) / rings;
            for (int j = 0; j < seg; j++) {
                double ph0 = 2 * Math.PI * j / seg, ph1 = 2 * Math.PI * (j + 1) / seg;
                float u0 = SCLERA[0] + (SCLERA[2] - SCLERA[0]) * j / seg,
                    u1 = SCLERA[0] + (SCLERA[2] - SCLERA[0]) * (j + 1) / seg;
                float[] p00 = spherePoint(r, th0, ph0), p01 = spherePoint(r, th0, ph1),
                    p11 = spherePoint(r, th1, ph1), p10 = spherePoint(r, th1, ph0);
                // The normal has length r; vertex() normalises it.
                vertex(p00[0], p00[1], p00[2], u0, v0, p00[0], p00[1], p00[2]); // normal = position
                vertex(p10[0], p10[1], p10[2], u0, v1, p10[0], p10[1], p10[2]);
                vertex(p11[0], p11[1], p11[2], u1, v1, p11[0], p11[1], p11[2]);
                vertex(p01[0], p01[1], p01[2], u1, v0, p01[0], p01[1], p01[2]);
            }
        }
    }

    // ------------------------------------------------------------------
    // The IRIS: a cap on a sphere slightly larger than the sclera, covering
    // the front of the eye out to the iris rim.
    // ------------------------------------------------------------------
    public void iris() {
        // Must be restored before returning, or later geometry gets UVs 64 times too large.
        this.sheet = 1f; // iris UVs are computed directly in 0..1
        int rings = 6, seg = 24;
        // Radii rise layer by layer: sclera 2.9, iris 2.9435, limbus 2.9725, pupil 2.987. Each
        // layer sits over the one beneath it.
        float r = 2.9435f; // slightly proud of the sclera
        double edge = IRIS_ANGLE;
        double se = Math.sin(edge);
        // planar UVs: the cap's rim maps onto the circle inscribed in the unit square
        for (int i = 0; i < rings; i++) {
            // The first ring starts at th = 0, so its inner corners coincide at the front pole.
            double th0 = edge * i / rings, th1 = edge * (i + 1) / rings;
            for (int j = 0; j < seg; j++) {
                double ph0 = 2 * Math.PI * j / seg, ph1 = 2 * Math.PI * (j + 1) / seg;
                float[] p00 = spherePoint(r, th0, ph0), p01 = spherePoint(r, th0, ph1),
                    p11 = spherePoint(r, th1, ph1), p10 = spherePoint(r, th1, ph0);
                vertex(p00[0], p00[1], p00[2], irisU(p00, se), irisV(p00, se), p00[0], p00[1], p00[2]);
                vertex(p10[0], p10[1], p10[2], irisU(p10, se), irisV(p10, se), p10[0], p10[1], p10[2]);
                vertex(p11[0], p11[1], p11[2], irisU(p11, se), irisV(p11, se), p11[0], p11[1], p11[2]);
                vertex(p01[0], p01[1], p01[2], irisU(p01, se), irisV(p01, se), p01[0], p01[1], p01[2]);
            }
        }
        this.sheet = SHEET;
    }

    private float irisU(float[] p, double se) {
        // The literal must equal r in iris(). At the rim |x| ≤ r·sin(edge), so u stays in 0..1,
        // with 0.5 at the centre.
        return (float) (0.5 + 0.5 * (p[0]) / (2.9435f * se));
    }

    private float irisV(float[] p, double se) {
        // Subtracted so that +y maps to smaller v.
        return (float) (0.5 - 0.5 * (p[1]) / (2.9435f * se));
    }

    // ------------------------------------------------------------------
    // The PUPIL: a vertical lens-shaped slit laid on a sphere just above the
    // iris; it widens as {@code open} grows.
    // ------------------------------------------------------------------
    public void pupil(float open) {
        float r = 2.987f; // just above the iris
        // span ≈ 0.758·2.987·0.82 ≈ 1.86. hw is about 0.22 at open = 0 and 0.78 at open = 1;
        // larger values widen further.
        float span = (float) Math.sin(IRIS_ANGLE) * r * 0.82f;
        float hw = span * (0.12f + 0.30f * open);
        int slices = 10;
        float u = (BLACK[0] + BLACK[2]) * 0.5f, v = (BLACK[1] + BLACK[3]) * 0.5f;
        for (int i = 0; i < slices; i++) {
            float y0 = -span + 2f * span * i / slices, y1 = -span + 2f * span * (i + 1) / slices;
            // lens is 0 at both ends, so the top and bottom slices taper to points.
            float w0 = hw * lens(y0 / span), w1 = hw * lens(y1 / span);
            float[] a = onCap(-w0, y0, r), b = onCap(w0, y0, r);
            float[] c = onCap(w1, y1, r), d = onCap(-w1, y1, r);
            // The eye is centred at the origin, so corner a doubles as the outward normal.
            quad(a, b, c, d, a[0], a[1], a[2], u, v);
        }
    }

    /**
     * half-width factor at normalised height t (1 at t = 0, the widest point)
     */
    private static float lens(float t) {
        // The clamp stops rounding just past |t| = 1 from producing NaN.
        return (float) Math.sqrt(Math.max(0.0, 1.0 - t * t));
    }

    private static float[] onCap(float x, float y, float r) {
        // Points beyond the sphere's disc land at z = 0 rather than NaN.
        float z = (float) Math.sqrt(Math.max(0f, r * r - x * x - y * y));
        return new float[]{x, y, z};
    }

    // ------------------------------------------------------------------
    // The LIMBUS: a VIOLET band straddling the iris rim, on a sphere just
    // above the iris.
    // ------------------------------------------------------------------
    public void limbus() {
        int slices = 32;
        float r = 2.9725f;
        // Reaches 0.086 rad inside IRIS_ANGLE (0.860) and 0.052 rad outside it.
        double a0 = 0.7740000128746033, a1 = 0.9116000151634217;  // band edges around the iris rim
        float u = (VIOLET[0] + VIOLET[2]) * 0.5f;
        float v = (VIOLET[1] + VIOLET[3]) * 0.5f;
        for (int j = 0; j < slices; j++) {
            double p0 = 2 * Math.PI * j / slices, p1 = 2 * Math.PI * (j + 1) / slices;
            float[] p00 = spherePoint(r, a0, p0), p01 = spherePoint(r, a0, p1);
            float[] p11 = spherePoint(r, a1, p1), p10 = spherePoint(r, a1, p0);
            quad(p00, p10, p11, p01, p00[0], p00[1], p00[2], u, v);
        }
    }

    // ------------------------------------------------------------------
    // A small spark: three crossed quads in the WHITE region, each emitted
    // with both windings.
    // ------------------------------------------------------------------
    public void spark(float x, float y, float z, float s) {
        float u = (WHITE[0] + WHITE[2]) * 0.5f;
        float v = (WHITE[1] + WHITE[3]) * 0.5f;
        // Each triple holds two half-diagonals. Each square is a diamond with corners at distance
        // s on two axes: the xy, yz and xz planes.
        for (float[] a : new float[][]{{s, 0, 0, 0, s, 0}, {0, 0, s, 0, s, 0}, {s, 0, 0, 0, 0, s}}) {
            float[] p0 = {x - a[0], y - a[1], z - a[2]}, p1 = {x - a[3], y - a[4], z - a[5]};
            float[] p2 = {x + a[0], y + a[1], z + a[2]}, p3 = {x + a[3], y + a[4], z + a[5]};
            quad(p0, p3, p2, p1, 0, 0, 1, u, v);
            // Both windings are emitted so each square shows from either side when back faces are
            // culled.
            quad(p0, p1, p2, p3, 0, 0, -1, u, v); // the reverse winding
        }
    }
}
