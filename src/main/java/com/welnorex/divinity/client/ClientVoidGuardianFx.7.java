package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.VoidGuardianEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(value = Dist.CLIENT, modid = "divinity")
public final class ClientVoidGuardianFx {

    private static final Rgba WHITE = new Rgba(1.0F, 1.0F, 1.0F, 1.0F);
    private static final Rgba EDGE = new Rgba(0.95F, 0.9F, 1.0F, 1.0F);
    private static final Rgba PALE = new Rgba(0.8F, 0.7F, 1.0F, 1.0F);
    private static final Rgba VIOLET = new Rgba(0.55F, 0.28F, 1.0F, 1.0F);

    /**
     * Lances gathering at their slot, keyed by lance id.
     */
    private static final Map<Integer, LanceForm> FORMING = new HashMap<>();
    /**
     * Lances in flight, keyed by lance id.
     */
    private static final Map<Integer, LanceFlight> FLYING = new HashMap<>();

    private static final RandomSource RANDOM = RandomSource.create();

    // ====================================================================
    // One-shot effects
    // ====================================================================

    private interface Effect {
        /**
         * @return true when finished and should be removed
         */
        boolean tick(ClientLevel level);

        /** Void geometry. */
        default void renderVoid(Geo g, float partialTick) {
        }

        /** Glowing geometry (rings, streaks, flares). */
        default void renderGlow(Geo g, float partialTick) {
        }

        /** Called when removed, for effects with external bookkeeping. */
        default void onRemoved() {
        }
    }

    /**
     * Shards flying out from a point.
     */
    private static final class Shatter implements Effect {
        private final Vec3[] pos;
        private final Vec3[] vel;
        private final Vec3[] spin;
        private int age;

        private Shatter(Vec3 at, Vec3 bias, int count) {
            this.pos = new Vec3[count];
            this.vel = new Vec3[count];
            this.spin = new Vec3[count];
            for (int i = 0; i < count; i++) {
                pos[i] = at;
                // The bias is scaled by 0.4 before normalizing, so it tilts the spread without
                // fixing it. Speed is 0.25 to 0.6 per tick.
                vel[i] = randomDirection().add(bias.scale(0.4)).normalize()
                        .scale(0.25 + RANDOM.nextDouble() * 0.35);
                spin[i] = randomDirection();
            }
        }

        @Override
        public boolean tick(ClientLevel level) {
            for (int i = 0; i < pos.length; i++) {
                pos[i] = pos[i].add(vel[i]);
                // Drag of 0.86 per tick plus a 0.01 fall each tick.
                vel[i] = vel[i].scale(0.86).add(0, -0.01, 0);
            }
            return ++age >= LIFE;
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            // Only every other shard gets a void streak; the glow pass draws them all.
            for (int i = 0; i < pos.length; i += 2) {
                Vec3 p = pos[i].add(vel[i].scale(partialTick));
                // The void streak shrinks linearly to nothing at LIFE.
                Vec3 d = spin[i].scale(0.35 * (1.0 - age / (double) LIFE));
                g.voidStreak(p.subtract(d), p.add(d), 0.12, 0.0);
            }
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float k = 1.0F - Mth.clamp((age + partialTick) / LIFE, 0.0F, 1.0F);
            for (int i = 0; i < pos.length; i++) {
                Vec3 p = pos[i].add(vel[i].scale(partialTick));
                Vec3 d = spin[i].scale(0.45);
                g.streak(p.subtract(d), p.add(d), 0.1, 0.02,
                        EDGE.alpha(k), VIOLET.alpha(0.6F * k));
            }
        }

        private static final int LIFE = 18;
    }

    /**
     * The blink: collapse at the departure point, drag, rebuild at the arrival point.
     */
    private static final class VoidStep implements Effect {
        private final Vec3 from;
        private final Vec3 to;
        private int age;

