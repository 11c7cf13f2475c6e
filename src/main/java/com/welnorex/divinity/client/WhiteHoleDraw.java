package com.welnorex.divinity.client;

import com.welnorex.divinity.block.gem.GemShape;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Shared drawing of the white-hole effect: a solid core sphere, a tilted accretion disk,
 * orbiting motes, sparks, jets along the disk axis, sun rays and camera-facing corona rings.
 */
final class WhiteHoleDraw {

    // Radial geometry, in units of the effect's size.
    private static final float SPHERE  = 0.19f;
    private static final float CORONA_OUT = 0.32f;
    private static final float DISK_IN = 0.24f;
    private static final float DISK_OUT = 0.68f;
    private static final float RAY_IN  = 0.20f;
    // Sun rays come in two alternating lengths.
    private static final float RAY_LONG  = 0.95f;
    private static final float RAY_SHORT = 0.60f;
    // Jet length and halo radius.
    private static final float JET     = 0.90f;
    private static final float HALO    = 0.85f;

    /**
     * Ring and disk each draw 2 × SEGMENTS triangles per circle, so 96 per annulus.
     */
    private static final int RAYS = 12;
    private static final int MOTES = 28;
    private static final int SPARKS = 10;
    private static final int SEGMENTS = 48;

    private WhiteHoleDraw() {
    }

    /** Draws the whole effect at the current pose origin, seen from the pose's own view. */
    static void draw(double seconds, double phase, float size, float reach, PoseStack pose, MultiBufferSource buffers) {
        // Convenience form: view taken from the pose, glory 1, core and lights both drawn.
        draw(seconds, phase, size, reach, pose, buffers, GemDraw.viewOf(pose.last().pose()), 1f, true, true);
    }

    /** Draws the effect for the given camera view. {@code glory} scales the brightness of the
     *  lights and {@code reach} how far rays, sparks, jets and halo extend; {@code solid} draws
     *  the core sphere and {@code lights} everything else. */
    static void draw(double seconds, double phase, float size, float reach, PoseStack pose,
                     MultiBufferSource buffers, GemShape.View view, float glory, boolean solid, boolean lights) {
        Matrix4f mat = pose.last().pose();
        // The phase shifts every time-driven motion, so effects with different phases stay out of
        // step.
        double t = seconds + phase;

        // (1) The white core sphere, gently breathing in size.
        if (solid) {
            // The core radius swings between 0.96 and 1.04 of SPHERE × size.
            float breath = 1f + 0.04f * (float) Math.sin(t * 2.2);
            VertexConsumer sphere = buffers.getBuffer(Types.SPHERE);
            sphere(sphere, mat, SPHERE * size * breath);
        }
        // With lights off only the core is drawn. A caller can draw the core and the lights in
        // separate passes this way.
        if (!lights) {
            return;
        }

        VertexConsumer light = buffers.getBuffer(Types.LIGHT);
        // The accretion plane tilts (its dip drifts ±8°) and turns slowly; disk and jets
        // share its axis.
        float spinTilt = (float) Math.toRadians(34.0 + 8.0 * Math.sin(t * 0.3 + 1.0));
        float spinPhi = (float) (phase * 1.3 - t * 0.10);
        // tn is a horizontal unit vector.
        Vector3f tn = new Vector3f((float) Math.cos(spinPhi), 0f, (float) Math.sin(spinPhi));
        Vector3f bn = new Vector3f((float) -Math.sin(spinPhi), 0f, (float) Math.cos(spinPhi));
        // bn is turned perpendicular to tn and lifted by spinTilt. It stays unit length and
        // orthogonal to tn, so normalize below only absorbs rounding.
        bn.set(bn.x * (float) Math.cos(spinTilt), (float) Math.sin(spinTilt), bn.z * (float) Math.cos(spinTilt));
        Vector3f diskNormal = new Vector3f(tn).cross(bn).normalize();

        // (2) The accretion disk.
        disk(light, mat, tn, bn, DISK_IN * size, DISK_OUT * size, (float) (-t * 1.4), glory);

        // (3) Camera basis for everything that faces the viewer.
        Vector3f vR = new Vector3f(view.right[0], view.right[1], view.right[2]);
        // Rows of the view's basis arrays. eye is used only as the direction the jets turn their
        // flat side toward.
        Vector3f vU = new Vector3f(view.up[0], view.up[1], view.up[2]);
        Vector3f toward = new Vector3f(view.eye[0], view.eye[1], view.eye[2]);
        motes(light, mat, vR, vU, tn, bn, size, t, glory);
        sparks(light, mat, vR, vU, size, reach, t, glory);

        // (4) Jets along the disk axis.
        jets(light, mat, toward, diskNormal, size, reach, t, glory);

        // (5) Rays, then the corona and halo rings.
        rays(light, mat, vR, vU, size, reach, t, glory);
        // Flicker goes from 0.76 to 1.0, times glory capped at 1.
        float flick = (0.88f + 0.12f * (float) Math.sin(t * 4.0)) * Math.min(1f, glory);
        float sphEdge = SPHERE * size;
        // The mid radius sits between the core edge (0.19) and the corona (0.32) in size units.
        float midR = 0.2531f * size;
        // The two rings share the mid colour at midR, so they blend without a seam. The first
        // starts at 0.98 × 0.19 ≈ 0.186, just inside the sphere, leaving no gap. The second ends
        // at 0.32 × 1.15 = 0.368.
        ring(light, mat, vR, vU, sphEdge * 0.98f, midR,
                new float[]{1.00f, 0.99f, 0.94f, flick}, new float[]{1.00f, 0.92f, 0.70f, 0.6f * flick});
        ring(light, mat, vR, vU, midR, CORONA_OUT * size * 1.15f,
                new float[]{1.00f, 0.92f, 0.70f, 0.6f * flick}, new float[]{1.00f, 0.78f, 0.35f, 0.0f});
        // Wide halo starting at the corona's edge; brightness follows reach and glory.
        float haloW = Math.min(1f, 0.32f * reach * glory);
        // For reach 1 and glory 1 the halo spans 0.32 to 0.85 size at alpha 0.32. Reach below 0.45
        // no longer shrinks the radius.
        ring(light, mat, vR, vU, CORONA_OUT * size, HALO * size * Math.max(0.45f, reach) * (0.9f + 0.1f * glory),
                new float[]{1.00f, 0.86f, 0.50f, haloW}, new float[]{1.00f, 0.80f, 0.45f, 0.0f});
    }

