/*
 * Draws an energy core as triangles. A solid sphere goes into one buffer; a spiralling vortex,
 * inward-drifting motes, an axial jet, turning rays and three concentric glow rings all go into a
 * shared LIGHT buffer. All geometry is built in the pose's local space and transformed by the
 * current matrix. The vortex and jet use fixed local axes, while the rings, rays and mote
 * billboards use the camera-facing right and up vectors. Time plus phase drives every animation,
 * and k scales size, speed and brightness.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.block.gem.GemShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The reactor's heart: a small white sphere with an inward-spiralling vortex, drifting motes, a jet
 * along the axis, sweeping rays and glowing rings around it, all brightening with k.
 */
final class ReactorHeartDraw {

    private static final float SPHERE = 0.075f;
    private static final float CORONA = 0.15f;
    private static final float VORTEX_IN = 0.1f;
    private static final float VORTEX_OUT = 0.31f;
    private static final int SEGMENTS = 40;
    private static final int ARMS = 3;

    private ReactorHeartDraw() {}

    /** k is the reactor-scale glory. */
    static void draw(double seconds, double phase, float spin, float k, PoseStack pose, MultiBufferSource buffers) {
        Matrix4f m = pose.last().pose();
        GemShape.View v = GemDraw.viewOf(m);
        double t = seconds + phase;
        // glory runs from 0.45 at k = 0 to 1.2 at k = 1; every alpha that uses it clamps the
        // result to at most 1.
        float glory = 0.45f + 0.75f * k;
        // breathe swings ±6% at a rate that rises with k and is lifted 18% at full k, so at k = 1
        // it ranges from 1.12 to 1.24.
        float breathe = 1f + 0.06f * (float) Math.sin(t * (1.6 + 3.0 * k)) + 0.18f * k;

        VertexConsumer sphere = buffers.getBuffer(WhiteHoleDraw.Types.SPHERE);
        sphere(sphere, m, SPHERE * breathe);

        VertexConsumer light = buffers.getBuffer(WhiteHoleDraw.Types.LIGHT);
        // the vortex and motes lie in a fixed plane; rings and rays face the viewer
        Vector3f a = new Vector3f(1f, 0f, 0f);
        Vector3f b = new Vector3f(0f, 1f, 0f);
        Vector3f right = new Vector3f(v.right[0], v.right[1], v.right[2]);
        Vector3f up = new Vector3f(v.up[0], v.up[1], v.up[2]);
        Vector3f eye = new Vector3f(v.eye[0], v.eye[1], v.eye[2]);

        vortex(light, m, a, b, spin, k, glory);
        motes(light, m, right, up, a, b, spin, t, k, glory);
        // The jet and ray lengths and alphas are scaled by k, so below this threshold they would
        // be all but invisible and are skipped.
        if (k > 0.02f) {
            jet(light, m, eye, t, k);
            rays(light, m, right, up, t, k);
        }

        // the throat: white fading to violet
        float flicker = (0.85f + 0.15f * (float) Math.sin(t * (3.0 + 6.0 * k))) * Math.min(1f, glory);
        // mid lies halfway between the breathing sphere edge and CORONA, e.g. (0.075 + 0.15) / 2 =
        // 0.1125 when breathe is 1. The throat ring ends there with the same colour the photon
        // ring starts with, so the seam does not show.
        float mid = (SPHERE * breathe + CORONA) * 0.5f;
        WhiteHoleDraw.ring(light, m, right, up, SPHERE * breathe * 0.97f, mid,
                new float[] {1.0f, 0.97f, 1.0f, flicker}, new float[] {0.86f, 0.72f, 1.0f, 0.65f * flicker});
        // the photon sphere: the first lit ring, bright and violet
        WhiteHoleDraw.ring(light, m, right, up, mid, CORONA * (1.1f + 0.5f * k),
                new float[] {0.86f, 0.72f, 1.0f, 0.65f * flicker}, new float[] {0.62f, 0.36f, 1.0f, 0.0f});
        // the outer corona
        WhiteHoleDraw.ring(light, m, right, up, CORONA, 0.42f + 0.20f * k,
                new float[] {0.70f, 0.45f, 1.0f, 0.12f + 0.25f * k}, new float[] {0.60f, 0.30f, 1.0f, 0.0f});
    }

    // ---- the body ------------------------------------------------------------------------------

    private static void sphere(VertexConsumer out, Matrix4f m, float r) {
        // 9 stacks by 14 slices gives 126 quads of two triangles each. In the rows touching a
        // pole, two corners coincide, so one triangle of each quad there has zero area.
        int slices = 14;
        int stacks = 9;
        for (int i = 0; i < stacks; i++) {
            double p0 = Math.PI * i / stacks - Math.PI / 2.0;
            double p1 = Math.PI * (i + 1) / stacks - Math.PI / 2.0;
            for (int j = 0; j < slices; j++) {
                double q0 = Math.PI * 2.0 * j / slices;
                double q1 = Math.PI * 2.0 * (j + 1) / slices;
                float[] v00 = point(r, p0, q0);
                float[] v01 = point(r, p0, q1);
                float[] v10 = point(r, p1, q0);
                float[] v11 = point(r, p1, q1);
                tri(out, m, v00, v10, v11);
                tri(out, m, v00, v11, v01);
            }
        }
    }