        private VoidStep(Vec3 from, Vec3 to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public boolean tick(ClientLevel level) {
            return ++age >= LIFE;
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            float t = age + partialTick;
            // collapse at the departure point
            g.voidOrb(from, 2.4 * Math.max(0.0, 1.0 - t / 6.0));
            // rushing wake between the two points
            if (t < 4.0F) {
                g.voidStreak(from, to, 0.25 * (1.0F - t / 4.0F), 0.25 * (1.0F - t / 4.0F));
            }
            // rebuild at the arrival point: small, then swelling, then settling
            double out = t < 3.0F ? 2.6 * t / 3.0 : 2.6 * Math.max(0.0, 1.0 - (t - 3.0F) / 7.0F);
            g.voidOrb(to, out);
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float t = age + partialTick;
            float f = t / LIFE;
            // collapse flash
            float a = 1.0F - Mth.clamp(t / 6.0F, 0.0F, 1.0F);
            g.billboardRing(from, 2.4 * a + 0.1, 0.4, EDGE.alpha(a), 32);
            // wake streaks between the two points
            if (t < 5.0F) {
                float k = 1.0F - t / 5.0F;
                g.streak(from, to, 0.35 * k, 0.35 * k, VIOLET.alpha(0.8F * k), VIOLET.alpha(0.8F * k));
                g.streak(from, to, 0.08, 0.08, WHITE.alpha(k), WHITE.alpha(k));
            }
            // the rebuilt body's light
            float b = 1.0F - Mth.clamp((t - 2.0F) / 12.0F, 0.0F, 1.0F);
            g.billboardRing(to, 1.0 + 6.0 * easeOut(f), 0.5, VIOLET.alpha(0.8F * b), 40);
            g.softRing(to.add(0, -3.4, 0), Geo.UP, 1.0 + 5.0 * easeOut(f), 0.6,
                    PALE.alpha(0.6F * b), 40);
            g.flare(to, 3.0, EDGE.alpha(0.5F * b));
        }

        private static final int LIFE = 16;
    }

    /**
     * Void gathering at the right claw: particles converge into the claw and a
     * growing ball swells there. Tracks the claw for the whole charge.
     */
    private static final class ClawCharge implements Effect {
        private final int guardianId;
        private final int ticks;
        private int age;

        private ClawCharge(int guardianId, int ticks) {
            this.guardianId = guardianId;
            this.ticks = ticks;
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            VoidGuardianEntity guardian = guardian(level, guardianId);
            // stop once the charge time is over or the guardian has left this action
            if (guardian == null || age > ticks + 1
                    || (age > 2 && guardian.getClientAction() != 1)) {
                return true;
            }
            Vec3 claw = rightClaw(guardian);
            // a few particles fall from around the claw into it
            for (int i = 0; i < 3; i++) {
                Vec3 d = randomDirection();
                Vec3 p = claw.add(d.scale(2.0 + RANDOM.nextDouble() * 2.0));
                Vec3 v = claw.subtract(p).scale(0.2);
                particle(level, i == 0 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL,
                        p.x, p.y, p.z, v.x, v.y, v.z);
            }
            return false;
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            VoidGuardianEntity guardian = Minecraft.getInstance().level == null ? null
                    : guardian(Minecraft.getInstance().level, guardianId);
            if (guardian == null) {
                return;
            }
            float f = Mth.clamp((age + partialTick) / ticks, 0.0F, 1.0F);
            g.voidOrb(rightClaw(guardian), 0.25 + 0.55 * f);
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            VoidGuardianEntity guardian = Minecraft.getInstance().level == null ? null
                    : guardian(Minecraft.getInstance().level, guardianId);
            if (guardian == null) {
                return;
            }
            float t = age + partialTick;
            float f = Mth.clamp(t / ticks, 0.0F, 1.0F);
            Vec3 claw = rightClaw(guardian);
            // a bright focus that swells
            g.billboardRing(claw, 0.3 + 0.6 * f, 0.15, EDGE.alpha(0.9F), 24);
            g.flare(claw, 1.0 + 2.0 * f, VIOLET.alpha(0.3F + 0.5F * f));
            // rings collapsing inward, gathering
            for (int i = 0; i < 3; i++) {
                // Each ring loops every 1 / 0.12 ≈ 8.3 ticks, with the three a third of a cycle
                // apart. The radius shrinks from 3.9 to 0.4 while alpha rises, so the rings
                // brighten as they close in.
                float phase = (t * 0.12F + i / 3.0F) % 1.0F;
                g.billboardRing(claw, (1.0F - phase) * 3.5 + 0.4, 0.12 + 0.2 * (1.0F - phase),
                        VIOLET.alpha(phase * 0.7F), 28);
            }
            // threads reaching in from around the claw, sliding into it
            for (int i = 0; i < 6; i++) {
                // Six threads 60 degrees apart, turning 0.15 rad per tick. The y wobble runs at
                // 0.7 of that rate, and normalize keeps every reach at 3.5.
                double angle = t * 0.15 + i * Math.PI / 3.0;
                Vec3 out = new Vec3(Math.cos(angle), Math.sin(angle * 0.7) * 0.6, Math.sin(angle)).normalize();
                g.streak(claw.add(out.scale(3.5)), claw.add(out.scale(0.6)), 0.04, 0.14,
                        VIOLET.alpha(0.0F), EDGE.alpha(0.6F * f));
            }
        }
    }

