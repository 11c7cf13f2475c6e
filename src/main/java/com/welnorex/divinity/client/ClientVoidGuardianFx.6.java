package com.welnorex.divinity.client;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Vector3f;

@EventBusSubscriber(value = Dist.CLIENT, modid = "divinity")
public final class ClientVoidGuardianFx {
    // Bright core of the flares: pure light.
    private static final Rgba WHITE = new Rgba(1.0F, 1.0F, 1.0F, 1.0F);
    private static final Rgba EDGE = new Rgba(0.95F, 0.9F, 1.0F, 1.0F);
    private static final Rgba PALE = new Rgba(0.8F, 0.7F, 1.0F, 1.0F);
    private static final Rgba VIOLET = new Rgba(0.55F, 0.28F, 1.0F, 1.0F);
    private static final RandomSource RANDOM = RandomSource.create();
    private static final Rgba GOLD = new Rgba(1.0F, 0.8F, 0.42F, 1.0F);
    private static final DustParticleOptions GOLD_DUST = new DustParticleOptions(new Vector3f(1.0F, 0.78F, 0.38F), 0.6F);

    private static final class TetherSnap implements Effect {
        private final int bossId;
        private final Vec3 chest;
        private final Vec3 heart;
        private final Vec3 cut;
        // Horizontal and across the tether: the loose ends whip sideways.
        private final Vec3 side;
        private final Vec3[] sparks = new Vec3[18];
        private int age;
        private static final int LIFE = 26;

        private TetherSnap(ClientLevel level, int bossId, Vec3 chest, Vec3 heart) {
            this.bossId = bossId;
            this.chest = chest;
            this.heart = heart;
            // The cut sits 45% of the way from the chest to the heart.
            this.cut = chest.lerp(heart, 0.45);
            Vec3 s = heart.subtract(chest).cross(Geo.UP);
            // When the tether is vertical its cross product with UP is near zero, so a fixed X
            // axis replaces it rather than normalising a near-zero vector.
            this.side = s.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : s.normalize();
            for (int i = 0; i < sparks.length; i++) {
                // Spark speeds are uniform between 0.25 and 0.6 blocks per tick.
                sparks[i] = randomDirection().scale(0.25 + RANDOM.nextDouble() * 0.35);
            }

            // The sever: where the cable is cut.
            add(new Flare(cut, 3.2, 12, EDGE));
            add(new Shatter(cut, heart.subtract(chest).normalize(), 14));
            add(new ShockShell(cut, 3.0, 0.4, 10, PALE));
            // At the chest end.
            add(new Flare(chest, 2.4, 10, VIOLET));
            add(new ShockShell(chest, 3.5, 0.5, 12, VIOLET));
            // At the heart end.
            add(new Flare(heart, 3.0, 14, EDGE));
            add(new ShockShell(heart, 6.0, 0.6, 14, EDGE));

            for (int i = 0; i < 30; i++) {
                Vec3 d = randomDirection();
                Vec3 v = d.scale(0.35);
                // Cycles through three particle types, ten of each.
                particle(level, i % 3 == 0 ? GOLD_DUST : i % 3 == 1 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL,
                        cut.x, cut.y, cut.z, v.x, v.y, v.z);
                // Every other pass adds an end-rod particle on a 2-block shell around the heart,
                // moving outward; 15 in all.
                if (i % 2 == 0) {
                    particle(level, ParticleTypes.END_ROD, heart.x + d.x * 2.0, heart.y + d.y * 2.0, heart.z + d.z * 2.0,
                            d.x * 0.2, d.y * 0.2, d.z * 0.2);
                }
            }

            addShake(near(cut, 30.0) * 0.5f);
            farBoom(cut, SoundEvents.CHAIN_BREAK, 5.0f, 0.5f);
        }

        private Vec3 heartNow(float partialTick) {
            // Only the heart half follows the boss while it moves. When the lookup yields null, it
            // falls back to the position captured at construction, so the chest end and the cut
            // point always stay where they were.
            Vec3 now = heartOf(Minecraft.getInstance().level, bossId, partialTick);
            return now != null ? now : heart;
        }

        @Override
        public boolean tick(ClientLevel level) {
            // Returning true ends the effect, here after 26 ticks.
            return ++age >= LIFE;
        }

