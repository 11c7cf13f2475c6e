package com.welnorex.divinity.client;
import com.welnorex.divinity.entity.VoidGuardianEntity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Registered for the client distribution only, so this class never runs on a dedicated server.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "divinity")
public final class ClientVoidGuardianFx {
    /** Colours shared by the effects. */
    private static final Rgba WHITE = new Rgba(1f, 1f, 1f, 1f);
    private static final Rgba EDGE = new Rgba(0.95f, 0.9f, 1f, 1f);
    private static final Rgba PALE = new Rgba(0.8f, 0.7f, 1f, 1f);
    private static final Rgba VIOLET = new Rgba(0.55f, 0.28f, 1f, 1f);
    /**
     * One random source shared by every effect.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /** A long-lived client effect: ticks until it says it is done and draws itself each frame. */
    private interface Effect {
        /** Runs on the client tick; returns {@code true} once the effect should be removed. */
        boolean tick(ClientLevel level);

        /** Void geometry. Default draws nothing. */
        default void renderVoid(Geo g, float partialTick) {
        }

        /** Glow geometry. Default draws nothing. */
        default void renderGlow(Geo g, float partialTick) {
        }

        /** Called when the effect is dropped. Default does nothing. */
        default void onRemoved() {
        }
    }

    /**
     * A rune circle beneath a marked target that holds for a while and then closes;
     * if the target was banished, a brief beam rises from it as it closes.
     */
    private static final class ExileSigil implements Effect {
        private static final int CLOSE_TICKS = 10;
        final Vec3 center;
        final float radius;
        private final int ticks;
        private int age;
        /**
         * -1 while the circle holds; from 0 it counts the ticks spent closing.
         */
        private int closing = -1;
        private boolean banished;

        private ExileSigil(int guardianId, Vec3 center, float radius, int ticks) {
            this.center = center;
            this.radius = radius;
            this.ticks = ticks;
        }

        /** The mark is resolved: close (banished = true draws the rising beam). */
        void close(boolean banished) {
            // Only the first call counts; later calls cannot reopen the circle or change the
            // banished flag.
            if (closing < 0) {
                closing = 0;
                this.banished = banished;
            }
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            if (closing >= 0) {
                closing++;
            } else if (age > ticks + 6) {
                // With ticks = 40 this fires at age 47, and tick() returns true ten ticks later at
                // age 57.
                close(false); // safety net: an unclaimed mark never lingers
            }
            // Drifting motes inside the circle while it holds.
            if (closing < 0 && age % 2 == 0) {
                double a = RANDOM.nextDouble() * Math.PI * 2;
                double rr = RANDOM.nextDouble() * radius;
                bulk(level, ParticleTypes.REVERSE_PORTAL,
                        center.x + Math.cos(a) * rr, center.y + 0.1,
                        center.z + Math.sin(a) * rr, 0, 0.12, 0);
            }
            // Chimes rising in pitch while the circle fills.
            if (closing < 0 && age % 6 == 0 && age < ticks) {
                // 0.6f * age is float before the division, so the pitch climbs smoothly from 0.5
                // and stays below 1.1 because age < ticks here.
                sound(level, center, SoundEvents.AMETHYST_BLOCK_CHIME, 1.2f,
                        0.5f + 0.6f * age / ticks);
            }
            // The circle is removed once it has spent CLOSE_TICKS ticks closing.
            return closing >= CLOSE_TICKS;
        }

        private float progress(float partialTick) {
            return Mth.clamp((age + partialTick) / ticks, 0f, 1f);
        }

