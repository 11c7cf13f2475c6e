package com.welnorex.divinity.entity.behemoth;

import java.util.List;

/**
 * The render-only mesh. Each skeleton box is subdivided on its surface into cells that follow the
 * texture tile grid; faces with occlusion shading also get cells along their shaded edge bands.
 * Cells whose corners lie inside a sibling box are dropped. Every cell carries per-corner UVs and
 * per-corner light, and glowing boxes are emitted a second time on the glow track.
 *
 * It has no GL imports.
 */
public final class BehemothMesh {

    /**
     * Receives each emitted quad: four corner positions, the face normal, per-corner UVs and
     * per-corner brightness, plus the box material and whether this is the glow pass.
     */
    public interface QuadSink {
        void quad(float[] xyz, float nx, float ny, float nz,
                  float[] uv, float[] brightness,
                  BehemothSkeleton.Material material, boolean toneOn);
    }

    /** Selects the detailed template, which adds shading bands to occluded faces. */
    public boolean detail = true;

    private static final int[][] FACES = BehemothOcclusion.FACES;
    private static final float[][] NORMALS = BehemothOcclusion.NORMALS;

    // Scratch buffers reused for every quad.
    private final float[] corner = new float[24];
    private final float[] normals = new float[18];
    private final float[] xyz = new float[12];
    private final float[] uv = new float[8];
    private final float[] light = new float[4];

    /** Emits one frame; minSize <= 0 draws every box. */
    public void emit(BehemothPose pose, QuadSink sink, float minSize) {
        // Templates are cached, so selecting one does no tessellation work on the frame path.
        Template t = Template.of(detail);
        int box = 0;
        for (int b = 0; b < BehemothSkeleton.boneCount(); b++) {
            float[] m = pose.matrices[b];
            List<BehemothSkeleton.Box> boxes = BehemothSkeleton.bone(b).boxes();
            // Hidden bones still advance box by their box count. Filtered boxes advance it too,
            // through the for-update on continue. This keeps box equal to the index Template.build
            // gave.
            if (pose.hidden[b]) { box += boxes.size(); continue; }
            for (int i = 0; i < boxes.size(); i++, box++) {
                BehemothSkeleton.Box B = boxes.get(i);
                if (minSize > 0.0f && B.size() < minSize) continue;
                place(m, B);
                emitBox(t, box, B.material, sink, false, pose.shade[b]);
                if (B.glow) emitBox(t, box, B.material, sink, true, pose.glow[b]);
            }
        }
    }

    // Each corner of the box, keyed by the x/y/z bits, carried through the bone's matrix.
    private void place(float[] m, BehemothSkeleton.Box B) {
        // Bit 4 of c selects x1, bit 2 selects y1 and bit 1 selects z1, the same keys cornerOf
        // uses. m is read as a row-major 3x4.
        for (int c = 0; c < 8; c++) {
            float px = (c & 4) != 0 ? B.x1 : B.x0;
            float py = (c & 2) != 0 ? B.y1 : B.y0;
            float pz = (c & 1) != 0 ? B.z1 : B.z0;
            corner[c * 3]     = m[0] * px + m[1] * py + m[2] * pz + m[3];
            corner[c * 3 + 1] = m[4] * px + m[5] * py + m[6] * pz + m[7];
            corner[c * 3 + 2] = m[8] * px + m[9] * py + m[10] * pz + m[11];
        }
        // The face normals through the matrix's 3x3, renormalized.
        for (int f = 0; f < 6; f++) {
            float[] n = NORMALS[f];
            float nx = m[0] * n[0] + m[1] * n[1] + m[2] * n[2];
            float ny = m[4] * n[0] + m[5] * n[1] + m[6] * n[2];
            float nz = m[8] * n[0] + m[9] * n[1] + m[10] * n[2];
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A near-zero normal from a collapsed matrix is passed on unnormalized rather than
            // divided.
            if (len > 1.0e-6f) { nx /= len; ny /= len; nz /= len; }
            normals[f * 3] = nx; normals[f * 3 + 1] = ny; normals[f * 3 + 2] = nz;
        }
    }