    /**
     * The trail left by the right claw's swing.
     */
    private static final class ClawTear implements Effect {
        private final int guardianId;
        private final Vec3 from;
        private final Vec3 to;
        private final int ticks;
        private final List<Vec3> trail = new ArrayList<>();
        private final List<Integer> born = new ArrayList<>();
        private int age;

        private ClawTear(int guardianId, Vec3 from, Vec3 to, int ticks) {
            this.guardianId = guardianId;
            this.from = from;
            this.to = to;
            this.ticks = ticks;
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            VoidGuardianEntity guardian = guardian(level, guardianId);
            if (guardian != null && age <= ticks + 2) {
                Vec3 claw = rightClaw(guardian);
                // A point is added only after the claw moves more than 0.2 blocks (0.04 squared),
                // so a still claw adds no duplicates.
                if (trail.isEmpty() || trail.get(trail.size() - 1).distanceToSqr(claw) > 0.04) {
                    trail.add(claw);
                    born.add(age);
                }
                bulk(level, ParticleTypes.REVERSE_PORTAL, claw.x, claw.y, claw.z, 0, 0, 0);
            }
            // Each point expires FADE ticks after it was added; born and trail are kept
            // index-aligned, so both are trimmed together.
            while (!born.isEmpty() && age - born.get(0) > FADE) {
                born.remove(0);
                trail.remove(0);
            }
            // Ends only once the swing time is long past and every point has faded. Points stop
            // being added after age ticks + 2, so the trail is empty by ticks + 12.
            return age > ticks + FADE + 4 && trail.isEmpty();
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            if (trail.size() >= 2) {
                g.voidRibbon(trail, 0.35);
            }
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            if (trail.size() >= 2) {
                g.ribbon(trail, 0.6, VIOLET.alpha(0.8F), true);
                g.ribbon(trail, 0.12, WHITE.alpha(0.9F), true);
            }
            float k = 1.0F - Mth.clamp((age + partialTick) / (ticks + 4.0F), 0.0F, 1.0F);
            if (k > 0) {
                // long pale claw marks fading behind the gash
                Vec3 dir = to.subtract(from);
                Vec3 side = dir.cross(Geo.UP);
                // The cross product vanishes when the swing is vertical or from equals to, so the
                // x axis stands in.
                side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
                for (int i = -2; i <= 2; i++) {
                    // Marks sit 0.9 apart sideways, from -1.8 to 1.8. Java's signed remainder
                    // lifts the i = 1 mark by 1.5, drops the i = -1 mark by 1.5 and keeps the
                    // other three level.
                    Vec3 o = side.scale(i * 0.9).add(0, (i % 2) * 1.5, 0);
                    g.streak(from.add(o), to.add(o), 0.02, 0.08, PALE.alpha(0.0F), PALE.alpha(0.35F * k));
                }
            }
        }

        private static final int FADE = 9;
    }

    /**
     * An X of void cutting across the cast point.
     */
    private static final class SlashCross implements Effect {
        private final Vec3 at;
        private final Vec3 a;
        private final Vec3 b;
        private int age;