        private float fade(float partialTick) {
            // 1 while holding, then linear down to 0 across CLOSE_TICKS.
            return closing < 0 ? 1f : 1f - Mth.clamp((closing + partialTick) / CLOSE_TICKS, 0f, 1f);
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            float p = progress(partialTick), k = fade(partialTick);
            // A dark disc under the circle reads it against any floor.
            double open = radius * 0.62 * easeOut(p) * (banished ? Math.max(k, 0f) : k);
            g.voidDisc(center.add(0, 0.02, 0), Geo.UP, open, 24);
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float t = age + partialTick, p = progress(partialTick), k = fade(partialTick);
            // The circle grows in over its first six ticks.
            float appear = easeOut(Mth.clamp(t / 6f, 0f, 1f));
            // Ranges from 0.35 to 1.25; the base rises from 0.6 to 1.0 with progress and the sine
            // adds up to 0.25 either way.
            float urgency = 0.6f + 0.4f * p + 0.25f * Mth.sin(t * (0.4f + 0.8f * p)); // pulse quickens as it fills
            float a = k * appear * urgency;
            double r = radius * appear;

            drawGlyphRing(g, center, Geo.UP, r, t * 0.05, 12, EDGE.alpha(0.9f * a), VIOLET.alpha(0.8f * a));
            drawGlyphRing(g, center, Geo.UP, r * 0.66, -t * 0.08, 8, PALE.alpha(0.7f * a), VIOLET.alpha(0.6f * a));
            g.softRing(center, Geo.UP, r * 0.62 * easeOut(p), 0.25, EDGE.alpha(0.8f * a), 32);
            // Six spinning rune chords inside the circle.
            for (int i = 0; i < 6; i++) {
                double a0 = t * 0.03 + i * Math.PI / 3;
                // Each chord spans 120 degrees, joining vertex i to vertex i + 2 of six, so the
                // six chords form two overlapping triangles.
                double a1 = a0 + Math.PI * 2 / 3;
                Vec3 p0 = center.add(Math.cos(a0) * r * 0.95, 0.02, Math.sin(a0) * r * 0.95);
                Vec3 p1 = center.add(Math.cos(a1) * r * 0.95, 0.02, Math.sin(a1) * r * 0.95);
                g.flatBar(p0, p1, Geo.UP, 0.05, VIOLET.alpha(0.7f * a));
            }
            // Chains spiralling up from the rim as the circle fills.
            int chains = 6;
            double height = 5.0 * easeOut(p);
            for (int i = 0; i < chains; i++) {
                List<Vec3> pts = new ArrayList<>();
                double base = i * Math.PI * 2 / chains + t * 0.04;
                // Eleven points per chain, from the rim at s = 0 to the top at s = 10.
                for (int s = 0; s <= 10; s++) {
                    double f = s / 10.0;
                    double ang = base + f * 1.4; // sweeping curve inward
                    // At full progress the top of each chain sits at 45% of the radius.
                    double rr = r * (1.0 - 0.55 * f * p);
                    pts.add(center.add(Math.cos(ang) * rr, f * height, Math.sin(ang) * rr));
                }
                g.ribbon(pts, 0.12, PALE.alpha(0.75f * a), false);
            }
            // A fading beam rising from the circle when the target was banished.
            if (banished && closing >= 0) {
                // Beam width and alpha fall with the same linear fade as the circle.
                float c = 1f - Mth.clamp((closing + partialTick) / CLOSE_TICKS, 0f, 1f);
                g.streak(center, center.add(0, 9.0, 0), 1.2 * c, 0.0,
                        VIOLET.alpha(c), VIOLET.alpha(0f));
                g.streak(center, center.add(0, 9.0, 0), 0.25 * c, 0.0,
                        WHITE.alpha(c), WHITE.alpha(0f));
            }
        }
    }

    /** A banished target carried from one point to another: a fading streak and a flare where it lands. */
    private static final class Banishment implements Effect {
        private static final int LIFE = 20;
        private final Vec3 from;
        private final Vec3 to;
        private int age;

        private Banishment(Vec3 from, Vec3 to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public boolean tick(ClientLevel level) {
            // Pre-increment, so the effect is removed on its 20th tick.
            return ++age >= LIFE;
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            float t = age + partialTick;
            // Departure: a void column at the launch point that collapses.
            double c = Math.max(0.0, 1.0 - t / 8.0);
            g.voidStreak(from, from.add(0, 2.4, 0), 0.9 * c, 0.9 * c);
            // Arrival: an orb blooms then fades at the far end of the streak.
            double o = t < 3 ? t / 3f : Math.max(0.0, 1.0 - (t - 3) / 8f);
            g.voidOrb(to.add(0, 1.0, 0), 1.4 * o);
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float t = age + partialTick, f = t / LIFE, k = 1f - f;
            Vec3 a = from.add(0, 1.0, 0), b = to.add(0, 1.0, 0);
            // The streak itself fades quickly.
            if (t < 8) {
                float s = 1f - t / 8f;
                g.streak(a, b, 0.4 * s, 0.4 * s, VIOLET.alpha(0.7f * s), VIOLET.alpha(0.7f * s));
                g.streak(a, b, 0.08, 0.08, WHITE.alpha(s), WHITE.alpha(s));
            }
            // The landing: a wide expanding ring and a bright flash where they arrive.
            g.softRing(to.add(0, 0.05, 0), Geo.UP, 0.5 + 4.0 * easeOut(f), 0.5, PALE.alpha(0.8f * k), 40);
            g.billboardRing(b, 0.5 + 3.0 * easeOut(f), 0.35, VIOLET.alpha(0.8f * k), 32);
            g.flare(b, 2.0, EDGE.alpha(0.6f * k));
        }
    }

