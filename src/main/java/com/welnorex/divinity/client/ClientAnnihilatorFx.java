/*
 * Turns effect payloads from the server into short-lived visual state, advances that state on each
 * client tick, and draws it when render is called with a geometry helper. handle appends novas,
 * bolts and charged shots to static lists and stamps the recoil map. onClientTick decays shake,
 * steps bolts (which can spawn bursts), and clears everything when no level is loaded. render
 * draws novas, bolts, bursts and shots and prunes the expired ones by age. onCameraAngles turns
 * the shared shake value into camera wobble.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.annihilator.AnnihilatorFiring;
import com.welnorex.divinity.annihilator.AnnihilatorMode;
import com.welnorex.divinity.annihilator.AnnihilatorStats;
import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.network.AnnihilatorFxPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * The Annihilator's client-side presentation state: detonations, travelling bolts, impacts,
 * the charged-shot beam, screen shake and arm recoil. Everything here is cosmetic and fed by
 * {@link AnnihilatorFxPayload}.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientAnnihilatorFx {
    /**
     * Base color for cores and flashes, and the color mixed into mode colors to brighten them.
     */
    private static final DivineFxGeo.Rgba WHITE = new DivineFxGeo.Rgba(1.0f, 1.0f, 1.0f, 1.0f);

    /**
     * Lifetimes in game ticks; render removes an entry once its age exceeds the matching value.
     */
    private static final int NOVA_TICKS = 34;
    private static final int CHARGED_TICKS = 22;
    private static final int BURST_TICKS = 8;
    /**
     * A charged shot longer than this is skipped entirely by renderCharged, impact included,
     * because the check returns before the impact is drawn.
     */
    private static final double MAX_LANCE_LENGTH = 800.0;

    /**
     * start is the game tick of creation, compared against the interpolated render time to get the
     * age.
     */
    private record Nova(Vec3 at, float radius, long start) {
    }

    private record Burst(Vec3 at, DivineFxGeo.Rgba color, double size, long start) {
    }

    private record Shot(Vec3 from, Vec3 to, float radius, DivineFxGeo.Rgba color, long start) {
    }

    /**
     * A client-simulated projectile that follows the server's start point and velocity, keeping
     * the last two positions for interpolation between ticks.
     */
    private static final class Bolt {
        final Vec3 serverStart;
        final Vec3 velocity;
        final Vec3 offset; // muzzle position minus the server start
        final double radius;
        final DivineFxGeo.Rgba color;
        final int maxTicks;
        final int shooter;
        int age;
        Vec3 position; // position at the current tick
        Vec3 previous;

        Bolt(Vec3 serverStart, Vec3 clientStart, Vec3 velocity, double radius, DivineFxGeo.Rgba color, int maxTicks,
                int shooter) {
            this.serverStart = serverStart;
            this.velocity = velocity;
            // Storing the gap lets the bolt appear at the visible muzzle and still converge onto
            // the server path.
            this.offset = clientStart.subtract(serverStart);
            this.radius = radius;
            this.color = color;
            this.maxTicks = maxTicks;
            this.shooter = shooter;
            this.position = clientStart;
            this.previous = clientStart;
        }

        /** Position at tick t; the client muzzle offset fades out over the first three ticks. */
        Vec3 at(double t) {
            // At t=0, k=1 and the result is the client start; at t=1.5 half the offset remains;
            // from t=3 on only the server path is used.
            double k = Math.max(0.0, 1.0 - t / 3.0);
            return serverStart.add(velocity.scale(t)).add(offset.scale(k));
        }
    }

    /**
     * Shared by handle, the tick handler and render. Bolts are removed only in tickBolts, and the
     * other lists only in render or when the level is gone.
     */
    private static final List<Nova> NOVAS = new ArrayList<>();
    private static final List<Bolt> BOLTS = new ArrayList<>();
    private static final List<Burst> BURSTS = new ArrayList<>();
    private static final List<Shot> SHOTS = new ArrayList<>();

    /** Game time of each shooter's last charged discharge, keyed by {@link #key}. */
    private static final Map<Long, Long> RECOIL = new HashMap<>();

    /**
     * Camera shake strength. Raised only through Math.max, multiplied by 0.86 each client tick,
     * and applied while above 0.003.
     */
    private static float shake;

    private ClientAnnihilatorFx() {
    }

    /**
     * Gives each entity two slots, one per hand value; for example shooter 5 maps to 10 with hand
     * 0 and to 11 with hand 1.
     */
    private static long key(int shooter, int hand) {
        return shooter * 2L + hand;
    }

    /**
     * Drops the payload when no level is loaded. A negative shooter id means there is no shooter
     * entity, and any hand value other than 0 counts as the off hand. Kinds not listed fall to the
     * empty default and are ignored.
     */
    public static void handle(AnnihilatorFxPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        long now = level.getGameTime();
        Entity shooterEntity = payload.shooter() >= 0 ? level.getEntity(payload.shooter()) : null;
        Player shooter = shooterEntity instanceof Player player ? player : null;
        InteractionHand hand = payload.hand() == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;

        switch (payload.kind()) {
            case AnnihilatorFxPayload.KIND_NOVA -> {
                // 120 particles, every fourth one a firework. Each velocity takes a Gaussian
                // direction biased upward (y scaled by 0.6 and shifted by 0.3), normalized to a
                // speed between 0.4 and 1.5.
                NOVAS.add(new Nova(payload.at(), payload.size(), now));
                RandomSource random = level.random;
                Vec3 at = payload.at();
                for (int k = 0; k < 120; k++) {
                    Vec3 v = new Vec3(random.nextGaussian(), random.nextGaussian() * 0.6 + 0.3, random.nextGaussian())
                            .normalize().scale(0.4 + random.nextDouble() * 1.1);
                    level.addParticle(k % 4 == 0 ? ParticleTypes.FIREWORK : ParticleTypes.END_ROD,
                            at.x, at.y, at.z, v.x, v.y, v.z);
                }
                // The shake falls off with camera distance, reaching zero at 48 blocks.
                shakeFrom(payload.at(), 1.6f, 48.0);
            }
            case AnnihilatorFxPayload.KIND_BOLT -> {
                // For bolts, payload.to() is a per-tick velocity rather than a point. The visible
                // start is the shooter's muzzle when the shooter is a known player, otherwise the
                // server position.
                Vec3 start = shooter != null ? AnnihilatorBeamRenderer.muzzle(shooter, hand, 1.0f) : payload.at();
                double speed = payload.to().length();
                // Lifetime is range divided by speed, rounded up, with speed floored at 0.5 so a
                // zero velocity still gives a finite count; for example a range of 60 at speed 4
                // gives 15 ticks.
                int ticks = (int) Math.ceil(AnnihilatorStats.BLASTER_RANGE / Math.max(0.5, speed));
                BOLTS.add(new Bolt(payload.at(), start, payload.to(), payload.size(),
                        AnnihilatorVisuals.modeColor(AnnihilatorMode.BLASTER, false), ticks, payload.shooter()));
                // Only the local player's own shots add the small kick.
                if (shooter == mc.player) {
                    shake = Math.max(shake, 0.05f);
                }
            }
            case AnnihilatorFxPayload.KIND_CHARGED -> {
                // Charged shot: beam from the muzzle to the impact, plus recoil.
                Vec3 start = shooter != null ? AnnihilatorBeamRenderer.muzzle(shooter, hand, 1.0f) : payload.at();
                DivineFxGeo.Rgba color = AnnihilatorVisuals.modeColor(AnnihilatorMode.CHARGED, false);
                // Here payload.to() is the impact point, so the beam spans from the muzzle to the
                // impact.
                SHOTS.add(new Shot(start, payload.to(), payload.size(), color, now));
                // Read by recoil(); entries stay until the map passes 64 entries or the level is
                // unloaded.
                RECOIL.put(key(payload.shooter(), payload.hand()), now);

                // Impact burst: a ring of particles plus sparks.
                Vec3 at = payload.to();
                RandomSource random = level.random;
                // The loop count is 0 when there is no shooter id. Otherwise there are 48 evenly
                // spaced directions, 7.5 degrees apart, forming a horizontal ring.
                for (int k = 0; k < (payload.shooter() >= 0 ? 48 : 0); k++) {
                    double a = k * Math.PI * 2.0 / 48;
                    double v = 0.6 + random.nextDouble() * 0.5;
                    level.addParticle(ParticleTypes.END_ROD, at.x, at.y, at.z,
                            Math.cos(a) * v, 0.05 + random.nextDouble() * 0.15, Math.sin(a) * v);
                }
                for (int k = 0; k < (payload.shooter() >= 0 ? 16 : 0); k++) {
                    level.addParticle(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z,
                            random.nextGaussian() * 0.4, random.nextDouble() * 0.6, random.nextGaussian() * 0.4);
                }
                // The local shooter gets full shake. The distance-based call below can only raise
                // it further, since both use Math.max.
                if (shooter == mc.player) {
                    shake = Math.max(shake, 1.0f);
                }
                shakeFrom(at, 1.4f, 40.0);
            }
            default -> {
            }
        }
    }

    /**
     * Linear falloff that never lowers existing shake. For example, strength 1.4 with reach 40 at
     * distance 10 gives 1.4 × 0.75 = 1.05, and any distance of 40 or more clamps to 0. Does
     * nothing without a camera entity.
     */
    private static void shakeFrom(Vec3 at, float strength, double reach) {
        Entity camera = Minecraft.getInstance().getCameraEntity();
        if (camera != null) {
            double d = camera.position().distanceTo(at);
            shake = Math.max(shake, (float) Mth.clamp(strength * (1.0 - d / reach), 0.0, strength));
        }
    }

    /** Recoil strength for the hand's last charged shot, easing quadratically to zero over 14 ticks. */
    public static float recoil(Player player, InteractionHand hand, float partialTick) {
        // Uses the same key as handle, with main hand as 0 and off hand as 1.
        ClientLevel level = Minecraft.getInstance().level;
        Long start = RECOIL.get(key(player.getId(), hand == InteractionHand.MAIN_HAND ? 0 : 1));
        if (start == null || level == null) {
            return 0.0f;
        }
        float age = (level.getGameTime() - start) + partialTick;
        float span = 14.0f;
        // A negative age, where the stored tick is ahead of the level clock, and an age past the
        // span both give no recoil. For example, age 7 gives t = 0.5 and a strength of 0.25.
        if (age < 0.0f || age > span) {
            return 0.0f;
        }
        float t = age / span;
        return (1.0f - t) * (1.0f - t);
    }

    /**
     * Counts only the four effect lists; pending shake and recoil are not included.
     */
    static boolean hasActive() {
        return !NOVAS.isEmpty() || !BOLTS.isEmpty() || !BURSTS.isEmpty() || !SHOTS.isEmpty();
    }

    /**
     * Only the fractional part of time serves as the partial tick for ages, while the whole value
     * drives rotation phases. Novas, bolts, bursts and shots are drawn in that order, and expired
     * novas, bursts and shots are pruned here.
     */
    static void render(DivineFxGeo g, ClientLevel level, float time) {
        double now = level.getGameTime() + (time - Math.floor(time));
        float partial = (float) (time - Math.floor(time));

        renderNovas(g, now, time);

        for (Bolt bolt : BOLTS) {
            // Interpolates between the last two tick positions so motion is smooth between ticks.
            Vec3 p = bolt.previous.lerp(bolt.position, partial);
            // The tail trails by half the per-tick speed, capped at 1.6; for example speed 2 gives
            // 1.0 and speed 4 gives 1.6.
            Vec3 tail = p.subtract(bolt.velocity.normalize().scale(Math.min(1.6, bolt.velocity.length() * 0.5)));
            if (bolt.age == 0) {
                tail = bolt.position; // no tail before the first tick
            }
            // The streak fades from transparent at the tail to 0.75 alpha at the head.
            g.streak(tail, p, bolt.radius * 0.2, bolt.radius * 1.1, bolt.color.alpha(0.0f), bolt.color.alpha(0.75f));
            g.flare(p, bolt.radius * 3.2, bolt.color.alpha(0.55f));
            g.flare(p, bolt.radius * 1.3, WHITE.alpha(0.95f));
        }

        var bursts = BURSTS.iterator();
        while (bursts.hasNext()) {
            Burst burst = bursts.next();
            double age = now - burst.start();
            if (age > BURST_TICKS) {
                bursts.remove();
                continue;
            }
            // f runs from 1 down to 0 over the burst's life. At age 4, f = 0.5, so the outer flare
            // is twice the base size and the ring is 1.75 times it.
            float f = (float) (1.0 - age / BURST_TICKS);
            g.flare(burst.at(), burst.size() * (1.0 + 2.0 * (1.0f - f)), burst.color().alpha(0.6f * f));
            g.flare(burst.at(), burst.size() * 0.6 * f, WHITE.alpha(0.9f * f));
            g.billboardRing(burst.at(), burst.size() * (0.5 + 2.5 * (1.0f - f)), 0.08,
                    burst.color().alpha(0.7f * f), 20);
        }

        var shots = SHOTS.iterator();
        while (shots.hasNext()) {
            Shot shot = shots.next();
            double age = now - shot.start();
            if (age > CHARGED_TICKS) {
                shots.remove();
                continue;
            }
            renderCharged(g, shot, age, time);
        }
    }

    /**
     * Entries with negative age are skipped but kept. The shell grows with a cubic ease-out: at t
     * = 0.5, grow is 0.875 while fade is 0.5.
     */
    private static void renderNovas(DivineFxGeo g, double now, float time) {
        var it = NOVAS.iterator();
        while (it.hasNext()) {
            Nova nova = it.next();
            double age = now - nova.start();
            if (age < 0.0) {
                continue;
            }
            if (age > NOVA_TICKS) {
                it.remove();
                continue;
            }
            double t = age / NOVA_TICKS;
            float fade = (float) (1.0 - t);
            double grow = 1.0 - Math.pow(1.0 - t, 3.0);
            DivineFxGeo.Rgba gold = AnnihilatorVisuals.modeColor(AnnihilatorMode.LASER, true);
            DivineFxGeo.Rgba violet = AnnihilatorVisuals.modeColor(AnnihilatorMode.LASER, false);

            // Fading flash, then the expanding gold and violet shells, ring and star.
            g.flare(nova.at(), 2.0 + 9.0 * fade * fade, WHITE.alpha(fade * fade * fade));
            g.fieldSphere(nova.at(), 0.5 + nova.radius() * grow,
                    gold.alpha(0.05f * fade), gold.mix(WHITE, 0.4f).alpha(0.9f * fade * fade), 12, 24, time * 0.08);
            g.fieldSphere(nova.at(), 0.3 + nova.radius() * 0.6 * grow,
                    violet.alpha(0.0f), violet.alpha(0.6f * fade), 10, 20, -time * 0.1);
            g.softRing(nova.at(), new Vec3(0, 1, 0), 0.5 + nova.radius() * 1.25 * grow, 0.8 * fade + 0.1,
                    gold.alpha(0.85f * fade), 64);
            g.star(nova.at(), 3.0 + 14.0 * fade, 0.25, time * 0.05, WHITE.alpha(fade * fade));
        }
    }

    /**
     * Draws nothing for shots shorter than 0.2 or longer than MAX_LANCE_LENGTH.
     */
    private static void renderCharged(DivineFxGeo g, Shot shot, double age, float time) {
        DivineFxGeo.Rgba color = shot.color();
        DivineFxGeo.Rgba bright = color.mix(WHITE, 0.5f);
        Vec3 dir = shot.to().subtract(shot.from());
        double length = dir.length();
        if (length < 0.2) {
            return;
        }
        if (length > MAX_LANCE_LENGTH) {
            return; // too long to draw
        }
        Vec3 axis = dir.scale(1.0 / length);

        // Beam from the muzzle to the impact, fading over the first 11 ticks.
        if (age < 11.0) {
            // The beam width factor w shrinks from 1.4 to 0.5 as f falls, and the outer layer's
            // alpha falls quadratically.
            float f = (float) (1.0 - age / 11.0);
            float f2 = f * f;
            double w = 0.5 + 0.9 * f;
            g.streak(shot.from(), shot.to(), 0.35 * w, 1.1 * w, color.alpha(0.45f * f2), color.alpha(0.5f * f2));
            g.streak(shot.from(), shot.to(), 0.18 * w, 0.5 * w, bright.alpha(0.9f * f), bright.alpha(0.9f * f));
            g.streak(shot.from(), shot.to(), 0.07 * w, 0.18 * w, WHITE.alpha(f), WHITE.alpha(f));

            double grow = 1.0 - f;
            // Rings sit every 6 blocks, starting 3 from the muzzle and stopping before the last
            // block; a 20-block shot gets rings at 3, 9 and 15.
            for (double s = 3.0; s < length - 1.0; s += 6.0) {
                g.softRing(shot.from().add(axis.scale(s)), axis, 0.5 + 1.4 * grow, 0.12 + 0.2 * f,
                        bright.alpha(0.55f * f2), 24);
            }
            g.flare(shot.from(), 1.2 + 1.5 * f, WHITE.alpha(f));
        }

        // Impact: flash, expanding shell, ring and star.
        double t = Math.min(1.0, age / CHARGED_TICKS);
        float fade = (float) (1.0 - t);
        double grow = 1.0 - Math.pow(1.0 - t, 3.0);
        Vec3 at = shot.to();

        g.flare(at, 2.0 + 9.0 * fade * fade, WHITE.alpha(fade * fade));
        g.fieldSphere(at, 0.4 + shot.radius() * grow,
                color.alpha(0.07f * fade), bright.alpha(0.85f * fade), 12, 24, time * 0.1);
        g.softRing(at, new Vec3(0, 1, 0), 0.5 + shot.radius() * 1.35 * grow, 0.6 * fade + 0.08,
                bright.alpha(0.85f * fade), 56);
        g.star(at, 3.0 + 10.0 * fade, 0.2, time * 0.08, WHITE.alpha(0.85f * fade));
    }

    /**
     * Runs after every client tick, including while paused or with no level loaded.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Decay happens even when paused. From 1.0, shake drops below the 0.003 threshold after
        // about 39 ticks.
        shake *= 0.86f;

        // Leaving the world drops every effect, so nothing carries into the next level.
        if (level == null) {
            NOVAS.clear();
            BOLTS.clear();
            BURSTS.clear();
            SHOTS.clear();
            RECOIL.clear();
            return;
        }
        if (mc.isPaused()) {
            return;
        }

        tickBolts(level);
        if (RECOIL.size() > 64) {
            RECOIL.clear(); // bounds the map; entries are not removed otherwise
        }

        // Laser impact particles and shake for every player using an Annihilator within 96 blocks of the camera.
        RandomSource random = level.random;
        for (Player player : level.players()) {
            if (!player.isUsingItem() || !AnnihilatorFiring.isAnnihilator(player.getUseItem())) {
                continue;
            }
            // Compares squared distances against 96 squared; when there is no camera entity,
            // nothing is filtered by distance.
            if (mc.getCameraEntity() != null && player.distanceToSqr(mc.getCameraEntity()) > 96.0 * 96.0) {
                continue;
            }
            boolean local = player == mc.player && mc.options.getCameraType().isFirstPerson();
            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack stack = player.getItemInHand(hand);
                if (!AnnihilatorFiring.isAnnihilator(stack)) {
                    continue;
                }
                AnnihilatorVisuals.UseState use = AnnihilatorVisuals.UseState.of(player, hand, stack, 0.0f);
                if (!use.active()) {
                    continue;
                }
                AnnihilatorBeamRenderer.muzzle(player, hand, 1.0f);
                // While charging, only the local player's charged mode shakes, quadratic in
                // charge; a charge of 0.5 gives 0.02.
                if (use.charging() || use.ready()) {
                    boolean heavy = use.mode() == AnnihilatorMode.CHARGED;
                    if (heavy && player == mc.player && use.charging()) {
                        shake = Math.max(shake, 0.08f * use.charge() * use.charge());
                    }
                } else if (use.mode() == AnnihilatorMode.LASER && use.firing()) {
                    if (player == mc.player) {
                        shake = Math.max(shake, use.overdrive() ? 0.22f : 0.10f);
                    }
                    Vec3 eye = player.getEyePosition();
                    // Casts from the eye along the look direction out to the laser range for the
                    // current use level.
                    BlockHitResult hit = AnnihilatorFiring.raycast(level, player, eye, eye.add(player.getLookAngle()
                            .normalize().scale(AnnihilatorStats.laserRange(use.level()))));
                    // A block hit gives one end rod and two sparks per tick, plus smoke on roughly
                    // one tick in three.
                    if (hit.getType() == HitResult.Type.BLOCK) {
                        Vec3 at = hit.getLocation();
                        for (int k = 0; k < 3; k++) {
                            level.addParticle(k == 0 ? ParticleTypes.END_ROD : ParticleTypes.ELECTRIC_SPARK,
                                    at.x, at.y, at.z, random.nextGaussian() * 0.25,
                                    random.nextDouble() * 0.3, random.nextGaussian() * 0.25);
                        }
                        if (random.nextInt(3) == 0) {
                            level.addParticle(ParticleTypes.LARGE_SMOKE, at.x, at.y, at.z, 0.0, 0.06, 0.0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each tick moves every bolt one step along its path, stops that step at the first block
     * collider, and checks living entities along the shortened segment. The nearest entity hit is
     * preferred over the wall. Any impact spawns a burst and removes the bolt; otherwise the bolt
     * advances until its tick budget runs out.
     */
    private static void tickBolts(ClientLevel level) {
        var it = BOLTS.iterator();
        while (it.hasNext()) {
            Bolt bolt = it.next();
            // previous must be saved before moving, because render interpolates from it.
            bolt.previous = bolt.position;
            bolt.age++;

            Vec3 next = bolt.at(bolt.age);
            BlockHitResult wall = SableCompat.clip(level, new ClipContext(bolt.position, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
            // Cutting the segment at the wall keeps entities behind the wall from being struck.
            Vec3 end = wall.getType() == HitResult.Type.BLOCK ? wall.getLocation() : next;

            // Inflated swept test against living targets; the search box also reaches 24 blocks downward.
            Vec3 struck = null;
            double best = Double.MAX_VALUE;
            // The box is widened by the bolt radius plus 1 on every axis, by 4 more horizontally,
            // and stretched 24 blocks down. The shooter is excluded by id.
            AABB swept = new AABB(bolt.position, end).inflate(bolt.radius + 1.0).inflate(4.0, 0.0, 4.0)
                    .expandTowards(0.0, -24.0, 0.0);
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, swept,
                    e -> e.isAlive() && !e.isSpectator() && e.getId() != bolt.shooter)) {
                AABB box = target.getBoundingBox().inflate(bolt.radius + 0.15);
                // A bolt already inside the inflated box hits at its current position, at distance
                // 0, which beats any other candidate.
                Optional<Vec3> hit = box.contains(bolt.position) ? Optional.of(bolt.position)
                        : box.clip(bolt.position, end);
                if (hit.isPresent() && bolt.position.distanceToSqr(hit.get()) < best) {
                    best = bolt.position.distanceToSqr(hit.get());
                    struck = hit.get();
                }
            }

            // With no entity hit and no wall, impact stays null and the bolt keeps flying.
            Vec3 impact = struck != null ? struck : (wall.getType() == HitResult.Type.BLOCK ? end : null);
            if (impact != null) {
                // The burst is three times the bolt radius and is stamped with this tick, so
                // render ages it from now.
                BURSTS.add(new Burst(impact, bolt.color, bolt.radius * 3.0, level.getGameTime()));
                for (int k = 0; k < (bolt.shooter >= 0 ? 5 : 0); k++) {
                    level.addParticle(ParticleTypes.ELECTRIC_SPARK, impact.x, impact.y, impact.z,
                            level.random.nextGaussian() * 0.15, level.random.nextDouble() * 0.2,
                            level.random.nextGaussian() * 0.15);
                }
                it.remove();
            } else {
                bolt.position = next;
                // Expiry is checked only when there was no impact this tick.
                if (bolt.age >= bolt.maxTicks) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Skipped below 0.003. The strength is scaled by the player's damage tilt setting, so a
     * setting of 0 turns the shake off. Three sine waves with unrelated frequencies and phases
     * wobble pitch, yaw and roll at 0.9, 0.6 and 0.5 times that strength.
     */
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (shake <= 0.003f) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        float s = shake * mc.options.damageTiltStrength().get().floatValue();
        double time = mc.level.getGameTime() + event.getPartialTick();
        event.setPitch(event.getPitch() + (float) Math.sin(time * 4.9) * s * 0.9f);
        event.setYaw(event.getYaw() + (float) Math.sin(time * 3.6 + 1.3) * s * 0.6f);
        event.setRoll(event.getRoll() + (float) Math.sin(time * 6.1 + 0.4) * s * 0.5f);
    }
}
