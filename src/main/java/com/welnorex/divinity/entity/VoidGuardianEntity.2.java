package com.welnorex.divinity.entity;

import com.welnorex.divinity.block.BedrockChestBlock;
import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.registry.ModStructures;
import com.welnorex.divinity.ritual.altar.RitualEncounterEntity;
import com.welnorex.divinity.worldgen.build.AbyssPlanPiece;
import com.welnorex.divinity.worldgen.build.CastlePlan;
import com.welnorex.divinity.worldgen.build.OubliettePlan;
import com.welnorex.divinity.worldgen.build.StructureMob;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A monster with two modes. Placed by a structure, it keeps a home and guards the nearest double
 * or bedrock chest, or an oubliette ward. Bound to a Panoptes (flag bit 8), it holds one of four
 * stations around the boss and dissolves once the boss is gone.
 */
public final class VoidGuardianEntity extends Monster implements RitualEncounterEntity, StructureMob {
    /** Guardian post offset from the minimum corner of a castle piece's bounding box. */
    private static final Vec3 CASTLE_POST = new Vec3(21.924429, 35.801489, 16.512976);
    /** Bit 4: a ward is set; bit 8: serves a Panoptes; bit 0x10: dissolving. */
    private static final EntityDataAccessor<Byte> DATA_FLAGS =
            SynchedEntityData.defineId(VoidGuardianEntity.class, EntityDataSerializers.BYTE);
    /** The oubliette ward point, valid while flag bit 4 is set. */
    private static final EntityDataAccessor<Vector3f> DATA_WARD =
            SynchedEntityData.defineId(VoidGuardianEntity.class, EntityDataSerializers.VECTOR3);
    /** The point above the plaza that the ward is anchored to. */
    private static final EntityDataAccessor<Vector3f> DATA_WARD_ANCHOR =
            SynchedEntityData.defineId(VoidGuardianEntity.class, EntityDataSerializers.VECTOR3);
    /** The entity id of the Panoptes this guardian serves. */
    private static final EntityDataAccessor<Integer> DATA_LORD =
            SynchedEntityData.defineId(VoidGuardianEntity.class, EntityDataSerializers.INT);

    @Nullable
    private Vec3 home;
    private float homeYaw;
    @Nullable
    private UUID homeOwner;
    /** The point it guards: the centre of the found chest (or chest pair). */
    @Nullable
    private Vec3 relic;
    @Nullable
    private BlockPos relicChest;
    @Nullable
    private BlockPos relicPartner;
    private boolean relicResolved;
    /** Ticks until the chest search runs again. */
    private int relicRetry;
    private boolean wardResolved;
    private double minFlyY;
    private double maxFlyY;
    private boolean boundsResolved;

    /**
     * Raised to 30 while serving a Panoptes.
     */
    private int abilityGap = 20;

    private final List<ServerPlayer> intruders = new ArrayList<>();
    @Nullable
    private UUID targetUuid;
    private int targetLostTicks;

    @Nullable
    private UUID lordUuid;
    /**
     * -1 means no known entity id.
     */
    private int lordId = -1;
    @Nullable
    private PanoptesEntity lord;
    /** The boss's core, mirrored each tick while serving. */
    @Nullable
    private Vec3 lordHeart;
    /** Which of the four stations around the boss this guardian holds. */
    private int station;
    /** Ticks left frozen and invisible after being summoned. */
    private int arrivalTicks;
    /** Ticks left before a dissolving guardian is discarded. */
    private int dissolveTicks;
    /** Ticks the guardian has spent outside the lord's space. */
    private int lostTicks;

    @Override
    public void divinity$placedByStructure(int flags, float yaw) {
        // Bit 4 takes the current position as home and forces the chest search and flight bounds
        // to run again.
        if ((flags & 4) != 0) {
            home = position();
            homeYaw = yaw;
            homeOwner = getUUID();
            relicResolved = false;
            relicRetry = 0;
            boundsResolved = false;
        }
        // Stored one-based so that an absent key, read as 0, means no post.
        if ((flags & 8) != 0) {
            // Bits 8-9 of the flags pick the oubliette post; stored one-based.
            getPersistentData().putInt("DivinityOublietteGuardian", ((flags >> 8) & 3) + 1);
        }
    }

