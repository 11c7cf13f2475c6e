package com.welnorex.divinity.entity;

import com.welnorex.divinity.entity.colossus.SpiderColossusMoves;
import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.registry.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * An egg sac thrown by a spider colossus. It ripens on a clock: left alone it
 * hatches and the spiders inside come out ({@link SpiderHive}); if something
 * breaks it first it bursts without hatching.
 */
public class SpiderEggSacEntity extends Entity {
	public static final float HEALTH = 60F;

	private static final EntityDataAccessor<Integer> DATA_AGE = SynchedEntityData.defineId(SpiderEggSacEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> DATA_HATCH = SynchedEntityData.defineId(SpiderEggSacEntity.class, EntityDataSerializers.INT);

	public static final double GRAVITY = 0.08D;
	public static final double DRAG = 0.98D;

	@Nullable
	private java.util.UUID owner;
	private float health = HEALTH;
	/** Ticks lived on the server. */
	private int age;
	private int clientAge;

	public SpiderEggSacEntity(EntityType<? extends SpiderEggSacEntity> type, Level level) {
		super(type, level);
	}

	/**
	 * Throws one from the colossus, lobbed at {@code to} so that it lands there.
	 * <p>
	 * The velocity is exact, not guessed: gravity and drag are constants, so the
	 * trajectory is a known function of the launch velocity, and we solve for it by
	 * bisection.
	 *
	 * @param clock flight time in ticks; the sac hatches 100 ticks after that
	 */
	@Nullable
	public static SpiderEggSacEntity fling(ServerLevel level, SpiderColossusEntity owner, Vec3 from, Vec3 to, int clock) {
		SpiderEggSacEntity sac = ModEntities.SPIDER_EGG_SAC.get().create(level);
		if (sac == null) return null;
		sac.owner = owner.getUUID();
		// The sac hatches once its server age reaches this value, so it ripens for 100 ticks after
		// landing. For example, a 40-tick flight hatches at age 140.
		sac.entityData.set(DATA_HATCH, clock + SpiderColossusMoves.HATCH);
		sac.moveTo(from.x, from.y, from.z, owner.getRandom().nextFloat() * 360F, 0F);
		// The horizontal velocity is divided by the drag sum from velocity(), so the sac lands on
		// target only while it stays airborne for the whole flight.
		sac.setDeltaMovement(velocity(from, to, clock));
		level.addFreshEntity(sac);
		return sac;
	}

	/**
	 * The launch velocity that carries a ball from {@code from} to {@code to} in
	 * exactly {@code ticks}, under this entity's gravity and drag.
	 * <p>
	 * The height reached rises with the launch speed, so bisecting it converges on
	 * the vertical component that lands true.
	 */
	public static Vec3 velocity(Vec3 from, Vec3 to, int ticks) {
		// horizontal drag sums geometrically
		double spread = (1D - Math.pow(DRAG, ticks)) / (1D - DRAG);

		// vertical: bisect on the launch speed, simulating each candidate tick by tick
		double lo = -4D, hi = 6D;
		// Forty halvings of the 10-wide start range leave a gap of about 1e-11. A height that no
		// speed in [-4, 6] can reach settles on the nearer end instead.
		for (int i = 0; i < 40; i++) {
			double mid = (lo + hi) * 0.5D;
			double y = 0D, v = mid;
			for (int t = 0; t < ticks; t++) {
				v -= GRAVITY;
				y += v;
				v *= DRAG;
			}
			// More launch speed always means more height after a fixed number of ticks. So falling
			// short raises the lower bound, and overshooting lowers the upper.
			if (y < to.y - from.y) lo = mid;
			else hi = mid;
		}
		// The horizontal sum is 1 + 0.98 + ... + 0.98^(ticks-1). At 40 ticks that is about 27.7,
		// so a 10-block gap needs about 0.36 per tick.
		return new Vec3((to.x - from.x) / spread, (lo + hi) * 0.5D, (to.z - from.z) / spread);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(DATA_AGE, 0);
		// The 100 here matches the fallback used when a saved sac has no SacHatch.
		builder.define(DATA_HATCH, SpiderColossusMoves.HATCH);
	}

	@Nullable
	public java.util.UUID owner() {return owner;}

	/** How ripe it looks, for the client's swollen-up animation. */
	public float ripeness(float partialTick) {
		// Math.max keeps a zero hatch time from dividing by zero, and Math.min holds ripeness at 1
		// past hatch time.
		return Math.min(1F, (clientAge + partialTick) / Math.max(1, entityData.get(DATA_HATCH)));
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		super.onSyncedDataUpdated(key);
		// the client grows for as long as the server says it has, rather than free-running its own guess
		if (DATA_AGE.equals(key)) clientAge = entityData.get(DATA_AGE);
	}

	@Override
	public void tick() {
		super.tick();
		// gravity first, then motion, then drag: the same order velocity() simulates
		Vec3 v = this.getDeltaMovement();
		// Gravity is only added while airborne, so a landed sac does not sink into the ground.
		if (!this.onGround()) v = v.add(0D, -GRAVITY, 0D);
		this.setDeltaMovement(v);
		this.move(net.minecraft.world.entity.MoverType.SELF, v);
		boolean flying = !this.onGround();
		v = this.getDeltaMovement().multiply(flying ? DRAG : 0.6D, DRAG, flying ? DRAG : 0.6D);
		// Once on the ground the sac stops dead, with no sliding or bouncing.
		if (this.onGround()) v = Vec3.ZERO;
		this.setDeltaMovement(v);

		// The client only advances its own age for the animation. Sounds, hatching and damage
		// happen only on the server.
		if (this.level().isClientSide) {
			clientAge++;
			return;
		}

		age++;
		// Age is synced on the first tick so the client starts from the right value, then every 20
		// ticks. In between, the client counts on its own.
		if (age % 20 == 0 || age == 1) {
			this.entityData.set(DATA_AGE, age);
		}

		// a pulse every three seconds, louder as it ripens
		if (age % 60 == 0 && this.level() instanceof ServerLevel level) {
			// Volume climbs from about 1 toward 2 at hatching. With a hatch time of 140, the pulse
			// at age 120 plays at about 1.86.
			level.playSound(null, this.getX(), this.getY(), this.getZ(), ModSounds.SPIDER_EGG_PULSE.get(), SoundSource.HOSTILE, 1F + age / (float) (int) this.entityData.get(DATA_HATCH), 0.7F + this.random.nextFloat() * 0.2F);
		}

		if (age >= this.entityData.get(DATA_HATCH) && this.level() instanceof ServerLevel level) {
			// hatch() runs before burst() because it needs the sac's position and owner before
			// discard. With no living owner loaded, no spiders come out, but the hatch sound still
			// plays.
			SpiderHive.hatch(level, this);
			burst(level, true);
		}
	}

	/**
	 * Breaks open. With the young it is a hatching; without them it is something the
	 * player smashed, and what flies out is only silk and smoke.
	 */
	private void burst(ServerLevel level, boolean hatched) {
		level.sendParticles(net.minecraft.core.particles.ParticleTypes.ITEM_COBWEB, this.getX(), this.getY() + 1.5D, this.getZ(), 40, 1.4D, 1.2D, 1.4D, 0.15D);
		level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD, this.getX(), this.getY() + 1D, this.getZ(), 10, 1D, 0.6D, 1D, 0.05D);
		level.playSound(null, this.getX(), this.getY(), this.getZ(), hatched ? ModSounds.SPIDER_EGG_HATCH.get() : ModSounds.SPIDER_EGG_BURST.get(), SoundSource.HOSTILE, 3.0F, 0.8F + this.random.nextFloat() * 0.2F);
		this.discard();
	}