        // One half of the severed tether: its loose end retracts from the cut towards the
        // root, whipping sideways as it goes; the root end stays fixed.
        private List<Vec3> half(Vec3 root, float back, float t) {
            // The loose end reaches the root after `back` ticks: 10 for the chest half and 7 for
            // the heart half. The clamp stops the end from overshooting the root once t passes
            // `back`.
            float f = easeOut(Mth.clamp(t / back, 0.0f, 1.0f));
            Vec3 end = cut.lerp(root, f);
            List<Vec3> points = new ArrayList<>();
            for (int i = 0; i <= 10; i++) {
                double s = i / 10.0;
                // The whip is zero at the root (s = 0) and largest at the loose end, at most 1.4
                // blocks sideways plus a 0.4-fraction drop. It is scaled by (1 − f), so it dies
                // away once the end has fully retracted.
                double whip = Math.sin(t * 1.3 + s * 6.0) * (1.0 - f) * 1.4 * s;
                points.add(root.lerp(end, s).add(side.scale(whip)).add(0.0, -whip * 0.4, 0.0));
            }
            return points;
        }

        private float fade(float t) {
            // The fade falls linearly from 1 at spawn to 0 at LIFE.
            return Math.max(0.0f, 1.0f - t / LIFE);
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            float t = age + partialTick;
            float k = fade(t);
            if (k <= 0.0f) {
                return;
            }
            // The void band narrows with the fade, while the glow band keeps its 0.3 width and
            // fades only in alpha.
            drawBandVoid(g, half(chest, 10.0f, t), 0.3 * k, 1.0f);
            // The heart half retracts faster than the chest half, in 7 ticks against 10.
            drawBandVoid(g, half(heartNow(partialTick), 7.0f, t), 0.3 * k, 1.0f);
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float t = age + partialTick;
            float k = fade(t);
            if (k <= 0.0f) {
                return;
            }
            drawBandLight(g, half(chest, 10.0f, t), 0.3, k);
            drawBandLight(g, half(heartNow(partialTick), 7.0f, t), 0.3, k);
            for (Vec3 v : sparks) {
                // Displacement along each spark's velocity is 2·(t − t²/52), whose growth stops at
                // t = 26, the tether's LIFE, so sparks decelerate and come to rest as it vanishes.
                // With a speed of 0.4 a spark is 5.2 blocks out at t = 6.5 and 10.4 blocks out at
                // t = 26.
                Vec3 p = cut.add(v.scale(t * (1.0 - t / 52.0) * 2.0));
                g.flare(p, 0.3, GOLD.alpha(0.7f * k));
                g.flare(p, 0.1, WHITE.alpha(0.7f * k));
            }
        }
    }

    private record Rgba(float r, float g, float b, float a) {
        Rgba alpha(float k) {
            // This multiplies the existing alpha rather than replacing it, clamped to [0, 1].
            // `alpha(0)` keeps the RGB, so fades to "clear" change only opacity.
            return new Rgba(r, g, b, Mth.clamp(a * k, 0.0f, 1.0f));
        }
    }

    // Emits camera-relative geometry; coloured triangles are drawn double-sided, each
    // vertex with its own colour so shapes can fade from a bright core to nothing.
    private static final class Geo {
        static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

        private final VertexConsumer consumer;
        final Vec3 camera;
        private final Vec3 left;
        private final Vec3 up;

        VertexConsumer consumer() {
            return consumer;
        }
        private Geo(VertexConsumer consumer, Vec3 camera, Vec3 left, Vec3 up) {
            this.consumer = consumer;
            this.camera = camera;
            this.left = left;
            this.up = up;
        }

        private void vertex(Vec3 p, Rgba k) {
            // Subtracting the camera in double precision before the float cast keeps vertices
            // precise far from the world origin.
            consumer.addVertex((float) (p.x - camera.x), (float) (p.y - camera.y), (float) (p.z - camera.z))
                    .setColor(k.r, k.g, k.b, k.a);
        }

        /**
         * Position only, with no colour, for the uncoloured void geometry.
         */
        private void point(Vec3 p) {
            consumer.addVertex((float) (p.x - camera.x), (float) (p.y - camera.y), (float) (p.z - camera.z));
        }

        void tri(Vec3 a, Vec3 b, Vec3 c, Rgba ka, Rgba kb, Rgba kc) {
            // Each triangle is emitted twice with opposite winding, so it shows from both sides
            // whatever the face culling. That costs six vertices per triangle.
            vertex(a, ka);
            vertex(b, kb);
            vertex(c, kc);
            vertex(a, ka);
            vertex(c, kc);
            vertex(b, kb);
        }