    /**
     * Derives the ward point from the oubliette post this guardian was placed for, once.
     */
    private void ensureWard() {
        if (wardResolved || home == null) {
            return;
        }
        // Marked resolved before the post check, so a guardian without a post never tries again.
        wardResolved = true;
        int post = getPersistentData().getInt("DivinityOublietteGuardian");
        if (post <= 0) {
            return;
        }
        // Masked to 0..3, so an out-of-range stored value still indexes POSTS.
        int[] at = OubliettePlan.POSTS[(post - 1) & 3];
        // Centre of the block offset from home by the post: home.x 100.7 with at[0] = 3 gives
        // 97.5.
        double cx = Math.floor(home.x) - at[0] + 0.5;
        double cz = Math.floor(home.z) - at[1] + 0.5;
        // Example: home.y 64.2 gives plaza 61 and an anchor at 83.5.
        double plaza = Math.floor(home.y) - 3.0;
        entityData.set(DATA_WARD, new Vector3f((float) cx, 576.05F, (float) cz));
        entityData.set(DATA_WARD_ANCHOR, new Vector3f((float) home.x, (float) (plaza + 22.5),
                (float) home.z));
        entityData.set(DATA_FLAGS, (byte) (entityData.get(DATA_FLAGS).byteValue() | 4));
    }

    /**
     * The ward point, or null when no ward is set.
     */
    @Nullable
    public Vec3 getWard() {
        if ((entityData.get(DATA_FLAGS).byteValue() & 4) == 0) {
            return null;
        }
        Vector3f stud = entityData.get(DATA_WARD);
        return new Vec3(stud.x(), stud.y(), stud.z());
    }

    public Vec3 getWardAnchor() {
        Vector3f anchor = entityData.get(DATA_WARD_ANCHOR);
        return new Vec3(anchor.x(), anchor.y(), anchor.z());
    }

    /**
     * The ward's X/Z at 14 blocks above the anchor, or the anchor itself when there is no ward.
     */
    public Vec3 getWardKnot() {
        Vec3 stud = getWard();
        Vec3 anchor = getWardAnchor();
        // An anchor at y 83.5 puts the knot at 97.5.
        return stud == null ? anchor : new Vec3(stud.x, anchor.y + 14.0, stud.z);
    }

    /**
     * The guardian post of the bedrock castle this guardian stands in, or null when there is none.
     */
    @Nullable
    private Vec3 castlePost(ServerLevel level) {
        try {
            StructureStart hit = level.structureManager().getStructureWithPieceAt(blockPosition(),
                    holder -> holder.value().type() == ModStructures.BEDROCK_CASTLE.get());
            if (!hit.isValid()) {
                return null;
            }
            for (StructurePiece piece : hit.getPieces()) {
                if (piece instanceof AbyssPlanPiece plan) {
                    // These pieces take the post from CastlePlan and their params rather than from
                    // a bounding box.
                    if (plan.plan() == 1) {
                        double[] at = CastlePlan.guardianPost(plan.params());
                        return new Vec3(at[0], at[1], at[2]);
                    }
                } else if (piece.getBoundingBox().isInside(blockPosition())) {
                    return new Vec3(piece.getBoundingBox().minX(), piece.getBoundingBox().minY(),
                            piece.getBoundingBox().minZ()).add(CASTLE_POST);
                }
            }
            return null;
        } catch (RuntimeException gone) {
            return null;
        }
    }

