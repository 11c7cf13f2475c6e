/*
 * Builds one frame of a black-hole effect as position-colour triangles. draw takes a time, a
 * per-instance phase, a scale, a power value and the current pose. It sends an opaque dark sphere
 * to one render type and every glowing layer to a second, colour-only layer. All layers share t,
 * which is age plus phase. From t, draw derives an orthonormal disk basis u/w, used by the disk,
 * the inward motes and the jets, while the lens, the rings and the mote quads face the camera
 * through the right and up vectors read from the same pose. Every radius is in model units times
 * scale, and nothing is kept between calls.
 */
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
 * Draws a black hole: a near-black solid sphere, a tilted accretion disk,
 * infalling motes and dust, two axial jets, a screen-facing lens glow and
 * two screen-facing rings around the silhouette. The camera basis comes from
 * {@link GemDraw#viewOf}.
 */
final class BlackHoleDraw {
    /**
     * Core radius and the bright silhouette ring just outside it; like every radius here, each is
     * multiplied by scale at draw time.
     */
    private static final float SPHERE = 0.20f, RING_IN = 0.205f, RING_OUT = 0.26f;
    /** The silhouette lens radii. */
    private static final float LENS_IN = 0.21f, LENS_OUT = 0.34f;
    /** The accretion disk radii and the outer halo radius. */
    private static final float DISK_IN = 0.25f, DISK_OUT = 0.64f, HALO = 0.72f;
    /** The base length of the axial jets. */
    private static final float JET = 0.75f;
    /**
     * Mote and dust particle counts, and the number of angular slices shared by the disk, lens and
     * ring annuli.
     */
    private static final int CLUMPS = 22, DUST = 14, SEGMENTS = 48;

    private BlackHoleDraw() {
    }

    /**
     * Draws the core first through the depth-writing sphere type, then every glow layer through
     * the light type. Because the light type writes no depth, the overlapping glow triangles never
     * hide each other. power lengthens the jets and halo and fades the halo, but it is floored for
     * sizes: 0.5 for dust and jets, 0.45 for the halo.
     */
    static void draw(double ageSeconds, double phase, float scale, float power, PoseStack pose, MultiBufferSource buffers) {
        // The camera basis and the vertex transform both come from the same top-of-stack matrix,
        // so the camera-facing layers stay consistent with the geometry.
        GemShape.View lens = GemDraw.viewOf(pose.last().pose());
        Matrix4f dof = pose.last().pose();
        // Adding phase to the age desynchronises separate instances that share the same clock.
        double t = ageSeconds + phase;

        VertexConsumer solid = buffers.getBuffer(Types.SPHERE);
        sphere(solid, dof, SPHERE * scale);

        VertexConsumer body = buffers.getBuffer(Types.LIGHT);

        // The disk plane: a slowly turning, wobbling tilt.
        float tilt = (float) Math.toRadians(38 + 8 * Math.sin(t * 0.35));
        // The disk turns at 0.12 rad per second, offset per instance by phase.
        float spin = (float) (phase * 1.7 + t * 0.12);
        // u and w start as perpendicular horizontal unit vectors at angle spin.
        Vector3f u = new Vector3f((float) Math.cos(spin), 0, (float) Math.sin(spin));
        Vector3f w = new Vector3f((float) -Math.sin(spin), 0, (float) Math.cos(spin));
        // Tilting w up by tilt keeps it unit length and perpendicular to u, because the horizontal
        // part shrinks by cos(tilt) while the y part is sin(tilt). At 38 degrees, w rises by about
        // 0.62.
        w.set(w.x * (float) Math.cos(tilt), (float) Math.sin(tilt), w.z * (float) Math.cos(tilt));
        Vector3f vr = new Vector3f(lens.right[0], lens.right[1], lens.right[2]);
        Vector3f vu = new Vector3f(lens.up[0], lens.up[1], lens.up[2]);
        Vector3f viewDir = new Vector3f(lens.eye[0], lens.eye[1], lens.eye[2]);

        // The accretion disk, built as rings.
        disk(body, dof, u, w, viewDir, DISK_IN * scale, DISK_OUT * scale, (float) (t * 1.6));
        // Motes spiralling inward along the disk plane.
        clumps(body, dof, vr, vu, u, w, scale, t);
        // Dust falling in from all directions.
        dust(body, dof, vr, vu, scale, power, t);
        // Jets along the disk's rotation axis.
        jets(body, dof, viewDir, new Vector3f(u).cross(w).normalize(), scale, power, t);
        // Brightness pulse between 0.70 and 1.00 with a period of about 1.26 seconds, applied only
        // to the inner ring's alpha.
        float pulse = 0.85f + 0.15f * (float) Math.sin(t * 5.0);
        // The screen-facing lens glow around the sphere.
        lens(body, dof, vr, vu, u, w, LENS_IN * scale, LENS_OUT * scale, (float) (t * 0.8));
        // A bright narrow ring at the silhouette and a wide faint halo.
        ring(body, dof, vr, vu, RING_IN * scale, RING_OUT * scale,
            new float[]{0.95f, 0.85f, 1.0f, 0.9f * pulse},
            new float[]{0.55f, 0.20f, 0.90f, 0f});
        // Halo outer radius: at power 1 it is 0.72 times scale; at any power below 0.45 it stays
        // at 0.324 times scale, still outside RING_OUT. Its alpha is 0.35 times power.
        ring(body, dof, vr, vu, RING_OUT * scale, HALO * scale * Math.max(0.45f, power),
            new float[]{0.35f, 0.08f, 0.55f, 0.35f * power},
            new float[]{0.20f, 0.02f, 0.35f, 0f});
    }

    /**
     * A UV sphere of 10 stacks by 16 slices, two triangles per cell, giving 320 triangles.
     */
    private static void sphere(VertexConsumer out, Matrix4f dof, float radius) {
        int sl = 16, stacks = 10;
        for (int i = 0; i < stacks; i++) {
            // Pitch runs from minus half pi at the bottom stack to plus half pi at the top.
            double p0 = Math.PI * i / stacks - Math.PI / 2;
            double p1 = Math.PI * (i + 1) / stacks - Math.PI / 2;
            for (int j = 0; j < sl; j++) {
                double y0 = Math.PI * 2 * j / sl, y1 = Math.PI * 2 * (j + 1) / sl;
                float[] a = point(radius, p0, y0), b = point(radius, p0, y1);
                float[] c = point(radius, p1, y0), d = point(radius, p1, y1);
                // The core is drawn near-black and opaque.
                tri(out, dof, a, c, d);
                tri(out, dof, a, d, b);
            }
        }
    }

    /**
     * Spherical to Cartesian coordinates, with y as the pole axis.
     */
    private static float[] point(float r, double pitch, double yaw) {
        return new float[]{(float) (r * Math.cos(pitch) * Math.cos(yaw)),
            (float) (r * Math.sin(pitch)), (float) (r * Math.cos(pitch) * Math.sin(yaw))};
    }

    /**
     * Every vertex takes the same near-black colour with full alpha, so the core has no shading.
     */
    private static void tri(VertexConsumer out, Matrix4f dof,
                            float[] a, float[] b, float[] c) {
        out.addVertex(dof, a[0], a[1], a[2]).setColor(0.012f, 0.004f, 0.022f, 1f);
        out.addVertex(dof, b[0], b[1], b[2]).setColor(0.012f, 0.004f, 0.022f, 1f);
        out.addVertex(dof, c[0], c[1], c[2]).setColor(0.012f, 0.004f, 0.022f, 1f);
    }

    /** The accretion disk: rings from innerR to outerR on the u/w plane, banded
     *  by two spiral arms and brightened on the side moving toward the eye. */
    private static void disk(VertexConsumer out, Matrix4f dof, Vector3f u,
                             Vector3f w, Vector3f view, float innerR, float outerR, float spin) {
        // Approaching side = where the disk's in-plane motion points toward the eye.
        float approach = view.dot(u), approachW = view.dot(w);
        // Picks the disk angle a whose direction of increasing angle, -sin(a)u + cos(a)w, lines up
        // best with the view vector. The arm pattern moves toward increasing angle as spin grows,
        // so this is the side moving toward the eye.
        double approachAngle = Math.atan2(-approach, approachW);
        // This is the length of the view vector projected into the disk plane, capped at 1. Seen
        // face-on both dots are 0, so the strength is 0 and the brightening vanishes; edge-on it
        // reaches its maximum.
        float approachStrength = (float) Math.min(1, Math.sqrt(approach * approach + approachW * approachW));
        // Six radial bands times SEGMENTS slices, two triangles each: 576 triangles.
        int rings = 6;
        for (int r = 0; r < rings; r++) {
            float r0 = innerR + (outerR - innerR) * r / rings;
            float r1 = innerR + (outerR - innerR) * (r + 1) / rings;
            // Normalised band positions in 0..1; the colour function uses them to fade brightness
            // and shift hue from the inner to the outer edge.
            float t0 = (float) r / rings, t1 = (float) (r + 1) / rings;
            for (int j = 0; j < SEGMENTS; j++) {
                double y0 = Math.PI * 2 * j / SEGMENTS, y1 = Math.PI * 2 * (j + 1) / SEGMENTS;
                float[] c00 = diskColour(t0, y0, spin, approachAngle, approachStrength);
                float[] c01 = diskColour(t0, y1, spin, approachAngle, approachStrength);
                float[] c10 = diskColour(t1, y0, spin, approachAngle, approachStrength);
                float[] c11 = diskColour(t1, y1, spin, approachAngle, approachStrength);
                float[] p00 = onPlane(u, w, r0, y0), p01 = onPlane(u, w, r0, y1);
                float[] p10 = onPlane(u, w, r1, y0), p11 = onPlane(u, w, r1, y1);
                // Each band cell is split into two triangles sharing the corner p00 and p11.
                lit(out, dof, p00, c00, p10, c10, p11, c11);
                lit(out, dof, p00, c00, p11, c11, p01, c01);
            }
        }
    }

    private static float[] diskColour(float t, double angle, float spin,
                                      double approachAngle, float approachStrength) {
        // Two bright arms, twisted further with each ring.
        double arm = 0.5 + 0.5 * Math.cos(2 * (angle - spin) + t * 5.5);
        // Ranges from 0.45 to 1.55 at full strength, peaking at approachAngle.
        double boost = 1.0 + 0.55 * approachStrength * Math.cos(angle - approachAngle);
        // Falls off as (1-t)^1.4. At the inner edge on an arm with full boost, hot is 1.55 and
        // bright clamps to 1; at mid-disk, (0.5)^1.4 is about 0.38.
        float hot = (float) (Math.pow(1 - t, 1.4) * (0.6 + 0.4 * arm) * boost);
        float bright = Math.min(1f, hot * 1.15f);
        // Pale at the inner edge, violet at the outer edge.
        float red = lerp(t, 1.0f, 0.42f);
        float green = lerp(t, 0.90f, 0.10f);
        float blue = lerp(t, 1.0f, 0.85f);
        // The outermost vertices, where t1 is 6/6, get zero alpha so the rim fades out; the 0.999
        // threshold tolerates float rounding.
        float a = t >= 0.999f ? 0 : 1;
        return new float[]{red, green, blue, bright * a};
    }

    /**
     * Each mote loops its fall forever. seed spreads the start times and the angles by multiples
     * of the golden ratio, and speed sets 0.22 to 0.30 falls per second.
     */
    private static void clumps(VertexConsumer out, Matrix4f dof, Vector3f vr, Vector3f vu, Vector3f u, Vector3f w, float scale, double t) {
        for (int i = 0; i < CLUMPS; i++) {
            double seed = i * 0.61803398875;
            double speed = 0.22 + 0.08 * frac(seed * 7);
            double s = frac(t * speed + seed);
            // Accelerating fall: the radius shrinks with the square of progress.
            double r = s * s;
            // The radius moves from 0.768 to 0.204 times scale, ending just outside the 0.20 core.
            float rr = (0.768f - 0.564f * (float) r) * scale;
            // Adding r * 7 winds the angle as the mote falls, turning a straight fall into an
            // inward spiral.
            double a = seed * Math.PI * 6 + t * 1.6 + r * 7.0;
            float[] p = WhiteHoleDraw.onPlane(u, w, rr, a);
            // Faded in at the start and out at the end of each fall.
            float alpha = (float) (Math.min(1, s * 5) * Math.min(1, (1 - s) * 12));
            float heat = (float) r;
            // As heat grows toward the end of the fall, motes shrink from 0.024 to 0.014 times
            // scale and their colour shifts from violet to pale.
            float size = (0.024f - 0.010f * heat) * scale;
            WhiteHoleDraw.mote(out, dof, vr, vu, p, size,
                new float[]{lerp(heat, 0.62f, 1.0f), lerp(heat, 0.30f, 0.90f), 1.0f, 0.85f * alpha});
        }
    }

    /**
     * Dust falls in along radial lines from random directions on a sphere. It is placed in model
     * axes, not in the disk plane.
     */
    private static void dust(VertexConsumer out, Matrix4f dof, Vector3f vr, Vector3f vu, float scale, float power, double t) {
        for (int i = 0; i < DUST; i++) {
            double seed = i * 2.3999632297;
            // s is the progress of the current fall. stream counts completed falls, so each new
            // fall hashes to a new direction.
            double s = frac(t * 0.3 + frac(seed * 3.1));
            double stream = Math.floor(t * 0.3 + frac(seed * 3.1));
            double a = frac(Math.sin(seed * 12.9898 + stream * 78.233) * 43758.5453) * Math.PI * 2;
            double b = frac(Math.sin(seed * 39.3468 + stream * 11.135) * 24634.6345) * 2 - 1;
            // Taking b as a uniform height in [-1,1) and scaling the horizontal part by sqrt(1 -
            // b*b) puts the direction on the unit sphere.
            double ring = Math.sqrt(1 - b * b);
            float farRadius = 0.97200006f * Math.max(0.5f, power);
            // The fall radius shrinks with s squared from farRadius down to the core radius. At
            // power 1 it goes from 0.972 to 0.2 times scale.
            float rr = (farRadius - (farRadius - SPHERE) * (float) (s * s)) * scale;
            float[] p = new float[]{(float) (ring * Math.cos(a)) * rr,
                (float) b * rr, (float) (ring * Math.sin(a)) * rr};
            // Alpha fades in over the first quarter of a fall and out over the last eighth.
            float alpha = (float) (Math.min(1, s * 4) * Math.min(1, (1 - s) * 8));
            WhiteHoleDraw.mote(out, dof, vr, vu, p, 0.013f * scale,
                new float[]{0.70f, 0.45f, 1.0f, 0.7f * alpha});
        }
    }

    /** Two tapered jets along the rotation axis, one each way, flat in the
     *  plane that contains the axis and faces the eye. */
    private static void jets(VertexConsumer out, Matrix4f dof, Vector3f view, Vector3f axis, float scale, float power, double t) {
        // across is perpendicular to both the jet axis and the view, so the flat jet lies in a
        // plane holding the axis and turned toward the eye.
        Vector3f across = new Vector3f(axis).cross(view);
        // When the camera looks almost straight down the axis, the cross product nearly vanishes
        // and normalising would be undefined, so no jets are drawn.
        if (across.lengthSquared() < 1e-6f) {
            return;
        }
        across.normalize();
        // Jet bases start at 0.9 of the core radius, inside the core silhouette; tail is the
        // half-width at the base.
        float root = SPHERE * scale * 0.9f;
        float tail = 0.022f * scale;
        // sign -1 and +1 draw the two opposite jets.
        for (int sign = -1; sign <= 1; sign += 2) {
            // Each jet flickers on its own cadence.
            float col = 0.75f + 0.25f * (float) Math.sin(t * 9.0 + sign * 1.7)
                * (float) Math.sin(t * 3.3);
            // col varies between 0.5 and 1. At power 1 and col 1, the tip reaches 0.75 times scale
            // beyond the root.
            float tipLen = JET * scale * Math.max(0.5f, power) * col;
            float[] r0a = jetPoint(axis, across, root * sign, -tail);
            float[] r0b = jetPoint(axis, across, root * sign, tail);
            // The first 30 percent of the jet is a quad narrowing to 0.7 of the base width; the
            // rest is one triangle closing to the tip.
            float[] r1a = jetPoint(axis, across, (root + tipLen * 0.3f) * sign, -tail * 0.7f);
            float[] r1b = jetPoint(axis, across, (root + tipLen * 0.3f) * sign, tail * 0.7f);
            float[] tip = jetPoint(axis, across, (root + tipLen) * sign, 0f);
            float[] core = {0.92f, 0.85f, 1.0f, 0.75f}, vio = {0.55f, 0.25f, 1.0f, 0.4f}, clear = {0.4f, 0.10f, 0.90f, 0f};
            lit(out, dof, r0a, core, r0b, core, r1b, vio);
            lit(out, dof, r0a, core, r1b, vio, r1a, vio);
            lit(out, dof, r1a, vio, r1b, vio, tip, clear);
        }
    }

    /**
     * Returns along times the axis plus side times across.
     */
    private static float[] jetPoint(Vector3f axis, Vector3f across, float along, float side) {
        return new float[]{axis.x * along + across.x * side,
            axis.y * along + across.y * side, axis.z * along + across.z * side};
    }

    /**
     * The fractional part, always in [0,1) even for negatives: frac(-0.3) is 0.7.
     */
    private static double frac(double v) {
        return v - Math.floor(v);
    }

    /** The screen-facing lens glow around the sphere, strongest at right angles
     *  to the disk's longest projected axis and banded by two rotating arms. */
    private static void lens(VertexConsumer out, Matrix4f dof, Vector3f vr, Vector3f vu, Vector3f u, Vector3f w, float innerR, float outerR, float spin) {
        // The screen angle of whichever disk axis projects longer.
        float udx = u.dot(vr), udy = u.dot(vu), wdx = w.dot(vr), wdy = w.dot(vu);
        // Screen angle, in the right/up basis, of the disk axis whose projection is longer; ties
        // pick u.
        double arm = (udx * udx + udy * udy >= wdx * wdx + wdy * wdy)
            ? Math.atan2(udy, udx) : Math.atan2(wdy, wdx);
        float[] clear = {0.60f, 0.25f, 0.95f, 0f};
        for (int segment = 0; segment < SEGMENTS; segment++) {
            double y0 = Math.PI * 2 * segment / SEGMENTS, y1 = Math.PI * 2 * (segment + 1) / SEGMENTS;
            float[] c0 = lensColour(y0, arm, spin), c1 = lensColour(y1, arm, spin);
            // Built on the camera right/up vectors, so the annulus always faces the screen.
            float[] p00 = onPlane(vr, vu, innerR, y0), p01 = onPlane(vr, vu, innerR, y1);
            float[] p10 = onPlane(vr, vu, outerR, y0), p11 = onPlane(vr, vu, outerR, y1);
            // Fade outward to nothing.
            lit(out, dof, p00, c0, p10, clear, p11, clear);
            lit(out, dof, p00, c0, p11, clear, p01, c1);
        }
    }

    private static float[] lensColour(double ang, double arm, float spin) {
        // Zero along the disk's long screen axis and 1 at right angles to it, so the glow is
        // weakest where the disk itself covers the silhouette.
        double amt = Math.pow(Math.abs(Math.sin(ang - arm)), 1.5);
        // Alpha ranges from 0.15 to 0.70, with two arms turning as spin grows. The colour stays
        // fixed, so all variation is carried in alpha.
        float power = (float) ((0.20 + 0.50 * amt)
            * (0.75 + 0.25 * (0.5 + 0.5 * Math.cos(2 * (ang - spin)))));
        return new float[]{1f, 0.82f, 1f, power};
    }

    /**
     * A screen-facing annulus of SEGMENTS quads whose colour blends from the inner to the outer
     * edge.
     */
    private static void ring(VertexConsumer out, Matrix4f dof, Vector3f vr, Vector3f vu, float innerR, float outerR, float[] inner, float[] outer) {
        for (int i = 0; i < SEGMENTS; i++) {
            double a0 = Math.PI * 2 * i / SEGMENTS, a1 = Math.PI * 2 * (i + 1) / SEGMENTS;
            float[] p00 = onPlane(vr, vu, innerR, a0), p01 = onPlane(vr, vu, innerR, a1);
            float[] p10 = onPlane(vr, vu, outerR, a0), p11 = onPlane(vr, vu, outerR, a1);
            // Inner edge takes the inner colour, outer edge the outer colour.
            lit(out, dof, p00, inner, p10, outer, p11, outer);
            lit(out, dof, p00, inner, p11, outer, p01, inner);
        }
    }

    /**
     * Point at radius r and angle a in the plane spanned by u and w: the angle-0 point is r along
     * u, and the quarter-turn point is r along w.
     */
    private static float[] onPlane(Vector3f u, Vector3f w, float r, double a) {
        float cos = (float) Math.cos(a) * r, sin = (float) Math.sin(a) * r;
        return new float[]{u.x * cos + w.x * sin, u.y * cos + w.y * sin, u.z * cos + w.z * sin};
    }

    /**
     * Emits one triangle with per-vertex colours; the render type interpolates colour across it.
     */
    private static void lit(VertexConsumer out, Matrix4f dof,
                            float[] a, float[] ca, float[] b, float[] cb, float[] c, float[] cc) {
        out.addVertex(dof, a[0], a[1], a[2]).setColor(ca[0], ca[1], ca[2], ca[3]);
        out.addVertex(dof, b[0], b[1], b[2]).setColor(cb[0], cb[1], cb[2], cb[3]);
        out.addVertex(dof, c[0], c[1], c[2]).setColor(cc[0], cc[1], cc[2], cc[3]);
    }

    /**
     * Returns from at t = 0 and to at t = 1; t is not clamped.
     */
    private static float lerp(float t, float from, float to) {
        return from + (to - from) * t;
    }

    /** Render types: an opaque depth-writing sphere and an additive,
     *  colour-only light layer. */
    private static final class Types extends RenderType {
        /**
         * The core type has no blending and no culling, so triangle winding does not matter. It
         * writes depth as well as colour.
         */
        static final RenderType SPHERE = ShaderPackFx.effect(create("divinity_black_hole_sphere",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES, 4096,
            false, false,
            CompositeState.builder()
                .setShaderState(POSITION_COLOR_SHADER)
                .setTransparencyState(NO_TRANSPARENCY)
                .setDepthTestState(LEQUAL_DEPTH_TEST)
                .setCullState(NO_CULL)
                .setLightmapState(NO_LIGHTMAP)
                .setOverlayState(NO_OVERLAY)
                .setWriteMaskState(COLOR_DEPTH_WRITE)
                .createCompositeState(false)
        ));

        /**
         * The glow type uses the lightning transparency state and writes colour only. Its much
         * larger buffer size matches the far higher triangle count of the glow layers.
         */
        static final RenderType LIGHT = ShaderPackFx.effect(create("divinity_black_hole_light",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES, 65536,
            false, false,
            CompositeState.builder()
                .setShaderState(POSITION_COLOR_SHADER)
                .setTransparencyState(LIGHTNING_TRANSPARENCY)
                .setDepthTestState(LEQUAL_DEPTH_TEST)
                .setCullState(NO_CULL)
                .setLightmapState(NO_LIGHTMAP)
                .setOverlayState(NO_OVERLAY)
                .setWriteMaskState(COLOR_WRITE)
                .createCompositeState(false)
        ));

        /**
         * A subclass must call a RenderType constructor. Extending RenderType also gives access to
         * its protected create method and state constants; no instance is created here.
         */
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
            super(name, format, mode, size, crumbling, sort, setup, clear);
        }
    }
}