        void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, Rgba ka, Rgba kb, Rgba kc, Rgba kd) {
            // The corners must go around the perimeter in order, because the quad is split along
            // the diagonal a–c.
            tri(a, b, c, ka, kb, kc);
            tri(a, c, d, ka, kc, kd);
        }

        static Vec3[] basis(Vec3 normal) {
            Vec3 n = normal.normalize();
            // Near a vertical normal (|y| ≥ 0.99) the cross with UP degenerates, so the X axis is
            // used instead. The result is two unit vectors spanning the plane. The normal must not
            // be zero.
            Vec3 u = Math.abs(n.y) < 0.99 ? n.cross(UP).normalize() : n.cross(new Vec3(1.0, 0.0, 0.0)).normalize();
            Vec3 w = n.cross(u).normalize();
            return new Vec3[] {u, w};
        }

        private Vec3 toCamera(Vec3 p) {
            return camera.subtract(p);
        }

        // Flat ring on an arbitrary plane, blending from kIn at the inner radius to kOut at
        // the outer one.
        void ring(Vec3 center, Vec3 normal, double rIn, double rOut, int segments, Rgba kIn, Rgba kOut) {
            Vec3[] b = basis(normal);
            ringIn(center, b[0], b[1], rIn, rOut, segments, kIn, kOut);
        }

        private void ringIn(Vec3 center, Vec3 u, Vec3 w, double rIn, double rOut, int segments, Rgba kIn, Rgba kOut) {
            for (int i = 0; i < segments; i++) {
                // `segments` must be positive; the ring closes at 2π.
                double a0 = Math.PI * 2.0 * i / segments;
                double a1 = Math.PI * 2.0 * (i + 1) / segments;
                Vec3 d0 = u.scale(Math.cos(a0)).add(w.scale(Math.sin(a0)));
                Vec3 d1 = u.scale(Math.cos(a1)).add(w.scale(Math.sin(a1)));
                quad(center.add(d0.scale(rIn)), center.add(d0.scale(rOut)),
                        center.add(d1.scale(rOut)), center.add(d1.scale(rIn)),
                        kIn, kOut, kOut, kIn);
            }
        }

        // Ring on an arbitrary plane, brightest at its radius and fading out on both sides.
        void softRing(Vec3 center, Vec3 normal, double radius, double width, Rgba k, int segments) {
            Rgba clear = k.alpha(0.0f);
            // The inner radius is clamped at 0, so a width larger than the radius fills the
            // centre.
            ring(center, normal, Math.max(0.0, radius - width), radius, segments, clear, k);
            ring(center, normal, radius, radius + width, segments, k, clear);
        }

        // Circle lying flat on the screen, so it is the same wherever it is looked from.
        void billboardRing(Vec3 center, double radius, double width, Rgba k, int segments) {
            Rgba clear = k.alpha(0.0f);
            // The camera's left and up axes make the ring always face the viewer.
            ringIn(center, Geo.this.left, Geo.this.up, Math.max(0.0, radius - width), radius, segments, clear, k);
            ringIn(center, Geo.this.left, Geo.this.up, radius, radius + width, segments, k, clear);
        }

        // The screen-aligned flare: a bright spot always facing the camera.
        void flare(Vec3 center, double radius, Rgba k) {
            int segments = 16;
            Rgba clear = k.alpha(0.0f);
            for (int i = 0; i < segments; i++) {
                double a0 = Math.PI * 2.0 * i / segments;
                double a1 = Math.PI * 2.0 * (i + 1) / segments;
                Vec3 rimA = center.add(Geo.this.left.scale(Math.cos(a0) * radius))
                        .add(Geo.this.up.scale(Math.sin(a0) * radius));
                Vec3 rimB = center.add(Geo.this.left.scale(Math.cos(a1) * radius))
                        .add(Geo.this.up.scale(Math.sin(a1) * radius));
                // A fan of 16 triangles, opaque at the centre and clear at the rim.
                tri(center, rimA, rimB, k, clear, clear);
            }
        }

        // Streak from one point to another, with a width and a colour at each end.
        void streak(Vec3 from, Vec3 to, double widthFrom, double widthTo, Rgba kFrom, Rgba kTo) {
            Vec3 direction = to.subtract(from);
            if (direction.lengthSqr() < 1.0E-8) {
                return;
            }
            // Perpendicular to both the streak and the view line, so the flat strip faces the
            // camera. If the view runs along the streak, UP is tried. If the streak is also
            // vertical, nothing is drawn.
            Vec3 side = direction.cross(toCamera(from.add(to).scale(0.5)));
            if (side.lengthSqr() < 1.0E-8) {
                side = direction.cross(UP);
            }
            if (side.lengthSqr() < 1.0E-8) {
                return;
            }
            side = side.normalize();
            strip(from, to, side, side, widthFrom, widthTo, kFrom, kTo);
        }