    /**
     * Finds the nearest double chest (or bedrock chest) around home and turns home to face it.
     * Retries every 100 ticks while part of the search area is unloaded.
     */
    private void ensureRelic(ServerLevel level) {
        if (!relicResolved) {
            if (home == null) {
                return;
            }
            // Post-decrement: a fresh 0 searches at once. After a search that resolves nothing,
            // the next 100 calls are skipped.
            if (relicRetry-- > 0) {
                return;
            }
            relicRetry = 100;
            BlockPos origin = BlockPos.containing(home);
            BlockPos best = null;
            double bestSq = Double.MAX_VALUE;
            boolean loaded = true;
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            // 33 x 33 columns, each read from 6 below to 14 above home: 22,869 block reads per
            // search.
            for (int dx = -16; dx <= 16; dx++) {
                for (int dz = -16; dz <= 16; dz++) {
                    at.set(origin.getX() + dx, origin.getY(), origin.getZ() + dz);
                    // An unloaded column leaves the search incomplete. A found chest still
                    // resolves, but "no chest" is only accepted once every column was loaded.
                    if (!level.isLoaded(at)) {
                        loaded = false;
                        continue;
                    }
                    for (int up = -6; up <= 14; up++) {
                        at.setY(origin.getY() + up);
                        BlockState state = level.getBlockState(at);
                        // Either half of a double chest, or a bedrock chest of any type. On equal
                        // distance the first block found is kept.
                        if (state.getBlock() instanceof ChestBlock
                                && state.hasProperty(ChestBlock.TYPE)
                                && (state.getValue(ChestBlock.TYPE) != ChestType.SINGLE
                                || state.getBlock() instanceof BedrockChestBlock)) {
                            double d = at.distToCenterSqr(home);
                            if (d < bestSq) {
                                bestSq = d;
                                best = at.immutable();
                            }
                        }
                    }
                }
            }
            if (best != null) {
                BlockState state = level.getBlockState(best);
                relicChest = best;
                // A single bedrock chest is its own partner, so the relic lands on its centre.
                if (state.getValue(ChestBlock.TYPE) == ChestType.SINGLE) {
                    relicPartner = best;
                } else {
                    relicPartner = best.relative(ChestBlock.getConnectedDirection(state));
                }
                relic = Vec3.atCenterOf(best).add(Vec3.atCenterOf(relicPartner)).scale(0.5);
                relicResolved = true;
            } else if (loaded) {
                // The whole area was searched and holds no chest.
                relic = null;
                relicChest = null;
                relicPartner = null;
                relicResolved = true;
            }
            if (relicResolved) {
                if (relic != null) {
                    Vec3 out = relic.subtract(home);
                    // Skipped when the relic is straight above or below home, where atan2 has no
                    // direction. A relic toward +Z gives atan2(1, 0) = 90, so yaw 0.
                    if (out.horizontalDistanceSqr() > 1.0E-4) {
                        homeYaw = (float) (Mth.atan2(out.z, out.x) * Mth.RAD_TO_DEG) - 90.0F;
                    }
                }
                syncRelic();
                resolveFlightBounds(level);
            }
        } else if (!boundsResolved && home != null) {
            resolveFlightBounds(level);
        }
    }

    /**
     * Measures the floor below and the ceiling above home to bound the flight height.
     */
    private void resolveFlightBounds(ServerLevel level) {
        if (home == null) {
            return;
        }
        BlockPos feet = BlockPos.containing(home);
        // Returns with boundsResolved still false, so ensureRelic retries later.
        if (!level.isLoaded(feet)) {
            return;
        }
        // Defaults when no solid block is found within range: 2 below home and 12 above the head.
        double floor = home.y - 2.0;
        double ceiling = home.y + getBbHeight() + 12.0;
        for (int dy = 0; dy <= 16; dy++) {
            BlockPos at = feet.below(dy);
            if (!level.getBlockState(at).getCollisionShape(level, at).isEmpty()) {
                floor = at.getY() + 1.0;
                break;
            }
        }
        BlockPos head = BlockPos.containing(home.x, home.y + getBbHeight(), home.z);
        for (int dy = 0; dy <= 24; dy++) {
            BlockPos at = head.above(dy);
            if (!level.getBlockState(at).getCollisionShape(level, at).isEmpty()) {
                ceiling = at.getY();
                break;
            }
        }
        // minFlyY never exceeds home.y, and maxFlyY never falls below home.y or minFlyY. With
        // home.y 64, height 2, a floor block at 63 and a ceiling block at 72, the bounds are 64 to
        // 69.8.
        minFlyY = Math.min(floor + 0.2, home.y);
        maxFlyY = Math.max(minFlyY, Math.max(home.y, ceiling - getBbHeight() - 0.2));
        boundsResolved = true;
    }

