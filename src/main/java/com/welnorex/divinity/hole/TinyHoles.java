package com.welnorex.divinity.hole;

import com.welnorex.divinity.block.entity.TinyWhiteHoleBlockEntity;
import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.registry.ModTags;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

/**
 * Shared helpers for the tiny black and white holes: line-of-sight checks,
 * the game rule that spares other players, and the spawn sanctuary around
 * standing white holes.
 */
public final class TinyHoles {
    /** Reach of a tiny hole, in blocks. */
    public static final double REACH = 8;

    /** Radius, in blocks, within which a white hole keeps hostile spawns out. */
    public static final double SANCTUARY = 64;

    /**
     * Game rule: when on, holes spare every player but the one who placed
     * them.
     */
    public static GameRules.Key<GameRules.BooleanValue> SPARE_OTHERS;

    /**
     * Positions of standing white holes per level, weak on the level so
     * unloaded levels are dropped.
     */
    private static final Map<Level, LongOpenHashSet> WHITE = new WeakHashMap<>();

    private TinyHoles() {
    }

    /** Registers the {@link GameRules} key once. */
    public static synchronized void init() {
        // A second call must not register the same rule name again.
        if (SPARE_OTHERS != null) return;
        SPARE_OTHERS = GameRules.register("divinityBlackHolesSpareOthers",
                GameRules.Category.PLAYER, GameRules.BooleanValue.create(false));
    }

    /**
     * Whether a hole placed by {@code by} spares {@code e}: only players, only
     * while the game rule is on, and never the placer.
     */
    public static boolean spared(Level level, Entity e, @Nullable UUID by) {
        // Before init, no one is spared. A hole with no known placer spares every player while the
        // rule is on.
        return e instanceof Player && SPARE_OTHERS != null
                && level.getGameRules().getBoolean(SPARE_OTHERS)
                && (by == null || !by.equals(e.getUUID()));
    }

    /** Is there an unobstructed line from a point to the centre of an entity? */
    public static boolean reaches(Level level, Vec3 from, Entity e) {
        Vec3 to = e.getBoundingBox().getCenter();
        return clear(level, from, to);
    }

    /**
     * Is there an unobstructed line between two points? Both are moved to world
     * space with {@link SableCompat#toWorld}, and an unloaded chunk on the way
     * counts as blocked.
     */
    public static boolean clear(Level level, Vec3 from, Vec3 to) {
        from = SableCompat.toWorld(level, from);
        to = SableCompat.toWorld(level, to);
        // Points within 0.01 blocks of each other count as clear without a clip.
        if (from.distanceToSqr(to) < 1.0E-4) return true;
        // An unloaded chunk on the way counts as blocked, and it is checked before the clip runs.
        if (!loadedAlong(level, from, to)) return false;
        // Only collision shapes block. Fluids and blocks without collision let the line through.
        BlockHitResult hit = level.clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        return hit.getType() == HitResult.Type.MISS;
    }

    /**
     * Is there an unobstructed line to the centre of a block? Hitting the
     * target block itself still counts as clear.
     */
    public static boolean clearTo(Level level, Vec3 from, BlockPos target) {
        from = SableCompat.toWorld(level, from);
        Vec3 to = SableCompat.toWorld(level, Vec3.atCenterOf(target));
        if (from.distanceToSqr(to) < 1.0E-4) return true;
        if (!loadedAlong(level, from, to)) return false;
        BlockHitResult hit = level.clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        // Hitting the target block itself counts as clear, so a plant's own shape doesn't block
        // its line.
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(target);
    }