    private static float[] point(float r, double pitch, double yaw) {
        return new float[] {
                (float) (r * Math.cos(pitch) * Math.cos(yaw)),
                (float) (r * Math.sin(pitch)),
                (float) (r * Math.cos(pitch) * Math.sin(yaw)),
        };
    }

    private static void tri(VertexConsumer out, Matrix4f m, float[] p, float[] q, float[] r) {
        out.addVertex(m, p[0], p[1], p[2]).setColor(0.98f, 0.94f, 1.0f, 1.0f);
        out.addVertex(m, q[0], q[1], q[2]).setColor(0.98f, 0.94f, 1.0f, 1.0f);
        out.addVertex(m, r[0], r[1], r[2]).setColor(0.98f, 0.94f, 1.0f, 1.0f);
    }

    // ---- the accretion vortex ------------------------------------------------------------------

    /**
     * Plasma spiralling inward: dim and cooler at the rim, bright at the throat, gathered into three
     * arms that turn with the spin.
     */
    private static void vortex(VertexConsumer out, Matrix4f m, Vector3f a, Vector3f b,
                               float spin, float k, float glory) {
        int rings = 6;
        // The outer edge grows with k: 0.2635 at k = 0 and the full 0.31 at k = 1.
        float outer = VORTEX_OUT * (0.85f + 0.15f * k);
        for (int r = 0; r < rings; r++) {
            // The rings are six equal-width bands from VORTEX_IN to outer. f0 and f1 give each
            // band edge's fraction of the way out, 0 at the throat and 1 at the rim, and colour()
            // fades by them.
            float r0 = VORTEX_IN + (outer - VORTEX_IN) * r / rings;
            float r1 = VORTEX_IN + (outer - VORTEX_IN) * (r + 1) / rings;
            float f0 = (float) r / rings;
            float f1 = (float) (r + 1) / rings;
            for (int j = 0; j < SEGMENTS; j++) {
                double q0 = Math.PI * 2.0 * j / SEGMENTS;
                double q1 = Math.PI * 2.0 * (j + 1) / SEGMENTS;
                float[] p00 = WhiteHoleDraw.onPlane(a, b, r0, q0);
                float[] p01 = WhiteHoleDraw.onPlane(a, b, r0, q1);
                float[] p10 = WhiteHoleDraw.onPlane(a, b, r1, q0);
                float[] p11 = WhiteHoleDraw.onPlane(a, b, r1, q1);
                float[] c00 = colour(f0, q0, spin, k, glory);
                float[] c01 = colour(f0, q1, spin, k, glory);
                float[] c10 = colour(f1, q0, spin, k, glory);
                float[] c11 = colour(f1, q1, spin, k, glory);
                WhiteHoleDraw.lit(out, m, p00, c00, p10, c10, p11, c11);
                WhiteHoleDraw.lit(out, m, p00, c00, p11, c11, p01, c01);
            }
        }
    }

    /** q - spin turns the arms with the body; f * w winds them with distance from the throat, so they
     *  spiral. The outermost ring fades to nothing. */
    private static float[] colour(float f, double q, float spin, float k, float glory) {
        // arm is 1 on the crests and 0 between them, with ARMS = 3 crests around the circle.
        double arm = 0.5 + 0.5 * Math.cos(ARMS * (q - spin) + f * (4.0 + 2.5 * k));
        // A power between 1.6 and 3.6 narrows the crests as k rises.
        double sharp = Math.pow(arm, 1.6 + 2.0 * k);
        // At the throat (f = 0), glow is 1 on a crest and 0.35 between arms; halfway out on a
        // crest it is 0.5^1.1 ≈ 0.47.
        float glow = (float) (Math.pow(1.0 - f, 1.1) * (0.35 + 0.65 * sharp));
        // Red and green fall with f, from (1.0, 0.92) at the throat to (0.58, 0.30) at the rim.
        float r = 1.0f - 0.42f * f;
        float g = 0.92f - 0.62f * f;
        float bl = 1.0f;
        // The last band's outer edge gets f exactly 1, and this test zeroes its alpha.
        float edge = f >= 0.999f ? 0.0f : 1.0f;
        return new float[] {r, g, bl, Math.min(1f, glow * glory) * edge};
    }

