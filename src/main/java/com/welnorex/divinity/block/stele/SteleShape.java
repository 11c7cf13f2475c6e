package com.welnorex.divinity.block.stele;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** The stele's stone body: a slab carved out of a voxel grid with 8 voxels per block, greedy-meshed once per size and variant. +Z faces are the FRONT with the scene mapped over (0,0)-(w,h), -Z faces are the BACK, mirrored horizontally. Everything derives from the size and cosmetic variant, so every stele with the same pair shares one mesh. */
public final class SteleShape {

    /**
     * width and height are in blocks and every other field is in voxels, with half-open x and y
     * bounds. The apex equals height * VOX, so the arch reaches the grid's top row.
     */
    public enum Size {
        // width, height in blocks; the slab spans the middle of x, shallow in z.
        LARGE(4, 5, 3, 29 /* slabX0, slabX1 */, 34 /* shoulder */, 40 /* apex */, 6, 26 /* px0, px1 */, 8, 33 /* py0, py1 */),
        SMALL(3, 4, 2, 22, 27, 32, 4, 20, 6, 26);
        public final int width, height;
        final int slabX0, slabX1, shoulder, top;
        public final int px0, px1, py0, py1;

        Size(int w, int h, int slabX0, int slabX1, int shoulder, int top, int px0, int px1, int py0, int py1) {
            this.width = w;
            this.height = h;
            this.slabX0 = slabX0;
            this.slabX1 = slabX1;
            this.shoulder = shoulder;
            this.top = top;
            this.px0 = px0;
            this.px1 = px1;
            this.py0 = py0;
            this.py1 = py1;
        }
    }

    /** Cosmetic variants: which erosion pattern eats the slab. */
    public static final int VARIANTS = 3;
    /** Face kind: plain stone, front, back. */
    public static final int STONE = 0, FRONT = 1, BACK = 2;
    public static final int VOX = 8;

    private static final ConcurrentMap<Integer, SteleShape> SHAPES = new ConcurrentHashMap<>();

    public final Size size;
    /**
     * Parallel per-face buffers with room for 256 faces: 12 position floats, 8 uv floats, 3 normal
     * floats and one kind per face. face() doubles them together.
     */
    private float[] xyz = new float[4 * 3 * 256];
    private float[] uv = new float[4 * 2 * 256];
    private float[] normal = new float[3 * 256];
    private int[] kind = new int[256];
    private int faces;
    private final int w, h;
    private final boolean[] solid;

    public static SteleShape of(Size size, int variant) {
        int v = Math.floorMod(variant, VARIANTS);
        // The key packs size with the reduced variant and stays unique while VARIANTS is at most
        // 16. floorMod maps any int into range, so -1 becomes 2.
        return SHAPES.computeIfAbsent(size.ordinal() * 16 + v, k -> new SteleShape(size, v));
    }

    private SteleShape(Size size, int variant) {
        this.size = size;
        this.w = size.width * VOX;
        this.h = size.height * VOX;
        // The stele is one block deep, with z spanning VOX voxels. The index is (y * w + x) * VOX
        // + z, the same layout as at() and is().
        this.solid = new boolean[w * h * VOX];
        carve(variant);
        mesh();
    }

    public int faces() {
        return faces;
    }

    /**
     * f must be below faces(). c is the corner from 0 to 3, in the winding that face() writes.
     */
    public float x(int f, int c) {
        return xyz[f * 12 + c * 3];
    }

    public float y(int f, int c) {
        return xyz[f * 12 + c * 3 + 1];
    }

    public float z(int f, int c) {
        return xyz[f * 12 + c * 3 + 2];
    }

    public float u(int f, int c) {
        return uv[f * 8 + c * 2];
    }

    public float v(int f, int c) {
        return uv[f * 8 + c * 2 + 1];
    }

    public float nx(int f) {
        return normal[f * 3];
    }

    public float ny(int f) {
        return normal[f * 3 + 1];
    }

    public float nz(int f) {
        return normal[f * 3 + 2];
    }

    public int kind(int f) {
        return kind[f];
    }

