package com.welnorex.divinity.block.gem;

import org.jetbrains.annotations.Nullable;

/**
 * The shape of the empyrean gems, free of any renderer, shared by the placed block, its collision
 * cells and the item. A gem is a faceted solid of turning: a profile of radius against height,
 * cut into {@link Kind#sides()} flat facets, in shape units where the gem spans about one unit
 * from tip to tip. {@link #draw} hands its triangles to a {@link Sink} in three layers: opaque
 * walls, a translucent gradient laid over them, and additive glow.
 */
public final class GemShape {

    /** The four gems. */
    public enum Kind {
        /** A tall violet bipyramid that draws motes in. */
        VOID(3, 4, 1.6f, 3.0f, 6, 0.25f,
                new float[] {-0.5f, 0f, -0.12f, 0.30f, 0.10f, 0.30f, 0.5f, 0f},
                new float[] {0.10f, 0.03f, 0.22f}, new float[] {0.62f, 0.28f, 1.0f}),
        /** A faceted orb of pale light with an iris that watches. */
        LIGHT(3, 3, 1.25f, 2.0f, 8, 0.12f,
                new float[] {-0.45f, 0f, -0.38f, 0.22f, -0.22f, 0.37f, 0f, 0.42f, 0.22f, 0.37f, 0.38f, 0.22f, 0.45f, 0f},
                new float[] {0.74f, 0.87f, 1.0f}, new float[] {1.0f, 1.0f, 1.0f}),
        /** A twisted black shard that pools shadow on the ground below it. */
        DARKNESS(3, 3, 1.3f, 2.4f, 5, 0.18f,
                new float[] {-0.5f, 0f, -0.30f, 0.26f, 0.05f, 0.34f, 0.30f, 0.22f, 0.5f, 0f},
                new float[] {0.02f, 0.02f, 0.03f}, new float[] {0.30f, 0.24f, 0.42f}),
        /** The great gold brilliant, void and light at once. */
        PRIMORDIAL(5, 6, 3.0f, 5.0f, 10, 0.10f,
                new float[] {-0.5f, 0f, 0.18f, 0.46f, 0.26f, 0.46f, 0.44f, 0.30f, 0.44f, 0f},
                new float[] {0.95f, 0.74f, 0.34f}, new float[] {0.72f, 0.42f, 1.0f});

        private final int across, up, sides;
        private final float centre, placed, spin;
        /** Height and radius pairs from the bottom tip to the top, in shape units. */
        private final float[] profile;
        private final float[] body, rim;

        Kind(int across, int up, float centre, float placed, int sides, float spin, float[] profile, float[] body,
             float[] rim) {
            this.across = across;
            this.up = up;
            this.centre = centre;
            this.placed = placed;
            this.sides = sides;
            this.spin = spin;
            this.profile = profile;
            this.body = body;
            this.rim = rim;
        }

        /** Blocks across the cluster, odd, centred on the base cell. */
        public int cellsAcross() {
            return across;
        }

        /** Blocks up the cluster, from the base cell. */
        public int cellsUp() {
            return up;
        }

        /** Height of the gem's centre above the base block's floor, in blocks. */
        public float centreY() {
            return centre;
        }

        /** Blocks per shape unit when placed. */
        public float placed() {
            return placed;
        }

        /** Facets around. */
        public int sides() {
            return sides;
        }
    }

    /** Where the gem is seen from, in the shape's own frame. */
    public static final class View {
        /** Unit direction toward the viewer. */
        public final float[] eye = {0f, 0f, 1f};
        /** The screen's up and right, perpendicular to {@link #eye}. */
        public final float[] up = {0f, 1f, 0f};
        public final float[] right = {1f, 0f, 0f};
        /** The viewer's position under a perspective projection; null under an orthographic one. */
        @Nullable
        public float[] eyePos;
        /** How far the glow reaches: small in a slot, 1 when placed. */
        public float reach = 1f;
        /** Where a light gem looks, a unit vector; null looks at the viewer. */
        @Nullable
        public float[] gaze;
        /** The ground's height, in shape units. */
        public float floor = -1f;
        /** Solid ground under the 9 × 9 cells around the gem, indexed x + z × 9; null for none. */
        @Nullable
        public boolean[] ground;

