/*
 * Drives the powers a player has while in the awakening phase past the mortal stage: faster
 * flight, a reach scale and a toggleable golden beam. onAwakeningStarted and tick keep flight
 * speed and reach in line with the clamped level. Whenever the stage is mortal or the phase has
 * left awakening, clear turns the beam off, removes the reach scale and restores flight speed. The
 * speed from before the awakening sits in the player's persistent data under two keys, written
 * once and removed on restore, so copyFlightSnapshot must carry them to a replacement player.
 * While the beam attachment flag is set, tickLaser traces to the first block, damages living
 * entities along the ray at a fixed interval, and spawns impact effects and carving.
 */
package com.welnorex.divinity.amplification;

import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.registry.ModAttachments;
import com.welnorex.divinity.registry.ModDamageTypes;
import com.welnorex.divinity.registry.ModSounds;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class DivineAwakeningAbilities {
    /**
     * Gold dust colour for the impact particles, drawn at size 2.0.
     */
    private static final DustParticleOptions LASER_GOLD = new DustParticleOptions(new Vector3f(1.00F, 0.82F, 0.32F), 2.0F);
    /**
     * Persistent-data flag that marks a stored flight speed as present; the float under the next
     * key is only read while this flag is set.
     */
    private static final String DATA_FLIGHT_SNAPSHOT = "divinity_divine_awakening_flight_snapshot";
    private static final String DATA_ORIGINAL_FLIGHT_SPEED = "divinity_divine_awakening_original_flight_speed";

    private DivineAwakeningAbilities() {
    }

    /**
     * A mortal gets no powers here; clear also undoes anything left from an earlier awakening. The
     * snapshot is taken before the boost is applied, so the stored value is the unboosted speed.
     */
    public static void onAwakeningStarted(ServerPlayer player, int level) {
        if (AscensionState.getStage(player) == AscensionStage.MORTAL) {
            clear(player);
            return;
        }
        snapshotFlightSpeed(player);
        ensureFlightSpeed(player, level);
        AncientAwakeningAttributes.syncDivineReachScale(player, level);
    }

    /**
     * Any one of mortal stage, another phase or zero awakening ticks ends the powers at once
     * through clear. Otherwise flight and reach are set again for the clamped level, so a level
     * change applies without a separate event.
     */
    public static void tick(ServerPlayer player, AmplificationState state) {
        AscensionStage stage = AscensionState.getStage(player);
        if (stage == AscensionStage.MORTAL
                || state.phase() != AmplificationState.Phase.AWAKENING
                || state.awakeningTicks() <= 0) {
            clear(player);
            return;
        }

        int level = AncientAwakeningMath.clampLevel(state.awakeningLevel());
        ensureFlightSpeed(player, level);
        AncientAwakeningAttributes.syncDivineReachScale(player, level);
        boolean laser = player.getData(ModAttachments.DIVINE_AWAKENING_LASER_ACTIVE.get());
        if (laser) {
            tickLaser(player, stage, level);
        }
    }

    /**
     * Activation is granted only when the player may use the power, while switching off always
     * passes. Returning early on no change means the charge sound plays only on an off-to-on
     * switch, not on repeated requests.
     */
    public static void setLaserActive(ServerPlayer player, boolean active) {
        boolean valid = active && canUseDivineAwakeningPower(player);
        boolean current = player.getData(ModAttachments.DIVINE_AWAKENING_LASER_ACTIVE.get());
        if (current == valid) {
            return;
        }
        player.setData(ModAttachments.DIVINE_AWAKENING_LASER_ACTIVE.get(), valid);
        if (valid) {
            player.serverLevel().playSound(null, player.blockPosition(), ModSounds.LASER_CHARGE.get(), SoundSource.PLAYERS, 1.5F, 0.55F);
        }
    }

    /**
     * Copies nothing unless the original has a snapshot. Without the copy, the replacement would
     * have no stored speed, so restore would skip it and the next snapshot would record whatever
     * speed it then has.
     */
    public static void copyFlightSnapshot(Player original, Player replacement) {
        if (!original.getPersistentData().getBoolean(DATA_FLIGHT_SNAPSHOT)) {
            return;
        }
        replacement.getPersistentData().putBoolean(DATA_FLIGHT_SNAPSHOT, true);
        replacement.getPersistentData().putFloat(DATA_ORIGINAL_FLIGHT_SPEED, original.getPersistentData().getFloat(DATA_ORIGINAL_FLIGHT_SPEED));
    }

    /**
     * Takes any Player, not only a server one, and can run when nothing is active: each step
     * checks its own state first.
     */
    public static void clear(Player player) {
        if (player.getData(ModAttachments.DIVINE_AWAKENING_LASER_ACTIVE.get())) {
            player.setData(ModAttachments.DIVINE_AWAKENING_LASER_ACTIVE.get(), false);
        }
        AncientAwakeningAttributes.removeDivineReachScale(player);
        restoreFlightSpeed(player);
    }

    private static boolean canUseDivineAwakeningPower(ServerPlayer player) {
        return player.isAlive()
                && !player.isSpectator()
                && AscensionState.getStage(player) != AscensionStage.MORTAL
                && AncientAwakeningEvents.isAwakeningActive(player);
    }

    // Remembers the flight speed from before the awakening so it can be restored afterwards.
    private static void snapshotFlightSpeed(Player player) {
        // The flag guard keeps the first recorded value. Later calls made while flight is already
        // boosted would otherwise store the boosted speed as the original, and restore would never
        // return to normal.
        if (player.getPersistentData().getBoolean(DATA_FLIGHT_SNAPSHOT)) {
            return;
        }
        player.getPersistentData().putBoolean(DATA_FLIGHT_SNAPSHOT, true);
        player.getPersistentData().putFloat(DATA_ORIGINAL_FLIGHT_SPEED, player.getAbilities().getFlyingSpeed());
    }

    private static void ensureFlightSpeed(ServerPlayer player, int level) {
        // Snapshots first, so a player who reaches tick without onAwakeningStarted still gets a
        // base value. Example: original 0.05 at DEITY, progress 0.4, multiplier 3.5, target 0.175.
        snapshotFlightSpeed(player);
        float original = player.getPersistentData().getFloat(DATA_ORIGINAL_FLIGHT_SPEED);
        float target = original * DivineAwakeningMath.flightSpeedMultiplier(AscensionState.getStage(player), level);
        // While the energy orb is charging, flying speed is forced to zero.
        if (AmplificationStateManager.get(player).chargingAbility() == AwakeningAbility.ENERGY_ORB) {
            target = 0.0F;
        }
        // The 0.0001 tolerance avoids resending the abilities to the client on every call when the
        // speed already matches.
        if (Math.abs(player.getAbilities().getFlyingSpeed() - target) > 0.0001F) {
            player.getAbilities().setFlyingSpeed(target);
            player.onUpdateAbilities();
        }
    }

    private static void restoreFlightSpeed(Player player) {
        if (!player.getPersistentData().getBoolean(DATA_FLIGHT_SNAPSHOT)) {
            return;
        }
        float original = player.getPersistentData().getFloat(DATA_ORIGINAL_FLIGHT_SPEED);
        if (Math.abs(player.getAbilities().getFlyingSpeed() - original) > 0.0001F) {
            player.getAbilities().setFlyingSpeed(original);
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.onUpdateAbilities();
            }
        }
        // Both keys are removed, so the next awakening takes a fresh snapshot.
        player.getPersistentData().remove(DATA_ORIGINAL_FLIGHT_SPEED);
        player.getPersistentData().remove(DATA_FLIGHT_SNAPSHOT);
    }

    private static void tickLaser(ServerPlayer player, AscensionStage stage, int level) {
        ServerLevel world = player.serverLevel();
        Vec3 start = player.getEyePosition();
        Vec3 direction = player.getLookAngle().normalize();
        Vec3 theoreticalEnd = start.add(direction.scale(DivineAwakeningMath.LASER_RANGE));
        Vec3 impact = findImpact(world, player, start, theoreticalEnd);

        // Shoot sound every 6 ticks. Volume grows with the square root of the player's scale,
        // never falling below 1.55; scale 4 gives 3.1.
        if (player.tickCount % 6 == 0) {
            world.playSound(null, start.x, start.y, start.z, ModSounds.LASER_SHOOT.get(), SoundSource.PLAYERS, 1.55F * (float) Math.max(1.0, Math.sqrt(player.getScale())), 0.55F + 0.08F * stage.id());
        }
        if (player.tickCount % DivineAwakeningMath.LASER_DAMAGE_INTERVAL_TICKS == 0) {
            DamageSource source = ModDamageTypes.divineAwakening(player);
            damageBeamEntities(world, player, source, start, impact, DivineAwakeningMath.laserRadius(stage, level), DivineAwakeningMath.laserDamage(AwakeningAbilityMath.blow(player)));
        }
        // Impact effects appear only when the impact is more than 4 blocks away, since 16 is the
        // squared distance.
        if (impact.distanceToSqr(start) > 16.0) {
            spawnLaserImpact(world, impact, stage, level);
            // findImpact returns theoreticalEnd exactly when no block was hit, so this check
            // limits carving to real block impacts. Carving runs every 4 ticks, and the explosion
            // effects play only if blocks were torn.
            if (player.tickCount % DivineAwakeningMath.LASER_EXPLOSION_INTERVAL_TICKS == 0
                    && impact.distanceToSqr(theoreticalEnd) > 0.000001D) {
                int torn = AwakeningCarve.beam(player, impact, direction, DivineAwakeningMath.laserRadius(stage, level), DivineAwakeningMath.LASER_CARVE_DEPTH);
                if (torn > 0) {
                    world.playSound(null, impact.x, impact.y, impact.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 2.5F, 0.5F + world.random.nextFloat() * 0.2F);
                    world.sendParticles(ParticleTypes.EXPLOSION_EMITTER, impact.x, impact.y, impact.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                }
            }
        }
    }

    /**
     * Traces against block collision shapes, ignores fluids and goes through SableCompat.clip. A
     * miss yields the full-range end point.
     */
    public static Vec3 findImpact(Level level, Player player, Vec3 start, Vec3 theoreticalEnd) {
        BlockHitResult hit = SableCompat.clip(level, new ClipContext(start, theoreticalEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : theoreticalEnd;
    }

    private static void damageBeamEntities(ServerLevel level, Player player, DamageSource source, Vec3 start, Vec3 end, double radius, float damage) {
        Set<LivingEntity> hit = new HashSet<>();
        double length = end.distanceTo(start);
        // The beam is split into pieces of at most 24 blocks so each entity query box stays small.
        // A 600-block beam gives 25 pieces, and a zero-length beam still gives 1.
        int pieces = Math.max(1, (int) Math.ceil(length / 24.0D));
        for (int i = 0; i < pieces; i++) {
            Vec3 a = start.lerp(end, i / (double) pieces);
            Vec3 b = start.lerp(end, (i + 1) / (double) pieces);
            AABB search = new AABB(a, b).inflate(radius);
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, search, living ->
                    living != player
                            && living.isAlive()
                            && !player.isAlliedTo(living)
                            && AwakeningAbilities.canHit(player, living))) {
                // Piece boxes overlap by the inflated radius, so the set keeps an entity from
                // being damaged twice in one call.
                if (hit.contains(target)) {
                    continue;
                }
                AABB box = target.getBoundingBox().inflate(radius);
                // The precise test grows the target's box by the beam radius and checks it against
                // the whole start-to-end segment. Targets whose box already contains the eye
                // position count as well.
                if (box.contains(start) || !box.clip(start, end).isEmpty()) {
                    hit.add(target);
                    target.hurt(source, damage);
                }
            }
        }
    }

    private static void spawnLaserImpact(ServerLevel world, Vec3 impact, AscensionStage stage, int level) {
        double radius = DivineAwakeningMath.laserRadius(stage, level);
        // Radius 5.6 gives round(44.8) = 45, so 90 gold particles and 45 end-rod particles. The
        // 180 cap is reached from about radius 16.9.
        int count = Math.min(180, 45 + (int) Math.round(radius * 8.0D));
        world.sendParticles(ParticleTypes.FLASH, impact.x, impact.y, impact.z, 2, 0.0D, 0.0D, 0.0D, 0.0D);
        world.sendParticles(LASER_GOLD, impact.x, impact.y, impact.z, count, radius * 0.35D, radius * 0.35D, radius * 0.35D, 0.18D);
        world.sendParticles(ParticleTypes.END_ROD, impact.x, impact.y, impact.z, Math.max(20, count / 2), radius * 0.25D, radius * 0.25D, radius * 0.25D, 0.12D);
    }
}