    /**
     * A sealing ward around the guardian's heart: rises, holds for a while, then falls away.
     */
    private static final class SanctumSeal implements Effect {
        private static final int RISE = 10, FALL = 12;
        private final int guardianId;
        private final Vec3 center;
        private final float radius;
        private final int hold;
        private int age;

        private SanctumSeal(int guardianId, Vec3 center, float radius, int hold) {
            this.guardianId = guardianId;
            this.center = center;
            this.radius = radius;
            this.hold = hold;
        }

        /** Follows the guardian's heart when it is known, otherwise stays at the given centre. */
        private Vec3 at(float partialTick) {
            ClientLevel level = Minecraft.getInstance().level;
            VoidGuardianEntity guardian = level == null ? null : guardian(level, guardianId);
            // Falls back to the stored centre when there is no level, no guardian or no heart
            // position.
            Vec3 heart = guardian == null ? null : lordHeart(level, guardian, partialTick);
            return heart != null ? heart : center;
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            // Particles and rumbles run only strictly inside the hold, from age RISE + 1 to RISE +
            // hold - 1.
            if (age > RISE && age < RISE + hold) {
                Vec3 center = at(1f);
                // Motes on the seal's surface and void sparks inside it.
                for (int i = 0; i < 3; i++) {
                    Vec3 d = randomDirection();
                    Vec3 p = center.add(d.scale(radius));
                    bulk(level, ParticleTypes.END_ROD, p.x, p.y, p.z, d.x * 0.02, d.y * 0.02, d.z * 0.02);
                    Vec3 q = center.add(d.scale(radius * RANDOM.nextDouble() * 0.8));
                    bulk(level, ParticleTypes.REVERSE_PORTAL, q.x, q.y, q.z, d.x * 0.3, d.y * 0.3, d.z * 0.3);
                }
                // A periodic rumble for viewers near the seal.
                if ((age - RISE) % 10 == 0) {
                    addShake(near(center, radius + 4.0) * 0.35f);
                }
            }
            // Total life is rise, hold and fall; a hold of 40 removes the seal at age 62.
            return age >= RISE + hold + FALL;
        }

