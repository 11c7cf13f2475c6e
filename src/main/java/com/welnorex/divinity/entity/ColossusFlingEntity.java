package com.welnorex.divinity.entity;

import com.welnorex.divinity.entity.colossus.EnderSkyPlan;
import com.welnorex.divinity.entity.colossus.SkeletonColossusMoves;
import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.registry.ModSounds;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Carries a victim as its passenger along a synced trajectory. Two flights share the class. A fling lobs the victim along an
 * arc, optionally into another colossus. A hurl drives the victim along a curve bent through a control point and deals
 * {@link #landing} damage when it lands. Both end by releasing the victim and discarding the entity.
 */
public class ColossusFlingEntity extends Entity {
    /**
     * The path's end points are stored with half the victim's height taken off y, so the entity
     * runs at the victim's feet while the victim rides above it.
     */
    private static final EntityDataAccessor<Vector3f> DATA_FROM = SynchedEntityData.defineId(ColossusFlingEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3f> DATA_TO = SynchedEntityData.defineId(ColossusFlingEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Integer> DATA_TICKS = SynchedEntityData.defineId(ColossusFlingEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_ARC = SynchedEntityData.defineId(ColossusFlingEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Game time at launch, cut to int. Both sides measure flight progress from it, so client and
     * server sample the same point.
     */
    private static final EntityDataAccessor<Integer> DATA_START = SynchedEntityData.defineId(ColossusFlingEntity.class, EntityDataSerializers.INT);
    /** NaN for a fling, else the control point the hurl's curve bends through. */
    private static final EntityDataAccessor<Vector3f> DATA_BEND = SynchedEntityData.defineId(ColossusFlingEntity.class, EntityDataSerializers.VECTOR3);

    @Nullable private UUID ownerId;
    /** The colossus a fling is aimed into; null otherwise. */
    @Nullable private UUID intoId;
    /** True while ejecting, so {@link #holds} reports the passenger as already let go. */
    private boolean letting;
    /**
     * Set only when the entity is read from a save; tick() then releases the victim and drops the
     * flight.
     */
    private boolean loaded;
    /** Damage dealt when a hurl lands; negative for a fling. */
    private float landing = -1.0F;

    /**
     * Scratch buffers reused on every at() call; at() copies the result into a new Vec3 before
     * returning.
     */
    private final double[] fromArr = new double[3];
    private final double[] bendArr = new double[3];
    private final double[] toArr = new double[3];
    private final double[] pointArr = new double[3];

    public ColossusFlingEntity(final EntityType<? extends ColossusFlingEntity> type, final Level level) {
        super(type, level);
        // The flight follows the computed path and is not pushed about by block collision.
        this.noPhysics = true;
    }

    /**
     * Lob {@code victim} from {@code from} to {@code to}, re-aimed at {@code into} when given. Returns null if the flight
     * could not be started.
     */
    @Nullable
    public static ColossusFlingEntity fling(final ServerLevel level, final SkeletonColossusEntity owner, final LivingEntity victim, final Vec3 from, final Vec3 to,
                                            @Nullable final ColossusEntity into) {
        final ColossusFlingEntity e = new ColossusFlingEntity(ModEntities.COLOSSUS_FLING.get(), level);
        // Horizontal distance only. For example, 68 blocks gives ticks = round(68 / 3.4) = 20 and
        // arc = 68 * 0.22 ≈ 15. Anything under about 41 blocks stays at the 12-tick minimum.
        final double flat = Math.sqrt((to.x - from.x) * (to.x - from.x) + (to.z - from.z) * (to.z - from.z));
        final int ticks = Math.max(12, (int) Math.round(flat / SkeletonColossusMoves.THROW_SPEED));
        // Longer throws arc higher.
        final float arc = (float) Math.max(6.0, flat * SkeletonColossusMoves.THROW_ARC);
        // from and to are taken as the victim's centre and lowered by half its height, matching
        // what bodyInWay() adds back.
        final double half = victim.getBbHeight() * 0.5;
        e.entityData.set(DATA_FROM, new Vector3f((float) from.x, (float) (from.y - half), (float) from.z));
        e.entityData.set(DATA_TO, new Vector3f((float) to.x, (float) (to.y - half), (float) to.z));
        e.entityData.set(DATA_TICKS, ticks);
        e.entityData.set(DATA_ARC, arc);
        e.entityData.set(DATA_START, (int) level.getGameTime());
        e.ownerId = owner.getUUID();
        e.intoId = into == null ? null : into.getUUID();
        e.moveTo(from.x, from.y - half, from.z, 0.0F, 0.0F);
        // The vehicle has to be in the level before the victim can mount it.
        if (!level.addFreshEntity(e)) {
            return null;
        }
        // A victim on another vehicle has to leave it first. The forced startRiding still depends
        // on canAddPassenger finding this entity empty.
        if (victim.isPassenger()) {
            victim.stopRiding();
        }
        // The vehicle is already in the level here, so a failed mount must discard it.
        if (!victim.startRiding(e, true)) {
            e.discard();
            return null;
        }
        if (victim instanceof ServerPlayer player) {
            // Grounded for two ticks beyond the flight.
            ColossusGrounding.ground(player, ticks + 2);
        }
        // The first tick's displacement gives the hurl its direction.
        ColossusHurled.hurl(victim, owner, e.at(1.0 / ticks).subtract(e.at(0.0)));
        return e;
    }

    /**
     * Drive {@code victim} from {@code from} along a curve bent through {@code bend} to {@code to} over {@code ticks} ticks,
     * dealing {@code landing} damage on impact. Returns null if the flight could not be started.
     */
    @Nullable
    public static ColossusFlingEntity hurlDown(final ServerLevel level, final ColossusEntity owner, final LivingEntity victim, final Vec3 from, final Vec3 bend,
                                               final Vec3 to, final int ticks, final float landing) {
        final ColossusFlingEntity e = new ColossusFlingEntity(ModEntities.COLOSSUS_FLING.get(), level);
        final double half = victim.getBbHeight() * 0.5;
        // Ticks of 0 or 1 become 2, so the first-tick sample below stops short of the landing
        // point.
        final int duration = Math.max(2, ticks);
        e.entityData.set(DATA_FROM, new Vector3f((float) from.x, (float) (from.y - half), (float) from.z));
        e.entityData.set(DATA_BEND, new Vector3f((float) bend.x, (float) (bend.y - half), (float) bend.z));
        e.entityData.set(DATA_TO, new Vector3f((float) to.x, (float) (to.y - half), (float) to.z));
        e.entityData.set(DATA_TICKS, duration);
        e.entityData.set(DATA_START, (int) level.getGameTime());
        e.ownerId = owner.getUUID();
        e.intoId = null;
        // Clamped at zero so that negative input still produces a hurl. Only the -1 default marks
        // a fling.
        e.landing = Math.max(0.0F, landing);
        e.moveTo(from.x, from.y - half, from.z, 0.0F, 0.0F);
        if (!level.addFreshEntity(e)) {
            return null;
        }
        if (victim.isPassenger()) {
            victim.stopRiding();
        }
        if (!victim.startRiding(e, true)) {
            e.discard();
            return null;
        }
        if (victim instanceof ServerPlayer player) {
            ColossusGrounding.ground(player, duration + 5);
        }
        ColossusHurled.hurl(victim, owner, e.at(1.0 / duration).subtract(e.at(0.0)));
        return e;
    }

    /** Let go of the victim without momentum and vanish. */
    public void snatched() {
        release(Vec3.ZERO);
        discard();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults hold until the server's values sync. A NaN bend x means a fling.
        builder.define(DATA_FROM, new Vector3f());
        builder.define(DATA_TO, new Vector3f());
        builder.define(DATA_TICKS, 20);
        builder.define(DATA_ARC, 6.0F);
        builder.define(DATA_START, 0);
        builder.define(DATA_BEND, new Vector3f(Float.NaN, 0.0F, 0.0F));
    }

    @Nullable
    private LivingEntity victim() {
        // Only a living first passenger counts as the victim.
        return this.getFirstPassenger() instanceof LivingEntity l ? l : null;
    }

    /** The entity's position at fraction {@code s} of the flight. */
    private Vec3 at(final double s) {
        final Vector3f f = this.entityData.get(DATA_FROM);
        final Vector3f t = this.entityData.get(DATA_TO);
        this.fromArr[0] = f.x;
        this.fromArr[1] = f.y;
        this.fromArr[2] = f.z;
        this.toArr[0] = t.x;
        this.toArr[1] = t.y;
        this.toArr[2] = t.z;
        final Vector3f bend = this.entityData.get(DATA_BEND);
        if (!Float.isNaN(bend.x)) {
            this.bendArr[0] = bend.x;
            this.bendArr[1] = bend.y;
            this.bendArr[2] = bend.z;
            // Hurl: the bent curve sampled at eased time.
            EnderSkyPlan.at(this.fromArr, this.bendArr, this.toArr, EnderSkyPlan.ease(s), this.pointArr);
        } else {
            // A fling samples its arc at linear time s, with DATA_ARC as the arc height.
            SkeletonColossusMoves.flungAt(this.fromArr, this.toArr, this.entityData.get(DATA_ARC), s, this.pointArr);
        }
        return new Vec3(this.pointArr[0], this.pointArr[1], this.pointArr[2]);
    }

    @Override
    public void tick() {
        super.tick();
        // Guards the division below against a zero tick count.
        final int ticks = Math.max(1, this.entityData.get(DATA_TICKS));
        final long since = this.level().getGameTime() - this.entityData.get(DATA_START);
        // The +1 means the first tick already sits at 1/ticks, the point used for the hurl
        // direction. For example, with ticks = 20, since = 0 gives s = 0.05 and since = 19 gives s
        // = 1. Later ticks stay clamped at the end.
        final double s = Mth.clamp((double) (since + 1L) / ticks, 0.0, 1.0);
        // The client only follows the synced path; landing and release happen on the server.
        if (!(this.level() instanceof ServerLevel level)) {
            final Vec3 next = this.at(s);
            this.setPos(next.x, next.y, next.z);
            return;
        }
        final LivingEntity victim = this.victim();
        // Covers a flight loaded from a save and a victim that has left or died.
        if (this.loaded || victim == null || !victim.isAlive()) {
            this.release(Vec3.ZERO);
            this.discard();
            return;
        }
        final ColossusEntity into = this.into(level);
        // Re-aimed every tick, so the flight follows a moving target.
        if (into != null) {
            // Re-aim at the target colossus' chest, on the side the fling came from.
            final Vec3 chest = into.position().add(0.0, into.getBbHeight() * 0.55, 0.0);
            final Vector3f from = this.entityData.get(DATA_FROM);
            Vec3 back = new Vec3(from.x - chest.x, 0.0, from.z - chest.z);
            // If the launch point is straight above the chest, the offset is dropped and the
            // target point is the chest itself.
            back = back.lengthSqr() < 1.0E-4 ? Vec3.ZERO : back.normalize();
            // Half the target's width plus the victim's full width keeps the end point outside the
            // target's body.
            final Vec3 to = chest.add(back.scale(into.getBbWidth() * 0.5 + victim.getBbWidth()));
            this.entityData.set(DATA_TO, new Vector3f((float) to.x, (float) (to.y - victim.getBbHeight() * 0.5), (float) to.z));
        } else if (this.intoId != null) {
            // The target colossus is gone: let go with the current velocity.
            final Vec3 v = this.at(s).subtract(this.at(Math.max(0.0, s - 1.0 / ticks)));
            this.release(v);
            this.discard();
            return;
        }
        final Vec3 next = this.at(s);
        final Vec3 step = next.subtract(this.position());
        // Only a hurl has landing >= 0, so a fling never checks the behemoth's body.
        if (this.landing >= 0.0F && bodyInWay(level, victim, next)) {
            // A hurl that would pass into the behemoth's body is pushed out of it instead.
            this.outOfBody(level, victim);
            return;
        }
        // Past the start of the flight, any block collision along this step ends it.
        final boolean struckGround = s > 0.12 && !level.noCollision(victim, victim.getBoundingBox().move(step).deflate(0.15));
        // This runs before the ground check, so reaching the target wins over a block hit on the
        // same step. The 1.5 inflation lets a near miss count.
        if (into != null && victim.getBoundingBox().move(step).inflate(1.5).intersects(into.getBoundingBox())) {
            // Close enough to the target colossus: land on it.
            this.setPos(next.x, next.y, next.z);
            this.land(level, victim, into);
            return;
        }
        // A block hit lands without the target, so even an aimed fling takes the ground damage.
        // The entity keeps its last position, short of the block.
        if (struckGround) {
            this.land(level, victim, null);
            return;
        }
        this.setPos(next.x, next.y, next.z);
        // Reaching the end of the path counts as landing on the target whenever it still exists,
        // even without touching it.
        if (s >= 1.0) {
            this.land(level, victim, into);
            return;
        }
        // Dust every other tick.
        if (this.tickCount % 2 == 0) {
            level.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY() + victim.getBbHeight() * 0.5, this.getZ(), 2, 0.3, 0.3, 0.3, 0.01);
        }
    }

    @Nullable
    private ColossusEntity into(final ServerLevel level) {
        // Null when the target is unloaded, not a colossus, or dead. With intoId still set, tick()
        // then lets the victim go.
        return this.intoId != null && level.getEntity(this.intoId) instanceof ColossusEntity c && c.isAlive() ? c : null;
    }

    @Nullable
    private ColossusEntity owner(final ServerLevel level) {
        return this.ownerId != null && level.getEntity(this.ownerId) instanceof ColossusEntity c && c.isAlive() ? c : null;
    }

    /** End the flight: effects, release, one hit on the victim, then discard. */
    private void land(final ServerLevel level, final LivingEntity victim, @Nullable final ColossusEntity into) {
        final ColossusEntity owner = this.owner(level);
        final Vec3 at = this.position().add(0.0, victim.getBbHeight() * 0.5, 0.0);
        // Called before release, so the hurl state ends while the victim is still mounted.
        ColossusHurled.landed(victim);
        if (this.landing >= 0.0F) {
            // A hurl lands.
            level.playSound(null, at.x, at.y, at.z, ModSounds.COLOSSUS_LAND.get(), SoundSource.HOSTILE, 7.0F, 1.15F);
            level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 4, 1.5, 0.5, 1.5, 0.0D);
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, at.x, at.y - 0.5, at.z, 20, 3.0, 0.3, 3.0, 0.02);
            // The victim is released before being hit, so the hit lands on a free entity.
            this.release(Vec3.ZERO);
            // Clears the damage cooldown so an earlier hit cannot swallow the landing damage.
            victim.invulnerableTime = 0;
            if (owner != null) {
                owner.strike(victim, this.landing, at.add(0.0, 2.0, 0.0), 0.3, 0.2);
            } else {
                // Without a living owner, the damage uses the fly-into-wall source.
                victim.hurt(this.damageSources().flyIntoWall(), this.landing);
            }
            if (victim instanceof ServerPlayer player) {
                ColossusGrounding.free(player);
            }
            this.discard();
            return;
        }
        level.playSound(null, at.x, at.y, at.z, ModSounds.SKELETON_COLOSSUS_SLAM.get(), SoundSource.HOSTILE, 10.0F,
                into != null ? 0.8F : 1.0F);
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 3, 1.0, 0.5, 1.0, 0.0D);
        this.release(Vec3.ZERO);
        victim.invulnerableTime = 0;
        // Being flung into another colossus hits harder than hitting the ground.
        final float amount = into != null ? SkeletonColossusEntity.THROWN_INTO : SkeletonColossusEntity.THROWN_LANDING;
        if (owner != null) {
            // Against a target, the hit originates at the target's x/z at the victim's height.
            owner.strike(victim, amount, into != null ? into.position().add(0.0, victim.getY() - into.getY(), 0.0) : at,
                    into != null ? 1.2 : 0.4, into != null ? 0.4 : 0.3);
        } else {
            victim.hurt(this.damageSources().flyIntoWall(), amount);
        }
        // Creative and spectator players, and dead victims, are never set as the target colossus'
        // target.
        if (into != null && victim.isAlive() && !(victim instanceof Player p && (p.isCreative() || p.isSpectator()))) {
            into.setTarget(victim);
        }
        if (victim instanceof ServerPlayer player) {
            ColossusGrounding.free(player);
        }
        this.discard();
    }

    /** Whether the active behemoth's body is near the victim's centre when its feet are at {@code bottom}. */
    private static boolean bodyInWay(final ServerLevel level, final LivingEntity victim, final Vec3 bottom) {
        final BehemothEntity behemoth = BehemothEntity.active(level);
        // The search radius is half the victim's width plus one block.
        return behemoth != null && behemoth.nearBody(bottom.x, bottom.y + victim.getBbHeight() * 0.5, bottom.z, victim.getBbWidth() * 0.5 + 1.0);
    }

    /** Release the victim outwards, away from the behemoth's body centre, and end the flight. */
    private void outOfBody(final ServerLevel level, final LivingEntity victim) {
        final BehemothEntity behemoth = BehemothEntity.active(level);
        final Vec3 mid = behemoth == null ? null : behemoth.bodyCentre();
        Vec3 out = mid == null ? Vec3.ZERO : new Vec3(this.getX() - mid.x, 0.0, this.getZ() - mid.z);
        // Falls back to +x when there is no behemoth or the entity sits on its centre line.
        out = out.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : out.normalize();
        ColossusHurled.landed(victim);
        // 2.4 blocks per tick outward with a slight downward pull.
        this.release(new Vec3(out.x * 2.4, -0.3, out.z * 2.4));
        if (victim instanceof ServerPlayer player) {
            ColossusGrounding.free(player);
        }
        this.discard();
    }

    /** Eject the victim and set its velocity to {@code v}; {@link #letting} marks the ejection as our own. */
    private void release(final Vec3 v) {
        // Read before ejecting, because victim() looks at the current passengers.
        final LivingEntity victim = this.victim();
        // While this is set, holds() reports false during the dismount. The finally clause resets
        // it even if ejecting throws.
        this.letting = true;
        try {
            this.ejectPassengers();
        } finally {
            this.letting = false;
        }
        if (victim instanceof ServerPlayer player) {
            ColossusGrounding.free(player);
        }
        if (victim != null) {
            victim.setDeltaMovement(v);
            victim.hasImpulse = true;
            victim.hurtMarked = true;
            victim.fallDistance = 0.0F;
            // Only mobs that ColossusCarrierEntity froze get their AI turned back on.
            if (victim instanceof Mob mob && ColossusCarrierEntity.wasFrozen(mob)) {
                mob.setNoAi(false);
            }
        }
    }

    public boolean holds(final Entity passenger) {
        // Server side only, and false once the flight is removed or while it is letting go.
        return !this.level().isClientSide && !this.letting && !this.isRemoved() && this.hasPassenger(passenger);
    }

    /** Let go of {@code victim} with a small upward pop if this flight holds it; returns whether it did. */
    public boolean burst(final LivingEntity victim) {
        // Requires the given entity to be this flight's current living passenger.
        if (!(this.level() instanceof ServerLevel) || this.victim() != victim || !this.holds(victim)) {
            return false;
        }
        ColossusHurled.landed(victim);
        this.release(new Vec3(0.0, 0.2, 0.0));
        this.discard();
        return true;
    }

    @Override
    public Vec3 getPassengerRidingPosition(final Entity passenger) {
        return this.position().add(passenger.getVehicleAttachmentPoint(this));
    }

    @Override
    public Vec3 getDismountLocationForPassenger(final LivingEntity passenger) {
        // This works out to the entity's own position, the foot point on the path.
        return getPassengerRidingPosition(passenger).subtract(passenger.getVehicleAttachmentPoint(this));
    }

    @Override
    protected boolean canAddPassenger(final Entity passenger) {
        // At most one passenger.
        return this.getPassengers().isEmpty();
    }

    @Override
    public void lerpTo(final double x, final double y, final double z, final float yRot, final float xRot, final int steps) {
        // Position is always assigned from the synced trajectory.
    }

    @Override
    public void remove(final RemovalReason reason) {
        // Any removal releases the passenger on the server. After an earlier release this finds no
        // passenger and only toggles letting.
        if (!this.level().isClientSide) {
            this.release(Vec3.ZERO);
        }
        super.remove(reason);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(final double distance) {
        // Visible out to 400 blocks.
        return distance < 400.0 * 400.0;
    }

    @Override
    protected void readAdditionalSaveData(final CompoundTag tag) {
        // A flight loaded from a save is dropped on its first tick.
        this.loaded = true;
    }

    /**
     * Nothing is written to the save; a loaded flight only sets loaded and is dropped.
     */
    @Override
    protected void addAdditionalSaveData(final CompoundTag tag) {
    }

}