        private SlashCross(Vec3 at, Vec3 dir) {
            this.at = at;
            // A near-zero direction falls back to +z instead of normalizing noise.
            Vec3 d = dir.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : dir.normalize();
            Vec3[] basis = Geo.basis(d);
            // The sum and difference of the first two basis vectors give the two strokes of the X.
            this.a = basis[0].add(basis[1]).normalize();
            this.b = basis[0].subtract(basis[1]).normalize();
        }

        @Override
        public boolean tick(ClientLevel level) {
            return ++age >= LIFE;
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            float f = Mth.clamp((age + partialTick) / LIFE, 0.0F, 1.0F);
            // The length reaches full at f = 0.25, about 3.5 of the 14 ticks, then holds while the
            // width thins to 0.
            double len = 1.8 * easeOut(Math.min(1.0F, f * 4.0F));
            double w = 0.22 * (1.0F - f);
            g.voidStreak(at.subtract(a.scale(len)), at.add(a.scale(len)), w, w);
            g.voidStreak(at.subtract(b.scale(len)), at.add(b.scale(len)), w, w);
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float f = Mth.clamp((age + partialTick) / LIFE, 0.0F, 1.0F);
            float k = 1.0F - f;
            double len = 2.1 * easeOut(Math.min(1.0F, f * 4.0F));
            for (Vec3 d : new Vec3[]{a, b}) {
                g.streak(at.subtract(d.scale(len)), at.add(d.scale(len)), 0.5 * k, 0.5 * k,
                        VIOLET.alpha(0.8F * k), VIOLET.alpha(0.8F * k));
                g.streak(at.subtract(d.scale(len)), at.add(d.scale(len)), 0.1, 0.1,
                        WHITE.alpha(k), WHITE.alpha(k));
            }
        }

        private static final int LIFE = 14;
    }

    // ====================================================================
    // Lances (persistent, keyed)
    // ====================================================================

    /**
     * A lance swelling in its slot, turning to its target while it grows.
     */
    private static final class LanceForm implements Effect {
        private final int lanceId;
        private final Vec3 at;
        private final int guardianId;
        private final int targetId;
        private final int ticks;
        private int age;
        /**
         * Not private so the enclosing class can end the effect; it takes hold on the next tick,
         * not at once.
         */
        boolean done;
        Vec3 dir = new Vec3(0, 0, 1);

        private LanceForm(int lanceId, Vec3 at, int guardianId, int targetId, int ticks) {
            this.lanceId = lanceId;
            this.at = at;
            this.guardianId = guardianId;
            this.targetId = targetId;
            this.ticks = ticks;
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            // keep turning toward the target, or along the guardian's facing without one
            Entity target = targetId < 0 ? null : level.getEntity(targetId);
            if (target != null) {
                Vec3 to = target.getBoundingBox().getCenter().subtract(at);
                if (to.lengthSqr() > 1.0e-4) {
                    dir = to.normalize();
                }
            } else {
                VoidGuardianEntity guardian = guardian(level, guardianId);
                if (guardian != null) {
                    // Pitch 0 keeps the fallback direction horizontal.
                    dir = Vec3.directionFromRotation(0.0F, guardian.getYRot());
                }
            }
            if (age % 2 == 0) {
                bulk(level, ParticleTypes.END_ROD, at.x + spread(0.4), at.y + spread(0.4),
                        at.z + spread(0.4), 0, 0, 0);
            }
            // Without done, the form ends 12 ticks after its charge time.
            return done || age > ticks + 12;
        }

        @Override
        public void onRemoved() {
            // Two-argument remove drops the entry only while it still maps to this instance, so a
            // newer lance stored under the same id is not evicted when an older one finishes.
            FORMING.remove(lanceId, this);
        }

        private float grown(float partialTick) {
            // Growth always takes 8 ticks, regardless of the charge length.
            return easeOut(Mth.clamp((age + partialTick) / 8.0F, 0.0F, 1.0F));
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            drawLanceVoid(g, at, dir, 3.4 * grown(partialTick));
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float k = grown(partialTick);
            float t = age + partialTick;
            drawLanceLight(g, at, dir, 3.4 * k, k);
            // a pulsing ring around the lance's tail
            g.softRing(at, dir, 0.55 + 0.1 * Mth.sin(t * 0.5F), 0.08, EDGE.alpha(0.7F * k), 20);
        }
    }

