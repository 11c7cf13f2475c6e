/*
 * A creeper that counts its own server-side fuse and, when the fuse fills, sets off a blast that
 * hurts players passing ArchetypeRules.canHarm, pushes them and discards itself, in place of a
 * normal explosion. Act and mark live in synced entity data, which ArchetypeAnim reads each client
 * tick. Each tick runs the fuse first, then the vanilla tick, then ArchetypeRules.serverTick on
 * the server or the animation tick on the client. Damage, targeting, spawning and death go through
 * ArchetypeRules and Archetypes, while loot, experience, despawning, fall damage and charging are
 * switched off.
 */
package com.welnorex.divinity.entity.archetype;

import com.welnorex.divinity.registry.ModDamageTypes;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.SwellGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The creeper archetype. Instead of exploding, a full fuse ends in an
 * unmaking blast that damages only players and breaks no blocks.
 */
public class ArchetypeCreeper extends Creeper implements Archetype {

	public static final double SPEED = 0.30;

	/**
	 * Measured from the blast centre to the nearest point of a player's box; it also widens the
	 * culling box while the creeper swells.
	 */
	public static final double BLAST_RADIUS = 6.0;

	/** Damage at the centre of the blast. */
	public static final float BLAST_CENTRE = 9000.0F;

	/** Damage at the edge of the blast radius. */
	public static final float BLAST_EDGE = 3000.0F;

	/** Fuse ticks until the blast. */
	public static final int FUSE = 30;

	/**
	 * The packed act from ArchetypeAct, synced so the client animation can see phase and serial
	 * changes; it starts as IDLE.
	 */
	private static final EntityDataAccessor<Integer> DATA_ACT = SynchedEntityData.defineId(ArchetypeCreeper.class,
			EntityDataSerializers.INT);
	/**
	 * Synced mark, defined as a zero vector until the rules set it.
	 */
	private static final EntityDataAccessor<Vector3f> DATA_MARK = SynchedEntityData.defineId(ArchetypeCreeper.class,
			EntityDataSerializers.VECTOR3);

	/**
	 * Null until archetypeCore() first builds it, so read it only through that accessor.
	 */
	@Nullable
	private ArchetypeCore core;
	/**
	 * Built on first use by archetypeAnim(), which this class calls only on the client branch of
	 * tick.
	 */
	@Nullable
	private ArchetypeAnim anim;

	/** server-side fuse; reaching {@link #FUSE} sets off the blast */
	private int fuse;

	/** the blast has already happened */
	private boolean blasted;

	public ArchetypeCreeper(EntityType<? extends Creeper> type, Level level) {
		super(type, level);
		// No experience reward, matching shouldDropExperience returning false.
		xpReward = 0;
		ArchetypeRules.init(this);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// The creeper's vanilla attributes, adjusted by the shared archetype rules with this
		// class's speed.
		return ArchetypeRules.attributes(Creeper.createAttributes(), SPEED, 9000.0);
	}

	@Override
	public ArchetypeKind kind() {
		return ArchetypeKind.CREEPER;
	}

	@Override
	public ArchetypeCore archetypeCore() {
		if (core == null) {
			core = new ArchetypeCore();
		}
		return core;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		// The parent's synced fields must be defined before these two are added.
		super.defineSynchedData(builder);
		builder.define(DATA_ACT, ArchetypeAct.IDLE);
		builder.define(DATA_MARK, new Vector3f());
	}

	@Override
	public int archetypeAct() {
		return entityData.get(DATA_ACT);
	}

	@Override
	public void setArchetypeAct(int act) {
		entityData.set(DATA_ACT, act);
	}

	@Override
	public Vector3f archetypeMark() {
		return entityData.get(DATA_MARK);
	}

	@Override
	public void setArchetypeMark(Vector3f mark) {
		entityData.set(DATA_MARK, mark);
	}

	@Override
	public ArchetypeAnim archetypeAnim() {
		if (anim == null) {
			anim = new ArchetypeAnim();
		}
		return anim;
	}

	@Override
	protected void registerGoals() {
		// Unfold at priority 0 outranks every other goal; SwellGoal sets the swell direction that
		// tick reads to drive the fuse.
		goalSelector.addGoal(0, new ArchetypeGoals.Unfold(this));
		goalSelector.addGoal(1, new FloatGoal(this));
		goalSelector.addGoal(2, new SwellGoal(this));
		goalSelector.addGoal(4, new ArchetypeGoals.Hunt(this, 1.0, 20, false));
		goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
		goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
		goalSelector.addGoal(6, new RandomLookAroundGoal(this));
		targetSelector.addGoal(1, new ArchetypeGoals.Prey(this));
	}

