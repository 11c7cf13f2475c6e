package com.welnorex.divinity.entity;

import com.welnorex.divinity.entity.colossus.SkeletonColossusMoves;
import com.welnorex.divinity.registry.ModEntities;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Carries a launched victim along a flight: it bores through terrain, strikes the owner's foes
 * it passes, and crashes into a crater once blocked, too deep underground, back on the ground,
 * out of time, or near the bottom of the world.
 */
public class ColossusLaunchEntity extends Entity {

	public ColossusLaunchEntity(EntityType<? extends ColossusLaunchEntity> type, Level level) {
		super(type, level);
		this.noPhysics = true; // position is set by hand
	}

	/** Damage cause name of the crash hit. */
	public static final String CAUSE = "encoche";

	/** Distance flown after which the flight slows, falls faster and may land. */
	private static final double BLEED_AT = 170.0;

	@Nullable private UUID ownerId;
	private Vec3 velocity = Vec3.ZERO;
	private double flown;
	/** Distance travelled while boring through real blocks. */
	private double underground;

	/** Set while the victim is being ejected, so {@link #holds} reports false. */
	private boolean letting;
	/** Set when read from a save: such a launch only lets its rider go. */
	private boolean loaded;
	/** Foes already struck during this flight. */
	private final Set<UUID> passed = new HashSet<>();

	/** Seats {@code victim} on a new launch at {@code at}, moving by {@code velocity}; null if it
	 *  could not be spawned or ridden. */
	@Nullable
	public static ColossusLaunchEntity launch(ServerLevel level, SkeletonColossusEntity owner,
											  LivingEntity victim, Vec3 at, Vec3 velocity) {
		ColossusLaunchEntity e = new ColossusLaunchEntity(ModEntities.COLOSSUS_LAUNCH.get(), level);
		e.ownerId = owner.getUUID();
		e.velocity = velocity;
		// Centre the victim's body on at.
		e.moveTo(at.x, at.y - victim.getBbHeight() * 0.5, at.z, 0f, 0f);
		// Fails before the victim is touched, so a launch that cannot spawn leaves them where they
		// are.
		if (!level.addFreshEntity(e)) return null;

		// The victim leaves any earlier vehicle before mounting this launch.
		if (victim.isPassenger()) victim.stopRiding();
		if (!victim.startRiding(e, true)) {
			// Nobody to carry: the launch does not fly.
			e.discard();
			return null;
		}
		// A player victim cannot fly out of the launch.
		if (victim instanceof ServerPlayer p) com.welnorex.divinity.entity.ColossusGrounding.ground(p, 142);
		return e;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {}

	@Nullable
	private LivingEntity victim() {
		return getFirstPassenger() instanceof LivingEntity l ? l : null;
	}

	@Nullable
	private com.welnorex.divinity.entity.SkeletonColossusEntity owner(ServerLevel level) {
		return ownerId != null && level.getEntity(ownerId)
				instanceof com.welnorex.divinity.entity.SkeletonColossusEntity c && c.isAlive() ? c : null;
	}

	@Override
	public void tick() {
		super.tick();
		if (!(level() instanceof ServerLevel level)) return;
		LivingEntity victim = victim();
		// A launch loaded from a save, or one whose rider is gone or dead, only releases and
		// removes itself.
		if (loaded || victim == null || !victim.isAlive()) {
			release(Vec3.ZERO);
			discard();
			return;
		}
		com.welnorex.divinity.entity.SkeletonColossusEntity owner = owner(level);
		// Position is the victim's lower end; adding half the victim's height gives their centre,
		// which is the flight point.
		Vec3 from = position().add(0.0, victim.getBbHeight() * 0.5, 0.0);
		Vec3 to = from.add(velocity);
		boolean blocked = false;

		if (owner != null) {
			var bore = com.welnorex.divinity.entity.ColossusTerrain.bore(
					level, owner, from, to, SkeletonColossusMoves.LAUNCH_BORE, 160, random);
			blocked = bore.blocked();
			// Breaking at least three blocks counts as travelling underground.
			if (bore.broken() >= 3) {
				// Adds the full step length; 14 blocks spent underground ends the flight.
				underground += to.distanceTo(from);
				if (tickCount % 2 == 0)
					level.playSound(null, to.x, to.y, to.z,
							com.welnorex.divinity.registry.ModSounds.SKELETON_COLOSSUS_BORE.get(),
							SoundSource.HOSTILE, 7.0F, 0.8F + random.nextFloat() * 0.2F);
			}

			// Strike each foe close to this tick's path, once per flight.
			AABB swept = new AABB(from, to).inflate(3.0);
			for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, swept,
					e -> e != victim && owner.isFoe(e) && !passed.contains(e.getUUID()))) {
				// Reach grows with the foe's size: a 0.6-wide body gives 2.3.
				double slack = 2.0 + e.getBbWidth() * 0.5;
				if (RottenColossusEntity.segment(
						e.position().add(0.0, e.getBbHeight() * 0.5, 0.0), from, to) <= slack) {
					passed.add(e.getUUID());
					owner.strike(e, SkeletonColossusEntity.LAUNCH_PASSING, from, 2.2, 1.0);
				}
			}
		} else {
			// Without an owner nothing is bored: any collision blocks the flight.
			if (!level.noCollision(victim, victim.getBoundingBox().move(velocity))) blocked = true;
		}