    /**
     * A lance in flight, moved from its start point by its velocity.
     */
    private static final class LanceFlight implements Effect {
        private final int lanceId;
        private final Vec3 from;
        private final Vec3 velocity;
        private final Vec3 dir;
        private final int life;
        private int age;
        /**
         * Same as for forming lances: checked on the next tick, ending the flight before its life
         * runs out.
         */
        boolean done;

        private LanceFlight(int lanceId, Vec3 from, Vec3 velocity, int life) {
            this.lanceId = lanceId;
            this.from = from;
            this.velocity = velocity;
            // Zero velocity falls back to +z so the lance still has an orientation.
            this.dir = velocity.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : velocity.normalize();
            this.life = life;
        }

        private Vec3 pos(float partialTick) {
            // Travel is capped at life ticks, so during the three extra ticks before removal the
            // lance holds at from + velocity * life instead of overshooting.
            return from.add(velocity.scale(Math.min(age + partialTick, life)));
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            Vec3 p = pos(0);
            bulk(level, ParticleTypes.REVERSE_PORTAL, p.x, p.y, p.z, 0, 0, 0);
            if (age % 2 == 0) {
                bulk(level, ParticleTypes.END_ROD, p.x, p.y, p.z, -dir.x * 0.05, -dir.y * 0.05, -dir.z * 0.05);
            }
            return done || age > life + 3;
        }

        @Override
        public void onRemoved() {
            // Same guard as for forming lances: only this instance's own entry is removed, never a
            // replacement under the same id.
            FLYING.remove(lanceId, this);
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            // Backing off 1.7, half the 3.4 length, centres the lance on its flight position.
            drawLanceVoid(g, pos(partialTick).subtract(dir.scale(1.7)), dir, 3.4);
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            Vec3 tail = pos(partialTick).subtract(dir.scale(1.7));
            drawLanceLight(g, tail, dir, 3.4, 1.0F);
            // a fading tail: from the start point while it is near, else a fixed length behind
            Vec3 start = from.distanceToSqr(tail) < 64 ? from : tail.subtract(dir.scale(8.0));
            g.streak(start, tail, 0.0, 0.3, VIOLET.alpha(0.0F), VIOLET.alpha(0.55F));
            g.streak(start, tail, 0.0, 0.06, WHITE.alpha(0.0F), WHITE.alpha(0.7F));
        }
    }

    /**
     * Elongated diamond of void from tail to tip.
     */
    private static void drawLanceVoid(Geo g, Vec3 tail, Vec3 dir, double length) {
        // Lengths of 0.05 or less are skipped, so nothing is drawn during the first instants of
        // growth.
        if (length <= 0.05) {
            return;
        }
        Vec3[] b = Geo.basis(dir);
        Vec3 tip = tail.add(dir.scale(length));
        // The widest point sits at 62% of the length.
        Vec3 mid = tail.add(dir.scale(length * 0.62));
        for (Vec3 side : b) {
            Vec3 w = side.scale(0.2);
            Vec3 tw = side.scale(0.07);
            g.voidQuad(tail.add(tw), mid.add(w), mid.subtract(w), tail.subtract(tw));
            // The repeated tip collapses this quad into a triangle.
            g.voidQuad(mid.add(w), tip, tip, mid.subtract(w));
        }
    }

    /**
     * The lance's blade light: a widening shaft, a tapering blade, flares at tip and midsection.
     */
    private static void drawLanceLight(Geo g, Vec3 tail, Vec3 dir, double length, float k) {
        if (length <= 0.05) {
            return;
        }
        Vec3 tip = tail.add(dir.scale(length));
        Vec3 mid = tail.add(dir.scale(length * 0.62));
        g.streak(tail, mid, 0.18, 0.42, VIOLET.alpha(0.5F * k), VIOLET.alpha(0.8F * k));
        // The blade light runs 0.4 past the void tip.
        g.streak(mid, tip.add(dir.scale(0.4)), 0.42, 0.0, EDGE.alpha(0.8F * k), WHITE.alpha(k));
        g.flare(tip, 0.7, WHITE.alpha(0.9F * k));
        g.flare(mid, 0.9, VIOLET.alpha(0.4F * k));
    }
}