    /** A lat/long sphere of solid-colour triangles. */
    private static void sphere(VertexConsumer c, Matrix4f m, float r) {
        // 10 bands from pole to pole by 16 slices around, giving 320 triangles.
        final int lat = 16, lon = 10;
        for (int i = 0; i < lon; i++) {
            // Latitude runs from -π/2 to π/2, so the bands cover the whole sphere.
            double phi0 = Math.PI * i / lon - Math.PI / 2;
            double phi1 = Math.PI * (i + 1) / lon - Math.PI / 2;
            for (int j = 0; j < lat; j++) {
                double t0 = 2 * Math.PI * j / lat, t1 = 2 * Math.PI * (j + 1) / lat;
                float[] a = point(r, phi0, t0), b = point(r, phi0, t1);
                float[] d = point(r, phi1, t0), e = point(r, phi1, t1);
                tri(c, m, a, d, e);
                tri(c, m, a, e, b);
            }
        }
    }

    /**
     * phi is latitude with y up, and t is the angle around the y axis.
     */
    private static float[] point(float r, double phi, double t) {
        return new float[]{
                (float) (r * Math.cos(phi) * Math.cos(t)),
                (float) (r * Math.sin(phi)),
                (float) (r * Math.cos(phi) * Math.sin(t))};
    }

    private static void tri(VertexConsumer c, Matrix4f m, float[] a, float[] b, float[] d) {
        c.addVertex(m, a[0], a[1], a[2]).setColor(1f, 0.99f, 0.95f, 1f);
        c.addVertex(m, b[0], b[1], b[2]).setColor(1f, 0.99f, 0.95f, 1f);
        c.addVertex(m, d[0], d[1], d[2]).setColor(1f, 0.99f, 0.95f, 1f);
    }

