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

@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientVoidGuardianFx {
    private static final Rgba WHITE = new Rgba(1.0F, 1.0F, 1.0F, 1.0F);
    private static final Rgba EDGE = new Rgba(0.95F, 0.90F, 1.0F, 1.0F);
    private static final Rgba PALE = new Rgba(0.80F, 0.70F, 1.0F, 1.0F);
    private static final Rgba VIOLET = new Rgba(0.55F, 0.28F, 1.0F, 1.0F);
    /**
     * One shared random source is used for all effect placement on the client.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * tick returns true when the effect should be removed. The two render passes draw the dark
     * void and the additive glow separately.
     */
    private interface Effect {
        boolean tick(ClientLevel level);

        default void renderVoid(Geo g, float partialTick) {
        }

        default void renderGlow(Geo g, float partialTick) {
        }

        default void onRemoved() {
        }
    }

    /** Expanding flash of light. */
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
            // The flare fades quadratically while the outer glow widens from 0.7 to 1.2 times the
            // radius.
            float f = Mth.clamp((age + partialTick) / life, 0.0F, 1.0F);
            float a = (1.0F - f) * (1.0F - f);
            g.flare(at, radius * (0.7 + 0.5 * f), color.alpha(0.8F * a));
            g.flare(at, radius * 0.3, WHITE.alpha(a));
        }
    }

    /** Ring of light expanding outward and fading. */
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
            float f = Mth.clamp((age + partialTick) / life, 0.0F, 1.0F);
            // The ring eases outward to the full radius while its width halves and its alpha fades
            // out.
            g.billboardRing(at, radius * easeOut(f), width * (1.0F - 0.5F * f), color.alpha((1.0F - f) * 0.9F), 40);
        }
    }

    /** Neant drawn in to the lord's chest, collapsing if the cast is interrupted. */
    private static final class NeantGather implements Effect {
        private final int guardianId;
        private final Vec3 center;
        private final int ticks;
        private final double scale;
        private final double ringScale;
        /**
         * The 28 stream directions and their phase offsets are fixed at construction, so each
         * stream keeps its line.
         */
        private final Vec3[] streams = new Vec3[28];
        private final float[] offsets = new float[28];
        private int age;
        boolean released;
        /**
         * A value of -1 means the gather is not collapsing. Any value of 0 or more counts ticks
         * since the collapse began.
         */
        private int collapse = -1;

        private NeantGather(int guardianId, Vec3 center, int ticks, float scale) {
            this.guardianId = guardianId;
            this.center = center;
            this.ticks = ticks;
            this.scale = scale;
            // The rings grow at 60% of the rate of scale. Scale 1 gives 1.0, and scale 2 gives
            // 1.6.
            this.ringScale = 1.0 + (scale - 1.0) * 0.6;
            for (int i = 0; i < streams.length; i++) {
                streams[i] = randomDirection();
                offsets[i] = RANDOM.nextFloat();
            }
        }

        /** Where neant gathers right now: at the lord's chest, or the point it started at. */
        private Vec3 at(float partialTick) {
            ClientLevel level = Minecraft.getInstance().level;
            VoidGuardianEntity guardian = level == null ? null : guardian(level, this.guardianId);
            Vec3 heart = guardian == null ? null : lordHeart(level, guardian, partialTick);
            // This falls back to the starting point when the level or guardian is gone, or when
            // lordHeart yields null.
            return heart != null ? heart : this.center;
        }

        @Override
        public boolean tick(ClientLevel level) {
            this.age++;
            // Once released is set, the effect ends on its next tick with no collapse flash or
            // sound.
            if (this.released) {
                return true;
            }
            Vec3 center = at(1.0F);
            VoidGuardianEntity guardian = guardian(level, this.guardianId);
            // For the first two ticks only a missing guardian counts as an interruption, and the
            // action check is skipped.
            boolean interrupted = guardian == null || this.age > 2 && guardian.getClientAction() != 6;
            // The collapse < 0 guard makes the shatter, flare and sound fire once, even if the
            // interruption persists on later ticks.
            if (interrupted && this.collapse < 0) {
                this.collapse = 0;
                add(new Shatter(center, Geo.UP, 16));
                add(new Flare(center, 5.0, 10, VIOLET));
                sound(level, center, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 3.0F, 0.5F);
            }
            if (this.collapse >= 0) {
                // The collapse lasts 8 ticks, the same span size() uses to shrink the ball to
                // zero.
                return ++this.collapse >= 8;
            }
            float f = Mth.clamp((float) this.age / this.ticks, 0.0F, 1.0F);
            for (int i = 0; i < 6; i++) {
                Vec3 d = randomDirection();
                // Particles spawn 10 to 20 blocks out, scaled by ringScale. Their velocity is 6%
                // to 10% of their offset from the center, rising with the charge.
                Vec3 p = center.add(d.scale((10.0 + RANDOM.nextDouble() * 10.0) * this.ringScale));
                Vec3 v = center.subtract(p).scale(0.06 + 0.04 * f);
                particle(level, i % 3 == 0 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL, p.x, p.y, p.z, v.x, v.y, v.z);
                if (i % 2 == 0) {
                    bulk(level, ParticleTypes.SQUID_INK, p.x, p.y, p.z, v.x, v.y, v.z);
                }
            }
            // The shake strength climbs from 0.05 to 0.4 times the proximity factor as the charge
            // fills.
            addShake(near(center, 40.0) * (0.05F + 0.35F * f));
            // If the gather is never interrupted or released, it ends 4 ticks after the charge is
            // full.
            return this.age > this.ticks + 4;
        }

        private double size(float partialTick) {
            float f = Mth.clamp((this.age + partialTick) / this.ticks, 0.0F, 1.0F);
            // The ball grows quadratically from 0.4 * scale at the start to 2.8 * scale at full
            // charge.
            double s = (0.4 + 2.4 * f * f) * this.scale;
            if (this.collapse >= 0) {
                s *= 1.0 - Mth.clamp((this.collapse + partialTick) / 8.0F, 0.0F, 1.0F);
            }
            return s;
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            Vec3 center = at(partialTick);
            g.voidSphere(center, size(partialTick), 16, 10);
            // During a collapse only the shrinking sphere is drawn. The tendrils stop at once.
            if (this.collapse >= 0) {
                return;
            }
            VoidGuardianEntity guardian = Minecraft.getInstance().level == null ? null
                    : guardian(Minecraft.getInstance().level, this.guardianId);
            if (guardian != null) {
                float f = Mth.clamp((this.age + partialTick) / this.ticks, 0.0F, 1.0F);
                for (Vec3 hand : new Vec3[]{rightClaw(guardian), leftClaw(guardian)}) {
                    g.voidRibbon(tendril(hand, center, this.age + partialTick), 0.25 + 0.25 * f);
                }
            }
        }

        private static List<Vec3> tendril(Vec3 from, Vec3 to, float time) {
            List<Vec3> points = new ArrayList<>();
            Vec3 d = to.subtract(from);
            Vec3 side = d.cross(Geo.UP);
            // The cross product vanishes when the claw is straight above or below the ball, so the
            // x axis is used as the sideways direction.
            side = side.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
            // The tendril has 13 points, because i runs from 0 to 12 inclusive.
            for (int i = 0; i <= 12; i++) {
                double f = i / 12.0;
                // The sin(f * PI) envelope is zero at both ends, which pins the tendril to the
                // claw and the ball. The midpoint also arches 1.5 up.
                double wave = Math.sin(f * Math.PI) * (1.2 * Math.sin(time * 0.3 + f * 6.0));
                points.add(from.add(d.scale(f)).add(side.scale(wave)).add(0.0, Math.sin(f * Math.PI) * 1.5, 0.0));
            }
            return points;
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float t = this.age + partialTick;
            float f = Mth.clamp(t / this.ticks, 0.0F, 1.0F);
            double s = size(partialTick);
            Vec3 center = at(partialTick);
            // The ball itself: pale edge over a violet coronal growing at its silhouette.
            g.billboardRing(center, s, 0.35 + 0.4 * f, EDGE.alpha(0.9F), 48);
            g.billboardRing(center, s + 0.6, 1.5, VIOLET.alpha(0.5F * f + 0.1F), 48);
            // While collapsing, the streams, glyph rings and tendrils are no longer drawn.
            if (this.collapse >= 0) {
                return;
            }
            // Neant streaming inward from all directions along straight lines.
            for (int i = 0; i < this.streams.length; i++) {
                // Each stream loops with its own offset, wrapping in [0, 1), and the loop speeds
                // up as the charge grows. A larger phase puts the streak closer to the ball and
                // makes it brighter.
                float phase = (t * (0.035F + 0.03F * f) + this.offsets[i]) % 1.0F;
                double outer = 18.0 * this.ringScale * (1.0 - phase) + s;
                // Clamping to s keeps a streak from reaching inside the ball.
                double inner = Math.max(s, outer - 4.0 - 4.0 * f);
                Vec3 d = this.streams[i];
                g.streak(center.add(d.scale(outer)), center.add(d.scale(inner)), 0.03, 0.2,
                        VIOLET.alpha(0.0F), PALE.alpha(0.7F * phase));
            }
            // Spinning glyph rings closing in around the ball.
            for (int i = 0; i < 3; i++) {
                double tilt = 0.4 + i * 0.55;
                double spin = t * 0.04 * (i + 1);
                Vec3 n = new Vec3(Math.sin(spin) * Math.sin(tilt), Math.cos(tilt), Math.cos(spin) * Math.sin(tilt)).normalize();
                // The rings close in from 11 to 4 at full charge, each one 1.5 wider than the
                // last, all scaled by ringScale.
                double r = (11.0 - 7.0 * f + i * 1.5) * this.ringScale;
                drawGlyphRing(g, center, n, r, t * 0.05 * (i % 2 == 0 ? 1 : -1), 12,
                        EDGE.alpha(0.5F + 0.4F * f), VIOLET.alpha(0.5F));
            }
            // Tendrils from both claws to the ball.
            VoidGuardianEntity guardian = Minecraft.getInstance().level == null ? null
                    : guardian(Minecraft.getInstance().level, this.guardianId);
            if (guardian != null) {
                for (Vec3 hand : new Vec3[]{rightClaw(guardian), leftClaw(guardian)}) {
                    List<Vec3> pts = tendril(hand, center, t);
                    g.ribbon(pts, 0.7 + 0.5 * f, VIOLET.alpha(0.6F), false);
                    g.ribbon(pts, 0.1, WHITE.alpha(0.8F), false);
                    g.flare(hand, 1.5 + f, EDGE.alpha(0.6F));
                }
                // The eyes burning brighter as the gather charges.
                g.flare(eyes(guardian), 1.0 + 2.0 * f, EDGE.alpha(0.5F * f));
            }
        }
    }

    /** A fast front of neant expanding from the center and sweeping the floor. */
    private static final class NeantBurst implements Effect {
        private final Vec3 center;
        private final float radius;
        private final float speed;
        private final double floor;
        private int age;

        private NeantBurst(ClientLevel level, Vec3 center, float radius, float speed) {
            this.center = center;
            this.radius = radius;
            this.speed = speed;
            // The floor height is sampled once here, so the ground ring keeps this height for the
            // whole effect.
            this.floor = groundY(level, center.x, center.z, center.y - 2.0);
        }

        private double reach(float partialTick) {
            // The front starts at 2.8 and grows by speed per tick, capped at radius. The constant
            // 2.8 must match the one in tick and renderGlow.
            return Math.min(this.radius, 2.8 + this.speed * (this.age + partialTick));
        }

        @Override
        public boolean tick(ClientLevel level) {
            this.age++;
            double r = reach(0.0F);
            for (int i = 0; i < 14; i++) {
                double angle = RANDOM.nextDouble() * Math.PI * 2.0;
                bulk(level, i % 2 == 0 ? ParticleTypes.REVERSE_PORTAL : ParticleTypes.SQUID_INK,
                        this.center.x + Math.cos(angle) * r, this.floor + 0.2 + RANDOM.nextDouble() * 2.0,
                        this.center.z + Math.sin(angle) * r,
                        Math.cos(angle) * 0.3, 0.05, Math.sin(angle) * 0.3);
            }
            // The burst ends only once it has reached full radius and a further 8 ticks have
            // passed, which matches the 8-tick fade in renderGlow. For example, radius 20 and
            // speed 2 reach full size at (20 - 2.8) / 2 = 8.6 ticks, so the effect ends at age 17.
            return reach(0.0F) >= this.radius && this.age > (this.radius - 2.8) / this.speed + 8.0;
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            double r = reach(partialTick);
            // The void sphere is drawn only while the front is still expanding. Once it reaches
            // full radius, only the fading glow remains.
            if (r < this.radius) {
                g.voidSphere(this.center, r, 32, 18);
            }
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            double r = reach(partialTick);
            float travel = (float) (r / this.radius);
            // The alpha stays at 1 while the front expands. It drops to 0 over the 8 ticks after
            // the front hits full radius, using the same timing as the end condition in tick.
            float end = r >= this.radius ? 1.0F - Mth.clamp((this.age + partialTick
                    - (this.radius - 2.8F) / this.speed) / 8.0F, 0.0F, 1.0F) : 1.0F;
            // White edge with a violet trail, and the ground ring rolling outward under the feet.
            g.billboardRing(this.center, r, 0.8, WHITE.alpha(0.9F * end), 72);
            g.billboardRing(this.center, r + 1.0, 2.4, VIOLET.alpha(0.55F * end), 72);
            double dy = this.center.y - this.floor;
            if (r > dy) {
                // This is where the sphere of radius r cuts the floor plane dy below the center.
                // For example, r = 5 and dy = 3 give a ground ring of radius 4. The check above
                // keeps the square root argument positive.
                double rf = Math.sqrt(r * r - dy * dy);
                Vec3 ground = new Vec3(this.center.x, this.floor + 0.08, this.center.z);
                g.softRing(ground, Geo.UP, rf, 0.8, EDGE.alpha(0.9F * end), 72);
                g.softRing(ground, Geo.UP, rf * 0.94, 2.5, VIOLET.alpha(0.5F * end * (1.0F - 0.5F * travel)), 72);
            }
        }
    }

    /** A hex shield opening facing along a normal. */
    private static final class GuardHex implements Effect {
        private final Vec3 at;
        private final Vec3 normal;
        private int age;
        private static final int LIFE = 8;

        private GuardHex(Vec3 at, Vec3 normal) {
            this.at = at;
            // A near-zero normal would not normalize cleanly, so the shield faces up instead.
            this.normal = normal.lengthSqr() < 1.0E-4 ? Geo.UP : normal.normalize();
        }

        @Override
        public boolean tick(ClientLevel level) {
            return ++this.age >= LIFE;
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float f = Mth.clamp((this.age + partialTick) / LIFE, 0.0F, 1.0F);
            float k = 1.0F - f;
            double r = 0.8 + 0.7 * easeOut(f);
            Vec3[] b = Geo.basis(this.normal);
            // The hexagon: bright edges over a violet fill fading toward the rim.
            Vec3 prev = null;
            // The loop runs i to 6 so the last vertex repeats the first and closes all six edges.
            for (int i = 0; i <= 6; i++) {
                double a = i * Math.PI / 3.0;
                Vec3 p = this.at.add(b[0].scale(Math.cos(a) * r)).add(b[1].scale(Math.sin(a) * r));
                if (prev != null) {
                    g.flatBar(prev, p, this.normal, 0.06, EDGE.alpha(0.9F * k));
                    g.tri(this.at, prev, p, VIOLET.alpha(0.35F * k), VIOLET.alpha(0.05F * k), VIOLET.alpha(0.05F * k));
                }
                prev = p;
            }
            // Faint neighbouring cells around it.
            for (int j = 0; j < 6; j++) {
                double a = j * Math.PI / 3.0 + Math.PI / 6.0;
                // For hexagons with corner radius r, neighbouring centers lie r * sqrt(3), about
                // 1.73 * r, away. They sit 30 degrees off the corners, toward the edge midpoints.
                Vec3 c = this.at.add(b[0].scale(Math.cos(a) * r * 1.73)).add(b[1].scale(Math.sin(a) * r * 1.73));
                g.softRing(c, this.normal, r * 0.85, 0.05, VIOLET.alpha(0.4F * k * k), 6);
            }
            g.flare(this.at, 0.8, WHITE.alpha(0.6F * k));
        }
    }

    /** Stars circling the head while the guardian is stunned. */
    private static final class StunStars implements Effect {
        private final int guardianId;
        private int age;

        private StunStars(int guardianId) {
            this.guardianId = guardianId;
        }

        @Override
        public boolean tick(ClientLevel level) {
            this.age++;
            VoidGuardianEntity guardian = guardian(level, this.guardianId);
            // The stars end when the guardian is gone, after 54 ticks, or, after a 4-tick grace,
            // once the combat state is no longer 3.
            return guardian == null || this.age > 54 || this.age > 4 && guardian.getCombatState() != 3;
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            VoidGuardianEntity guardian = Minecraft.getInstance().level == null ? null
                    : guardian(Minecraft.getInstance().level, this.guardianId);
            if (guardian == null) {
                return;
            }
            float t = this.age + partialTick;
            Vec3 head = eyes(guardian).add(0.0, 1.6, 0.0);
            for (int i = 0; i < 5; i++) {
                double a = t * 0.25 + i * Math.PI * 2.0 / 5.0;
                Vec3 p = head.add(Math.cos(a) * 1.6, Math.sin(a * 2.0) * 0.2, Math.sin(a) * 1.6);
                g.flare(p, 0.35, EDGE.alpha(0.9F));
                g.flare(p, 0.8, VIOLET.alpha(0.4F));
            }
        }
    }

    /** The guardian waking: eyes igniting, then a roar with a shock ring and particles. */
    private static final class Awakening implements Effect {
        private final int guardianId;
        private int age;

        private Awakening(int guardianId) {
            this.guardianId = guardianId;
        }

        @Override
        public boolean tick(ClientLevel level) {
            this.age++;
            VoidGuardianEntity guardian = guardian(level, this.guardianId);
            if (guardian == null) {
                return true;
            }
            // The roar fires at age 16. This must match the roar value in renderGlow.
            if (this.age == 16) {
                Vec3 c = core(guardian);
                add(new ShockShell(c, 9.0, 0.9, 16, EDGE));
                add(new Flare(eyes(guardian), 3.0, 14, EDGE));
                for (int i = 0; i < 60; i++) {
                    Vec3 d = randomDirection();
                    particle(level, i % 2 == 0 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL,
                            c.x, c.y, c.z, d.x * 0.6, d.y * 0.6, d.z * 0.6);
                }
                addShake(near(c, 40.0) * 0.7F);
            }
            return this.age > 46;
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            VoidGuardianEntity guardian = Minecraft.getInstance().level == null ? null
                    : guardian(Minecraft.getInstance().level, this.guardianId);
            if (guardian == null) {
                return;
            }
            float t = this.age + partialTick;
            int roar = 16;
            Vec3 eyes = eyes(guardian);
            // Eyes brighten up to the roar, then fade.
            float ignite = t < roar ? t / roar : Math.max(0.0F, 1.0F - (t - roar) / 20.0F);
            g.flare(eyes, 0.8 + 1.8 * ignite, EDGE.alpha(0.7F * ignite));
            if (t > roar) {
                // The rings expand over 22 ticks after the roar, finishing before the effect ends
                // at age 47.
                float f = Mth.clamp((t - roar) / 22.0F, 0.0F, 1.0F);
                Vec3 pos = guardian.getPosition(partialTick);
                g.softRing(pos.add(0.0, 0.1, 0.0), Geo.UP, 1.0 + 14.0 * easeOut(f), 0.8,
                        PALE.alpha(0.8F * (1.0F - f)), 64);
                g.softRing(core(guardian), Geo.UP, 1.0 + 10.0 * easeOut(f), 0.5,
                        VIOLET.alpha(0.7F * (1.0F - f)), 48);
            }
        }
    }
}
