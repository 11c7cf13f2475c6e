package com.welnorex.divinity.entity;

import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.registry.ModSounds;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Carries a hurled giant along a ballistic arc. A foe touched in flight clings to it and
 * is slammed down when the giant lands.
 */
public class ColossusCarrierEntity extends Entity {
    /**
     * A carrier flies until its range runs out or a foe clings, then falls until it lands; it
     * never returns to FLYING.
     */
    private static final int FLYING = 0, FALLING = 1;
    /** Damage the giant must take after a foe clings before the foe is let go. */
    public static final float BREAK_FREE = 2000.0f;
    /** Damage dealt to the clinging foe on landing. */
    public static final float LANDING_DAMAGE = 600.0f;
    /** Tag marking a mob frozen by a Colossus, so a reload never strands one. */
    public static final String FROZEN_TAG = "divinity_colossus_frozen";
    private int state = FLYING;
    @Nullable private UUID giantId;
    /** Set when restored from NBT; a reloaded carrier retires on its first tick. */
    private boolean loaded;
    private Vec3 velocity = Vec3.ZERO;
    /**
     * Blocks of range still to fly, reduced by the distance covered each tick.
     */
    private double left;
    @Nullable private UUID ownerId;
    private int fallTicks;
    /**
     * The giant's health when the foe clung. The foe is let go once health falls BREAK_FREE below
     * it: clinging at 5000 frees the foe at 3000 or less.
     */
    private float giantHealth;
    /** True while this carrier dismounts its own passengers, so {@link #holds} lets them go. */
    private boolean letting;
    /** The foe that broke free -- spared from the landing blast. */
    @Nullable private UUID freedId;

    public ColossusCarrierEntity(final EntityType<? extends ColossusCarrierEntity> type, final Level level) {
        super(type, level);
        // The carrier moves itself with setPos and checks collisions against the giant's box, not
        // its own.
        this.noPhysics = true;
    }

    /** Mounts {@code giant} on a new carrier and throws it along {@code velocity} for {@code range} blocks. */
    @Nullable
    public static ColossusCarrierEntity hurl(final ServerLevel level, final ColossusEntity owner,
            final Mob giant, final Vec3 at, final Vec3 velocity, final double range) {
        final ColossusCarrierEntity carrier = new ColossusCarrierEntity(ModEntities.COLOSSUS_CARRIER.get(), level);
        // Lowering by half the giant's height centres the seated giant on at. Yaw converts the
        // heading from radians to degrees, minus 90 for Minecraft's yaw convention.
        carrier.moveTo(at.x, at.y - giant.getBbHeight() * 0.5, at.z,
                (float) (Mth.atan2(velocity.z, velocity.x) * 57.2957763671875) - 90.0f, 0.0f);
        carrier.velocity = velocity;
        carrier.left = range;
        carrier.ownerId = owner.getUUID();
        carrier.giantId = giant.getUUID();
        // Nothing is frozen yet, so this only consumes a tag left by an earlier freeze.
        if (!level.addFreshEntity(carrier)) {
            if (wasFrozen(giant)) giant.setNoAi(false);
            return null;
        }
        // Frozen before mounting. If the mount is refused, the carrier is discarded with no
        // passenger, so the giant's AI is restored here rather than in remove.
        freeze(giant);
        if (!giant.startRiding(carrier, true)) {
            carrier.discard();
            if (wasFrozen(giant)) giant.setNoAi(false);
            return null;
        }
        return carrier;
    }

    /** Whether the entity rides a carrier or a Colossus, or is a rising giant. */
    public static boolean carried(@Nullable final net.minecraft.world.entity.Entity entity) {
        return entity != null && (entity.getVehicle() instanceof ColossusCarrierEntity
                || entity.getVehicle() instanceof ColossusEntity || ColossusGiants.rising(entity));
    }

    /** Disables the mob's AI, tagging it if this call did so, and clears its target. */
    public static void freeze(final Mob mob) {
        // Only a mob whose AI this call switched off is tagged, so a mob that was already AI-less
        // is never switched on later.
        if (!mob.isNoAi()) {
            mob.setNoAi(true);
            mob.addTag(FROZEN_TAG);
        }
        mob.setTarget(null);
    }