	@Override
	public void setTarget(@Nullable LivingEntity target) {
		// Every target assignment, from goals or elsewhere, is first filtered by
		// ArchetypeRules.admissible, which may turn it into null.
		super.setTarget(ArchetypeRules.admissible(this, target));
	}

	@Override
	public void tick() {
		// The fuse is driven here, before super.tick(); a full fuse sets off the
		// blast in place of the vanilla explosion.
		if (!level().isClientSide && isAlive() && level() instanceof ServerLevel server) {
			// Ignition forces the fuse up by one each tick; otherwise the swell direction can also
			// be -1, draining it. For example, fuse 29 with direction 1 gives 30, which reaches
			// FUSE.
			int dir = isIgnited() ? 1 : getSwellDir();
			// Clamped at 0, so a draining fuse never goes negative.
			int next = Math.max(0, fuse + dir);
			if (next >= FUSE) {
				unmakingBlast(server);
				// Returning skips super.tick and the rules tick, because the creeper has just been
				// discarded.
				return;
			}
			// The start sounds play only on a rise from 0, so a fuse that drains fully and starts
			// again plays them again.
			if (fuse == 0 && next > 0) {
				// the fuse starts
				server.playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE, getSoundSource(),
						1.6F, 0.5F);
				server.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_POWER_SELECT, getSoundSource(), 0.6F,
						0.6F);
			}
			fuse = next;
		}
		super.tick();

		if (!level().isClientSide) {
			ArchetypeRules.serverTick(this);
		} else {
			archetypeAnim().tick(this);
		}
	}

	/**
	 * Damages every harmable player within {@link #BLAST_RADIUS}, falling off
	 * linearly from {@link #BLAST_CENTRE} to {@link #BLAST_EDGE}, pushes them
	 * away and removes this creeper. Runs at most once.
	 */
	void unmakingBlast(ServerLevel level) {
		// Guards against a second blast if this is reached again before removal.
		if (blasted) {
			return;
		}
		blasted = true;
		// The blast centre sits at half the creeper's height.
		Vec3 c = position().add(0, getBbHeight() * 0.5, 0);
		DamageSource source = ModDamageTypes.panoptesUnmaking(this);

		for (Player player : level.players()) {
			if (!ArchetypeRules.canHarm(player)) {
				continue;
			}
			// distance from the blast centre to the nearest point of the player's box
			AABB box = player.getBoundingBox();
			// Clamping each axis gives the box point nearest the centre; if the centre lies inside
			// the box, d is 0 and the full centre damage applies.
			double dx = Mth.clamp(c.x, box.minX, box.maxX) - c.x;
			double dy = Mth.clamp(c.y, box.minY, box.maxY) - c.y;
			double dz = Mth.clamp(c.z, box.minZ, box.maxZ) - c.z;
			double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
			if (d > BLAST_RADIUS) {
				continue;
			}
			// Linear falloff: at d 0 the hit is 9000, at d 3 it is 9000 - 6000 * 0.5 = 6000, and
			// at d 6 it is 3000.
			float hit = (float) (BLAST_CENTRE - (BLAST_CENTRE - BLAST_EDGE) * (d / BLAST_RADIUS));
			// Knockback follows only when the hurt call reports that damage was taken.
			if (player.hurt(source, hit)) {
				// horizontal knockback, weaker toward the edge
				Vec3 away = player.position().subtract(c).multiply(1, 0, 1);
				// A player straight above or below gives a near-zero horizontal vector, which is
				// skipped rather than normalized.
				if (away.lengthSqr() > 0.0001) {
					// Push strength is 1.1 at the centre and 1.1 * 0.5 = 0.55 at the radius edge.
					away = away.normalize().scale(1.1 * (1.0 - d / BLAST_RADIUS * 0.5));
					player.push(away.x, 0.35, away.z);
					// Marks the player so the changed velocity is sent to the client.
					player.hurtMarked = true;
				}
			}
		}

		flash(level, c);

		gameEvent(GameEvent.EXPLODE);
		// The creeper is flagged dead and discarded at once, skipping the usual dying sequence.
		dead = true;
		discard();
	}

	/** The blast's particles and sounds: a flash, an explosion, a ring of end rods and gold dust. */
	private void flash(ServerLevel level, Vec3 c) {
		level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0, 0, 0, 0);
		level.sendParticles(ParticleTypes.EXPLOSION, c.x, c.y, c.z, 3, 0.8, 0.6, 0.8, 0);

		// 48 beams spaced 7.5 degrees apart; with a count of 0, each sendParticles call emits one
		// particle that uses the offsets as a direction and 0.55 as its speed.
		int beams = 48;
		for (int i = 0; i < beams; i++) {
			double a = i * (Math.PI * 2 / beams);
			double cos = Math.cos(a);
			double sin = Math.sin(a);
			level.sendParticles(ParticleTypes.END_ROD, c.x + cos * 0.8, getY() + 0.3, c.z + sin * 0.8, 0, cos, 0.02,
					sin, 0.55);
		}

		level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 40, 0.6, 0.6, 0.6, 0.35);
		level.sendParticles(ArchetypeRules.GOLD_DUST, c.x, c.y, c.z, 90, 2.4, 1.4, 2.4, 0);
		level.sendParticles(ArchetypeRules.WHITE_GOLD, c.x, c.y, c.z, 40, 1.6, 1.0, 1.6, 0);

		level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(), getSoundSource(), 4.0F,
				1.05F + getRandom().nextFloat() * 0.1F);
		level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_BLOCK_RESONATE, getSoundSource(), 2.5F, 1.4F);
	}

	@Override
	public AABB getBoundingBoxForCulling() {
		// while swelling, keep rendering as long as the blast radius is in view
		AABB box = super.getBoundingBoxForCulling();
		// Inflated by the blast radius plus half a block sideways, so the swelling creeper keeps
		// rendering while any of that area is in view.
		return getSwelling(1.0F) > 0 ? box.inflate(BLAST_RADIUS + 0.5, 0.5, BLAST_RADIUS + 0.5) : box;
	}

	@Override
	protected void customServerAiStep() {
		super.customServerAiStep();
		// Flight and special moves run after the vanilla AI step each server tick.
		ArchetypeFlight.tick(this);
		ArchetypeSpecials.tick(this);
	}

	@Override
	protected void updateWalkAnimation(float distance) {
		// no walk animation while floating
		super.updateWalkAnimation(isNoGravity() ? 0 : distance);
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
			MobSpawnType spawnType, @Nullable SpawnGroupData spawnGroupData) {
		// Skips the parent's spawn setup and hands the group data back unchanged.
		Archetypes.prepare(this);
		return spawnGroupData;
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// A source rejected by the rules never reaches the parent's damage handling and reports no
		// hit.
		return !ArchetypeRules.rejects(source) && super.hurt(source, amount);
	}

	@Override
	public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
		return false;
	}

	@Override
	public int getMaxFallDistance() {
		return ArchetypeRules.MAX_FALL;
	}

	@Override
	public void thunderHit(ServerLevel level, LightningBolt lightning) {
	}

	@Override
	public boolean isPowered() {
		// Never charged, whatever the parent's charge state would say.
		return false;
	}

	@Override
	public boolean canDropMobsSkull() {
		return false;
	}

	@Override
	public boolean canTrample(BlockState state, BlockPos pos, float fallDistance) {
		return false;
	}

	@Override
	public float getVoicePitch() {
		return super.getVoicePitch() * 0.8F;
	}

	@Override
	public boolean removeWhenFarAway(double distance) {
		// With requiresCustomPersistence and shouldDespawnInPeaceful, this keeps the creeper from
		// despawning by distance or in peaceful difficulty.
		return false;
	}

	@Override
	public boolean requiresCustomPersistence() {
		return true;
	}

	@Override
	protected boolean shouldDespawnInPeaceful() {
		return false;
	}

	@Override
	public boolean shouldDropExperience() {
		return false;
	}

	@Override
	protected boolean shouldDropLoot() {
		return false;
	}

	@Override
	protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
	}

	@Override
	protected void tickDeath() {
		// once the death animation has removed the body, it shatters
		super.tickDeath();
		// Shattering waits until the parent has marked the body removed, and happens only on the
		// server.
		if (isRemoved() && level() instanceof ServerLevel server) {
			ArchetypeRules.shatter(server, this);
		}
	}
}