    /** Sparks drifting inward along the arms, fading in and out on the way. */
    private static void motes(VertexConsumer out, Matrix4f m, Vector3f right, Vector3f up,
                              Vector3f a, Vector3f b, float spin, double t, float k, float glory) {
        int count = 10 + (int) (16 * k);
        for (int i = 0; i < count; i++) {
            // Multiples of the golden ratio spread the seeds evenly, giving each mote its own
            // start, speed and size.
            double seed = i * 0.61803398875;
            // p is the mote's progress in [0, 1) and wraps back to 0, so each mote loops; the seed
            // scales its speed by 0.8 to 1.2.
            double p = frac(t * (0.25 + 0.9 * k) * (0.8 + 0.4 * frac(seed * 7.0)) + seed);
            // The radius falls from 0.341 at p = 0 toward 0.075, the sphere radius, as p nears 1.
            float r = 0.34100002f - 0.26600003f * (float) p;
            double q = seed * Math.PI * 2.0 * ARMS + spin + p * (2.0 + 2.0 * k);
            float[] at = WhiteHoleDraw.onPlane(a, b, r, q);
            // sin(πp) is 0 at both ends of the path and 1 midway, which hides the jump when p
            // wraps.
            float fade = (float) Math.sin(Math.PI * p);
            float s = 0.012f + 0.008f * (float) frac(seed * 13.0) + 0.006f * k;
            WhiteHoleDraw.mote(out, m, right, up, at, s,
                    new float[] {0.9f, 0.8f, 1.0f, 0.9f * fade * Math.min(1f, glory)});
        }
    }

    // ---- the jet -------------------------------------------------------------------------------

    /** A collimated beam along the axis, turned to face the viewer. */
    private static void jet(VertexConsumer out, Matrix4f m, Vector3f eye, double t, float k) {
        Vector3f forward = new Vector3f(0f, 0f, -1f);
        // side is perpendicular to both the axis and the view direction, so the flat beam is
        // widened across the line of sight. Looking straight down the axis makes the cross product
        // vanish, and the jet is then skipped rather than normalizing a zero vector.
        Vector3f side = new Vector3f(forward).cross(eye);
        if (side.lengthSquared() < 1e-6f) return;
        side.normalize();
        float pulse = 0.85f + 0.15f * (float) Math.sin(t * 9.0);
        // With a pulse of 0.7 to 1.0, the length at k = 1 runs from 0.385 to 0.55.
        float len = (0.25f + 0.30f * k) * pulse;
        float wide = 0.020f + 0.050f * k;
        // The base starts at 0.0525, inside the sphere's radius of 0.075.
        float start = 0.052500002f;
        float[] base0 = along(forward, side, start, -wide);
        float[] base1 = along(forward, side, start, wide);
        float[] tip = along(forward, side, start + len, 0f);
        float[] white = {1.0f, 0.95f, 1.0f, 0.85f * k};
        float[] clear = {0.60f, 0.35f, 1.0f, 0.0f};
        WhiteHoleDraw.lit(out, m, base0, white, base1, white, tip, clear);
    }

    private static float[] along(Vector3f forward, Vector3f side, float d, float w) {
        return new float[] {
                forward.x * d + side.x * w,
                forward.y * d + side.y * w,
                forward.z * d + side.z * w,
        };
    }

    /** Alternating long and short rays, sweeping round as time passes. */
    private static void rays(VertexConsumer out, Matrix4f m, Vector3f right, Vector3f up, double t, float k) {
        int rays = 10;
        double turn = t * (0.2 + 1.2 * k);
        for (int i = 0; i < rays; i++) {
            double q = turn + Math.PI * 2.0 * i / rays;
            // Even-index rays are long (0.42) and odd ones short (0.28), before scaling by k and a
            // per-ray pulse of 0.6 to 1.0.
            boolean longOne = (i & 1) == 0;
            float pulse = 0.8f + 0.2f * (float) Math.sin(t * 2.3 + i * 1.7);
            float length = (longOne ? 0.42f : 0.28f) * k * pulse;
            double half = longOne ? 0.07 : 0.05;
            // Each ray's base spans q ± half on a circle of the sphere's radius, and its
            // transparent tip lies length further out.
            float[] base0 = WhiteHoleDraw.onPlane(right, up, SPHERE, q - half);
            float[] base1 = WhiteHoleDraw.onPlane(right, up, SPHERE, q + half);
            float[] tip = WhiteHoleDraw.onPlane(right, up, SPHERE + length, q);
            WhiteHoleDraw.lit(out, m, base0, new float[] {0.95f, 0.88f, 1.0f, 0.7f * k}, base1,
                    new float[] {0.95f, 0.88f, 1.0f, 0.7f * k}, tip, new float[] {0.6f, 0.35f, 1.0f, 0.0f});
        }
    }

    /**
     * Returns the fractional part in [0, 1), negatives included: frac(-0.25) is 0.75.
     */
    private static double frac(double v) { return v - Math.floor(v); }
}