    /** Consumes the frozen tag; reports whether the mob had one. */
    public static boolean wasFrozen(final Mob mob) {
        // The tag is removed, so a second call returns false and each freeze is undone at most
        // once.
        if (!mob.getTags().contains(FROZEN_TAG)) return false;
        mob.removeTag(FROZEN_TAG);
        return true;
    }

    @Nullable
    private Mob giant() {
        for (final net.minecraft.world.entity.Entity passenger : this.getPassengers()) {
            // With no giantId, the first Mob passenger counts as the giant.
            if (passenger instanceof Mob mob && (this.giantId == null || mob.getUUID().equals(this.giantId))) {
                return mob;
            }
        }
        return null;
    }

    @Nullable
    private LivingEntity victim() {
        final Mob giant = this.giant();
        for (final net.minecraft.world.entity.Entity passenger : this.getPassengers()) {
            // With at most two passengers, this is the single rider besides the giant.
            if (passenger != giant && passenger instanceof LivingEntity living) return living;
        }
        return null;
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        // All flight logic runs on the server; clients follow the tracked position.
        if (!(this.level() instanceof ServerLevel level)) return;
        final Mob giant = this.giant();
        // Nothing beyond the loaded flag survives a save, so a reloaded carrier and one whose
        // giant is gone or dead release everyone without a landing blast.
        if (this.loaded || giant == null || !giant.isAlive()) {
            this.finish(level, false);
            return;
        }
        final LivingEntity victim = this.victim();
        if (victim != null && (!victim.isAlive() || giant.getHealth() <= this.giantHealth - BREAK_FREE)) {
            // The foe lets go once dead or once the giant has taken enough damage
            this.freedId = victim.getUUID();
            this.letGo(victim, new Vec3(0.0, 0.2, 0.0));
            level.playSound(null, this.getX(), this.getY() + giant.getBbHeight() * 0.5,
                    this.getZ(), SoundEvents.ZOMBIE_HURT, SoundSource.HOSTILE, 4.0F, 0.5F);
        }
        if (this.state == FLYING) {
            // Gravity while flying is 0.03 per tick. Range is counted along the path: at about 1.5
            // blocks per tick, a range of 30 lasts about 20 ticks.
            this.velocity = this.velocity.add(0.0, -0.03, 0.0);
            this.left -= this.velocity.length();
            if (this.left <= 0.0) this.state = FALLING;
        } else {
            this.fallTicks++;
            // Falling keeps 90% of horizontal speed per tick, gains 0.08 downward and is capped at
            // 2.5 down.
            this.velocity = new Vec3(this.velocity.x * 0.9,
                    Math.max(this.velocity.y - 0.08, -2.5), this.velocity.z * 0.9);
        }
        // Collision is tested on the giant's box moved by this tick's velocity, before moving, so
        // the carrier lands at its last free position.
        final AABB box = giant.getBoundingBox();
        final Vec3 next = this.position().add(this.velocity);
        final AABB moved = box.move(this.velocity);
        // Land on any collision of the giant's box, below the world or after falling too long
        if (!level.noCollision(giant, moved)
                || next.y < level.getMinBuildHeight() - 8 || this.fallTicks > 200) {
            this.finish(level, true);
            return;
        }
        // Only one foe can be grabbed, and only in flight. The search covers the swept box plus
        // one block. Entities already riding anything are skipped, and only the first match
        // clings.
        if (this.state == FLYING && this.victim() == null) {
            final ColossusEntity owner = this.owner(level);
            for (final LivingEntity living : level.getEntitiesOfClass(LivingEntity.class,
                    box.minmax(moved).inflate(1.0),
                    e -> e != giant && (owner != null ? owner.isFoe(e)
                            // Without an owner only survival players are grabbed
                            : e instanceof Player player && !player.isCreative() && !player.isSpectator())
                            && !e.isPassenger())) {
                this.cling(level, giant, living);
                break;
            }
        }
        this.setPos(next.x, next.y, next.z);
        // Trailing cloud while airborne
        if (this.tickCount % 2 == 0) {
            level.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY() + giant.getBbHeight() * 0.5,
                    this.getZ(), 2, giant.getBbWidth() * 0.3, giant.getBbHeight() * 0.3,
                    giant.getBbWidth() * 0.3, 0.02);
        }
    }

    private void cling(final ServerLevel level, final Mob giant, final LivingEntity victim) {
        // If the mount is refused, nothing changes and a grab can be tried again next tick.
        if (!victim.startRiding(this, true)) return;
        this.state = FALLING;
        // A clinging foe ends the flight: horizontal speed drops to 30% and any upward speed is
        // removed.
        this.velocity = new Vec3(this.velocity.x * 0.3, Math.min(0.0, this.velocity.y), this.velocity.z * 0.3);
        this.giantHealth = giant.getHealth();
        if (victim instanceof ServerPlayer player) ColossusGrounding.ground(player, 200);
        level.playSound(null, this.getX(), this.getY() + giant.getBbHeight() * 0.5, this.getZ(),
                ModSounds.COLOSSUS_GIANT_CLING.get(), SoundSource.HOSTILE, 6.0F, 1.0F);
    }

    /** On landing, damages the clinging foe and nearby foes; then releases all passengers and discards. */
    private void finish(final ServerLevel level, final boolean landed) {
        final Mob giant = this.giant();
        final LivingEntity victim = this.victim();
        final ColossusEntity owner = this.owner(level);
        if (landed && giant != null) {
            final Vec3 at = this.position();
            level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 1.0, at.z, 6, 2.0, 0.5, 2.0, 0.0);
            level.playSound(null, at.x, at.y, at.z, ModSounds.COLOSSUS_GIANT_LAND.get(),
                    SoundSource.HOSTILE, 8.0F, 1.0F);
            if (victim != null) {
                // Clearing the hurt cooldown makes the landing hit apply even right after other
                // damage.
                victim.invulnerableTime = 0;
                victim.hurt(owner != null ? this.damageSources().mobAttack(owner)
                        : this.damageSources().mobAttack(giant), LANDING_DAMAGE);
            }
            // The owner strikes every other foe caught near the landing
            if (owner != null) {
                // If the owner is gone, only the clinging foe is hurt.
                for (final LivingEntity hit : owner.foesNear(at, 8.0)) {
                    if (hit == victim || hit == giant || hit.getUUID().equals(this.freedId)) continue;
                    owner.strike(hit, 300.0f, at, 1.2, 0.6);
                }
            }
        }
        // The foe is released first, bouncing up 0.5 after a landing. The loop then releases the
        // rest with no velocity.
        if (victim != null) this.letGo(victim, landed ? new Vec3(0.0, 0.5, 0.0) : Vec3.ZERO);
        for (final net.minecraft.world.entity.Entity passenger : this.getPassengers()) {
            this.letGo(passenger, Vec3.ZERO);
            // Restore the AI of any mob this carrier froze
            if (passenger instanceof Mob mob && wasFrozen(mob)) mob.setNoAi(false);
        }
        // Covers a giant no longer seated. Because wasFrozen consumes the tag, a giant already
        // restored in the loop is not touched twice.
        if (giant != null && wasFrozen(giant)) giant.setNoAi(false);
        this.discard();
    }

    /**
     * Dismounts {@code passenger} while {@link #holds} reports false, releases a grounded
     * player and gives it the given velocity.
     */
    private void letGo(final net.minecraft.world.entity.Entity passenger, final Vec3 velocity) {
        // With letting set, holds returns false, so the dismount veto in ColossusEvents lets this
        // dismount through. The finally clears the flag even if dismounting throws.
        this.letting = true;
        try {
            passenger.stopRiding();
        } finally {
            this.letting = false;
        }
        if (passenger instanceof ServerPlayer player) ColossusGrounding.free(player);
        passenger.setDeltaMovement(velocity);
        passenger.hasImpulse = true;
        // Marks the new velocity to be sent to the client. Resetting fallDistance keeps the drop
        // from adding fall damage.
        passenger.hurtMarked = true;
        passenger.fallDistance = 0.0f;
    }

    /** Whether this carrier is holding the passenger (server side only). */
    public boolean holds(final net.minecraft.world.entity.Entity passenger) {
        // Always false on the client, while this carrier is dismounting, and after removal.
        return !this.level().isClientSide && !this.letting && !this.isRemoved()
                && this.hasPassenger(passenger);
    }

    /** Frees the clinging foe early; it is then spared from the landing blast. */
    public boolean burst(final LivingEntity victim) {
        // Fails unless the given entity is the clinging foe and is still held.
        if (!(this.level() instanceof ServerLevel level) || this.victim() != victim || !this.holds(victim)) {
            return false;
        }
        final Mob giant = this.giant();
        this.freedId = victim.getUUID();
        this.letGo(victim, new Vec3(0.0, 0.2, 0.0));
        level.playSound(null, this.getX(), this.getY() + (giant != null ? giant.getBbHeight() * 0.5 : 0.0),
                this.getZ(), SoundEvents.ZOMBIE_HURT, SoundSource.HOSTILE, 4.0F, 0.5F);
        return true;
    }

    @Nullable
    private ColossusEntity owner(final ServerLevel level) {
        // Null when the owner is not loaded, is no longer a Colossus, or is dead.
        return this.ownerId != null && level.getEntity(this.ownerId) instanceof ColossusEntity owner
                && owner.isAlive() ? owner : null;
    }

    @Override
    public Vec3 getDismountLocationForPassenger(final LivingEntity passenger) {
        // Dismounts at the exact seat position, so leaving the carrier does not move the rider.
        return this.getPassengerRidingPosition(passenger).subtract(passenger.getVehicleAttachmentPoint(this));
    }

    @Override
    protected boolean canAddPassenger(final net.minecraft.world.entity.Entity passenger) {
        // Room for the giant and one clinging foe.
        return this.getPassengers().size() < 2;
    }

    @Override
    public Vec3 getPassengerRidingPosition(final net.minecraft.world.entity.Entity passenger) {
        net.minecraft.world.entity.Entity giant = null;
        for (final net.minecraft.world.entity.Entity existing : this.getPassengers()) {
            if (existing instanceof Mob && (this.giantId == null || existing.getUUID().equals(this.giantId))) {
                giant = existing;
                break;
            }
        }
        // The giant, and anyone while there is no giant, sits at the carrier's position.
        if (passenger == giant || giant == null) return this.position();
        // The other passenger rides in front of the giant, clear of its box
        final Vec3 forward = Vec3.directionFromRotation(0.0f, this.getYRot());
        // Giant width 4 and foe width 0.6 give 2 + 0.3 + 0.2 = 2.5 blocks ahead. Height 12 and 1.8
        // raise the foe by 6.6 - 0.9 = 5.7.
        final double out = giant.getBbWidth() * 0.5 + passenger.getBbWidth() * 0.5 + 0.2;
        // The attachment point is added because positioning a rider subtracts it again.
        final Vec3 seat = passenger.getVehicleAttachmentPoint(this);
        return this.position()
                .add(forward.x * out, giant.getBbHeight() * 0.55 - passenger.getBbHeight() * 0.5,
                        forward.z * out)
                .add(seat);
    }

    @Override
    public void remove(final Entity.RemovalReason reason) {
        if (!this.level().isClientSide) {
            // Restore the AI of any mob this carrier froze
            for (final net.minecraft.world.entity.Entity passenger : this.getPassengers()) {
                // AI is restored before ejecting, while the riders are still listed as passengers.
                if (passenger instanceof Mob mob && wasFrozen(mob)) mob.setNoAi(false);
            }
            // Eject with letting set so the dismount veto lets the riders go
            final List<net.minecraft.world.entity.Entity> riders = List.copyOf(this.getPassengers());
            this.letting = true;
            try {
                this.ejectPassengers();
            } finally {
                this.letting = false;
            }
            for (final net.minecraft.world.entity.Entity passenger : riders) {
                if (passenger instanceof ServerPlayer player) ColossusGrounding.free(player);
            }
        }
        super.remove(reason);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(final double distance) {
        // The argument is a squared distance, so the carrier renders within 400 blocks.
        return distance < 400.0 * 400.0;
    }

    @Override
    protected void readAdditionalSaveData(final CompoundTag tag) {
        // No flight state is written, so a reloaded carrier retires on its first tick.
        this.loaded = true;
    }

    @Override
    protected void addAdditionalSaveData(final CompoundTag tag) {
    }
}
