/*
 * Runs the server-side lifecycle of a heart block whose mode lives in the block's STATE property.
 * serverTick advances a per-tick beat counter and wakes the heart when a non-creative,
 * non-spectator player comes near. It hands the guarded phase to tickGuarded, which re-adopts or
 * spawns a bound warden and then checks on it once a second until it is judged gone. The fields
 * wardenId, timer, spawn point and lastKnown carry that watch across ticks and are written to NBT
 * so a reload resumes it. onDestroyed gathers the connected seal blocks by breadth-first search
 * before handing them to the dissolve scheduler. On the client, instances register in a weak set
 * and beatPulse turns time into a pulse amplitude.
 */
package com.welnorex.divinity.block.entity;

import com.welnorex.divinity.block.AbyssalHeartBlock;
import com.welnorex.divinity.entity.AncientGiantWardenEntity;
import com.welnorex.divinity.entity.AncientWardenFx;
import com.welnorex.divinity.registry.ModBlockEntities;
import com.welnorex.divinity.registry.ModBlocks;
import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.worldgen.AbyssalHeartEvents;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The state machine behind an abyssal heart.
 * <ul>
 *   <li>{@link AbyssalHeartBlock.HeartState#DORMANT} - no player within 44 blocks; the heart checks once a second.</li>
 *   <li>{@link AbyssalHeartBlock.HeartState#GUARDED} - a player is near: the heart counts down, shrieks, and spawns a giant warden.</li>
 *   <li>{@link AbyssalHeartBlock.HeartState#EXPOSED} - the warden is gone; the heart throbs fast and counts down to a relock.</li>
 * </ul>
 * The warden spawns 10-20 blocks from the heart, facing the nearest player, and is re-adopted when it
 * is found again near the heart. Destroying the heart drops XP and starts a shockwave that dissolves
 * the connected seal lattice outward.
 */
public final class AbyssalHeartBlockEntity extends BlockEntity {
    /**
     * Compared against squared player distance in playerNearby, so no square root is taken.
     */
    private static final double ACTIVATION_RANGE = 44.0D;
    /**
     * Length of the GUARDED countdown before a warden appears; at 20 ticks per second this is 3.5
     * seconds.
     */
    private static final int AWAKEN_TICKS = 70;
    /**
     * Length of the EXPOSED countdown before the heart relocks or falls dormant; 900 ticks is 45
     * seconds.
     */
    private static final int REGROW_TICKS = 900;
    /**
     * Caps the number of seal positions collected; once the result reaches this size, whatever is
     * still queued is dropped.
     */
    private static final int SEAL_SEARCH_LIMIT = 512;
    /**
     * Awarded by onDestroyed only when the breaking player lacks instabuild.
     */
    private static final int XP_REWARD = 6000;

    private static final String NBT_WARDEN = "Warden";
    private static final String NBT_TIMER = "Timer";
    /**
     * The spawn compound holds X, Y and Z doubles; the yaw is stored beside it under NBT_SPAWN_YAW
     * rather than inside it.
     */
    private static final String NBT_SPAWN = "Spawn";
    private static final String NBT_SPAWN_YAW = "SpawnYaw";
    private static final String NBT_LAST_KNOWN = "LastKnown";

    /**
     * Null in GUARDED means the countdown phase is running; non-null means a warden is being
     * watched.
     */
    @Nullable private UUID wardenId;
    /**
     * Shared countdown: ticks left before spawning in GUARDED, or before relocking in EXPOSED.
     */
    private int timer;
    @Nullable private Vec3 spawnPoint;
    private float spawnYaw;
    /**
     * Incremented every server tick and never saved, so every modulo cadence restarts from zero
     * after a reload.
     */
    private int beat;
    /** Where the warden was last seen - used for chunk-unload grace. */
    @Nullable private Vec3 lastKnown;
    /**
     * Consecutive once-a-second checks in which the warden was absent while both relevant chunks
     * had entities loaded; three trigger exposure. It is not persisted.
     */
    private int missedChecks;

    /** Client-side set of loaded hearts, maintained through BE load/remove. */
    public static final Set<AbyssalHeartBlockEntity> CLIENT_HEARTS = Collections.newSetFromMap(new WeakHashMap<>());

    public AbyssalHeartBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ABYSSAL_HEART.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && level.isClientSide) {
            CLIENT_HEARTS.add(this);
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null && level.isClientSide) {
            CLIENT_HEARTS.remove(this);
        }
    }

    // ------------------------------------------------------------------- server

    public void serverTick(ServerLevel level, BlockPos pos, BlockState state) {
        // The mode comes from the block state rather than a field, so the block and this entity
        // stay in step through setState.
        AbyssalHeartBlock.HeartState mode = state.getValue(AbyssalHeartBlock.STATE);
        beat++;
        switch (mode) {
            default -> {
            }
            case DORMANT -> {
                // The player scan runs only when beat is a multiple of 20, once a second.
                if (beat % 20 == 0 && playerNearby(level, pos)) {
                    // Clearing the id sends tickGuarded into its countdown branch on the next
                    // tick.
                    wardenId = null;
                    timer = AWAKEN_TICKS;
                    setState(level, pos, state, AbyssalHeartBlock.HeartState.GUARDED);
                    AncientWardenFx.heartAwaken(level, Vec3.atCenterOf(pos));
                    level.playSound(null, pos, SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE, 6.0f, 0.5f);
                    level.playSound(null, pos, SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 8.0f, 0.6f);
                }
            }
            case GUARDED -> tickGuarded(level, pos, state);
            case EXPOSED -> {
                if (beat % 10 == 0) {
                    level.playSound(null, pos, SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 5.0f, 1.1f);
                }
                // The timer is decremented before the test, so starting from 900 the relock
                // happens on the 900th tick.
                if (--timer <= 0) {
                    // A player still in range skips DORMANT and restarts the guarded countdown
                    // straight away.
                    if (playerNearby(level, pos)) {
                        timer = AWAKEN_TICKS;
                        wardenId = null;
                        setState(level, pos, state, AbyssalHeartBlock.HeartState.GUARDED);
                        AncientWardenFx.heartAwaken(level, Vec3.atCenterOf(pos));
                        level.playSound(null, pos, SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE, 6.0f, 0.5f);
                    } else {
                        setState(level, pos, state, AbyssalHeartBlock.HeartState.DORMANT);
                    }
                }
            }
        }
    }

    /**
     * Two phases: with no wardenId it counts the timer down and then obtains a warden; with one it
     * checks every 20 ticks whether that warden is still alive.
     */
    private void tickGuarded(ServerLevel level, BlockPos pos, BlockState state) {
        if (wardenId == null) {
            // Tested before the decrement; starting at 70 the heartbeat plays at 70, 56, 42, 28
            // and 14, five beats in all.
            if (timer % 14 == 0) {
                level.playSound(null, pos, SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 8.0f, 0.8f);
            }
            if (--timer <= 0) {
                // A warden already bound to this position is preferred over spawning a second one.
                AncientGiantWardenEntity warden = adoptOrphan(level, pos);
                if (warden == null) {
                    warden = spawnWarden(level, pos);
                }
                if (warden == null) {
                    // 100 ticks is a five-second wait before the next placement attempt.
                    timer = 100; // no warden could be placed - retry later
                    return;
                }
                wardenId = warden.getUUID();
                // Seeding lastKnown gives the chunk-loaded check a position before the first
                // successful sighting.
                lastKnown = warden.position();
                missedChecks = 0;
                setChanged();
            }
            return;
        }
        if (beat % 40 == 0) {
            level.playSound(null, pos, SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 4.0f, 0.6f);
        }
        // Everything below runs only once every 20 ticks.
        if (beat % 20 != 0) {
            return;
        }
        Entity entity = level.getEntity(wardenId);
        if (entity instanceof AncientGiantWardenEntity warden && warden.isAlive()) {
            missedChecks = 0;
            // A squared distance above 4 means a move of more than 2 blocks; smaller moves do not
            // mark the entity dirty.
            if (lastKnown == null || lastKnown.distanceToSqr(warden.position()) > 4.0D) {
                lastKnown = warden.position();
                setChanged(); // keep the last-seen position fresh for chunk-unload grace
            }
            return;
        }
        // The tracked warden is gone. Re-adopt a warden bound to this heart before assuming it died.
        AncientGiantWardenEntity orphan = adoptOrphan(level, pos);
        if (orphan != null) {
            wardenId = orphan.getUUID();
            missedChecks = 0;
            setChanged();
            return;
        }
        // A dying warden counts at once; a missing one may only be unloaded. Require a few
        // consecutive misses, and never relock while the heart's or the warden's last chunk
        // has no entities loaded.
        boolean seenDying = entity instanceof AncientGiantWardenEntity;
        if (!seenDying) {
            // Falls back to the heart's center when no position was ever recorded.
            Vec3 last = lastKnown != null ? lastKnown : Vec3.atCenterOf(pos);
            // An unloaded chunk resets the count to zero, so the three misses must be consecutive
            // and made while entities are loaded.
            if (!level.areEntitiesLoaded(ChunkPos.asLong(pos))
                    || !level.areEntitiesLoaded(ChunkPos.asLong(BlockPos.containing(last)))) {
                missedChecks = 0;
                return;
            }
            // The first two misses return; the third, about 40 ticks after the first, falls
            // through to exposure.
            if (++missedChecks < 3) {
                return;
            }
        }
        // The warden died or despawned - reveal the seals.
        missedChecks = 0;
        lastKnown = null;
        wardenId = null;
        timer = REGROW_TICKS;
        setState(level, pos, state, AbyssalHeartBlock.HeartState.EXPOSED);
        AncientWardenFx.heartExposed(level, Vec3.atCenterOf(pos), REGROW_TICKS);
        level.playSound(null, pos, SoundEvents.WARDEN_DEATH, SoundSource.HOSTILE, 6.0f, 1.4f);
        level.playSound(null, pos, SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE, 6.0f, 0.7f);
    }

    @Nullable
    private AncientGiantWardenEntity adoptOrphan(ServerLevel level, BlockPos pos) {
        // The box reaches 72 blocks horizontally and 40 vertically; the filter keeps only living
        // wardens whose heart position equals this one, and the first match is returned.
        List<AncientGiantWardenEntity> nearby = level.getEntitiesOfClass(AncientGiantWardenEntity.class,
                new AABB(pos).inflate(72.0D, 40.0D, 72.0D),
                warden -> warden.isAlive() && pos.equals(warden.getHeartPos()));
        return nearby.isEmpty() ? null : nearby.get(0);
    }

    @Nullable
    private AncientGiantWardenEntity spawnWarden(ServerLevel level, BlockPos pos) {
        // May be null; computeSpawnPoint then falls back to the -X side.
        Player toward = nearestPlayer(level, pos);
        computeSpawnPoint(level, pos, toward);
        // computeSpawnPoint writes its result into spawnPoint and spawnYaw instead of returning
        // it.
        if (spawnPoint == null) {
            return null;
        }
        AncientGiantWardenEntity warden = ModEntities.ANCIENT_GIANT_WARDEN.get().create(level);
        if (warden == null) {
            return null;
        }
        // Setting yaw, head and body rotation together makes the warden face its target from the
        // first tick.
        warden.moveTo(spawnPoint.x, spawnPoint.y, spawnPoint.z, spawnYaw, 0.0f);
        warden.setYHeadRot(spawnYaw);
        warden.setYBodyRot(spawnYaw);
        // adoptOrphan later finds wardens by comparing getHeartPos with this position.
        warden.bindToHeart(pos, spawnPoint);
        warden.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(spawnPoint)),
                MobSpawnType.MOB_SUMMONED, null);
        level.addFreshEntity(warden);
        return warden;
    }

    @Nullable
    private static Player nearestPlayer(ServerLevel level, BlockPos pos) {
        Vec3 center = Vec3.atCenterOf(pos);
        Player best = null;
        // Players beyond 88 blocks, twice the activation range, are ignored.
        double bestDist = 88.0D * 88.0D;
        for (Player player : level.players()) {
            // Same filter as playerNearby, so the player that wakes the heart is also eligible to
            // be faced.
            if (!player.isAlive() || player.isSpectator() || player.isCreative()) {
                continue;
            }
            double dist = player.distanceToSqr(center);
            if (dist < bestDist) {
                bestDist = dist;
                best = player;
            }
        }
        return best;
    }

    /**
     * Finds an open ground spot 10-20 blocks from the heart, preferring the side toward the player.
     * The warden faces the player from there.
     */
    private void computeSpawnPoint(ServerLevel level, BlockPos pos, @Nullable Player toward) {
        // A temporary entity used only for its standing dimensions; it is discarded below and
        // never added to the level.
        AncientGiantWardenEntity probe = ModEntities.ANCIENT_GIANT_WARDEN.get().create(level);
        if (probe == null) {
            return;
        }
        Vec3 center = Vec3.atCenterOf(pos);
        // atan2(dz, dx) gives the bearing in the same convention as the cos/sin placement in the
        // loop, so an angle equal to preferred points at the player.
        double preferred = toward != null
                ? Math.atan2(toward.getZ() - center.z, toward.getX() - center.x)
                : Math.PI; // default: prefer the -X side

        Vec3 best = null;
        double bestScore = Double.MAX_VALUE;
        // Six radii (10 to 20 in steps of 2) times 24 bearings 15 degrees apart give 144
        // candidates, nearest ring first.
        for (int radius = 10; radius <= 20; radius += 2) {
            for (int step = 0; step < 24; step++) {
                double angle = Math.PI * 2.0D * step / 24.0D;
                // diff is the angular gap in degrees, 0 to 180. For example, the spot facing the
                // player at radius 10 scores 0 + 15 = 15, while one 15 degrees off at radius 10
                // scores 30, the same as facing the player at radius 20.
                double diff = Math.abs(Mth.wrapDegrees((float) Math.toDegrees(angle - preferred)));
                double score = diff + radius * 1.5D;
                // Skipping before any block lookups saves work; on a tie the earlier candidate
                // (smaller radius) wins.
                if (score >= bestScore) {
                    continue;
                }
                double x = center.x + Math.cos(angle) * radius;
                double z = center.z + Math.sin(angle) * radius;
                // The downward scan starts 3 blocks above the heart and covers 12 blocks, from Y+3
                // to Y-8; ground more than 6 blocks from the heart's Y is rejected.
                Vec3 ground = groundBelow(level, BlockPos.containing(x, pos.getY() + 3, z));
                if (ground == null || Math.abs(ground.y - pos.getY()) > 6.0D) {
                    continue;
                }
                // Keeps the exact ring x and z rather than the block center that groundBelow
                // returns.
                ground = new Vec3(x, ground.y, z);
                // The box is shrunk by 0.2 on each horizontal side and lifted 0.05, so touching a
                // neighbouring wall or the floor itself does not count as a collision.
                AABB box = probe.getDimensions(Pose.STANDING).makeBoundingBox(ground)
                        .deflate(0.2D, 0.0D, 0.2D).move(0.0D, 0.05D, 0.0D);
                if (!level.noCollision(box)) {
                    continue;
                }
                best = ground;
                bestScore = score;
            }
        }
        probe.discard();
        if (best == null) {
            spawnPoint = null;
            return;
        }
        spawnPoint = best;
        // Without a player the warden faces a point 20 blocks toward -X from the heart.
        Vec3 look = toward != null ? toward.position() : center.add(-20.0D, 0.0D, 0.0D);
        // Subtracting 90 degrees converts the atan2 angle measured from +X into entity yaw, where
        // 0 faces +Z.
        spawnYaw = (float) (Mth.atan2(look.z - best.z, look.x - best.x) * Mth.RAD_TO_DEG) - 90.0f;
        // Marked dirty because spawnPoint and spawnYaw are saved.
        setChanged();
    }

    @Nullable
    private static Vec3 groundBelow(ServerLevel level, BlockPos start) {
        // Returns the top of the first block with a non-empty collision shape at or below start; a
        // bottom slab at y gives y + 0.5. Returns null when none is found within 12 blocks.
        BlockPos.MutableBlockPos cursor = start.mutable();
        for (int i = 0; i < 12; i++) {
            if (!level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty()) {
                double top = level.getBlockState(cursor).getCollisionShape(level, cursor).max(Direction.Axis.Y);
                return new Vec3(cursor.getX() + 0.5D, cursor.getY() + top, cursor.getZ() + 0.5D);
            }
            cursor.move(Direction.DOWN);
        }
        return null;
    }

    private static boolean playerNearby(ServerLevel level, BlockPos pos) {
        Vec3 center = Vec3.atCenterOf(pos);
        for (Player player : level.players()) {
            if (!player.isAlive() || player.isSpectator() || player.isCreative()) {
                continue;
            }
            if (player.distanceToSqr(center) <= ACTIVATION_RANGE * ACTIVATION_RANGE) {
                return true;
            }
        }
        return false;
    }

    /**
     * setBlock runs only on a real change, with UPDATE_ALL so neighbours and clients are notified,
     * but setChanged always runs because callers change fields too.
     */
    private void setState(ServerLevel level, BlockPos pos, BlockState state, AbyssalHeartBlock.HeartState mode) {
        if (state.getValue(AbyssalHeartBlock.STATE) != mode) {
            level.setBlock(pos, state.setValue(AbyssalHeartBlock.STATE, mode), Block.UPDATE_ALL);
        }
        setChanged();
    }

    // ------------------------------------------------------------------- destruction

    /** Death FX, XP, and the seal-lattice dissolve wave when the heart is broken. */
    public void onDestroyed(ServerLevel level, BlockPos pos, Player player) {
        Vec3 center = Vec3.atCenterOf(pos);
        // Collect the seal lattice before the dissolve wave is scheduled.
        List<BlockPos> seals = findSeals(level, pos);
        // Effects, sounds and particles follow the lattice search; the XP and dissolve schedule
        // come last.
        AncientWardenFx.heartDestroyed(level, center, 12.0D);
        level.playSound(null, pos, SoundEvents.WARDEN_DEATH, SoundSource.HOSTILE, 10.0f, 0.4f);
        level.playSound(null, pos, SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE, 10.0f, 0.4f);
        level.playSound(null, pos, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 4.0f, 0.5f);
        level.sendParticles(ParticleTypes.SCULK_SOUL, center.x, center.y, center.z, 60, 1.2D, 1.2D, 1.2D, 0.15D);
        level.sendParticles(ParticleTypes.SONIC_BOOM, center.x, center.y, center.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        // Players with instabuild, as in creative mode, receive no experience.
        if (!player.getAbilities().instabuild) {
            ExperienceOrb.award(level, center, XP_REWARD);
        }
        // Receives the seals already sorted nearest-first.
        AbyssalHeartEvents.scheduleDissolution(level, center, seals);
    }

    /**
     * Walks the connected lattice outward from the heart (6-direction BFS through loaded seal blocks),
     * up to {@link #SEAL_SEARCH_LIMIT} positions.
     */
    private static List<BlockPos> findSeals(ServerLevel level, BlockPos heart) {
        // One visited set serves both the seeding and the search, so no position is queued twice.
        Set<BlockPos> visited = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        // Seed with any seal touching the heart itself, then BFS outward.
        for (BlockPos near : BlockPos.betweenClosed(heart.offset(-1, -1, -1), heart.offset(1, 1, 1))) {
            // betweenClosed reuses one mutable position, so it must be copied before being stored.
            BlockPos immutable = near.immutable();
            if (level.getBlockState(immutable).is(ModBlocks.ABYSSAL_SEAL.get()) && visited.add(immutable)) {
                queue.add(immutable);
            }
        }
        List<BlockPos> result = new ArrayList<>();
        // Each polled position joins the result; the loop ends when the queue empties or the
        // result reaches SEAL_SEARCH_LIMIT.
        while (!queue.isEmpty() && result.size() < SEAL_SEARCH_LIMIT) {
            BlockPos current = queue.poll();
            result.add(current);
            for (Direction direction : Direction.values()) {
                BlockPos next = current.relative(direction);
                // Positions are marked visited before the load and block checks, so unloaded or
                // non-seal blocks are looked at only once.
                if (!visited.add(next) || !level.isLoaded(next)) {
                    continue;
                }
                if (level.getBlockState(next).is(ModBlocks.ABYSSAL_SEAL.get())) {
                    queue.add(next);
                }
            }
        }
        // Nearest-first, so the dissolve wave ripples outward from the heart.
        Vec3 center = Vec3.atCenterOf(heart);
        // Squared distance to the heart's center gives the same order as true distance.
        result.sort(Comparator.comparingDouble(pos -> Vec3.atCenterOf(pos).distanceToSqr(center)));
        return result;
    }

    // ------------------------------------------------------------------- client

    /**
     * Client-side heartbeat waveform [0,1]: a strong primary thump plus a softer echo, with a
     * period that depends on the state.
     */
    public static float beatPulse(float time, AbyssalHeartBlock.HeartState state) {
        // The period is in the same units as time: 30 while guarded, 10 while exposed, 50
        // otherwise.
        float period = switch (state) {
            case GUARDED -> 30.0f;
            case EXPOSED -> 10.0f;
            default -> 50.0f;
        };
        // phase runs from 0 to 1 across one period for non-negative time.
        float phase = (time % period) / period;
        // A triangle peaking at 1 when phase is 0.06 and zero outside 0 to 0.12; at phase 0.03 it
        // gives 0.5.
        float primary = Mth.clamp(1.0f - Math.abs(phase - 0.06f) / 0.06f, 0.0f, 1.0f);
        // A second triangle peaking at 0.7 when phase is 0.20, non-zero between about 0.13 and
        // 0.27; outside both triangles the pulse is 0.
        float echo = Mth.clamp(1.0f - Math.abs(phase - 0.20f) / 0.07f, 0.0f, 1.0f) * 0.7f;
        return Math.max(primary, echo);
    }

    // ------------------------------------------------------------------- persistence

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Optional fields are omitted while null; the timer is always written.
        super.saveAdditional(tag, registries);
        if (wardenId != null) {
            tag.putUUID(NBT_WARDEN, wardenId);
        }
        tag.putInt(NBT_TIMER, timer);
        if (spawnPoint != null) {
            CompoundTag spawn = new CompoundTag();
            spawn.putDouble("X", spawnPoint.x);
            spawn.putDouble("Y", spawnPoint.y);
            spawn.putDouble("Z", spawnPoint.z);
            tag.put(NBT_SPAWN, spawn);
            tag.putFloat(NBT_SPAWN_YAW, spawnYaw);
        }
        if (lastKnown != null) {
            CompoundTag last = new CompoundTag();
            last.putDouble("X", lastKnown.x);
            last.putDouble("Y", lastKnown.y);
            last.putDouble("Z", lastKnown.z);
            tag.put(NBT_LAST_KNOWN, last);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key restores null; a missing timer reads as 0 from CompoundTag.getInt.
        wardenId = tag.hasUUID(NBT_WARDEN) ? tag.getUUID(NBT_WARDEN) : null;
        timer = tag.getInt(NBT_TIMER);
        if (tag.contains(NBT_SPAWN)) {
            CompoundTag spawn = tag.getCompound(NBT_SPAWN);
            spawnPoint = new Vec3(spawn.getDouble("X"), spawn.getDouble("Y"), spawn.getDouble("Z"));
            // The yaw is read only when a spawn point was saved, matching how saveAdditional
            // writes it.
            spawnYaw = tag.getFloat(NBT_SPAWN_YAW);
        } else {
            spawnPoint = null;
        }
        if (tag.contains(NBT_LAST_KNOWN)) {
            CompoundTag last = tag.getCompound(NBT_LAST_KNOWN);
            lastKnown = new Vec3(last.getDouble("X"), last.getDouble("Y"), last.getDouble("Z"));
        } else {
            lastKnown = null;
        }
    }
}
