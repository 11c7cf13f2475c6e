package com.welnorex.divinity.entity;
import com.welnorex.divinity.ritual.altar.RitualEncounterEntity;
import com.welnorex.divinity.worldgen.build.StructureMob;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class VoidGuardianEntity extends Monster implements RitualEncounterEntity, StructureMob {

    // Combat timing (ticks = 1/20s), indexed by the current phase.
    private static final int[] REFLECT_COOLDOWN = {300, 260, 220, 180};
    private static final int[] REFLECT_WINDUP = {30, 30, 24, 20};
    private static final int[] CONSTELLATION_COOLDOWN = {240, 210, 180, 150};
    private static final int[] CONSTELLATION_STARS = {6, 7, 8, 9};
    private static final int[] HORIZON_COOLDOWN = {320, 280, 240, 200};
    private static final int[] HORIZON_RINGS = {3, 3, 4, 5};
    private double minFlyY;
    private double maxFlyY;
    private boolean boundsResolved;
    private int phase;
    private int action = 0;
    private int actionAge;
    private int actionParam;
    private float actionYaw;
    @Nullable
    private UUID actionTargetUuid;
    private final Set<UUID> struck = new HashSet<>();
    private float chargeDamage;
    private int reflectCooldown = 120;
    private int constellationCooldown = 60;
    private int horizonCooldown = 140;
    private int riposteCooldown;
    private boolean ripostePending;
    private final ArrayDeque<Integer> deflects = new ArrayDeque<>();
    private Vec3[] reflectFrom = new Vec3[0];
    private Vec3[] reflectDir = new Vec3[0];
    private double[] reflectLength = new double[0];
    private Vec3 horizonCenter = Vec3.ZERO;
    private final Set<Long> ringHits = new HashSet<>();
    private final List<Constellation> constellations = new ArrayList<>();
    private int constellationSeeds;
    private boolean horizonAir;

    private void reformAegis(ServerLevel level) {
        setCombatState(0);
        chargeDamage = 0.0F;
        deflects.clear();
        VoidGuardianFx.aegisReform(level, this, chestCenter());
        level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 1.8F, 1.4F);
        level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 2.0F, 0.7F);
    }

    /** A melee blow was turned aside. Five within three seconds opens the way to a riposte. */
    private void countDeflect() {
        deflects.addLast(tickCount);
        // Deflects older than 60 ticks (3 seconds) fall out of the window before counting.
        while (!deflects.isEmpty() && tickCount - deflects.peekFirst() > 60) {
            deflects.pollFirst();
        }
        // A riposte is only queued here; it needs five deflects in the window, an expired cooldown
        // and no running action.
        if (deflects.size() >= 5 && riposteCooldown <= 0 && action == 0) {
            ripostePending = true;
        }
    }

    private void startRiposte(ServerLevel level) {
        ripostePending = false;
        riposteCooldown = 160;
        // Clearing the window means the next riposte needs five fresh deflects.
        deflects.clear();
        startAction(11, 0);
        VoidGuardianFx.riposte(level, this, chestCenter(), 14);
        level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2.5F, 1.6F);
        level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 3.0F, 1.2F);
    }

    /** A burst around the chest hurts and hurls every player within seven blocks. */
    private void tickRiposte(ServerLevel level) {
        damp(0.5);
        faceAction(getTarget(), 10.0F);
        if (actionAge == 14) {
            Vec3 center = chestCenter();
            for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                    new AABB(center, center).inflate(7.5), this::canAffect)) {
                // The box query is a cube. This check trims it to a 7-block sphere.
                if (player.getBoundingBox().getCenter().distanceTo(center) > 7.0) {
                    continue;
                }
                player.hurt(blow(), 1500.0F);
                hurlFromRelic(player, 1.9, 0.55, center);
            }
            level.playSound(null, center.x, center.y, center.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE, 3.0F, 0.8F);
            level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.6F, 1.4F);
        }
        // The burst lands on age 14, and the action lingers 12 ticks afterwards.
        if (actionAge >= 14 + 12) {
            endAction();
        }
    }

    // ------------------------------- reflection ------------------------------

    /**
     * Two mirrors — three from phase index 2 on — stand in a ring around the target, each
     * charging through it. The guardian blinks into the first one.
     */
    private void startReflect(ServerLevel level, ServerPlayer target) {
        // The three reflection arrays are rebuilt at this size, so tickReflect walks exactly these
        // mirrors.
        int count = phase >= 2 ? 3 : 2;
        int windup = REFLECT_WINDUP[phase];
        reflectCooldown = REFLECT_COOLDOWN[phase];
        Vec3 aim = target.getBoundingBox().getCenter();
        double start = getRandom().nextDouble() * Math.PI * 2.0;
        reflectFrom = new Vec3[count];
        reflectDir = new Vec3[count];
        reflectLength = new double[count];
        // Mirrors stand so that their chest (4.4 above the feet) is level with the target's centre.
        double feetY = boundsResolved ? Mth.clamp(aim.y - 4.4, minFlyY, maxFlyY) : aim.y - 4.4;
        for (int i = 0; i < count; i++) {
            double angle = start + Math.PI * 2.0 * i / count;
            Vec3 spot = clampToSanctum(new Vec3(
                    aim.x + Math.cos(angle) * 9.0, feetY, aim.z + Math.sin(angle) * 9.0));
            if (i == 0) {
                Vec3 free = freeSpotNear(level, spot);
                if (free != null) {
                    spot = free;
                }
            }
            Vec3 chest = spot.add(0.0, 4.4, 0.0);
            Vec3 dir = aim.subtract(chest);
            double length = dir.length();
            // A zero-length direction falls back to the guardian's facing.
            dir = length < 0.001 ? Vec3.directionFromRotation(0.0F, getYRot()) : dir.scale(1.0 / length);
            reflectFrom[i] = spot;
            reflectDir[i] = dir;
            // The ray overshoots the aim point by 6 blocks, capped at 20. A mirror 9 blocks away
            // at the target's height gets length 15.
            reflectLength[i] = Math.min(length + 6.0, 20.0);
        }

        startAction(8, windup);
        dropAegis(level);
        actionTargetUuid = target.getUUID();
        // After the blink, the first ray starts from where the guardian actually landed, so its
        // path and the effects line up with the body.
        if (position().distanceTo(reflectFrom[0]) > 1.0) {
            blinkTo(level, reflectFrom[0], true);
            reflectFrom[0] = position();
        }
        // This converts atan2 from radians to degrees and shifts it by 90 to match entity yaw.
        faceYaw((float) (Mth.atan2(reflectDir[0].z, reflectDir[0].x) * 57.2957763671875) - 90.0F);

        for (int i = 0; i < count; i++) {
            Vec3 end = reflectFrom[i].add(reflectDir[i].scale(reflectLength[i]));
            VoidGuardianFx.reflection(level, this, i, reflectFrom[i], end, windup);
        }
        level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.ILLUSIONER_PREPARE_MIRROR, SoundSource.HOSTILE, 3.0F, 0.5F);
        level.playSound(null, aim.x, aim.y, aim.z, SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.HOSTILE, 2.5F, 0.6F);
    }

    private void tickReflect(ServerLevel level) {
        int windup = actionParam;
        if (actionAge < windup) {
            damp(0.5);
            faceYaw(actionYaw);
            // The scream plays 6 ticks before the dash begins.
            if (actionAge == windup - 6) {
                level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.ENDERMAN_SCREAM, SoundSource.HOSTILE, 2.0F, 0.4F);
            }
            return;
        }
        int dash = actionAge - windup;
        if (dash == 0) {
            level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.PHANTOM_SWOOP, SoundSource.HOSTILE, 3.0F, 0.45F);
        }
        // The leading edge advances 2.6 blocks a tick and never passes 20. On dash tick 0 the edge
        // covers 0 to 2.6.
        double travelled = Math.min((dash + 1) * 2.6, 20.0);
        boolean moving = false;
        for (int i = 0; i < reflectFrom.length; i++) {
            // Each ray stops at its own length, so shorter rays stop sweeping while longer ones
            // continue.
            double before = Math.min(dash * 2.6, reflectLength[i]);
            double now = Math.min(travelled, reflectLength[i]);
            if (now <= before) {
                continue;
            }
            moving = true;
            // Each ray hurts only between its own completed travel and its new leading edge.
            Vec3 a = reflectFrom[i].add(0.0, 4.4, 0.0).add(reflectDir[i].scale(before));
            Vec3 b = reflectFrom[i].add(0.0, 4.4, 0.0).add(reflectDir[i].scale(now));
            sweepReflection(level, a, b);
            if (i == 0) {
                // The guardian stands in the first mirror's glass.
                Vec3 next = clampToSanctum(reflectFrom[0].add(reflectDir[0].scale(now)));
                setDeltaMovement(next.subtract(position()));
                hasImpulse = true;
            }
        }
        if (!moving) {
            damp(0.5);
        }
        // dashTicks is ceil(20 / 2.6) = 8. The action ends 12 ticks after the longest possible
        // dash.
        int dashTicks = Mth.ceil(20.0 / 2.6);
        if (dash >= dashTicks + 12) {
            endAction();
        }
    }

    private void sweepReflection(ServerLevel level, Vec3 a, Vec3 b) {
        AABB reach = new AABB(a, b).inflate(2.5, 4.5, 2.5);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, reach, this::canAffect)) {
            Vec3 c = player.getBoundingBox().getCenter();
            Vec3 ab = b.subtract(a);
            // f is the target centre projected onto the segment and clamped to its ends. The 1e-6
            // floor avoids dividing by zero when a equals b.
            double f = Mth.clamp(c.subtract(a).dot(ab) / Math.max(1.0E-6, ab.lengthSqr()), 0.0, 1.0);
            Vec3 closest = a.add(ab.scale(f));
            double dx = c.x - closest.x;
            double dz = c.z - closest.z;
            // A hit needs to be within 1.9 blocks horizontally (1.9² = 3.61) and 3.8 vertically of
            // the closest point.
            if (dx * dx + dz * dz > 3.61 || Math.abs(c.y - closest.y) > 3.8) {
                continue;
            }
            // struck.add returns false for a player already recorded, so each player takes the
            // blow at most once until the set is cleared.
            if (struck.add(player.getUUID())) {
                // The wither is applied only when the damage actually lands.
                if (player.hurt(blow(), 4000.0F)) {
                    VoidGuardianCombatEvents.applyVoidWither(player);
                }
                hurlFromRelic(player, 2.4, 0.7, closest);
                VoidGuardianFx.strikeHit(level, c, ab.normalize());
                level.playSound(null, c.x, c.y, c.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 2.0F, 0.5F);
                level.playSound(null, c.x, c.y, c.z, SoundEvents.WITHER_SHOOT, SoundSource.HOSTILE, 1.4F, 0.7F);
            }
        }
    }

    // ---------------------------- arcane constellation -----------------------

    /**
     * A figure of stars laid around the target: lines form between the stars one by one AND
     * hurt whoever crosses them, and what is inside the finished figure detonates at its end.
     * The geometry is a pure function of (center, star count, seed) so rendering and gameplay
     * cannot drift apart.
     */
    private void startConstellation(ServerLevel level, ServerPlayer target) {
        constellationCooldown = CONSTELLATION_COOLDOWN[phase];
        int count = CONSTELLATION_STARS[phase];
        startAction(9, count);
        actionTargetUuid = target.getUUID();
        faceYaw(yawToward(this, target.position()));
        // On the ground the field sits just above the target's feet; in the air, at them.
        Vec3 center = target.onGround() ? target.position().add(0.0, 0.1, 0.0) : target.position();
        // The seed mixes the entity id with a per-cast counter, so consecutive figures differ. It
        // is masked to 20 bits (0 to 1048575). The same seed goes to the effects so they rebuild
        // identical stars.
        int seed = (getId() * 7919 + ++constellationSeeds * 104729) & 0xFFFFF;
        Constellation constellation = new Constellation(center, constellationStars(center, count, seed));
        constellations.add(constellation);
        VoidGuardianFx.constellation(level, this, center, count, seed);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 3.0F, 0.6F);
        level.playSound(null, getX(), getY() + 5.0, getZ(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 2.0F, 0.5F);
    }

    /** The cast itself: the guardian slows and turns toward its target for 16 ticks. */
    private void tickConstellationCast(ServerLevel level) {
        damp(0.6);
        faceAction(actionTarget(level), 8.0F);
        if (actionAge >= 16) {
            endAction();
        }
    }

    /**
     * The figure: star i on a jittered ring of radius 4.2-6 around the centre, derived from the
     * seed alone, so render and tick agree to the decimal.
     */
    public static Vec3[] constellationStars(Vec3 center, int count, int seed) {
        Random random = new Random(seed);
        Vec3[] stars = new Vec3[count];
        double offset = random.nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < count; i++) {
            // Each star is jittered by up to ±0.25 radians around its even share of the circle.
            double angle = offset + Math.PI * 2.0 * i / count + (random.nextDouble() - 0.5) * 0.5;
            double radius = 4.2 + random.nextDouble() * 1.8;
            stars[i] = new Vec3(center.x + Math.cos(angle) * radius, center.y,
                    center.z + Math.sin(angle) * radius);
        }
        return stars;
    }

    /** Age at which the finished figure ignites. */
    public static int constellationIgniteTick(int count) {
        // This is an 8-tick lead-in, then 4 ticks per line, then 2 ticks with the figure closed.
        // Six stars give 34.
        return 8 + count * 4 + 2;
    }

    private void tickConstellations(ServerLevel level) {
        Iterator<Constellation> iterator = constellations.iterator();
        while (iterator.hasNext()) {
            Constellation c = iterator.next();
            c.age++;
            int n = c.stars.length;
            // Line e joins star e to star e+1 and forms at age 8 + 4(e+1). With 6 stars, line 0
            // forms at age 12 and the closing line 5 at age 32. Ignition follows at 34 and removal
            // at 36.
            int formed = c.age < 8 ? 0 : Mth.clamp((c.age - 8) / 4, 0, n);

            // Crossing a formed line hurts, once per line and player.
            for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                    new AABB(c.center, c.center).inflate(8.0, 6.0, 8.0), this::canAffect)) {
                Vec3 now = player.position();
                // put returns the previous position, so a player's first tick inside the box only
                // records them. A crossing needs two recorded positions.
                Vec3 before = c.last.put(player.getUUID(), now);
                double dy = now.y - c.center.y;
                // Only players within 1.5 below to 3.5 above the figure's plane can cross its
                // lines.
                if (before == null || dy < -1.5 || dy > 3.5) {
                    continue;
                }
                for (int e = 0; e < formed; e++) {
                    // The key combines the player and the line index, so each line burns a given
                    // player once.
                    long key = player.getUUID().getLeastSignificantBits() * 31L + e;
                    if (c.burned.contains(key)) {
                        continue;
                    }
                    Vec3 a = c.stars[e];
                    // The modulo closes the figure, joining the last star back to star 0.
                    Vec3 b = c.stars[(e + 1) % n];
                    if (segmentsCross(before, now, a, b)) {
                        c.burned.add(key);
                        player.hurt(blow(), 800.0F);
                        VoidGuardianFx.constellationHit(level, now.add(0.0, 0.6, 0.0), false);
                        level.playSound(null, now.x, now.y, now.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE, 1.6F, 1.4F);
                    }
                }
            }

            // Ignition: everything left standing inside the finished figure burns.
            if (c.age == constellationIgniteTick(n)) {
                for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                        new AABB(c.center, c.center).inflate(8.0, 6.0, 8.0), this::canAffect)) {
                    double dy = player.getY() - c.center.y;
                    if (dy < -1.5 || dy > 3.5 || !insidePolygon(c.stars, player.getX(), player.getZ())) {
                        continue;
                    }
                    if (player.hurt(blow(), 4500.0F)) {
                        VoidGuardianCombatEvents.applyVoidWither(player);
                    }
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 2, false, true, true));
                    player.setDeltaMovement(0.0, 0.6, 0.0);
                    player.hurtMarked = true;
                    VoidGuardianFx.constellationHit(level, player.position().add(0.0, 1.0, 0.0), true);
                }
                level.playSound(null, c.center.x, c.center.y, c.center.z, SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 2.0F, 1.3F);
                level.playSound(null, c.center.x, c.center.y, c.center.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE, 3.0F, 0.6F);
            }
            // The figure is dropped two ticks after ignition, so the ignition equality above fires
            // exactly once.
            if (c.age >= constellationIgniteTick(n) + 2) {
                iterator.remove();
            }
        }
    }

    private static boolean insidePolygon(Vec3[] poly, double x, double z) {
        boolean inside = false;
        // Even-odd ray casting on x and z, with j trailing one vertex behind i. The z comparison
        // guarantees the divisor below is never zero.
        for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
            if ((poly[i].z > z) != (poly[j].z > z)
                    && x < (poly[j].x - poly[i].x) * (z - poly[i].z) / (poly[j].z - poly[i].z) + poly[i].x) {
                inside = !inside;
            }
        }
        return inside;
    }

    private static boolean segmentsCross(Vec3 p1, Vec3 p2, Vec3 q1, Vec3 q2) {
        double d1 = cross(q1, q2, p1);
        double d2 = cross(q1, q2, p2);
        double d3 = cross(p1, p2, q1);
        double d4 = cross(p1, p2, q2);
        // This is a strict crossing test in the x/z plane. A cross product of exactly zero counts
        // as the non-positive side, so grazing an endpoint can go either way.
        return (d1 > 0.0) != (d2 > 0.0) && (d3 > 0.0) != (d4 > 0.0);
    }

    private static double cross(Vec3 a, Vec3 b, Vec3 c) {
        // This is the 2D cross product on x and z; its sign tells which side of a→b the point c
        // lies on. Height is ignored.
        return (b.x - a.x) * (c.z - a.z) - (b.z - a.z) * (c.x - a.x);
    }

    private static final class Constellation {
        final Vec3 center;
        final Vec3[] stars;
        final Map<UUID, Vec3> last = new HashMap<>();
        final Set<Long> burned = new HashSet<>();
        int age;

        Constellation(Vec3 center, Vec3[] stars) {
            this.center = center;
            this.stars = stars;
        }
    }

    // ------------------------------- event horizon ---------------------------

    /**
     * A charge, then rings of void expanding from the centre one after another.
     */
    private void startHorizon(ServerLevel level) {
        int rings = HORIZON_RINGS[phase];
        horizonCooldown = HORIZON_COOLDOWN[phase];
        startAction(10, rings);
        dropAegis(level);
        ringHits.clear();
        if (servesPanoptes()) {
            // The rings open at the guardian's position, level with the target.
            LivingEntity t = getTarget();
            // With no target the horizon is treated as airborne and centred at chest height.
            horizonAir = t == null || !t.onGround();
            // Airborne targets get a plane 0.9 above their feet.
            double plane = t == null ? chestCenter().y : horizonAir ? t.getY() + 0.9 : t.getY();
            horizonCenter = new Vec3(getX(), plane, getZ());
            if (horizonAir) {
                VoidGuardianFx.horizonAir(level, this, horizonCenter, rings, 20);
            } else {
                VoidGuardianFx.horizon(level, this, horizonCenter, rings, 20);
            }
            level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 2.5F, 0.7F);
            return;
        }
        // Otherwise the rings open on the floor, just below the lowest flight height.
        double floor = boundsResolved ? minFlyY - 0.2 : getY();
        horizonCenter = new Vec3(getX(), floor, getZ());
        VoidGuardianFx.horizon(level, this, horizonCenter, rings, 20);
        level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 2.5F, 0.7F);
    }

    private void tickHorizon(ServerLevel level) {
        int rings = actionParam;
        if (actionAge < 20) {
            faceAction(getTarget(), 8.0F);
            if (servesPanoptes()) {
                // During the charge the guardian settles onto the ring plane.
                double feet = horizonAir ? horizonCenter.y - 1.2 : horizonCenter.y;
                flyToward(new Vec3(horizonCenter.x, feet, horizonCenter.z), 0.45, 0.35);
                return;
            }
            flyToward(new Vec3(horizonCenter.x, boundsResolved ? minFlyY : getY(), horizonCenter.z), 0.45, 0.35);
            return;
        }
        damp(0.4);
        if (actionAge == 20) {
            level.playSound(null, horizonCenter.x, horizonCenter.y, horizonCenter.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.0F, 0.5F);
        }
        // Ring k is born at 20 + 14k ticks and grows 0.9 blocks a tick up to a radius of 25.
        for (int k = 0; k < rings; k++) {
            int born = 20 + k * 14;
            if (actionAge < born) {
                continue;
            }
            // The hit band spans last tick's radius to this tick's, widened by 0.7 each side, so a
            // ring moving 0.9 a tick cannot skip a player. On the birth tick "before" is 0.6.
            float before = 1.5F + 0.9F * (actionAge - 1 - born);
            float radius = 1.5F + 0.9F * (actionAge - born);
            // A ring is checked from age born to born + 26 (radius 24.9). At born + 27 it would
            // reach 25.8, so it stops.
            if (radius > 25.0F) {
                continue;
            }
            if (actionAge == born && k > 0) {
                level.playSound(null, horizonCenter.x, horizonCenter.y, horizonCenter.z,
                        SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 1.6F, 1.4F);
            }
            for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                    new AABB(horizonCenter, horizonCenter).inflate(radius + 1.5, 3.0, radius + 1.5), this::canAffect)) {
                double h = horizontalDistance(player.position(), horizonCenter);
                double feet = player.getY() - horizonCenter.y;
                if (h < before - 0.7 || h > radius + 0.7) {
                    continue;
                }
                // For an airborne horizon the player's body must overlap a 0.45 band around the
                // plane. Otherwise their feet must lie from 1.5 below to 0.8 above it.
                if (servesPanoptes() && horizonAir
                        ? (feet > 0.45 || feet < -0.45 - player.getBbHeight())
                        : (feet > 0.8 || feet < -1.5)) {
                    continue;
                }
                // Each ring hurts a given player at most once, and ringHits is cleared at every
                // cast.
                long key = player.getUUID().getMostSignificantBits() * 31L + k;
                if (!ringHits.add(key)) {
                    continue;
                }
                if (player.hurt(blow(), 3500.0F)) {
                    VoidGuardianCombatEvents.applyVoidWither(player);
                }
                Vec3 out = new Vec3(player.getX() - horizonCenter.x, 0.0, player.getZ() - horizonCenter.z);
                // A player exactly at the centre is pushed along the guardian's facing instead of
                // an undefined direction.
                out = out.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0.0F, getYRot()) : out.normalize();
                player.setDeltaMovement(out.x * 1.3, 1.0, out.z * 1.3);
                // This flag makes the server send the new velocity to the player's client.
                player.hurtMarked = true;
            }
        }
        // The action waits until the last ring has had time to grow out. With 3 rings this is 20 +
        // 28 + 25 + 4 = 77 ticks.
        int end = 20 + (rings - 1) * 14 + Mth.ceil(25.0F) + 4;
        if (actionAge >= end) {
            endAction();
        }
    }

}