        private float strength(float partialTick) {
            float t = age + partialTick;
            if (t < RISE) {
                // Strength eases from 0 to 1 over RISE, stays 1 during the hold, then falls
                // linearly to 0 over FALL.
                return easeOut(t / RISE);
            }
            if (t > RISE + hold) {
                return 1f - Mth.clamp((t - RISE - hold) / FALL, 0f, 1f);
            }
            return 1f;
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            float k = strength(partialTick), t = age + partialTick;
            Vec3 center = at(partialTick);
            double r = radius * k;
            // A spinning band of void panels around the seal.
            int segments = 18;
            for (int i = 0; i < segments; i++) {
                // Leaves 12 of the 18 panels drawn, in pairs with a gap after each pair.
                if (i % 3 == 2) {
                    continue; // every third panel is left out
                }
                double a0 = t * 0.03 + i * Math.PI * 2 / segments;
                // Each panel covers 90% of its slot, so even adjacent panels show a thin seam.
                double a1 = a0 + Math.PI * 2 / segments * 0.9;
                Vec3 p0 = center.add(Math.cos(a0) * r, 0, Math.sin(a0) * r);
                Vec3 p1 = center.add(Math.cos(a1) * r, 0, Math.sin(a1) * r);
                double h = 0.35 * k;
                g.voidQuad(p0.add(0, -h, 0), p1.add(0, -h, 0), p1.add(0, h, 0), p0.add(0, h, 0));
            }
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float k = strength(partialTick);
            // Nothing glows once the fall has finished.
            if (k <= 0f) {
                return;
            }
            float t = age + partialTick;
            double r = radius * k;
            Vec3 center = at(partialTick);
            // Camera-facing outer rings.
            g.billboardRing(center, r, 0.35, EDGE.alpha(0.85f * k), 64);
            g.billboardRing(center, r * 0.92, 1.4, VIOLET.alpha(0.3f * k), 48);
            // Tilted glyph rings spinning around the centre.
            for (int i = 0; i < 3; i++) {
                // Tilts are 0.6, 1.1 and 1.6 radians from vertical.
                double tilt = 0.6 + i * 0.5;
                double spin = t * (0.03 + 0.01 * i) + i * 2.1;
                // This vector already has unit length; normalize only absorbs rounding.
                Vec3 n = new Vec3(Math.sin(spin) * Math.sin(tilt), Math.cos(tilt), Math.cos(spin) * Math.sin(tilt))
                        .normalize();
                // Even rings spin one way and odd rings the other at the same rate.
                drawGlyphRing(g, center, n, r, -t * 0.04 * (i % 2 == 0 ? 1 : -1), 16,
                        PALE.alpha(0.6f * k), VIOLET.alpha(0.5f * k));
            }
            g.softRing(center, Geo.UP, r, 0.2, EDGE.alpha(0.8f * k), 64);
            // Expanding pulses every 10 ticks while the seal holds.
            if (t > RISE && t < RISE + hold) {
                // Sawtooth from 0 to 1 that restarts every 10 ticks; the pulse grows and fades
                // within each cycle.
                float phase = ((t - RISE) % 10f) / 10f;
                g.billboardRing(center, r * (0.4 + 0.6 * easeOut(phase)), 0.5,
                        WHITE.alpha(0.7f * (1f - phase) * k), 48);
                g.softRing(center, Geo.UP, r * (0.4 + 0.6 * easeOut(phase)), 0.4,
                        VIOLET.alpha(0.6f * (1f - phase) * k), 48);
            }
            g.flare(center, 2.5, EDGE.alpha(0.5f * k));
        }
    }

    /** The guardian charging its core: collapsing rings and streaks converging on it. */
    private static final class CoreCharge implements Effect {
        private final int guardianId, ticks;
        private int age;
        boolean done;

        private CoreCharge(int guardianId, int ticks) {
            this.guardianId = guardianId;
            this.ticks = ticks;
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            VoidGuardianEntity guardian = guardian(level, guardianId);
            // The action check is skipped for the first two ticks; after that any other action, a
            // missing guardian, the done flag or running past ticks + 2 ends the charge.
            if (guardian == null || done || age > ticks + 2
                    || (age > 2 && guardian.getClientAction() != 5)) {
                return true; // the charge resolved or was cut short
            }
            Vec3 c = core(guardian);
            for (int i = 0; i < 4; i++) {
                Vec3 d = randomDirection();
                Vec3 p = c.add(d.scale(4.0 + RANDOM.nextDouble() * 3.0));
                // Particles start 4 to 7 blocks out and move 16% of the way to the core per tick.
                Vec3 v = c.subtract(p).scale(0.16);
                // One of every four particles is an end rod.
                particle(level, i == 0 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL,
                        p.x, p.y, p.z, v.x, v.y, v.z);
            }
            return false;
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            VoidGuardianEntity guardian = Minecraft.getInstance().level == null ? null
                    : guardian(Minecraft.getInstance().level, guardianId);
            if (guardian != null) {
                // The orb grows from 0.2 to 1.1 over the charge.
                g.voidOrb(core(guardian), 0.2 + 0.9 * Mth.clamp((age + partialTick) / ticks, 0f, 1f));
            }
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            VoidGuardianEntity guardian = Minecraft.getInstance().level == null ? null
                    : guardian(Minecraft.getInstance().level, guardianId);
            if (guardian == null) {
                return;
            }
            float t = age + partialTick, f = Mth.clamp(t / ticks, 0f, 1f);
            Vec3 c = core(guardian);
            // Rings collapse inward, brightening as they close on the core.
            g.billboardRing(c, 0.3 + 0.9 * f, 0.2, EDGE.alpha(0.9f), 28);
            for (int i = 0; i < 4; i++) {
                // The four rings are offset by a quarter cycle each, and each cycle lasts 10 ticks
                // as the radius shrinks from 6.6 to 0.6.
                float phase = (t * 0.1f + i / 4f) % 1f;
                g.billboardRing(c, (1f - phase) * 6.0 + 0.6, 0.15 + 0.3 * (1f - phase),
                        VIOLET.alpha(phase * 0.8f * f + 0.1f), 36);
            }
            // Fast streaks converging on the core.
            for (int i = 0; i < 10; i++) {
                double angle = t * 0.1 + i * Math.PI * 2 / 10;
                Vec3 out = new Vec3(Math.cos(angle), Math.sin(angle * 1.3 + i) * 0.7, Math.sin(angle)).normalize();
                g.streak(c.add(out.scale(6.0)), c.add(out.scale(1.0)), 0.04, 0.16,
                        VIOLET.alpha(0.0f), EDGE.alpha(0.6f * f));
            }
        }
    }

