/*
 * A boss monster guards a gateway position: each server tick it locates or keeps an anchor block,
 * regenerates, and then either idles near that anchor or fights the eligible player nearest to it.
 * An anchor is either set from outside, which makes it fixed, or found by scanning nearby for Eden
 * portal or lodestone blocks, and a scanned anchor is dropped when its block disappears. Combat
 * uses a rejection wave around the anchor, a forward cleave and a charged lance, each gated by its
 * own tick cooldown that is shorter at half health or below. Damage to the keeper is refused
 * unless it is currently fighting and the source passes DivineCombatRules. The anchor, its fixed
 * flag, the cooldowns and any lance charge are saved to NBT and restored on load.
 */
package com.welnorex.divinity.entity;

import com.welnorex.divinity.ascension.DivineCombatRules;
import com.welnorex.divinity.block.EdenPortalBlock;
import com.welnorex.divinity.registry.ModBlocks;
import com.welnorex.divinity.registry.ModDamageTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Has no AI goals, so every decision is made by hand in customServerAiStep and the helpers it
 * calls.
 */
public final class GatewayKeeperEntity extends Monster {
    /** Legendary, boss-class tuning. */
    public static final double MAX_HEALTH = 20_000_000.0D;
    public static final double VISUAL_SCALE = 11.111111D;
    public static final float CLEAVE_DAMAGE = 75_000.0F;
    public static final float REJECTION_DAMAGE = 35_000.0F;
    public static final float LANCE_DAMAGE = 60_000.0F;
    /**
     * Applied as one heal every 20 ticks, so recovering from near zero to the 20,000,000 cap takes
     * about 334 heals, roughly 334 seconds at 20 ticks per second.
     */
    public static final float REGENERATION_PER_SECOND = 60_000.0F;

    /**
     * NBT keys written in addAdditionalSaveData and read back in readAdditionalSaveData.
     */
    private static final String TAG_ANCHOR_INITIALIZED = "DivinityGatewayAnchorInitialized";
    private static final String TAG_ANCHOR_X = "DivinityGatewayAnchorX";
    private static final String TAG_ANCHOR_Y = "DivinityGatewayAnchorY";
    private static final String TAG_ANCHOR_Z = "DivinityGatewayAnchorZ";
    private static final String TAG_ANCHOR_AUTHORED = "DivinityGatewayAnchorAuthored";
    private static final String TAG_MELEE_COOLDOWN = "DivinityGatewayMeleeCooldown";
    private static final String TAG_WAVE_COOLDOWN = "DivinityGatewayWaveCooldown";
    private static final String TAG_LANCE_COOLDOWN = "DivinityGatewayLanceCooldown";
    private static final String TAG_LANCE_CHARGE = "DivinityGatewayLanceCharge";

    /**
     * The scan covers offsets of -16 to 16 on X and Z and -10 to 10 on Y around the keeper, a box
     * of 33 by 21 by 33 blocks, and repeats at most once per 100 ticks while no anchor is held.
     */
    private static final int GATEWAY_SEARCH_HORIZONTAL = 16;
    private static final int GATEWAY_SEARCH_VERTICAL = 10;
    private static final int GATEWAY_RESCAN_INTERVAL = 100;