    private void emitBox(Template t, int box, BehemothSkeleton.Material mat,
                         QuadSink sink, boolean toneOn, float shade) {
        // first has one extra entry, so first[box + 1] bounds the last box too.
        for (int cell = t.first[box]; cell < t.first[box + 1]; cell++) {
            int face = t.face[cell];
            int[] f = FACES[face];
            float s0 = t.st[cell * 4], s1 = t.st[cell * 4 + 1];
            float t0 = t.st[cell * 4 + 2], t1 = t.st[cell * 4 + 3];
            put(0, f, s0, t0); put(1, f, s1, t0); put(2, f, s1, t1); put(3, f, s0, t1);
            System.arraycopy(t.uv, cell * 8, uv, 0, 8);
            // The glow pass uses the bone's flat glow value and ignores occlusion.
            if (toneOn) { light[0] = light[1] = light[2] = light[3] = shade; }
            else {
                int v = cell * 4;
                light[0] = t.light[v] * shade;     light[1] = t.light[v + 1] * shade;
                light[2] = t.light[v + 2] * shade; light[3] = t.light[v + 3] * shade;
            }
            // xyz, uv and light are scratch arrays that the next quad overwrites, so the sink must
            // copy anything it keeps.
            sink.quad(xyz, normals[face * 3], normals[face * 3 + 1], normals[face * 3 + 2],
                    uv, light, mat, toneOn);
        }
    }

    private void put(int k, int[] f, float s, float t) {
        // Bilinear placement from corner f[0] along the edges to f[1] (s) and f[3] (t); f[2] is
        // never read. s = 0.5, t = 0 is the midpoint of the f[0]-f[1] edge.
        int v0 = f[0] * 3, va = f[1] * 3, vb = f[3] * 3;
        for (int axis = 0; axis < 3; axis++) {
            float a = corner[v0 + axis];
            xyz[k * 3 + axis] = a + (corner[va + axis] - a) * s + (corner[vb + axis] - a) * t;
        }
    }

    /** The tessellation does not depend on the pose, so it is built once per detail level and cached. */
    static final class Template {
        final int[] first;     // box -> first cell; cell count = first[i+1] - first[i]
        final byte[] face;
        final float[] st, uv, light;   // s0,s1,t0,t1 / u,v per corner / four corner light values

        private Template(int[] first, byte[] face, float[] st, float[] uv, float[] light) {
            this.first = first; this.face = face; this.st = st; this.uv = uv; this.light = light;
        }

        private static Template sharp, soft;

        /**
         * Synchronized so concurrent first calls build each template once. Both templates are kept
         * and never rebuilt.
         */
        static synchronized Template of(boolean sharpEnabled) {
            if (sharpEnabled) return sharp == null ? (sharp = build(true)) : sharp;
            return soft == null ? (soft = build(false)) : soft;
        }

