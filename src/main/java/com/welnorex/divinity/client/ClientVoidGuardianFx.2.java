package com.welnorex.divinity.client;
import com.welnorex.divinity.entity.VoidGuardianEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientVoidGuardianFx {

    private static final Rgba EDGE = new Rgba(0.95F, 0.9F, 1.0F, 1.0F);
    private static final Rgba PALE = new Rgba(0.8F, 0.7F, 1.0F, 1.0F);
    private static final Rgba VIOLET = new Rgba(0.55F, 0.28F, 1.0F, 1.0F);
    private static final DustParticleOptions VOID_DUST =
            new DustParticleOptions(new Vector3f(0.45F, 0.2F, 0.9F), 1.6F);

    /**
     * Static client state shared by every guardian in the level.
     */
    private static final List<Effect> EFFECTS = new ArrayList<>();
    private static final Map<Integer, LanceForm> FORMING = new HashMap<>();
    private static final Map<Integer, LanceFlight> FLYING = new HashMap<>();
    private static final RandomSource RANDOM = RandomSource.create();

    private interface Effect {

        boolean tick(ClientLevel level);

        default void renderVoid(Geo g, float partialTick) {
        }

        default void renderGlow(Geo g, float partialTick) {
        }

        default void onRemoved() {
        }
    }

    /** Short light bloom: a growing additive sphere with a hot white core. */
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
            // Increments before comparing, so this reports finished once age reaches life: life 10
            // gives 10 ticks, and life 0 or 1 ends after the first tick.
            return ++age >= life;
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            // Adds partialTick so the effect interpolates between ticks; clamped because age +
            // partialTick can pass life on the last frame. Age 5, partial 0.5, life 10 gives 0.55.
            float f = Mth.clamp((age + partialTick) / life, 0.0F, 1.0F);
            // Quadratic fade-out: f 0.5 leaves a at 0.25.
            float a = (1.0F - f) * (1.0F - f);
            // The outer bloom grows from 0.7 to 1.2 times radius as it fades.
            g.flare(at, radius * (0.7 + 0.5 * f), color.alpha(0.8F * a));
            g.flare(at, radius * 0.3, WHITE.alpha(a));
        }
    }

    /** Expanding additive ring used for impacts and blasts. */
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
            // Radius eases out to full size, width shrinks to half and alpha falls from 0.9 to 0
            // over the life.
            g.billboardRing(at, radius * easeOut(f), width * (1.0F - 0.5F * f),
                    color.alpha((1.0F - f) * 0.9F), 40);
        }
    }

    /** Prefer the tracked part positions while fresh; otherwise fall back to body offsets. */
    private static Vec3 rightClaw(VoidGuardianEntity guardian) {
        // Tracked positions are used while fresh; otherwise fixed offsets from the body give an
        // approximate point.
        return partsFresh(guardian) ? guardian.clientRightClaw
                : guardian.bodyPoint(1.8, 2.6, -0.8);
    }

    private static Vec3 leftClaw(VoidGuardianEntity guardian) {
        return partsFresh(guardian) ? guardian.clientLeftClaw
                : guardian.bodyPoint(-1.8, 2.6, -0.8);
    }

    private static Vec3 core(VoidGuardianEntity guardian) {
        return partsFresh(guardian) ? guardian.clientCore
                : guardian.bodyPoint(0.0, 4.4, -0.7);
    }

    private static Vec3 eyes(VoidGuardianEntity guardian) {
        return partsFresh(guardian) ? guardian.clientEyes
                : guardian.bodyPoint(0.0, 6.2, -0.9);
    }

    private static float easeOut(float f) {
        f = Mth.clamp(f, 0.0F, 1.0F);
        // Fast start, slow finish: f 0.5 gives 0.75.
        return 1.0F - (1.0F - f) * (1.0F - f);
    }

    /** Burst of portal and end-rod particles flying out from the given point. */
    private static void voidBurst(ClientLevel level, Vec3 at, double size, int count) {
        for (int i = 0; i < count; i++) {
            Vec3 d = randomDirection();
            // Speed ranges from 0.25 to 0.7 times size.
            double speed = (0.25 + RANDOM.nextDouble() * 0.45) * size;
            particle(level, ParticleTypes.REVERSE_PORTAL, at.x, at.y, at.z,
                    d.x * speed, d.y * speed, d.z * speed);
            // Every third particle also gets an end rod: 40 particles give 14.
            if (i % 3 == 0) {
                particle(level, ParticleTypes.END_ROD, at.x, at.y, at.z,
                        d.x * speed * 0.7, d.y * speed * 0.7, d.z * speed * 0.7);
            }
        }
    }

    // ===== BLINK (from old position to new one) =====

    private static void blink(ClientLevel level, int id, Vec3 from, Vec3 to) {
        VoidGuardianEntity guardian = guardian(level, id);
        if (guardian != null) {
            guardian.startClientBlink();
        }
        // Both ends are lifted 3.6 to body height so the effect is not drawn at the feet.
        Vec3 a = from.add(0.0, 3.6, 0.0);
        Vec3 b = to.add(0.0, 3.6, 0.0);
        add(new VoidStep(a, b));
        for (int i = 0; i < 40; i++) {
            Vec3 d = randomDirection();
            // Particles start on a 2.5-block sphere around the old spot.
            Vec3 p = a.add(d.scale(2.5));
            // Velocity is 0.18 of the offset back to the centre, so each particle heads inward at
            // about 0.45 per tick.
            Vec3 v = a.subtract(p).scale(0.18);
            particle(level, ParticleTypes.REVERSE_PORTAL, p.x, p.y, p.z, v.x, v.y, v.z);
            bulk(level, ParticleTypes.SQUID_INK, a.x + spread(1.0), a.y + spread(3.0), a.z + spread(1.0),
                    0.0, 0.0, 0.0);
        }
        voidBurst(level, b, 1.4, 40);
        addShake(near(b, 24.0) * 0.25F);
    }

    // ===== STRIKE =====

    private static void strikeDash(ClientLevel level, int id, Vec3 from, Vec3 to, int ticks) {
        add(new ClawTear(id, from, to, ticks));
        Vec3 dir = to.subtract(from);
        // Skips the ink trail when the endpoints are within 0.01 of each other, so a zero-length
        // direction is never normalized.
        if (dir.lengthSqr() > 1.0E-4) {
            dir = dir.normalize();
            for (int i = 0; i < 24; i++) {
                // Points are scattered evenly along the whole segment, then jittered taller than
                // wide.
                Vec3 p = from.add(dir.scale(RANDOM.nextDouble() * from.distanceTo(to)))
                        .add(spread(1.5), spread(2.5), spread(1.5));
                bulk(level, ParticleTypes.SQUID_INK, p.x, p.y, p.z,
                        dir.x * 0.4, dir.y * 0.4, dir.z * 0.4);
            }
        }
        particle(level, ParticleTypes.GUST, from.x, from.y, from.z, 0.0, 0.0, 0.0);
    }

    private static void strikeHit(ClientLevel level, Vec3 at, Vec3 dir) {
        add(new SlashCross(at, dir));
        add(new Flare(at, 3.5, 10, VIOLET));
        add(new ShockShell(at, 4.5, 0.6, 10, EDGE));
        particle(level, ParticleTypes.SWEEP_ATTACK, at.x, at.y, at.z, 0.0, 0.0, 0.0);
        particle(level, ParticleTypes.FLASH, at.x, at.y, at.z, 0.0, 0.0, 0.0);
        for (int i = 0; i < 40; i++) {
            // Sprays biased along the hit direction.
            Vec3 d = randomDirection().add(dir.scale(0.8));
            particle(level, i % 2 == 0 ? ParticleTypes.CRIT : ParticleTypes.REVERSE_PORTAL,
                    at.x, at.y, at.z, d.x * 0.6, d.y * 0.6, d.z * 0.6);
            if (i % 3 == 0) {
                bulk(level, ParticleTypes.SQUID_INK, at.x, at.y, at.z, d.x * 0.3, d.y * 0.3, d.z * 0.3);
            }
        }
        addShake(near(at, 30.0) * 0.7F);
        // The screen flash plays only when the camera is within 3 blocks.
        if (camera().distanceTo(at) < 3.0) {
            addFlash(0.35F, 0x9A6BFF);
        }
    }

    // ===== LANCE =====

    private static void lanceSummon(ClientLevel level, int lanceId, Vec3 at,
                                    int guardianId, int targetId, int ticks) {
        LanceForm form = new LanceForm(lanceId, at, guardianId, targetId, ticks);
        // Keyed by lance id so lanceFire can find this form and end it.
        FORMING.put(lanceId, form);
        add(form);
        // Particles drawn inward toward the forming lance
        for (int i = 0; i < 10; i++) {
            Vec3 d = randomDirection();
            Vec3 p = at.add(d.scale(1.6));
            Vec3 v = at.subtract(p).scale(0.15);
            particle(level, ParticleTypes.END_ROD, p.x, p.y, p.z, v.x, v.y, v.z);
        }
    }

    private static void lanceFire(ClientLevel level, int lanceId, Vec3 from, Vec3 velocity, int life) {
        // Removes the form from the map and marks it done; a fire with no matching summon simply
        // starts the flight.
        LanceForm form = FORMING.remove(lanceId);
        if (form != null) {
            form.done = true;
        }
        LanceFlight flight = new LanceFlight(lanceId, from, velocity, life);
        FLYING.put(lanceId, flight);
        add(flight);
        add(new Flare(from, 1.8, 6, EDGE));
        add(new ShockShell(from, 1.6, 0.3, 6, VIOLET));
    }

    private static void lanceImpact(ClientLevel level, int lanceId, Vec3 at, Vec3 dir, boolean struck) {
        // Same pattern as lanceFire: an impact with no tracked flight still plays its burst.
        LanceFlight flight = FLYING.remove(lanceId);
        if (flight != null) {
            flight.done = true;
        }
        add(new Flare(at, struck ? 3.0 : 2.2, 10, VIOLET));
        add(new ShockShell(at, struck ? 3.0 : 2.0, 0.35, 8, EDGE));
        add(new Shatter(at, dir, struck ? 9 : 6));
        for (int i = 0; i < (struck ? 30 : 18); i++) {
            // Debris is biased against dir.
            Vec3 d = randomDirection().subtract(dir.scale(0.6));
            particle(level, i % 2 == 0 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL,
                    at.x, at.y, at.z, d.x * 0.35, d.y * 0.35, d.z * 0.35);
        }
        if (struck) {
            addShake(near(at, 20.0) * 0.45F);
        }
    }

    // ===== EXILE =====

    private static void exileMark(ClientLevel level, int guardianId, Vec3 center, float radius, int ticks) {
        // Searches for ground starting half a block above the centre. The sigil snaps to the
        // ground only when it lies within 2.5 blocks; otherwise it stays at the given height.
        double ground = groundY(level, center.x, center.z, center.y + 0.5);
        Vec3 base = Math.abs(ground - center.y) < 2.5 ? new Vec3(center.x, ground + 0.05, center.z) : center;
        add(new ExileSigil(guardianId, base, radius, ticks));
    }

    private static void exileBanish(ClientLevel level, Vec3 from, Vec3 to) {
        // Close any sigil around the spot the victim was taken from
        for (Effect effect : EFFECTS) {
            if (effect instanceof ExileSigil sigil
                    && horizontal(sigil.center, from) < sigil.radius + 1.5) {
                sigil.close(true);
            }
        }
        add(new Banishment(from, to));
        voidBurst(level, from.add(0.0, 1.0, 0.0), 1.2, 30);
        voidBurst(level, to.add(0.0, 1.0, 0.0), 1.0, 30);
        // Ink trail at the vacated spot
        for (int i = 0; i < 30; i++) {
            bulk(level, ParticleTypes.SQUID_INK, from.x + spread(1.0), from.y + RANDOM.nextDouble() * 3.0,
                    from.z + spread(1.0), 0.0, 0.05, 0.0);
        }
        // A close camera at the destination gets a dark flash and an extra fixed shake.
        if (camera().distanceTo(to) < 4.0) {
            addFlash(0.7F, 0x2A0A55);
            addShake(0.6F);
        }
        addShake(near(from, 20.0) * 0.3F);
    }

    private static void exileFizzle(ClientLevel level, Vec3 center, float radius) {
        for (Effect effect : EFFECTS) {
            if (effect instanceof ExileSigil sigil
                    && horizontal(sigil.center, center) < radius + 1.5) {
                sigil.close(false);
                add(new Shatter(sigil.center.add(0.0, 0.1, 0.0), Geo.UP, 10));
            }
        }
        for (int i = 0; i < 24; i++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            // End rods spawn on the ring edge and drift outward and slightly upward.
            particle(level, ParticleTypes.END_ROD, center.x + Math.cos(angle) * radius, center.y + 0.2,
                    center.z + Math.sin(angle) * radius, Math.cos(angle) * 0.12, 0.08, Math.sin(angle) * 0.12);
        }
    }

    // ===== NOVA =====

    private static void nova(ClientLevel level, Vec3 center, float radius, float speed) {
        for (Effect effect : EFFECTS) {
            // Ends every CoreCharge in the list, whichever guardian it belongs to.
            if (effect instanceof CoreCharge charge) {
                charge.done = true;
            }
        }
        add(new NovaWave(center, radius, speed));
        add(new Flare(center, 7.0, 12, EDGE));
        particle(level, ParticleTypes.FLASH, center.x, center.y, center.z, 0.0, 0.0, 0.0);
        particle(level, ParticleTypes.GUST_EMITTER_LARGE, center.x, center.y, center.z, 0.0, 0.0, 0.0);
        particle(level, ParticleTypes.SONIC_BOOM, center.x, center.y, center.z, 0.0, 0.0, 0.0);
        for (int i = 0; i < 80; i++) {
            Vec3 d = randomDirection();
            double v = 0.9 + RANDOM.nextDouble() * 0.8;
            particle(level, i % 3 == 0 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL,
                    center.x, center.y, center.z, d.x * v, d.y * v, d.z * v);
        }
        addShake(near(center, 40.0) * 0.9F);
        addFlash(near(center, 25.0) * 0.35F, 0xD9C4FF);
        farBoom(center, SoundEvents.WARDEN_SONIC_BOOM, 6.0F, 0.7F);
    }

    // ===== NEANT =====

    private static void neant(ClientLevel level, Vec3 center, float radius, float speed) {
        for (Effect effect : EFFECTS) {
            if (effect instanceof NeantGather gather) {
                // Releases every NeantGather in the list, whichever guardian it belongs to.
                gather.released = true;
            }
        }
        add(new NeantBurst(level, center, radius, speed));
        add(new Flare(center, 14.0, 16, EDGE));
        particle(level, ParticleTypes.EXPLOSION_EMITTER, center.x, center.y, center.z, 0.0, 0.0, 0.0);
        particle(level, ParticleTypes.FLASH, center.x, center.y, center.z, 0.0, 0.0, 0.0);
        for (int i = 0; i < 160; i++) {
            Vec3 d = randomDirection();
            double v = 1.0 + RANDOM.nextDouble() * 1.4;
            particle(level, i % 2 == 0 ? ParticleTypes.REVERSE_PORTAL : ParticleTypes.END_ROD,
                    center.x, center.y, center.z, d.x * v, d.y * v, d.z * v);
            if (i % 4 == 0) {
                bulk(level, ParticleTypes.SQUID_INK, center.x, center.y, center.z,
                        d.x * v * 0.5, d.y * v * 0.5, d.z * v * 0.5);
            }
        }
        addShake(near(center, 60.0) * 1.5F);
        addFlash(near(center, 40.0) * 0.8F, 0xF2E8FF);
        farBoom(center, SoundEvents.GENERIC_EXPLODE.value(), 8.0F, 0.45F);
    }

    // ===== DEFLECTION =====

    private static void deflect(ClientLevel level, Vec3 at, Vec3 normal) {
        add(new GuardHex(at, normal));
        for (int i = 0; i < 10; i++) {
            Vec3 d = randomDirection().add(normal.scale(1.2));
            particle(level, ParticleTypes.ENCHANTED_HIT, at.x, at.y, at.z,
                    d.x * 0.3, d.y * 0.3, d.z * 0.3);
        }
    }

    // ===== STUN =====

    private static void stun(ClientLevel level, int guardianId, Vec3 chest) {
        add(new Flare(chest, 6.0, 12, EDGE));
        add(new ShockShell(chest, 7.0, 0.8, 12, VIOLET));
        add(new Shatter(chest, randomDirection(), 16));
        add(new StunStars(guardianId));
        for (int i = 0; i < 70; i++) {
            Vec3 d = randomDirection();
            double v = 0.4 + RANDOM.nextDouble() * 0.6;
            particle(level, i % 2 == 0 ? ParticleTypes.ENCHANTED_HIT : ParticleTypes.END_ROD,
                    chest.x, chest.y, chest.z, d.x * v, d.y * v, d.z * v);
        }
        addShake(near(chest, 30.0) * 0.8F);
    }

    // ===== AWAKENING =====

    private static void awaken(ClientLevel level, int guardianId, Vec3 chest) {
        add(new Awakening(guardianId));
        for (int i = 0; i < 40; i++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            double r = 2.0 + RANDOM.nextDouble() * 4.0;
            // Dust rises from a 2 to 6 block ring, 4 below the chest.
            particle(level, VOID_DUST, chest.x + Math.cos(angle) * r, chest.y - 4.0, chest.z + Math.sin(angle) * r,
                    0.0, 0.12, 0.0);
        }
    }

    // ===== PHASE SHIFT =====

    private static void phase(ClientLevel level, int guardianId, int phase) {
        VoidGuardianEntity guardian = guardian(level, guardianId);
        if (guardian == null) {
            return;
        }
        // Burst from the guardian's back, spreading out to either side
        Vec3 back = guardian.bodyPoint(0.0, 4.6, 0.9);
        // Size grows with phase: phase 2 gives a 7.0 flare and a 12.0 shell.
        add(new Flare(back, 5.0 + phase, 14, VIOLET));
        add(new ShockShell(back, 8.0 + phase * 2.0, 0.8, 14, EDGE));
        for (int i = 0; i < 60; i++) {
            Vec3 d = randomDirection();
            // Splits particles to the left or right side by the sign of their random x.
            double side = d.x >= 0.0 ? 1.0 : -1.0;
            // Subtracting the position turns a body-relative point into a direction that turns
            // with the guardian, used as the velocity.
            Vec3 v = guardian.bodyPoint(side * 0.8, 0.4 + Math.abs(d.y) * 0.6, 0.4).subtract(guardian.position());
            particle(level, i % 2 == 0 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL,
                    back.x, back.y, back.z, v.x * 0.5, v.y * 0.5, v.z * 0.5);
        }
        addShake(near(back, 40.0) * 0.6F);
    }

    // ===== DEATH =====

    private static void death(ClientLevel level, Vec3 center, int phase) {
        add(new Unmaking(level, center, phase));
        particle(level, ParticleTypes.FLASH, center.x, center.y, center.z, 0.0, 0.0, 0.0);
        addFlash(near(center, 50.0) * 0.9F, 0xFFFFFF);
        addShake(near(center, 60.0) * 1.3F);
        farBoom(center, SoundEvents.WITHER_DEATH, 6.0F, 0.5F);
    }

    // ===== THE SEAL =====

    private static void sealReject(ClientLevel level, Vec3 relic) {
        add(new SealPulse(relic, false));
        for (int i = 0; i < 16; i++) {
            Vec3 d = randomDirection();
            particle(level, ParticleTypes.ENCHANTED_HIT, relic.x + d.x * 2.5, relic.y + d.y * 2.5,
                    relic.z + d.z * 2.5, d.x * 0.1, d.y * 0.1, d.z * 0.1);
        }
    }

    private static void sealBreak(ClientLevel level, Vec3 relic) {
        add(new SealPulse(relic, true));
        add(new Shatter(relic, Geo.UP, 24));
        add(new Flare(relic, 6.0, 20, EDGE));
        for (int i = 0; i < 60; i++) {
            Vec3 d = randomDirection();
            particle(level, ParticleTypes.END_ROD, relic.x + d.x * 3.5, relic.y + d.y * 3.5,
                    relic.z + d.z * 3.5, d.x * 0.25, d.y * 0.25, d.z * 0.25);
        }
    }