    /**
     * Measured from the anchor's block center, not from the keeper, and compared squared in
     * isValidGatewayThreat.
     */
    private static final double AGGRO_RADIUS = 25.0D;
    private static final double PORTAL_STANDOFF = 2.5D;
    private static final double REJECTION_RADIUS = 13.0D;
    private static final double CLEAVE_RADIUS = 11.0D;
    /**
     * Minimum dot product between the facing and the direction to a player; 0.1 lets in targets up
     * to about 84 degrees either side of straight ahead.
     */
    private static final double CLEAVE_MIN_DOT = 0.1D;
    /**
     * The lance's minimum and maximum range are measured from the keeper's hitbox surface, while
     * the maximum length is measured from above its eyes to the target's center.
     */
    private static final double LANCE_MIN_RANGE = 18.0D;
    private static final double LANCE_MAX_RANGE = 64.0D;
    private static final double LANCE_MAX_LENGTH = 72.0D;
    private static final int TARGET_SCAN_INTERVAL = 5;
    private static final int BASE_MELEE_COOLDOWN = 14;
    private static final int ENRAGED_MELEE_COOLDOWN = 9;
    private static final int BASE_WAVE_COOLDOWN = 70;
    private static final int ENRAGED_WAVE_COOLDOWN = 50;
    private static final int BASE_LANCE_COOLDOWN = 50;
    private static final int ENRAGED_LANCE_COOLDOWN = 34;
    private static final int LANCE_CHARGE_TICKS = 14;
    private static final double BASE_GUARD_ACCELERATION = 0.38D;
    private static final double ENRAGED_GUARD_ACCELERATION = 0.50D;
    private static final double BASE_MAX_HORIZONTAL_SPEED = 0.95D;
    private static final double ENRAGED_MAX_HORIZONTAL_SPEED = 1.20D;

    /**
     * Meaningful only while gatewayLocated is true; otherwise it keeps whatever value it last
     * held.
     */
    private BlockPos gatewayAnchor = BlockPos.ZERO;
    private boolean gatewayLocated;
    /**
     * True only for anchors given through setGatewayAnchor or loaded as such; refreshGatewayAnchor
     * then never rechecks the block.
     */
    private boolean gatewayAnchorAuthoritative;
    private int gatewayScanCooldown;
    private int meleeCooldown;
    /**
     * The starting values of 30 delay the first wave and lance by 30 ticks after spawning, unless
     * save data overwrites them.
     */
    private int waveCooldown = 30;
    private int lanceCooldown = 30;
    private int lanceChargeTicks;
    /**
     * Recomputed each AI tick; hurt accepts damage only while this is true.
     */
    private boolean combatEngaged;

    public GatewayKeeperEntity(EntityType<? extends Monster> entityType, Level level) {
        super(entityType, level);
        // noCulling makes the client draw the entity even when its origin lies outside the view.
        this.noCulling = true;
        this.xpReward = 0;
    }