        /** Looks along a unit direction, with the world's up (or, looking straight up or down, -z) as the screen's up. */
        public void look(float x, float y, float z) {
            eye[0] = x;
            eye[1] = y;
            eye[2] = z;
            float ux = 0f, uy = 1f, uz = 0f;
            if (Math.abs(y) > 0.999f) {
                uy = 0f;
                uz = y > 0 ? -1f : 1f;
            }
            float along = ux * x + uy * y + uz * z;
            ux -= x * along;
            uy -= y * along;
            uz -= z * along;
            float l = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
            up[0] = ux / l;
            up[1] = uy / l;
            up[2] = uz / l;
            // right = up × eye
            right[0] = up[1] * z - up[2] * y;
            right[1] = up[2] * x - up[0] * z;
            right[2] = up[0] * y - up[1] * x;
        }
    }

    /** Receives a gem's triangles. Corners are fresh arrays and may be kept. */
    public interface Sink {
        /** An opaque wall in one flat colour. */
        void solid(float[] a, float[] b, float[] c, float r, float g, float bl);

        /** A translucent triangle, each corner with its own rgba. */
        void blend(float[] a, float[] ca, float[] b, float[] cb, float[] c, float[] cc);

        /** An additive triangle, each corner with its own rgba. */
        void glow(float[] a, float[] ca, float[] b, float[] cb, float[] c, float[] cc);
    }

    /** The direction the walls are lit from. */
    private static final float[] KEY = normal(0.35f, 1.0f, 0.45f);
    /** Cells of the ground grid around a darkness gem. */
    private static final int SPAN = 9;

    private GemShape() {
    }

    /** The profile's radius at height {@code u}, in shape units; 0 beyond the tips. */
    public static double radiusAt(Kind kind, float u) {
        float[] p = kind.profile;
        for (int i = 0; i + 3 < p.length; i += 2) {
            float u0 = p[i], u1 = p[i + 2];
            // Steps (two points at one height) hold no span and are passed over.
            if (u1 <= u0 || u < u0 || u > u1) continue;
            float t = (u - u0) / (u1 - u0);
            return p[i + 1] + (p[i + 3] - p[i + 1]) * t;
        }
        return 0.0;
    }

    /** The gentle rise and fall of a placed gem, in shape units. */
    public static float bob(double seconds) {
        return (float) (Math.sin(seconds * 1.1) * 0.03);
    }

    /**
     * Draws the gem at {@code seconds} on its clock; {@code turn} puts neighbouring gems out of step.
     */
    public static void draw(Kind kind, double seconds, double turn, View view, Sink out) {
        double t = seconds + turn;
        float[] p = kind.profile;
        int rings = p.length / 2;
        int n = kind.sides;
        // The rings of corners, one per profile point, turning with the clock. The darkness shard
        // twists each ring a little further.
        float[][][] ring = new float[rings][n][];
        for (int j = 0; j < rings; j++) {
            double twist = kind == Kind.DARKNESS ? j * 0.35 : 0.0;
            for (int i = 0; i < n; i++) {
                double a = t * kind.spin + twist + Math.PI * 2.0 * i / n;
                ring[j][i] = new float[] {(float) (Math.cos(a) * p[j * 2 + 1]), p[j * 2], (float) (Math.sin(a) * p[j * 2 + 1])};
            }
        }
        for (int j = 0; j + 1 < rings; j++) {
            for (int i = 0; i < n; i++) {
                float[] a = ring[j][i], b = ring[j][(i + 1) % n], c = ring[j + 1][(i + 1) % n], d = ring[j + 1][i];
                facet(kind, view, out, a, b, c, t);
                facet(kind, view, out, a, c, d, t);
            }
        }
        halo(kind, view, out, t);
        switch (kind) {
            case VOID -> motes(view, out, t);
            case LIGHT -> iris(view, out, t);
            case DARKNESS -> pool(view, out);
            case PRIMORDIAL -> crown(view, out, t);
        }
    }

