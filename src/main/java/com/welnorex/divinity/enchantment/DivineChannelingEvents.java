/*
 * Hurls a channeling bolt from the player's eyes along the look vector, gathers the visible living
 * targets it passes through, and queues a Discharge in the shared static list. On each later
 * server tick, onServerTick advances every queued discharge. The first tick hits the bolt victims
 * at full damage. Later ticks chain to the nearest hostile at reduced damage, at most two jumps
 * per tick, walking a stack of past victims and backing up when one has no reachable target.
 * register must run so that the tick listener exists and the list is emptied when the server
 * stops.
 */
package com.welnorex.divinity.enchantment;

import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.registry.ModDamageTypes;
import com.welnorex.divinity.registry.ModEnchantments;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Divine Channeling: a bolt is hurled along the player's look vector, striking
 * every visible target along it, and then chain-discharges to nearby hostile
 * mobs over the following server ticks.
 */
public final class DivineChannelingEvents {
    /** Natural maximum level of Divine Channeling. */
    public static final int NATURAL_MAX_LEVEL = 3;

    /**
     * Bolt length is min(48, 8 + 4 × the scaling value for the level); a scaling value of 3 gives
     * 20 blocks, and the 48 cap is reached at a value of 10.
     */
    private static final double LENGTH_BASE = 8.0;
    private static final double LENGTH_PER_LEVEL = 4.0;
    private static final double MAX_LENGTH = 48.0;
    /** Bolt and impact width. */
    private static final double RADIUS_BASE = 0.55;
    /**
     * Radius is min(3, 0.55 + 0.15 × the scaling value); a value of 3 gives 1.0.
     */
    private static final double RADIUS_PER_LEVEL = 0.15;
    private static final double MAX_RADIUS = 3.0;
    /** Bolt damage: base plus a share per level. */
    private static final float DAMAGE_BASE = 5;
    /**
     * boltDamage is 5 + 5 × max(1, level) with no cap, so level 3 gives 20; any level below 1 is
     * treated as 1, giving 10.
     */
    private static final float DAMAGE_PER_LEVEL = 5;
    /**
     * Each chain jump deals this share of the bolt damage: 20 × 0.6 = 12 at level 3.
     */
    private static final float CHAIN_FRACTION = 0.60f;
    /** Chain jumps: base plus one per scaling step; storms extend it. */
    private static final int JUMPS_BASE = 2;
    /**
     * Jump count is min(24, 2 + the scaling count). The storm bonus in hurl is capped by the same
     * limit.
     */
    private static final int MAX_JUMPS = 24;
    private static final double JUMP_REACH_BASE = 4.0;
    private static final double JUMP_REACH_PER_LEVEL = 1.0;
    /**
     * Chain reach is min(14, 4 + the scaling value), measured between bounding-box centers.
     */
    private static final double MAX_JUMP_REACH = 14.0;
    private static final int JUMPS_PER_TICK = 2;
    /**
     * The bolt keeps only this many victims, chosen as the nearest to the eye.
     */
    private static final int MAX_BOLT_VICTIMS = 32;

    /**
     * Pending discharges; an entry is removed once its tick reports it is finished.
     */
    private static final List<Discharge> DISCHARGES = new ArrayList<>();