        private void strip(Vec3 from, Vec3 to, Vec3 sideFrom, Vec3 sideTo, double widthFrom, double widthTo, Rgba kFrom, Rgba kTo) {
            Rgba clearFrom = kFrom.alpha(0.0f);
            Rgba clearTo = kTo.alpha(0.0f);
            // Two quads, each running from the centre line at full colour to an edge at zero
            // alpha, so the band fades across its width. `widthFrom` and `widthTo` are
            // half-widths.
            quad(from.add(sideFrom.scale(widthFrom)), from, to, to.add(sideTo.scale(widthTo)),
                    clearFrom, kFrom, kTo, clearTo);
            quad(from, from.subtract(sideFrom.scale(widthFrom)), to.subtract(sideTo.scale(widthTo)), to,
                    kFrom, clearFrom, clearTo, kTo);
        }

        // Flat bar of uniform colour, lying across the given normal.
        void flatBar(Vec3 from, Vec3 to, Vec3 normal, double width, Rgba k) {
            Vec3 side = to.subtract(from).cross(normal);
            if (side.lengthSqr() < 1.0E-8) {
                return;
            }
            side = side.normalize().scale(width);
            quad(from.add(side), from.subtract(side), to.subtract(side), to.add(side), k, k, k, k);
        }

        // Ribbon through a chain of points, turned to the camera, optionally narrowing and
        // fading out towards the first point.
        void ribbon(List<Vec3> points, double width, Rgba color, boolean fadeTail) {
            int n = points.size();
            if (n < 2) {
                return;
            }
            Vec3[] sides = new Vec3[n];
            for (int i = 0; i < n; i++) {
                // A central difference gives the tangent, one-sided at the first and last point.
                Vec3 tangent = points.get(Math.min(n - 1, i + 1)).subtract(points.get(Math.max(0, i - 1)));
                Vec3 side = tangent.cross(toCamera(points.get(i)));
                // UP stands in when the side vector degenerates, for example when looking straight
                // along the tangent.
                sides[i] = side.lengthSqr() < 1.0E-8 ? UP : side.normalize();
            }
            for (int i = 0; i < n - 1; i++) {
                // With `fadeTail`, width and alpha both scale linearly, from 0 at the first point
                // to 1 at the last. With four points they are 0, ⅓, ⅔, 1.
                float k0 = fadeTail ? (float) i / (n - 1) : 1.0f;
                float k1 = fadeTail ? (float) (i + 1) / (n - 1) : 1.0f;
                strip(points.get(i), points.get(i + 1), sides[i], sides[i + 1], width * k0, width * k1,
                        color.alpha(k0), color.alpha(k1));
            }
        }

        private Vec3[] sides(List<Vec3> points) {
            int n = points.size();
            Vec3[] sides = new Vec3[n];
            for (int i = 0; i < n; i++) {
                Vec3 tangent = points.get(Math.min(n - 1, i + 1)).subtract(points.get(Math.max(0, i - 1)));
                Vec3 side = tangent.cross(toCamera(points.get(i)));
                sides[i] = side.lengthSqr() < 1.0E-8 ? UP : side.normalize();
            }
            return sides;
        }

        // Glowing rims along both sides of a band: a bright edge at the band's border and a
        // halo fading out beyond it.
        void rims(List<Vec3> points, double[] widths, double halo, float[] fades, Rgba edge, Rgba glow) {
            int n = points.size();
            if (n < 2) {
                return;
            }
            Vec3[] sides = sides(points);
            for (int i = 0; i < n - 1; i++) {
                Vec3 a = points.get(i);
                Vec3 b = points.get(i + 1);
                Rgba ea = edge.alpha(fades[i]);
                Rgba eb = edge.alpha(fades[i + 1]);
                Rgba ga = glow.alpha(fades[i]);
                Rgba gb = glow.alpha(fades[i + 1]);
                // Draws the rim once on each side of the band.
                for (int sign = -1; sign <= 1; sign += 2) {
                    Vec3 sa = sides[i].scale(sign);
                    Vec3 sb = sides[i + 1].scale(sign);
                    double wa = widths[i];
                    double wb = widths[i + 1];
                    // Bright edge, fading in from half the width up to the band's border.
                    quad(a.add(sa.scale(wa * 0.5)), a.add(sa.scale(wa)),
                            b.add(sb.scale(wb)), b.add(sb.scale(wb * 0.5)),
                            ea.alpha(0.0f), ea, eb, eb.alpha(0.0f));
                    // Outer face: coloured on the band's side, transparent at its own far edge.
                    quad(a.add(sa.scale(wa)), a.add(sa.scale(wa + halo)),
                            b.add(sb.scale(wb + halo)), b.add(sb.scale(wb)),
                            ga, ga.alpha(0.0f), gb.alpha(0.0f), gb);
                }
            }
        }

