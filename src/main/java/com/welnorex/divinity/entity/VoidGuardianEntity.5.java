package com.welnorex.divinity.entity;
import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.ritual.altar.RitualEncounterEntity;
import com.welnorex.divinity.worldgen.build.StructureMob;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class VoidGuardianEntity extends Monster implements RitualEncounterEntity, StructureMob {
    // Cooldowns and timings, indexed by phase.
    private static final int[] EXILE_COOLDOWN = {260, 220, 190, 160};
    private static final int[] SEAL_COOLDOWN = {220, 190, 170, 150};
    private static final int[] NOVA_COOLDOWN = {130, 110, 95, 80};
    private static final int[] EXILE_TICKS = {32, 28, 24, 22};
    private static final float[] EXILE_RADIUS = {3.2f, 3.5f, 3.8f, 4.2f};

    /**
     * Indexes the four-entry phase tables, so it must stay within 0 to 3.
     */
    private int phase;

    // Current movement action.
    private int actionAge;
    private int actionParam;
    private float actionYaw;
    private double minFlyY;
    private double maxFlyY;
    private boolean boundsResolved;
    @Nullable
    private UUID actionTargetUuid;

    /** Lance volley timing and flight. */
    private static final int LANE_BASE = 18;
    private static final double LANCE_SPEED = 2.2;
    private static final int LANCE_RANGE = 48;

    /** The nova: an expanding ring that strikes and hurls each player once. */
    private static final float NOVA_SPEED = 1.6f;
    private static final int NOVA_CHARGE = 14;
    private static final float NOVA_RANGE = 16.0f;

    //  Transient data.

    private Vec3 actionPoint = Vec3.ZERO;

    private float waveRadius;
    private float exileRadius;
    private final Set<UUID> struck = new HashSet<>();
    private final List<PendingLance> pendingLances = new ArrayList<>();
    private final List<Lance> lances = new ArrayList<>();
    private float chargeDamage;

    private int exileCooldown = 80;
    private int sealCooldown;
    private int novaCooldown = 60;
    private int aegisReform;

    @Nullable
    private PanoptesEntity lord;
    private int station;

    /**
     * fireTick is compared against actionAge; each pending lance fires on that tick only.
     */
    private record PendingLance(int id, Vec3 at, int fireTick) {}

    /** An astral lance in flight, moving in a straight line at a fixed velocity. */
    private static final class Lance {
        private final int id;
        private final Vec3 velocity;
        /**
         * The number of steps before an unhit lance breaks.
         */
        private final int life;
        private Vec3 pos;
        private int age;

        private Lance(int id, Vec3 pos, Vec3 velocity, int life) {
            this.id = id;
            this.pos = pos;
            this.velocity = velocity;
            this.life = life;
        }
    }

    /** The lance volley: each pending lance fires on its tick, aimed with a lead on the target's
     *  movement, and flies straight until it hits a player or spends its range. */
    private void tickLanceCast(ServerLevel level) {
        ServerPlayer target = actionTarget(level);
        faceAction(target, 12.0f);
        damp(0.6);

        for (var it = pendingLances.iterator(); it.hasNext();) {
            PendingLance pl = it.next();
            if (pl.fireTick != actionAge) continue;
            it.remove();
            Vec3 aim;
            if (target != null) {
                // Lead the target by its velocity over the (capped) flight time.
                Vec3 center = target.getBoundingBox().getCenter();
                double flight = center.distanceTo(pl.at) / LANCE_SPEED;
                // The lead is capped at 12 ticks of flight, then scaled by 0.8. A target 22 blocks
                // away gives 10 ticks of flight and is led by 8 ticks of its velocity; one 40
                // blocks away (18.2 ticks) is led by 9.6.
                double lead = Math.min(flight, 12.0) * 0.8;
                aim = center.add(target.getDeltaMovement().scale(lead));
            } else {
                aim = pl.at.add(Vec3.directionFromRotation(0.0f, actionYaw).scale(30.0));
            }
            Vec3 dir = aim.subtract(pl.at);
            // An aim point on top of the muzzle has no direction, so fall back to the facing yaw.
            if (dir.lengthSqr() < 1.0e-6) dir = Vec3.directionFromRotation(0.0f, actionYaw);
            else dir = dir.normalize();

            Vec3 velocity = dir.scale(LANCE_SPEED);
            // Clip against blocks to find how far the lance flies, up to its full range.
            Vec3 far = pl.at.add(dir.scale((double) LANCE_RANGE));
            BlockHitResult hit = SableCompat.clip(level,
                    new ClipContext(pl.at, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            double travel = hit.getType() == HitResult.Type.MISS
                    ? (double) LANCE_RANGE
                    : hit.getLocation().distanceTo(pl.at);
            // Life is the number of steps needed to cover the travel distance. A wall 10 blocks
            // off gives ceil(4.55) = 5 ticks; a clear shot over 48 blocks gives 22. The minimum of
            // 1 covers a block right at the muzzle.
            int life = Mth.clamp(Mth.ceil(travel / LANCE_SPEED), 1, 30);

            lances.add(new Lance(pl.id, pl.at, velocity, life));
            VoidGuardianFx.lanceFire(level, pl.id, pl.at, velocity, life);
            level.playSound(null, pl.at.x, pl.at.y, pl.at.z, SoundEvents.TRIDENT_THROW.value(),
                    SoundSource.HOSTILE, 2.0f, 0.5f);
            level.playSound(null, pl.at.x, pl.at.y, pl.at.z, SoundEvents.ILLUSIONER_CAST_SPELL,
                    SoundSource.HOSTILE, 1.4f, 0.6f);
        }

        // The volley ends ten ticks after LANE_BASE + (actionParam - 1) * 3; for example, with
        // actionParam 4 it ends at tick 18 + 9 + 10 = 37.
        if (actionAge >= LANE_BASE + (actionParam - 1) * 3 + 10) endAction();
    }

    /** Moves the lances; each one strikes the first player its path passes through. */
    private void tickLances(ServerLevel level) {
        for (var it = lances.iterator(); it.hasNext();) {
            Lance lance = it.next();
            Vec3 next = lance.pos.add(lance.velocity);
            // The sweep box must cover the whole step segment plus the 0.35 hit margin, or fast
            // lances would miss players between ticks.
            AABB sweep = new AABB(lance.pos, next).inflate(1.0);
            boolean done = false;
            List<ServerPlayer> close = level.getEntitiesOfClass(ServerPlayer.class, sweep, this::canAffect);
            for (ServerPlayer p : close) {
                Optional<Vec3> hit = p.getBoundingBox().inflate(0.35).clip(lance.pos, next);
                if (hit.isEmpty()) continue;
                // Darkness is applied only if the damage landed; the hurl below happens
                // regardless.
                if (p.hurt(blow(), 2000.0f)) {
                    p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 40, 0, false, true, true));
                }
                hurlFromRelic(p, 1.3, 0.45, lance.pos);
                Vec3 at = hit.get();
                VoidGuardianFx.lanceImpact(level, lance.id, at, lance.velocity.normalize(), true);
                level.playSound(null, at.x, at.y, at.z, SoundEvents.TRIDENT_HIT, SoundSource.HOSTILE, 2.0f, 0.5f);
                level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_CLUSTER_BREAK,
                        SoundSource.HOSTILE, 2.0f, 0.6f);
                done = true;
                // The first match in query order ends the lance. Players are not sorted by
                // distance along the path.
                break;
            }
            // The lance advances even on a hit; the impact effect uses the clip point instead.
            lance.pos = next;
            lance.age++;
            if (done || lance.age >= lance.life) {
                if (!done) {
                    // Spent its range without hitting anyone: show it breaking.
                    VoidGuardianFx.lanceImpact(level, lance.id, lance.pos, lance.velocity.normalize(), false);
                    level.playSound(null, lance.pos.x, lance.pos.y, lance.pos.z, SoundEvents.AMETHYST_CLUSTER_BREAK,
                            SoundSource.HOSTILE, 1.6f, 0.5f);
                }
                it.remove();
            }
        }
    }

    private void startExile(ServerLevel level, ServerPlayer target) {
        int duration = EXILE_TICKS[phase];
        startAction(3, duration);
        exileCooldown = EXILE_COOLDOWN[phase];
        actionTargetUuid = target.getUUID();
        // The mark stays where the target stood when the exile began.
        actionPoint = target.position();
        exileRadius = EXILE_RADIUS[phase];
        faceYaw(yawToward(this, target.position()));
        VoidGuardianFx.exileMark(level, this, actionPoint, exileRadius, duration);
        level.playSound(null, actionPoint.x, actionPoint.y, actionPoint.z, SoundEvents.RESPAWN_ANCHOR_CHARGE,
                SoundSource.HOSTILE, 2.5f, 0.5f);
        level.playSound(null, this.getX(), this.getY() + 5.0, this.getZ(), SoundEvents.EVOKER_PREPARE_SUMMON,
                SoundSource.HOSTILE, 2.0f, 0.5f);
    }

    private void tickExile(ServerLevel level) {
        faceYaw(Mth.approachDegrees(actionYaw, yawToward(this, actionPoint), 10.0f));
        damp(0.6);
        // Resolves exactly once, on the tick actionAge equals actionParam. The action lingers 14
        // ticks after that.
        if (actionAge == actionParam) {
            // Everyone who has not left the circle goes. A circle abandoned entirely comes up empty.
            List<ServerPlayer> caught = new ArrayList<>();
            for (ServerPlayer p : level.players()) {
                if (!canAffect(p)) continue;
                double dx = p.getX() - actionPoint.x;
                double dz = p.getZ() - actionPoint.z;
                double dy = p.getY() - actionPoint.y;
                // The catch area is a cylinder: the horizontal radius around the mark, from 2.5
                // below to 5 above it. The phase-0 radius of 3.2 compares against 10.24.
                if (dx * dx + dz * dz <= exileRadius * exileRadius && dy >= -2.5 && dy <= 5.0) {
                    caught.add(p);
                }
            }
            if (caught.isEmpty()) {
                VoidGuardianFx.exileFizzle(level, actionPoint, exileRadius);
                level.playSound(null, actionPoint.x, actionPoint.y, actionPoint.z,
                        SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.HOSTILE, 2.0f, 0.6f);
            }
            for (ServerPlayer p : caught) {
                banish(level, p);
            }
        }
        if (actionAge >= actionParam + 14) endAction();
    }

    /** Strikes a caught player and teleports them away; with no destination they are hurled instead. */
    private void banish(ServerLevel level, ServerPlayer player) {
        // The destination and the start point are both taken before damage or movement change the
        // player.
        Vec3 to = exileDestination(level, player);
        Vec3 from = player.position();
        player.hurt(blow(), 1500.0f);
        if (to == null) {
            hurlFromRelic(player, 3.0, 0.9, null);
        } else {
            player.teleportTo(level, to.x, to.y, to.z, player.getYRot(), player.getXRot());
            // Zero the velocity and mark it for sync so the client does not carry momentum through
            // the teleport. Resetting fall distance keeps the jump from counting as a fall.
            player.setDeltaMovement(Vec3.ZERO);
            player.hurtMarked = true;
            player.resetFallDistance();
        }
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 70, 0, false, true, true));
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1, false, true, true));
        // A hurled player has no destination, so effects land where the player was when the hurl
        // started.
        Vec3 landing = to == null ? player.position() : to;
        VoidGuardianFx.exileBanish(level, from, landing);
        level.playSound(null, from.x, from.y, from.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 2.5f, 0.4f);
        level.playSound(null, from.x, from.y, from.z, SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, SoundSource.HOSTILE,
                2.0f, 0.5f);
        level.playSound(null, landing.x, landing.y, landing.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE,
                2.0f, 0.6f);
    }

    /** Exile target when serving a Panoptes: a spot 40-75 blocks out from its home, preferring
     *  the player's side and, for fliers, open air at their current height. */
    @Nullable
    private Vec3 exileDestinationServant(ServerLevel level, ServerPlayer player) {
        PanoptesEntity boss = lord;
        if (boss == null) return null;
        Vec3 home = boss.home();
        double floor = boss.floorY();
        // The band runs from 54 blocks below the floor to 93 above it. The player's height is
        // clamped into it.
        double bottom = floor - 56.0 + 2.0;
        double top = floor + 96.0 - 3.0;
        double height = Mth.clamp(player.getY(), bottom, top);
        Vec3 heart = guardedPoint();
        // The side is measured from the guarded point, while the ring is centred on the Panoptes
        // home.
        Vec3 side = new Vec3(player.getX() - heart.x, 0.0, player.getZ() - heart.z);
        // A player standing on the centre has no side, so the guardian's facing is used instead.
        side = side.lengthSqr() < 0.0001 ? Vec3.directionFromRotation(0.0f, getYRot()) : side.normalize();
        boolean flier = player.getAbilities().flying || player.getAbilities().mayfly || player.isFallFlying();
        Vec3 best = null;
        double bestScore = -Double.MAX_VALUE;
        for (int i = 0; i < 24; i++) {
            double angle = 2.0 * Math.PI * i / 24.0;
            Vec3 dir = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            // Outermost usable spot along this direction.
            for (double r = 75.0; r >= 40.0; r -= 4.0) {
                double x = home.x + dir.x * r;
                double z = home.z + dir.z * r;
                Vec3 spot = null;
                boolean ground = false;
                if (flier) {
                    // Fliers first try open air at their own height. Otherwise they fall back to
                    // ground within 12 blocks above it.
                    spot = openAir(level, x, height, z);
                }
                if (spot == null) {
                    spot = groundIn(level, x, z, Math.min(top, height + 12.0), bottom);
                    ground = spot != null;
                }
                if (spot == null) continue;
                // dir.dot(side) is between -1 and 1, so facing the player's side is worth up to 10
                // blocks of radius. Non-fliers get a small bonus for standing on ground.
                double score = r + 5.0 * dir.dot(side) + (ground && !flier ? 2.0 : 0.0);
                if (score > bestScore) {
                    bestScore = score;
                    best = spot;
                }
                break;
            }
        }
        return best;
    }

    @Nullable
    private Vec3 openAir(ServerLevel level, double x, double y, double z) {
        // Unloaded positions are rejected rather than loaded.
        if (!level.isLoaded(BlockPos.containing(x, y, z))) return null;
        AABB body = new AABB(x - 0.4, y, z - 0.4, x + 0.4, y + 1.9, z + 0.4);
        return level.noCollision(body) ? new Vec3(x, y, z) : null;
    }

    /** Highest spot between {@code top} and {@code bottom} with a sturdy floor and room for a player. */
    @Nullable
    private Vec3 groundIn(ServerLevel level, double x, double z, double top, double bottom) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // y is the feet level; the block below must have a sturdy top face and the 0.8×1.9 body
        // box must be free.
        for (int y = Mth.floor(top); y >= Mth.floor(bottom); y--) {
            pos.set(Mth.floor(x), y - 1, Mth.floor(z));
            // One unloaded column fails the whole search rather than being skipped.
            if (!level.isLoaded(pos)) return null;
            if (level.getBlockState(pos).isFaceSturdy(level, pos, Direction.UP)) {
                AABB body = new AABB(x - 0.4, y, z - 0.4, x + 0.4, y + 1.9, z + 0.4);
                if (level.noCollision(body)) {
                    return new Vec3(x, y, z);
                }
            }
        }
        return null;
    }

    /** Where a banished player lands: a standing spot inside the domain, 9-22.5 blocks from the
     *  guarded point, with a clear line to the post or the sanctum heart. */
    @Nullable
    private Vec3 exileDestination(ServerLevel level, ServerPlayer player) {
        if (servesPanoptes()) {
            return exileDestinationServant(level, player);
        }
        Vec3 center = guardedPoint();
        Vec3 side = new Vec3(player.getX() - center.x, 0.0, player.getZ() - center.z);
        side = side.lengthSqr() < 0.0001 ? Vec3.directionFromRotation(0.0f, getYRot()) : side.normalize();
        Vec3 best = null;
        double bestScore = -Double.MAX_VALUE;
        for (int i = 0; i < 24; i++) {
            double angle = 2.0 * Math.PI * i / 24.0;
            Vec3 dir = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            // Radii step from 22.5 down to 9.0 inclusive (ten candidates). The outermost spot that
            // is in the domain and has a line of sight wins for this direction.
            for (double r = 22.5; r >= 9.0; r -= 1.5) {
                Vec3 spot = standingSpot(level, center.x + dir.x * r, center.z + dir.z * r);
                if (spot == null || !inDomain(spot)) continue;
                Vec3 eyes = spot.add(0.0, 1.6, 0.0);
                // Eye height is 1.6 above the feet. A clear line to either the post or the sanctum
                // heart is enough.
                if (!clearPath(level, eyes, postEyes()) && !clearPath(level, eyes, sanctumHeart())) continue;
                double score = r + 5.0 * dir.dot(side);
                if (score > bestScore) {
                    bestScore = score;
                    best = spot;
                }
                break;
            }
        }
        return best;
    }

    /** Highest standable spot within the fly band (with two blocks of slack each way). */
    @Nullable
    private Vec3 standingSpot(ServerLevel level, double x, double z) {
        // Before the fly band is resolved there is no valid range, so no spot.
        if (!boundsResolved) return null;
        int top = Mth.floor(maxFlyY + 2.0);
        int bottom = Mth.floor(minFlyY - 2.0);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = top; y >= bottom; y--) {
            pos.set(Mth.floor(x), y - 1, Mth.floor(z));
            if (!level.isLoaded(pos)) return null;
            BlockState below = level.getBlockState(pos);
            if (below.isFaceSturdy(level, pos, Direction.UP)) {
                AABB body = new AABB(x - 0.4, y, z - 0.4, x + 0.4, y + 1.9, z + 0.4);
                if (level.noCollision(body)) {
                    return new Vec3(x, y, z);
                }
            }
        }
        return null;
    }

    private void startSeal(ServerLevel level, ServerPlayer intruder) {
        startAction(4, 0);
        sealCooldown = SEAL_COOLDOWN[phase];
        actionTargetUuid = intruder.getUUID();
        Vec3 center = guardedPoint();
        Vec3 spot;
        if (servesPanoptes()) {
            Vec3 to = intruder.getBoundingBox().getCenter().subtract(center);
            Vec3 dir = to.lengthSqr() < 0.0001 ? stationDirection(station) : to.normalize();
            // A servant steps 8 blocks from the centre toward the intruder's body, in 3D, and 4.4
            // lower.
            spot = center.add(dir.scale(8.0)).subtract(0.0, 4.4, 0.0);
        } else {
            Vec3 flat = new Vec3(intruder.getX() - center.x, 0.0, intruder.getZ() - center.z);
            Vec3 dir = flat.lengthSqr() < 0.0001 ? Vec3.directionFromRotation(0.0f, getYRot()) : flat.normalize();
            double reach = hasRelic() ? 5.8 : 2.5;
            // Otherwise it steps along the horizontal direction, 5.8 out with a relic or 2.5
            // without, 3 blocks below the intruder's feet.
            spot = new Vec3(center.x + dir.x * reach, intruder.getY() - 3.0, center.z + dir.z * reach);
        }
        // Step between the guarded point and the intruder before sealing.
        if (position().distanceTo(spot) > 2.0) {
            blinkTo(level, spot, true);
        }
        faceYaw(yawToward(this, intruder.position()));
        VoidGuardianFx.seal(level, this, center, sealRadius(), 50);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE,
                3.0f, 0.45f);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.END_PORTAL_FRAME_FILL, SoundSource.HOSTILE,
                3.0f, 0.5f);
        level.playSound(null, getX(), getY() + 5.0, getZ(), SoundEvents.ENDER_DRAGON_FLAP, SoundSource.HOSTILE,
                2.5f, 0.55f);
    }

    /** The seal: for 50 ticks everyone inside the radius is hurled out; every 10 ticks they are also struck. */
    private void tickSeal(ServerLevel level) {
        faceAction(actionTarget(level), 8.0f);
        damp(0.5);
        Vec3 center = guardedPoint();
        float radius = sealRadius();
        // There is a 10-tick windup. The seal is active for ages 10 through 59 and strikes at t =
        // 0, 10, 20, 30 and 40, five strikes in all. Players are hurled on every active tick.
        int t = actionAge - 10;
        if (t >= 0 && t < 50) {
            boolean pulse = t % 10 == 0;
            for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class,
                    new AABB(center, center).inflate(radius), this::canAffect)) {
                Vec3 body = p.getBoundingBox().getCenter();
                // The box query is only a bound; the real test is a sphere around the centre.
                if (body.distanceToSqr(center) > radius * radius) continue;
                hurlFromRelic(p, 1.15, 0.28, null);
                if (pulse && p.hurt(blow(), 500.0f)) {
                    VoidGuardianCombatEvents.applyVoidWither(p);
                }
            }
            if (pulse) {
                level.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_AMBIENT, SoundSource.HOSTILE,
                        3.0f, 0.5f);
            }
        }
        // The action runs 12 ticks past the end of the active window.
        if (actionAge >= 72) endAction();
    }

    private float sealRadius() {
        return servesPanoptes() ? 13.0f : 8.5f;
    }

    private void startNova(ServerLevel level, ServerPlayer target) {
        startAction(5, 0);
        // The aegis drops as the nova begins charging.
        dropAegis(level);
        novaCooldown = NOVA_COOLDOWN[phase];
        actionTargetUuid = target.getUUID();
        faceYaw(yawToward(this, target.position()));
        VoidGuardianFx.novaCharge(level, this, NOVA_CHARGE);
        level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.HOSTILE,
                2.5f, 0.6f);
        level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE,
                2.0f, 0.8f);
    }

    private void tickNova(ServerLevel level) {
        faceAction(actionTarget(level), 6.0f);
        damp(0.5);
        if (actionAge == NOVA_CHARGE) {
            actionPoint = chestCenter();
            waveRadius = 0.0f;
            // The aegis starts reforming when the wave fires; startNova's dropAegis zeroed this.
            aegisReform = 16;
            VoidGuardianFx.nova(level, actionPoint, NOVA_RANGE, NOVA_SPEED);
            level.playSound(null, actionPoint.x, actionPoint.y, actionPoint.z, SoundEvents.WARDEN_SONIC_BOOM,
                    SoundSource.HOSTILE, 3.0f, 0.7f);
            level.playSound(null, actionPoint.x, actionPoint.y, actionPoint.z, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 2.5f, 0.6f);
        }
        if (actionAge > NOVA_CHARGE && waveRadius < NOVA_RANGE) {
            // At 1.6 per tick the ring reaches 16 in about ten ticks, well before the action ends
            // at age 32.
            waveRadius = Math.min(NOVA_RANGE, waveRadius + NOVA_SPEED);
            for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class,
                    new AABB(actionPoint, actionPoint).inflate(waveRadius + 1.0), this::canAffect)) {
                // Each player is struck at most once per wave.
                if (p.getBoundingBox().getCenter().distanceTo(actionPoint) <= waveRadius + 0.8
                        && struck.add(p.getUUID())) {
                    p.hurt(blow(), 1500.0f);
                    hurlFromRelic(p, 2.2, 0.6, actionPoint);
                }
            }
        }
        if (actionAge >= 32) endAction();
    }

    private void dropAegis(ServerLevel level) {
        // The reform timer is cleared even when the aegis is already down. chargeDamage resets
        // only on an actual drop.
        aegisReform = 0;
        if (getCombatState() == 2) return;
        setCombatState(2);
        chargeDamage = 0.0f;
        VoidGuardianFx.aegisDrop(level, this, chestCenter());
        level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE,
                2.5f, 0.5f);
        level.playSound(null, getX(), getY() + 4.0, getZ(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE,
                1.8f, 1.2f);
    }

}