    private DivineChannelingEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(DivineChannelingEvents::onServerTick);
        // Drop pending discharges when the server stops.
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, event -> {
            DISCHARGES.clear();
        });
    }

    public static double boltLength(int level) {
        return Math.min(MAX_LENGTH, LENGTH_BASE + LENGTH_PER_LEVEL * DivineScaling.reach(level, NATURAL_MAX_LEVEL));
    }

    public static double boltRadius(int level) {
        return Math.min(MAX_RADIUS, RADIUS_BASE + RADIUS_PER_LEVEL * DivineScaling.reach(level, NATURAL_MAX_LEVEL));
    }

    public static float boltDamage(int level) {
        return DAMAGE_BASE + DAMAGE_PER_LEVEL * Math.max(1, level);
    }

    public static int jumps(int level) {
        return Math.min(MAX_JUMPS, JUMPS_BASE + DivineScaling.reachCount(level, NATURAL_MAX_LEVEL));
    }

    public static double jumpReach(int level) {
        return Math.min(MAX_JUMP_REACH, JUMP_REACH_BASE + JUMP_REACH_PER_LEVEL * DivineScaling.reach(level, NATURAL_MAX_LEVEL));
    }

    /**
     * Hurls a bolt if the main-hand weapon has Divine Channeling and the ability
     * is enabled. Returns whether a bolt was fired.
     */
    public static boolean tryTriggerBolt(ServerPlayer attacker, LivingEntity primary) {
        // The level comes from the helper rather than from DivineAbilities, so the bolt only needs
        // the ability bit to be enabled; a player switching the ability off blocks the bolt even
        // when the enchantment is present.
        ItemStack blade = attacker.getMainHandItem();
        int level = DivineEnchantmentHelper.level(attacker.level(), blade, ModEnchantments.DIVINE_CHANNELING);
        if (level <= 0 || !DivineAbilities.isEnabled(blade, DivineAbility.CHANNELING)) return false;
        hurl(attacker, level);
        return true;
    }

    private static void hurl(ServerPlayer player, int level) {
        ServerLevel serverLevel = player.serverLevel();
        Vec3 start = player.getEyePosition();
        Vec3 dir = player.getLookAngle().normalize();
        double reach = boltLength(level);
        double radius = boltRadius(level);

        // The ray uses the full bolt length; end is the block hit point, or the far end when
        // nothing blocks it.
        BlockHitResult blocked = SableCompat.clip(serverLevel, new ClipContext(start, start.add(dir.scale(reach)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        boolean hit = blocked.getType() == HitResult.Type.BLOCK;
        Vec3 end = hit ? blocked.getLocation() : start.add(dir.scale(reach));
        List<LivingEntity> struck = victims(serverLevel, player, start, end, radius);
        // Nothing struck by a near-ground shot: re-aim it horizontally and try again.
        if (struck.isEmpty() && DivineAim.flattens(player, blocked, start, dir)) {
            DivineAim.Aim aim = DivineAim.resolve(
                    serverLevel, player, start, dir, reach, true);
            dir = aim.direction();
            hit = aim.wall();
            // When flattening is taken, resolve returns the horizontal direction, and for a wall
            // the length is the wall distance plus 0.6. Subtracting 0.6 ends the bolt back at the
            // wall, e.g. a wall 5 blocks away gives length 5.6 and an end 5.0 away, unless the 1.5
            // minimum or the maxLength cap applied.
            end = start.add(dir.scale(aim.length() - (hit ? 0.6 : 0.0)));
            struck = victims(serverLevel, player, start, end, radius);
        }

        // Thunderstorms over the player extend the chain.
        boolean storm = serverLevel.isThundering() && serverLevel.isRainingAt(player.blockPosition());
        int bolts = jumps(level);
        if (storm) {
            // In a storm the jump count grows by half, rounded up and capped: 4 becomes 6 and 5
            // becomes 8.
            bolts = Math.min(MAX_JUMPS, (int) Math.ceil(bolts * 1.5));
        }

        // The bolt end becomes the impact point that an empty bolt chains from.
        Discharge discharge = new Discharge(player, serverLevel, level, boltDamage(level),
                jumpReach(level), bolts, end, struck);
        DISCHARGES.add(discharge);

        // The seed is drawn from [0, 32767) and passed to the effect.
        int renderSeed = player.getRandom().nextInt(Short.MAX_VALUE);
        DivineEnchantFx.channelingBolt(serverLevel, player, start, end, level, radius, renderSeed, hit);
        // Thunder plays at the player and an impact sound plays at the bolt end, each with a
        // slightly randomized pitch.
        serverLevel.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.9f, 1.55f + serverLevel.random.nextFloat() * 0.2f);
        serverLevel.playSound(null, end.x, end.y, end.z,
                SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 1.4f, 0.9f + serverLevel.random.nextFloat() * 0.2f);
    }

    private static List<LivingEntity> victims(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 end, double radius) {
        // A coarse box around the whole segment, padded by radius + 1, limits the entity query;
        // the predicate then applies the exact touch and sight tests.
        AABB cast = new AABB(start, end).inflate(radius + 1.0);
        List<LivingEntity> found = level.getEntitiesOfClass(LivingEntity.class, cast, target ->
                target != player
                        && target.isAlive()
                        && DivineTargeting.canAffect(player, target)
                        && touches(target, start, end, radius)
                        && visible(level, player, start, target));
        // Sorting by squared distance from the eye makes the 32-victim cut keep the closest
        // targets. The sublist is copied into a new list.
        found.sort(Comparator.comparingDouble(target -> target.distanceToSqr(start)));
        if (found.size() > MAX_BOLT_VICTIMS) found = new ArrayList<>(found.subList(0, MAX_BOLT_VICTIMS));
        return found;
    }

    /** A target is visible if a clear line reaches its box center or its eyes. */
    private static boolean visible(ServerLevel level, ServerPlayer player, Vec3 start, LivingEntity target) {
        return clear(level, player, start, target.getBoundingBox().getCenter())
                || clear(level, player, start, target.getEyePosition());
    }

    private static boolean clear(ServerLevel level, ServerPlayer player, Vec3 from, Vec3 to) {
        // A path counts as clear only when the block clip misses entirely.
        return SableCompat.clip(level, new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
                .getType() == HitResult.Type.MISS;
    }

    private static boolean touches(LivingEntity target, Vec3 start, Vec3 end, double radius) {
        // The target box grows by 60% of the bolt radius (0.6 blocks at radius 1.0). The eye being
        // inside that box counts as a hit, because a segment that starts inside the box may not
        // report a clip.
        AABB box = target.getBoundingBox().inflate(radius * 0.60);
        return box.contains(start) || box.clip(start, end).isPresent();
    }

    /**
     * A bolt in progress: strikes its victims on the first tick, then chains
     * to further targets, up to {@link #JUMPS_PER_TICK} jumps per tick.
     */
    private static final class Discharge {
        final ServerPlayer player;
        final ServerLevel level;
        final int enchantmentLevel;
        final float boltDamage;
        final float chainDamage;
        final double reach;
        final Vec3 impact;
        final List<LivingEntity> boltVictims;
        /**
         * Sources act as a stack of struck entities; the chain always continues from the most
         * recent one.
         */
        final Deque<LivingEntity> sources = new ArrayDeque<>();
        /**
         * Entity ids already hit by this discharge, so no target is struck twice.
         */
        final IntSet struck = new IntOpenHashSet();
        int jumpsLeft;
        boolean boltDone;
        /**
         * True while the chain should start from the impact point instead of a source entity.
         */
        boolean fromImpact;

        Discharge(ServerPlayer player, ServerLevel level, int enchantmentLevel, float boltDamage,
                  double reach, int jumps, Vec3 impact, List<LivingEntity> boltVictims) {
            this.player = player;
            this.level = level;
            this.enchantmentLevel = enchantmentLevel;
            this.boltDamage = boltDamage;
            this.chainDamage = boltDamage * CHAIN_FRACTION;
            this.reach = reach;
            this.jumpsLeft = jumps;
            this.impact = impact;
            this.boltVictims = boltVictims;
            // A strike at open ground still discharges, branching off the impact.
            this.fromImpact = boltVictims.isEmpty();
        }

        /** Returns true once the discharge is finished. */
        boolean tick() {
            // The discharge ends at once if its player is removed or is no longer in this level.
            if (player.isRemoved() || player.level() != level) return true;

            // The first tick only applies the bolt, so chaining starts one tick later. Every
            // victim is marked and pushed as a source even if it died in between, so chains can
            // still branch from its position.
            if (!boltDone) {
                boltDone = true;
                for (LivingEntity target : boltVictims) {
                    struck.add(target.getId());
                    if (target.isAlive()) {
                        strike(target, boltDamage);
                    }
                    sources.addLast(target);
                }
                return jumpsLeft <= 0 || (sources.isEmpty() && !fromImpact);
            }

            int budget = JUMPS_PER_TICK;
            while (budget > 0 && jumpsLeft > 0) {
                LivingEntity victim = null;
                Vec3 origin;

                if (fromImpact) {
                    // An impact-origin jump has no source entity, so a failed search ends the
                    // whole discharge.
                    origin = impact;
                } else {
                    victim =
                            sources.peekLast();
                    if (victim == null) return true;
                    origin = victim.getBoundingBox().getCenter();
                }

                LivingEntity target = nearestTarget(origin);
                if (target == null) {
                    if (fromImpact) return true;
                    // Dead end: fall back to the previous source.
                    sources.pollLast();
                    continue;
                }

                // After the first successful jump from the impact, later jumps come from struck
                // entities.
                fromImpact = false;
                struck.add(target.getId());
                jumpsLeft--;
                budget--;
                Vec3 end = target.getBoundingBox().getCenter();
                DivineEnchantFx.channelingArc(level, origin, end, enchantmentLevel);
                strike(target, chainDamage);
                sources.addLast(target);

                // The sound plays only when the remaining jump count is even: going from 5 to 4
                // plays it, and going from 4 to 3 does not.
                if ((jumpsLeft & 1) == 0) {
                    level.playSound(null, end.x, end.y, end.z,
                            SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS,
                            0.45f, 1.7f + level.random.nextFloat() * 0.25f);
                }
            }
            return jumpsLeft <= 0 || (sources.isEmpty() && !fromImpact);
        }

        private LivingEntity nearestTarget(Vec3 origin) {
            // The cube query is trimmed to a sphere by reachSqr. Closer candidates are checked
            // before the line-of-sight clip, which runs only for a candidate nearer than the
            // current best.
            AABB box = new AABB(origin, origin).inflate(reach);
            double reachSqr = reach * reach;
            LivingEntity best = null;
            double bestDistance = Double.MAX_VALUE;

            for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, box, this::chainable)) {
                Vec3 center = candidate.getBoundingBox().getCenter();
                double distance = center.distanceToSqr(origin);
                if (distance > reachSqr || distance >= bestDistance) continue;
                if (SableCompat.clip(level, new ClipContext(origin, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
                        .getType() != HitResult.Type.MISS) continue;
                best = candidate;
                bestDistance = distance;
            }
            return best;
        }

        private boolean chainable(LivingEntity candidate) {
            // Candidates that are the attacker, dead, or already struck are rejected before the
            // type checks.
            if (candidate == player || !candidate.isAlive() || struck.contains(candidate.getId())) return false;
            // Never chain to players; only to hostiles or mobs targeting the attacker.
            if (candidate instanceof Player) return false;
            // Hostile means an Enemy, or any Mob whose current target is the attacker.
            boolean hostile = candidate instanceof Enemy
                    || (candidate instanceof Mob mob && mob.getTarget() == player);
            return hostile && DivineTargeting.canAffect(player, candidate);
        }

        private void strike(LivingEntity target, float damage) {
            DivineEnchantFx.channelingShock(level, target, enchantmentLevel);
            // The damage source names the attacker as both the direct and the causing entity.
            target.hurt(ModDamageTypes.divineThunder(player, player), damage);
        }
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        if (DISCHARGES.isEmpty()) return;
        // Iterating over a copy lets finished discharges be removed from the list without breaking
        // the loop.
        for (Discharge discharge : new ArrayList<>(DISCHARGES)) {
            if (discharge.tick()) DISCHARGES.remove(discharge);
        }
    }
}
