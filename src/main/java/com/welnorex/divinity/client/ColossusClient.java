/*
 * Adds client-side effects to every colossus: dust, smoke, rage particles, expanding shockwave
 * rings and camera shake. Each client tick walks the rendered entities, keeps a Track per colossus
 * within FAR, and fires effects when a walk step changes or an action's age crosses one of its
 * beats. The spider hands off to its own effect class before footsteps, the creeper and skeleton
 * after them, and only the rotten colossus's moves are handled here. Impacts raise one shared
 * shake value through felt and shake; it decays over wall-clock time and is added to the camera
 * angles every frame. Rings are advanced once per tick, and logging out clears all state.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.ColossusEntity;
import com.welnorex.divinity.entity.CreeperColossusEntity;
import com.welnorex.divinity.entity.RottenColossusEntity;
import com.welnorex.divinity.entity.SkeletonColossusEntity;
import com.welnorex.divinity.entity.SpiderColossusEntity;
import com.welnorex.divinity.entity.colossus.RottenColossusMoves;
import com.welnorex.divinity.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Vector3f;

/**
 * The spectacle layered on every Colossus: dust, smoke, boss particles,
 * impact shockwave rings that roll across the ground, and shake for the player.
 *
 * Everything is derived from what the entity exposes (ages, positions, flags),
 * so the per-move effects live away from the renderers and in one place.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ColossusClient {

    /** Colossi farther than this from the player get no effects. */
    private static final double FAR = 500.0D;

    /** Per-colossus effect state, keyed by entity id. */
    private static final Map<Integer, Track> TRACKS = new HashMap<>();

    /**
     * Live shockwaves, added by the rotten moves below and by ring(); rings() advances them each
     * tick and drops a ring once its front passes its radius.
     */
    private static final List<Ring> RINGS = new ArrayList<>();

    /** Smeared crimson dust for boss aggression. */
    static final DustParticleOptions RAGE = new DustParticleOptions(new Vector3f(0.6F, 0.05F, 0.03F), 3.0F);

    // shake
    private static float shake;
    /**
     * System.nanoTime() when shake was last raised; current() decays from this, so the shake runs
     * on wall time and not on game ticks.
     */
    private static long shakeNanos;

    /**
     * Memory for one colossus between ticks: serial detects a new action, age is last tick's
     * action age for crossed(), step is the last walk half-cycle, and seen is the game time it was
     * last observed, used for pruning.
     */
    private static final class Track {
        int serial = -1;
        float age = -1;
        /**
         * MIN_VALUE means no step sampled yet, so the first sample is adopted without playing a
         * footstep.
         */
        int step = Integer.MIN_VALUE;
        long seen;
    }

    /** A shockwave spreading outward from a point, along the ground or through the air. */
    private record Ring(Vec3 at, long start, float speed, float radius, boolean air, boolean[] felt) {}

    private ColossusClient() {
    }

    /**
     * Tracks and rings are keyed by entity id and game time, so clearing them keeps state from one
     * session out of the next; zeroing shake stops any wobble still running.
     */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        TRACKS.clear();
        RINGS.clear();
        shake = 0;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        Player me = mc.player;
        // Nothing fires while the game is paused.
        if (level == null || me == null || mc.isPaused()) {
            return;
        }
        long now = level.getGameTime();

        for (Entity e : level.entitiesForRendering()) {
            // Comparing squared distance against FAR * FAR (250000) avoids a square root per
            // entity.
            if (!(e instanceof ColossusEntity c) || c.distanceToSqr(me) >= FAR * FAR) {
                continue;
            }
            track(level, me, c, now);
        }

        // Runs after tracking, so a ring added this tick is first drawn in the same tick at radius
        // 0.
        rings(level, me, now);

        // Every 100 ticks, tracks not seen for more than 200 ticks are dropped; Math.abs means a
        // track also goes if game time has moved back by more than 200.
        if (now % 100 == 0) {
            TRACKS.values().removeIf(t -> Math.abs(now - t.seen) > 200);
        }
    }

    /**
     * Updates one colossus's Track, then fires every effect whose beat lies in the interval (from,
     * age] between last tick's action age and this tick's.
     */
    private static void track(ClientLevel level, Player me, ColossusEntity c, long now) {
        Track t = TRACKS.computeIfAbsent(c.getId(), k -> new Track());
        t.seen = now;
        RandomSource random = level.random;

        int serial = c.clientSerial();
        float age = c.clientAge(1);
        // A changed serial marks a new action; storing age minus one means a beat at the current
        // age still counts as crossed, e.g. first seen at age 1 gives from 0, so a beat at 1
        // fires.
        if (serial != t.serial) {
            t.serial = serial;
            t.age = age - 1; // edge-triggered effects may fire once, on the first frame we see it
        }
        float from = t.age;
        t.age = age;

        // ---- boss aggression ----
        if (c.enraged() && now % 3 == 0) {
            // Rage dust starts at 86% of the bounding-box height and is scattered up to 3 blocks
            // sideways and 4 blocks up, on every third tick.
            Vec3 head = c.position().add(0, c.getBbHeight() * 0.86D, 0);
            level.addParticle(RAGE, head.x + (random.nextDouble() - 0.5D) * 6, head.y + random.nextDouble() * 4,
                    head.z + (random.nextDouble() - 0.5D) * 6, 0, 0.02D, 0);
        }
        if (c instanceof SpiderColossusEntity s) {
            SpiderColossusEffects.track(level, me, s, from, age, now);
            return;
        }

        // ---- a heavy foot plants on the ground (every colossus but the spider) ----
        float phase = c.walkPhase(1);
        // Counts half-cycles of the walk phase; e.g. phase 3.5 gives floor(3.5 / π) = 1, so a foot
        // plants each time the phase passes a multiple of π, and the parity of step picks the
        // foot.
        int step = Mth.floor(phase / (float) Math.PI);
        if (t.step == Integer.MIN_VALUE) {
            t.step = step;
        }
        if (step != t.step) {
            t.step = step;
            // t.step is already updated, so a step taken while stride is small or the colossus is
            // airborne is skipped rather than fired later.
            if (c.stride(1) > 0.25F && c.onGround()) {
                Vec3 sole = c.sole((step & 1) == 1, 1);
                level.playLocalSound(sole.x, sole.y, sole.z, c.stepSound(), SoundSource.HOSTILE,
                        5.0F, 0.9F + random.nextFloat() * 0.2F, false);
                dust(level, sole, 3.5D, 14, 0.12D);
                felt(me, sole, 80, 0.7F);
                // Hand dust and scrape only accompany plain walking, when no move is running.
                if (c instanceof RottenColossusEntity z && c.clientAction() == RottenColossusMoves.NONE) {
                    // hands close to the ground kick up dust, and every other step one drags with a scrape
                    for (int i = 0; i < 2; i++) {
                        Vec3 hand = z.handEnd(i == 1, 1);
                        Vec3 under = ground(level, hand);
                        // A hand kicks up dust only when it is less than 3 blocks above the ground
                        // found under it.
                        if (hand.y - under.y < 3) {
                            dust(level, under, 2, 6, 0.06D);
                        }
                    }
                    // Only even steps scrape, and (step & 2) alternates the hand passed to
                    // handEnd: steps 0 and 4 pass true, steps 2 and 6 pass false.
                    if ((step & 1) == 0) {
                        Vec3 hand = z.handEnd((step & 2) == 0, 1);
                        level.playLocalSound(hand.x, hand.y, hand.z, ModSounds.ROTTEN_COLOSSUS_DRAG.get(),
                                SoundSource.HOSTILE, 3.5F, 0.85F + random.nextFloat() * 0.25F, false);
                    }
                }
            }
        }

        if (c instanceof CreeperColossusEntity k) {
            CreeperColossusEffects.track(level, me, k, from, age, now);
            return;
        }
        if (c instanceof SkeletonColossusEntity k) {
            SkeletonColossusEffects.track(level, me, k, from, age, now);
            return;
        }
        // From here on only the rotten colossus's own moves are handled.
        if (!(c instanceof RottenColossusEntity z)) {
            return;
        }

        // ---- this colossus's own action, milestone by milestone ----
        int action = c.clientAction();
        switch (action) {
            case RottenColossusMoves.WHIP -> {
                // Dust is added under the fourth bone point only when that point is within 6
                // blocks of the ground.
                if (crossed(from, age, RottenColossusMoves.WHIP_CRACK)) {
                    Vec3 tip = z.bones(z.clientLeft(), 0, 1)[3];
                    level.addParticle(ParticleTypes.EXPLOSION, tip.x, tip.y, tip.z, 0, 0, 0);
                    Vec3 under = ground(level, tip);
                    if (tip.y - under.y < 6) {
                        dust(level, under, 4, 18, 0.25D);
                    }
                    felt(me, tip, 60, 0.6F);
                }
            }
            case RottenColossusMoves.HOLD -> {
                if (crossed(from, age, RottenColossusMoves.HOLD_SLAM_1) || crossed(from, age, RottenColossusMoves.HOLD_SLAM_2)) {
                    blow(level, me, ground(level, z.grip(z.clientLeft(), 1)), 6, 30, 1.8F);
                }
            }
            case RottenColossusMoves.SEISME -> {
                // one ring per stomp, each with its own radius
                for (int i = 0; i < RottenColossusMoves.SEISME_STOMPS.length; i++) {
                    if (crossed(from, age, RottenColossusMoves.SEISME_STOMPS[i])) {
                        Vec3 sole = ground(level, z.sole((i & 1) == 1, 1));
                        blow(level, me, sole, 7, 40, 2.4F);
                        RINGS.add(new Ring(sole, level.getGameTime(), 2.2F, RottenColossusMoves.SEISME_RADII[i], false, new boolean[1]));
                    }
                }
            }
            case RottenColossusMoves.LEAP -> {
                if (crossed(from, age, RottenColossusMoves.LEAP_LAUNCH)) {
                    blow(level, me, ground(level, c.position()), 10, 50, 1.6F);
                }
            }
            case RottenColossusMoves.LAND, RottenColossusMoves.CRUSH -> {
                // LAND fires at age 1 and CRUSH at CRUSH_IMPACT; because a new serial resets from
                // to age minus one, a LAND first seen at age 1 still fires.
                if (crossed(from, age, action == RottenColossusMoves.LAND ? 1 : RottenColossusMoves.CRUSH_IMPACT)) {
                    Vec3 feet = ground(level, c.position());
                    blow(level, me, feet, 12, 70, 3.0F);
                    RINGS.add(new Ring(feet, level.getGameTime(), 3.5F, RottenColossusMoves.LAND_RADIUS, false, new boolean[1]));
                }
            }
            case RottenColossusMoves.ROAR -> {
                if (crossed(from, age, RottenColossusMoves.ROAR_CRY)) {
                    Vec3 head = c.position().add(0, c.getBbHeight() * 0.85D, 0);
                    // An air ring from the head at speed 4 with radius 70 lives until its radius
                    // exceeds 72, about 18 ticks.
                    RINGS.add(new Ring(head, level.getGameTime(), 4, 70, true, new boolean[1]));
                    felt(me, head, 140, 2.2F);
                }
            }
            case RottenColossusMoves.LASH -> {
                // dust along the length of the arm where it lands
                if (crossed(from, age, RottenColossusMoves.LASH_IMPACT)) {
                    Vec3[] b = z.bones(z.clientLeft(), 0, 1);
                    // Seven evenly spaced points from b[1] to b[3] inclusive; only the last passes
                    // strength 2, and the rest pass 0, so blow() adds no shake for them.
                    for (int i = 0; i <= 6; i++) {
                        Vec3 p = b[1].add(b[3].subtract(b[1]).scale(i / 6.0D));
                        blow(level, me, ground(level, p), 3.5D, 14, i == 6 ? 2.0F : 0F);
                    }
                }
            }
            case RottenColossusMoves.STAGGER -> {
                if (crossed(from, age, 1)) {
                    blow(level, me, ground(level, z.grip(false, 1)), 5, 20, 0.8F);
                    // The second hand passes strength 0, so a stagger shakes the player only once.
                    blow(level, me, ground(level, z.grip(true, 1)), 5, 20, 0F);
                }
            }
            case RottenColossusMoves.POUND -> {
                // red dust gathers at the hand while it rises; each pound hits the ground, the last one hardest
                if (age >= RottenColossusMoves.POUND_LIFT && age < RottenColossusMoves.POUND_HOLD && now % 4 == 0) {
                    Vec3 hand = z.grip(z.clientLeft(), 1);
                    level.addParticle(RAGE, hand.x + (random.nextDouble() - 0.5D) * 4,
                            hand.y + random.nextDouble() * 3, hand.z + (random.nextDouble() - 0.5D) * 4, 0, 0.05D, 0);
                    felt(me, hand, 60, 0.25F);
                }
                int pounded = RottenColossusMoves.POUND_BLOWS.length;
                // Runs one step past the end of POUND_BLOWS; that extra step checks POUND_FINAL
                // and uses the larger blast, shake and ring.
                for (int i = 0; i <= pounded; i++) {
                    boolean last = i == pounded;
                    int at = last ? RottenColossusMoves.POUND_FINAL : RottenColossusMoves.POUND_BLOWS[i];
                    if (crossed(from, age, at)) {
                        Vec3 under = ground(level, z.grip(z.clientLeft(), 1));
                        blow(level, me, under, last ? 12 : 6, last ? 90 : 36, last ? 3.4F : 2.0F);
                        RINGS.add(new Ring(under, level.getGameTime(), last ? 3.5F : 3F, last ? 20 : 12, false, new boolean[1]));
                    }
                }
            }
            case RottenColossusMoves.EXHUME -> {
                // the dig: the ground rumbles between the first and the final burst
                Vec3 dig = c.clientAim().add(0, 2, 0);
                if (crossed(from, age, RottenColossusMoves.EXHUME_PLUNGE)) {
                    blow(level, me, ground(level, dig), 6, 40, 1.6F);
                }
                if (age > RottenColossusMoves.EXHUME_PLUNGE && age < RottenColossusMoves.EXHUME_PULL && now % 3 == 0) {
                    dust(level, ground(level, dig), 4, 10, 0.18D);
                    felt(me, dig, 50, 0.3F);
                }
                if (crossed(from, age, RottenColossusMoves.EXHUME_PULL)) {
                    blow(level, me, ground(level, dig), 9, 70, 2.2F);
                }
            }
        }
    }

    /** True if the action's age passed the given beat since the previous tick. */
    static boolean crossed(float from, float to, float at) {
        // Half-open test from < at <= to; e.g. from 9.5 to 10.5 with at 10 fires, and the next
        // tick starts at 10.5 and does not, so each beat fires once per pass.
        return from < at && to >= at;
    }

    /** Dust + boom at a struck point, with shake for the player when strength is positive. */
    static void blow(ClientLevel level, Player me, Vec3 at, double radius, int count, float strength) {
        // Each blow adds a dust burst at speed 0.3, an explosion particle one block up and, for
        // positive strength, shake felt up to 110 blocks away.
        dust(level, at, radius, count, 0.3D);
        level.addParticle(ParticleTypes.EXPLOSION, at.x, at.y + 1, at.z, 0, 0, 0);
        if (strength > 0) {
            felt(me, at, 110, strength);
        }
    }

    static void dust(ClientLevel level, Vec3 at, double radius, int count, double speed) {
        RandomSource random = level.random;
        // One block is sampled half a block below the centre for the whole burst; if it is air,
        // only smoke is spawned.
        BlockState under = level.getBlockState(BlockPos.containing(at.x, at.y - 0.5D, at.z));
        for (int i = 0; i < count; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            // The square root spreads points evenly over the disc's area instead of crowding them
            // at the centre.
            double r = radius * Math.sqrt(random.nextDouble());
            double x = at.x + Math.cos(a) * r;
            double z = at.z + Math.sin(a) * r;
            if (!under.isAir()) {
                level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, under),
                        x, at.y + 0.3D, z,
                        Math.cos(a) * speed, 0.3D + random.nextDouble() * speed, Math.sin(a) * speed);
            }
            // Smoke on i = 0, 3, 6 and so on, so ceil(count / 3) puffs: count 14 gives 5.
            if (i % 3 == 0) {
                level.addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, x, at.y + 0.5D, z,
                        Math.cos(a) * speed * 0.2D, 0.03D, Math.sin(a) * speed * 0.2D);
            }
        }
    }

    /** Settle a point onto the ground under it. */
    static Vec3 ground(ClientLevel level, Vec3 p) {
        // ColossusEntity.groundBelow searches from 3 blocks above p; a NaN result leaves p
        // unchanged.
        double g = ColossusEntity.groundBelow(level, p.x, p.y + 3, p.z, 20);
        return Double.isNaN(g) ? p : new Vec3(p.x, g, p.z);
    }

    /** Start a boom ring spreading from a point — used by moves owned elsewhere. */
    static void ring(ClientLevel level, Vec3 at, float speed, float radius, boolean air) {
        // Each ring gets its own one-element felt flag, so it can shake the player once.
        RINGS.add(new Ring(at, level.getGameTime(), speed, radius, air, new boolean[1]));
    }

    /** Shockwaves rolling outward; each shakes the player once as its front passes him. */
    private static void rings(ClientLevel level, Player me, long now) {
        // An explicit iterator lets expired rings be removed during the loop.
        var it = RINGS.iterator();
        while (it.hasNext()) {
            Ring ring = it.next();
            // The radius grows linearly from the start tick; e.g. a speed 3.5 ring with radius 20
            // is at 21 after 6 ticks and is removed at 24.5 after 7, once it exceeds 22.
            float r = (now - ring.start()) * ring.speed();
            if (r > ring.radius() + 2) {
                it.remove();
                continue;
            }
            // About one particle per 2 blocks of circumference plus 4, capped at 90; e.g. r = 14
            // gives 43 + 4 = 47.
            int n = Math.min(90, (int) (Math.PI * 2 * r / 2) + 4);
            BlockState under = level.getBlockState(BlockPos.containing(ring.at().x, ring.at().y - 0.5D, ring.at().z));
            for (int i = 0; i < n; i++) {
                double a = level.random.nextDouble() * Math.PI * 2;
                double x = ring.at().x + Math.cos(a) * r;
                double z = ring.at().z + Math.sin(a) * r;
                if (ring.air()) {
                    level.addParticle(ParticleTypes.POOF, x,
                            ring.at().y + (level.random.nextDouble() - 0.5D) * 6, z,
                            Math.cos(a) * 0.3D, 0, Math.sin(a) * 0.3D);
                } else {
                    if (!under.isAir() && i % 2 == 0) {
                        level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, under),
                                x, ring.at().y + 0.4D, z,
                                0, 0.45D + level.random.nextDouble() * 0.3D, 0);
                    }
                    if (i % 4 == 0) {
                        level.addParticle(ParticleTypes.CLOUD, x, ring.at().y + 0.6D, z,
                                Math.cos(a) * 0.15D, 0.08D, Math.sin(a) * 0.15D);
                    }
                }
            }
            // shake if the wave front is passing the player
            double dx = me.getX() - ring.at().x;
            double dz = me.getZ() - ring.at().z;
            double d = Math.sqrt(dx * dx + dz * dz);
            // A ring shakes at most once, when its front is within 3 horizontal blocks of the
            // player; ground rings also need the player within 6 blocks vertically, air rings do
            // not.
            if (!ring.felt()[0] && Math.abs(d - r) < 3 && (ring.air() || Math.abs(me.getY() - ring.at().y) < 6)) {
                ring.felt()[0] = true;
                shake(ring.air() ? 1F : 1.4F);
            }
        }
    }

    /** Feel a hit: shake peaks at the source and falls off as (1 - d/far)^2. */
    static void felt(Player me, Vec3 at, double far, float strength) {
        // Worked: far 110, strength 3 and d = 55 give k = 0.5 and shake 3 × 0.25 = 0.75.
        double d = me.position().distanceTo(at);
        if (d >= far) {
            return;
        }
        float k = (float) (1 - d / far);
        shake(strength * k * k);
    }

    private static void shake(float amount) {
        // a new impact replaces the current shake only if it is stronger right now
        float now = current();
        if (amount > now) {
            shake = amount;
            // Resetting the timestamp restarts the decay from the new peak.
            shakeNanos = System.nanoTime();
        }
    }

    /**
     * Values at or below 0.01 count as zero; with a time constant of 0.55 s, the shake falls to
     * about 37% after 0.55 s and about 13.5% after 1.1 s.
     */
    private static float current() {
        if (shake <= 0.01F) {
            return 0;
        }
        float seconds = (float) (System.nanoTime() - shakeNanos) / 1e9F;
        // exponential decay: the ground settles
        return shake * (float) Math.exp(-seconds / 0.55F);
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        float amount = current();
        if (amount <= 0.01F) {
            // Zeroing the stored value once it has decayed lets current() return at once on later
            // frames.
            shake = 0;
            return;
        }
        // Wall-clock seconds drive the sines, so the wobble does not depend on tick rate.
        double t = System.nanoTime() / 1e9D;
        // three detuned sines so it never repeats as a visible wobble
        event.setPitch(event.getPitch() + (float) (Math.sin(t * 37) * 0.9D * amount));
        // Per unit of shake, peak offsets are 0.9 for pitch, 0.6 for yaw and 1.1 for roll.
        event.setYaw(event.getYaw() + (float) (Math.sin(t * 29 + 1.3D) * 0.6D * amount));
        event.setRoll(event.getRoll() + (float) (Math.sin(t * 23 + 2.1D) * 1.1D * amount));
    }
}
