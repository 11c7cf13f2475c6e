package com.welnorex.divinity.entity;

import com.welnorex.divinity.compat.sable.SableCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Queued blast effects that don't run the instant something happens.
 *
 * <p>Delayed explosions and growing shockwaves are kept per dimension and advanced once per level
 * tick until they are done.
 */
public final class AncientBlastScheduler {

    /** Pending effects per dimension, ticked and fired from the server tick. */
    private static final Map<ResourceKey<Level>, List<Pending>> PENDING = new HashMap<>();

    private AncientBlastScheduler() {}

    /**
     * Call once at startup: each call adds the three listeners again, so a second call would tick
     * every queued effect twice per level tick.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(AncientBlastScheduler::onLevelTick);
        NeoForge.EVENT_BUS.addListener(AncientBlastScheduler::onLevelUnload);
        NeoForge.EVENT_BUS.addListener(AncientBlastScheduler::onServerStopped);
    }

    /**
     * Explode at {@code at} once {@code delay} ticks have passed, with the ancient boss visual.
     * {@code delay} is clamped to at least one tick: nothing ever fires on the frame it was queued.
     */
    public static void explosion(ServerLevel level, Vec3 at, int delay, float power,
                                 Level.ExplosionInteraction interaction, float fxSize) {
        explosion(level, at, delay, power, interaction, fxSize, 0, 0);
    }

    /**
     * As above, but the impact also sends a launch shockwave out from the blast point: everything in
     * {@code shockRadius} blocks is hurt and flung.
     */
    public static void explosion(ServerLevel level, Vec3 at, int delay, float power,
                                 Level.ExplosionInteraction interaction, float fxSize,
                                 double shockRadius, float shockDamage) {
        add(level, new DelayedBlast(at, Math.max(1, delay), power, interaction, fxSize, shockRadius,
                shockDamage));
    }

    /**
     * Start a launch shockwave from {@code center} that grows outward at {@code speed} blocks a tick
     * until it reaches {@code maxRadius}.
     *
     * <p>Each living thing is hit once, when the wave's edge passes its own distance from the center.
     *
     * @param centerDamage damage dealt right at the origin; falls toward {@code edgeDamage} with
     *                     distance.
     * @param launchHorizontal horizontal launch speed at the origin, in blocks per tick.
     * @param launchVertical vertical launch speed at the origin.
     */
    public static void shockwave(ServerLevel level, Vec3 center, double maxRadius, double speed,
                                 float centerDamage, float edgeDamage,
                                 double launchHorizontal, double launchVertical) {
        add(level, new Shockwave(center, maxRadius, speed, centerDamage, edgeDamage,
                launchHorizontal, launchVertical));
    }

    /**
     * The per-dimension list is created on first use. Effects queued while that dimension is
     * ticking land in the same list and first tick on the following level tick.
     */
    private static void add(ServerLevel level, Pending pending) {
        PENDING.computeIfAbsent(level.dimension(), key -> new ArrayList<>()).add(pending);
    }