    /**
     * One wall: flat-lit in the body colour with a rim toward grazing angles, then the same
     * triangle again as a blend, lighter toward the top, so the facets read as one soft body.
     */
    private static void facet(Kind kind, View view, Sink out, float[] a, float[] b, float[] c, double t) {
        float nx = (b[1] - a[1]) * (c[2] - a[2]) - (b[2] - a[2]) * (c[1] - a[1]);
        float ny = (b[2] - a[2]) * (c[0] - a[0]) - (b[0] - a[0]) * (c[2] - a[2]);
        float nz = (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
        // At a tip two corners meet and the triangle has no area.
        if (nx * nx + ny * ny + nz * nz < 1.0e-12f) return;
        float[] n = normal(nx, ny, nz);
        float mx = (a[0] + b[0] + c[0]) / 3f, my = (a[1] + b[1] + c[1]) / 3f, mz = (a[2] + b[2] + c[2]) / 3f;
        // Facets point away from the gem's centre.
        if (n[0] * mx + n[1] * my + n[2] * mz < 0f) {
            n[0] = -n[0];
            n[1] = -n[1];
            n[2] = -n[2];
        }
        float[] v = toViewer(view, mx, my, mz);
        float facing = Math.abs(n[0] * v[0] + n[1] * v[1] + n[2] * v[2]);
        float light = 0.45f + 0.55f * Math.max(0f, n[0] * KEY[0] + n[1] * KEY[1] + n[2] * KEY[2]);
        float rim = (1f - facing) * (1f - facing);
        // A slow glint that runs from facet to facet.
        float glint = (float) Math.pow(Math.max(0.0, Math.sin(t * 0.9 + mx * 7.0 + my * 5.0 + mz * 3.0)), 24.0) * 0.5f;
        float[] k = kind.body, r = kind.rim;
        out.solid(a, b, c,
                clamp(k[0] * light + r[0] * (rim + glint)),
                clamp(k[1] * light + r[1] * (rim + glint)),
                clamp(k[2] * light + r[2] * (rim + glint)));
        out.blend(a, shade(kind, a), b, shade(kind, b), c, shade(kind, c));
    }

    /** The gradient over the walls: the rim colour, stronger toward the top of the gem. */
    private static float[] shade(Kind kind, float[] at) {
        float up = clamp(at[1] + 0.5f);
        return new float[] {kind.rim[0], kind.rim[1], kind.rim[2], 0.06f + 0.24f * up * up};
    }

    /** A soft disc of the rim colour behind the gem, facing the viewer, reaching further with {@code reach}. */
    private static void halo(Kind kind, View view, Sink out, double t) {
        float pulse = 0.85f + 0.15f * (float) Math.sin(t * 1.7);
        float radius = 0.45f + 0.5f * view.reach;
        float alpha = (kind == Kind.DARKNESS ? 0.10f : 0.30f) * pulse;
        disc(view, out, new float[] {0f, 0f, 0f}, radius,
                new float[] {kind.rim[0], kind.rim[1], kind.rim[2], alpha}, 24, false);
    }

    /** Void: motes spiralling in toward the gem along a tilted plane. */
    private static void motes(View view, Sink out, double t) {
        for (int i = 0; i < 10; i++) {
            double seed = i * 0.61803398875;
            double s = frac(t * 0.25 + seed);
            double r = (0.75 - 0.45 * s * s) * (0.6 + 0.4 * view.reach);
            double a = seed * Math.PI * 6.0 + t * 1.2 + s * 6.0;
            float[] at = {(float) (Math.cos(a) * r), (float) (Math.sin(a) * r * 0.35), (float) (Math.sin(a) * r)};
            float alpha = (float) (Math.min(1.0, s * 5.0) * Math.min(1.0, (1.0 - s) * 8.0));
            disc(view, out, at, 0.025f, new float[] {0.85f, 0.55f, 1f, 0.9f * alpha}, 6, false);
        }
    }

    /**
     * Light: an iris on the orb's surface where the gem looks, a dark pupil in it, and short rays
     * around the orb.
     */
    private static void iris(View view, Sink out, double t) {
        float[] g = view.gaze != null ? view.gaze : view.eye;
        float r = (float) radiusAt(Kind.LIGHT, 0f) + 0.01f;
        float[] at = {g[0] * r, g[1] * r, g[2] * r};
        float[][] plane = across(g);
        float pulse = 0.9f + 0.1f * (float) Math.sin(t * 2.3);
        ring(out, at, plane, 0.07f, 0.15f, new float[] {0.55f, 0.85f, 1f, 0.95f * pulse},
                new float[] {0.55f, 0.85f, 1f, 0f}, 20, false);
        ring(out, at, plane, 0f, 0.075f, new float[] {0.02f, 0.03f, 0.08f, 0.95f},
                new float[] {0.05f, 0.10f, 0.25f, 0.9f}, 16, true);
        for (int i = 0; i < 12; i++) {
            double a = t * 0.2 + i * Math.PI / 6.0;
            float len = (i % 2 == 0 ? 0.35f : 0.22f) * view.reach * (0.8f + 0.2f * (float) Math.sin(t * 1.9 + i));
            float[] d = screen(view, (float) Math.cos(a), (float) Math.sin(a));
            float[] s = screen(view, (float) Math.cos(a + Math.PI / 2), (float) Math.sin(a + Math.PI / 2));
            float base = 0.44f, w = 0.03f;
            out.glow(new float[] {d[0] * base + s[0] * w, d[1] * base + s[1] * w, d[2] * base + s[2] * w}, new float[] {0.8f, 0.92f, 1f, 0.5f},
                    new float[] {d[0] * (base + len), d[1] * (base + len), d[2] * (base + len)}, new float[] {0.8f, 0.92f, 1f, 0f},
                    new float[] {d[0] * base - s[0] * w, d[1] * base - s[1] * w, d[2] * base - s[2] * w}, new float[] {0.8f, 0.92f, 1f, 0.5f});
        }
    }

    /**
     * Darkness: a shadow pooled on the ground cells under and around the gem, deepest in the middle,
     * and none over cells without ground.
     */
    private static void pool(View view, Sink out) {
        boolean[] ground = view.ground;
        if (ground == null || ground.length < SPAN * SPAN) return;
        float unit = 1f / Kind.DARKNESS.placed;
        float y = view.floor + 0.02f * unit;
        float reach = SPAN * 0.5f;
        for (int iz = 0; iz < SPAN; iz++) {
            for (int ix = 0; ix < SPAN; ix++) {
                if (!ground[ix + iz * SPAN]) continue;
                // The cell's corners in blocks from the gem's axis, which runs through the middle
                // of cell (4, 4).
                float x0 = ix - SPAN / 2 - 0.5f, z0 = iz - SPAN / 2 - 0.5f;
                float[][] c = {{x0, z0}, {x0 + 1, z0}, {x0 + 1, z0 + 1}, {x0, z0 + 1}};
                float[][] p = new float[4][];
                float[][] k = new float[4][];
                for (int q = 0; q < 4; q++) {
                    float d = (float) Math.sqrt(c[q][0] * c[q][0] + c[q][1] * c[q][1]) / reach;
                    float f = Math.max(0f, 1f - d);
                    p[q] = new float[] {c[q][0] * unit, y, c[q][1] * unit};
                    k[q] = new float[] {0.02f, 0.0f, 0.04f, 0.8f * f * f};
                }
                out.blend(p[0], k[0], p[1], k[1], p[2], k[2]);
                out.blend(p[0], k[0], p[2], k[2], p[3], k[3]);
            }
        }
    }

    /**
     * Primordial: a violet ring tilted about the gem and turning, with gold rays behind it.
     */
    private static void crown(View view, Sink out, double t) {
        double tilt = 0.45 + 0.1 * Math.sin(t * 0.3);
        double spin = t * 0.4;
        float[] n = normal((float) (Math.sin(tilt) * Math.cos(spin)), (float) Math.cos(tilt), (float) (Math.sin(tilt) * Math.sin(spin)));
        float[][] plane = across(n);
        ring(out, new float[] {0f, 0f, 0f}, plane, 0.55f, 0.62f, new float[] {0.75f, 0.45f, 1f, 0.8f},
                new float[] {0.75f, 0.45f, 1f, 0f}, 48, false);
        ring(out, new float[] {0f, 0f, 0f}, plane, 0.50f, 0.55f, new float[] {0.75f, 0.45f, 1f, 0f},
                new float[] {1f, 0.85f, 1f, 0.9f}, 48, false);
        for (int i = 0; i < 8; i++) {
            double a = -t * 0.15 + i * Math.PI / 4.0;
            float len = (0.5f + 0.25f * (float) Math.sin(t * 1.3 + i * 2.1)) * view.reach;
            float[] d = screen(view, (float) Math.cos(a), (float) Math.sin(a));
            float[] s = screen(view, (float) Math.cos(a + Math.PI / 2), (float) Math.sin(a + Math.PI / 2));
            float base = 0.3f, w = 0.05f;
            out.glow(new float[] {d[0] * base + s[0] * w, d[1] * base + s[1] * w, d[2] * base + s[2] * w}, new float[] {1f, 0.85f, 0.5f, 0.45f},
                    new float[] {d[0] * (base + len), d[1] * (base + len), d[2] * (base + len)}, new float[] {1f, 0.8f, 0.4f, 0f},
                    new float[] {d[0] * base - s[0] * w, d[1] * base - s[1] * w, d[2] * base - s[2] * w}, new float[] {1f, 0.85f, 0.5f, 0.45f});
        }
    }

    /** A fan facing the viewer, {@code k} at the centre and clear at the rim; {@code blend} picks the layer. */
    private static void disc(View view, Sink out, float[] at, float radius, float[] k, int segments, boolean blend) {
        ring(out, at, new float[][] {view.right, view.up}, 0f, radius, k, new float[] {k[0], k[1], k[2], 0f}, segments, blend);
    }

    /** An annulus in the plane of two unit vectors, {@code in} at the inner edge and {@code outer} at the outer. */
    private static void ring(Sink out, float[] at, float[][] plane, float r0, float r1, float[] in, float[] outer,
                             int segments, boolean blend) {
        float[] u = plane[0], w = plane[1];
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2.0 * i / segments, a1 = Math.PI * 2.0 * (i + 1) / segments;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0), c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            float[] i0 = along(at, u, w, c0 * r0, s0 * r0), i1 = along(at, u, w, c1 * r0, s1 * r0);
            float[] o0 = along(at, u, w, c0 * r1, s0 * r1), o1 = along(at, u, w, c1 * r1, s1 * r1);
            if (blend) {
                out.blend(i0, in, o0, outer, o1, outer);
                if (r0 > 0f) out.blend(i0, in, o1, outer, i1, in);
            } else {
                out.glow(i0, in, o0, outer, o1, outer);
                if (r0 > 0f) out.glow(i0, in, o1, outer, i1, in);
            }
        }
    }

    private static float[] along(float[] at, float[] u, float[] w, float a, float b) {
        return new float[] {at[0] + u[0] * a + w[0] * b, at[1] + u[1] * a + w[1] * b, at[2] + u[2] * a + w[2] * b};
    }

    /** A direction in the screen plane: {@code x} along right, {@code y} along up. */
    private static float[] screen(View view, float x, float y) {
        return new float[] {view.right[0] * x + view.up[0] * y, view.right[1] * x + view.up[1] * y,
                view.right[2] * x + view.up[2] * y};
    }

    /** Two unit vectors across a unit normal. */
    private static float[][] across(float[] n) {
        float[] u = Math.abs(n[1]) < 0.99f ? normal(n[2], 0f, -n[0]) : normal(0f, -n[2], n[1]);
        float[] w = {n[1] * u[2] - n[2] * u[1], n[2] * u[0] - n[0] * u[2], n[0] * u[1] - n[1] * u[0]};
        return new float[][] {u, w};
    }

    /** The unit direction from a point toward the viewer. */
    private static float[] toViewer(View view, float x, float y, float z) {
        if (view.eyePos == null) return view.eye;
        float[] d = normal(view.eyePos[0] - x, view.eyePos[1] - y, view.eyePos[2] - z);
        return Float.isFinite(d[0]) ? d : view.eye;
    }

    private static float[] normal(float x, float y, float z) {
        float l = (float) Math.sqrt(x * x + y * y + z * z);
        return l < 1.0e-9f ? new float[] {0f, 1f, 0f} : new float[] {x / l, y / l, z / l};
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    private static double frac(double v) {
        return v - Math.floor(v);
    }
}