    /** The guest-book panel rect in block units: {x0, y0, x1, y1, z}. */
    public float[] panel() {
        // Voxels divided by 8 give block units, so LARGE yields {0.75, 1.0, 3.25, 4.125, 0.75}.
        // The z of 0.75 is (VOX - 3 + 1) / VOX, the plane of the front faces that mesh() skips
        // over the panel.
        return new float[]{size.px0 / 8.0f, size.py0 / 8.0f, size.px1 / 8.0f, size.py1 / 8.0f, 0.75f};
    }

    private int at(int x, int y, int z) {
        return (y * w + x) * VOX + z;
    }

    private boolean is(int x, int y, int z) {
        // Cells outside the grid count as empty, so faces on the grid edge are exposed and edge
        // voxels see open neighbours.
        return x >= 0 && y >= 0 && z >= 0 && x < w && y < h && z < VOX && solid[(y * w + x) * VOX + z];
    }

    private void set(int x0, int y0, int z0, int x1, int y1, int z1, boolean value) {
        // Fills a half-open box, clipped to the grid.
        for (int x = Math.max(0, x0); x < Math.min(w, x1); x++) {
            for (int y = Math.max(0, y0); y < Math.min(h, y1); y++) {
                for (int z = Math.max(0, z0); z < Math.min(VOX, z1); z++) {
                    solid[(y * w + x) * VOX + z] = value;
                }
            }
        }
    }

    private int top(int x) {
        // Elliptical arch that rises from the shoulder at the slab edges to the apex in the
        // middle; the result is an exclusive y bound. For LARGE, half is 13 and mid is 16, so x =
        // 3 gives 36 and x = 15 gives 40.
        double half = (size.slabX1 - size.slabX0) / 2.0;
        double mid = size.slabX0 + half;
        double k = Math.max(0, 1 - Math.pow((x + 0.5 - mid) / half, 2));
        return size.shoulder + (int) Math.round((size.top - size.shoulder) * Math.sqrt(k));
    }

