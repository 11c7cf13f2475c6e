package com.welnorex.divinity.entity;

import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.item.BossHeadItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * A shell expanding out from a point and carving its own crater just
 * behind its front, for as many blocks as the per-tick budget allows.
 *
 * Columns are carved closest first, and every batch of blocks is asked
 * through {@code ExplosionEvent.Detonate} whether it may break.
 *
 *   - {@link #strike} — what the front touches: damage and knockback, all
 *     dealt through {@link #source}.
 *   - {@link #carve} — the crater, with a rim that waves around its girth.
 *   - {@link #ships} — the same front applied to ships.
 *   - {@link #blow} — the one place blocks are broken, by the rule of
 *     {@link ColossusEntity#breakable}.
 *   - {@link #debris} — surface blocks thrown as falling blocks.
 *
 *   - {@link Settings#crater} — crater radius.
 *   - {@link Settings#depth} — how far down, at the centre.
 *   - {@link Settings#dome} — how far up.
 *   - {@link Settings#speed} — blocks the front gains every tick.
 *   - {@link Settings#damage} — damage dealt at full share.
 *   - {@link Settings#lethal} — distance within which the full damage is dealt.
 *   - {@link Settings#reach} — distance past which nothing is damaged.
 *   - {@link Settings#pushReach} — distance past which nothing is thrown.
 *   - {@link Settings#push} — sideways throw at the centre.
 *   - {@link Settings#lift} — upward throw at the centre.
 */
public final class GreatCataclysm {
    private static final Map<ResourceKey<Level>, List<GreatCataclysm>> RUNNING = new HashMap<>();

    /** Block breaks allowed in one tick across every cataclysm in a dimension;
     *  cataclysms running together split it. */
    public static final int BUDGET = 12_000;
    /** Falling blocks thrown by a cataclysm, split between those running in a
     *  dimension. */
    private static final int DEBRIS = 140;
    /** Ticks after which a cataclysm ends regardless. */
    private static final int MOST = 900;

    /** Shape and strength of a blast. */
    public record Settings(
            double crater,
            double depth,
            double dome,
            double speed,
            float damage,
            double lethal,
            double reach,
            double pushReach,
            double push,
            double lift) {}

    private final ServerLevel level;
    private final Vec3 heart;
    private final Settings s;
    /** Damage source for everything this blast hurts. */
    private final DamageSource source;
    /** Entities the blast neither hurts nor throws. */
    private final Predicate<Entity> spared;
    /** Throws debris inward and floors the crater with obsidian and end stone
     *  instead of scorching it. */
    private final boolean implosion;
    /** Whether the blast may break blocks at all. */
    private final boolean grief;
    /** Vanilla explosion used to ask events and blocks about this blast. */
    private final Explosion standIn;
    /** Crater columns, packed so that sorting orders them closest first. */
    private final long[] columns;
    /**
     * Index of the next column to carve; every column before it has been handled.
     */
    private int next;
    private int age;
    private boolean thrown;

    /**
     * Overwritten each tick before tick runs.
     */
    private int share = BUDGET;
    private int debrisShare = DEBRIS;
    private boolean refused;
    /**
     * Entities already struck, so each is hit at most once.
     */
    private final Set<UUID> hit = new HashSet<>();
    /** Ships whose blocks have already been carved. */
    private final Set<UUID> shipsCarved = new HashSet<>();
    /** Ships already thrown, so each is thrown once. */
    private final Set<UUID> shipsThrown = new HashSet<>();

    private static final double SHIP_MOST = 4.0;

    /** Random phases for the waves of the rim, drawn once. */
    private final double[] lobes = new double[6];
    /**
     * Scratch positions; anything stored is copied with immutable first.
     */
    private final BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
    private final BlockPos.MutableBlockPos n = new BlockPos.MutableBlockPos();

    private GreatCataclysm(
            ServerLevel level,
            @Nullable Entity by,
            Vec3 heart,
            Settings s,
            DamageSource source,
            Predicate<Entity> spared,
            boolean implosion) {
        this(level, by, heart, s, source, spared, implosion, false);
    }

    private GreatCataclysm(
            ServerLevel level,
            @Nullable Entity by,
            Vec3 heart,
            Settings s,
            DamageSource source,
            Predicate<Entity> spared,
            boolean implosion,
            boolean tnt) {
        this.level = level;
        this.implosion = implosion;
        this.heart = heart;
        this.s = s;
        this.source = source;
        this.spared = spared;
        var random = level.random;
        // Phases come from the level's random, so every blast's rim differs.
        for (var i = 0; i < lobes.length; i++) lobes[i] = random.nextDouble() * Math.PI * 2;
        standIn = new Explosion(
                level, by, heart.x, heart.y, heart.z, (float) s.crater(), false, Explosion.BlockInteraction.DESTROY);
        // TNT blasts ignore mob griefing and the entity's grief permission.
        var allowed = tnt
                || (by == null
                        ? level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)
                        : EventHooks.canEntityGrief(level, by));
        var refused = EventHooks.onExplosionStart(level, standIn);
        // A refused start event on a blast that is not TNT still hurts and throws; it only breaks
        // nothing.
        grief = allowed && s.crater() > 0 && !refused;
        // A cancelled TNT blast is not started at all.
        this.refused = tnt && refused;
        // The list reaches 1.15 times the crater to leave room for the waved rim; columns beyond
        // the rim at their angle are skipped while carving.
        columns = grief ? columns(s.crater() * 1.15) : new long[0];
    }

    /** Queues a cataclysm; blocks break only if mob griefing, or the entity's
     *  own grief permission, allows it. */
    public static void start(
            ServerLevel level, @Nullable Entity by, Vec3 heart, Settings settings, DamageSource source, Predicate<Entity> spared) {
        start(level, by, heart, settings, source, spared, false);
    }

    /** {@link #start}, optionally as an implosion. */
    public static void start(
            ServerLevel level,
            @Nullable Entity by,
            Vec3 heart,
            Settings settings,
            DamageSource source,
            Predicate<Entity> spared,
            boolean implosion) {
        RUNNING.computeIfAbsent(level.dimension(), k -> new ArrayList<>())
                .add(new GreatCataclysm(level, by, heart, settings, source, spared, implosion));
    }

    /** Queues a cataclysm that breaks blocks like TNT; returns false, starting
     *  nothing, if the explosion start event cancels it. */
    public static boolean startAsTnt(
            ServerLevel level, Entity by, Vec3 heart, Settings settings, DamageSource source, Predicate<Entity> spared) {
        return startAsTnt(level, by, heart, settings, source, spared, false);
    }

    /** {@link #startAsTnt}, optionally as an implosion. */
    public static boolean startAsTnt(
            ServerLevel level,
            @Nullable Entity by,
            Vec3 heart,
            Settings settings,
            DamageSource source,
            Predicate<Entity> spared,
            boolean implosion) {
        var blast = new GreatCataclysm(level, by, heart, settings, source, spared, implosion, true);
        if (blast.refused) return false;
        RUNNING.computeIfAbsent(level.dimension(), k -> new ArrayList<>()).add(blast);
        return true;
    }

    /** Share of the full damage at a distance: all of it within {@code lethal},
     *  none past {@code reach}, falling linearly between. */
    public static float share(double distance, double lethal, double reach) {
        // Reach equal to lethal never reaches the division. Lethal 5 and reach 15 give 0.5 at 10.
        if (distance <= lethal) return 1f;
        if (distance >= reach) return 0f;
        return (float) (1 - (distance - lethal) / (reach - lethal));
    }

    // === The ground under it ======================================

    /** Every column within {@code radius} of centre, packed as squared distance
     *  above the two offsets, so a sort puts them closest first. */
    private static long[] columns(double radius) {
        int r = Mth.ceil(radius);
        long[] out = new long[(2 * r + 1) * (2 * r + 1)];
        int n = 0;
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++) {
                long d2 = (long) dx * dx + (long) dz * dz;
                if (d2 > radius * radius) continue;
                // The squared distance sits in the top 32 bits and each offset in 16 bits of two's
                // complement, so a plain sort orders columns by distance. For example, dx -1 and
                // dz 2 pack as 5 << 32 | 0xffff << 16 | 2.
                out[n++] = (d2 << 32) | ((long) (dx & 0xffff) << 16) | (dz & 0xffff);
            }
        out = Arrays.copyOf(out, n);
        Arrays.sort(out);
        return out;
    }

    /** The crater radius at this angle, waved by a few sine lobes so the rim
     *  is not a perfect circle. */
    private double rim(double angle) {
        return s.crater()
                * (1
                        + 0.07 * Math.sin(3 * angle + lobes[0])
                        + 0.045 * Math.sin(5 * angle + lobes[1])
                        + 0.03 * Math.sin(9 * angle + lobes[2])
                        + 0.015 * Math.sin(17 * angle + lobes[3]));
    }

    private boolean tick() {
        age++;
        var front = age * s.speed();
        // Last tick's front, less one block; used to stop striking once the front has passed
        // everything within reach. With speed 4 at age 3, front is 12 and behind is 7.
        var behind = front - s.speed() - 1;
        // Debris is thrown once, on the first tick of a blast that may break blocks.
        if (!thrown && grief) {
            thrown = true;
            debris();
        }
        strike(behind, front);
        ships(behind, front);
        var carved = carve(front);
        // Ends when the crater is done and the front has passed both reaches, or after MOST ticks
        // in any case.
        return age > MOST || (carved && front >= Math.max(s.reach(), s.pushReach()));
    }

    private void strike(double behind, double front) {
        var most = Math.max(s.reach(), s.pushReach());
        if (behind > most) return;
        // Searched a little past the front; the distance check below is exact.
        var r = Math.min(front, most) + 2;
        // Vertically the search never goes beyond 192 blocks.
        var area = new AABB(heart, heart).inflate(r, Math.min(r, 192.0), r);
        // Distances are measured from four blocks above the heart.
        var core = heart.add(0, 4.0, 0);
        for (var e : level.getEntities((Entity) null, area, this::reachable)) {
            var c = e.getBoundingBox().getCenter();
            var d = c.distanceTo(core);
            if (d > front || d > most) continue;
            // Added only once within the front, so entities not yet reached are tried again on
            // later ticks.
            if (!hit.add(e.getUUID())) continue;
            if (e instanceof LivingEntity living && d < s.reach()) {
                var share = share(d, s.lethal(), s.reach());
                if (share > 0) {
                    // Cleared so recent-damage immunity does not swallow the hit; the hit set
                    // still limits each entity to one hit per blast.
                    living.invulnerableTime = 0;
                    living.hurt(source, s.damage() * share);
                }
            }
            if (e.isAlive() && d < s.pushReach()) {
                // 1 at the core, falling to 0 at pushReach; the 0.6 and 0.4 bases still throw a
                // little right at the edge.
                var k = 1 - d / s.pushReach();
                // Explosion knockback resistance scales the throw down.
                var held = e instanceof LivingEntity mob
                        ? 1 - Mth.clamp(mob.getAttributeValue(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE), 0, 1)
                        : 1.0;
                if (held > 0)
                    ColossusEntity.throwAway(
                            e, core, (0.6 + s.push() * k) * held, (0.4 + s.lift() * k) * held);
            }
        }
    }

    /** What the blast touches: living things, dropped items other than boss
     *  heads, primed TNT and falling blocks, minus the spared and players in
     *  creative or spectator mode. */
    private boolean reachable(Entity e) {
        if (!e.isAlive() || spared.test(e) || e.ignoreExplosion(standIn)) return false;
        if (e instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        return e instanceof LivingEntity
                || e instanceof ItemEntity item && !(item.getItem().getItem() instanceof BossHeadItem)
                || e instanceof PrimedTnt
                || e instanceof FallingBlockEntity;
    }

    private void ships(double behind, double front) {
        var most = Math.max(s.reach(), s.pushReach());
        // Ships are still handled one step past the point where strike stops.
        if (behind > most + s.speed() + 1) return;
        var throwsShips = !implosion && s.crater() > 0;
        SableCompat.frontOnShips(
                level,
                heart,
                Math.min(front, most),
                shipsCarved,
                shipsThrown,
                // A blast that may not break blocks carves no ships either.
                grief ? this::inCrater : null,
                grief ? this::blow : null,
                // Implosions and crater-less blasts do not throw ships.
                throwsShips ? this::shipThrust : (away, dist) -> Vec3.ZERO);
    }

    /** Whether a point lies inside the crater's bowl. */
    private boolean inCrater(Vec3 point) {
        var dx = Mth.floor(point.x) - Mth.floor(heart.x);
        var dz = Mth.floor(point.z) - Mth.floor(heart.z);
        // The distance as a share of the waved rim: 1 or more is outside the crater.
        var f = Math.sqrt(dx * dx + dz * dz) / rim(Math.atan2(dz, dx));
        if (f >= 1) return false;
        // The bowl is 1 at the centre and 0 at the rim. At f 0.5 it is 0.75, giving 0.82 of the
        // depth below and 0.75 of the dome above.
        var bowl = 1 - f * f;
        return point.y >= heart.y - s.depth() * Math.pow(bowl, 0.7) - 0.5
                && point.y <= heart.y + s.dome() * bowl + 2.5;
    }

    /** The push given to a ship at this distance, each part capped at
     *  {@link #SHIP_MOST}. */
    private Vec3 shipThrust(Vec3 away, double distance) {
        if (distance >= s.pushReach()) return Vec3.ZERO;
        var k = 1 - distance / s.pushReach();
        // At the centre this is 0.6 plus push, so large settings hit the cap.
        var out = Math.min(SHIP_MOST, 0.6 + s.push() * k);
        var up = Math.min(SHIP_MOST, 0.4 + s.lift() * k);
        // Straight overhead there is no sideways direction: lift only.
        var flat = Math.sqrt(away.x * away.x + away.z * away.z);
        return flat < 1e-6 ? new Vec3(0, up, 0) : new Vec3(away.x / flat * out, up, away.z / flat * out);
    }

    private boolean carve(double front) {
        // Also true at once when the blast may not break blocks, since it then has no columns.
        if (next >= columns.length) return true;
        var budget = share;
        var reach2 = front * front;

        // Columns are gathered first and broken together in one batch.
        var batch = new ArrayList<BlockPos>();
        var floors = new ArrayList<long[]>();
        var cx = Mth.floor(heart.x);
        var cz = Mth.floor(heart.z);
        var ground = Mth.floor(heart.y);
        var minY = level.getMinBuildHeight();
        var maxY = level.getMaxBuildHeight() - 1;

        while (next < columns.length && budget > 0) {
            var c = columns[next];
            // Past the front: every later column is farther still.
            if (c >>> 32 > reach2) break;
            // The index moves on before the checks below, so a column skipped for an unloaded
            // chunk is never retried.
            next++;

            // The short casts restore the offsets' signs: 0xffff comes back as -1.
            var dx = (short) ((c >>> 16) & 0xffff);
            var dz = (short) (c & 0xffff);
            var d = Math.sqrt(dx * dx + dz * dz);
            var f = d / rim(Math.atan2(dz, dx));
            if (f >= 1) continue;

            var x = cx + dx;
            var z = cz + dz;
            // Only loaded chunks are carved; none are loaded for it.
            var chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
            if (chunk == null) continue;

            var bowl = 1 - f * f;
            // Per-column jitter of the floor, between -1 and 1.
            var rough = ((Mth.murmurHash3Mixer(x * 73856093 ^ z * 19349663) & 0x3ff) / 1023.0 - 0.5) * 2;
            // Kept at least one above the world floor, so the scorched block at bottomY - 1 stays
            // inside the world.
            var bottomY = Math.max(minY + 1, Mth.floor(heart.y - s.depth() * Math.pow(bowl, 0.7) + rough));
            var topY = Math.min(maxY, Mth.floor(heart.y + s.dome() * bowl) + 2);
            // Nothing above the surface needs looking at.
            topY = Math.min(topY, chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15));

            for (var y = topY; y >= bottomY; y--) {
                m.set(x, y, z);
                var state = chunk.getBlockState(m);
                if (state.isAir() || !breakable(state, m)) continue;
                batch.add(m.immutable());
                // The budget is checked only between columns, so one batch can go over its share
                // by up to one column's height.
                budget--;
            }

            // Floors at or below the centre's height are scorched.
            if (bottomY <= ground) {
                // The floor's distance share travels as its raw bits and is read back after the
                // event.
                floors.add(new long[] {BlockPos.asLong(x, bottomY - 1, z), Double.doubleToLongBits(f)});
            }
        }
        blow(batch);

        if (!floors.isEmpty()) {
            var at = new ArrayList<BlockPos>(floors.size());
            var how = new HashMap<Long, Double>();
            for (var floor : floors) {
                at.add(BlockPos.of(floor[0]));
                how.put(floor[0], Double.longBitsToDouble(floor[1]));
            }
            for (var pos : allowed(at)) {
                scorch(pos, how.getOrDefault(pos.asLong(), 1.0));
            }
        }
        return next >= columns.length;
    }

    /** Breaks the positions the detonate event allows: the one place this
     *  blast breaks blocks. */
    private void blow(List<BlockPos> positions) {
        for (var pos : allowed(positions)) {
            var state = level.getBlockState(pos);
            if (state.isAir() || !breakable(state, pos)) continue;
            // TNT is handed the explosion so it can react as it would to one.
            if (state.getBlock() instanceof TntBlock) {
                // Set off, as an explosion would, rather than removed.
                state.onBlockExploded(level, pos, standIn);
                continue;
            }
            // Only blocks with block entities drop anything, and only through this call.
            if (state.hasBlockEntity()) Block.dropResources(state, level, pos, level.getBlockEntity(pos));
            // Flags 18 send the change to clients without updating neighbours, which is why fluids
            // beside the hole are ticked by hand below.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 18);
            flow(pos);
        }
    }

    /**
     * No DOWN: fluid below an opened block does not flow up into it.
     */
    private static final Direction[] FLOWS = {Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};

    /** Schedules a tick for fluids next to an opened block so they flow in. */
    private void flow(BlockPos pos) {
        for (var d : FLOWS) {
            n.setWithOffset(pos, d);
            var chunk = level.getChunkSource().getChunkNow(n.getX() >> 4, n.getZ() >> 4);
            if (chunk == null) continue;
            var fluid = chunk.getFluidState(n);
            if (fluid.isEmpty()) continue;
            level.scheduleTick(n.immutable(), fluid.getType(), fluid.getType().getTickDelay(level));
        }
    }

    /** The positions {@code ExplosionEvent.Detonate} leaves in the stand-in
     *  explosion's list, as TNT would ask. */
    private List<BlockPos> allowed(List<BlockPos> positions) {
        // An empty list posts no event.
        if (positions.isEmpty()) return positions;
        var blow = standIn.getToBlow();
        blow.clear();
        blow.addAll(positions);
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, standIn, new ArrayList<>()));
        var left = new ArrayList<>(blow);
        blow.clear();
        return left;
    }

    private boolean breakable(BlockState state, BlockPos pos) {
        return ColossusEntity.breakable(level, pos, state);
    }

    /** Scorches a crater floor block; {@code f} is its distance as a share of
     *  the rim, and nearer the centre scorches more often. */
    private void scorch(BlockPos pos, double f) {
        if (!level.isLoaded(pos)) return;
        var state = level.getBlockState(pos);
        // Full, solid, breakable blocks only.
        if (state.isAir() || !state.isCollisionShapeFullBlock(level, pos)) return;
        if (state.hasBlockEntity() || !breakable(state, pos)) return;
        if (state.getBlock() instanceof TntBlock) return;
        var random = level.random;
        if (implosion) {
            // 80% at the centre and 40% at the rim. The floor is then 6% crying obsidian, 18%
            // obsidian and the rest end stone.
            if (random.nextFloat() < 0.8f - 0.4f * f) {
                var k = random.nextFloat();
                var floor = k < 0.06f
                        ? Blocks.CRYING_OBSIDIAN.defaultBlockState()
                        : k < 0.24f ? Blocks.OBSIDIAN.defaultBlockState() : Blocks.END_STONE.defaultBlockState();
                level.setBlock(pos, floor, 18);
            }
            return;
        }
        // 75% at the centre and 30% at the rim: 12% magma, 28% blackstone, 22% basalt, 18% tuff
        // and 20% coarse dirt.
        if (random.nextFloat() < 0.75f - 0.45f * f) {
            var k = random.nextFloat();
            var burnt = k < 0.12f
                    ? Blocks.MAGMA_BLOCK.defaultBlockState()
                    : k < 0.4f
                            ? Blocks.BLACKSTONE.defaultBlockState()
                            : k < 0.62f
                                    ? Blocks.BASALT.defaultBlockState()
                                    : k < 0.8f ? Blocks.TUFF.defaultBlockState() : Blocks.COARSE_DIRT.defaultBlockState();
            level.setBlock(pos, burnt, 18);
            // Magma never gets fire on top.
            if (burnt.is(Blocks.MAGMA_BLOCK)) return;
        }
        // Now and then a fire on top.
        var above = pos.above();
        if (random.nextFloat() < 0.07f && level.getBlockState(above).isAir()) {
            // Unlike the carving, flags 3 also update neighbours.
            level.setBlock(above, BaseFireBlock.getState(level, above), 3);
        }
    }

    /** Throws surface blocks from inside the crater as falling blocks,
     *  outward, or inward for an implosion. */
    private void debris() {
        var random = level.random;
        // All candidates are picked first and asked about in one event.
        var picked = new ArrayList<BlockPos>();
        var angles = new ArrayList<Double>();
        // Up to four tries for each block wanted, so unloaded or unsuitable spots cannot loop for
        // ever.
        for (var i = 0; i < debrisShare * 4 && picked.size() < debrisShare; i++) {
            var a = random.nextDouble() * Math.PI * 2;
            // Between 0.15 and 0.85 of the crater; the square root spreads picks evenly over the
            // area.
            var d = s.crater() * (0.15 + 0.7 * Math.sqrt(random.nextDouble()));
            var x = Mth.floor(heart.x + Math.cos(a) * d);
            var z = Mth.floor(heart.z + Math.sin(a) * d);
            var chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
            if (chunk == null) continue;
            var y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15);
            var dx = x - Mth.floor(heart.x);
            var dz = z - Mth.floor(heart.z);
            var bowl = 1 - Mth.square(Math.sqrt(dx * dx + dz * dz) / rim(Math.atan2(dz, dx)));
            // Only surface blocks inside the bowl's height range are thrown.
            if (bowl <= 0 || y < heart.y - s.depth() * Math.pow(bowl, 0.7) || y > heart.y + s.dome() * bowl + 2) continue;
            var pos = new BlockPos(x, y, z);
            var state = level.getBlockState(pos);
            // Full, breakable blocks without block entities, and nothing harder than 50.
            if (state.isAir()
                    || state.hasBlockEntity()
                    || !state.isCollisionShapeFullBlock(level, pos)
                    || !breakable(state, pos)
                    || state.getDestroySpeed(level, pos) > 50f
                    || state.getBlock() instanceof TntBlock) {
                continue;
            }
            picked.add(pos);
            angles.add(a);
        }
        var left = new HashSet<BlockPos>(allowed(picked));
        // Picked positions and their angles share indices.
        for (var i = 0; i < picked.size(); i++) {
            var pos = picked.get(i);
            if (!left.contains(pos)) continue;
            var state = level.getBlockState(pos);
            // Checked again because the block may have changed before the event returned.
            if (state.isAir() || state.hasBlockEntity()) continue;
            var a = angles.get(i);
            var block = FallingBlockEntity.fall(level, pos, state);
            // Debris never drops as an item.
            block.dropItem = false;
            // Away from the centre, or toward it for an implosion.
            var out = 1.2 + random.nextDouble() * 2.4;
            if (implosion) out = -(0.3 + random.nextDouble() * 0.6);
            block.setDeltaMovement(Math.cos(a) * out, 1.1 + random.nextDouble() * 1.6, Math.sin(a) * out);
            // Marks the new velocity to be sent to clients.
            block.hurtMarked = true;
        }
    }

    // === Registration ===========================================

    public static void register() {
        NeoForge.EVENT_BUS.addListener(GreatCataclysm::onLevelTick);
        NeoForge.EVENT_BUS.addListener(GreatCataclysm::onLevelUnload);
        NeoForge.EVENT_BUS.addListener(GreatCataclysm::onServerStopped);
    }

    private static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        var list = RUNNING.get(level.dimension());
        if (list == null || list.isEmpty()) return;

        // Works from a copy of a cleared list, so blasts started during these ticks are added to
        // it and kept, and finished ones drop out.
        var now = new ArrayList<>(list);
        list.clear();
        // The budgets are split between the cataclysms running in this dimension.
        var share = Math.max(1_000, BUDGET / now.size());
        var debris = Math.max(12, DEBRIS / now.size());
        for (var c : now) {
            c.share = share;
            // The debris share only matters until the debris is thrown.
            if (!c.thrown) c.debrisShare = debris;
            if (!c.tick()) list.add(c);
        }
    }

    private static void onLevelUnload(LevelEvent.Unload event) {
        // Blasts in an unloading dimension are dropped unfinished.
        if (event.getLevel() instanceof ServerLevel level) RUNNING.remove(level.dimension());
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        RUNNING.clear();
    }
}