    /**
     * The point it guards: the lord's core when serving a Panoptes, otherwise the relic, otherwise
     * a point above home.
     */
    public Vec3 guardedPoint() {
        if (servesPanoptes()) {
            return lordHeart != null ? lordHeart : chestCenter();
        }
        if (relic != null) {
            return relic;
        }
        return home != null ? home.add(0.0, 3.6, 0.0) : position();
    }

    private boolean hasRelic() {
        return relic != null;
    }

    /**
     * A point below the relic, kept within the flight bounds, used for line-of-sight checks.
     */
    private Vec3 sanctumHeart() {
        Vec3 core = guardedPoint();
        // Six below the relic, clamped between minFlyY + 1.5 and minFlyY + 4. With minFlyY 64 and
        // the relic at 70.5, the result is 65.5.
        return relic == null ? core : new Vec3(core.x, Math.max(minFlyY + 1.5,
                Math.min(core.y - 6.0, minFlyY + 4.0)), core.z);
    }

    private Vec3 postEyes() {
        return home == null ? getEyePosition() : home.add(0.0, 3.5, 0.0);
    }

    /**
     * Whether the point lies in the guarded cylinder (radius 24) between the flight bounds.
     */
    private boolean inDomain(Vec3 pos) {
        if (servesPanoptes()) {
            return inLordSpace(pos);
        }
        Vec3 origin = guardedPoint();
        double dx = pos.x - origin.x;
        double dz = pos.z - origin.z;
        // 576 = 24 squared.
        if (dx * dx + dz * dz > 576.0) {
            return false;
        }
        // Before the bounds are known, the band runs from 4 below home (or the current Y) to 8
        // above it plus height plus 1.
        double floor = (boundsResolved ? minFlyY : (home == null ? getY() : home.y)) - 4.0;
        double roof = (boundsResolved ? maxFlyY
                : (home == null ? getY() : home.y) + 8.0) + getBbHeight() + 1.0;
        return pos.y >= floor && pos.y <= roof;
    }

    /**
     * Whether the entity is a player this guardian may act on.
     */
    private boolean canAffect(@Nullable Entity entity) {
        if (servesPanoptes() && entity instanceof ServerPlayer fighter) {
            // While serving, PanoptesEntity.canFight replaces the alive, spectator and creative
            // checks.
            return PanoptesEntity.canFight(fighter) && fighter.level() == level();
        }
        return entity instanceof Player player
                && (player.isAlive() && !player.isSpectator() && !player.isCreative()
                && player.level() == level());
    }

    /**
     * A player in the domain is an intruder when close to the guarded point or when it has a clear
     * line to the guardian, its post or the sanctum.
     */
    private boolean isIntruder(ServerLevel level, ServerPlayer player) {
        if (!canAffect(player) || !inDomain(player.position())) {
            return false;
        }
        // 49 = 7 squared: this close, no line of sight is needed.
        if (player.position().distanceToSqr(guardedPoint()) <= 49.0) {
            return true;
        }
        Vec3 from = player.getEyePosition();
        // Any one clear ray is enough. Fluids never block, and this entity is the clip context's
        // source.
        return clearPath(level, from, getEyePosition()) || clearPath(level, from, postEyes())
                || clearPath(level, from, sanctumHeart());
    }