    /** An expanding ring of void and light rushing outward along the ground. */
    private static final class NovaWave implements Effect {
        private final Vec3 center;
        private final float radius;
        private final float speed;
        private int age;

        private NovaWave(Vec3 center, float radius, float speed) {
            this.center = center;
            this.radius = radius;
            this.speed = speed;
        }

        private int life() {
            // Life is the expansion time rounded up plus six fade ticks; radius 12 at speed 1.5
            // gives 8 + 6 = 14 ticks. A speed of 0 makes the quotient infinite, the int cast gives
            // Integer.MAX_VALUE, and adding 6 wraps negative, so the wave is removed on its first
            // tick.
            return (int) Math.ceil(radius / speed) + 6;
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            double r = Math.min(radius, speed * age);
            // Clouds only while the rim is still moving outward.
            if (age <= Math.ceil(radius / speed)) {
                // Clouds thrown outward along the rim while it expands.
                for (int i = 0; i < 10; i++) {
                    double angle = RANDOM.nextDouble() * Math.PI * 2;
                    bulk(level, ParticleTypes.CLOUD, center.x + Math.cos(angle) * r,
                            center.y + spread(0.4), center.z + Math.sin(angle) * r,
                            Math.cos(angle) * 0.25, 0.0, Math.sin(angle) * 0.25);
                }
            }
            return age >= life();
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            float t = age + partialTick;
            double r = Math.min(radius, speed * t);
            // Stays 1 while expanding, then drops to 0 over the same six ticks that life() adds
            // after full radius.
            float k = 1f - Mth.clamp((t - radius / speed) / 6f, 0f, 1f); // fades once it reaches full radius
            double h = 0.3 * k;
            // Skips the wall once it has faded to almost no height.
            if (h <= 0.01) {
                return;
            }
            // A low wall of void along the expanding rim.
            int segments = 40;
            for (int i = 0; i < segments; i++) {
                double a0 = i * Math.PI * 2 / segments;
                double a1 = (i + 1) * Math.PI * 2 / segments;
                Vec3 p0 = center.add(Math.cos(a0) * r, 0, Math.sin(a0) * r);
                Vec3 p1 = center.add(Math.cos(a1) * r, 0, Math.sin(a1) * r);
                g.voidQuad(p0.add(0, -h, 0), p1.add(0, -h, 0), p1.add(0, h, 0), p0.add(0, h, 0));
            }
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float t = age + partialTick;
            double r = Math.min(radius, speed * t);
            float k = 1f - Mth.clamp((t - radius / speed) / 6f, 0f, 1f);
            // 0 at the centre and 1 at full radius, so brightness halves as the front reaches the
            // edge.
            float travel = (float) (r / radius);
            float a = k * (1f - 0.5f * travel);
            // Rings along the expanding front.
            g.billboardRing(center, r, 0.5 + 0.6 * travel, EDGE.alpha(0.85f * a), 64);
            g.billboardRing(center, r * 0.9, 1.6, VIOLET.alpha(0.35f * a), 48);
            g.softRing(center, Geo.UP, r, 0.45, WHITE.alpha(0.8f * a), 64);
            g.softRing(center, Geo.UP, r * 0.96, 1.2, VIOLET.alpha(0.5f * a), 64);
            // Streaks trailing behind the front.
            for (int i = 0; i < 16; i++) {
                double angle = i * Math.PI * 2 / 16;
                // The vertical tilt cycles through -0.375, -0.125, 0.125 and 0.375, spreading the
                // streaks above and below the ground ring.
                Vec3 dir = new Vec3(Math.cos(angle), (i % 4 - 1.5) * 0.25, Math.sin(angle)).normalize();
                g.streak(center.add(dir.scale(r * 0.55)), center.add(dir.scale(r)),
                        0.02, 0.12, PALE.alpha(0.0f), PALE.alpha(0.5f * a));
            }
        }
    }

}