	@Override
	public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
		// nothing dies to its own side, and nothing dies to its own kind
		if (this.level().isClientSide || this.isRemoved() || this.isInvulnerableTo(source)) return false;
		Entity by = source.getEntity();
		// The colossus and its workers cannot break their own sacs. Only other sources wear down
		// the health.
		if (by instanceof SpiderColossusEntity || SpiderHive.worker(by)) return false;

		this.markHurt();
		health -= amount;
		if (this.level() instanceof ServerLevel level) {
			level.sendParticles(net.minecraft.core.particles.ParticleTypes.ITEM_COBWEB, this.getX(), this.getY() + 1.5D, this.getZ(), 6, 0.8D, 0.8D, 0.8D, 0.05D);
			// Dying to damage bursts without calling hatch(), so no spiders appear.
			if (health <= 0F) burst(level, false);
		}
		return true;
	}

	@Override
	public boolean isPickable() {
		return !this.isRemoved();
	}

	@Override
	public boolean isAttackable() {
		return true;
	}

	@Override
	public boolean canBeCollidedWith() {
		// The sac is not solid, but isPickable and isAttackable still let it be struck.
		return false;
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
		if (tag.hasUUID("SacOwner")) owner = tag.getUUID("SacOwner");
		age = tag.getInt("SacAge");
		this.entityData.set(DATA_HATCH, tag.contains("SacHatch") ? tag.getInt("SacHatch") : SpiderColossusMoves.HATCH);
		health = tag.contains("SacHealth") ? tag.getFloat("SacHealth") : HEALTH;
		// Pushing the loaded age to the synced value lets a reloaded sac's client resume at the
		// right ripeness.
		this.entityData.set(DATA_AGE, age);
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
		// A sac without an owner is saved without SacOwner and loads back with a null owner.
		if (owner != null) tag.putUUID("SacOwner", owner);
		tag.putInt("SacAge", age);
		tag.putInt("SacHatch", this.entityData.get(DATA_HATCH));
		tag.putFloat("SacHealth", health);
	}
}