        private static Template build(boolean sharpEnabled) {
            int boxes = 0;
            for (int b = 0; b < BehemothSkeleton.boneCount(); b++) {
                boxes += BehemothSkeleton.bone(b).boxes().size();
            }
            int[] first = new int[boxes + 1];
            Builder out = new Builder();
            float[] sBuf = new float[64], tBuf = new float[64];

            // Box units per texture tile.
            final float texPerBlock = BehemothSkeleton.TILE_BLOCKS;

            int box = 0;
            for (int b = 0; b < BehemothSkeleton.boneCount(); b++) {
                List<BehemothSkeleton.Box> boxes2 = BehemothSkeleton.bone(b).boxes();
                for (int i = 0; i < boxes2.size(); i++, box++) {
                    first[box] = out.count;
                    BehemothSkeleton.Box B = boxes2.get(i);
                    BehemothSkeleton.Box[] siblings = boxes2.toArray(new BehemothSkeleton.Box[0]);
                    float[] occ = BehemothOcclusion.of(b, i);
                    float sx = B.x1 - B.x0, sy = B.y1 - B.y0, sz = B.z1 - B.z0;

                    for (int f = 0; f < 6; f++) {
                        int[] face = FACES[f];
                        float leS = edge(face[0], face[1], sx, sy, sz) / texPerBlock;
                        float leT = edge(face[0], face[3], sx, sy, sz) / texPerBlock;
                        // Faces with a zero-length edge add no cells, but first[] still records
                        // the box.
                        if (leS <= 0 || leT <= 0) continue;  // degenerate face: no cells
                        float oS = offset(B, f, 0), oT = offset(B, f, 1);
                        // Shaded faces get extra cuts at the edge bands where the occlusion ramp lies.
                        boolean bevel = sharpEnabled && BehemothOcclusion.shaded(occ, f);
                        // The band is 24 box units as a fraction of the edge; a 96-unit edge gives
                        // 0.25. Edges of 48 units or less give 0.5, which cuts never splits. bS
                        // and bT are passed to light even when bevel is off.
                        float bS = Math.min(0.5f, 24.0f / (leS * texPerBlock));
                        float bT = Math.min(0.5f, 24.0f / (leT * texPerBlock));
                        int ns = cuts(oS, leS, bevel ? bS : 0.5f, sBuf);
                        int nt = cuts(oT, leT, bevel ? bT : 0.5f, tBuf);
                        for (int si = 0; si < ns; si++) {
                            float u0 = sBuf[si], u1 = sBuf[si + 1];
                            // s0 is the cell's start inside its tile, and s1 adds the cell's width
                            // in tiles. With oS 0.3 and leS 2, cell [0, 0.35] maps to s 0.3..1 and
                            // cell [0.35, 0.85] maps to 0..1.
                            float s0 = frac(oS + u0 * leS), s1 = Math.min(1.0f, s0 + (u1 - u0) * leS);
                            for (int ti = 0; ti < nt; ti++) {
                                float v0 = tBuf[ti], v1 = tBuf[ti + 1];
                                // Cells covered by a sibling box emit nothing.
                                if (buried(B, f, u0, u1, v0, v1, siblings)) continue;
                                float t0 = frac(oT + v0 * leT), t1 = Math.min(1.0f, t0 + (v1 - v0) * leT);
                                // V is flipped (1 - t). The corner order matches put: (s0,t0),
                                // (s1,t0), (s1,t1), (s0,t1).
                                out.add(f, u0, u1, v0, v1,
                                        s0, 1.0f - t0, s1, 1.0f - t0, s1, 1.0f - t1, s0, 1.0f - t1,
                                        // Light is sampled at each corner's own position, so cells sharing a
                                        // corner agree on its value.
                                        BehemothOcclusion.light(occ, f, u0, v0, bS, bT), BehemothOcclusion.light(occ, f, u1, v0, bS, bT),
                                        BehemothOcclusion.light(occ, f, u1, v1, bS, bT), BehemothOcclusion.light(occ, f, u0, v1, bS, bT));
                            }
                        }
                    }
                }
            }
            first[boxes] = out.count;
            return new Template(first, java.util.Arrays.copyOf(out.face, out.count),
                    java.util.Arrays.copyOf(out.st, out.count * 4),
                    java.util.Arrays.copyOf(out.uv, out.count * 8),
                    java.util.Arrays.copyOf(out.light, out.count * 4));
        }

        private static final class Builder {
            byte[] face = new byte[4096];
            float[] st = new float[16384], uv = new float[32768], light = new float[16384];
            int count;

            void add(int face, float u0, float u1, float v0, float v1,
                     float a, float b, float c, float d, float e, float f, float g, float h,
                     float l0, float l1, float l2, float l3) {
                // Capacities stay in step at 4, 8 and 4 floats per cell, and they double when face
                // fills.
                if (count == this.face.length) {
                    int n = count * 2;
                    this.face = java.util.Arrays.copyOf(this.face, n);
                    st = java.util.Arrays.copyOf(st, n * 4);
                    uv = java.util.Arrays.copyOf(uv, n * 8);
                    light = java.util.Arrays.copyOf(light, n * 4);
                }
                this.face[count] = (byte) face;
                st[count * 4] = u0; st[count * 4 + 1] = u1; st[count * 4 + 2] = v0; st[count * 4 + 3] = v1;
                uv[count * 8] = a; uv[count * 8 + 1] = b; uv[count * 8 + 2] = c; uv[count * 8 + 3] = d;
                uv[count * 8 + 4] = e; uv[count * 8 + 5] = f; uv[count * 8 + 6] = g; uv[count * 8 + 7] = h;
                light[count * 4] = l0; light[count * 4 + 1] = l1; light[count * 4 + 2] = l2; light[count * 4 + 3] = l3;
                count++;
            }
        }
    }