        // Uncoloured band of varying width, drawn from both sides; segments whose ends are
        // both near zero width are skipped.
        void voidBand(List<Vec3> points, double[] widths) {
            int n = points.size();
            if (n < 2) {
                return;
            }
            Vec3[] sides = sides(points);
            for (int i = 0; i < n - 1; i++) {
                // Segments thinner than 0.005 at both ends are skipped, since they would be
                // invisible slivers.
                if (widths[i] <= 0.005 && widths[i + 1] <= 0.005) {
                    continue;
                }
                Vec3 a = points.get(i);
                Vec3 b = points.get(i + 1);
                voidQuad(a.add(sides[i].scale(widths[i])), a.subtract(sides[i].scale(widths[i])),
                        b.subtract(sides[i + 1].scale(widths[i + 1])), b.add(sides[i + 1].scale(widths[i + 1])));
            }
        }

        // Uncoloured quad emitted in both windings, so it shows from either side.
        void voidQuad(Vec3 a, Vec3 b, Vec3 c, Vec3 d) {
            // Eight position-only vertices: the quad, then the same four in reverse order, so it
            // is visible from either side.
            point(a);
            point(b);
            point(c);
            point(d);
            point(d);
            point(c);
            point(b);
            point(a);
        }

        // Screen-aligned disc of uncoloured geometry.
        void voidOrb(Vec3 center, double radius) {
            if (radius <= 0.01) {
                return;
            }
            int segments = 18;
            for (int i = 0; i < segments; i++) {
                double a0 = Math.PI * 2.0 * i / segments;
                double a1 = Math.PI * 2.0 * (i + 1) / segments;
                Vec3 rimA = center.add(left.scale(Math.cos(a0) * radius)).add(up.scale(Math.sin(a0) * radius));
                Vec3 rimB = center.add(left.scale(Math.cos(a1) * radius)).add(up.scale(Math.sin(a1) * radius));
                // The repeated rimB makes the quad collapse into the triangle centre, rimA, rimB,
                // giving a fan of 18 slices.
                voidQuad(center, rimA, rimB, rimB);
            }
        }

        // Uncoloured latitude-longitude sphere, solid from any direction.
        void voidSphere(Vec3 center, double radius, int slices, int stacks) {
            if (radius <= 0.01) {
                return;
            }
            for (int i = 0; i < stacks; i++) {
                // Latitude runs from −π/2 to π/2. Quads touching the poles collapse into
                // triangles.
                double t0 = Math.PI * i / stacks - Math.PI / 2.0;
                double t1 = Math.PI * (i + 1) / stacks - Math.PI / 2.0;
                for (int j = 0; j < slices; j++) {
                    double a0 = Math.PI * 2.0 * j / slices;
                    double a1 = Math.PI * 2.0 * (j + 1) / slices;
                    voidQuad(sphere(center, radius, t0, a0), sphere(center, radius, t0, a1),
                            sphere(center, radius, t1, a1), sphere(center, radius, t1, a0));
                }
            }
        }

        private static Vec3 sphere(Vec3 c, double r, double lat, double lon) {
            return new Vec3(c.x + r * Math.cos(lat) * Math.cos(lon), c.y + r * Math.sin(lat),
                    c.z + r * Math.cos(lat) * Math.sin(lon));
        }