		flown += velocity.length();
		// Past BLEED_AT the flight slows and drops faster; before that only a light pull down.
		if (flown >= BLEED_AT)
			velocity = new Vec3(velocity.x * 0.96, Math.max(velocity.y - 0.12, -3.5), velocity.z * 0.96);
		else velocity = velocity.add(0.0, -0.025, 0.0);

		// Past BLEED_AT, touching the ground ends the flight.
		boolean ground = !level.noCollision(victim, victim.getBoundingBox().move(velocity).deflate(0.1))
				&& flown >= BLEED_AT;
		// Time runs out once tickCount passes 140; the flight also ends within 2 blocks of the
		// world's bottom.
		if (blocked || underground >= SkeletonColossusMoves.LAUNCH_GROUND || ground || tickCount > 140
				|| to.y < level.getMinBuildHeight() + 2) {
			// When blocked, the crash is placed at the last free point, not inside the obstacle.
			crash(level, owner, victim, blocked ? from : to);
			return;
		}

		// Stores the position with the victim's centre on this tick's end point.
		setPos(to.x, to.y - victim.getBbHeight() * 0.5, to.z);
		if (tickCount % 2 == 0)
			level.sendParticles(ParticleTypes.CLOUD, to.x, to.y, to.z, 4, 0.6, 0.6, 0.6, 0.03);
	}

	private void crash(ServerLevel level, @Nullable com.welnorex.divinity.entity.SkeletonColossusEntity owner,
					   LivingEntity victim, Vec3 at) {
		level.playSound(null, at.x, at.y, at.z,
				com.welnorex.divinity.registry.ModSounds.SKELETON_COLOSSUS_CRASH.get(),
				SoundSource.HOSTILE, 13.0F, 1.0F);
		level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y, at.z, 3, 2.0, 1.0, 2.0, 0.0);
		level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 14, 4.0, 2.0, 4.0, 0.0);
		// Clears recent-hit immunity so the crash damage is not blocked by an earlier hit.
		victim.invulnerableTime = 0;
		Vec3 spill;
		if (owner != null) {
			victim.hurt(com.welnorex.divinity.entity.ColossusSpecialDamage.of(
					owner, this, CAUSE), SkeletonColossusEntity.CRASH);
			// The crater goes on the ground below the crash point, if there is any within reach.
			double g = com.welnorex.divinity.entity.ColossusEntity.groundBelow(
					level, at.x, at.y + 2.0, at.z, 8.0);
			var floor = new net.minecraft.world.phys.Vec3(at.x, Double.isNaN(g) ? at.y : g, at.z);
			com.welnorex.divinity.entity.ColossusTerrain.crater(level, owner, floor,
					SkeletonColossusMoves.CRASH_CRATER, 3.5, true, random, 900);
			// Everything else around the crash is knocked away, less at the edge; foes are struck.
			for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
					new net.minecraft.world.phys.AABB(at, at).inflate(20.0, 10.0, 20.0),
					e -> e != victim
							&& e.isAlive()
							&& !(e instanceof com.welnorex.divinity.entity.ColossusEntity)
							&& !com.welnorex.divinity.entity.ColossusCarrierEntity.carried(e)
							&& !com.welnorex.divinity.entity.ColossusGiants.rising(e)
							&& (!(e instanceof net.minecraft.world.entity.player.Player p)
									|| (!p.isCreative() && !p.isSpectator())))) {
				// Horizontal distance only. The box reaches 20 out, but anything beyond 18 is
				// skipped.
				double d = Math.sqrt((e.getX() - at.x) * (e.getX() - at.x)
						+ (e.getZ() - at.z) * (e.getZ() - at.z));
				if (d > SkeletonColossusMoves.CRASH_SHOCK) continue;
				// Force goes from full at the centre to 0.6 at 18 blocks; at 9 blocks it is 0.8.
				double k = 1.0 - 0.4 * d / SkeletonColossusMoves.CRASH_SHOCK; // the edge of the ring still sends them
				if (owner.isFoe(e))
					owner.strike(e, 600.0F, at, 4.0 * k, 1.5 * k);
				else
					com.welnorex.divinity.entity.ColossusEntity.throwAway(e, at, 4.0 * k, 1.5 * k);
			}
			spill = new Vec3(0.0, 0.2, 0.0);
		} else {
			victim.hurt(damageSources().flyIntoWall(), SkeletonColossusEntity.CRASH);
			spill = new Vec3(0.0, 0.2, 0.0);
		}
		release(spill);
		discard();
	}

	/** Ejects the victim with {@code spill} as their velocity and frees a grounded player.
	 *  {@link #letting} is set for the whole ejection. */
	private void release(Vec3 spill) {
		LivingEntity victim = victim();
		// Set inside try/finally, so holds reports false for the whole ejection and letting is
		// cleared even if ejecting throws.
		letting = true;
		try {
			ejectPassengers();
		} finally {
			letting = false;
		}
		if (victim != null) {
			victim.setDeltaMovement(spill);
			victim.hasImpulse = true;
			// The impulse flags push the new velocity to the client.
			victim.hurtMarked = true;
			victim.fallDistance = 0.0F;
		}
		if (victim instanceof ServerPlayer p) com.welnorex.divinity.entity.ColossusGrounding.free(p);
	}

	/** True while {@code passenger} rides this launch on the server and is not being ejected. */
	public boolean holds(Entity passenger) {
		return !level().isClientSide && !letting && !isRemoved() && hasPassenger(passenger);
	}

	/** Ends the launch early, dropping {@code victim}. False for anything not riding this launch. */
	public boolean burst(LivingEntity victim) {
		// Compares instances, so only the creature actually riding this launch can end it.
		if (!(level() instanceof ServerLevel) || victim() != victim || !holds(victim)) return false;
		release(new Vec3(0.0, 0.2, 0.0));
		discard();
		return true;
	}

	/** Seats the passenger so that its vehicle attachment point is offset from this position. */
	public Vec3 getPassengerRidingPosition(Entity passenger) {
		Vec3 seat = passenger.getVehicleAttachmentPoint(this);
		return position().add(seat);
	}

	/** Dismounts the passenger at this entity's own position. */
	@Override
	public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
		// Riding position minus the seat offset is this entity's own position.
		return getPassengerRidingPosition(passenger).subtract(passenger.getVehicleAttachmentPoint(this));
	}

	/** Carries one body at a time. */
	@Override
	protected boolean canAddPassenger(Entity passenger) {
		return getPassengers().isEmpty();
	}

	@Override
	public void remove(RemovalReason reason) {
		// Every removal ejects the rider. After an earlier release no passenger is left and this
		// does nothing.
		if (!level().isClientSide) release(Vec3.ZERO);
		super.remove(reason);
	}

	@Override
	public boolean isPickable() {
		return false;
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		// Stays visible up to 400 blocks away.
		return distance < 400.0 * 400.0;
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
		// A launch read from a save only lets its rider go on its next tick.
		loaded = true;
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {}
}
