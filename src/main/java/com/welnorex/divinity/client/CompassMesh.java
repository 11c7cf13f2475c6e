package com.welnorex.divinity.client;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Hand-built compass mesh. Every primitive writes textured quads with explicit normals into the
 * {@link Sink} handed to {@link #begin}, transformed by the given pose, so one instance serves every
 * layer: base body, overlays, needle.
 */
public final class CompassMesh {

    /** Texture sheet size in pixels; UVs below are in pixels and divided by this. */
    public static final float SHEET = 64f;

    // ---------------------------------------------------------------------------------------------
    // Dimensions.
    // ---------------------------------------------------------------------------------------------

    /** Case: outer radius and half height. */
    public static final float CASE_R = 6f;
    /**
     * The case spans y -1.25 to 1.25. FACE_Y is 0.25 below its top and LIP_TOP is 0.55 above it.
     */
    public static final float CASE_HALF = 1.25f;
    public static final float FACE_Y = 1f;
    /** Bezel: inner radius and top height. */
    public static final float LIP_IN = 5.15f;
    public static final float LIP_TOP = 1.8f;

    // ---------------------------------------------------------------------------------------------
    // UV rectangles: {u0, v0, u1, v1}.
    // ---------------------------------------------------------------------------------------------
    static final float[] CASE_SIDE = {  0,  0, 32,  8 };   // case side panels
    static final float[] CASE_FLAT = {  0,  8, 16, 24 };   // case flats
    static final float[] RIM       = { 16,  8, 32, 16 };   // lip steps
    static final float[] STUD      = { 16, 16, 24, 24 };   // studs
    static final float[] NEEDLE_BRIGHT = { 32, 0, 48,  8 }; // needle, bright half
    static final float[] NEEDLE_DARK   = { 32, 8, 48, 16 }; // needle, shadow half
    static final float[] RING      = { 48,  0, 64,  8 };   // gimbal
    static final float[] GEM       = { 48,  8, 56, 16 };   // gem
    static final float[] GLOW_RUNES = {  0, 24, 32, 32 };  // case glow
    static final float[] GLOW_TICKS = { 48, 16, 64, 24 };  // gimbal glow
    static final float[] GLOW_GEM  = { 56,  8, 64, 16 };   // gem glow
    static final float[] WHITE     = { 60, 60, 64, 64 };   // white pixel

    private final Matrix4f pose = new Matrix4f();
    private final Matrix3f normalPose = new Matrix3f();
    private Sink sink;
    private int color = 0xFFFFFFFF;
    /**
     * These scratch vectors are reused for every vertex, so one instance must not emit from two
     * threads at once.
     */
    private final Vector3f tmp = new Vector3f();
    private final Vector3f tmpN = new Vector3f();

    /** @return this, so a call site can chain {@code.begin(...)} directly. */
    public CompassMesh begin(Sink sink, Matrix4f transform, int argb) {
        // begin must run before any primitive, because sink is null until it is set here.
        this.sink = sink;
        this.pose.set(transform);
        // The normal matrix is the inverse transpose of the pose, so normals stay perpendicular to
        // surfaces under non-uniform scale. It must be recomputed whenever pose changes, as body()
        // does around the pivot ring.
        this.pose.normal(normalPose);
        this.color = argb;
        return this;
    }

    // ---------------------------------------------------------------------------------------------
    // Core
    // ---------------------------------------------------------------------------------------------

    private void vertex(float x, float y, float z, float u, float v, float nx, float ny, float nz) {
        pose.transformPosition(x, y, z, tmp);
        normalPose.transform(nx, ny, nz, tmpN);
        // The pose's scale changes the normal's length, so it is renormalised. A near-zero length
        // is left undivided so it cannot produce NaN.
        float l = tmpN.length();
        if (l > 1e-6f) tmpN.div(l);
        // UVs are pixels divided by SHEET, so u = 48 becomes 0.75.
        sink.vertex(tmp.x, tmp.y, tmp.z, u / SHEET, v / SHEET, tmpN.x, tmpN.y, tmpN.z, color);
    }

    /** A quad whose normal is taken from its own geometry. */
    private void quad(float[] a, float[] b, float[] c, float[] d) {
        // The normal is the cross product of the two diagonals, (c-a) x (d-b). This stays valid
        // for quads with two equal corners, such as gem faces (b equals c) and fans (a equals d).
        float ux = c[0]-a[0], uy = c[1]-a[1], uz = c[2]-a[2];
        float vx = d[0]-b[0], vy = d[1]-b[1], vz = d[2]-b[2];
        float nx = uy * vz - uz * vy;
        float ny = uz * vx - ux * vz;
        float nz = ux * vy - uy * vx;
        float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Corner order sets the normal's direction, and reversing the corners flips it. Fully
        // collinear corners fall back to +Y.
        if (l < 1e-7f) { nx = 0; ny = 1; nz = 0; } else { nx /= l; ny /= l; nz /= l; }
        vertex(a[0], a[1], a[2], a[3], a[4], nx, ny, nz);
        vertex(b[0], b[1], b[2], b[3], b[4], nx, ny, nz);
        vertex(c[0], c[1], c[2], c[3], c[4], nx, ny, nz);
        vertex(d[0], d[1], d[2], d[3], d[4], nx, ny, nz);
    }

    private static float[] vert(float x, float y, float z, float u, float v) {
        return new float[] {x, y, z, u, v};
    }

    /** Axis-aligned box with a uniform region across every face. Corner order is CCW seen from outside. */
    private void box(float x0, float y0, float z0, float x1, float y1, float z1, float[] r) {
        float u0 = r[0], v0 = r[1], u1 = r[2], v1 = r[3];
        quad(vert(x0,y1,z1,u0,v1), vert(x1,y1,z1,u1,v1), vert(x1,y1,z0,u1,v0), vert(x0,y1,z0,u0,v0)); // top
        quad(vert(x0,y0,z0,u0,v0), vert(x1,y0,z0,u1,v0), vert(x1,y0,z1,u1,v1), vert(x0,y0,z1,u0,v1)); // bottom
        quad(vert(x0,y0,z1,u0,v1), vert(x1,y0,z1,u1,v1), vert(x1,y1,z1,u1,v0), vert(x0,y1,z1,u0,v0)); // +Z
        quad(vert(x1,y0,z0,u0,v1), vert(x0,y0,z0,u1,v1), vert(x0,y1,z0,u1,v0), vert(x1,y1,z0,u0,v0)); // -Z
        quad(vert(x1,y0,z1,u0,v1), vert(x1,y0,z0,u1,v1), vert(x1,y1,z0,u1,v0), vert(x1,y1,z1,u0,v0)); // +X
        quad(vert(x0,y0,z0,u0,v1), vert(x0,y0,z1,u1,v1), vert(x0,y1,z1,u1,v0), vert(x0,y1,z0,u0,v0)); // -X
    }

    /**
     * Octahedral gem: four upper and four lower triangular faces around a square girdle of radius
     * {@code r}, with apexes {@code h} above and below the centre.
     */
    private void gem(float x, float y, float z, float r, float h, float[] reg) {
        float cu = (reg[0] + reg[2]) * 0.5f, cv = (reg[1] + reg[3]) * 0.5f;
        float[][] ring = { {r, 0}, {0, r}, {-r, 0}, {0, -r} };
        for (int i = 0; i < 4; i++) {
            // The & 3 wraps index 3 back to 0, which works only because ring has exactly four
            // corners.
            float[] a = ring[i], b = ring[(i + 1) & 3];
            // Upper face, then lower face, each drawn as a degenerate quad.
            quad(vert(x + a[0], y, z + a[1], reg[0], reg[3]),
                 vert(x, y + h, z, cu, reg[1]),
                 vert(x, y + h, z, cu, reg[1]),
                 vert(x + b[0], y, z + b[1], reg[2], reg[3]));
            // The corners run in reverse here so this face's normal points outward and down.
            quad(vert(x + b[0], y, z + b[1], reg[2], reg[1]),
                 vert(x, y - h, z, cu, reg[3]),
                 vert(x, y - h, z, cu, reg[3]),
                 vert(x + a[0], y, z + a[1], reg[0], reg[1]));
        }
    }

    /**
     * Torus tessellation with smooth normals. {@code R} is the ring radius in the XZ plane, {@code r}
     * the tube radius.
     */
    private void torus(float R, float r, int seg, int tube, float[] reg) {
        float du = (reg[2] - reg[0]) / 4f;
        for (int i = 0; i < seg; i++) {
            double a0 = 2 * Math.PI * i / seg, a1 = 2 * Math.PI * (i + 1) / seg;
            // The (i & 3) term cycles through four columns, so the texture repeats every four
            // segments: 64 segments give 16 repeats, 20 give 5. v spans the region once around the
            // tube.
            float u0 = reg[0] + (i & 3) * du, u1 = u0 + du;
            for (int j = 0; j < tube; j++) {
                double b0 = 2 * Math.PI * j / tube, b1 = 2 * Math.PI * (j + 1) / tube;
                float v0 = reg[1] + (reg[3] - reg[1]) * j / tube;
                float v1 = reg[1] + (reg[3] - reg[1]) * (j + 1) / tube;
                float[] q00 = tp(R, r, a0, b0, u0, v0), q10 = tp(R, r, a1, b0, u1, v0);
                float[] q11 = tp(R, r, a1, b1, u1, v1), q01 = tp(R, r, a0, b1, u0, v1);
                // This corner order must match the angle pairs that smoothQuad gives to tv,
                // because normals come from the angles and not from the positions.
                smoothQuad(q00, q01, q11, q10, R, a0, a1, b0, b1);
            }
        }
    }

    private static float[] tp(float R, float r, double a, double b, float u, float v) {
        float rr = (float) (R + r * Math.cos(b));
        return vert((float) (rr * Math.cos(a)), (float) (r * Math.sin(b)), (float) (rr * Math.sin(a)), u, v);
    }

    private void smoothQuad(float[] a, float[] b, float[] c, float[] d, float R, double a0, double a1, double b0, double b1) {
        tv(a, a0, b0); tv(b, a0, b1); tv(c, a1, b1); tv(d, a1, b0);
    }

    private void tv(float[] q, double a, double b) {
        // Smooth position normal: centre of the tube to the vertex, computed from the angles directly.
        float nx = (float) (Math.cos(a) * Math.cos(b));
        float ny = (float)  Math.sin(b);
        float nz = (float) (Math.sin(a) * Math.cos(b));
        vertex(q[0], q[1], q[2], q[3], q[4], nx, ny, nz);
    }

    // ---------------------------------------------------------------------------------------------
    // Shape
    // ---------------------------------------------------------------------------------------------

    /**
     * The sixteen-sided case body with its bezel, dial floor, studs and the side pivot ring. The mesh is
     * centred on the origin.
     */
    public void body() {
        int n = 16;
        float y0 = -CASE_HALF, y1 = +CASE_HALF;
        for (int i = 0; i < n; i++) {
            double a0 = 2 * Math.PI * i / n, a1 = 2 * Math.PI * (i + 1) / n;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);

            // Side facet.
            float u0 = CASE_SIDE[0] + (i & 3) * 8f, u1 = u0 + 8f;
            // u0 steps through 0, 8, 16, 24, so the 32-pixel strip repeats every four of the
            // sixteen facets. This corner order gives an outward normal.
            quad(vert(CASE_R*c0,y0,CASE_R*s0,u0,CASE_SIDE[3]), vert(CASE_R*c0,y1,CASE_R*s0,u0,CASE_SIDE[1]),
                 vert(CASE_R*c1,y1,CASE_R*s1,u1,CASE_SIDE[1]), vert(CASE_R*c1,y0,CASE_R*s1,u1,CASE_SIDE[3]));

            // Bottom fan.
            float cu = 8f, cv = 16f;
            // The centre UV (8,16) is the middle of CASE_FLAT, and the 7-pixel radius stays 1
            // pixel inside it. The two centre corners make a triangle that faces down.
            quad(vert(0,y0,0,cu,cv), vert(CASE_R*c0,y0,CASE_R*s0,cu+c0*7f,cv+s0*7f),
                 vert(CASE_R*c1,y0,CASE_R*s1,cu+c1*7f,cv+s1*7f), vert(0,y0,0,cu,cv));

            // Bezel: the case top ring, the lip's outer wall, its top, and its inner wall down to the face.
            ringQuad(c0, s0, c1, s1, LIP_IN, CASE_R, y1, RIM);
            float r0 = CASE_R - 0.15f, r1 = LIP_IN;
            quad(vert(c0*r0,y1,s0*r0,RIM[0],RIM[3]), vert(c0*r0,LIP_TOP,s0*r0,RIM[0],RIM[1]),
                 vert(c1*r0,LIP_TOP,s1*r0,RIM[2],RIM[1]), vert(c1*r0,y1,s1*r0,RIM[2],RIM[3]));
            ringQuad(c0, s0, c1, s1, r1, r0, LIP_TOP, RIM);
            // Listing angle a1 before a0 makes this wall face the centre. It starts at FACE_Y, so
            // the dial sits 0.8 below the lip top.
            quad(vert(c1*r1,FACE_Y,s1*r1,RIM[0],RIM[3]), vert(c1*r1,LIP_TOP,s1*r1,RIM[0],RIM[1]),
                 vert(c0*r1,LIP_TOP,s0*r1,RIM[2],RIM[1]), vert(c0*r1,FACE_Y,s0*r1,RIM[2],RIM[3]));

            // Dial floor just below the face.
            quad(vert(0,FACE_Y-0.02f,0,CASE_FLAT[0]+8f,CASE_FLAT[1]+8f),
                 vert(c1*r1,FACE_Y-0.02f,s1*r1,CASE_FLAT[0]+8f+c1*7f,CASE_FLAT[1]+8f+s1*7f),
                 vert(c0*r1,FACE_Y-0.02f,s0*r1,CASE_FLAT[0]+8f+c0*7f,CASE_FLAT[1]+8f+s0*7f),
                 vert(0,FACE_Y-0.02f,0,CASE_FLAT[0]+8f,CASE_FLAT[1]+8f));
        }

        // Four studs on the bezel, the north one taller to carry the gem, and a side block for the pivot ring.
        float sr = 5.575f;
        // sr = 5.575 is midway between LIP_IN 5.15 and CASE_R 6, so each 0.9-wide stud is centred
        // on the bezel. The -Z stud rises to 3.1 and the others to 2.4.
        box(-0.45f, LIP_TOP, -sr-0.45f,  0.45f, LIP_TOP+1.3f, -sr+0.45f, STUD);
        box(-0.45f, LIP_TOP,  sr-0.45f,  0.45f, 2.4f,  sr+0.45f, STUD);
        box( sr-0.45f, LIP_TOP, -0.45f,  sr+0.45f, 2.4f,  0.45f, STUD);
        box(-sr-0.45f, LIP_TOP, -0.45f, -sr+0.45f, 2.4f,  0.45f, STUD);
        // The block spans z -6.9 to -5.9, reaching 0.1 into the case.
        box(-0.55f, -0.55f, -CASE_R-0.9f,  0.55f,  0.55f, -CASE_R+0.1f, STUD);

        // Pivot ring beyond the side block.
        Matrix4f saved = new Matrix4f(pose);
        // The ring centre lands at z -8.1. Its nearest tube edge is at -8.1 + 1.25 + 0.36 = -6.49,
        // inside the side block, so the two overlap.
        pose.translate(0f, 0f, -1.5f - CASE_R - 0.6f);
        pose.normal(normalPose);
        torus(1.25f, 0.36f, 20, 6, RIM);
        // Restoring the pose and its normal matrix keeps later primitives on this instance in the
        // caller's frame.
        pose.set(saved); pose.normal(normalPose);
    }

    private void ringQuad(float c0, float s0, float c1, float s1, float rIn, float rOut, float y, float[] reg) {
        // This quad faces +Y only while rIn is below rOut; swapping the radii makes it face down.
        quad(vert(c0*rOut,y,s0*rOut,reg[0],reg[3]), vert(c0*rIn,y,s0*rIn,reg[0],reg[1]),
             vert(c1*rIn,y,s1*rIn,reg[2],reg[1]), vert(c1*rOut,y,s1*rOut,reg[2],reg[3]));
    }

    /**
     * The case's glow shell: rune bands just outside the side facets and a slightly larger copy of the
     * north stud's gem.
     */
    public void bodyGlow() {
        int n = 16;
        float y0 = -CASE_HALF, y1 = +CASE_HALF;
        // The 0.02 offset keeps the rune band off the side facets. The UV stepping matches body().
        float r = CASE_R + 0.02f;
        for (int i = 0; i < n; i++) {
            double a0 = 2 * Math.PI * i / n, a1 = 2 * Math.PI * (i + 1) / n;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            float u0 = GLOW_RUNES[0] + (i & 3) * 8f, u1 = u0 + 8f;
            quad(vert(r*c0,y0,r*s0,u0,GLOW_RUNES[3]), vert(r*c0,y1,r*s0,u0,GLOW_RUNES[1]),
                 vert(r*c1,y1,r*s1,u1,GLOW_RUNES[1]), vert(r*c1,y0,r*s1,u1,GLOW_RUNES[3]));
        }
        float sr = 5.575f;
        // The radius and height exceed studGem's, so this shell encloses that gem.
        gem(0f, LIP_TOP + 1.75f, -sr, 0.55f, 0.6f, GLOW_GEM);
    }

    /** The gem on top of the north stud. */
    public void studGem() {
        float sr = 5.575f;
        // A centre at 3.55 with apex 0.55 puts the lower point at 3.0, which is 0.1 into the north
        // stud.
        gem(0f, LIP_TOP + 1.75f, -sr, 0.50f, 0.55f, GEM);
    }

    /** The compass dial disc, facing up. */
    public void face() {
        int n = 32;
        float r = LIP_IN;
        for (int i = 0; i < n; i++) {
            double a0 = 2 * Math.PI * i / n, a1 = 2 * Math.PI * (i + 1) / n;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            // Listing a1 before a0 makes the disc face up. It lies 0.02 above the dial floor and
            // 0.03 below the rose, so no two layers share a plane.
            quad(vert(0,FACE_Y,0,0,0), vert(c1*r,FACE_Y,s1*r,0,0),
                 vert(c0*r,FACE_Y,s0*r,0,0), vert(0,FACE_Y,0,0,0));
        }
    }

    /**
     * The compass rose on the dial: four long cardinal blades, four shorter diagonal ones, and a flat
     * ring with inward ticks, all in flat white.
     */
    public void rose() {
        float y = FACE_Y + 0.03f;
        float wu = (WHITE[0] + WHITE[2]) * 0.5f, wv = (WHITE[1] + WHITE[3]) * 0.5f;
        for (int k = 0; k < 8; k++) {
            // The -π/2 offset makes k = 0 point to -Z, matching the tall stud and the needle tip.
            // Even k values are the cardinal blades.
            double a = 2 * Math.PI * k / 8 - Math.PI / 2;
            boolean cardinal = (k % 2 == 0);
            float len = cardinal ? 4.4f : 2.9f;
            float w = cardinal ? 0.42f : 0.30f;
            float dx = (float) Math.cos(a), dz = (float) Math.sin(a);
            // (sx, sz) is the blade's perpendicular half-width. The kite runs side, tip, side,
            // then a tail 0.5 behind the centre, which faces +Y.
            float sx = -dz * w, sz = dx * w;
            quad(vert(sx,y,sz,wu,wv), vert(dx*len,y,dz*len,wu,wv), vert(-sx,y,-sz,wu,wv), vert(-dx*0.5f,y,-dz*0.5f,wu,wv));
        }
        // Outer ring, drawn flat.
        int n = 48;
        for (int i = 0; i < n; i++) {
            double a0 = 2 * Math.PI * i / n, a1 = 2 * Math.PI * (i + 1) / n;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            float rOut = 5.07f, rIn = 4.7000003f;
            quad(vert(c0*rOut,y,s0*rOut,wu,wv), vert(c0*rIn,y,s0*rIn,wu,wv),
                 vert(c1*rIn,y,s1*rIn,wu,wv), vert(c1*rOut,y,s1*rOut,wu,wv));
            // i = 0, 6, ..., 42 gives eight ticks 45 degrees apart, each one 7.5-degree segment
            // wide.
            if (i % 6 == 0) { // eight ticks pointing inward
                float t0 = 4.15f;
                quad(vert(c0*rIn,y,s0*rIn,wu,wv), vert(c0*t0,y,s0*t0,wu,wv),
                     vert(c1*t0,y,s1*t0,wu,wv), vert(c1*rIn,y,s1*rIn,wu,wv));
            }
        }
    }

    /**
     * The needle: a double-sided arrow with a bright tip half and a dark tail half, topped by a gem on
     * the pivot.
     */
    public void needle() {
        // mid works out to 1.47. The needle lies above the rose at 1.03 and below LIP_TOP at 1.8.
        float top = CASE_HALF + 0.37f;     // 1.62
        float bottom = 1.3199999f;
        float mid = (top + bottom) * 0.5f;
        // At 4.5 the tip stays inside the rose ring's inner radius.
        float tip = -4.5f, tail = 2.9f;
        float w = 0.78f;

        float[] nb = NEEDLE_BRIGHT, nd = NEEDLE_DARK;

        // Top and bottom faces of tip and tail, then the side walls.
        quad(vert(0,mid,tip,nb[2],(nb[1]+nb[3])*0.5f), vert(-w,top,0,nb[0],nb[1]), vert(0,top+0.10f,0,nb[0],(nb[1]+nb[3])*0.5f), vert(w,top,0,nb[0],nb[3]));
        quad(vert(0,mid,tail,nd[2],(nd[1]+nd[3])*0.5f), vert(w,top,0,nd[0],nd[3]), vert(0,top+0.10f,0,nd[0],(nd[1]+nd[3])*0.5f), vert(-w,top,0,nd[0],nd[1]));
        quad(vert(0,mid,tip,nb[2],(nb[1]+nb[3])*0.5f), vert(w,bottom,0,nb[0],nb[3]), vert(0,bottom,0,nb[0],(nb[1]+nb[3])*0.5f), vert(-w,bottom,0,nb[0],nb[1]));
        quad(vert(0,mid,tail,nd[2],(nd[1]+nd[3])*0.5f), vert(-w,bottom,0,nd[0],nd[1]), vert(0,bottom,0,nd[0],(nd[1]+nd[3])*0.5f), vert(w,bottom,0,nd[0],nd[3]));
        // Both tip corners are the same point, so each side wall is a triangle.
        quad(vert(-w,bottom,0,nb[0],nb[3]), vert(-w,top,0,nb[0],nb[1]), vert(0,mid,tip,nb[2],nb[1]), vert(0,mid,tip,nb[2],nb[3]));
        quad(vert(0,mid,tip,nb[2],nb[3]), vert(0,mid,tip,nb[2],nb[1]), vert(w,top,0,nb[0],nb[1]), vert(w,bottom,0,nb[0],nb[3]));
        quad(vert(w,bottom,0,nd[0],nd[3]), vert(w,top,0,nd[0],nd[1]), vert(0,mid,tail,nd[2],nd[1]), vert(0,mid,tail,nd[2],nd[3]));
        quad(vert(0,mid,tail,nd[2],nd[3]), vert(0,mid,tail,nd[2],nd[1]), vert(-w,top,0,nd[0],nd[1]), vert(-w,bottom,0,nd[0],nd[3]));

        // Gem on the pivot.
        gem(0f, top + 0.3f, 0f, 0.62f, 0.5f, GEM);
    }

    /** The needle's glow shell: a thin layer over the tip half and a slightly larger pivot gem. */
    public void needleGlow() {
        // mid is 1.47, as in needle(). The layer sits 0.03 above the top faces, is 80% as wide,
        // reaches 0.05 past the tip and starts at z -0.4.
        float top = CASE_HALF + 0.37f, mid = top - 0.15f;
        float tip = -4.5f;
        float w = 0.78f;
        float[] nb = NEEDLE_BRIGHT;
        quad(vert(0,mid+0.02f,tip-0.05f,nb[2],(nb[1]+nb[3])*0.5f), vert(-w*0.8f,top+0.03f,-0.4f,nb[0],nb[1]),
             vert(0,top+0.13f,-0.4f,nb[0],(nb[1]+nb[3])*0.5f), vert(w*0.8f,top+0.03f,-0.4f,nb[0],nb[3]));
        gem(0f, top + 0.3f, 0f, 0.68f, 0.56f, GLOW_GEM);
    }

    /** One gimbal ring: a torus with the given ring and tube radius. */
    public void gimbal(float radius, float tube) { torus(radius, tube, 64, 6, RING); }

    /** The glow companion to {@link #gimbal}: a slightly thicker torus. */
    public void gimbalGlow(float radius, float tube) {
        // The tube is 8% thicker so the glow encloses the ring. The matching segment counts keep
        // the UV tiling aligned.
        torus(radius, tube * 1.08f, 64, 6, GLOW_TICKS);
    }

    /** A small star mote: three crossed double-sided diamonds in flat white. */
    public void mote(float x, float y, float z, float s) {
        float wu = (WHITE[0] + WHITE[2]) * 0.5f, wv = (WHITE[1] + WHITE[3]) * 0.5f;
        // Each plane (z, then x, then y constant) gets two quads of opposite winding, one facing
        // each way.
        quad(vert(x-s,y,z,wu,wv), vert(x,y+s,z,wu,wv), vert(x+s,y,z,wu,wv), vert(x,y-s,z,wu,wv));
        quad(vert(x,y-s,z,wu,wv), vert(x+s,y,z,wu,wv), vert(x,y+s,z,wu,wv), vert(x-s,y,z,wu,wv));
        quad(vert(x,y,z-s,wu,wv), vert(x,y+s,z,wu,wv), vert(x,y,z+s,wu,wv), vert(x,y-s,z,wu,wv));
        quad(vert(x,y-s,z,wu,wv), vert(x,y,z+s,wu,wv), vert(x,y+s,z,wu,wv), vert(x,y,z-s,wu,wv));
        quad(vert(x-s,y,z,wu,wv), vert(x,y,z+s,wu,wv), vert(x+s,y,z,wu,wv), vert(x,y,z-s,wu,wv));
        quad(vert(x,y,z-s,wu,wv), vert(x+s,y,z,wu,wv), vert(x,y,z+s,wu,wv), vert(x-s,y,z,wu,wv));
    }

    // ---------------------------------------------------------------------------------------------
    // Sink
    // ---------------------------------------------------------------------------------------------

    public interface Sink {
        void vertex(float x, float y, float z, float u, float v, float nx, float ny, float nz, int argb);
    }
}