    /** The accretion disk: ring strips from the inner to the outer radius on the plane
     *  (tn, bn), with a spinning spiral pattern baked into the colour. */
    private static void disk(VertexConsumer c, Matrix4f m, Vector3f tn, Vector3f bn,
                             float rin, float rout, float spin, float alpha) {
        // 6 radial rings × SEGMENTS × 2 gives 576 triangles.
        final int rings = 6;
        for (int i = 0; i < rings; i++) {
            float r1 = rin + (rout - rin) * i / rings;
            float r2 = rin + (rout - rin) * (i + 1) / rings;
            // f is the normalised radius: 0 at the inner edge, 1 at the outer edge.
            float f1 = (float) i / rings, f2 = (float) (i + 1) / rings;
            for (int j = 0; j < SEGMENTS; j++) {
                double a1 = 2 * Math.PI * j / SEGMENTS;
                double a2 = 2 * Math.PI * (j + 1) / SEGMENTS;
                float[] c11 = diskColour(f1, a1, spin, alpha),
                        c12 = diskColour(f1, a2, spin, alpha),
                        c21 = diskColour(f2, a1, spin, alpha),
                        c22 = diskColour(f2, a2, spin, alpha);
                float[] p11 = onPlane(tn, bn, r1, a1), p12 = onPlane(tn, bn, r1, a2);
                float[] p21 = onPlane(tn, bn, r2, a1), p22 = onPlane(tn, bn, r2, a2);
                lit(c, m, p11, c11, p21, c21, p22, c22);
                lit(c, m, p11, c11, p22, c22, p12, c12);
            }
        }
    }

    /** One disk colour: brightest at the inner lip with a two-armed spiral, shifting from
     *  warm gold inside to cool blue at the rim, where it fades out. */
    private static float[] diskColour(float f, double a, float spin, float alpha) {
        // 2·a gives two arms, spin turns them, and −f·5.5 twists them into a spiral across the
        // width.
        double arc = 0.5 + 0.5 * Math.cos(2 * (a - spin) - f * 5.5);
        // At the inner lip body spans 0.55 to 1.0 along the arms. It falls to 0 at the rim.
        float body = (float) (Math.pow(1.0 - f, 1.2) * (0.55 + 0.45 * arc));
        float r = lerp(f, 1f, 0.62f);
        float g = lerp(f, 0.88f, 0.85f);
        float b = lerp(f, 0.55f, 1f);
        // Only the outer rim (f = 1) is forced to zero alpha.
        float a_edge = f >= 0.999f ? 0f : 1f; // additive — the rim fades to nothing
        // The light alpha is capped at 1.5 before scaling, and the result at 1.
        return new float[]{r, g, b, Math.min(1f, body * 1.1f * Math.min(1.5f, alpha)) * a_edge};
    }

    /** Light motes orbiting outward across the disk plane, fading in and out. */
    private static void motes(VertexConsumer c, Matrix4f m, Vector3f vR, Vector3f vU,
                              Vector3f tn, Vector3f bn, float s, double t, float alpha) {
        for (int i = 0; i < MOTES; i++) {
            // Golden-ratio seeds spread the motes' starts and speeds evenly.
            double seed = i * 0.61803398875;
            // u cycles through [0, 1) at 0.18 to 0.23 per second, a different rate per mote.
            double u = frac(t * (0.18 + 0.05 * frac(seed * 7.0)) + seed);
            // The orbit radius runs from 0.216 to 0.782 size as u goes from 0 to 1.
            float rr = (0.21599999f + 0.566f * (float) u) * s;
            double ang = seed * Math.PI * 2 * 3 + u * 2.4 - t * 0.5;
            float[] at = onPlane(tn, bn, rr, ang);
            // The fade is 0 at both ends of u, so the jump when u wraps is invisible.
            float fade = (float) Math.sin(Math.PI * u);
            float size = (0.022f + 0.012f * (float) frac(seed * 13.0)) * s;
            mote(c, m, vR, vU, at, size, new float[]{1f, 0.95f, 0.78f, 0.9f * fade * Math.min(1f, alpha)});
        }
    }

    /** Sparks flying outward from the core in pseudo-random directions, fading as they go. */
    private static void sparks(VertexConsumer c, Matrix4f m, Vector3f vR, Vector3f vU,
                               float s, float halo, double t, float alpha) {
        for (int i = 0; i < SPARKS; i++) {
            double seed = i * 2.3999632297;
            double u = frac(t * 0.35 + frac(seed * 3.1));
            // period is the integer part of the same value whose fraction is u. Each time a spark
            // wraps, it gets a new period and so a new random direction.
            double period = Math.floor(t * 0.35 + frac(seed * 3.1));
            // The fractional part of a scaled sine acts as a repeatable pseudo-random value in [0,
            // 1).
            double ang = frac(Math.sin(seed * 12.9898 + period * 78.233) * 43758.5453) * Math.PI * 2;
            double z = frac(Math.sin(seed * 39.3468 + period * 11.135) * 24634.6345) * 2 - 1;
            // rr is the radius of the unit circle at height z, so the direction below has length
            // 1.
            double rr = Math.sqrt(1 - z * z);
            // A spark travels from the core surface out to the halo radius, with reach clamped to
            // at least 0.5.
            float r = (SPHERE + (HALO * Math.max(0.5f, halo) - SPHERE) * (float) u) * s;
            // Direction picked uniformly over a sphere around the core.
            float[] at = {(float) (rr * Math.cos(ang)) * r, (float) z * r,
                    (float) (rr * Math.sin(ang)) * r};
            float fade = (float) (1 - u);
            mote(c, m, vR, vU, at, 0.016f * s,
                    new float[]{1f, 0.88f, 0.55f, 0.85f * fade * Math.min(1f, alpha)});
        }
    }