    /** Plinth, footing and rounded slab, then a raised front border, a crease, corner nicks and one or two erosion notches, each belonging to the variant. */
    private void carve(int variant) {
        // The seed depends only on size and variant, so every build of the same pair carves
        // identical voxels.
        long seed = 1460870656L + size.ordinal() * 7919L + variant * 104729L;
        int plinth = size == Size.LARGE ? 3 : 2;
        int step = plinth + 2;
        set(0, 0, 0, w, plinth, VOX, true);                                  // plinth
        set(1, plinth, 1, w - 1, step, VOX - 1, true);                       // low footing
        // The body spans z 2 to 5, while the footing spans z 1 to 6 and shows one voxel at front
        // and back.
        for (int x = size.slabX0; x < size.slabX1; x++) {
            set(x, step, 2, x + 1, top(x), VOX - 2, true);                   // tapered body
        }
        // Raised border at z = VOX - 2, one voxel in front of the body, everywhere except the
        // panel rect, so the panel sits one voxel deep. It stays one voxel inside the body's sides
        // and top.
        for (int x = size.slabX0 + 1; x < size.slabX1 - 1; x++) {
            int t = top(x) - 1;
            for (int y = step + 1; y < t; y++) {
                boolean inside = x >= size.px0 && x < size.px1 && y >= size.py0 && y < size.py1;
                if (!inside) solid[at(x, y, VOX - 2)] = true;
            }
        }
        // z = 1 lies one voxel behind the body, so this ridge stands proud of the back face.
        for (int x = size.slabX0 + 2; x < size.slabX1 - 2; x++) {
            solid[at(x, top(x) - 2, 1)] = true;                              // a crease along the top facets
        }
        // Corner nicks thin the silhouette ragged without ever carving the guest-book panel.
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                for (int z = 0; z < VOX; z++) {
                    // Voxels are removed in place during the scan, so later voxels count
                    // neighbours that were already nicked. Changing the loop order changes the
                    // shape.
                    if (!solid[at(x, y, z)] || inPanel(x, y, 1)) continue;
                    int open = 0;
                    for (int[] d : NEIGHBOURS) {
                        if (!is(x + d[0], y + d[1], z + d[2])) open++;
                    }
                    // Voxels with three or more open sides go 35% of the time and those with two
                    // go 12%. Flat or buried voxels never go.
                    double chance = open >= 3 ? 0.35 : open == 2 ? 0.12 : 0;
                    if (unit(seed, x, y, z) < chance) solid[at(x, y, z)] = false;
                }
            }
        }
        // One or two smooth notches cut into the silhouette; they never touch the guest-book panel.
        int pieces = 1 + (int) (unit(seed, 99, 0, 0) * 2);
        // There are one or two pieces. The salts 95 to 99 and z + 50 lie outside the grid's x and
        // z ranges, so these draws never repeat a nick draw.
        for (int p = 0; p < pieces; p++) {
            boolean high = unit(seed, 98, p, 0) < 0.6;
            boolean right = unit(seed, 97, p, 0) < 0.5;
            int cx = right ? size.slabX1 - 1 : size.slabX0;
            // cy must use the slab-edge cx, so it is computed before the low case moves cx to the
            // grid edge.
            int cy = high ? top(cx) + 1 : 0;
            if (!high) cx = right ? w - 1 : 0;
            // The radius is 3.2 to 4.8 voxels for LARGE and 2.4 to 4.0 for SMALL. jag adds up to
            // 0.6 per voxel.
            double r = (size == Size.LARGE ? 3.2 : 2.4) + unit(seed, 96, p, 0) * 1.6;
            int cz = high ? VOX / 2 : unit(seed, 95, p, 0) < 0.5 ? 0 : VOX - 1;
            for (int x = cx - 5; x <= cx + 5; x++) {
                for (int y = cy - 5; y <= cy + 5; y++) {
                    for (int z = 0; z < VOX; z++) {
                        // y is squashed by 1.2 and z stretched by 0.7, so the cut reaches further
                        // through the depth than up and down.
                        double dx = x - cx, dy = (y - cy) * 1.2, dz = (z - cz) * 0.7;
                        double jag = 0.6 * unit(seed, x, y, z + 50);
                        if (dx * dx + dy * dy + dz * dz < (r + jag) * (r + jag) && x >= 0 && y >= 0 && x < w && y < h
                                && !inPanel(x, y, 2)) {
                            solid[at(x, y, z)] = false;
                        }
                    }
                }
            }
        }
    }

    private static final int[][] NEIGHBOURS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    /** The guest-book rect, expanded by `margin` voxels: erosion must never dent the panel. */
    private boolean inPanel(int x, int y, int margin) {
        // z is ignored, so the protection covers the whole depth.
        return x >= size.px0 - margin && x < size.px1 + margin && y >= size.py0 - margin && y < size.py1 + margin;
    }

    /** Greedy meshing per axis and direction: adjacent exposed faces of the same kind collapse into single quads, never crossing a block boundary. */
    private void mesh() {
        for (int dir = 0; dir < 6; dir++) {
            int axis = dir / 2;
            boolean positive = dir % 2 == 0;
            int[] dims = {w, h, VOX};
            // Cyclic axes keep (ua, va, axis) right-handed, which face() relies on for its
            // winding.
            int ua = (axis + 1) % 3, va = (axis + 2) % 3;
            int nu = dims[ua], nv = dims[va];
            int[] mask = new int[nu * nv]; // -1 none, else kind
            int[] p = new int[3];
            for (int slice = 0; slice < dims[axis]; slice++) {
                Arrays.fill(mask, -1);
                for (int a = 0; a < nu; a++) {
                    for (int b = 0; b < nv; b++) {
                        p[axis] = slice;
                        p[ua] = a;
                        p[va] = b;
                        if (!is(p[0], p[1], p[2])) continue;
                        int[] q = p.clone();
                        q[axis] += positive ? 1 : -1;
                        if (is(q[0], q[1], q[2])) continue;
                        int k = STONE;
                        if (axis == 2 && positive) {
                            // The recessed panel area gets no front face of its own.
                            if (p[2] == VOX - 3 && p[0] >= size.px0 && p[0] < size.px1 && p[1] >= size.py0 && p[1] < size.py1) continue;
                            k = FRONT;
                        } else if (axis == 2) {
                            k = BACK;
                        }
                        mask[a * nv + b] = k;
                    }
                }
                for (int a = 0; a < nu; a++) {
                    for (int b = 0; b < nv; b++) {
                        int k = mask[a * nv + b];
                        if (k < 0) continue;
                        // A run starting at b = 5 stops before b = 8, so it is at most 3 long. The
                        // 8 here is VOX.
                        int bl = 1; // run along va, broken at block boundaries
                        while (b + bl < nv && (b + bl) % 8 != 0 && mask[a * nv + b + bl] == k) bl++;
                        int al = 1; // extend along ua
                        grow:
                        while (a + al < nu && (a + al) % 8 != 0) {
                            for (int j = 0; j < bl; j++) {
                                if (mask[(a + al) * nv + b + j] != k) break grow;
                            }
                            al++;
                        }
                        // Clearing the consumed cells stops later start positions from emitting
                        // them twice.
                        for (int i = 0; i < al; i++) {
                            for (int j = 0; j < bl; j++) mask[(a + i) * nv + b + j] = -1;
                        }
                        face(axis, positive, slice, a, b, al, bl, ua, va, k);
                    }
                }
            }
        }
    }

    private void face(int axis, boolean positive, int slice, int a, int b, int al, int bl, int ua, int va, int k) {
        if (faces == kind.length) {
            xyz = Arrays.copyOf(xyz, xyz.length * 2);
            uv = Arrays.copyOf(uv, uv.length * 2);
            normal = Arrays.copyOf(normal, normal.length * 2);
            kind = Arrays.copyOf(kind, kind.length * 2);
        }
        // Positive faces lie on the far side of the voxel, so slice 5 on +Z gives 6 / 8 = 0.75.
        float plane = (slice + (positive ? 1 : 0)) / (float) VOX;
        float a0 = a / (float) VOX, a1 = (a + al) / (float) VOX;
        float b0 = b / (float) VOX, b1 = (b + bl) / (float) VOX;
        // Positive faces wind counter-clockwise as seen from outside. The negative order is
        // reversed so those faces also point outward.
        float[][] c = positive ? new float[][]{{a0, b0}, {a1, b0}, {a1, b1}, {a0, b1}}
                : new float[][]{{a0, b0}, {a0, b1}, {a1, b1}, {a1, b0}};
        float[] n = new float[3];
        n[axis] = positive ? 1 : -1;
        for (int i = 0; i < 4; i++) {
            float[] p = new float[3];
            p[axis] = plane;
            p[ua] = c[i][0];
            p[va] = c[i][1];
            int o = faces * 12 + i * 3;
            xyz[o] = p[0];
            xyz[o + 1] = p[1];
            xyz[o + 2] = p[2];
            float tu, tv;
            if (k == FRONT) { // front sees the image as drawn
                // u spans the full grid width rather than just the slab. v is flipped so the
                // image's top row lands at the top.
                tu = p[0] / size.width;
                tv = 1 - p[1] / size.height;
            } else if (k == BACK) { // mirrored horizontally on the back
                // u runs from +x to -x, which is left to right for a viewer facing the back.
                tu = 1 - p[0] / size.width;
                tv = 1 - p[1] / size.height;
            } else {
                // Stone faces never lie on the z axis, so axis is 0 or 1 here. uv is the position
                // in block units.
                float s = axis == 0 ? p[2] : p[0];
                float t = axis == 1 ? p[2] : p[1];
                tu = s;
                tv = -t;
            }
            uv[faces * 8 + i * 2] = tu;
            uv[faces * 8 + i * 2 + 1] = tv;
        }
        normal[faces * 3] = n[0];
        normal[faces * 3 + 1] = n[1];
        normal[faces * 3 + 2] = n[2];
        kind[faces] = k;
        faces++;
    }

    private static double unit(long seed, int a, int b, int c) {
        // * binds tighter than ^, so each coordinate is multiplied by its constant before being
        // mixed into the seed.
        long z = seed ^ a * 0x9E3779B97F4A7C15L ^ b * 0xC2B2AE3D27D4EB4FL ^ c * 0x165667B19E3779F9L;
        // SplitMix64 finaliser.
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z ^= z >>> 31;
        // The top 53 bits give a double in [0, 1).
        return (z >>> 11) * 0x1.0p-53;
    }
}