    /**
     * Only server levels are ticked, and each level touches only its own dimension's list.
     */
    private static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        List<Pending> pending = PENDING.get(level.dimension());
        if (pending == null || pending.isEmpty()) return;
        // Snapshot, then keep whatever wasn't done: a firing effect may queue another (a delayed
        // blast ending in a shockwave), which lands in the same list and must not be lost.
        List<Pending> snapshot = new ArrayList<>(pending);
        pending.clear();
        for (Pending effect : snapshot) {
            // Survivors go back in their original order. Anything queued during this loop is
            // already in the list and is kept.
            if (!effect.tick(level)) pending.add(effect);
        }
    }

    private static void onLevelUnload(LevelEvent.Unload event) {
        // Effects still pending in an unloaded dimension are dropped and never fire.
        if (event.getLevel() instanceof ServerLevel level) PENDING.remove(level.dimension());
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        PENDING.clear();
    }

    /** A queued effect. Returns true once it has run and should be dropped. */
    private interface Pending {
        boolean tick(ServerLevel level);
    }

    /** A blast that waits out a countdown before it detonates. */
    private static final class DelayedBlast implements Pending {
        private final Vec3 at;
        private final float power;
        private final Level.ExplosionInteraction interaction;
        private final float fxSize;
        private final double shockRadius;
        private final float shockDamage;
        private int ticksLeft;

        private DelayedBlast(Vec3 at, int ticks, float power,
                             Level.ExplosionInteraction interaction, float fxSize,
                             double shockRadius, float shockDamage) {
            this.at = at;
            this.ticksLeft = ticks;
            this.power = power;
            this.interaction = interaction;
            this.fxSize = fxSize;
            this.shockRadius = shockRadius;
            this.shockDamage = shockDamage;
        }

        @Override
        public boolean tick(ServerLevel level) {
            // With a delay of 1, the blast fires on the first tick after queuing. With a delay of
            // n, it fires on the nth tick.
            if (--ticksLeft > 0) return false;
            // If the point's chunk isn't loaded, nothing fires, but the blast is still dropped
            // rather than retried.
            if (level.isLoaded(BlockPos.containing(at))) {
                AncientCreeperFx.blast(level, at, fxSize);
                level.explode(null, at.x, at.y, at.z, power, interaction);
                if (shockRadius > 0) {
                    // The follow-up wave grows 2 blocks a tick, and its edge damage is 40% of the
                    // centre damage. For example, shockDamage 20 gives 8 at the edge.
                    shockwave(level, at, shockRadius, 2.0, shockDamage, shockDamage * 0.4f,
                            1.0, 0.7);
                }
            }
            return true;
        }
    }

    /**
     * A wave that reaches outward one step per tick and hurts each thing it touches exactly once. It
     * fades outward - strong where it starts, weaker by the time it arrives.
     */
    private static final class Shockwave implements Pending {
        private final Vec3 center;
        private final double maxRadius;
        private final double speed;
        private final float centerDamage;
        private final float edgeDamage;
        private final double launchHorizontal;
        private final double launchVertical;
        /**
         * Holds UUIDs across all ticks of this wave, so a thing is hurt at most once even if it
         * stays inside the band.
         */
        private final Set<UUID> hit = new HashSet<>();
        private final Set<UUID> ships = new HashSet<>();
        private double radius;

        private Shockwave(Vec3 center, double maxRadius, double speed, float centerDamage,
                          float edgeDamage, double launchHorizontal, double launchVertical) {
            this.center = center;
            this.maxRadius = maxRadius;
            this.speed = speed;
            this.centerDamage = centerDamage;
            this.edgeDamage = edgeDamage;
            this.launchHorizontal = launchHorizontal;
            this.launchVertical = launchVertical;
        }

        @Override
        public boolean tick(ServerLevel level) {
            // Last tick's radius, so each tick covers the band from inner to radius. The radius
            // starts at 0.
            double inner = radius;
            radius = Math.min(maxRadius, radius + speed);
            // The radius has already advanced, so even the first tick is partly faded. For
            // example, maxRadius 10 and speed 2 give falloff 0.2 on tick one and 1.0 on tick five.
            float falloff = (float) (radius / maxRadius);
            float damage = Mth.lerp(falloff, centerDamage, edgeDamage);
            // At the edge, horizontal launch drops to 50% and vertical launch to 60% of their
            // origin values.
            double power = launchHorizontal * (1.0 - falloff * 0.5);
            double upward = launchVertical * (1.0 - falloff * 0.4);

            // A generous vertical pad so things well above or below the center still touch the wave.
            AABB pad = new AABB(center, center).inflate(radius + 1.0, 8.0, radius + 1.0);
            for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, pad, this::canHit)) {
                // Distance is measured flat (x and z only), so height never matters beyond the
                // box's 8-block pad.
                double dx = entity.getX() - center.x;
                double dz = entity.getZ() - center.z;
                double dist = Math.sqrt(dx * dx + dz * dz);
                // Each thing answers to its own distance, not to the wave's leading edge.
                if (dist > radius || dist < inner - 1.0 || !hit.add(entity.getUUID())) continue;
                // The damage is explosion damage with no causing entity.
                entity.hurt(level.damageSources().explosion(null, null), damage);
                AncientGiantMotion.launch(entity, center, power, upward);
            }
            SableCompat.frontOnShips(level, center, radius, ships, ships, null, null,
                    (away, dist) -> {
                        // Ships are pushed straight out along the flat direction from the centre.
                        // One exactly above the centre has no such direction and is pushed
                        // straight up instead of dividing by zero.
                        double flat = Math.sqrt(away.x * away.x + away.z * away.z);
                        return flat < 1.0e-6 ? new Vec3(0, upward, 0)
                                : new Vec3(away.x / flat * power, upward, away.z / flat * power);
                    });
            // The tick that reaches maxRadius still hurts things before the wave is dropped.
            return radius >= maxRadius;
        }

        /**
         * Giant creepers, dead things, and creative or spectator players are never hit.
         */
        private boolean canHit(LivingEntity entity) {
            if (!entity.isAlive()) return false;
            if (entity instanceof AncientGiantCreeperEntity) return false;
            if (entity instanceof Player player) return !player.isCreative() && !player.isSpectator();
            return true;
        }
    }
}
