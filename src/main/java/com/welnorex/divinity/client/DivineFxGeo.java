package com.welnorex.divinity.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Primitive geometry helpers for the magic effects.
 * {@code consumer} may be {@code null}, in which case every method is a no-op.
 * Without a pose, vertex positions are emitted as {@code world - camera}.
 *
 * <p>{@link #UP} is the shared fallback axis and {@link #SUN} the default
 * lighting direction.</p>
 */
final class DivineFxGeo {
    static final Vec3 UP = new Vec3(0, 1, 0);
    /** key light for {@link DivineFxGeo#lit} */
    static final Vec3 SUN = new Vec3(0.35, 1.0, 0.30).normalize();

    private final VertexConsumer consumer;
    /** modelview matrix — world-space vertex projection. null = camera-relative. */
    private final Matrix4f pose;
    final Vec3 camera;
    final Vec3 left;
    final Vec3 up;
    final Vec3 sun;
    private final boolean twoSided;

    DivineFxGeo(VertexConsumer consumer, Vec3 camera, Vec3 left, Vec3 up) {
        this(consumer, null, camera, left, up, SUN, true);
    }

    private DivineFxGeo(VertexConsumer consumer, Matrix4f pose, Vec3 camera, Vec3 left, Vec3 up, Vec3 sun, boolean twoSided) {
        this.consumer = consumer;
        this.pose = pose;
        this.camera = camera;
        this.left = left;
        this.up = up;
        this.sun = sun;
        this.twoSided = twoSided;
    }

    /** A copy whose tris are emitted in one winding only. */
    DivineFxGeo oneSided() {
        return new DivineFxGeo(consumer, pose, camera, left, up, sun, false);
    }

    /**
     * Emits vertices in the local space of the given pose. The camera position
     * and the left / up / sun directions are brought into that local space by
     * the pose's inverse.
     */
    static DivineFxGeo inPose(VertexConsumer consumer, Matrix4f pose, Vector3f cameraLeft, Vector3f cameraUp) {
        Matrix4f inverse = new Matrix4f(pose).invert();
        // The eye sits at the view-space origin, so its position in local space is the inverse
        // pose applied to the origin.
        Vector3f cam = inverse.transformPosition(new Vector3f(0, 0, 0));
        // Directions are normalized after the inverse because the pose may carry scale.
        Vector3f l = inverse.transformDirection(new Vector3f(cameraLeft)).normalize();
        Vector3f u = inverse.transformDirection(new Vector3f(cameraUp)).normalize();
        Vector3f s = inverse.transformDirection(new Vector3f((float) SUN.x, (float) SUN.y, (float) SUN.z)).normalize();
        return new DivineFxGeo(consumer, pose,
                new Vec3(cam.x, cam.y, cam.z),
                new Vec3(l.x, l.y, l.z),
                new Vec3(u.x, u.y, u.z),
                new Vec3(s.x, s.y, s.z),
                true);
    }

    /**
     * Geometry for a GUI pose, where screen y points down. The eye is placed
     * 16 units in front of {@code middle} along the pose's screen-out direction.
     */
    static DivineFxGeo inGui(VertexConsumer consumer, Matrix4f pose, Vec3 middle) {
        Matrix4f inverse = new Matrix4f(pose).invert();
        // GUI space has +z out of the screen and +y down, hence left is -x and up is -y.
        Vector3f toEye = inverse.transformDirection(new Vector3f(0, 0, 1)).normalize();
        Vector3f l = inverse.transformDirection(new Vector3f(-1, 0, 0)).normalize();
        Vector3f u = inverse.transformDirection(new Vector3f(0, -1, 0)).normalize();
        Vector3f s = inverse.transformDirection(new Vector3f(0.35f, -1f, 0.45f)).normalize();
        // Example: middle (0,0,0) and toEye (0,0,1) give an eye at (0,0,16). The distance only
        // matters to lit() and the facing tests.
        Vec3 eye = middle.add(toEye.x * 16, toEye.y * 16, toEye.z * 16);
        return new DivineFxGeo(consumer, pose, eye, new Vec3(l.x, l.y, l.z),
                new Vec3(u.x, u.y, u.z), new Vec3(s.x, s.y, s.z), true);
    }

    /**
     * Lets callers skip building geometry that would be discarded.
     */
    boolean muted() {
        return consumer == null;
    }

    /** A colour paired with an explicit alpha, used to feather effects out toward their edges. */
    record Rgba(float r, float g, float b, float a) {
        Rgba alpha(float alpha) {
            return new Rgba(r, g, b, alpha);
        }

        /** This colour with its alpha scaled by {@code k}. */
        Rgba times(float k) {
            return new Rgba(r, g, b, a * k);
        }

        /** Blend toward {@code other} by {@code t} (0..1). */
        Rgba mix(Rgba other, float t) {
            // t is clamped, so values outside 0..1 do not extrapolate.
            float u = Mth.clamp(t, 0f, 1f);
            return new Rgba(r + (other.r - r) * u, g + (other.g - g) * u,
                    b + (other.b - b) * u, a + (other.a - a) * u);
        }

        /**
         * Packed 0xRRGGBB. Example: 0xFF8040 gives r 1.0, g about 0.502, b about 0.251.
         */
        static Rgba rgb(int rgb, float alpha) {
            return new Rgba(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f,
                    (rgb & 0xFF) / 255f, alpha);
        }
    }

    private void vertex(Vec3 p, Rgba k) {
        if (consumer == null) {
            return;
        }
        if (pose != null) {
            // With a pose, positions are in the pose's local space and the camera is not
            // subtracted; the pose carries the view transform.
            consumer.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                    .setColor(k.r, k.g, k.b, Mth.clamp(k.a, 0f, 1f));
            return;
        }
        // Subtracting the camera in double before casting to float keeps precision at large world
        // coordinates, where float positions would jitter.
        consumer.addVertex((float) (p.x - camera.x), (float) (p.y - camera.y), (float) (p.z - camera.z))
                .setColor(k.r, k.g, k.b, Mth.clamp(k.a, 0f, 1f));
    }

    /**
     * Emits a triangle, skipped when all corners are nearly transparent.
     * Two-sided geometry also emits the reverse winding.
     */
    void tri(Vec3 a, Vec3 b, Vec3 c, Rgba ka, Rgba kb, Rgba kc) {
        // The 0.002 cutoff skips triangles that would be invisible anyway. Two-sided output
        // repeats the corners in reverse order so backface culling never hides the surface.
        if (consumer == null || (ka.a <= 0.002F && kb.a <= 0.002F && kc.a <= 0.002F)) {
            return;
        }
        vertex(a, ka);
        vertex(b, kb);
        vertex(c, kc);
        if (twoSided) {
            vertex(a, ka);
            vertex(c, kc);
            vertex(b, kb);
        }
    }

    /**
     * A surface colour under the single key light: ambient plus diffuse,
     * a specular highlight and a grazing rim. The normal is flipped to face
     * the viewer.
     */
    Rgba lit(Vec3 p, Vec3 n, Rgba albedo, Material m) {
        Vec3 v = camera.subtract(p);
        double vl = v.length();
        // A point at the eye has no view direction; up stands in.
        v = vl < 1e-6 ? up : v.scale(1.0 / vl);
        // The normal is turned toward the viewer so both sides of two-sided geometry light the
        // same.
        if (n.dot(v) < 0.0) {
            n = n.scale(-1.0);
        }
        double ndl = Math.max(0.0, n.dot(sun));
        // Blinn half vector; it is zero only when the light and view point exactly opposite, and
        // then specular is dropped.
        Vec3 h = sun.add(v);
        double hl = h.length();
        double spec = hl < 1e-6 ? 0.0 : Math.pow(Math.max(0.0, n.dot(h) / hl), m.shininess()) * m.spec();
        // Rim grows toward grazing angles. Example: n.v = 0.5 gives 0.5^2.5, about 0.18, before
        // scaling by m.rim().
        double rim = Math.pow(1.0 - Math.min(1.0, Math.abs(n.dot(v))), 2.5) * m.rim();
        // k itself is unclamped; only the final channels are clamped to 0..1, and alpha passes
        // through untouched.
        float k = (float) (m.ambient() + m.diffuse() * ndl);
        return new Rgba(
                Mth.clamp(albedo.r * k + (float) spec * m.specColor().r + (float) rim * m.rimColor().r, 0f, 1f),
                Mth.clamp(albedo.g * k + (float) spec * m.specColor().g + (float) rim * m.rimColor().g, 0f, 1f),
                Mth.clamp(albedo.b * k + (float) spec * m.specColor().b + (float) rim * m.rimColor().b, 0f, 1f),
                albedo.a);
    }

    /** How a surface answers the shared light: base, diffuse, a tight specular glint, and a grazing rim. */
    record Material(float ambient, float diffuse, float spec, float shininess, Rgba specColor,
            float rim, Rgba rimColor) {}

    void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, Rgba ka, Rgba kb, Rgba kc, Rgba kd) {
        tri(a, b, c, ka, kb, kc);
        tri(a, c, d, ka, kc, kd);
    }

    /**
     * Two unit vectors spanning the plane perpendicular to a normal. The
     * fallback axis is {@link #UP}, or the x axis when the normal is nearly vertical.
     */
    static Vec3[] basis(Vec3 normal) {
        Vec3 n = normal.normalize();
        // Crossing with UP fails when the normal is nearly vertical, so the x axis is used once
        // |n.y| reaches 0.99.
        Vec3 u = Math.abs(n.y) < 0.99 ? n.cross(UP).normalize() : n.cross(new Vec3(1, 0, 0)).normalize();
        Vec3 w = n.cross(u).normalize();
        return new Vec3[] { u, w };
    }

    /** Vector from a point to the camera. */
    Vec3 toCamera(Vec3 p) {
        return camera.subtract(p);
    }

    /** A flat annulus oriented by a normal rather than to the camera. */
    void ring(Vec3 center, Vec3 normal, double rIn, double rOut, int segments, Rgba kIn, Rgba kOut) {
        Vec3[] b = basis(normal);
        ringIn(center, b[0], b[1], rIn, rOut, segments, kIn, kOut);
    }

    /** Like {@link #ring}, but for when the caller already holds the frame. */
    void ringIn(Vec3 center, Vec3 u, Vec3 w, double rIn, double rOut, int segments, Rgba kIn, Rgba kOut) {
        for (int i = 0; i < segments; i++) {
            // Zero or negative segments emit nothing.
            double a0 = 2 * Math.PI * i / segments;
            double a1 = 2 * Math.PI * (i + 1) / segments;
            Vec3 d0 = u.scale(Math.cos(a0)).add(w.scale(Math.sin(a0)));
            Vec3 d1 = u.scale(Math.cos(a1)).add(w.scale(Math.sin(a1)));
            quad(center.add(d0.scale(rIn)), center.add(d0.scale(rOut)),
                    center.add(d1.scale(rOut)), center.add(d1.scale(rIn)),
                    kIn, kOut, kOut, kIn);
        }
    }

    /**
     * Ring whose alpha fades to zero at BOTH its inner and outer rim, so it
     * reads as an energy band rather than an annulus with a hard inner cutoff.
     */
    void softRing(Vec3 center, Vec3 normal, double radius, double width, Rgba k, int segments) {
        Rgba clear = k.alpha(0f);
        // The inner radius is held at zero or above when width exceeds radius.
        ring(center, normal, Math.max(0, radius - width), radius, segments, clear, k);
        ring(center, normal, radius, radius + width, segments, k, clear);
    }

    /** Soft ring lying in the billboard plane. */
    void billboardRing(Vec3 center, double radius, double width, Rgba k, int segments) {
        Rgba clear = k.alpha(0f);
        ringIn(center, left, up, Math.max(0, radius - width), radius, segments, clear, k);
        ringIn(center, left, up, radius, radius + width, segments, k, clear);
    }

    /** A filled disc in an arbitrary plane. */
    void disc(Vec3 center, Vec3 normal, double radius, Rgba inner, Rgba outer, int segments) {
        Vec3[] b = basis(normal);
        for (int i = 0; i < segments; i++) {
            double a0 = 2 * Math.PI * i / segments;
            double a1 = 2 * Math.PI * (i + 1) / segments;
            Vec3 p0 = center.add(b[0].scale(Math.cos(a0) * radius)).add(b[1].scale(Math.sin(a0) * radius));
            Vec3 p1 = center.add(b[0].scale(Math.cos(a1) * radius)).add(b[1].scale(Math.sin(a1) * radius));
            tri(center, p0, p1, inner, outer, outer);
        }
    }

    /** A round billboarded flare that fades to nothing at its rim. */
    void flare(Vec3 center, double radius, Rgba k) {
        // The segment count is fixed at 16 whatever the radius.
        int segments = 16;
        Rgba clear = k.alpha(0f);
        for (int i = 0; i < segments; i++) {
            double a0 = 2 * Math.PI * i / segments;
            double a1 = 2 * Math.PI * (i + 1) / segments;
            Vec3 p0 = center.add(left.scale(Math.cos(a0) * radius)).add(up.scale(Math.sin(a0) * radius));
            Vec3 p1 = center.add(left.scale(Math.cos(a1) * radius)).add(up.scale(Math.sin(a1) * radius));
            tri(center, p0, p1, k, clear, clear);
        }
    }

    /** A four-point star twinkle, bright at the centre and fading at the tips. */
    void star(Vec3 center, double size, double thickness, double angle, Rgba k) {
        Rgba clear = k.alpha(0f);
        for (int arm = 0; arm < 4; arm++) {
            double a = angle + arm * Math.PI * 0.5;
            Vec3 dir = left.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
            Vec3 side = left.scale(Math.cos(a + Math.PI * 0.5)).add(up.scale(Math.sin(a + Math.PI * 0.5)));
            Vec3 tip = center.add(dir.scale(size));
            // Each arm is two triangles, one on each side of its centre line, opaque only at the
            // centre point.
            tri(center.add(side.scale(thickness)), tip, center, clear, clear, k);
            tri(center, tip, center.subtract(side.scale(thickness)), k, clear, clear);
        }
    }

    /**
     * A camera-facing, tapered strip between two points, bright along its
     * centre line and fading to both sides.
     */
    void streak(Vec3 from, Vec3 to, double widthFrom, double widthTo, Rgba kFrom, Rgba kTo) {
        Vec3 direction = to.subtract(from);
        if (direction.lengthSqr() < 1.0E-8) {
            return;
        }
        // The side vector is perpendicular to both the strip and the view toward its midpoint, so
        // the strip's width always faces the camera. When looking straight along the strip the
        // cross product vanishes and UP is tried instead; a strip that is also vertical draws
        // nothing.
        Vec3 side = direction.cross(toCamera(from.add(to).scale(0.5)));
        if (side.lengthSqr() < 1.0E-8) {
            side = direction.cross(UP);
        }
        if (side.lengthSqr() < 1.0E-8) {
            return;
        }
        side = side.normalize();
        Rgba clearFrom = kFrom.alpha(0f);
        Rgba clearTo = kTo.alpha(0f);
        // Two quads meet on the centre line: full colour there, alpha zero at both outer edges.
        quad(from.add(side.scale(widthFrom)), from, to, to.add(side.scale(widthTo)),
                clearFrom, kFrom, kTo, clearTo);
        quad(from, from.subtract(side.scale(widthFrom)), to.subtract(side.scale(widthTo)), to,
                kFrom, clearFrom, clearTo, kTo);
    }

    /** Connect already-solved path points into a viewer-facing ribbon. */
    void ribbon(Vec3[] points, double[] widths, Rgba[] colors, int count) {
        // count must not exceed any array length; fewer than two points draw nothing.
        for (int i = 0; i + 1 < count; i++) {
            streak(points[i], points[i + 1], widths[i], widths[i + 1], colors[i], colors[i + 1]);
        }
    }

    /**
     * A spherical shell coloured {@code face} where it faces the camera and
     * blending to {@code rim} at its horizon.
     */
    void fieldSphere(Vec3 center, double radius, Rgba face, Rgba rim, int stacks, int slices, double spin) {
        // One extra row and column close the seams: column slices lands on column 0 (theta + 2pi)
        // and rows 0 and stacks collapse to the poles.
        Vec3[][] p = new Vec3[stacks + 1][slices + 1];
        Rgba[][] k = new Rgba[stacks + 1][slices + 1];
        for (int i = 0; i <= stacks; i++) {
            double phi = Math.PI * i / stacks;
            double y = Math.cos(phi);
            double r = Math.sin(phi);
            for (int j = 0; j <= slices; j++) {
                double theta = 2 * Math.PI * j / slices + spin;
                Vec3 n = new Vec3(Math.cos(theta) * r, y, Math.sin(theta) * r);
                Vec3 at = center.add(n.scale(radius));
                Vec3 view = toCamera(at);
                double len = view.length();
                // facing is |n . view|, 1 when facing the eye and 0 at the horizon. Example:
                // facing 0.5 gives rimK = 0.5^2.2, about 0.22.
                double facing = len < 1.0E-6 ? 0.0 : Math.abs(n.dot(view.scale(1.0 / len)));
                float rimK = (float) Math.pow(1.0 - facing, 2.2);
                k[i][j] = face.mix(rim, rimK);
                p[i][j] = at;
            }
        }
        for (int i = 0; i < stacks; i++) {
            for (int j = 0; j < slices; j++) {
                quad(p[i][j], p[i + 1][j], p[i + 1][j + 1], p[i][j + 1],
                        k[i][j], k[i + 1][j], k[i + 1][j + 1], k[i][j + 1]);
            }
        }
    }

    /** Stacked rings along an axis forming a cone-shaped shell, blending from {@code kStart} to {@code kEnd}. */
    void coneShell(Vec3 apex, Vec3 axis, double length, double rStart, double rEnd, int segments, int rings,
            Rgba kStart, Rgba kEnd, double spin) {
        Vec3 n = axis.normalize();
        Vec3[] b = basis(n);
        for (int ring = 0; ring < rings; ring++) {
            // rings must be positive. Colour and radius interpolate linearly from apex to far end.
            double t0 = (double) ring / rings;
            double t1 = (double) (ring + 1) / rings;
            Vec3 c0 = apex.add(n.scale(length * t0));
            Vec3 c1 = apex.add(n.scale(length * t1));
            double r0 = rStart + (rEnd - rStart) * t0;
            double r1 = rStart + (rEnd - rStart) * t1;
            Rgba k0 = kStart.mix(kEnd, (float) t0);
            Rgba k1 = kStart.mix(kEnd, (float) t1);
            for (int i = 0; i < segments; i++) {
                double a0 = 2 * Math.PI * i / segments + spin;
                double a1 = 2 * Math.PI * (i + 1) / segments + spin;
                Vec3 d0 = b[0].scale(Math.cos(a0)).add(b[1].scale(Math.sin(a0)));
                Vec3 d1 = b[0].scale(Math.cos(a1)).add(b[1].scale(Math.sin(a1)));
                quad(c0.add(d0.scale(r0)), c1.add(d0.scale(r1)),
                        c1.add(d1.scale(r1)), c0.add(d1.scale(r0)),
                        k0, k1, k1, k0);
            }
        }
    }

    /** A camera-facing vertical column of light, narrowing toward the top. */
    void beam(Vec3 base, double height, double width, Rgba bottom, Rgba top) {
        Vec3 topPoint = base.add(0, height, 0);
        // The top is drawn at 55% of the base width.
        streak(base, topPoint, width, width * 0.55, bottom, top);
    }

    /** Flat crescent strip. */
    void crescent(Vec3 center, Vec3 forward, Vec3 side, double radius, double thickness,
            double halfAngle, int segments, Rgba core, Rgba edge) {
        crescent(center, forward, side, null, 0, radius, thickness, halfAngle, segments, core, edge);
    }

    /** Crescent strip whose tips are bent along {@code normal} by {@code bow}. */
    void crescent(Vec3 center, Vec3 forward, Vec3 side, Vec3 normal, double bow,
            double radius, double thickness, double halfAngle, int segments, Rgba core, Rgba edge) {
        Vec3[] inner = new Vec3[segments + 1];
        Vec3[] mid = new Vec3[segments + 1];
        Vec3[] outer = new Vec3[segments + 1];
        float[] fade = new float[segments + 1];
        for (int i = 0; i <= segments; i++) {
            double t = (double) i / segments;
            double angle = -halfAngle + (2.0 * halfAngle * t);
            // taper is 0 at both tips and 1 at the centre. Width never drops below 15% of
            // thickness, and the bow bend is largest at the tips.
            double taper = Math.sin(Math.PI * t);
            Vec3 dir = forward.scale(Math.cos(angle)).add(side.scale(Math.sin(angle)));
            double w = thickness * (0.15 + 0.85 * taper);
            Vec3 bend = normal == null ? Vec3.ZERO : normal.scale(bow * (1.0 - taper));
            // The strip sits 65% inside the radius and 35% outside, with mid as the bright line.
            inner[i] = center.add(dir.scale(radius - (w * 0.65))).add(bend);
            mid[i] = center.add(dir.scale(radius)).add(bend);
            outer[i] = center.add(dir.scale(radius + (w * 0.35))).add(bend);
            // fade = taper^0.7 reaches zero at the tips, so the end quads are skipped as
            // transparent.
            fade[i] = (float) Math.pow(taper, 0.7);
        }
        Rgba clear = edge.alpha(0f);
        for (int i = 0; i < segments; i++) {
            Rgba c0 = core.times(fade[i]);
            Rgba c1 = core.times(fade[i + 1]);
            Rgba e0 = edge.times(fade[i]);
            Rgba e1 = edge.times(fade[i + 1]);
            quad(inner[i], mid[i], mid[i + 1], inner[i + 1], clear, c0, c1, clear);
            // The outer edge is always fully transparent; only its colour comes from edge.
            quad(mid[i], outer[i], outer[i + 1], mid[i + 1], c0, e0.alpha(0f), e1.alpha(0f), c1);
        }
    }

    /** A radial wedge built from quads, fading toward both angular ends. */
    void sector(Vec3 center, Vec3 forward, Vec3 side, double rIn, double rOut,
            double halfAngle, int segments, Rgba kIn, Rgba kOut) {
        // A wedge with no radial depth draws nothing.
        if (rOut <= rIn) {
            return;
        }
        for (int i = 0; i < segments; i++) {
            double t0 = (double) i / segments;
            double t1 = (double) (i + 1) / segments;
            double a0 = -halfAngle + (2.0 * halfAngle * t0);
            double a1 = -halfAngle + (2.0 * halfAngle * t1);
            // The sin^0.8 weights are zero at both angular ends, fading the wedge out there.
            float f0 = (float) Math.pow(Math.sin(Math.PI * t0), 0.8);
            float f1 = (float) Math.pow(Math.sin(Math.PI * t1), 0.8);
            Vec3 d0 = forward.scale(Math.cos(a0)).add(side.scale(Math.sin(a0)));
            Vec3 d1 = forward.scale(Math.cos(a1)).add(side.scale(Math.sin(a1)));
            quad(center.add(d0.scale(rIn)), center.add(d0.scale(rOut)),
                    center.add(d1.scale(rOut)), center.add(d1.scale(rIn)),
                    kIn.times(f0), kOut.times(f0), kOut.times(f1), kIn.times(f1));
        }
    }

    /**
     * A curved ribbon around an arc, extruded along {@code normal}: a solid
     * middle strip, edges fading out above and below it, and short fins
     * blending the middle into the edge colour. It thins toward both ends.
     */
    void band(Vec3 center, Vec3 forward, Vec3 side, Vec3 normal,
            double radius, double halfAngle, double height, double bow,
            int segments, Rgba middle, Rgba edge) {
        Rgba clear = edge.alpha(0f);
        for (int i = 0; i < segments; i++) {
            double t0 = (double) i / segments;
            double t1 = (double) (i + 1) / segments;
            double a0 = -halfAngle + (2.0 * halfAngle * t0);
            double a1 = -halfAngle + (2.0 * halfAngle * t1);
            float f0 = (float) Math.pow(Math.sin(Math.PI * t0), 0.7);
            float f1 = (float) Math.pow(Math.sin(Math.PI * t1), 0.7);
            Vec3 p0 = center.add(forward.scale(Math.cos(a0) * radius))
                    .add(side.scale(Math.sin(a0) * radius))
                    .add(normal.scale(bow * (1.0 - Math.sin(Math.PI * t0))));
            Vec3 p1 = center.add(forward.scale(Math.cos(a1) * radius))
                    .add(side.scale(Math.sin(a1) * radius))
                    .add(normal.scale(bow * (1.0 - Math.sin(Math.PI * t1))));
            // Height runs from 35% at the ends to 100% at the middle of the arc.
            double h0 = height * (0.35 + 0.65 * f0), h1 = height * (0.35 + 0.65 * f1);
            Vec3 up0 = normal.scale(h0), up1 = normal.scale(h1);
            // The solid strip spans +-18% of the height. Fins reach to 1.6 times that (28.8%), and
            // the edge quads fade from 18% out to the full height, overlapping the fins.
            Vec3 mid0 = normal.scale(h0 * 0.18), mid1 = normal.scale(h1 * 0.18);
            Rgba m0 = middle.times(f0), m1 = middle.times(f1);
            Rgba e0 = edge.times(f0), e1 = edge.times(f1);
            quad(p0.subtract(mid0), p0.add(mid0), p1.add(mid1), p1.subtract(mid1), m0, m0, m1, m1);
            quad(p0.add(mid0), p0.add(up0), p1.add(up1), p1.add(mid1), e0, clear, clear, e1);
            quad(p0.subtract(mid0), p0.subtract(up0), p1.subtract(up1), p1.subtract(mid1), e0, clear, clear, e1);
            quad(p0.add(mid0), p0.add(mid0.scale(1.6)), p1.add(mid1.scale(1.6)), p1.add(mid1), m0, e0, e1, m1);
            quad(p0.subtract(mid0), p0.subtract(mid0.scale(1.6)), p1.subtract(mid1.scale(1.6)), p1.subtract(mid1), m0, e0, e1, m1);
        }
    }

    /** A luminous jagged polyline drawn as nested camera-facing strips. */
    void lightning(Vec3[] points, int count, double width, Rgba core, Rgba glow) {
        for (int i = 0; i + 1 < count; i++) {
            // Width tapers linearly from 1.0 at the first point to 0.45 at the last. Example,
            // count 5: 1.0, 0.8625, 0.725, 0.5875, 0.45. Math.max keeps count 1 from dividing by
            // zero.
            double taper0 = 1.0 - (0.55 * i / Math.max(1, count - 1));
            double taper1 = 1.0 - (0.55 * (i + 1) / Math.max(1, count - 1));
            // The wide glow is emitted before the core so the core is drawn over it.
            streak(points[i], points[i + 1], width * 3.4 * taper0, width * 3.4 * taper1, glow, glow);
            streak(points[i], points[i + 1], width * taper0, width * taper1, core, core);
        }
    }

    /** A jagged path between two points with a slowly wandering lateral drift. */
    static Vec3[] jaggedPath(Vec3 from, Vec3 to, int segments, double jitter, RandomSource random) {
        Vec3 axis = to.subtract(from);
        Vec3 forward = axis.lengthSqr() < 1.0E-8 ? new Vec3(1, 0, 0) : axis.normalize();
        Vec3[] b = basis(forward);
        Vec3[] points = new Vec3[segments + 1];
        points[0] = from;
        double driftU = 0, driftW = 0;
        // The endpoints stay fixed. Each drift keeps 45% of its previous value and adds a uniform
        // value in [-1, 1), giving a damped random walk. calm = sin(pi t) pins the offset to zero
        // at both ends.
        for (int i = 1; i < segments; i++) {
            double t = (double) i / segments;
            double calm = Math.sin(Math.PI * t);
            driftU = driftU * 0.45 + (random.nextDouble() - 0.5) * 2.0;
            driftW = driftW * 0.45 + (random.nextDouble() - 0.5) * 2.0;
            points[i] = from.add(axis.scale(t))
                    .add(b[0].scale(driftU * jitter * calm))
                    .add(b[1].scale(driftW * jitter * calm));
        }
        points[segments] = to;
        return points;
    }

    /** A jagged lightning segment between two points, with optional forks. */
    void bolt(Vec3 from, Vec3 to, double width, int segments, double jitter, RandomSource random,
              Rgba core, Rgba glow, int forks) {
        // The random calls run in a fixed order, so reordering them changes the bolt drawn for the
        // same seed.
        Vec3 previous = from;
        Vec3 direction = to.subtract(from);
        for (int i = 1; i <= segments; i++) {
            double t = (double) i / segments;
            Vec3 next = from.add(direction.scale(t));
            // Only inner points are jittered, so the bolt always ends exactly at to. Vertical
            // jitter is 30% of horizontal.
            if (i < segments) {
                next = next.add((random.nextDouble() - 0.5) * jitter,
                        (random.nextDouble() - 0.5) * jitter * 0.3,
                        (random.nextDouble() - 0.5) * jitter);
            }
            streak(previous, next, width * 3.2, width * 3.2, glow, glow);
            streak(previous, next, width, width, core, core);
            // A fork starts with a 1-in-4 chance, never from the last two points. Each fork passes
            // forks - 1, so recursion ends after at most the given depth.
            if (forks > 0 && i < segments - 1 && random.nextInt(4) == 0) {
                // Forks always head downward (negative y) and spread three times the lateral
                // jitter.
                Vec3 forkEnd = next.add((random.nextDouble() - 0.5) * jitter * 3,
                        -random.nextDouble() * jitter * 2.5,
                        (random.nextDouble() - 0.5) * jitter * 3);
                bolt(next, forkEnd, width * 0.5, 3, jitter * 0.6, random, core.times(0.7f), glow.times(0.6f), forks - 1);
            }
            previous = next;
        }
    }
}