    /** Two tapered beams along the disk axis, one out of each side of the core, flattened
     *  so they face the viewer. */
    private static void jets(VertexConsumer c, Matrix4f m, Vector3f toward, Vector3f n,
                             float s, float halo, double t, float alpha) {
        Vector3f x = new Vector3f(n).cross(toward);
        // When the disk axis points straight at the eye, the cross product vanishes and no jets
        // are drawn.
        if (x.lengthSquared() < 1e-6f) {
            return;
        }
        x.normalize();
        float beat = 0.85f + 0.15f * (float) Math.sin(t * 3.1);
        // For size, reach and glory all 1 the length is 0.9 × beat, so 0.765 to 0.9.
        float len = JET * s * Math.max(0.5f, halo) * beat * (0.8f + 0.2f * alpha);
        float wid = 0.045f * s;
        // Beams start just inside the core's surface.
        float beamBase = (SPHERE * s) * 0.80f;
        // side is −1 and then +1: one jet out of each face of the disk.
        for (int side = -1; side <= 1; side += 2) {
            float[] o1 = point(n, x, beamBase * side, -wid);
            float[] o2 = point(n, x, beamBase * side, wid);
            float[] tip = point(n, x, (beamBase + len) * side, 0f);
            float[] mid1 = point(n, x, (beamBase + len * 0.35f) * side, -wid * 0.6f);
            float[] mid2 = point(n, x, (beamBase + len * 0.35f) * side, wid * 0.6f);
            float[] core = new float[]{1f, 0.98f, 0.9f, 0.8f * Math.min(1f, alpha)};
            float[] body = new float[]{1f, 0.85f, 0.5f, 0.45f * Math.min(1f, alpha)};
            float[] clear = new float[]{1f, 0.8f, 0.4f, 0f};
            // Bright at the root, soft golden midway, gone at the tip.
            lit(c, m, o1, core, o2, core, mid2, body);
            lit(c, m, o1, core, mid2, body, mid1, body);
            // Three triangles per jet: a bright root quad, then a fading tip.
            lit(c, m, mid1, body, mid2, body, tip, clear);
        }
    }

    private static float[] point(Vector3f n, Vector3f x, float along, float across) {
        return new float[]{
                n.x * along + x.x * across, n.y * along + x.y * across, n.z * along + x.z * across};
    }

    /** Radial sun rays in the camera plane, slowly turning. */
    private static void rays(VertexConsumer c, Matrix4f m, Vector3f vR, Vector3f vU,
                             float s, float halo, double t, float alpha) {
        float r1 = RAY_IN * s;
        double spin = t * 0.15;
        for (int i = 0; i < RAYS; i++) {
            double a = spin + Math.PI * 2 * i / RAYS;
            // Even indices get the long rays, odd the short ones.
            boolean longRay = (i & 1) == 0;
            // Staggered flicker so the glory rustles rather than throbs.
            float flick = 0.8f + 0.2f * (float) Math.sin(t * 1.7 + i * 1.3);
            // alpha shortens the rays as well as dimming them. At alpha 0, r2 is 0.
            float r2 = (longRay ? RAY_LONG : RAY_SHORT) * s * Math.max(0.5f, halo) * flick * alpha;
            double w = longRay ? 0.07 : 0.05;
            float[] base1 = onPlane(vR, vU, r1, a - w);
            float[] base2 = onPlane(vR, vU, r1, a + w);
            // The max keeps the tip from falling inside the base radius.
            float[] tip = onPlane(vR, vU, Math.max(r1, r2), a);
            float[] core = new float[]{1f, 0.95f, 0.78f, Math.min(1f, (longRay ? 0.75f : 0.55f) * halo * alpha)};
            float[] edge = new float[]{1f, 0.80f, 0.40f, 0f};
            lit(c, m, base1, core, base2, core, tip, edge);
        }
    }

