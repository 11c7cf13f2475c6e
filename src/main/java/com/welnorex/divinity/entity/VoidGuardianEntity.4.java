package com.welnorex.divinity.entity;
import com.welnorex.divinity.ritual.altar.RitualEncounterEntity;
import com.welnorex.divinity.worldgen.build.StructureMob;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class VoidGuardianEntity extends Monster implements RitualEncounterEntity, StructureMob {

    // ---- Tuning by phase 0..3 -------------------------------------------------------------
    /** Base ticks between finishing one action and starting the next. */
    private static final int[] GAP = {50, 38, 28, 20};
    /** Cooldown between lance volleys. */
    private static final int[] LANCE_COOLDOWN = {110, 90, 75, 60};
    /** Strike windup in ticks. */
    private static final int[] STRIKE_WINDUP = {13, 11, 9, 8};
    /** Lances per volley. */
    private static final int[] LANCE_COUNT = {3, 4, 5, 7};

    /** Synced action parameter for the client. */
    private static final EntityDataAccessor<Integer> DATA_ACTION_PARAM = SynchedEntityData.defineId(VoidGuardianEntity.class, EntityDataSerializers.INT);
    /** Low 4 bits: action id. High bits: a serial bumped on every trigger. */
    private static final EntityDataAccessor<Integer> DATA_ACTION_STATE = SynchedEntityData.defineId(VoidGuardianEntity.class, EntityDataSerializers.INT);

    /** Resting post; the current position stands in while it is unset. */
    @Nullable
    private Vec3 home;

    /** Vertical flight band. */
    private double minFlyY;
    private double maxFlyY;
    /**
     * minFlyY and maxFlyY are meaningful only once this is true.
     */
    private boolean boundsResolved;

    /**
     * Indexes the 0..3 tuning arrays; it must stay in that range.
     */
    private int phase;

    // ---- Action machine -----------------------------------------------------------------
    private int action = 0;
    /** Ticks the current action has been running. */
    private int actionAge;
    /** Action-specific number (strike windup, lance count, ...). */
    private int actionParam;
    private int actionSerial;
    private float actionYaw;
    @Nullable
    private UUID actionTargetUuid;
    /** The dash: fixed direction, fixed length. */
    private Vec3 dashDir = Vec3.ZERO;
    private int dashTicks;
    private boolean hitThisPass;
    private int passesRemaining;
    /** Players already hit by the current action. */
    private final Set<UUID> struck = new HashSet<>();
    /** Lances summoned by the current volley. */
    private final List<PendingLance> pendingLances = new ArrayList<>();
    /** Running id for summoned lances. */
    private int lanceIds;
    private int abilityGap = 20;
    // ---- Per-ability cooldowns ------------------------------------------------------------
    private int lanceCooldown;
    /**
     * Nonzero starting cooldowns hold these abilities back at the start of the fight.
     */
    private int exileCooldown = 80;
    private int sealCooldown;
    private int novaCooldown = 60;
    private int reflectCooldown = 120;
    private int constellationCooldown = 60;
    private int horizonCooldown = 140;
    private int aegisReform;
    private final List<ServerPlayer> intruders = new ArrayList<>();
    /**
     * Equal to Long.MIN_VALUE / 2, a far-past time that startAction overwrites with the game time.
     * Subtracting it from a non-negative game time stays within long range.
     */
    private long lastCastAt = -4611686018427387904L;

    /** A summoned lance: where it hangs and the action tick it fires on. */
    private record PendingLance(int id, Vec3 at, int fireTick) {}

    /**
     * Knocks {@code victim} away from the relic, a real directed impulse: set the
     * velocity, mark it for resend, reset fall damage.
     */
    private void hurlFromRelic(Entity victim, double horizontal, double vertical, @Nullable Vec3 blowSource) {
        if (servesPanoptes()) {
            hurlFromHeart(victim, horizontal, vertical, blowSource);
            return;
        }
        Vec3 relic = guardedPoint();
        Vec3 away = new Vec3(victim.getX() - relic.x, 0.0, victim.getZ() - relic.z);
        // A victim standing on the guarded point is pushed away from the guardian instead. If it
        // is on both, it is pushed along the guardian's facing. 1.0E-4 squared is 0.01 blocks.
        if (away.lengthSqr() < 1.0E-4) {
            away = new Vec3(victim.getX() - getX(), 0.0, victim.getZ() - getZ());
        }
        if (away.lengthSqr() < 1.0E-4) {
            away = Vec3.directionFromRotation(0.0F, getYRot());
        }
        away = away.normalize();

        if (blowSource != null) {
            Vec3 throughBlow = new Vec3(victim.getX() - blowSource.x, 0.0, victim.getZ() - blowSource.z);
            if (throughBlow.lengthSqr() > 1.0E-4) {
                // The blow direction is mixed in at half weight. With away (1,0) and a
                // perpendicular blow (0,1), the result is (1,0.5) normalized, about (0.894,
                // 0.447).
                away = away.add(throughBlow.normalize().scale(0.5)).normalize();
            }
        }

        // Horizontal push only; the vertical speed is the fixed lift.
        victim.setDeltaMovement(away.x * horizontal, vertical, away.z * horizontal);
        // hurtMarked makes the new velocity reach the client, which moves players itself.
        victim.hurtMarked = true;
        victim.hasImpulse = true;
        victim.resetFallDistance();
    }

    /**
     * Serving-form hurl: pushes the victim out along the full 3D line from the
     * guarded point through its body centre, with a reduced extra lift.
     */
    private void hurlFromHeart(Entity victim, double horizontal, double vertical, @Nullable Vec3 blowSource) {
        Vec3 heart = guardedPoint();
        Vec3 seat = victim.getBoundingBox().getCenter();
        Vec3 away = seat.subtract(heart);
        if (away.lengthSqr() < 1.0E-4) {
            away = seat.subtract(chestCenter());
        }
        if (away.lengthSqr() < 1.0E-4) {
            away = Vec3.directionFromRotation(0.0F, getYRot());
        }
        away = away.normalize();
        if (blowSource != null) {
            Vec3 throughBlow = seat.subtract(blowSource);
            if (throughBlow.lengthSqr() > 1.0E-4) {
                away = away.add(throughBlow.normalize().scale(0.5)).normalize();
            }
        }
        // Pushes along the 3D line, so a victim below the point is driven down; the extra lift is
        // scaled to 35%.
        victim.setDeltaMovement(away.x * horizontal, away.y * horizontal + vertical * 0.35, away.z * horizontal);
        victim.hurtMarked = true;
        victim.hasImpulse = true;
        victim.resetFallDistance();
    }

    /**
     * Serving-form menu: weighted roll over the abilities whose cooldowns and
     * ranges allow them, measured against the guarded point.
     */
    private void chooseAbilityServant(ServerLevel level, ServerPlayer target) {
        if (brethrenJustStruck()) {
            // Hold back briefly right after the brethren strike.
            abilityGap = 4;
            return;
        }
        double dist = chestCenter().distanceTo(target.getBoundingBox().getCenter());
        double toHeart = target.getBoundingBox().getCenter().distanceTo(guardedPoint());
        boolean seen = clearPath(level, getEyePosition(), target.getEyePosition());
        boolean aloft = !target.onGround();
        int clusterNear = intrudersWithin(chestCenter(), 7.0);
        int clusterFar = intrudersWithin(chestCenter(), 14.0);

        int wBash = seen && dist < 19.0 && dashPathClear(level, target) ? (dist < 11.0 ? 6 : 3) : 0;
        int wSpray = seen && lanceCooldown <= 0
                ? (aloft ? 6 : dist >= 9.0 ? 4 : dist >= 5.0 ? 1 : 0) : 0;
        // Measured in 3D to the guarded point with wider rings (22/15) than the full menu's
        // horizontal 13/9.
        int wCage = exileCooldown <= 0 && toHeart < 22.0 ? (toHeart < 15.0 ? 7 : 4) : 0;
        int wWall = novaCooldown <= 0 && (clusterNear >= 1 || clusterFar >= 2) ? (clusterNear >= 1 ? 6 : 3) : 0;
        int wEscort = phase >= 1 && reflectCooldown <= 0 && dist < 22.0 ? (dist < 14.0 ? 5 : 3) : 0;
        int wWave = constellationCooldown <= 0 && dist >= 5.0 ? (aloft ? 6 : 5) : 0;
        int around = intrudersWithin(position(), 20.0);
        // One nearby intruder gives weight 4, two give 5, three or more give 6.
        int wLull = horizonCooldown <= 0 && around >= 1 ? (4 + Math.min(2, around - 1)) : 0;

        int total = wBash + wSpray + wCage + wWall + wEscort + wWave + wLull;
        // Nothing is eligible; the menu is tried again after a short 10-tick gap.
        if (total <= 0) {
            abilityGap = 10;
            return;
        }
        int roll = getRandom().nextInt(total);
        // Weighted pick: roll lies in [0, total) and each weight is subtracted in turn. The first
        // band that drives it negative wins, and a zero weight can never win. With wBash 6 and
        // wSpray 4 (total 10), rolls 0..5 bash and 6..9 spray. The final else is reached only
        // inside the last band, so wLull is then positive.
        if ((roll -= wBash) < 0) startStrike(level, target, true);
        else if ((roll -= wSpray) < 0) startLances(level, target);
        else if ((roll -= wCage) < 0) startExile(level, target);
        else if ((roll -= wWall) < 0) startNova(level, target);
        else if ((roll -= wEscort) < 0) startReflect(level, target);
        else if ((roll -= wWave) < 0) startConstellation(level, target);
        else startHorizon(level);
    }

    /**
     * The full menu, gated and weighted. Cooldowns gate; weights are only how a
     * won roll distributes.
     */
    private void chooseAbility(ServerLevel level, ServerPlayer target) {
        if (servesPanoptes()) {
            chooseAbilityServant(level, target);
            return;
        }
        double dist = chestCenter().distanceTo(target.getBoundingBox().getCenter());
        double fromRelic = horizontalDistance(target.position(), guardedPoint());
        boolean seen = clearPath(level, getEyePosition(), target.getEyePosition());
        // Airborne only when clearly above the flight floor.
        boolean aloft = !target.onGround() && boundsResolved && target.getY() > minFlyY + 2.5;
        int clusterNear = intrudersWithin(chestCenter(), 7.0);
        int clusterFar = intrudersWithin(chestCenter(), 14.0);

        int wStrike = seen && dist < 19.0 && dashPathClear(level, target) ? (dist < 11.0 ? 6 : 3) : 0;
        int wLances = seen && lanceCooldown <= 0 ? (aloft ? 6 : dist >= 9.0 ? 4 : dist >= 5.0 ? 1 : 0) : 0;
        int wExile = exileCooldown <= 0 && fromRelic < 13.0 ? (fromRelic < 9.0 ? 7 : 4) : 0;
        int wNova = novaCooldown <= 0 && (clusterNear >= 1 || clusterFar >= 2) ? (clusterNear >= 1 ? 6 : 3) : 0;
        int wReflect = phase >= 1 && reflectCooldown <= 0 && dist < 22.0 ? (dist < 14.0 ? 5 : 3) : 0;
        int wConstellation = constellationCooldown <= 0 && dist >= 5.0 ? (aloft ? 6 : 5) : 0;
        int grounded = 0;
        for (ServerPlayer intruder : intruders) {
            // 400 is 20 squared, a 20-block radius.
            if (canAffect(intruder) && intruder.onGround() && intruder.distanceToSqr(this) < 400.0) {
                grounded++;
            }
        }
        int wHorizon = horizonCooldown <= 0 && grounded >= 1 ? (4 + Math.min(2, grounded - 1)) : 0;

        int total = wStrike + wLances + wExile + wNova + wReflect + wConstellation + wHorizon;
        if (total <= 0) {
            abilityGap = 10;
            return;
        }
        int roll = getRandom().nextInt(total);
        // Same banded roll as the serving menu; the order of the branches fixes which roll values
        // map to which ability.
        if ((roll -= wStrike) < 0) {
            startStrike(level, target, true);
        } else if ((roll -= wLances) < 0) {
            startLances(level, target);
        } else if ((roll -= wExile) < 0) {
            startExile(level, target);
        } else if ((roll -= wNova) < 0) {
            startNova(level, target);
        } else if ((roll -= wReflect) < 0) {
            startReflect(level, target);
        } else if ((roll -= wConstellation) < 0) {
            startConstellation(level, target);
        } else {
            startHorizon(level);
        }
    }

    /**
     * Steps the dash line toward the target and checks that the slightly shrunk
     * bounding box fits at each step.
     */
    private boolean dashPathClear(ServerLevel level, Player target) {
        Vec3 from = chestCenter();
        Vec3 aim = target.getBoundingBox().getCenter().subtract(from);
        double reach = Math.min(aim.length(), 17.0);
        // A target at the chest counts as a clear path.
        if (reach < 1.0E-3) {
            return true;
        }
        Vec3 dir = aim.normalize();
        // Probes every 1.2 blocks, stopping a block short: for reach 17 it tests 1.2 through 15.6.
        // Each spot is clamped like the real dash, and the box is shrunk 0.15 so grazing a wall
        // does not count as blocked.
        for (double d = 1.2; d < reach - 1.0; d += 1.2) {
            Vec3 spot = clampToSanctum(position().add(dir.scale(d)));
            if (!level.noCollision(this, getBoundingBox().move(spot.subtract(position())).deflate(0.15))) {
                return false;
            }
        }
        return true;
    }

    // ========================================================================================
    // The actions
    // ========================================================================================

    private void startAction(int id, int param) {
        action = id;
        actionAge = 0;
        actionParam = param;
        struck.clear();
        // The + binds before the &, so the serial is incremented and then kept to 27 bits,
        // wrapping to 0. Shifted left by 4 it still fits in a positive int, leaving the low 4 bits
        // free for the action id (ids here run up to 11).
        actionSerial = actionSerial + 1 & 0x7ffffff;
        entityData.set(DATA_ACTION_PARAM, param);
        entityData.set(DATA_ACTION_STATE, actionSerial << 4 | id);
        getNavigation().stop();
        lastCastAt = level().getGameTime();
    }

    private void endAction() {
        action = 0;
        actionAge = 0;
        actionTargetUuid = null;
        pendingLances.clear();
        struck.clear();
        // Random gap of GAP[phase] + 0..14 ticks. When serving, it is 1.5 times that rounded up:
        // 50..64 becomes 75..96 in phase 0.
        abilityGap = GAP[phase] + getRandom().nextInt(15);
        if (servesPanoptes()) {
            abilityGap = Mth.ceil(abilityGap * 1.5);
        }
        // Only starts the reform countdown if one is not already running.
        if (getCombatState() == 2 && aegisReform <= 0) {
            aegisReform = 16;
        }
        // Clears the id bits but keeps the current serial, so the client sees the same serial with
        // action 0 (idle) rather than a new trigger.
        entityData.set(DATA_ACTION_STATE, actionSerial << 4);
    }

    private void tickAction(ServerLevel level, @Nullable ServerPlayer target) {
        // ---- Interrupt: an intruder at the guarded point draws the seal ----------
        if (sealCooldown <= 0 && actionInterruptible() && !brethrenDoing(4)) {
            // The serving form watches a 12-block radius around the guarded point instead of 8.
            ServerPlayer trespasser = closestIntruderTo(guardedPoint(), servesPanoptes() ? 12.0 : 8.0);
            if (trespasser != null) {
                // Ends the current action first so its target, lances and struck set are cleared
                // before the seal starts.
                endAction();
                startSeal(level, trespasser);
                return;
            }
        }

        // Incremented before dispatch, so an action's first tick runs with actionAge 1. A windup
        // of 13 therefore launches on the 13th tick.
        actionAge++;
        switch (action) {
            case 1 -> tickStrike(level);
            case 2 -> tickLanceCast(level);
            case 3 -> tickExile(level);
            case 4 -> tickSeal(level);
            case 5 -> tickNova(level);
            case 6 -> tickNeant(level);
            case 7 -> tickAwaken(level, target);
            case 8 -> tickReflect(level);
            case 9 -> tickConstellationCast(level);
            case 10 -> tickHorizon(level);
            case 11 -> tickRiposte(level);
            // Action 0 and any unknown id end up here.
            default -> endAction();
        }
    }

    /** True while the current action can still be cut short. */
    private boolean actionInterruptible() {
        // A seal (4) is never interruptible, so the seal interrupt in tickAction cannot cut short
        // a running seal.
        return switch (action) {
            case 1 -> actionAge < actionParam;
            // 18 is the first lance fireTick in startLances, so a volley can only be cut short
            // before any lance fires.
            case 2 -> actionAge < 18;
            case 3 -> actionAge < actionParam;
            case 5 -> actionAge < 14;
            case 8 -> actionAge < actionParam;
            case 9 -> true;
            case 10 -> actionAge < 20;
            default -> false;
        };
    }

    /** The action's target, if still online and affectable. */
    @Nullable
    private ServerPlayer actionTarget(ServerLevel level) {
        if (actionTargetUuid == null) {
            return null;
        }
        Player player = level.getPlayerByUUID(actionTargetUuid);
        // Null when the player is offline or can no longer be affected.
        return player instanceof ServerPlayer serverPlayer && canAffect(serverPlayer) ? serverPlayer : null;
    }

    /** Turns toward the target by at most {@code maxStep} degrees, or holds the action yaw. */
    private void faceAction(@Nullable Entity target, float maxStep) {
        if (target != null) {
            faceYaw(Mth.approachDegrees(actionYaw, yawToward(this, target.position()), maxStep));
        } else {
            faceYaw(actionYaw);
        }
    }

    // ========================================================================================
    // Awakening
    // ========================================================================================

    private void startAwaken(ServerLevel level, @Nullable ServerPlayer target) {
        startAction(7, 0);
        actionTargetUuid = target == null ? null : target.getUUID();
        actionYaw = getYRot();
        VoidGuardianFx.awaken(level, this, chestCenter());
        level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 3.0F, 0.5F);
        level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.WITHER_AMBIENT, SoundSource.HOSTILE, 3.0F, 0.4F);
    }

    private void tickAwaken(ServerLevel level, @Nullable ServerPlayer target) {
        faceAction(target != null ? target : actionTarget(level), 6.0F);
        Vec3 post = home == null ? position() : home;
        flyToward(post.add(0.0, actionAge < 16 ? 0.8 : 0.4, 0.0), 0.25, 0.2);
        // The roar fires once, on tick 16. 49 is a 7-block radius around the chest.
        if (actionAge == 16) {
            // The roar: throws back everyone close to the chest.
            level.playSound(null, getX(), getY() + 5.0, getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 3.5F, 0.55F);
            level.playSound(null, getX(), getY() + 5.0, getZ(), SoundEvents.ENDER_DRAGON_FLAP, SoundSource.HOSTILE, 3.0F, 0.5F);
            for (ServerPlayer intruder : intruders) {
                if (intruder.distanceToSqr(chestCenter()) < 49.0) {
                    hurlFromRelic(intruder, 1.4, 0.45, chestCenter());
                }
            }
        }
        if (actionAge >= 36) {
            endAction();
            // Overrides the random gap from endAction with a fixed 16 ticks.
            abilityGap = 16;
        }
    }

    // ========================================================================================
    // The Vorpal Strike (melee ability)
    // ========================================================================================

    private void startStrike(ServerLevel level, ServerPlayer target, boolean opening) {
        // Follow-up passes use a fixed 6-tick windup.
        int windup = opening ? STRIKE_WINDUP[phase] : 6;
        startAction(1, windup);
        // Only the opening strike rolls the pass count; follow-ups spend it.
        if (opening) {
            passesRemaining = strikePasses() - 1;
        }
        dropAegis(level);
        actionTargetUuid = target.getUUID();
        hitThisPass = false;
        dashTicks = 0;
        faceYaw(yawToward(this, target.position()));
        VoidGuardianFx.strikeCharge(level, this, windup);
        level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.ENDER_DRAGON_FLAP, SoundSource.HOSTILE, 2.2F, 0.6F);
        level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.ENDERMAN_SCREAM, SoundSource.HOSTILE, 1.8F, 0.42F + getRandom().nextFloat() * 0.08F);
    }

    /** How many dash passes a strike gets; later phases may add a second or third. */
    private int strikePasses() {
        return switch (phase) {
            // Phase 2: 75% two passes, else one. Phase 3: 25% three passes, else two.
            case 2 -> getRandom().nextFloat() < 0.75F ? 2 : 1;
            case 3 -> getRandom().nextFloat() < 0.25F ? 3 : 2;
            default -> 1;
        };
    }

    private void tickStrike(ServerLevel level) {
        ServerPlayer target = actionTarget(level);
        int windup = actionParam;
        if (actionAge < windup) {
            faceAction(target, 18.0F);
            damp(0.6);
            return;
        }
        if (actionAge == windup) {
            // Launch: lock the line, aiming a few ticks ahead of a mover.
            Vec3 from = chestCenter();
            Vec3 aimAt = target == null
                    ? from.add(Vec3.directionFromRotation(0.0F, actionYaw).scale(10.0))
                    : target.getBoundingBox().getCenter().add(target.getDeltaMovement().scale(3.0));
            Vec3 toAim = aimAt.subtract(from);
            double aimLen = toAim.length();
            dashDir = aimLen < 1.0E-3 ? Vec3.directionFromRotation(0.0F, actionYaw) : toAim.scale(1.0 / aimLen);
            // Overshoots the aim point by 3 blocks, capped at the same 17 used by dashPathClear.
            double dashLen = Math.min(aimLen + 3.0, 17.0);
            // Example: aim 10 blocks away gives dashLen 13, 13 / 2.4 = 5.42, so 6 ticks covering
            // 14.4 blocks. The clamp keeps 2..7 ticks, at most 16.8 blocks.
            dashTicks = Mth.clamp(Mth.ceil(dashLen / 2.4), 2, 7);
            // 57.2957763671875 is degrees per radian. Subtracting 90 turns the atan2 angle into
            // this game's yaw convention.
            faceYaw((float) (Mth.atan2(dashDir.z, dashDir.x) * 57.2957763671875) - 90.0F);
            VoidGuardianFx.strikeDash(level, this, from, from.add(dashDir.scale(dashTicks * 2.4)), dashTicks);
            level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.PHANTOM_SWOOP, SoundSource.HOSTILE, 2.5F, 0.5F);
            level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.TRIDENT_RIPTIDE_3.value(), SoundSource.HOSTILE, 2.0F, 0.6F);
        }

        int dash = actionAge - windup;
        if (dash < dashTicks) {
            Vec3 step = dashDir.scale(2.4);
            // Each dash tick moves 2.4 blocks, shortened when clamped to the sanctum.
            Vec3 goal = clampToSanctum(position().add(step));
            step = goal.subtract(position());
            setDeltaMovement(step);
            hasImpulse = true;
            faceYaw(actionYaw);
            if (!hitThisPass) {
                strikeSweep(level, step);
            }
            return;
        }

        damp(0.55);
        faceAction(target, 10.0F);
        // Ten ticks of recovery after the dash. A new pass needs no landed hit, passes left and a
        // target still among the intruders.
        if (dash >= dashTicks + 10) {
            if (!hitThisPass && passesRemaining > 0 && target != null && intruders.contains(target)) {
                passesRemaining--;
                startStrike(level, target, false);
            } else {
                endAction();
            }
        }
    }

    /** Hits each affectable player in the swept dash box once per action. */
    private void strikeSweep(ServerLevel level, Vec3 step) {
        AABB reach = getBoundingBox().expandTowards(step).inflate(1.25);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, reach, this::canAffect)) {
            // struck is cleared by startAction, so each follow-up pass may hit the same player
            // again.
            if (!struck.add(player.getUUID())) {
                continue;
            }
            boolean landed = player.hurt(blow(), 5000.0F);
            // A landed hit ends the chain: no further passes follow.
            if (landed) {
                VoidGuardianCombatEvents.applyVoidWither(player);
                hitThisPass = true;
                passesRemaining = 0;
            }
            // The hurl applies even when the damage did not land.
            hurlFromRelic(player, 2.6, 0.75, position());
            Vec3 at = player.getBoundingBox().getCenter();
            VoidGuardianFx.strikeHit(level, at, dashDir);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.6F, 0.6F);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.WITHER_SHOOT, SoundSource.HOSTILE, 1.4F, 0.7F);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 2.0F, 0.5F);
        }
    }

    // ========================================================================================
    // Lances
    // ========================================================================================

    /**
     * Summons a fan of lances above and behind the body, each firing a few ticks
     * after the last; a lance that would sit inside a block is pulled in close.
     */
    private void startLances(ServerLevel level, Player target) {
        int count = LANCE_COUNT[phase];
        startAction(2, count);
        lanceCooldown = LANCE_COOLDOWN[phase];
        actionTargetUuid = target.getUUID();
        faceYaw(yawToward(this, target.position()));
        pendingLances.clear();
        for (int i = 0; i < count; i++) {
            // Guards the division for a single lance. f runs 0..1 and side runs -1..1.
            double f = count == 1 ? 0.5 : i / (count - 1.0);
            double side = (f - 0.5) * 2.0;
            // Fan shape: ±4.4 blocks sideways, 7.9 high in the middle dropping to 6.0 at the ends,
            // 1.3 behind in the middle growing to 2.2 at the ends.
            Vec3 at = bodyPoint(side * 4.4, 6.0 + 1.9 * (1.0 - side * side), 1.3 + 0.9 * Math.abs(side));
            if (boundsResolved) {
                // Keeps the lance under the top of the flight band plus body height.
                at = new Vec3(at.x, Math.min(at.y, maxFlyY + getBbHeight() - 0.4), at.z);
            }
            if (!level.getBlockState(BlockPos.containing(at)).getCollisionShape(level, BlockPos.containing(at)).isEmpty()) {
                // A lance inside a solid block is pulled close above the body.
                at = bodyPoint(side * 1.4, Math.min(6.4, getBbHeight() - 0.6), 0.9);
            }
            // Pre-increment: the first lance id is 1.
            int id = ++lanceIds;
            // Lances fire 3 ticks apart from tick 18: seven lances fire at 18, 21, ..., 36.
            int fireTick = 18 + i * 3;
            pendingLances.add(new PendingLance(id, at, fireTick));
            VoidGuardianFx.lanceSummon(level, this, id, at, fireTick, target.getId());
        }
        level.playSound(null, getX(), getY() + 6.0, getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2.5F, 0.55F);
        level.playSound(null, getX(), getY() + 6.0, getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 3.0F, 0.5F);
    }
}