// ===== AEGIS =====

    /** Fibonacci-sphere directions for the aegis's hexagon field. */
    private static final Vec3[] CELLS = fibonacciSphere(46);
    private static final double AEGIS_RADIUS = 4.5;

    private static Vec3[] fibonacciSphere(int n) {
        Vec3[] points = new Vec3[n];
        // The golden angle, about 2.4 rad, spreads successive points evenly around the sphere.
        double golden = Math.PI * (3.0 - Math.sqrt(5.0));
        for (int i = 0; i < n; i++) {
            // Heights step by 2/n, and the half-step offset keeps points off the poles. With n 46
            // the first y is about 0.978.
            double y = 1.0 - (i + 0.5) * 2.0 / n;
            // Radius of the circle at height y, so each point lies on the unit sphere.
            double r = Math.sqrt(1.0 - y * y);
            double a = golden * i;
            points[i] = new Vec3(Math.cos(a) * r, y, Math.sin(a) * r);
        }
        return points;
    }

    private static Vec3 aegisCenter(VoidGuardianEntity guardian, float partialTick) {
        return guardian.getPosition(partialTick).add(0.0, 3.9 + guardian.clientHover, 0.0);
    }

    /** The aegis: a spinning sphere of pale hexagon cells that tightens on riposte. */
    private static void renderAegis(Geo g, VoidGuardianEntity guardian, float partialTick) {
        // Skips drawing when the product of aegis and presence is at or below 0.01, or the
        // guardian is invisible.
        float k = guardian.getClientAegis(partialTick) * presence(guardian, partialTick);
        if (k <= 0.01F || guardian.isInvisible()) {
            return;
        }
        float riposte = guardian.getClientRiposte(partialTick);
        float time = guardian.tickCount + partialTick;
        Vec3 center = aegisCenter(guardian, partialTick);
        // A full riposte shrinks the shell by 8%, from 4.5 to 4.14.
        double radius = AEGIS_RADIUS * (1.0 - 0.08 * riposte);
        // A full riposte makes the cells up to 3.2 times brighter. The sine pulse swings between
        // 0.7 and 1.0 with a period of about 42 ticks.
        float bright = k * (1.0F + 2.2F * riposte) * (0.85F + 0.15F * Mth.sin(time * 0.15F));
        // At 0.008 rad per tick, a full turn takes about 785 ticks.
        double spin = time * 0.008;
        double cos = Math.cos(spin);
        double sin = Math.sin(spin);
        Vec3 toCamera = g.camera.subtract(center).normalize();
        for (Vec3 cell : CELLS) {
            // Slow spin around Y
            Vec3 n = new Vec3(cell.x * cos - cell.z * sin, cell.y, cell.x * sin + cell.z * cos);
            // Cells seen edge-on glow brightest; cells facing toward or away from the camera fade
            double facing = Math.abs(n.dot(toCamera));
            // Cells seen edge-on get 1.0, and cells facing the camera or facing away drop to 0.3.
            float edge = (float) (0.3 + 0.7 * (1.0 - facing));
            Vec3 c = center.add(n.scale(radius));
            // The two returned vectors serve as the hexagon's in-plane axes around normal n.
            Vec3[] b = Geo.basis(n);
            double hex = 0.62;
            Vec3 prev = null;
            // Runs to 6 inclusive so the seventh vertex lands back on the first and closes the
            // hexagon with six bars.
            for (int i = 0; i <= 6; i++) {
                double a = i * Math.PI / 3.0;
                Vec3 p = c.add(b[0].scale(Math.cos(a) * hex)).add(b[1].scale(Math.sin(a) * hex));
                if (prev != null) {
                    g.flatBar(prev, p, n, 0.035, PALE.alpha(0.22F * bright * edge));
                }
                prev = p;
            }
        }
        // Faint outer halo shell
        g.billboardRing(center, radius, 0.3, EDGE.alpha(0.4F * bright), 64);
        g.billboardRing(center, radius * 0.94, 1.2, VIOLET.alpha(0.12F * bright), 48);
        // The inner flare shows only while a riposte is active.
        if (riposte > 0.0F) {
            g.flare(center, radius * 0.6, VIOLET.alpha(0.25F * riposte));
        }
    }

}
