package com.welnorex.divinity.entity.behemoth;

import java.util.ArrayList;
import java.util.List;

/**
 * Baked ambient occlusion for the behemoth's boxes.
 *
 * <p>For every face of every box, points just outside each corner are probed
 * against the other solid boxes; the share of probes that land inside one
 * darkens that edge or corner of the face. The table is built once, in the
 * pose at time zero with every part shown, and also carries a smooth
 * brightness noise per corner.</p>
 */
public final class BehemothOcclusion {

    private BehemothOcclusion() {}

    /** The six faces, as corner indices of {@link Placed#corners}. */
    static final int[][] FACES = {
            {5, 4, 6, 7}, // +x
            {0, 1, 3, 2}, // -x
            {2, 3, 7, 6}, // +y
            {0, 4, 5, 1}, // -y
            {1, 5, 7, 3}, // +z
            {4, 0, 2, 6}, // -z
    };

    /** Face outward normals, component-for-component with {@link #FACES}. */
    static final float[][] NORMALS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1},
    };

    /**
     * Darkness when every probe of a group hits: an edge reaches 0.62, a corner term 0.62 * 0.8 =
     * 0.496.
     */
    private static final float STRENGTH = 0.62f;

    /** Upper limit on how far probes reach from a face, in model pixels. */
    public static final float BAND = 24f;

    /**
     * Floats per face: per corner, the darkness past its two edges, the
     * darkness above the corner, and a brightness tone.
     */
    private static final int PER_FACE = 16;

    /** Amplitude of the brightness noise. */
    private static final float TONE = 0.09f;

    /**
     * This must stay after FACES and NORMALS. Static fields initialize in text order, and build()
     * reads both arrays, so moving this line up would make them null. The table is baked once,
     * when the class initializes.
     */
    private static final float[][][] TABLE = build();

    /**
     * Baked data of one box: {@link #PER_FACE} floats for each of the six
     * faces, in {@link #FACES} order.
     */
    public static float[] of(int node, int box) {
        // Layout of each face: 0-3 hold the darkness past corner k's edge toward corner k+1, 4-7
        // past its edge toward corner k-1, 8-11 above corner k, and 12-15 corner k's tone. Every
        // box, solid or not, has an entry.
        return TABLE[node][box];
    }

    /** True when any edge or corner darkness of the face is noticeable. */
    public static boolean shaded(float[] data, int face) {
        int o = face * PER_FACE;
        // Only the 12 darkness values are checked; the tones at 12-15 sit near 1 and would always
        // count.
        for (int k = 0; k < 12; k++) if (data[o + k] > 0.01f) return true;
        return false;
    }

    /**
     * Shading at coordinates {@code (s, t)} in [0,1] across a face, as a
     * vertex-colour scalar: the edge and corner darkness, times the tone.
     */
    public static float light(float[] data, int face, float s, float t,
                              float bandS, float bandT) {
        // Each edge term pairs the probes made at its two ends. The t = 0 edge blends o+0 (corner
        // 0, toward corner 1) with o+5 (corner 1, toward corner 0).
        int o = face * PER_FACE;
        // Edge weights: 1 on an edge, fading out across the band.
        float wW = falloff(s / bandS);
        float wE = falloff((1 - s) / bandS);
        float wS = falloff(t / bandT);
        float wN = falloff((1 - t) / bandT);
        // Per-edge darkness, plus the four corner terms. The corner terms fall
        // off toward both edges of their corner, so they use the product of
        // two edge weights.
        float dark = lerp(data[o + 0], data[o + 5], s) * wS
                + lerp(data[o + 1], data[o + 6], t) * wE
                + lerp(data[o + 2], data[o + 7], 1 - s) * wN
                + lerp(data[o + 3], data[o + 4], 1 - t) * wW
                + data[o + 8] * wW * wS
                + data[o + 9] * wE * wS
                + data[o + 10] * wE * wN
                + data[o + 11] * wW * wN;
        // The darkening is capped so overlaps never go fully black.
        dark = Math.min(0.7f, dark);
        // Corners sit at 0 = (0,0), 1 = (1,0), 2 = (1,1) and 3 = (0,1), the same placement the
        // corner darkness terms use.
        float tone = lerp(lerp(data[o + 12], data[o + 13], s),
                lerp(data[o + 15], data[o + 14], s), t);
        // With dark capped at 0.7, the result never drops below 0.3 * tone.
        return (1 - dark) * tone;
    }

    /** Quadratic falloff: 1 at or below 0, reaching 0 at 1 and beyond. */
    private static float falloff(float outside) {
        if (outside >= 1f) return 0f;
        // For example, outside 0.5 gives k = 0.5 and weight 0.25, while negative inputs give
        // weight 1.
        float k = 1f - Math.max(0f, outside);
        return k * k;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /** {@code [node][box]} -> {@code PER_FACE} values per face. */
    private static float[][][] build() {
        // Adjacency is measured in the pose at time zero, with every part shown.
        BehemothPose pose = new BehemothPose();
        pose.time = 0f;
        pose.showAll = true;
        pose.compute();

        int count = BehemothSkeleton.boneCount();
        // Collision set: every solid box.
        List<Placed> placed = new ArrayList<>();
        Placed[][] boxes = new Placed[count][];
        for (int b = 0; b < count; b++) {
            List<BehemothSkeleton.Box> parts = BehemothSkeleton.bone(b).boxes();
            boxes[b] = new Placed[parts.size()];
            float[] m = pose.matrices[b];
            // Inverse for point-in-box tests in the bone's own frame.
            float[] inv = invert(m);
            for (int i = 0; i < parts.size(); i++) {
                // All boxes of one bone share its matrix and a single inverse.
                Placed p = new Placed(parts.get(i), m, inv);
                p.shell = BehemothSkeleton.shellOf(b);
                boxes[b][i] = p;
                // Only solid boxes occlude, but every box still gets shaded data.
                if (p.box.solid) placed.add(p);
            }
        }

        float[][][] table = new float[count][][];
        float[] probe = new float[3];
        float[] corners = new float[8 * 3];
        // Only boxes within reach of this one are tested; the set is gathered
        // once per box, not per probe.
        List<Placed> near = new ArrayList<>();
        for (int node = 0; node < count; node++) {
            table[node] = new float[boxes[node].length][];
            for (int bi = 0; bi < boxes[node].length; bi++) {
                Placed mine = boxes[node][bi];
                float[] out = new float[6 * PER_FACE];
                table[node][bi] = out;
                // Neighbour search margin: half the box's largest size,
                // clamped to [3, 30].
                BehemothSkeleton.Box mb = mine.box;
                float span = Math.max(mb.x1 - mb.x0, Math.max(mb.y1 - mb.y0, mb.z1 - mb.z0));
                // For example, span 4 gives 3, span 20 gives 10, and span 100 gives 30.
                float reach = Math.min(30.0F, Math.max(3.0F, span * 0.5F));
                near.clear();
                for (Placed other : placed) {
                    // The bounding boxes, widened by reach + 2, must touch, and a box never shades
                    // itself.
                    if (other == mine || !other.overlaps(mine, reach + 2.0F)) continue;
                    // Boxes whose shells sum to 3 never shade each other.
                    if (other.shell + mine.shell == 3) continue;
                    near.add(other);
                }
                mine.corners(corners);
                for (int f = 0; f < 6; f++) {
                    int[] q = FACES[f];
                    float[] n = NORMALS[f];
                    // Outward normal of the face in model space.
                    float wx = mine.matrix[0] * n[0] + mine.matrix[1] * n[1] + mine.matrix[2] * n[2];
                    float wy = mine.matrix[4] * n[0] + mine.matrix[5] * n[1] + mine.matrix[6] * n[2];
                    float wz = mine.matrix[8] * n[0] + mine.matrix[9] * n[1] + mine.matrix[10] * n[2];
                    // Dividing by the length strips any scale in the bone matrix.
                    float wl = (float) Math.sqrt(wx * wx + wy * wy + wz * wz);
                    wx /= wl; wy /= wl; wz /= wl;
                    int qo = f * PER_FACE;
                    for (int k = 0; k < 4; k++) {
                        // Corner k's two edges run to its neighbours in FACES order: ua is the
                        // next corner, ub the previous one. Each FACES row must therefore go
                        // around the face, or the probes would run along diagonals.
                        int a0 = q[k] * 3;
                        int ua = q[(k + 1) % 4] * 3;
                        int ub = q[(k + 3) % 4] * 3;
                        float pax = corners[ua] - corners[a0];
                        float pay = corners[ua + 1] - corners[a0 + 1];
                        float paz = corners[ua + 2] - corners[a0 + 2];
                        float pbx = corners[ub] - corners[a0];
                        float pby = corners[ub + 1] - corners[a0 + 1];
                        float pbz = corners[ub + 2] - corners[a0 + 2];
                        float la = (float) Math.sqrt(pax * pax + pay * pay + paz * paz);
                        float lb = (float) Math.sqrt(pbx * pbx + pby * pby + pbz * pbz);
                        // Probe distance: half the shorter adjacent edge plus
                        // a margin, capped at BAND.
                        float shortEdge = Math.min(Math.max(la, 2f), Math.max(lb, 2f));
                        // For example, edges 10 and 30 give 10 * 0.5 + 2 = 7. Edges under 2 count
                        // as 2, so a probe reaches at least 3, and edges of 44 or more hit the
                        // BAND cap of 24.
                        float reaching = shortEdge * 0.5f + 2f;
                        reaching = Math.min(BAND, reaching);
                        // Unit directions along the corner's two edges.
                        float ax = pax, ay = pay, az = paz;
                        // A near-zero edge keeps its raw vector instead of being divided by almost
                        // nothing.
                        if (la > 1e-4f) { ax /= la; ay /= la; az /= la; }
                        float bx = pbx, by = pby, bz = pbz;
                        if (lb > 1e-4f) { bx /= lb; by /= lb; bz /= lb; }
                        // A and B each get four probes (two heights times two spots along the
                        // edge), and C gets two. hitB swaps the roles of a and b.
                        int hitA = 0, hitB = 0, hitC = 0;
                        float[] ups = {0.35f, 0.8f};
                        float[] alongs = {0.25f, 0.75f};
                        for (float up : ups) {
                            for (float along : alongs) {
                                // Past the edge running along a, and past the
                                // edge running along b.
                                if (hit(near, corners, a0, wx, wy, wz, bx, by, bz, ax, ay, az, up, -0.5f, along, reaching, probe)) hitA++;
                                if (hit(near, corners, a0, wx, wy, wz, ax, ay, az, bx, by, bz, up, -0.5f, along, reaching, probe)) hitB++;
                            }
                            // Above the face, inward from the corner.
                            if (hit(near, corners, a0, wx, wy, wz, ax, ay, az, bx, by, bz, up, 0.35f, 0.35f, reaching, probe)) hitC++;
                        }
                        // Share of hits times STRENGTH: 3 of 4 gives 0.465, while for C, 1 of 2
                        // gives 0.62 * 0.8 / 2 = 0.248.
                        out[qo + k] = STRENGTH * hitA / 4f;
                        out[qo + 4 + k] = STRENGTH * hitB / 4f;
                        out[qo + 8 + k] = STRENGTH * 0.8f * hitC / 2f;
                        // Brightness noise at the corner.
                        out[qo + 12 + k] = tone(corners[a0], corners[a0 + 1], corners[a0 + 2]);
                    }
                }
            }
        }
        return table;
    }

    /**
     * Does the point {@code up} along the normal, {@code out} along
     * {@code p} and {@code along} along {@code q} from the corner, all scaled
     * by {@code dist}, lie inside one of the given boxes?
     */
    private static boolean hit(List<Placed> set, float[] corners, int at,
                               float nx, float ny, float nz,
                               float px, float py, float pz,
                               float qx, float qy, float qz,
                               float up, float out, float along, float dist, float[] probe) {
        // The probe is the corner plus (normal*up + p*out + q*along)*dist. Here out = -0.5 steps
        // off the face, across the edge that runs along q.
        probe[0] = corners[at] + (nx * up + px * out + qx * along) * dist;
        probe[1] = corners[at + 1] + (ny * up + py * out + qy * along) * dist;
        probe[2] = corners[at + 2] + (nz * up + pz * out + qz * along) * dist;
        for (Placed other : set) {
            if (other.contains(probe)) return true;
        }
        return false;
    }

    /**
     * The body's colour variation: smooth brightness around 1, ±9%.
     */
    private static float tone(float x, float y, float z) {
        // Two octaves of value noise: broad mottling plus a finer grain.
        float broad = valueNoise(x / 260f, y / 260f, z / 260f);
        float fine = valueNoise(x / 90f + 17f, y / 90f, z / 90f);
        // Both octaves lie in [-1, 1], so the tone stays within [0.91, 1.09].
        return 1f + TONE * (0.65f * broad + 0.35f * fine);
    }

    /** Smoothed tri-linear value noise in [-1, 1] from lattice hashes. */
    private static float valueNoise(float x, float y, float z) {
        // This uses floor, not a cast, so negative coordinates still give fractions in [0, 1).
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
        float fx = x - x0, fy = y - y0, fz = z - z0;
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        fz = fz * fz * (3 - 2 * fz);
        float v = 0f;
        for (int dz = 0; dz <= 1; dz++)
            for (int dy = 0; dy <= 1; dy++)
                for (int dx = 0; dx <= 1; dx++) {
                    // The eight weights sum to 1, which keeps the result within the hash range.
                    float w = (dx == 0 ? 1 - fx : fx) * (dy == 0 ? 1 - fy : fy)
                            * (dz == 0 ? 1 - fz : fz);
                    v += w * hash(x0 + dx, y0 + dy, z0 + dz);
                }
        return v;
    }

    /** Deterministic lattice value in [-1, 1]. */
    private static float hash(int x, int y, int z) {
        // Integer overflow wraps in Java, so the mix is defined for all coordinates; * binds
        // tighter than ^.
        int h = x * 0x8DA6B343 ^ y * 0xD8163841 ^ z * 0xCB1AB31F;
        h ^= h >>> 13;
        h *= 0x5BD1E995;
        h ^= h >>> 15;
        // The low 16 bits, 0..65535, are mapped onto [-1, 1].
        return (h & 0xFFFF) / 32767.5f - 1f;
    }

    /** A posed box of the body, with its bounds and inverse transform. */
    private static final class Placed {
        final BehemothSkeleton.Box box;
        final float[] matrix;
        /** Inverse of {@link #matrix}, for testing points in the box's own frame. */
        final float[] inverse;
        final float[] min = new float[3], max = new float[3];
        /** Shell index from {@link BehemothSkeleton#shellOf}. */
        int shell;

        Placed(BehemothSkeleton.Box box, float[] matrix, float[] inverse) {
            this.box = box;
            this.matrix = matrix;
            this.inverse = inverse;
            float[] corners = new float[24];
            corners(corners);
            for (int k = 0; k < 3; k++) {
                min[k] = Float.MAX_VALUE;
                max[k] = -Float.MAX_VALUE;
            }
            for (int v = 0; v < 8; v++) for (int k = 0; k < 3; k++) {
                min[k] = Math.min(min[k], corners[v * 3 + k]);
                max[k] = Math.max(max[k], corners[v * 3 + k]);
            }
        }

        /**
         * The matrix is a row-major 3x4 affine with translation in 3, 7 and 11. Bit 4 of v picks
         * x1, bit 2 picks y1 and bit 1 picks z1.
         */
        void corners(float[] out) {
            float[] m = matrix;
            for (int v = 0; v < 8; v++) {
                float x = (v & 4) != 0 ? box.x1 : box.x0;
                float y = (v & 2) != 0 ? box.y1 : box.y0;
                float z = (v & 1) != 0 ? box.z1 : box.z0;
                out[v * 3] = m[0] * x + m[1] * y + m[2] * z + m[3];
                out[v * 3 + 1] = m[4] * x + m[5] * y + m[6] * z + m[7];
                out[v * 3 + 2] = m[8] * x + m[9] * y + m[10] * z + m[11];
            }
        }

        boolean overlaps(Placed o, float margin) {
            for (int k = 0; k < 3; k++)
                if (max[k] + margin < o.min[k] || min[k] - margin > o.max[k]) return false;
            return true;
        }

        boolean contains(float[] p) {
            // A cheap bounding-box reject comes before the transform into the box's frame.
            if (p[0] < min[0] || p[0] > max[0] || p[1] < min[1] || p[1] > max[1]
                    || p[2] < min[2] || p[2] > max[2]) return false;
            float[] inv = inverse;
            float lx = inv[0] * p[0] + inv[1] * p[1] + inv[2] * p[2] + inv[3];
            float ly = inv[4] * p[0] + inv[5] * p[1] + inv[6] * p[2] + inv[7];
            float lz = inv[8] * p[0] + inv[9] * p[1] + inv[10] * p[2] + inv[11];
            // The bounds are strict, so a probe lying exactly on a box face counts as outside.
            return lx > box.x0 && lx < box.x1 && ly > box.y0 && ly < box.y1
                    && lz > box.z0 && lz < box.z1;
        }
    }

    private static float[] invert(float[] m) {
        float a = m[0], b = m[1], c = m[2], d = m[4], e = m[5], f = m[6],
                g = m[8], h = m[9], i = m[10];
        float A = e * i - f * h, B = -(d * i - f * g), C = d * h - e * g;
        float det = a * A + b * B + c * C;
        if (Math.abs(det) < 1e-12f) det = 1e-12f;
        float s = 1f / det;
        float[] r = new float[12];
        r[0] = A * s;
        r[1] = -(b * i - c * h) * s;
        r[2] = (b * f - c * e) * s;
        r[4] = B * s;
        r[5] = (a * i - c * g) * s;
        r[6] = -(a * f - c * d) * s;
        r[8] = C * s;
        r[9] = -(a * h - b * g) * s;
        r[10] = (a * e - b * d) * s;
        // The inverse translation is minus the inverted 3x3 part times the original translation.
        r[3] = -(r[0] * m[3] + r[1] * m[7] + r[2] * m[11]);
        r[7] = -(r[4] * m[3] + r[5] * m[7] + r[6] * m[11]);
        r[11] = -(r[8] * m[3] + r[9] * m[7] + r[10] * m[11]);
        return r;
    }
}