    /** A small glowing hexagonal fan centred at a point, facing the camera. */
    static void mote(VertexConsumer c, Matrix4f m, Vector3f vR, Vector3f vU,
                             float[] at, float r, float[] col) {
        // The edge colour is transparent, so each mote fades from centre to rim.
        float[] edge = {col[0], col[1], col[2], 0f};
        final int k = 6;
        for (int i = 0; i < k; i++) {
            double a1 = 2 * Math.PI * i / k, a2 = 2 * Math.PI * (i + 1) / k;
            float[] e1 = onPlane(vR, vU, r, a1), e2 = onPlane(vR, vU, r, a2);
            lit(c, m, at, col, new float[]{at[0] + e1[0], at[1] + e1[1], at[2] + e1[2]}, edge,
                    new float[]{at[0] + e2[0], at[1] + e2[1], at[2] + e2[2]}, edge);
        }
    }

    /** A flat annulus facing the camera: quad strips blending inner→outer colour. */
    static void ring(VertexConsumer c, Matrix4f m, Vector3f vR, Vector3f vU,
                             float r1, float r2, float[] inner, float[] outer) {
        for (int j = 0; j < SEGMENTS; j++) {
            double a1 = 2 * Math.PI * j / SEGMENTS;
            double a2 = 2 * Math.PI * (j + 1) / SEGMENTS;
            float[] p11 = onPlane(vR, vU, r1, a1), p12 = onPlane(vR, vU, r1, a2);
            float[] p21 = onPlane(vR, vU, r2, a1), p22 = onPlane(vR, vU, r2, a2);
            // Two triangles per segment form one quad between the radii.
            lit(c, m, p11, inner, p21, outer, p22, outer);
            lit(c, m, p11, inner, p22, outer, p12, inner);
        }
    }

    /** A point on the plane spanned by (a, b) at radius r, angle q. */
    static float[] onPlane(Vector3f a, Vector3f b, float r, double q) {
        // Gives a true circle only when a and b are orthonormal. Otherwise the shape is an
        // ellipse.
        float cq = (float) Math.cos(q) * r, sq = (float) Math.sin(q) * r;
        return new float[]{a.x * cq + b.x * sq, a.y * cq + b.y * sq, a.z * cq + b.z * sq};
    }

    /** One vertex-coloured triangle into the POSITION_COLOR triangle batch. */
    static void lit(VertexConsumer c, Matrix4f m,
                            float[] p, float[] cp, float[] q, float[] cq, float[] r, float[] cr) {
        c.addVertex(m, p[0], p[1], p[2]).setColor(cp[0], cp[1], cp[2], cp[3]);
        c.addVertex(m, q[0], q[1], q[2]).setColor(cq[0], cq[1], cq[2], cq[3]);
        c.addVertex(m, r[0], r[1], r[2]).setColor(cr[0], cr[1], cr[2], cr[3]);
    }

    /**
     * The result is always in [0, 1), negative inputs included.
     */
    private static double frac(double x) {
        return x - Math.floor(x);
    }

    private static float lerp(float t, float a, float b) {
        return a + (b - a) * t;
    }

    /** Render types for the white hole: an opaque core and additive light. */
    static final class Types extends RenderType {

        /** The solid core: opaque position-colour triangles with depth write. */
        static final RenderType SPHERE = ShaderPackFx.effect(create("divinity_white_hole_sphere",
                DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES, 4096,
                false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(POSITION_COLOR_SHADER)
                        .setTransparencyState(NO_TRANSPARENCY)
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .setCullState(NO_CULL)
                        .setLightmapState(NO_LIGHTMAP)
                        .setOverlayState(NO_OVERLAY)
                        .setWriteMaskState(COLOR_DEPTH_WRITE)
                        .createCompositeState(false)));

        /** Every light part — disk, rings, rays, jets, sparks, motes: additive, depth-tested,
         *  no depth write. */
        static final RenderType LIGHT = ShaderPackFx.effect(create("divinity_white_hole_light",
                DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES, 65536,
                false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(POSITION_COLOR_SHADER)
                        .setTransparencyState(LIGHTNING_TRANSPARENCY)
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .setCullState(NO_CULL)
                        .setLightmapState(NO_LIGHTMAP)
                        .setOverlayState(NO_OVERLAY)
                        .setWriteMaskState(COLOR_WRITE)
                        .createCompositeState(false)));

        /**
         * Private and never called. Extending RenderType gives the constants above access to its
         * protected state shards.
         */
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
        }
    }
}