    /** Is every chunk sampled along the line between these two points loaded? */
    private static boolean loadedAlong(Level level, Vec3 from, Vec3 to) {
        double length = from.distanceTo(to);
        // Samples are at most REACH apart. Example: length 20 gives ceil(2.5) = 3 steps, so 4
        // samples at 0, 6.7, 13.3 and 20 blocks.
        int steps = Math.max(1, (int) Math.ceil(length / REACH));
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.lerp(to, (double) i / steps);
            if (!level.hasChunkAt(BlockPos.containing(p))) return false;
        }
        return true;
    }

    /**
     * Keeps hostile mobs that spawn of themselves out of the sanctuary around a
     * standing white hole, both at natural spawn position checks and when a new
     * mob joins the level.
     */
    public static void registerSanctuary() {
        // At LOWEST priority this runs after other listeners, so its FAIL is not overwritten by
        // them.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, MobSpawnEvent.PositionCheck.class, event -> {
            // Only natural spawns are checked here. Other spawn types are caught when the mob
            // joins the level.
            if (event.getSpawnType() != MobSpawnType.NATURAL) return;
            if (keptOut(event.getLevel().getLevel(), event.getEntity(), event.getSpawnType(),
                    event.getX(), event.getY(), event.getZ()))
                event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
        });

        // Entities loaded from disk are not new spawns.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, EntityJoinLevelEvent.class, event -> {
            if (event.loadedFromDisk()) return;
            Entity entity = event.getEntity();
            // Client levels are not ServerLevel and are ignored.
            if (!(entity instanceof Mob mob) || !(event.getLevel() instanceof ServerLevel level)) return;
            if (keptOut(level, mob, mob.getSpawnType(), mob.getX(), mob.getY(), mob.getZ()))
                event.setCanceled(true);
        });
    }


    /** Spawn types where the mob came of itself rather than by someone's hand. */
    private static boolean ofItself(@Nullable MobSpawnType type) {
        return type == MobSpawnType.NATURAL || type == MobSpawnType.PATROL
                || type == MobSpawnType.EVENT || type == MobSpawnType.REINFORCEMENT
                || type == MobSpawnType.JOCKEY;
    }

    /**
     * Whether a hostile mob spawning at x, y, z lies within {@link #SANCTUARY}
     * of a white hole. Creatures of light, raiders in a raid and mobs riding or
     * ridden are let through, and only the server thread is checked.
     */
    private static boolean keptOut(ServerLevel level, Mob mob, @Nullable MobSpawnType type, double x, double y, double z) {
        // Let through: non-enemies, spawns made by hand, creatures of light, raiders in an active
        // raid, and mobs riding or ridden.
        if (!(mob instanceof Enemy) || !ofItself(type)
                || mob.getType().is(ModTags.EntityTypes.CREATURES_OF_LIGHT)
                || mob instanceof Raider raider && raider.getCurrentRaid() != null
                || mob.isPassenger() || mob.isVehicle()) return false;
        // WHITE is an unsynchronized map, so calls off the server thread return false instead of
        // reading it.
        if (!level.getServer().isSameThread()) return false;
        LongOpenHashSet set = WHITE.get(level);
        if (set == null || set.isEmpty()) return false;

        // Compared squared: 64² = 4096. This is a plain sphere from the block centre, with no
        // line-of-sight test and no toWorld.
        double most = SANCTUARY * SANCTUARY;
        LongIterator keys = set.iterator();
        while (keys.hasNext()) {
            long key = keys.nextLong();
            int hx = BlockPos.getX(key), hy = BlockPos.getY(key), hz = BlockPos.getZ(key);
            double dx = hx + 0.5 - x, dy = hy + 0.5 - y, dz = hz + 0.5 - z;
            if (dx * dx + dy * dy + dz * dz <= most) return true;
        }
        return false;
    }

    /** Records a standing white hole. */
    public static void whiteStands(ServerLevel level, BlockPos pos) {
        // Called every tick while the hole stands; the set keeps a single copy of each position.
        WHITE.computeIfAbsent(level, k -> new LongOpenHashSet()).add(pos.asLong());
    }

    public static void whiteGone(ServerLevel level, BlockPos pos) {
        LongOpenHashSet set = WHITE.get(level);
        if (set != null) set.remove(pos.asLong());
    }

    /**
     * Is the entity within {@link #REACH} of a standing white hole with a clear
     * line to it? Entries whose block entity is gone are dropped.
     */
    public static boolean inWhiteLight(ServerLevel level, Entity e) {
        LongOpenHashSet set = WHITE.get(level);
        if (set == null || set.isEmpty()) return false;
        double most = REACH * REACH;
        Vec3 at = e.getBoundingBox().getCenter();
        LongIterator keys = set.iterator();
        while (keys.hasNext()) {
            BlockPos pos = BlockPos.of(keys.nextLong());
            Vec3 heart = SableCompat.toWorld(level, Vec3.atCenterOf(pos));
            // Far or unloaded entries are skipped, never dropped, since whether their block entity
            // is gone can't be told here.
            if (heart.distanceToSqr(at) > most || !level.isLoaded(pos)) continue;
            if (!(level.getBlockEntity(pos) instanceof TinyWhiteHoleBlockEntity)) {
                // Removing through the iterator keeps the iteration valid.
                keys.remove(); // The block entity is gone; drop the stale entry.
                continue;
            }
            if (clear(level, heart, at)) return true;
        }
        return false;
    }
}
