package com.welnorex.divinity.client;
import com.welnorex.divinity.entity.VoidGuardianEntity;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Client-side visual effects of the Void Guardian.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientVoidGuardianFx {
    private static final RandomSource RANDOM = RandomSource.create();

    // -----------------------------------------------------------------------------------------
    // Colours
    // -----------------------------------------------------------------------------------------

    private static final Rgba WHITE = new Rgba(1.0f, 1.0f, 1.0f, 1.0f);
    private static final Rgba EDGE = new Rgba(0.95f, 0.90f, 1.0f, 1.0f);
    private static final Rgba PALE = new Rgba(0.80f, 0.70f, 1.0f, 1.0f);
    private static final Rgba VIOLET = new Rgba(0.55f, 0.28f, 1.0f, 1.0f);

    private record Rgba(float r, float g, float b, float a) {
        Rgba alpha(float k) {
            // This scales the colour's own alpha instead of replacing it. Factors above 1, such as
            // the Sanctuary's 1.4 flare, are clipped at full opacity.
            return new Rgba(r, g, b, Mth.clamp(a * k, 0f, 1f));
        }
    }

    /** A running effect; {@link #tick} returns true once it is finished. */
    private interface Effect {
        boolean tick(ClientLevel level);

        default void renderVoid(Geo g, float partialTick) {}

        default void renderGlow(Geo g, float partialTick) {}

        default void onRemoved() {}
    }

    // -----------------------------------------------------------------------------------------
    // A fading burst of light
    // -----------------------------------------------------------------------------------------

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
            // The age is pre-incremented, so a life of 12 finishes on the twelfth call. Renderers
            // divide by life, so it must be above zero.
            return ++age >= life;
        }

        @Override
        public void renderGlow(Geo g, float pt) {
            // With life 12 and pt 0.5 at age 5, k is about 0.46. The fade is quadratic, so at k
            // 0.5 the flare is at quarter strength. The coloured halo grows from 0.7 to 1.2 times
            // the radius while the white core stays at 0.3.
            float k = Mth.clamp((age + pt) / life, 0f, 1f);
            float fade = (1f - k) * (1f - k);
            g.flare(at, radius * (0.7 + 0.5 * k), color.alpha(0.8f * fade));
            g.flare(at, radius * 0.3, WHITE.alpha(fade));
        }
    }

    // -----------------------------------------------------------------------------------------
    // An expanding ring of light facing the camera
    // -----------------------------------------------------------------------------------------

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
        public void renderGlow(Geo g, float pt) {
            float k = Mth.clamp((age + pt) / life, 0f, 1f);
            g.billboardRing(at, radius * easeOut(k), width * (1f - 0.5f * k), color.alpha((1f - k) * 0.9f), 40);
        }
    }

    // -----------------------------------------------------------------------------------------
    // A constellation drawn on the floor, then ignited
    // -----------------------------------------------------------------------------------------

    private static final class ConstellationFx implements Effect {
        private final Vec3 center;
        private final Vec3[] stars;
        private final int ignite;
        private int age;

        private ConstellationFx(ClientLevel level, Vec3 center, int count, int variant) {
            this.center = center;
            this.stars = VoidGuardianEntity.constellationStars(center, count, variant);
            this.ignite = VoidGuardianEntity.constellationIgniteTick(count);
        }

        /** How far edge {@code e} has been drawn at time {@code t}, 0–1. */
        private float edgeProgress(int e, float t) {
            // Edge e begins at t = 8 + 4e and takes 4 ticks to draw.
            float start = 8 + (e * 4);
            // Edge 0 draws over ticks 8–12 and edge 2 over 16–20. The last edge ends at 8 + 4 ×
            // star count, which is the same span fill() uses.
            return Mth.clamp((t - start) / 4f, 0f, 1f);
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;

            // One star lights per tick.
            if (age <= stars.length) {
                // The age was just incremented, so star i lights on tick i + 1. renderGlow shows
                // it from the same moment (t ≥ i + 1).
                Vec3 s = stars[age - 1];
                particle(level, ParticleTypes.END_ROD, s.x, s.y + 0.3, s.z, 0, 0.05, 0);
                sound(level, s, SoundEvents.AMETHYST_BLOCK_CHIME, 1.0f, 1.0f + age * 0.08f);
            }

            // A spark races along each forming edge as it draws.
            for (int e = 0; e < stars.length; e++) {
                float p = edgeProgress(e, age);
                // Strict bounds keep the spark only on an edge that is still being drawn, not on
                // one that is waiting or finished.
                if (p > 0f && p < 1f) {
                    Vec3 a = stars[e];
                    // The modulo joins the last star back to the first, which closes the outline.
                    Vec3 b = stars[(e + 1) % stars.length];
                    Vec3 at = a.add(b.subtract(a).scale(p));
                    bulk(level, ParticleTypes.END_ROD, at.x, at.y + 0.2, at.z, 0, 0.02, 0);
                }
            }

            // Ignition.
            if (age == ignite) {
                for (Vec3 s : stars) {
                    particle(level, ParticleTypes.FLASH, s.x, s.y + 0.5, s.z, 0, 0, 0);
                }
                // Light blown up off the floor.
                for (int i = 0; i < 60; i++) {
                    Vec3 d = randomDirection();
                    double r = RANDOM.nextDouble() * 4.0;
                    particle(level, ParticleTypes.END_ROD, center.x + d.x * r, center.y + 0.2,
                            center.z + d.z * r, 0, 0.25 + RANDOM.nextDouble() * 0.3, 0);
                }
                addShake(near(center, 20) * 0.5f);
            }

            // This ends 14 ticks after ignition, which is exactly when the `done` fade in
            // renderGlow reaches zero.
            return age >= ignite + 14;
        }

        /** How far the void has spread across the sigil, 0–1. */
        private float fill(float t) {
            // With 5 stars the void is empty at t 8 and full at t 28, in step with the edges.
            // After ignition it drains linearly to nothing over 8 ticks.
            float formed = Mth.clamp((t - 8f) / (stars.length * 4), 0f, 1f);
            // And it clears again shortly after the ignition.
            if (t > ignite) {
                formed *= Math.max(0f, 1f - ((t - ignite) / 8f));
            }
            return formed;
        }

        @Override
        public void renderVoid(Geo g, float pt) {
            float t = age + pt;
            float f = fill(t) * 0.92f;
            // Nothing is drawn once the void is nearly gone, including before tick 8 and after the
            // drain.
            if (f <= 0.01f) {
                return;
            }
            // The void spreads across the floor from the centre, one triangle per edge.
            Vec3 c = center.add(0, 0.03, 0);
            for (int i = 0; i < stars.length; i++) {
                Vec3 a = c.add(stars[i].subtract(center).scale(f));
                Vec3 b = c.add(stars[(i + 1) % stars.length].subtract(center).scale(f));
                // Repeating b turns the quad into the triangle centre–a–b.
                g.voidQuad(c, a, b, b);
            }
        }

        @Override
        public void renderGlow(Geo g, float pt) {
            float t = age + pt;
            float done = t > ignite ? Math.max(0f, 1f - ((t - ignite) / 14f)) : 1f;

            // Each lit star: a small bright core with a coloured aura.
            for (int i = 0; i < stars.length; i++) {
                if (t < i + 1) {
                    continue;
                }
                Vec3 s = stars[i].add(0, 0.15, 0);

                // Dim the star when the camera stands right over it.
                double dx = s.x - g.camera.x, dz = s.z - g.camera.z;
                double groundDist = Math.sqrt(dx * dx + dz * dz);
                // This is 0 within 1.5 blocks of the camera and 1 from 4.5 blocks out; at 3 blocks
                // it is 0.5. The core keeps at least 40% brightness, but the cross glare vanishes
                // entirely.
                float near = Mth.clamp((float) ((groundDist - 1.5) / 3.0), 0f, 1f);
                // The twinkle swings between 0.5 and 1.0. Offsetting the phase by the index keeps
                // the stars out of step.
                float tw = 0.75f + 0.25f * Mth.sin(t * 0.7f + i);
                g.flare(s, 0.7, WHITE.alpha(0.95f * tw * done * (0.4f + 0.6f * near)));
                g.flare(s, 1.6, VIOLET.alpha(0.4f * done));

                // A cross-shaped glare through the star.
                g.streak(s.add(-0.9, 0, 0), s.add(0.9, 0, 0), 0.06, 0.06,
                        WHITE.alpha(0f), WHITE.alpha(0.8f * done * near));
                g.streak(s.add(0, -0.9, 0), s.add(0, 0.9, 0), 0.06, 0.06,
                        WHITE.alpha(0f), WHITE.alpha(0.8f * done * near));

                // A column of light over each star, growing with the void and shooting up on ignition.
                float rise = t > ignite ? Math.min(1f, (t - ignite) / 4f) : 0f;
                // The column is 1 block at rest and 3 when the void is full. Four ticks after
                // ignition the rise adds 7 while the fill has half drained, which gives 9.
                double column = 1.0 + (2.0 * fill(t)) + (7.0 * rise);
                g.streak(s, s.add(0, column, 0), 0.25, 0.02,
                        PALE.alpha(0.5f * done * near), PALE.alpha(0f));
            }

            // The brilliant seams and their violet glow, edge by edge.
            for (int e = 0; e < stars.length; e++) {
                float p = edgeProgress(e, t);
                if (p <= 0f) {
                    continue;
                }
                Vec3 a = stars[e].add(0, 0.15, 0);
                Vec3 b = stars[(e + 1) % stars.length].add(0, 0.15, 0);
                Vec3 end = a.add(b.subtract(a).scale(p));
                g.streak(a, end, 0.07, 0.07, WHITE.alpha(0.95f * done), WHITE.alpha(0.95f * done));
                g.streak(a, end, 0.45, 0.45, VIOLET.alpha(0.5f * done), VIOLET.alpha(0.5f * done));

                // Once complete, the seam stands up as a wall of violet light.
                if (p >= 1f) {
                    Rgba wall = VIOLET.alpha(0.28f * done);
                    Rgba clear = VIOLET.alpha(0f);
                    g.quad(a, b, b.add(0, 2.4, 0), a.add(0, 2.4, 0), wall, wall, clear, clear);
                }
            }

            // A rune ring spinning at the centre, widening as the void fills.
            float fill = fill(t);
            // The rune ring widens from 1.2 to 1.8 blocks as the void fills.
            drawGlyphRing(g, center.add(0, 0.1, 0), Geo.UP, 1.2 + 0.6 * fill, t * 0.06,
                    12, EDGE.alpha(0.7f * done), VIOLET.alpha(0.6f * done));

            // Around ignition the inner field flashes white to violet.
            if (t > ignite - 2 && t < ignite + 10) {
                // This is 1 at the ignition tick, 0.8 two ticks before it, and 0 ten ticks after.
                float flashK = 1f - Math.abs(t - ignite) / 10f;
                Vec3 c = center.add(0, 0.12, 0);
                for (int i = 0; i < stars.length; i++) {
                    g.tri(c, stars[i].add(0, 0.12, 0), stars[(i + 1) % stars.length].add(0, 0.12, 0),
                            WHITE.alpha(0.6f * flashK), VIOLET.alpha(0.5f * flashK), VIOLET.alpha(0.5f * flashK));
                }
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // Rings of void spreading outward, along the ground or through the air
    // -----------------------------------------------------------------------------------------

    private static final class HorizonRings implements Effect {
        private final int guardianId;
        private final Vec3 center;
        private final int rings;
        private final int delay;
        private final boolean aerial;
        private int age;
        private int cancelledAt = -1;

        private HorizonRings(ClientLevel level, int guardianId, Vec3 center, int rings, int delay, boolean aerial) {
            this.guardianId = guardianId;
            this.center = center;
            this.rings = rings;
            this.delay = delay;
            this.aerial = aerial;
        }

        /** The tick at which ring {@code k} starts spreading. */
        private int born(int k) {
            // Rings launch 14 ticks apart, and ring 0 launches at the delay itself.
            return delay + k * 14;
        }

        private double radius(int k, float t) {
            // A ring grows 0.9 blocks per tick from 1.5, so it reaches 24 blocks 25 ticks after
            // launch.
            return 1.5f + 0.9f * (t - born(k));
        }

        /** The last ring has passed its 24-block reach, plus a short margin. */
        private int end() {
            // This is 25 ticks to reach 24 blocks plus 2. With zero rings it comes out at delay −
            // 12.
            return born(rings - 1) + Mth.ceil(25.0f) + 2;
        }

        private float fade(float t) {
            // Once cancelled, everything fades linearly over 6 ticks. tick() removes the effect at
            // the same point.
            return cancelledAt < 0 ? 1f : Math.max(0f, 1f - (t - cancelledAt) / 6f);
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;

            // Fade out early once the guardian is gone or no longer in this action.
            VoidGuardianEntity guardian = guardian(level, guardianId);
            // Cancelling is allowed only from age 3 up to 5 ticks before the natural end. A ring
            // run that is almost over is left to finish on its own.
            if (cancelledAt < 0 && age > 2 && age < end() - 4 && (guardian == null || guardian.getClientAction() != 10)) {
                cancelledAt = age;
            }

            if (cancelledAt < 0) {
                // The age is at least 1 here, so a delay of 0 never fires this burst.
                if (age == delay) {
                    add(new Flare(center.add(0, 0.5, 0), 6.0, 12, EDGE));
                    add(new ShockShell(center.add(0, 0.5, 0), 6.0, 0.6, 10, VIOLET));
                    particle(level, ParticleTypes.EXPLOSION_EMITTER, center.x, center.y + 0.5, center.z, 0, 0, 0);
                    addShake(near(center, 40) * 1.0f);
                }
                for (int k = 0; k < rings; k++) {
                    double r = radius(k, age);
                    if (age >= born(k) && !(r > 24.0)) {
                        // Ring 0 is skipped because its launch coincides with the larger burst
                        // shake above.
                        if (age == born(k) && k > 0) {
                            addShake(near(center, 30) * 0.35f);
                        }
                        for (int i = 0; i < 8; i++) {
                            double a = RANDOM.nextDouble() * Math.PI * 2.0;
                            double y = aerial ? center.y + spread(0.45)
                                    : center.y + RANDOM.nextDouble() * 0.9;
                            bulk(level, i % 2 == 0 ? ParticleTypes.REVERSE_PORTAL : ParticleTypes.SQUID_INK,
                                    center.x + Math.cos(a) * r, y, center.z + Math.sin(a) * r,
                                    Math.cos(a) * 0.2, 0.05, Math.sin(a) * 0.2);
                        }
                    }
                }
            }
            return age >= end() || cancelledAt >= 0 && age > cancelledAt + 6;
        }

        @Override
        public void renderVoid(Geo g, float pt) {
            float t = age + pt;
            float k = fade(t);
            if (k <= 0f) {
                return;
            }
            double h = 0.8 * k;
            // An aerial band runs from −0.45k to +0.45k around the centre. A ground band starts
            // just above the floor and is 0.8k tall. Both flatten as the cancel fade runs.
            double low = aerial ? -0.45 * k : 0.02;
            if (aerial) {
                h = 0.9 * k;
            }
            // Each ring is a band of void walls around the centre.
            for (int ring = 0; ring < rings; ring++) {
                double r = radius(ring, t);
                if (!(t < born(ring)) && !(r > 24.0)) {
                    int segments = 56;
                    for (int i = 0; i < segments; i++) {
                        double a0 = i * Math.PI * 2.0 / segments;
                        double a1 = (i + 1) * Math.PI * 2.0 / segments;
                        Vec3 p0 = center.add(Math.cos(a0) * r, low, Math.sin(a0) * r);
                        Vec3 p1 = center.add(Math.cos(a1) * r, low, Math.sin(a1) * r);
                        g.voidQuad(p0, p1, p1.add(0, h, 0), p0.add(0, h, 0));
                    }
                }
            }
        }

        @Override
        public void renderGlow(Geo g, float pt) {
            float t = age + pt;
            float k = fade(t);
            if (k <= 0f) {
                return;
            }
            // Before the first ring, a glyph circle widens on the ground.
            if (t < delay) {
                // Over the delay the glyph circle widens from 2 to 7 blocks. This branch is never
                // reached when the delay is 0.
                float f = t / delay;
                drawGlyphRing(g, center.add(0, 0.05, 0), Geo.UP, 2.0 + 5.0 * f, t * 0.05, 16,
                        EDGE.alpha(0.8f * f), VIOLET.alpha(0.6f * f));
                g.softRing(center.add(0, 0.05, 0), Geo.UP, 2.0 + 5.0 * f, 0.8, VIOLET.alpha(0.4f * f), 48);
            }
            double top = 0.8;
            if (aerial) {
                renderAerialGlow(g, t, k);
                return;
            }
            for (int ring = 0; ring < rings; ring++) {
                double r = radius(ring, t);
                if (r > 24.0) {
                    continue;
                }
                if (t < born(ring)) {
                    // A ring about to launch gathers at the centre.
                    float wait = 1f - Mth.clamp((born(ring) - t) / 14f, 0f, 1f);
                    if (t >= delay && wait > 0f) {
                        g.softRing(center.add(0, 0.06, 0), Geo.UP, 1.5, 0.4 + 0.6 * wait,
                                EDGE.alpha(0.6f * wait * k), 32);
                    }
                } else {
                    // A ring dims to 60% as it nears its 24-block reach.
                    float life = 1f - (float) (r / 24.0) * 0.4f;
                    Vec3 base = center.add(0, 0.04, 0);
                    g.softRing(base.add(0, top, 0), Geo.UP, r, 0.12, WHITE.alpha(0.9f * k * life), 64);
                    g.softRing(base, Geo.UP, r, 0.9, VIOLET.alpha(0.55f * k * life), 64);
                    g.softRing(base.add(0, top + 0.4, 0), Geo.UP, r, 0.5, VIOLET.alpha(0.25f * k * life), 64);
                }
            }
        }

        private void renderAerialGlow(Geo g, float t, float k) {
            double half = 0.45;
            for (int ring = 0; ring < rings; ring++) {
                double r = radius(ring, t);
                if (r > 24.0) {
                    continue;
                }
                if (t < born(ring)) {
                    float wait = 1f - Mth.clamp((born(ring) - t) / 14f, 0f, 1f);
                    if (t >= delay && wait > 0f) {
                        g.softRing(center, Geo.UP, 1.5, 0.4 + 0.6 * wait, EDGE.alpha(0.6f * wait * k), 32);
                    }
                } else {
                    // Bright edges above and below the band, violet glow at its middle.
                    float life = 1f - (float) (r / 24.0) * 0.4f;
                    g.softRing(center.add(0, half, 0), Geo.UP, r, 0.12, WHITE.alpha(0.85f * k * life), 64);
                    g.softRing(center.add(0, -half, 0), Geo.UP, r, 0.12, WHITE.alpha(0.85f * k * life), 64);
                    g.softRing(center, Geo.UP, r, 0.9, VIOLET.alpha(0.5f * k * life), 64);
                }
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // A glowing circle of light with a pillar above it
    // -----------------------------------------------------------------------------------------

    private static final class Sanctuary implements Effect {
        private final Vec3 spot;
        private final float radius;
        private final int ticks;
        private final boolean aerial;
        private int age;

        private Sanctuary(Vec3 spot, float radius, int ticks, boolean aerial) {
            this.spot = spot;
            this.radius = radius;
            this.ticks = ticks;
            this.aerial = aerial;
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;

            // Motes of light rise from inside the circle while it lasts.
            if (age < ticks && age % 2 == 0) {
                double a = RANDOM.nextDouble() * Math.PI * 2.0;
                double r = RANDOM.nextDouble() * radius;
                bulk(level, ParticleTypes.END_ROD, spot.x + Math.cos(a) * r, spot.y + 0.1,
                        spot.z + Math.sin(a) * r, 0, 0.12, 0);
            }
            // The extra 20 ticks cover the closing flare, which fades over exactly that span.
            return age >= ticks + 20;
        }

        @Override
        public void renderGlow(Geo g, float pt) {
            float t = age + pt;
            // Fades in, pulses faster toward the end, then flares and fades out.
            float appear = Mth.clamp(t / 8f, 0f, 1f);
            // While active, the pulse quickens because its frequency term grows from 0.3 to 0.8 as
            // t nears ticks. Afterwards the brightness jumps to 1.4 and falls linearly, for
            // example to 0.7 ten ticks after the end.
            float k = t < ticks
                    ? appear * (0.75f + 0.25f * Mth.sin(t * (0.3f + 0.5f * t / ticks)))
                    : Math.max(0f, 1f - ((t - ticks) / 20f)) * 1.4f;

            Vec3 base = spot.add(0, 0.05, 0);
            g.softRing(base, Geo.UP, radius, 0.18, EDGE.alpha(0.95f * k), 48);
            g.ring(base, Geo.UP, 0, radius, 32, PALE.alpha(0.25f * k), PALE.alpha(0.08f * k));
            drawGlyphRing(g, base, Geo.UP, radius + 0.5, t * 0.04, 10, EDGE.alpha(0.7f * k), PALE.alpha(0.6f * k));

            // Ground circles get a 14-block pillar. Aerial ones instead get shorter beams up and
            // down plus a top ring.
            if (!aerial) {
                // A tall pillar of light over the circle.
                g.streak(base, base.add(0, 14, 0), radius * 0.55, 0.3,
                        PALE.alpha(0.45f * k), PALE.alpha(0f));
                g.streak(base, base.add(0, 14, 0), 0.25, 0.05,
                        WHITE.alpha(0.7f * k), WHITE.alpha(0f));
                return;
            }

            Vec3 top = base.add(0, 4.2, 0);
            Vec3 under = base.add(0, -1.4, 0);

            // Beams up and down from the circle, with a ring near the top.
            g.streak(base, top, radius * 0.7, radius * 0.45,
                    PALE.alpha(0.4f * k), PALE.alpha(0f));
            g.streak(base, under, radius * 0.7, 0.2,
                    PALE.alpha(0.3f * k), PALE.alpha(0f));
            g.streak(under, top, 0.22, 0.05,
                    WHITE.alpha(0.6f * k), WHITE.alpha(0f));

            g.softRing(base.add(0, 3.9, 0), Geo.UP, radius * 0.8, 0.25, PALE.alpha(0.35f * k), 40);
            g.flare(base.add(0, 1.2, 0), radius * 1.3, PALE.alpha(0.18f * k));
        }
    }

}