    /** A cell is buried when all four of its corners, lifted slightly off the face, lie strictly
     *  inside a sibling box. A non-solid sibling never buries a solid box. */
    private static boolean buried(BehemothSkeleton.Box B, int face, float s0, float s1,
                                  float t0, float t1, BehemothSkeleton.Box[] siblings) {
        int[] f = FACES[face];
        float[] nr = NORMALS[face];
        // Corners are moved 0.05 outward along the face normal in box-local space. A sibling
        // pressed flush against the face then contains them, while one merely coplanar with it
        // does not.
        final float eps = 0.05f;
        float[][] st = { {s0, t0}, {s1, t0}, {s1, t1}, {s0, t1} };
        float[] c = new float[12];
        for (int k = 0; k < 4; k++) {
            for (int axis = 0; axis < 3; axis++) {
                float lo = cornerOf(B, f[0], axis);
                float u = cornerOf(B, f[1], axis);
                float v = cornerOf(B, f[3], axis);
                c[k * 3 + axis] = lo + (u - lo) * st[k][0] + (v - lo) * st[k][1] + nr[axis] * eps;
            }
        }
        for (BehemothSkeleton.Box s : siblings) {
            // Reads as (s == B) || (!s.solid && B.solid).
            if (s == B || !s.solid && B.solid) continue;
            boolean all = true;
            for (int k = 0; k < 4 && all; k++) all &=
                    c[k * 3] > s.x0 && c[k * 3] < s.x1 && c[k * 3 + 1] > s.y0
                            && c[k * 3 + 1] < s.y1 && c[k * 3 + 2] > s.z0 && c[k * 3 + 2] < s.z1;
            if (all) return true;
        }
        return false;
    }

    private static float cornerOf(BehemothSkeleton.Box B, int c, int axis) {
        return axis == 0 ? ((c & 4) != 0 ? B.x1 : B.x0)
                : axis == 1 ? ((c & 2) != 0 ? B.y1 : B.y0)
                : ((c & 1) != 0 ? B.z1 : B.z0);
    }

    /** Fills out with cell edges in [0, 1] along one axis: every tile boundary inside the strip
     *  and, when band is below one half, the two band boundaries. Returns the cell count. */
    private static int cuts(float offset, float length, float band, float[] out) {
        // For example, offset 0.3, length 2 and band 0.25 give edges 0, 0.25, 0.35, 0.75, 0.85, 1
        // and return 5. Tile cuts land at (1-0.3)/2 and (2-0.3)/2.
        int n = 0;
        out[n++] = 0.0f;
        boolean bot = band < 0.499f, top = bot;
        float boundary = (float) Math.floor(offset) + 1.0f;
        // The loop stops once 61 edges are stored, leaving room for the closing 1.0. A face
        // spanning more tiles than that ends in one long last cell, whose s1 is held at 1 by the
        // clamp in build.
        while (n < out.length - 3) {
            // A boundary within 1e-3 of the strip's end counts as past it (u = 2), so no sliver
            // cell is made at the far edge.
            float u = boundary < offset + length - 1.0e-3f ? (boundary - offset) / length : 2.0f;
            // Band edges are slotted in before the first tile cut at or past them, which keeps out
            // sorted. A band within 1e-3 of that cut is dropped and the cut stands in for it.
            if (bot && band <= u) {
                if (band < u - 1.0e-3f) out[n++] = band;
                bot = false;
            } else if (top && 1.0f - band <= u) {
                if (1.0f - band < u - 1.0e-3f && 1.0f - band > out[n - 1] + 1.0e-3f) out[n++] = 1.0f - band;
                top = false;
            } else if (u > 1.0f) {
                break;
            } else {
                if (u > out[n - 1] + 1.0e-3f) out[n++] = u;  // skip near-duplicate edges
                boundary += 1.0f;
            }
        }
        out[n] = 1.0f;
        return n;
    }

    /** Pseudo-random texture offset in [0, 1), hashed from the box bounds, the face and the axis. */
    private static float offset(BehemothSkeleton.Box B, int face, int axis) {
        // Depends only on the box bounds, face and axis, so every build gives a box the same
        // texture offset. The result has 16 bits, giving a maximum of 65535/65536.
        int h = Float.floatToIntBits(B.x0 * 3.1f + B.y1 * 1.7f) * 0x9E3779B1;
        h ^= Float.floatToIntBits(B.z0 * 2.3f + B.x1 * 0.9f + B.y0) * 0x85EBCA77;
        h ^= (face * 2 + axis + 1) * 0xC2B2AE3D;
        h ^= h >>> 15; h *= 0x27D4EB2F; h ^= h >>> 13;
        return ((h >>> 8) & 0xFFFF) / 65536.0f;
    }

    private static float frac(float s) {
        float f = s - (float) Math.floor(s);
        // Values within 1e-4 below a tile boundary snap to 0, so rounding never starts a cell at
        // the far end of its tile.
        return f >= 0.9999f ? 0.0f : f;
    }

    private static float edge(int corner0, int corner1, float sx, float sy, float sz) {
        // Corners on one edge differ in a single bit (4 = x, 2 = y, 1 = z), which names the edge's
        // axis.
        int d = corner0 ^ corner1;
        return (d & 4) != 0 ? sx : (d & 2) != 0 ? sy : sz;
    }
}