    /**
     * ATTACK_DAMAGE mirrors CLEAVE_DAMAGE, but the cleave passes the constant to hurt directly
     * rather than reading this attribute.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HEALTH)
                .add(Attributes.ATTACK_DAMAGE, CLEAVE_DAMAGE)
                .add(Attributes.ARMOR, 250.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 200.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.42D)
                .add(Attributes.FOLLOW_RANGE, AGGRO_RADIUS)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.ATTACK_KNOCKBACK, 6.0D);
    }

    @Override
    protected void registerGoals() {
        // Targeting and movement are driven entirely by customServerAiStep.
    }

    @Override
    protected void customServerAiStep() {
        // Runs only on the server and only while alive; the rest needs a ServerLevel for scans,
        // particles and sounds.
        if (!(this.level() instanceof ServerLevel serverLevel) || !this.isAlive()) {
            return;
        }

        // The anchor is refreshed first so that every check below sees this tick's gatewayLocated,
        // while cooldowns and regeneration keep ticking even when no gateway is known.
        refreshGatewayAnchor(serverLevel);
        tickCooldowns();
        tickRegeneration();

        // Without an anchor the keeper drops its target, disengages (so hurt refuses all damage)
        // and cancels any lance charge in progress.
        if (!gatewayLocated) {
            this.setTarget(null);
            combatEngaged = false;
            lanceChargeTicks = 0;
            brakeHorizontal();
            tickProtectionVisual(serverLevel);
            return;
        }

        // An existing target is revalidated every tick, so a player who leaves the 25-block anchor
        // radius, dies or switches to creative or spectator is dropped at once.
        Player activeTarget = this.getTarget() instanceof Player player ? player : null;
        if (!isValidGatewayThreat(activeTarget)) {
            this.setTarget(null);
            activeTarget = null;
        }
        // A new target is searched for only every 5 ticks, so after losing one the keeper may idle
        // for up to 4 ticks.
        if (activeTarget == null && tickCount % TARGET_SCAN_INTERVAL == 0) {
            activeTarget = findNearestGatewayThreat(serverLevel);
            if (activeTarget != null) {
                this.setTarget(activeTarget);
            }
        }

        combatEngaged = activeTarget != null;
        if (activeTarget == null) {
            lanceChargeTicks = 0;
            tickProtectionVisual(serverLevel);
            stayNearGateway();
            return;
        }

        this.getLookControl().setLookAt(activeTarget, 55.0F, 55.0F);
        double gatewayDistance = distanceToAnchor(activeTarget.position());
        double boxDistance = distanceFromHitbox(activeTarget);

        // The wave is checked before the lance and cleave branches, so it can fire in the same
        // tick as a lance release or a cleave.
        if (gatewayDistance <= REJECTION_RADIUS && waveCooldown <= 0) {
            performRejectionWave(serverLevel);
            // Enraged means health at or below half the maximum, 10,000,000 at default attributes.
            waveCooldown = isEnraged() ? ENRAGED_WAVE_COOLDOWN : BASE_WAVE_COOLDOWN;
        }

        // While charging, the keeper holds still and skips the cleave; the shot fires on the tick
        // the counter reaches zero, at whoever is the target then.
        if (lanceChargeTicks > 0) {
            brakeHorizontal();
            lanceChargeTicks--;
            if (lanceChargeTicks == 0) {
                fireGatewayLance(serverLevel, activeTarget);
                // The cooldown starts only after the shot, so at base the lance cycle lasts at
                // least 14 charge ticks plus 50 cooldown ticks.
                lanceCooldown = isEnraged() ? ENRAGED_LANCE_COOLDOWN : BASE_LANCE_COOLDOWN;
            }
            return;
        }

        // A ready cleave takes priority over moving, and returning here skips the lance check for
        // this tick.
        if (isInCleaveReach(activeTarget) && meleeCooldown <= 0) {
            performGateCleave(serverLevel, activeTarget);
            meleeCooldown = isEnraged() ? ENRAGED_MELEE_COOLDOWN : BASE_MELEE_COOLDOWN;
            return;
        }

        // The keeper keeps chasing until a lance starts; from the next tick the charge branch
        // brakes it in place.
        steerToward(activeTarget.getBoundingBox().getCenter(), 1.0D);
        // Boxdistance between 18 and 64 blocks with clear sight starts a charge; a closer target
        // is left to the cleave.
        if (lanceCooldown <= 0
                && boxDistance >= LANCE_MIN_RANGE
                && boxDistance <= LANCE_MAX_RANGE
                && this.getSensing().hasLineOfSight(activeTarget)) {
            beginGatewayLance(serverLevel);
        }
    }

    /**
     * Makes the given position the fixed anchor: refreshGatewayAnchor stops scanning or validating
     * it, and it is saved with the fixed flag set.
     */
    public void setGatewayAnchor(BlockPos pos) {
        gatewayAnchor = pos.immutable();
        gatewayLocated = true;
        gatewayAnchorAuthoritative = true;
        gatewayScanCooldown = 0;
    }