        // Void streak: one void quad between two points.
        void voidStreak(Vec3 from, Vec3 to, double widthFrom, double widthTo) {
            Vec3 direction = to.subtract(from);
            if (direction.lengthSqr() < 1.0E-8) {
                return;
            }
            Vec3 side = direction.cross(toCamera(from.add(to).scale(0.5)));
            // Unlike `streak`, there is no UP fallback here: a void streak seen exactly end-on
            // draws nothing.
            if (side.lengthSqr() < 1.0E-8) {
                return;
            }
            side = side.normalize();
            voidQuad(from.add(side.scale(widthFrom)), from.subtract(side.scale(widthFrom)),
                    to.subtract(side.scale(widthTo)), to.add(side.scale(widthTo)));
        }

        // Flat void disc on an arbitrary plane.
        void voidDisc(Vec3 center, Vec3 normal, double radius, int segments) {
            if (radius <= 0.01) {
                return;
            }
            Vec3[] b = basis(normal);
            for (int i = 0; i < segments; i++) {
                double a0 = Math.PI * 2.0 * i / segments;
                double a1 = Math.PI * 2.0 * (i + 1) / segments;
                Vec3 rimA = center.add(b[0].scale(Math.cos(a0) * radius)).add(b[1].scale(Math.sin(a0) * radius));
                Vec3 rimB = center.add(b[0].scale(Math.cos(a1) * radius)).add(b[1].scale(Math.sin(a1) * radius));
                voidQuad(center, rimA, rimB, rimB);
            }
        }

        // Void ribbon widening from nothing at the first point to the full width at the last.
        void voidRibbon(List<Vec3> points, double width) {
            int n = points.size();
            for (int i = 0; i < n - 1; i++) {
                // The half-width grows linearly, from 0 at the first point to `width` at the last.
                // Fewer than two points draw nothing.
                double k0 = width * i / (n - 1);
                double k1 = width * (i + 1) / (n - 1);
                voidStreak(points.get(i), points.get(i + 1), k0, k1);
            }
        }
    }

    private interface Effect {
        boolean tick(ClientLevel level);

        default void renderVoid(Geo g, float partialTick) {}

        default void renderGlow(Geo g, float partialTick) {}

        default void onRemoved() {}
    }

    // Plays a sound once its delay in ticks has run out.
    private static final class DelayedSound implements Effect {
        private final Vec3 at;
        private final SoundEvent sound;
        private final float volume;
        private final float pitch;
        private int delay;

        private DelayedSound(Vec3 at, SoundEvent sound, float volume, float pitch, int delay) {
            this.at = at;
            this.sound = sound;
            this.volume = volume;
            this.pitch = pitch;
            this.delay = delay;
        }

        @Override
        public boolean tick(ClientLevel level) {
            // The delay is decremented before the test, so a delay of N plays on the Nth tick, and
            // 0 or 1 plays on the first tick.
            if (--delay > 0) {
                return false;
            }
            sound(level, at, sound, volume, pitch);
            return true;
        }
    }

    // Short flash that grows slightly while fading out.
    private static final class Flare implements Effect {
        private final Vec3 at;
        private final double radius;
        private final int life;
        private final Rgba color;
        private int age;

        private Flare(Vec3 at, double radius, int life, Rgba color) {
            this.at = at;
            this.radius = radius;
            this.life = life;
            this.color = color;
        }

        @Override
        public boolean tick(ClientLevel level) {
            return ++age >= life;
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float f = Mth.clamp((age + partialTick) / life, 0.0f, 1.0f);
            // The fade is quadratic, so at half life the alpha is 0.25. Meanwhile the outer radius
            // grows from 0.7 to 1.2 times `radius`.
            float a = (1.0f - f) * (1.0f - f);
            g.flare(at, radius * (0.7 + 0.5 * f), color.alpha(0.8f * a));
            g.flare(at, radius * 0.3, WHITE.alpha(a));
        }
    }

    // Screen-facing ring expanding outward while it thins and fades.
    private static final class ShockShell implements Effect {
        private final Vec3 at;
        private final double radius;
        private final double width;
        private final int life;
        private final Rgba color;
        private int age;

        private ShockShell(Vec3 at, double radius, double width, int life, Rgba color) {
            this.at = at;
            this.radius = radius;
            this.width = width;
            this.life = life;
            this.color = color;
        }

        @Override
        public boolean tick(ClientLevel level) {
            return ++age >= life;
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float f = Mth.clamp((age + partialTick) / life, 0.0f, 1.0f);
            // The width shrinks to half by the end of life, while alpha falls linearly from 0.9 to
            // 0.
            g.billboardRing(at, radius * easeOut(f), width * (1.0f - 0.5f * f),
                    color.alpha((1.0f - f) * 0.9f), 40);
        }
    }
}