    private boolean clearPath(ServerLevel level, Vec3 from, Vec3 to) {
        return SableCompat.clip(level, new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    private void scanIntruders(ServerLevel level) {
        intruders.clear();
        if (servesPanoptes()) {
            if (lord != null) {
                for (ServerPlayer player : lord.fighters()) {
                    if (canAffect(player) && inLordSpace(player.position())) {
                        intruders.add(player);
                    }
                }
                refreshBrethren(level, lord);
            }
            return;
        }
        Vec3 center = guardedPoint();
        for (ServerPlayer player : level.players()) {
            // 1024 = 32 squared, a cheap filter before the ray casts.
            if (player.position().distanceToSqr(center) <= 1024.0 && isIntruder(level, player)) {
                intruders.add(player);
            }
        }
    }

    /**
     * Picks the intruder with the lowest score; the current target keeps a bonus and is dropped
     * after 100 ticks out of the intruder list.
     */
    @Nullable
    private ServerPlayer selectTarget(ServerLevel level) {
        Vec3 center = guardedPoint();
        ServerPlayer current = targetUuid != null
                && level.getPlayerByUUID(targetUuid) instanceof ServerPlayer found ? found : null;
        if (current != null) {
            if (intruders.contains(current)) {
                targetLostTicks = 0;
            } else {
                targetLostTicks++;
            }
            // Dropped when it can no longer be affected, leaves the domain, or has been out of the
            // intruder list for more than 100 calls.
            if (!canAffect(current) || !inDomain(current.position()) || targetLostTicks > 100) {
                current = null;
            }
        }
        ServerPlayer best = current;
        // The current target gets a 3-point bonus. At distance 10 it scores 7, and a rival only
        // wins below 7.
        double bestScore = current == null ? Double.MAX_VALUE : targetScore(current, center) - 3.0;
        for (ServerPlayer player : intruders) {
            double score = targetScore(player, center);
            if (score < bestScore) {
                best = player;
                bestScore = score;
            }
        }
        if (best != current) {
            targetLostTicks = 0;
        }
        UUID id = best == null ? null : best.getUUID();
        // setTarget only runs when the chosen UUID actually changes.
        if (id == null ? targetUuid != null : !id.equals(targetUuid)) {
            targetUuid = id;
            setTarget(best);
        }
        return best;
    }

    /**
     * Distance to the center; while serving, players on this guardian's station side score lower.
     */
    private double targetScore(ServerPlayer player, Vec3 center) {
        if (!servesPanoptes()) {
            return player.position().distanceTo(center);
        }
        Vec3 body = player.getBoundingBox().getCenter();
        Vec3 flat = new Vec3(body.x - center.x, 0.0, body.z - center.z);
        // facing lies in [-1, 1] and is 0 straight above the centre. At 20 blocks, a player on the
        // station side scores 12 and one opposite scores 28.
        double facing = flat.lengthSqr() < 0.0001 ? 0.0 : flat.normalize().dot(stationDirection(station));
        return body.distanceTo(center) - 8.0 * facing;
    }

    public boolean guards(BlockPos pos) {
        // Serving guardians never guard chests.
        return isAlive() && !isRemoved() && !servesPanoptes()
                && (pos.equals(relicChest) || pos.equals(relicPartner));
    }

    /**
     * Spawns a guardian bound to the boss at the given station, invisible until it arrives.
     */
    @Nullable
    public static VoidGuardianEntity summonForPanoptes(ServerLevel level, PanoptesEntity boss, int index, Vec3 at) {
        if (level == null || boss == null || boss.isRemoved() || !boss.isAlive() || boss.level() != level) {
            return null;
        }
        VoidGuardianEntity guardian = (VoidGuardianEntity) ModEntities.VOID_GUARDIAN.get().create(level);
        if (guardian == null) {
            return null;
        }
        // floorMod wraps negative indices: -1 becomes station 3.
        int seat = Math.floorMod(index, 4);
        Vec3 spot = at != null ? at : stationFor(boss, seat);
        float yaw = stationYaw(seat);
        guardian.moveTo(spot.x, spot.y, spot.z, yaw, 0.0F);
        guardian.bindTo(boss, seat);
        // Runs after bindTo so home is already the station. It moves only when the free spot
        // differs by more than 0.001 blocks.
        Vec3 free = guardian.freeSpotNear(level, spot);
        if (free != null && free.distanceToSqr(spot) > 1e-06) {
            guardian.moveTo(free.x, free.y, free.z, yaw, 0.0F);
        }
        guardian.faceYaw(yaw);
        // Frozen and invisible for 12 ticks, counted down in tickServant.
        guardian.arrivalTicks = 12;
        guardian.setInvisible(true);
        // If the level refuses the entity, no arrival is announced.
        if (!level.addFreshEntity(guardian)) {
            return null;
        }
        guardian.announceArrival(level);
        return guardian;
    }

    public boolean servesPanoptes() {
        return (entityData.get(DATA_FLAGS).byteValue() & 8) != 0;
    }

    public static int guarding(ServerLevel level, PanoptesEntity boss) {
        if (level == null || boss == null) {
            return 0;
        }
        return level.getEntitiesOfClass(VoidGuardianEntity.class, servantArea(boss),
                guardian -> guardian.bondedTo(boss)).size();
    }

    public static void dismiss(ServerLevel level, PanoptesEntity boss) {
        if (level == null || boss == null) {
            return;
        }
        for (VoidGuardianEntity guardian : level.getEntitiesOfClass(VoidGuardianEntity.class, servantArea(boss),
                servant -> servant.bondedTo(boss))) {
            guardian.dissolve(level);
        }
    }

    private static AABB servantArea(PanoptesEntity boss) {
        Vec3 heart = boss.core();
        // A cube reaching 88 blocks every way from the core.
        return new AABB(heart, heart).inflate(88.0);
    }

    public static Vec3 stationFor(PanoptesEntity boss, int index) {
        Vec3 heart = boss.core();
        Vec3 dir = stationDirection(index);
        // 16 blocks out along the station direction, 4.4 below the core.
        return new Vec3(heart.x + dir.x * 16.0, heart.y - 4.4, heart.z + dir.z * 16.0);
    }

    public int lordId() {
        return entityData.get(DATA_LORD);
    }

    public boolean isDissolving() {
        return (entityData.get(DATA_FLAGS).byteValue() & 0x10) != 0;
    }

    /** Station 0 is north, then east, south and west. */
    private static Vec3 stationDirection(int index) {
        switch (Math.floorMod(index, 4)) {
            case 1:
                return new Vec3(1.0, 0.0, 0.0);
            case 2:
                return new Vec3(0.0, 0.0, 1.0);
            case 3:
                return new Vec3(-1.0, 0.0, 0.0);
            default:
                return new Vec3(0.0, 0.0, -1.0);
        }
    }

    private static float stationYaw(int index) {
        Vec3 dir = stationDirection(index);
        // Faces outward. North (0, 0, -1) gives atan2(-1, 0) - 90 = -180.
        return (float) (Mth.atan2(dir.z, dir.x) * Mth.RAD_TO_DEG) - 90.0F;
    }

    /**
     * Binds this guardian to the boss at the given station, dropping any relic or ward it had.
     */
    private void bindTo(PanoptesEntity boss, int seat) {
        lord = boss;
        lordUuid = boss.getUUID();
        lordId = boss.getId();
        lordHeart = boss.core();
        station = seat;
        entityData.set(DATA_LORD, lordId);
        // Exactly 8: this clears the ward bit and the dissolving bit.
        entityData.set(DATA_FLAGS, (byte) 8);
        // With the key removed and both flags resolved, neither the ward nor the chest search runs
        // again.
        getPersistentData().remove("DivinityOublietteGuardian");
        relic = null;
        relicChest = null;
        relicPartner = null;
        relicResolved = true;
        wardResolved = true;
        home = stationFor(boss, seat);
        homeYaw = stationYaw(seat);
        homeOwner = getUUID();
        resolveLordSpace(boss);
        xpReward = 0;
        // The base max is raised first so setHealth is not clamped to the old maximum.
        AttributeInstance maxHealth = getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.setBaseValue(8_000_000.0);
        }
        setHealth(8_000_000.0F);
        abilityGap = 30;
    }

    private boolean bondedTo(PanoptesEntity boss) {
        // Dissolving guardians are left out of guarding and dismiss.
        return servesPanoptes() && isAlive() && !isRemoved() && dissolveTicks <= 0 && !isDissolving()
                && lordUuid != null && lordUuid.equals(boss.getUUID());
    }

    private void resolveLordSpace(PanoptesEntity boss) {
        double floor = boss.floorY();
        // Mirrors inLordSpace: 56 below to 96 above the floor, keeping the head 1 below the top.
        minFlyY = floor - 56.0 + 1.0;
        maxFlyY = Math.max(minFlyY, floor + 96.0 - getBbHeight() - 1.0);
        boundsResolved = true;
    }

    /**
     * Whether the point lies within 80 blocks of the boss's home, from 56 below to 96 above its floor.
     */
    private boolean inLordSpace(Vec3 pos) {
        PanoptesEntity boss = lord;
        if (boss == null) {
            return false;
        }
        Vec3 h = boss.home();
        double dx = pos.x - h.x;
        double dz = pos.z - h.z;
        double floor = boss.floorY();
        // 6400 = 80 squared.
        return dx * dx + dz * dz <= 6400.0 && pos.y >= floor - 56.0 && pos.y <= floor + 96.0;
    }

    /**
     * Looks the lord up by entity id first, then by UUID.
     */
    @Nullable
    private PanoptesEntity resolveLord(ServerLevel level) {
        // The cached lord is kept only while it is not removed and is in this level.
        if (lord != null && !lord.isRemoved() && lord.level() == level) {
            return lord;
        }
        lord = null;
        if (lordUuid == null) {
            return null;
        }
        // The id is checked against the UUID before use. The UUID fallback refreshes the id and
        // syncs it to clients.
        Entity byId = lordId >= 0 ? level.getEntity(lordId) : null;
        if (byId instanceof PanoptesEntity boss && lordUuid.equals(boss.getUUID())) {
            lord = boss;
        } else if (level.getEntity(lordUuid) instanceof PanoptesEntity found) {
            lord = found;
            lordId = found.getId();
            entityData.set(DATA_LORD, lordId);
        }
        return lord;
    }

    /**
     * Ticks a guardian serving a Panoptes. Returns true when the normal behaviour should run.
     */
    private boolean tickServant(ServerLevel level) {
        fallDistance = 0.0F;
        // While dissolving, speed halves each tick, and the entity is discarded when the countdown
        // reaches zero.
        if (dissolveTicks > 0) {
            setDeltaMovement(getDeltaMovement().scale(0.5));
            hasImpulse = true;
            if (--dissolveTicks <= 0) {
                discard();
            }
            return false;
        }
        PanoptesEntity boss = resolveLord(level);
        if (boss == null || !boss.isAlive() || !boss.fightActive()) {
            dissolve(level);
            return false;
        }
        lordHeart = boss.core();
        resolveLordSpace(boss);
        home = stationFor(boss, station);
        homeYaw = stationYaw(station);
        // Written as !(distance > 80) so a NaN distance counts as in range. Only more than 20
        // consecutive ticks off the chest centre or outside the lord's space dissolve the
        // guardian.
        if (!(chestCenter().distanceTo(lordHeart) > 80.0) && inLordSpace(position())) {
            lostTicks = 0;
        } else if (++lostTicks > 20) {
            dissolve(level);
            return false;
        }
        // Held still facing the station. On the last tick it becomes visible and awakens.
        if (arrivalTicks > 0) {
            setDeltaMovement(Vec3.ZERO);
            hasImpulse = true;
            faceYaw(homeYaw);
            if (--arrivalTicks == 0) {
                setInvisible(false);
                startAwaken(level, null);
            }
            return false;
        }
        return true;
    }
}