    /**
     * A scanned anchor is kept only while a marker block stays at that exact position; otherwise
     * the anchor is cleared and, once the rescan cooldown runs out, the nearest marker in range is
     * searched for.
     */
    private void refreshGatewayAnchor(ServerLevel level) {
        if (gatewayLocated && gatewayAnchorAuthoritative) {
            return;
        }
        if (gatewayLocated && isGatewayMarker(level, gatewayAnchor)) {
            return;
        }
        gatewayLocated = false;
        gatewayAnchorAuthoritative = false;
        // Since the cooldown starts at zero, the first call scans at once; after a lost anchor,
        // later scans happen at most once per 100 ticks.
        if (gatewayScanCooldown > 0) {
            gatewayScanCooldown--;
            return;
        }
        gatewayScanCooldown = GATEWAY_RESCAN_INTERVAL;

        BlockPos origin = this.blockPosition();
        BlockPos found = null;
        double bestDistance = Double.MAX_VALUE;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Offsets whose squared distance is not smaller than the best so far are skipped, so only
        // closer blocks are read; on equal distances the first one found in loop order wins.
        for (int dy = -GATEWAY_SEARCH_VERTICAL; dy <= GATEWAY_SEARCH_VERTICAL; dy++) {
            for (int dx = -GATEWAY_SEARCH_HORIZONTAL; dx <= GATEWAY_SEARCH_HORIZONTAL; dx++) {
                for (int dz = -GATEWAY_SEARCH_HORIZONTAL; dz <= GATEWAY_SEARCH_HORIZONTAL; dz++) {
                    double distance = dx * (double) dx + dy * (double) dy + dz * (double) dz;
                    if (distance >= bestDistance) {
                        continue;
                    }
                    cursor.set(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
                    if (isGatewayMarker(level, cursor)) {
                        found = cursor.immutable();
                        bestDistance = distance;
                    }
                }
            }
        }

        // Nothing found leaves the keeper unanchored until the next scan.
        if (found == null) {
            return;
        }
        // The found block is turned into the center of a complete 3x3 gateway when one touches it;
        // otherwise the block itself becomes the anchor.
        found = resolveGatewayCenter(level, found);
        gatewayAnchor = found;
        gatewayLocated = true;
        gatewayAnchorAuthoritative = false;
        level.playSound(null, this.blockPosition(), SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.HOSTILE, 2.0F, 0.55F);
    }

    private static boolean isGatewayMarker(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.is(ModBlocks.EDEN_PORTAL.get()) || state.is(Blocks.LODESTONE);
    }

    /**
     * Tries each of the nine centers around the found block on the same Y, in order of ox and then
     * oz; for a found corner tile, the offset one step in toward the middle is the center that
     * passes. The first complete 3x3 wins, and its lodestones are replaced with Eden portal blocks
     * using UPDATE_ALL.
     */
    private static BlockPos resolveGatewayCenter(ServerLevel level, BlockPos found) {
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                BlockPos center = found.offset(ox, 0, oz);
                if (!isCompleteGateway3x3(level, center)) {
                    continue;
                }
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos tile = center.offset(dx, 0, dz);
                        if (level.getBlockState(tile).is(Blocks.LODESTONE)) {
                            level.setBlock(tile, ModBlocks.EDEN_PORTAL.get().defaultBlockState(), Block.UPDATE_ALL);
                        }
                    }
                }
                return center.immutable();
            }
        }
        return found.immutable();
    }

    /**
     * All nine tiles must be markers on the center's Y level; any mix of Eden portal and lodestone
     * counts.
     */
    private static boolean isCompleteGateway3x3(ServerLevel level, BlockPos center) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (!isGatewayMarker(level, center.offset(dx, 0, dz))) {
                    return false;
                }
            }
        }
        return true;
    }

    private void tickCooldowns() {
        if (meleeCooldown > 0) meleeCooldown--;
        if (waveCooldown > 0) waveCooldown--;
        if (lanceCooldown > 0) lanceCooldown--;
    }

    /**
     * Heals once every 20 ticks, and not at all while at full health.
     */
    private void tickRegeneration() {
        if (tickCount % 20 != 0 || this.getHealth() >= this.getMaxHealth()) {
            return;
        }
        heal(REGENERATION_PER_SECOND);
    }

    private boolean isEnraged() {
        return this.getHealth() <= this.getMaxHealth() * 0.5F;
    }

    /**
     * Eligible players are alive, not spectators, not in creative mode and within 25 blocks of the
     * anchor center in full 3D distance; with no anchor, no player qualifies.
     */
    private boolean isValidGatewayThreat(@Nullable Player player) {
        return gatewayLocated
                && player != null
                && player.isAlive()
                && !player.isSpectator()
                && !player.isCreative()
                && distanceToAnchorSqr(player.position()) <= AGGRO_RADIUS * AGGRO_RADIUS;
    }

    /**
     * Picks the eligible player closest to the anchor rather than to the keeper; on a tie, the
     * earlier player in the level's list is kept.
     */
    @Nullable
    private Player findNearestGatewayThreat(ServerLevel level) {
        Player nearest = null;
        double bestDistance = Double.MAX_VALUE;
        for (ServerPlayer candidate : level.players()) {
            if (!isValidGatewayThreat(candidate)) {
                continue;
            }
            double distance = distanceToAnchorSqr(candidate.position());
            if (distance < bestDistance) {
                bestDistance = distance;
                nearest = candidate;
            }
        }
        return nearest;
    }

    /**
     * Inside 2.5 blocks of the anchor center horizontally the keeper brakes; farther out it steers
     * back at 72% of its usual acceleration.
     */
    private void stayNearGateway() {
        Vec3 anchor = anchorCenter();
        Vec3 toAnchor = new Vec3(anchor.x - this.getX(), 0.0D, anchor.z - this.getZ());
        if (toAnchor.lengthSqr() <= PORTAL_STANDOFF * PORTAL_STANDOFF) {
            brakeHorizontal();
        } else {
            steerToward(anchor, 0.72D);
        }
    }

    /**
     * Steers by setting horizontal velocity directly instead of using the navigator.
     */
    private void steerToward(Vec3 target, double movementScale) {
        // Stops any navigator path so that only the velocity set below moves the keeper.
        this.getNavigation().stop();
        Vec3 direction = target.subtract(this.position());
        Vec3 horizontal = new Vec3(direction.x, 0.0D, direction.z);
        // A target almost directly above or below gives no usable horizontal direction, so the
        // keeper brakes instead.
        if (horizontal.lengthSqr() <= 1.0E-5D) {
            brakeHorizontal();
            return;
        }

        double acceleration = (isEnraged() ? ENRAGED_GUARD_ACCELERATION : BASE_GUARD_ACCELERATION) * movementScale;
        double maxSpeed = isEnraged() ? ENRAGED_MAX_HORIZONTAL_SPEED : BASE_MAX_HORIZONTAL_SPEED;
        Vec3 thrust = horizontal.normalize().scale(acceleration);
        Vec3 current = this.getDeltaMovement();
        // Keeping 55% of the old velocity and adding thrust settles at thrust divided by 0.45:
        // 0.38 / 0.45 is about 0.84 when chasing at base, 0.50 / 0.45 is about 1.11 when enraged,
        // and 0.2736 / 0.45 is about 0.61 when returning, all below the speed caps.
        Vec3 horizontalVelocity = new Vec3(current.x, 0.0D, current.z).scale(0.55D).add(thrust);
        if (horizontalVelocity.lengthSqr() > maxSpeed * maxSpeed) {
            horizontalVelocity = horizontalVelocity.normalize().scale(maxSpeed);
        }
        // Vertical velocity is kept, so gravity and falling still apply.
        this.setDeltaMovement(horizontalVelocity.x, current.y, horizontalVelocity.z);
        this.hasImpulse = true;
    }

    /**
     * Each call keeps 18% of horizontal speed, so a speed of 1.0 drops to 0.18 and then 0.032 over
     * two calls; the move control is aimed at the current spot at zero speed.
     */
    private void brakeHorizontal() {
        this.getNavigation().stop();
        this.getMoveControl().setWantedPosition(this.getX(), this.getY(), this.getZ(), 0.0D);
        Vec3 motion = this.getDeltaMovement();
        this.setDeltaMovement(motion.x * 0.18D, motion.y, motion.z * 0.18D);
    }

    /**
     * Reach runs from the keeper's hitbox surface to the target's box center, so a target standing
     * inside the hitbox is at distance zero.
     */
    private boolean isInCleaveReach(Player target) {
        return target.isAlive() && distanceFromHitbox(target) <= CLEAVE_RADIUS;
    }

    /**
     * Hits every eligible player within reach in a cone in front of the keeper, not only the
     * target that started it.
     */
    private void performGateCleave(ServerLevel level, Player primaryTarget) {
        brakeHorizontal();
        this.level().broadcastEntityEvent(this, (byte) 4);

        Vec3 forward = this.getLookAngle();
        Vec3 horizontalForward = new Vec3(forward.x, 0.0D, forward.z);
        // When the look vector is nearly vertical, the facing falls back to the horizontal
        // direction toward the primary target.
        if (horizontalForward.lengthSqr() <= 1.0E-6D) {
            horizontalForward = horizontalVector(this.position(), primaryTarget.position());
        }
        // If both directions are degenerate, the facing stays zero, every dot product is 0, below
        // 0.1, and the cleave hits no one.
        if (horizontalForward.lengthSqr() > 1.0E-6D) {
            horizontalForward = horizontalForward.normalize();
        }

        for (ServerPlayer player : level.players()) {
            if (!isValidGatewayThreat(player)) {
                continue;
            }
            Vec3 toPlayer = horizontalVector(this.position(), player.position());
            double horizontalDistance = toPlayer.length();
            if (distanceFromHitbox(player) > CLEAVE_RADIUS
                    || horizontalDistance <= 1.0E-4D
                    || horizontalForward.dot(toPlayer.scale(1.0D / horizontalDistance)) < CLEAVE_MIN_DOT) {
                continue;
            }
            // Knockback is applied only when hurt reports that the damage landed.
            if (player.hurt(ModDamageTypes.gatewayKeeper(this), CLEAVE_DAMAGE)) {
                pushAwayFromGateway(player, 4.2D, 0.72D);
            }
        }

        level.playSound(null, this.blockPosition(), SoundEvents.WARDEN_ATTACK_IMPACT, SoundSource.HOSTILE, 6.0F, 0.55F);
        level.sendParticles(ParticleTypes.SQUID_INK,
                this.getX() + horizontalForward.x * 3.0D,
                this.getY() + this.getBbHeight() * 0.42D,
                this.getZ() + horizontalForward.z * 3.0D,
                28, 3.0D, 3.5D, 3.0D, 0.05D);
    }

    /**
     * Hits eligible players within 13 blocks of the anchor center horizontally; height matters
     * only through the 25-block eligibility check, and the push happens whatever hurt returns.
     */
    private void performRejectionWave(ServerLevel level) {
        Vec3 center = anchorCenter();
        for (ServerPlayer player : level.players()) {
            if (!isValidGatewayThreat(player)) {
                continue;
            }
            Vec3 offset = horizontalVector(center, player.position());
            double distance = offset.length();
            if (distance > REJECTION_RADIUS) {
                continue;
            }
            player.hurt(ModDamageTypes.gatewayKeeper(this), REJECTION_DAMAGE);
            pushAwayFromGateway(player, 6.5D, 1.05D);
        }

        level.playSound(null, gatewayAnchor, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 7.0F, 0.48F);
        level.playSound(null, gatewayAnchor, SoundEvents.ENDERMAN_SCREAM, SoundSource.HOSTILE, 5.0F, 0.45F);

        // Draws 56 particles around the anchor whose radius steps through 3 + k × 1.45 for k from
        // 0 to 6, that is 3 to 11.7 blocks, alternating between two particle types.
        for (int i = 0; i < 56; i++) {
            double angle = (Math.PI * 2.0D * i) / 56.0D;
            double ring = 3.0D + (i % 7) * 1.45D;
            double x = center.x + Math.cos(angle) * ring;
            double z = center.z + Math.sin(angle) * ring;
            level.sendParticles((i & 1) == 0 ? ParticleTypes.REVERSE_PORTAL : ParticleTypes.SQUID_INK,
                    x, gatewayAnchor.getY() + 1.2D + (i % 5) * 0.35D, z, 1, 0.0D, 0.0D, 0.0D, 0.02D);
        }
    }

    private void beginGatewayLance(ServerLevel level) {
        lanceChargeTicks = LANCE_CHARGE_TICKS;
        level.playSound(null, this.blockPosition(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 5.0F, 0.45F);
    }

    /**
     * Rechecks eligibility and sight at release; if either fails, nothing happens, yet the caller
     * still starts the full cooldown.
     */
    private void fireGatewayLance(ServerLevel level, Player target) {
        if (!isValidGatewayThreat(target) || !this.getSensing().hasLineOfSight(target)) {
            return;
        }
        Vec3 start = this.getEyePosition().add(0.0D, 0.35D, 0.0D);
        Vec3 end = target.getBoundingBox().getCenter();
        Vec3 offset = end.subtract(start);
        double length = offset.length();
        // A beam longer than 72 blocks does nothing; this can happen when the target is near 64
        // blocks from the hitbox and high up.
        if (length <= 1.0E-3D || length > LANCE_MAX_LENGTH) {
            return;
        }

        Vec3 direction = offset.scale(1.0D / length);
        // One particle every 1.5 blocks: a 30-block beam gives ceil(20) = 20 particles, the last
        // exactly at the target, while a 31-block beam gives 21, the last 0.5 blocks past the
        // target.
        int steps = Math.max(1, (int) Math.ceil(length / 1.5D));
        for (int step = 1; step <= steps; step++) {
            Vec3 point = start.add(direction.scale(step * 1.5D));
            level.sendParticles((step & 1) == 0 ? ParticleTypes.REVERSE_PORTAL : ParticleTypes.SQUID_INK,
                    point.x, point.y, point.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        level.playSound(null, this.blockPosition(), SoundEvents.ENDERMAN_SCREAM, SoundSource.HOSTILE, 6.0F, 0.36F);
        if (target.hurt(ModDamageTypes.gatewayKeeper(this), LANCE_DAMAGE)) {
            pushAwayFromGateway(target, 4.8D, 0.85D);
        }
    }

    /**
     * Pushes away from the anchor horizontally, falling back to away from the keeper and then to
     * +Z when the player stands exactly on one of those points; hurtMarked makes the server send
     * the new velocity to the player's client.
     */
    private void pushAwayFromGateway(Player player, double horizontalStrength, double verticalStrength) {
        Vec3 away = horizontalVector(anchorCenter(), player.position());
        if (away.lengthSqr() <= 1.0E-6D) {
            away = horizontalVector(this.position(), player.position());
        }
        if (away.lengthSqr() <= 1.0E-6D) {
            away = new Vec3(0.0D, 0.0D, 1.0D);
        }
        away = away.normalize();
        player.push(away.x * horizontalStrength, verticalStrength, away.z * horizontalStrength);
        player.hurtMarked = true;
    }

    /**
     * Distance from the other entity's box center to the nearest point of this hitbox: clamping
     * each axis gives that point, and the result is zero inside the box.
     */
    private double distanceFromHitbox(LivingEntity entity) {
        AABB box = this.getBoundingBox();
        Vec3 point = entity.getBoundingBox().getCenter();
        double x = Mth.clamp(point.x, box.minX, box.maxX);
        double y = Mth.clamp(point.y, box.minY, box.maxY);
        double z = Mth.clamp(point.z, box.minZ, box.maxZ);
        double dx = point.x - x;
        double dy = point.y - y;
        double dz = point.z - z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private Vec3 anchorCenter() {
        return Vec3.atCenterOf(gatewayAnchor);
    }

    private double distanceToAnchor(Vec3 position) {
        return Math.sqrt(distanceToAnchorSqr(position));
    }

    /**
     * The anchor is measured at its block center, the integer coordinates plus 0.5 on each axis.
     */
    private double distanceToAnchorSqr(Vec3 position) {
        double dx = position.x - (gatewayAnchor.getX() + 0.5D);
        double dy = position.y - (gatewayAnchor.getY() + 0.5D);
        double dz = position.z - (gatewayAnchor.getZ() + 0.5D);
        return dx * dx + dy * dy + dz * dz;
    }

    private static Vec3 horizontalVector(Vec3 from, Vec3 to) {
        return new Vec3(to.x - from.x, 0.0D, to.z - from.z);
    }

    /**
     * Idle particles appear every 6 ticks and never while engaged.
     */
    private void tickProtectionVisual(ServerLevel level) {
        if (combatEngaged || tickCount % 6 != 0) {
            return;
        }
        double width = this.getBbWidth();
        level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                this.getX(), this.getY() + this.getBbHeight() * 0.50D, this.getZ(),
                5, width * 0.42D, this.getBbHeight() * 0.34D, width * 0.42D, 0.015D);
        level.sendParticles(ParticleTypes.ENCHANT,
                this.getX(), this.getY() + this.getBbHeight() * 0.55D, this.getZ(),
                3, width * 0.35D, this.getBbHeight() * 0.28D, width * 0.35D, 0.01D);
    }

    /**
     * Throttled to one burst every third tick, however many hits are refused.
     */
    private void showRejectedHit() {
        if (!(this.level() instanceof ServerLevel level) || tickCount % 3 != 0) {
            return;
        }
        level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                this.getX(), this.getY() + this.getBbHeight() * 0.52D, this.getZ(),
                8, this.getBbWidth() * 0.25D, this.getBbHeight() * 0.20D, this.getBbWidth() * 0.25D, 0.03D);
    }

    /**
     * Refused damage returns false and does not reach Monster.hurt, so no health change or hurt
     * reaction happens.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (!combatEngaged) {
            showRejectedHit();
            return false;
        }
        if (!DivineCombatRules.canBypassCreativeProtection(source)) {
            showRejectedHit();
            return false;
        }
        return super.hurt(source, amount);
    }

    /**
     * The unlock effect plays only when an anchor was known at death.
     */
    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (this.level() instanceof ServerLevel level && gatewayLocated) {
            EdenPortalBlock.playUnlockEffect(level, gatewayAnchor);
        }
    }

    /**
     * Together with requiresCustomPersistence, keeps the keeper from despawning however far
     * players are.
     */
    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    @Override
    public int getMaxSpawnClusterSize() {
        return 1;
    }

    /**
     * Coordinates are written only while located; the cooldowns and any charge in progress are
     * always saved.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean(TAG_ANCHOR_INITIALIZED, gatewayLocated);
        tag.putBoolean(TAG_ANCHOR_AUTHORED, gatewayAnchorAuthoritative);
        if (gatewayLocated) {
            tag.putInt(TAG_ANCHOR_X, gatewayAnchor.getX());
            tag.putInt(TAG_ANCHOR_Y, gatewayAnchor.getY());
            tag.putInt(TAG_ANCHOR_Z, gatewayAnchor.getZ());
        }
        tag.putInt(TAG_MELEE_COOLDOWN, meleeCooldown);
        tag.putInt(TAG_WAVE_COOLDOWN, waveCooldown);
        tag.putInt(TAG_LANCE_COOLDOWN, lanceCooldown);
        tag.putInt(TAG_LANCE_CHARGE, lanceChargeTicks);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        gatewayLocated = tag.getBoolean(TAG_ANCHOR_INITIALIZED);
        gatewayAnchorAuthoritative = gatewayLocated && tag.getBoolean(TAG_ANCHOR_AUTHORED);
        if (gatewayLocated) {
            gatewayAnchor = new BlockPos(
                    tag.getInt(TAG_ANCHOR_X),
                    tag.getInt(TAG_ANCHOR_Y),
                    tag.getInt(TAG_ANCHOR_Z));
        }
        meleeCooldown = Math.max(0, tag.getInt(TAG_MELEE_COOLDOWN));
        waveCooldown = Math.max(0, tag.getInt(TAG_WAVE_COOLDOWN));
        lanceCooldown = Math.max(0, tag.getInt(TAG_LANCE_COOLDOWN));
        lanceChargeTicks = Math.max(0, tag.getInt(TAG_LANCE_CHARGE));
    }
}
