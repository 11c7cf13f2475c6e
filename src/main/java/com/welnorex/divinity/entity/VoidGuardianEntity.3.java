package com.welnorex.divinity.entity;
import com.welnorex.divinity.entity.archetype.Archetype;
import com.welnorex.divinity.registry.ModDamageTypes;
import com.welnorex.divinity.ritual.altar.RitualEncounterEntity;
import com.welnorex.divinity.worldgen.build.StructureMob;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class VoidGuardianEntity extends Monster implements RitualEncounterEntity, StructureMob {
    /**
     * Indexed by phase, so phase must stay within 0 to 3.
     */
    private static final double[] GUARD_SPEED = {0.85, 1.0, 1.2, 1.4};

    private static final EntityDataAccessor<Integer> DATA_ACTION_STATE =
            SynchedEntityData.defineId(VoidGuardianEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Byte> DATA_FLAGS =
            SynchedEntityData.defineId(VoidGuardianEntity.class, EntityDataSerializers.BYTE);

    /** The post the guard rests at; null falls back to the current position. */
    @Nullable
    private Vec3 home;
    private float homeYaw;

    private double minFlyY;
    private double maxFlyY;
    /** Whether {@link #minFlyY} and {@link #maxFlyY} may be used for clamping. */
    private boolean boundsResolved;

    /** Combat phase, 0 to 3; indexes {@link #GUARD_SPEED}. */
    private int phase;

    /** The action the body is currently playing. */
    private int action = 0;
    private int actionAge;
    private int actionSerial;
    private float actionYaw;
    @Nullable
    private UUID actionTargetUuid;

    /** Lance strikes waiting for their fire tick. */
    private final List<PendingLance> pendingLances = new ArrayList<>();
    /** Active lances. */
    private final List<Lance> lances = new ArrayList<>();

    /** Ticks until the next ability may start. */
    private int abilityGap = 20;
    private int lanceCooldown;
    private int sealCooldown;
    private int neantCooldown;
    private boolean neantPending;
    private int blinkCooldown;
    private boolean ripostePending;
    /** Active constellations. */
    private final List<Constellation> constellations = new ArrayList<>();
    private final List<Vec3> sanctuaries = new ArrayList<>();
    /** Players currently treated as intruders. */
    private final List<ServerPlayer> intruders = new ArrayList<>();

    @Nullable
    private UUID targetUuid;
    /** Ticks spent resting; the guard goes dormant after 200. */
    private int idleTicks;
    /** Player to answer while resting. */
    @Nullable
    private UUID retaliateUuid;

    /** Last sampled position for stall detection. */
    private Vec3 lastSample = Vec3.ZERO;
    private int stallTicks;

    /** This servant's station index, used with {@link #stationDirection}. */
    private int station;
    /** Ticks of the arrival left. */
    private int arrivalTicks;

    /** Ticks of the dissolve left; 0 when not dissolving. */
    private int dissolveTicks;

    /** Other guardians bonded to the same boss. */
    private final List<VoidGuardianEntity> brethren = new ArrayList<>();
    /**
     * Starting this far in the past makes now minus lastCastAt or neantAt huge and positive
     * without overflow, so the 12- and 120-tick windows are already open from the first tick.
     */
    private long lastCastAt = -4611686018427387904L;
    private long neantAt = -4611686018427387904L;

    /** Arrival effects and sounds at the chest. */
    private void announceArrival(ServerLevel level) {
        Vec3 chest = chestCenter();
        VoidGuardianFx.arrive(level, this, chest, 12);
        level.playSound(null, chest.x, chest.y, chest.z, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.HOSTILE, 3.0f, 0.4f);
        level.playSound(null, chest.x, chest.y, chest.z, SoundEvents.ILLUSIONER_PREPARE_MIRROR, SoundSource.HOSTILE, 3.0f, 0.45f);
        level.playSound(null, chest.x, chest.y, chest.z, SoundEvents.PORTAL_TRIGGER, SoundSource.HOSTILE, 1.4f, 0.6f);
    }

    /**
     * Starts the dissolve: clears pending actions, sets the dissolve flag and plays
     * the effects. Does nothing when already dissolving, removed or dead.
     */
    private void dissolve(ServerLevel level) {
        // Repeat calls and calls on dead or removed guards do nothing.
        if (dissolveTicks > 0 || isDissolving() || isRemoved() || !isAlive()) return;
        // Still arriving: remove at once instead of dissolving.
        if (arrivalTicks > 0) {
            arrivalTicks = 0;
            discard();
            return;
        }

        dissolveTicks = 16;
        pendingLances.clear();
        lances.clear();
        constellations.clear();
        sanctuaries.clear();
        action = 0;
        actionAge = 0;
        actionTargetUuid = null;
        // Sets the low four bits to 0, matching action 0, and keeps the serial above them.
        entityData.set(DATA_ACTION_STATE, actionSerial << 4);
        setCombatState(0);
        // Sets the 0x10 bit and keeps the other flags. Together with dissolveTicks, this makes a
        // second call return early.
        entityData.set(DATA_FLAGS, (byte) (entityData.get(DATA_FLAGS) | 0x10));

        Vec3 chest = chestCenter();
        VoidGuardianFx.dissolve(level, this, chest, 16);
        level.playSound(null, chest.x, chest.y, chest.z,
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 2.5f, 0.35f);
        level.playSound(null, chest.x, chest.y, chest.z,
                SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 2.5f, 0.5f);
    }

    private void refreshBrethren(ServerLevel level, PanoptesEntity boss) {
        brethren.clear();
        for (VoidGuardianEntity other : level.getEntitiesOfClass(VoidGuardianEntity.class,
                servantArea(boss), g -> g != this && g.bondedTo(boss))) {
            brethren.add(other);
        }
    }

    private boolean brethrenDoing(int what) {
        for (VoidGuardianEntity other : brethren) {
            if (!other.isRemoved() && other.isAlive() && other.action == what) return true;
        }
        return false;
    }

    /** True when no brother is casting the void or has cast it within the last 120 ticks. */
    private boolean voidIsFree() {
        long now = level().getGameTime();
        for (VoidGuardianEntity other : brethren) {
            if (other.isRemoved() || !other.isAlive()) continue;
            if (other.action == 6) return false;
            if (now - other.neantAt < 120L) return false;
        }
        return true;
    }

    /** True when a brother cast within the last 12 ticks. */
    private boolean brethrenJustStruck() {
        long now = level().getGameTime();
        for (VoidGuardianEntity other : brethren) {
            if (!other.isRemoved() && other.isAlive() && now - other.lastCastAt < 12L) return true;
        }
        return false;
    }

    // ---- Panoptes damage --------------------------------------------------------------

    /**
     * Whether the damage comes from Panoptes or one of its servants, by attacker or
     * direct source, or is unmaking damage not caused by a player.
     */
    private static boolean fromPanoptes(DamageSource source) {
        if (isOfPanoptes(source.getEntity()) || isOfPanoptes(source.getDirectEntity())) return true;
        // Unmaking damage counts as Panoptes damage unless a player is its causing entity.
        return source.is(ModDamageTypes.PANOPTES_UNMAKING) && !(source.getEntity() instanceof Player);
    }

    private static boolean isOfPanoptes(@Nullable Entity entity) {
        return entity instanceof PanoptesEntity || entity instanceof PanoptesOculusEntity
                || entity instanceof PanoptesFragmentEntity || entity instanceof PanoptesEchoEntity
                || entity instanceof PanoptesStarEntity
                || entity instanceof Archetype
                || entity instanceof VoidGuardianEntity guard && guard.servesPanoptes();
    }

    /** The damage source for this guardian's attacks; servants deal Panoptes unmaking damage. */
    private DamageSource blow() {
        return servesPanoptes() ? ModDamageTypes.panoptesUnmaking(this) : damageSources().mobAttack(this);
    }

    // ---- Rest ------------------------------------------------------------------------

    /** Idle behaviour at the post; answers a recent attacker with lances. */
    private void tickRest(ServerLevel level) {
        if (servesPanoptes()) {
            tickRestServant(level);
            return;
        }
        idleTicks++;
        Vec3 post = home == null ? position() : home;

        // Hover at the post, blinking back when stuck or when the path is blocked.
        double bob = Math.sin((tickCount + getId() * 13) * 0.045) * 0.12;
        flyToward(post.add(0.0, bob, 0.0), 0.55, 0.2);
        double away = position().distanceTo(post);
        // && binds tighter than ||. The guard blinks when it is over 4 blocks out and either
        // stalled, or its chest-height line to the post is blocked, checked every 10 ticks.
        if (away > 4.0 && (tickStall(away)
                || tickCount % 10 == 0 && !clearPath(level, chestCenter(), post.add(0.0, 4.4, 0.0)))) {
            blinkTo(level, post, false);
        }

        ServerPlayer retaliate = retaliateUuid != null
                && level.getPlayerByUUID(retaliateUuid) instanceof ServerPlayer p
                && canAffect(p) && p.distanceToSqr(this) < 48.0 * 48.0 ? p : null;
        if (retaliate != null) {
            // Wake, turn and answer with lances when the line is clear.
            setDormant(false);
            idleTicks = 0;
            turnToward(yawToward(this, retaliate.position()), 15.0f);
            if (lanceCooldown <= 0 && abilityGap <= 0
                    && clearPath(level, getEyePosition(), retaliate.getEyePosition())) {
                startLances(level, retaliate);
            }
            return;
        }
        // Settle the body to the post heading — ease toward, do not snap.
        turnToward(homeYaw, 6.0f);
        // Go dormant after 200 idle ticks close to the post.
        if (!isDormant() && idleTicks > 200 && position().distanceToSqr(post) < 2.25) {
            setDormant(true);
        }
        // Reset the phase once fully healed.
        if (phase != 0 && getHealth() >= getMaxHealth()) setPhase(0);
    }

    /** Idle behaviour of a Panoptes servant; it never goes dormant. */
    private void tickRestServant(ServerLevel level) {
        idleTicks++;
        Vec3 post = home == null ? position() : home;

        double bob = Math.sin((tickCount + getId() * 13) * 0.045) * 0.12;
        flyToward(post.add(0.0, bob, 0.0), 0.8, 0.25);
        double away = position().distanceTo(post);
        if (away > 4.0 && (tickStall(away)
                || away > 14.0
                || tickCount % 10 == 0 && !clearPath(level, chestCenter(), post.add(0.0, 4.4, 0.0)))) {
            blinkTo(level, post, false);
        }

        ServerPlayer retaliate = retaliateUuid != null
                && level.getPlayerByUUID(retaliateUuid) instanceof ServerPlayer p
                && canAffect(p) && inLordSpace(p.position())
                && p.distanceToSqr(this) < 48.0 * 48.0 ? p : null;
        if (retaliate != null) {
            idleTicks = 0;
            turnToward(yawToward(this, retaliate.position()), 15.0f);
            if (lanceCooldown <= 0 && abilityGap <= 0
                    && clearPath(level, getEyePosition(), retaliate.getEyePosition())) {
                startLances(level, retaliate);
            }
            return;
        }
        turnToward(homeYaw, 6.0f);
    }

    /** Guarding behaviour: hold between the target and the relic, then pick an ability. */
    private void tickGuard(ServerLevel level, ServerPlayer target) {
        if (servesPanoptes()) {
            tickGuardServant(level, target);
            return;
        }
        turnToward(yawToward(this, target.position()), 20.0f);
        getLookControl().setLookAt(target, 40.0f, 40.0f);

        Vec3 want = interposePoint(target);
        Vec3 center = guardedPoint();
        // Blink ahead when the target is clearly closer to the relic than we are.
        double targetToRelic = horizontalDistance(target.position(), center);
        double selfToRelic = horizontalDistance(position(), center);
        double selfToWant = position().distanceTo(want);
        // Blinks ahead only when the target is at least 4 blocks nearer the relic horizontally and
        // the post is over 7 blocks away. A blink on cooldown falls through to normal flight.
        if (targetToRelic + 4.0 < selfToRelic && selfToWant > 7.0) {
            if (blinkTo(level, want, false)) return;
        }
        // The leash is 23 blocks horizontally. The flight band gets 4 blocks of slack before a
        // forced blink.
        if (selfToRelic > 23.0 || getY() < minFlyY - 4.0 || getY() > maxFlyY + 4.0) {
            // Outside the leash or the flight band: blink back.
            blinkTo(level, want, true);
            return;
        }

        flyToward(want, GUARD_SPEED[phase], 0.3);
        if (tickStall(selfToWant)) {
            // A forced blink can still fail when no free spot exists. The upward push then lifts
            // the body over the obstacle.
            if (!blinkTo(level, want, true)) {
                // Walked into a rock it can't step through — climb, don't spin in place.
                setDeltaMovement(getDeltaMovement().add(0.0, 0.3, 0.0));
            }
        }

        if (sealCooldown <= 0) {
            ServerPlayer atRelic = closestIntruderTo(center, 8.0);
            if (atRelic != null) {
                startSeal(level, atRelic);
                return;
            }
        }

        // Read as neantPending || (phase >= 2 && cooldown && gap). A pending cast ignores both the
        // cooldown and the ability gap.
        if (neantPending || phase >= 2 && neantCooldown <= 0 && abilityGap <= 0) {
            startNeant(level, target);
            return;
        }
        // Riposte waits until the combat state is back to 0.
        if (ripostePending && getCombatState() == 0) {
            startRiposte(level);
            return;
        }
        if (abilityGap <= 0) chooseAbility(level, target);
    }

    /** Guarding behaviour for a Panoptes servant, leashed to the Lord's guarded point. */
    private void tickGuardServant(ServerLevel level, ServerPlayer target) {
        turnToward(yawToward(this, target.position()), 20.0f);
        getLookControl().setLookAt(target, 40.0f, 40.0f);

        Vec3 want = interposePoint(target);
        Vec3 heart = guardedPoint();
        double targetToHeart = target.getBoundingBox().getCenter().distanceTo(heart);
        double selfToHeart = chestCenter().distanceTo(heart);
        double selfToWant = position().distanceTo(want);
        if (targetToHeart + 4.0 < selfToHeart && selfToWant > 7.0) {
            if (blinkTo(level, want, false)) return;
        }
        if (selfToHeart > 36.0 || !inLordSpace(position())) {
            // Too far from the Lord: blink back.
            blinkTo(level, want, true);
            return;
        }

        if (selfToWant > 18.0) {
            // Far behind: close the gap with a rate-limited blink.
            if (blinkTo(level, want, false)) return;
        }
        flyToward(want, GUARD_SPEED[phase], 0.3);
        if (tickStall(selfToWant) && !blinkTo(level, want, true)) {
            setDeltaMovement(getDeltaMovement().add(0.0, 0.3, 0.0));
        }

        // A player at the heart is sealed first, unless a brother is already sealing.
        if (sealCooldown <= 0 && !brethrenDoing(4)) {
            ServerPlayer atHeart = closestIntruderTo(heart, 12.0);
            if (atHeart != null) {
                startSeal(level, atHeart);
                return;
            }
        }

        // Same trigger as the non-servant path, but voidIsFree() lets only one bonded brother
        // cast, and only 120 ticks after the last cast.
        if ((neantPending || phase >= 2 && neantCooldown <= 0 && abilityGap <= 0) && voidIsFree()) {
            startNeant(level, target);
            return;
        }
        if (ripostePending && getCombatState() == 0) {
            startRiposte(level);
            return;
        }
        if (abilityGap <= 0) chooseAbility(level, target);
    }

    /** Where this guard holds between the guarded point and the target. */
    private Vec3 interposePoint(Player target) {
        // Servants use their own placement around the Lord.
        if (servesPanoptes()) return interposeServant(target);
        Vec3 center = guardedPoint();
        Vec3 flat = new Vec3(target.getX() - center.x, 0.0, target.getZ() - center.z);
        double d = flat.length();
        // A target almost on the center has no direction, so the guard's own facing is used.
        Vec3 dir = d < 0.05 ? Vec3.directionFromRotation(0.0f, getYRot()) : flat.scale(1.0 / d);
        double min = hasRelic() ? 5.5 : 2.5;
        // Target 12 blocks out gives reach 7. Target 6 blocks out gives 1, clamped to 5.5 with a
        // relic or 2.5 without. Target 30 blocks out is capped at 14.
        double reach = Mth.clamp(d - 5.0, min, 14.0);
        double sway = Math.sin((tickCount + getId() * 7) * 0.045) * 1.6;
        Vec3 side = new Vec3(-dir.z, 0.0, dir.x);
        // Holds the guard's eyes one block above the target's eyes.
        double y = target.getEyeY() + 1.0 - getEyeHeight();
        return clampToSanctum(new Vec3(
                center.x + dir.x * reach + side.x * sway, y,
                center.z + dir.z * reach + side.z * sway));
    }

    /**
     * A servant's post: out from the guarded point toward the target. Brethren on
     * the same target spread out by rank so no two hold the same spot.
     */
    private Vec3 interposeServant(Player target) {
        Vec3 heart = guardedPoint();
        Vec3 to = target.getEyePosition().subtract(heart);
        double d = to.length();
        Vec3 dir = d < 0.05 ? stationDirection(station) : to.scale(1.0 / d);
        // A servant holds 9 to 24 blocks from the heart: 5 short of the target, within those
        // limits.
        double reach = Mth.clamp(d - 5.0, 9.0, 24.0);

        Vec3 flat = new Vec3(dir.x, 0.0, dir.z);
        // When the target is straight above or below the heart, the flat direction collapses and
        // the station direction is used instead.
        flat = flat.lengthSqr() < 1.0e-4 ? stationDirection(station) : flat.normalize();
        Vec3 side = new Vec3(-flat.z, 0.0, flat.x);
        // up is perpendicular to both the side and the aim. It is flipped upward below, so lift
        // always raises the post.
        Vec3 up = side.cross(dir);
        up = up.lengthSqr() < 1.0e-4 ? new Vec3(0.0, 1.0, 0.0) : up.normalize();
        if (up.y < 0.0) up = up.scale(-1.0);

        // Rank among the brethren on the same target, front first: 0 holds the
        // line, 1 and 2 take the flanks, the rest hang closer and higher.
        List<VoidGuardianEntity> line = new ArrayList<>();
        line.add(this);
        UUID targetId = target.getUUID();
        for (VoidGuardianEntity other : brethren) {
            if (!other.isRemoved() && other.isAlive() && targetId.equals(other.targetUuid)) {
                line.add(other);
            }
        }
        Vec3 facing = flat;
        // The most negative -dot comes first, so the brother whose station faces most along the
        // target direction takes rank 0. Ties go to the lower station, so every brother computes
        // the same order.
        line.sort(Comparator.<VoidGuardianEntity>comparingDouble(
                g -> -stationDirection(g.station).dot(facing))
                .thenComparingInt(g -> g.station));
        int rank = line.indexOf(this);

        double lateral = 0.0;
        double lift = 0.0;
        if (rank == 1 || rank == 2) {
            // The two flanks take opposite sides, chosen by the first flank's station.
            double biasSide = stationDirection(line.get(1).station).dot(side);
            double sign = biasSide < 0.0 ? -1.0 : 1.0;
            lateral = (rank == 1 ? sign : -sign) * 7.0;
            reach -= 1.5;
        } else if (rank >= 3) {
            // Back ranks pull in to 60% of reach, never below 8.5, and rise 6 blocks. A reach of
            // 20 becomes 12.
            reach = Math.max(8.5, reach * 0.6);
            lift = 6.0;
        }
        double sway = Math.sin((tickCount + getId() * 7) * 0.045) * 1.6;

        Vec3 chest = heart.add(dir.scale(reach))
                .add(side.scale(lateral + sway))
                .add(up.scale(lift));
        // The chest post is turned back into a feet position with the same 4.4 offset as
        // chestCenter().
        return clampToSanctum(chest.subtract(0.0, 4.4, 0.0));
    }

    /** Clamp a servant's feet position to a shell around the guarded point and to the flight band. */
    private Vec3 clampToLord(Vec3 feet) {
        Vec3 heart = guardedPoint();
        Vec3 chest = feet.add(0.0, 4.4, 0.0);
        Vec3 off = chest.subtract(heart);
        double d = off.length();
        // A chest exactly at the heart has no direction, so the station direction with d = 1 keeps
        // kept / d a plain scale.
        if (d < 1.0e-3) {
            off = stationDirection(station);
            d = 1.0;
        }
        // Keep the chest between 7.5 and 30 blocks from the heart.
        double kept = Mth.clamp(d, 7.5, 30.0);
        chest = heart.add(off.scale(kept / d));
        double y = Mth.clamp(chest.y - 4.4, minFlyY, maxFlyY);
        return new Vec3(chest.x, y, chest.z);
    }

    /** Keep laterals around the sanctum center and the flight band (feet y). */
    private Vec3 clampToSanctum(Vec3 point) {
        if (servesPanoptes()) return clampToLord(point);
        Vec3 center = guardedPoint();
        Vec3 flat = new Vec3(point.x - center.x, 0.0, point.z - center.z);
        double d = flat.length();
        if (d > 17.0) {
            flat = flat.scale(17.0 / d);
        }
        double y = boundsResolved ? Mth.clamp(point.y, minFlyY, maxFlyY) : point.y;
        return new Vec3(center.x + flat.x, y, center.z + flat.z);
    }

    // ---- Movement & blink ------------------------------------------------------------

    /** Desired-velocity steering toward a point. */
    private void flyToward(Vec3 want, double maxSpeed, double response) {
        // Desired speed is 22% of the gap. At 10 blocks that is 2.2, then capped at maxSpeed.
        Vec3 desired = want.subtract(position()).scale(0.22);
        if (desired.lengthSqr() > maxSpeed * maxSpeed) {
            desired = desired.normalize().scale(maxSpeed);
        }
        // response is the fraction of the change applied per tick, so lower values turn more
        // slowly.
        setDeltaMovement(getDeltaMovement().lerp(desired, response));
        hasImpulse = true;
    }

    private void damp(double factor) {
        setDeltaMovement(getDeltaMovement().scale(factor));
    }

    /** True once the body has barely moved for 12 ticks while still away from the goal. */
    private boolean tickStall(double distanceToGoal) {
        Vec3 now = position();
        // 0.0025 is 0.05 squared: moving less than 0.05 blocks in a tick counts as stuck, but only
        // while more than 2.5 blocks from the goal.
        boolean stuck = distanceToGoal > 2.5 && now.distanceToSqr(lastSample) < 0.0025;
        lastSample = now;
        stallTicks = stuck ? stallTicks + 1 : 0;
        // The counter resets on a hit, so another stall needs 12 more stuck ticks.
        if (stallTicks >= 12) {
            stallTicks = 0;
            return true;
        }
        return false;
    }

    /** Teleport to a free spot near the destination with effects; rate-limited unless forced. */
    private boolean blinkTo(ServerLevel level, Vec3 destination, boolean force) {
        // force skips the cooldown check, but a forced blink still restarts the 60-tick cooldown.
        if (!force && blinkCooldown > 0) return false;
        // Clamp first so the spot stays inside containment.
        Vec3 spot = freeSpotNear(level, clampToSanctum(destination));
        if (spot == null) return false;

        Vec3 from = position();
        teleportTo(spot.x, spot.y, spot.z);
        setDeltaMovement(Vec3.ZERO);
        hasImpulse = true;
        blinkCooldown = 60;
        stallTicks = 0;
        // Resampling at the new spot keeps the jump from affecting stall detection.
        lastSample = spot;

        VoidGuardianFx.blink(level, this, from, spot);
        level.playSound(null, from.x, from.y + 3.5, from.z,
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 2.0f, 0.45f);
        level.playSound(null, spot.x, spot.y + 3.5, spot.z,
                SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.HOSTILE, 2.0f, 0.5f);
        return true;
    }

    /**
     * A collision-free, loaded spot at or around the wanted point: the exact point
     * first, then rings of candidates at several heights, within the flight band
     * when bounds are resolved.
     */
    @Nullable
    private Vec3 freeSpotNear(ServerLevel level, Vec3 wanted) {
        double[] heights = {0.0, 1.5, -1.5, 3.0};
        for (int ring = 0; ring <= 3; ring++) {
            // Ring 0 is the exact point. Rings 1 to 3 try 8 directions at 1.5, 3 and 4.5 blocks.
            // That is 25 spots times 4 heights, up to 100 collision checks.
            int steps = ring == 0 ? 1 : 8;
            for (int i = 0; i < steps; i++) {
                double angle = Math.PI * 2.0 * i / steps;
                for (double h : heights) {
                    Vec3 candidate = new Vec3(
                            wanted.x + Math.cos(angle) * ring * 1.5,
                            wanted.y + h,
                            wanted.z + Math.sin(angle) * ring * 1.5);
                    // The 0.01 margin accepts candidates that sit on the band edge after clamping.
                    if (boundsResolved && (candidate.y < minFlyY - 0.01 || candidate.y > maxFlyY + 0.01)) continue;
                    // Unloaded positions are skipped so the guard never teleports into unloaded
                    // terrain.
                    if (!level.isLoaded(BlockPos.containing(candidate))) continue;
                    AABB box = getBoundingBox().move(candidate.subtract(position()));
                    if (level.noCollision(this, box)) return candidate;
                }
            }
        }
        return null;
    }

    // ---- Orientation ------------------------------------------------------------------

    /** Ease the yaw toward a target yaw by at most {@code maxStep} degrees. */
    private void turnToward(float yaw, float maxStep) {
        faceYaw(Mth.approachDegrees(getYRot(), yaw, maxStep));
    }

    private void faceYaw(float yaw) {
        actionYaw = yaw;
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
    }

    /** The yaw that faces from {@code from} toward {@code to}. */
    private static float yawToward(Entity from, Vec3 to) {
        // Converts radians to degrees and subtracts 90 for Minecraft yaw, where 0 faces +Z.
        return (float) (Mth.atan2(to.z - from.getZ(), to.x - from.getX()) * 57.2957763671875) - 90.0f;
    }

    private static double horizontalDistance(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * A world point relative to the body: {@code right} lateral, {@code up} above the
     * feet and {@code back} behind, in the body's current yaw.
     */
    public Vec3 bodyPoint(double right, double up, double back) {
        double yaw = Math.toRadians(getYRot());
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        // Forward is (-sin, cos) of yaw. At yaw 0, right = 1 lands at x - 1 and back = 1 at z - 1.
        return new Vec3(getX() - fz * right - fx * back, getY() + up, getZ() + fx * right - fz * back);
    }

    // ---- Queries ----------------------------------------------------------------------

    /** The chest point, 4.4 blocks above the feet. */
    private Vec3 chestCenter() {
        return position().add(0.0, 4.4, 0.0);
    }

    @Nullable
    private ServerPlayer closestIntruderTo(Vec3 point, double range) {
        ServerPlayer best = null;
        // Starting at range squared excludes anything farther. With <=, a later player at an equal
        // distance replaces an earlier one.
        double bestDistance = range * range;
        for (ServerPlayer player : intruders) {
            // Measured from about the player's chest height.
            double distance = player.position().add(0.0, 0.9, 0.0).distanceToSqr(point);
            if (distance <= bestDistance && canAffect(player)) {
                best = player;
                bestDistance = distance;
            }
        }
        return best;
    }

    private int intrudersWithin(Vec3 point, double range) {
        int count = 0;
        for (ServerPlayer player : intruders) {
            // Measured from the feet, unlike closestIntruderTo, which adds 0.9.
            if (canAffect(player) && player.position().distanceToSqr(point) <= range * range) count++;
        }
        return count;
    }

}
