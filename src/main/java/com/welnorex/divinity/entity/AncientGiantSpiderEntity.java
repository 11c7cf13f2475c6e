/*
 * Runs a large hostile spider on the server that chases one target, climbs walls toward it, breaks
 * blocks in its way, raises swarms of tagged cave-spider minions and plays timed special attacks:
 * a pounce leap with a landing shockwave, a web volley, a venom spray, a silk hook and brood egg
 * sacs. Each server tick, aiStep counts down the cooldowns, moves in-flight web shots and egg
 * sacs, and settles on a target through memory and a wall-sense scan. It then either advances the
 * current action or picks a new one, falling back to pursuit and rapid bites. startAction and
 * endAction share the action and actionAge fields and publish a serial plus action id through
 * synced data, which the client turns into animation timing. Minions are matched by an owner tag
 * holding this entity's UUID and are tracked by UUID; only the initial-swarm flag is saved, so the
 * tracked set is rebuilt by a scan after loading.
 */
package com.welnorex.divinity.entity;

import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.registry.ModTags;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.monster.CaveSpider;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

import org.joml.Vector3f;

/**
 * Wall climbing is decided in tick; every other server behaviour runs from aiStep. The client side
 * reads only the synced action state and the biting flag.
 */
public final class AncientGiantSpiderEntity extends Monster {
	/**
	 * Every minion spawned here carries this shared tag. Ownership is never judged by it;
	 * isOwnMinion checks the per-owner tag instead.
	 */
	public static final String MINION_TAG = "divinity_ags_minion";
	/**
	 * Joined with this entity's UUID to form a tag unique to one giant, so two giants never treat
	 * each other's minions as their own.
	 */
	private static final String OWNER_TAG_PREFIX = "divinity_ags_owner_";
	/**
	 * Key for the one field this class writes to NBT; all other state here starts fresh after a
	 * load.
	 */
	private static final String INITIAL_SWARM_NBT = "DivinityInitialSpiderSwarmSpawned";
	/**
	 * Melee reach grows the bounding box by 2.5 blocks sideways and 1.25 blocks vertically; the
	 * target's box must intersect the grown box for a bite.
	 */
	private static final double MELEE_REACH_HORIZONTAL = 2.5D;
	private static final double MELEE_REACH_VERTICAL = 1.25D;
	/**
	 * Ticks between bite attempts. Because tryRapidMelee clears the target's invulnerableTime, a
	 * target in reach can be hit every second tick.
	 */
	private static final int MELEE_ATTACK_INTERVAL = 2;
	/**
	 * 20 * 60 gives 1200 ticks, one minute at 20 ticks per second; amplifier 4 is effect level
	 * five.
	 */
	private static final int DEBUFF_DURATION = 20 * 60;
	private static final int DEBUFF_AMPLIFIER = 4;
	private static final double COMBAT_NAVIGATION_SPEED = 1.28D;
	/**
	 * Used twice in tick: as the minimum upward speed while climbing and as the damping factor on
	 * horizontal motion.
	 */
	private static final double WALL_CLIMB_SPEED = 0.72D;
	/**
	 * Sideways push into the wall, large enough to keep the body touching the wall so that the
	 * climb can continue on the next tick.
	 */
	private static final double WALL_PRESS_SPEED = 0.24D;
	private static final double WALL_PROBE_DISTANCE = 0.30D;
	/**
	 * The target's feet must be more than one block above this entity's feet before the height
	 * alone is reason to climb.
	 */
	private static final double WALL_CLIMB_TARGET_HEIGHT_TRIGGER = 1.0D;
	private static final int DIRECT_PURSUIT_REFRESH_INTERVAL = 2;
	private static final int NAVIGATION_REFRESH_INTERVAL = 20;
	/**
	 * Squared distance, so a new path is only requested once the target has moved 4 blocks from
	 * the last path goal.
	 */
	private static final double PATH_TARGET_RECALC_DISTANCE_SQR = 16.0D;

	/**
	 * A leap needs a horizontal distance of 22 to 80 blocks, is rolled every 10 ticks with a 28%
	 * chance, and then waits 180 to 280 ticks, since nextInt(101) yields 0 to 100.
	 */
	private static final double LEAP_MIN_DISTANCE = 22.0D;
	private static final double LEAP_MAX_DISTANCE = 80.0D;
	private static final int LEAP_CHECK_INTERVAL = 10;
	private static final float LEAP_TRIGGER_CHANCE = 0.28F;
	private static final int LEAP_COOLDOWN_MIN = 180;
	private static final int LEAP_COOLDOWN_VARIATION = 101;
	/**
	 * Upper bound on airborne ticks; if no landing is detected in that time, tickLeap ends the
	 * pounce without an impact.
	 */
	private static final int LEAP_FAILSAFE_TICKS = 120;
	private static final double LEAP_VERTICAL_SPEED = 2.20D;
	private static final double LEAP_MIN_HORIZONTAL_SPEED = 1.00D;
	private static final double LEAP_MAX_HORIZONTAL_SPEED = 1.90D;
	private static final double LEAP_ASCENDING_STEER = 0.10D;
	private static final double LEAP_DESCENDING_STEER = 0.24D;

	/**
	 * The shockwave reaches 10 blocks horizontally, scaling damage from 250 at the centre down to
	 * 120 at the edge.
	 */
	private static final double LEAP_SHOCKWAVE_RADIUS = 10.0D;
	private static final float LEAP_SHOCKWAVE_MAX_DAMAGE = 250.0F;
	private static final float LEAP_SHOCKWAVE_MIN_DAMAGE = 120.0F;
	private static final double LEAP_SHOCKWAVE_MAX_KNOCKBACK = 4.50D;
	/**
	 * The landing crater removes a disc of radius 6 around the block under the feet, 4 layers
	 * deep.
	 */
	private static final int LEAP_CRATER_RADIUS = 6;
	private static final int LEAP_CRATER_DEPTH = 4;

	/**
	 * Action ids must stay below 16, because they are packed into the low four bits of
	 * DATA_ACTION_STATE.
	 */
	public static final int ACTION_NONE = 0;
	public static final int ACTION_POUNCE = 1;
	public static final int ACTION_LAND = 2;
	public static final int ACTION_WEB = 3;
	public static final int ACTION_VENOM = 4;
	public static final int ACTION_HOOK = 5;
	public static final int ACTION_BROOD = 6;

	/**
	 * All action timings below count actionAge, which tickAction raises by one before each action
	 * step, so the first step sees age 1.
	 */
	public static final int POUNCE_CROUCH_TICKS = 10;
	public static final int LAND_TOTAL_TICKS = 12;
	/**
	 * The three web shots fire at ages 12, 15 and 18; the volley then ends at age 26.
	 */
	public static final int WEB_FIRST_SHOT = 12;
	public static final int WEB_SHOT_INTERVAL = 3;
	public static final int WEB_SHOTS = 3;
	public static final int WEB_TOTAL_TICKS = 26;
	/**
	 * Venom sprays on ages 14 to 38 and the action ends at 44.
	 */
	public static final int VENOM_SPRAY_START = 14;
	public static final int VENOM_SPRAY_END = 38;
	public static final int VENOM_TOTAL_TICKS = 44;
	public static final int HOOK_FIRE_TICK = 10;
	public static final int HOOK_TOTAL_TICKS = 44;
	/**
	 * Four sacs are launched at ages 14, 18, 22 and 26; the brood action ends at 34.
	 */
	public static final int BROOD_FIRST_SAC = 14;
	public static final int BROOD_SAC_INTERVAL = 4;
	public static final int BROOD_SACS = 4;
	public static final int BROOD_TOTAL_TICKS = 34;

	/**
	 * A landed cocoon hatches after 50 ticks, giving up to 3 cave spiders, and a flying sac that
	 * hangs motionless for 4 ticks or overstays its planned flight by 30 ticks hatches where it
	 * is.
	 */
	private static final int EGG_HATCH_TICKS = 50;
	private static final int EGG_SPIDERS = 3;
	private static final int EGG_STUCK_TICKS = 4;
	private static final int EGG_FLIGHT_GRACE = 30;
	/**
	 * Standard deviation, in blocks, of the Gaussian scatter added to each sac's aim point around
	 * the target.
	 */
	private static final double EGG_SPREAD = 3.0D;
	private static final double BROOD_MIN_DISTANCE = 16.0D;
	private static final double BROOD_MAX_DISTANCE = 48.0D;

	/**
	 * Web globs travel about 1.6 blocks per tick and lose 0.03 vertical speed per tick; each glob
	 * is dropped after 40 ticks of flight.
	 */
	private static final double WEB_SHOT_SPEED = 1.60D;
	private static final double WEB_SHOT_GRAVITY = 0.03D;
	private static final double WEB_FAN_OFFSET = 4.0D;
	private static final int WEB_SHOT_MAX_AGE = 40;
	private static final int ENSNARE_TICKS = 50;
	private static final double VENOM_RANGE = 14.0D;
	/**
	 * Cosine of the venom cone's half-angle; a victim counts only if its direction from the mouth
	 * is within about 32 degrees of the spray direction.
	 */
	private static final double VENOM_CONE_COS = 0.85D;
	private static final double HOOK_SPEED = 3.00D;
	private static final double HOOK_RANGE = 48.0D;
	private static final double HOOK_PULL_SPEED = 1.35D;
	/**
	 * The hook lets go once the victim's centre is within 7 blocks of the mouth, and the line
	 * snaps after 300 health points of damage are taken while reeling.
	 */
	private static final double HOOK_RELEASE_DISTANCE = 7.0D;
	private static final float HOOK_SNAP_DAMAGE = 300.0F;
	/**
	 * Green dust shared by the spray particles and the lingering venom cloud.
	 */
	public static final DustParticleOptions VENOM_DUST =
			new DustParticleOptions(new Vector3f(0.45F, 0.85F, 0.10F), 1.6F);
	/**
	 * Ticks a finished action keeps blending out on the client.
	 */
	private static final int CLIENT_FADE_TICKS = 6;

	/**
	 * Holds actionSerial shifted left four bits, ORed with the action id, so that restarting the
	 * same action still changes the value.
	 */
	private static final EntityDataAccessor<Integer> DATA_ACTION_STATE =
			SynchedEntityData.defineId(AncientGiantSpiderEntity.class, EntityDataSerializers.INT);
	/**
	 * Synced bite flag, kept true for a short window after each landed bite.
	 */
	private static final EntityDataAccessor<Boolean> DATA_BITING =
			SynchedEntityData.defineId(AncientGiantSpiderEntity.class, EntityDataSerializers.BOOLEAN);

	/**
	 * Nest pressure applies within 20 blocks: every 16 ticks it tries to place 12 to 18 cobwebs,
	 * making up to three attempts per wanted web, within 6.5 blocks of the target.
	 */
	private static final double NEST_RANGE = 20.0D;
	private static final int WEB_INTERVAL = 16;
	private static final int WEB_MIN = 12;
	private static final int WEB_VARIATION = 7;
	private static final int WEB_ATTEMPT_MULTIPLIER = 3;
	private static final double WEB_RADIUS = 6.5D;

	/**
	 * Cap on minions counted for this giant, queued spawns included.
	 */
	private static final int MAX_NEARBY_MINIONS = 48;
	/**
	 * The first swarm queues 16 to 24 spiders; reinforcements queue 8 to 12, every 120 to 180
	 * ticks.
	 */
	private static final int INITIAL_SWARM_MIN = 16;
	private static final int INITIAL_SWARM_VARIATION = 9;
	private static final int REINFORCEMENT_MIN = 8;
	private static final int REINFORCEMENT_VARIATION = 5;
	private static final int SUMMON_COOLDOWN_MIN = 120;
	private static final int SUMMON_COOLDOWN_VARIATION = 61;
	private static final double MINION_SPEED_MULTIPLIER = 1.7D;
	/**
	 * Queued spawns are spread out at two per tick, each trying 8 random ring positions.
	 */
	private static final int SWARM_SPAWNS_PER_TICK = 2;
	private static final int SWARM_SPAWN_POSITION_ATTEMPTS = 8;
	private static final int MINION_REGISTRY_PRUNE_INTERVAL = 100;
	private static final int MINION_LOYALTY_INTERVAL = 20;
	/**
	 * Players within 24 blocks horizontally and 12 vertically can be sensed through walls; this
	 * scan runs every 10 ticks.
	 */
	private static final double WALL_SENSE_HORIZONTAL = 24.0D;
	private static final double WALL_SENSE_VERTICAL = 12.0D;
	/**
	 * Blocks are only broken while the target is within 32 blocks horizontally.
	 */
	private static final double SIEGE_BREAK_HORIZONTAL = 32.0D;
	/**
	 * 900 ticks is 45 seconds of chasing a target that can no longer be seen.
	 */
	private static final int TARGET_MEMORY_TICKS = 900;
	private static final int WALL_SENSE_SCAN_INTERVAL = 10;
	private static final int BLOCKED_CHECK_INTERVAL = 10;
	private static final int BREAK_COOLDOWN_MIN = 100;
	private static final int BREAK_COOLDOWN_VARIATION = 101;
	/**
	 * Blocks whose destroy speed is below this value can be broken, so obsidian itself, at exactly
	 * 50, is spared.
	 */
	private static final float OBSIDIAN_HARDNESS = 50.0F;
	/**
	 * Successive break passes cycle through bands starting 0, 2 and 4 blocks above the feet; each
	 * band is 3 tall, so neighbouring bands overlap by one block.
	 */
	private static final int[] BREAK_BAND_Y = {0, 2, 4};

	/**
	 * Ticks left before the next bite attempt.
	 */
	private int meleeAttackTicks;

	/**
	 * Starts at 80 so that no leap happens in the first four seconds.
	 */
	private int leapCooldown = 80;
	private int leapTicks;
	private boolean leapLeftGround;
	/**
	 * Distance measured when the pounce starts, reused at launch after the crouch instead of being
	 * re-measured.
	 */
	private double pendingLeapDistance;

	private int action = ACTION_NONE;
	private int actionAge;
	/**
	 * Raised on every startAction and masked to 27 bits, so that shifting it left four bits stays
	 * a positive int.
	 */
	private int actionSerial;
	/**
	 * Starting values delay each special attack for a few seconds after spawning.
	 */
	private int webVolleyCooldown = 100;
	private int venomCooldown = 160;
	private int hookCooldown = 120;
	private int broodCooldown = 200;
	private final List<EggSac> eggSacs = new ArrayList<>();
	/**
	 * Ticks left with DATA_BITING set; aiStep clears the flag when this reaches zero.
	 */
	private int bitingTicks;

	/**
	 * Web globs are simulated here as plain positions rather than entities and exist only in
	 * memory.
	 */
	private final List<WebShot> webShots = new ArrayList<>();
	/**
	 * While hookTip is set and hooked is null, the line is still flying; once hooked is set, the
	 * victim is being reeled in.
	 */
	private Vec3 hookTip;
	private Vec3 hookVelocity;
	private LivingEntity hooked;
	/**
	 * Health lost since the current hook started, compared against HOOK_SNAP_DAMAGE.
	 */
	private float hookDamageTaken;

	// Client-side tracking of the synced action and its age, plus a short fade of the last action.
	private int clientAction;
	private int clientActionAge;
	private int clientFadeAction;
	private int clientFadeAge;
	/**
	 * Counts down from CLIENT_FADE_TICKS; the fade getters report nothing once it reaches zero.
	 */
	private int clientFadeTicks;
	/**
	 * Timer for nest-pressure cobweb bursts, separate from the web volley's own cooldown.
	 */
	private int webCooldown;
	private int summonCooldown = 40;
	private boolean initialSwarmSpawned;
	/**
	 * Spawns still owed by queueSwarm, paid out by tickQueuedSwarmSpawns.
	 */
	private int pendingSwarmSpawns;
	private final Set<UUID> trackedMinionUuids = new HashSet<>();
	/**
	 * True for a new entity, which has no minions yet; readAdditionalSaveData clears it so the
	 * next targeted tick rescans the area for tagged minions.
	 */
	private boolean minionRegistryInitialized = true;
	/**
	 * Last target handed to all tracked minions, so they are only retargeted when it changes.
	 */
	private UUID propagatedMinionTargetUuid;
	private int navigationRefreshCooldown;
	/**
	 * Set when a path has been requested; the last* fields hold the target position at that
	 * moment.
	 */
	private boolean pathTargetInitialized;
	private double lastPathTargetX;
	private double lastPathTargetY;
	private double lastPathTargetZ;
	/**
	 * Set by tick and read by onClimbable, so the climb decision of one tick feeds the movement of
	 * the next.
	 */
	private boolean customClimbing;
	/**
	 * A value of -1 means the break timer is not armed; handleObstacleBreaking arms it on the
	 * first blocked tick.
	 */
	private int obstacleBreakTimer = -1;
	private int breakBandIndex;
	/**
	 * Recomputed every 10 ticks by updateBlockedState; it also lets tick start climbing without a
	 * horizontal collision.
	 */
	private boolean terrainBlocked;
	private boolean progressSampleInitialized;
	private double lastProgressX;
	private double lastProgressZ;
	private UUID rememberedTargetUuid;
	/**
	 * Ticks left during which the remembered target may be chased without sight.
	 */
	private int targetMemoryTicks;

	public AncientGiantSpiderEntity(EntityType<? extends Monster> type, Level level) {
		super(type, level);
		// Experience dropped on death.
		this.xpReward = 550;
	}

	/**
	 * Step height 2 lets it walk up two-block rises without jumping; the 96-block follow range
	 * also bounds the target memory checks.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return Monster.createMonsterAttributes()
				.add(Attributes.MAX_HEALTH, 5_000.0D)
				.add(Attributes.ATTACK_DAMAGE, 45.0D)
				.add(Attributes.ARMOR, 26.0D)
				.add(Attributes.ARMOR_TOUGHNESS, 18.0D)
				.add(Attributes.MOVEMENT_SPEED, 0.60D)
				.add(Attributes.FOLLOW_RANGE, 96.0D)
				.add(Attributes.KNOCKBACK_RESISTANCE, 0.85D)
				.add(Attributes.ATTACK_KNOCKBACK, 1.0D)
				.add(Attributes.STEP_HEIGHT, 2.0D);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// Both synced values start idle, so a fresh client shows no action and no bite.
		builder.define(DATA_ACTION_STATE, ACTION_NONE);
		builder.define(DATA_BITING, false);
	}

	@Override
	protected void updateControlFlags() {
		super.updateControlFlags();
		// While targeting or acting, looking is driven by this entity rather than by goals.
		if (this.getTarget() != null || this.action != ACTION_NONE) {
			this.goalSelector.setControlFlag(Goal.Flag.LOOK, false);
		}
		// During an action no goal may move or jump the body.
		if (this.action != ACTION_NONE) {
			this.goalSelector.setControlFlag(Goal.Flag.MOVE, false);
			this.goalSelector.setControlFlag(Goal.Flag.JUMP, false);
		}
	}

	@Override
	protected void registerGoals() {
		this.goalSelector.addGoal(1, new FloatGoal(this));
		this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 80.0F));
		this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));
		this.targetSelector.addGoal(0, new HurtByTargetGoal(this));
		this.targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, false));
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
			MobSpawnType spawnType, SpawnGroupData spawnGroupData) {
		SpawnGroupData data = super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData);
		for (Entity passenger : List.copyOf(this.getPassengers())) {
			passenger.discard();
		}
		this.ejectPassengers();
		this.setCanPickUpLoot(false);
		return data;
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putBoolean(INITIAL_SWARM_NBT, this.initialSwarmSpawned);
	}

	/**
	 * Setting the initial-swarm flag stops tickNestPressure from queueing the opening swarm for
	 * this giant.
	 */
	public void markWorker() {
		this.initialSwarmSpawned = true;
	}

	/**
	 * Clearing the remembered UUID as well as the target stops updateTargetAwareness from
	 * restoring the same target on the next tick.
	 */
	public void forgetTarget() {
		this.setTarget(null);
		this.rememberedTargetUuid = null;
		this.targetMemoryTicks = 0;
	}

	@Override
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		return !SpiderHive.worker(this) && super.removeWhenFarAway(distanceToClosestPlayer);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		this.initialSwarmSpawned = tag.getBoolean(INITIAL_SWARM_NBT);
		this.trackedMinionUuids.clear();
		this.minionRegistryInitialized = false;
		this.propagatedMinionTargetUuid = null;
		this.pendingSwarmSpawns = 0;
		this.pathTargetInitialized = false;
	}

	@Override
	public void tick() {
		super.tick();
		if (this.level().isClientSide) {
			this.tickClientAnimation();
			this.customClimbing = false;
			return;
		}

		// No climbing while an action runs or while ColossusCarrierEntity.carried reports this
		// entity.
		if (this.action != ACTION_NONE || ColossusCarrierEntity.carried(this)) {
			this.customClimbing = false;
			return;
		}
		LivingEntity target = this.getTarget();
		if (target == null || !target.isAlive()) {
			this.customClimbing = false;
			return;
		}
		Direction wall = this.findAdjacentClimbWall(target);
		boolean targetAbove = target.getBoundingBox().minY > this.getBoundingBox().minY + WALL_CLIMB_TARGET_HEIGHT_TRIGGER;
		// A wall beside the body is required, plus one reason: the target is higher, the body is
		// pressed against something, or progress has stalled.
		boolean shouldClimb = wall != null && (targetAbove || this.horizontalCollision || this.terrainBlocked);
		this.customClimbing = shouldClimb;
		if (!shouldClimb) {
			return;
		}
		Vec3 motion = this.getDeltaMovement();
		// For an east wall, pressX is +0.24 and pressZ is 0; the push keeps the wall touching so
		// onClimbable stays true.
		double pressX = wall.getStepX() * WALL_PRESS_SPEED;
		double pressZ = wall.getStepZ() * WALL_PRESS_SPEED;
		// Example: motion (0.5, -0.1, 0) beside an east wall becomes (0.5 * 0.72 + 0.24, 0.72, 0)
		// = (0.6, 0.72, 0).
		this.setDeltaMovement(motion.x * WALL_CLIMB_SPEED + pressX,
				Math.max(motion.y, WALL_CLIMB_SPEED),
				motion.z * WALL_CLIMB_SPEED + pressZ);
		this.hasImpulse = true;
		// Resetting fall distance every climbing tick keeps a long climb from turning into fall
		// damage when it ends.
		this.fallDistance = 0.0F;
	}

	@Override
	public boolean onClimbable() {
		// Climbing physics only apply while this entity has decided to climb a wall toward its target.
		return this.customClimbing || super.onClimbable();
	}

	/**
	 * Tests walls in the order toward the target, its clockwise side, its counter-clockwise side,
	 * then behind, and returns the first direction with blocks, or null when all four are open.
	 */
	private Direction findAdjacentClimbWall(LivingEntity target) {
		Direction preferred = this.horizontalDirectionToward(target);
		Direction[] order = {
				preferred,
				preferred.getClockWise(),
				preferred.getCounterClockWise(),
				preferred.getOpposite(),
		};
		for (Direction direction : order) {
			if (this.hasBlockWall(direction)) {
				return direction;
			}
		}
		return null;
	}

	/**
	 * Moves the box 0.3 blocks sideways and 0.05 up, so that the floor under the feet doesn't
	 * count as a wall, and reports any block collision in that spot.
	 */
	private boolean hasBlockWall(Direction direction) {
		// Shift the bounding box slightly sideways (and a hair up, off the floor) and test for blocks.
		AABB probe = this.getBoundingBox().move(
				direction.getStepX() * WALL_PROBE_DISTANCE,
				0.05D,
				direction.getStepZ() * WALL_PROBE_DISTANCE);
		return !this.level().noBlockCollision(this, probe);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		if (!(this.level() instanceof ServerLevel level)) {
			return;
		}
		// ColossusGiants.watch is called every server tick, before the carried check, so it also
		// runs while this entity is carried.
		ColossusGiants.watch(this);
		if (ColossusCarrierEntity.carried(this)) {
			return;
		}

		// Heals 45 health every 20 ticks, which is 45 per second when damaged.
		if (this.tickCount % 20 == 0 && this.getHealth() < this.getMaxHealth()) {
			this.heal(45.0F);
		}
		if (this.meleeAttackTicks > 0) {
			this.meleeAttackTicks--;
		}
		if (this.leapCooldown > 0) {
			this.leapCooldown--;
		}
		if (this.webCooldown > 0) {
			this.webCooldown--;
		}
		if (this.summonCooldown > 0) {
			this.summonCooldown--;
		}
		if (this.navigationRefreshCooldown > 0) {
			this.navigationRefreshCooldown--;
		}
		if (this.webVolleyCooldown > 0) {
			this.webVolleyCooldown--;
		}
		if (this.venomCooldown > 0) {
			this.venomCooldown--;
		}
		if (this.hookCooldown > 0) {
			this.hookCooldown--;
		}
		if (this.broodCooldown > 0) {
			this.broodCooldown--;
		}
		// The pre-decrement clears the synced flag only on the tick the counter reaches zero, not
		// on every tick.
		if (this.bitingTicks > 0 && --this.bitingTicks == 0) {
			this.entityData.set(DATA_BITING, false);
		}
		// Web shots and egg sacs move before the death check and before any target check, so those
		// already in flight still resolve while this entity is dying or has no target.
		this.tickWebShots(level);
		this.tickEggSacs(level);
		if (this.isDeadOrDying()) {
			return;
		}

		// Pounce and landing run to completion before any other system gets a say.
		LivingEntity target = this.updateTargetAwareness(level);
		// Pounce and landing are ticked even with no target and before the hive gets a turn, so a
		// leap in the air finishes unless the spider dies. The other actions are only ticked with a
		// live target.
		if (this.action == ACTION_POUNCE || this.action == ACTION_LAND) {
			this.tickAction(level, target);
			return;
		}

		// Hive workers let the hive drive them first.
		if (SpiderHive.worker(this)) {
			if (SpiderHive.tick(level, this, target)) {
				if (this.action != ACTION_NONE) {
					this.endAction();
				}
				return;
			}
			// The hive tick may have changed the target, so it is read again and kept only when
			// alive.
			target = this.getTarget() != null && this.getTarget().isAlive() ? this.getTarget() : null;
		}

		if (target == null) {
			if (this.action != ACTION_NONE) {
				this.endAction();
			}
			// Losing the target forgets the blocked state and the movement sample, so the next
			// chase starts its obstacle checks from scratch.
			this.resetObstacleTracking();
			return;
		}

		// Minion bookkeeping only runs with a live target: registry rebuild, pruning every 100
		// ticks, retargeting on change and a loyalty pass every 20 ticks.
		this.ensureMinionRegistryInitialized(level);
		if (this.tickCount % MINION_REGISTRY_PRUNE_INTERVAL == 0) {
			this.pruneTrackedMinions(level);
		}
		this.propagateMinionTargetIfChanged(level, target);
		if (this.tickCount % MINION_LOYALTY_INTERVAL == 0) {
			this.enforceTrackedMinionLoyalty(level, target);
		}
		this.tickQueuedSwarmSpawns(level, target);
		this.getLookControl().setLookAt(target, 45.0F, 45.0F);
		if (this.action != ACTION_NONE) {
			this.tickAction(level, target);
			return;
		}
		// Line of sight is computed once here and reused by blocked state, special attacks, the
		// leap check and pursuit on this tick.
		boolean hasLineOfSight = this.hasLineOfSight(target);
		if (this.tickCount % BLOCKED_CHECK_INTERVAL == 0) {
			this.updateBlockedState(target, hasLineOfSight);
		}
		this.handleObstacleBreaking(level, target);

		// Horizontal distance only, so a target far above or below can still be within nest, leap
		// or special range.
		double distance = this.horizontalDistanceTo(target);
		if (distance <= NEST_RANGE) {
			this.tickNestPressure(level, target);
		}
		// A started special attack ends this tick; leap and pursuit wait for the next.
		if (this.chooseSpecial(level, target, distance, hasLineOfSight)) {
			return;
		}
		if (this.canStartLeap(target, distance, hasLineOfSight)) {
			this.startPounce(level, target, distance);
		} else {
			this.tickCleanPursuit(target, hasLineOfSight);
			if (this.isInRapidMeleeRange(target, hasLineOfSight)) {
				this.tryRapidMelee(target);
			}
		}
	}

	/**
	 * With sight, the move control is steered straight at the target every 2 ticks and any path is
	 * dropped; without sight, a path is requested at most every 20 ticks.
	 */
	private void tickCleanPursuit(LivingEntity target, boolean hasLineOfSight) {
		if (hasLineOfSight) {
			// A running path would keep overwriting the wanted position, so it is stopped before
			// direct steering.
			if (this.getNavigation().isInProgress()) {
				this.getNavigation().stop();
			}
			if (this.tickCount % DIRECT_PURSUIT_REFRESH_INTERVAL == 0) {
				this.getMoveControl().setWantedPosition(
						target.getX(), target.getY(), target.getZ(), COMBAT_NAVIGATION_SPEED);
			}
			// Clearing the flag makes the first blind tick request a path at once.
			this.pathTargetInitialized = false;
			return;
		}

		double dx = target.getX() - this.lastPathTargetX;
		double dy = target.getY() - this.lastPathTargetY;
		double dz = target.getZ() - this.lastPathTargetZ;
		// Example: last path goal (0, 64, 0) and target now at (3, 64, 3) gives 18, which is at
		// least 16, so a new path is requested if the refresh cooldown has run out.
		boolean targetMovedEnough = !this.pathTargetInitialized
				|| dx * dx + dy * dy + dz * dz >= PATH_TARGET_RECALC_DISTANCE_SQR;
		if (this.navigationRefreshCooldown <= 0 && (targetMovedEnough || !this.getNavigation().isInProgress())) {
			this.getNavigation().moveTo(target, COMBAT_NAVIGATION_SPEED);
			this.navigationRefreshCooldown = NAVIGATION_REFRESH_INTERVAL;
			this.pathTargetInitialized = true;
			this.lastPathTargetX = target.getX();
			this.lastPathTargetY = target.getY();
			this.lastPathTargetZ = target.getZ();
		}
	}

	/**
	 * Bites require sight of a live target whose box touches the grown melee box.
	 */
	private boolean isInRapidMeleeRange(LivingEntity target, boolean hasLineOfSight) {
		if (!hasLineOfSight || target == null || !target.isAlive()) {
			return false;
		}
		AABB meleeBox = this.getBoundingBox().inflate(MELEE_REACH_HORIZONTAL, MELEE_REACH_VERTICAL, MELEE_REACH_HORIZONTAL);
		return meleeBox.intersects(target.getBoundingBox());
	}

	private void tryRapidMelee(LivingEntity target) {
		if (this.meleeAttackTicks > 0 || !target.isAlive()) {
			return;
		}
		// Clearing invulnerableTime lets a bite land even though the last hit was only 2 ticks
		// ago.
		target.invulnerableTime = 0;
		// Swing, debuffs and the bite flag follow only a successful hit; the attack timer restarts
		// either way.
		if (this.doHurtTarget(target)) {
			this.swing(InteractionHand.MAIN_HAND);
			this.applyLevelFiveDebuffs(target);
			// The synced flag is only written when it turns on; later bites just extend the 8-tick
			// window.
			if (this.bitingTicks == 0) {
				this.entityData.set(DATA_BITING, true);
			}
			this.bitingTicks = 8;
		}
		this.meleeAttackTicks = MELEE_ATTACK_INTERVAL;
	}

	/**
	 * Each hit reapplies six level-five effects lasting one minute.
	 */
	private void applyLevelFiveDebuffs(LivingEntity target) {
		target.addEffect(new MobEffectInstance(MobEffects.POISON, DEBUFF_DURATION, DEBUFF_AMPLIFIER));
		target.addEffect(new MobEffectInstance(MobEffects.HUNGER, DEBUFF_DURATION, DEBUFF_AMPLIFIER));
		target.addEffect(new MobEffectInstance(MobEffects.WITHER, DEBUFF_DURATION, DEBUFF_AMPLIFIER));
		target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, DEBUFF_DURATION, DEBUFF_AMPLIFIER));
		target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, DEBUFF_DURATION, DEBUFF_AMPLIFIER));
		target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, DEBUFF_DURATION, DEBUFF_AMPLIFIER));
	}

	/**
	 * The cheap checks come first; the random roll only happens on every tenth tick, in range and
	 * on the ground.
	 */
	private boolean canStartLeap(LivingEntity target, double distance, boolean hasLineOfSight) {
		return this.leapCooldown <= 0
				&& this.onGround()
				&& hasLineOfSight
				&& distance >= LEAP_MIN_DISTANCE
				&& distance <= LEAP_MAX_DISTANCE
				&& this.tickCount % LEAP_CHECK_INTERVAL == 0
				&& this.getRandom().nextFloat() < LEAP_TRIGGER_CHANCE;
	}

	/**
	 * The leap cooldown starts when the crouch begins, not when the spider lands.
	 */
	private void startPounce(ServerLevel level, LivingEntity target, double distance) {
		this.pendingLeapDistance = distance;
		this.startAction(ACTION_POUNCE);
		this.leapCooldown = LEAP_COOLDOWN_MIN + this.getRandom().nextInt(LEAP_COOLDOWN_VARIATION);
		level.playSound(null, this.blockPosition(), SoundEvents.SPIDER_AMBIENT, SoundSource.HOSTILE, 3.0F, 0.40F);
	}

	/**
	 * Launch speed: horizontal is distance / 42, clamped to 1.0–1.9, so 60 blocks gives about
	 * 1.43. Vertical is 2.2 plus 0.045 per block of height, clamped to -0.10..+0.55, so a target 5
	 * blocks up gives 2.425.
	 */
	private void startLeap(ServerLevel level, LivingEntity target, double distance) {
		Vec3 horizontal = new Vec3(target.getX() - this.getX(), 0.0D, target.getZ() - this.getZ());
		// With the target less than 0.01 blocks away horizontally, no direction can be normalised,
		// and the method returns without setting any velocity.
		if (horizontal.horizontalDistanceSqr() < 0.0001D) {
			return;
		}
		horizontal = horizontal.normalize();
		double horizontalSpeed = Math.max(LEAP_MIN_HORIZONTAL_SPEED,
				Math.min(LEAP_MAX_HORIZONTAL_SPEED, distance / 42.0D));
		double heightDifference = target.getY() - this.getY();
		double verticalSpeed = LEAP_VERTICAL_SPEED + Math.max(-0.10D, Math.min(0.55D, heightDifference * 0.045D));

		this.getNavigation().stop();
		this.setDeltaMovement(horizontal.x * horizontalSpeed, verticalSpeed, horizontal.z * horizontalSpeed);
		this.hasImpulse = true;
		this.leapLeftGround = false;
		this.leapTicks = 0;
		level.playSound(null, this.blockPosition(), SoundEvents.SPIDER_AMBIENT, SoundSource.HOSTILE, 2.5F, 0.45F);
	}

	/**
	 * tickAction already raised actionAge, so ages 1 to 9 crouch, age 10 launches and every later
	 * age is in flight.
	 */
	private void tickPounce(ServerLevel level, LivingEntity target) {
		if (this.actionAge < POUNCE_CROUCH_TICKS) {
			// Crouch and keep facing the target; the leap reads its position when it launches.
			if (target != null) {
				this.getLookControl().setLookAt(target, 60.0F, 60.0F);
			}
			return;
		}
		if (this.actionAge == POUNCE_CROUCH_TICKS) {
			// A target lost during the crouch ends the pounce without a launch.
			if (target == null) {
				this.endAction();
				return;
			}
			this.startLeap(level, target, this.pendingLeapDistance);
			return;
		}
		this.tickLeap(level, target);
	}

	/**
	 * Mid-air steering blends horizontal velocity toward remaining / 18, clamped to 0.85–2.15.
	 * Example: 36 blocks left gives 2.0; a rising x-speed of 1.2 becomes 1.2 + (2.0 - 1.2) * 0.10
	 * = 1.28.
	 */
	private void tickLeap(ServerLevel level, LivingEntity target) {
		this.leapTicks++;
		this.getNavigation().stop();
		if (target != null) {
			this.getLookControl().setLookAt(target, 60.0F, 60.0F);
		}
		Vec3 toTarget = target == null
				? Vec3.ZERO
				: new Vec3(target.getX() - this.getX(), 0.0D, target.getZ() - this.getZ());
		Vec3 motion = this.getDeltaMovement();
		if (toTarget.horizontalDistanceSqr() > 1.0D && !this.onGround()) {
			double remainingDistance = Math.sqrt(toTarget.horizontalDistanceSqr());
			double desiredSpeed = Math.max(0.85D, Math.min(2.15D, remainingDistance / 18.0D));
			Vec3 desired = toTarget.normalize().scale(desiredSpeed);
			// Steering is weaker on the way up and stronger once falling, so the landing spot
			// tracks a moving target more closely.
			double steer = motion.y <= 0.0D ? LEAP_DESCENDING_STEER : LEAP_ASCENDING_STEER;
			this.setDeltaMovement(motion.x + (desired.x - motion.x) * steer,
					motion.y,
					motion.z + (desired.z - motion.z) * steer);
			this.hasImpulse = true;
		}

		// The landing only counts after an airborne tick, because the launch tick can still report
		// being on the ground.
		if (!this.onGround()) {
			this.leapLeftGround = true;
		}
		// A landing deals the impact and moves straight into the landing action, which keeps
		// holding still and blocking fall damage.
		if (this.leapLeftGround && this.onGround()) {
			this.performLeapImpact(level);
			this.leapLeftGround = false;
			this.leapTicks = 0;
			this.startAction(ACTION_LAND);
			return;
		}
		if (this.leapTicks >= LEAP_FAILSAFE_TICKS) {
			this.leapLeftGround = false;
			this.leapTicks = 0;
			this.endAction();
		}
	}

	/**
	 * Damage is 120 + 130 * (1 - d / 10) at horizontal distance d. Example: d = 4 gives factor 0.6
	 * and 198 damage.
	 */
	private void performLeapImpact(ServerLevel level) {
		level.playSound(null, this.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
				SoundSource.HOSTILE, 3.2F, 0.55F);
		level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, this.getX(), this.getY() + 0.5D, this.getZ(),
				5, 2.2D, 0.6D, 2.2D, 0.0D);
		level.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY() + 0.2D, this.getZ(),
				70, 4.5D, 0.8D, 4.5D, 0.22D);
		AncientCreeperFx.ring(level, this.position(), 18.0F, 1.5F);

		AABB impactArea = this.getBoundingBox().inflate(LEAP_SHOCKWAVE_RADIUS, 5.0D, LEAP_SHOCKWAVE_RADIUS);
		for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, impactArea, this::canShockwaveHit)) {
			double dx = living.getX() - this.getX();
			double dz = living.getZ() - this.getZ();
			double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
			// The query box is square, so corners beyond the 10-block circle are skipped.
			if (horizontalDistance > LEAP_SHOCKWAVE_RADIUS) {
				continue;
			}
			double factor = 1.0D - (horizontalDistance / LEAP_SHOCKWAVE_RADIUS);
			float damage = (float) (LEAP_SHOCKWAVE_MIN_DAMAGE
					+ (LEAP_SHOCKWAVE_MAX_DAMAGE - LEAP_SHOCKWAVE_MIN_DAMAGE) * factor);
			living.invulnerableTime = 0;
			living.hurt(this.damageSources().mobAttack(this), damage);
			Vec3 push = new Vec3(dx, 0.0D, dz);
			// An entity exactly at the centre gets a random push direction, so normalising never
			// divides by zero.
			if (push.horizontalDistanceSqr() < 0.0001D) {
				push = new Vec3(this.getRandom().nextDouble() - 0.5D, 0.0D, this.getRandom().nextDouble() - 0.5D);
			}
			push = push.normalize();
			double knockback = 1.5D + LEAP_SHOCKWAVE_MAX_KNOCKBACK * factor;
			double verticalKnockback = 0.7D + 0.9D * factor;
			// Those inside the crater radius get only a small push. Example: d = 4 gives (1.5 +
			// 2.7) * 0.22 = 0.924 outward and 0.22 up; d = 8 gives 2.4 outward and 0.88 up.
			if (horizontalDistance <= LEAP_CRATER_RADIUS) {
				knockback *= 0.22D;
				verticalKnockback = 0.22D;
			}
			living.push(push.x * knockback, verticalKnockback, push.z * knockback);
			// hurtMarked sends the new velocity to clients at once.
			living.hurtMarked = true;
		}
		this.carveLandingCrater(level);
	}

	private boolean canShockwaveHit(LivingEntity living) {
		// The shockwave spares only this entity and its own minions; other giants and everything
		// else in range are hit.
		return living != this && living.isAlive() && !this.isOwnMinion(living);
	}

	private void carveLandingCrater(ServerLevel level) {
		// The crater needs the mob-griefing rule and is skipped for hive workers.
		if (!level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING) || SpiderHive.worker(this)) {
			return;
		}
		BlockPos surfaceCenter = this.blockPosition().below();
		for (int y = 0; y < LEAP_CRATER_DEPTH; y++) {
			for (int x = -LEAP_CRATER_RADIUS; x <= LEAP_CRATER_RADIUS; x++) {
				for (int z = -LEAP_CRATER_RADIUS; z <= LEAP_CRATER_RADIUS; z++) {
					// The edge threshold is rolled per block, so a column like (6, 1), with 37
					// against 36, may or may not be cleared, giving a ragged rim.
					double edgeNoise = this.getRandom().nextDouble() * 1.35D;
					if (x * x + z * z > LEAP_CRATER_RADIUS * LEAP_CRATER_RADIUS + edgeNoise) {
						continue;
					}
					BlockPos pos = surfaceCenter.offset(x, -y, z);
					BlockState state = level.getBlockState(pos);
					if (this.canGiantBreak(level, pos, state)) {
						// Flag 2 updates clients without triggering neighbour block updates, and
						// nothing drops.
						level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
					}
				}
			}
		}
	}

	/**
	 * Only runs within NEST_RANGE and never for hive workers: it queues the opening swarm once,
	 * then keeps placing cobwebs and sending reinforcements on their own timers.
	 */
	private void tickNestPressure(ServerLevel level, LivingEntity target) {
		if (SpiderHive.worker(this)) {
			return;
		}
		if (!this.initialSwarmSpawned) {
			this.initialSwarmSpawned = true;
			// The opening swarm also resets the summon timer, so reinforcements wait 120 to 180
			// ticks after it.
			this.queueSwarm(level, target, INITIAL_SWARM_MIN + this.getRandom().nextInt(INITIAL_SWARM_VARIATION));
			this.summonCooldown = SUMMON_COOLDOWN_MIN + this.getRandom().nextInt(SUMMON_COOLDOWN_VARIATION);
		}

		if (this.webCooldown <= 0) {
			this.placePermanentWebBurst(level, target);
			this.webCooldown = WEB_INTERVAL;
		}
		if (this.summonCooldown <= 0) {
			// Reinforcements only fill the room left. Example: 42 counted minions leave room 6, so
			// a roll of 10 queues just 6.
			int nearby = this.countOwnNearbyMinions(level);
			if (nearby < MAX_NEARBY_MINIONS) {
				int requested = REINFORCEMENT_MIN + this.getRandom().nextInt(REINFORCEMENT_VARIATION);
				this.queueSwarm(level, target, Math.min(requested, MAX_NEARBY_MINIONS - nearby));
			}
			this.summonCooldown = SUMMON_COOLDOWN_MIN + this.getRandom().nextInt(SUMMON_COOLDOWN_VARIATION);
		}
	}

	/**
	 * Webs go at the target's feet and head first, then at random points in a disc; the square
	 * root of the random value spreads points evenly by area.
	 */
	private void placePermanentWebBurst(ServerLevel level, LivingEntity target) {
		if (!level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
			return;
		}
		int desired = WEB_MIN + this.getRandom().nextInt(WEB_VARIATION);
		int placed = 0;
		BlockPos targetBase = BlockPos.containing(target.getX(), target.getY(), target.getZ());
		if (this.tryPlaceWeb(level, targetBase)) {
			placed++;
		}
		if (placed < desired && this.tryPlaceWeb(level, targetBase.above())) {
			placed++;
		}
		int attempts = desired * WEB_ATTEMPT_MULTIPLIER;
		for (int i = 0; i < attempts && placed < desired; i++) {
			double angle = this.getRandom().nextDouble() * Math.PI * 2.0D;
			double radius = Math.sqrt(this.getRandom().nextDouble()) * WEB_RADIUS;
			int x = (int) Math.round(Math.cos(angle) * radius);
			int z = (int) Math.round(Math.sin(angle) * radius);
			// Web heights run from one block below to two above the target's block.
			int y = this.getRandom().nextInt(4) - 1;
			BlockPos pos = targetBase.offset(x, y, z);
			if (this.tryPlaceWeb(level, pos)) {
				placed++;
			}
		}
	}

	private boolean tryPlaceWeb(ServerLevel level, BlockPos pos) {
		// Only air in a loaded chunk can take a web, so existing blocks and unloaded areas are
		// skipped.
		if (!level.hasChunkAt(pos) || !level.getBlockState(pos).isAir()) {
			return false;
		}
		return level.setBlock(pos, Blocks.COBWEB.defaultBlockState(), 2);
	}

	private void queueSwarm(ServerLevel level, LivingEntity target, int amount) {
		if (amount <= 0) {
			return;
		}
		// The queue is capped by the room left after the tracked minions.
		this.pendingSwarmSpawns = Math.min(MAX_NEARBY_MINIONS - this.trackedMinionUuids.size(),
				this.pendingSwarmSpawns + amount);
		// Recording the target here stops propagateMinionTargetIfChanged from re-sending it, since
		// new minions get the target when they spawn.
		this.propagatedMinionTargetUuid = target.getUUID();
		level.playSound(null, this.blockPosition(), SoundEvents.SPIDER_AMBIENT,
				SoundSource.HOSTILE, 3.0F, 0.55F);
	}

	private void tickQueuedSwarmSpawns(ServerLevel level, LivingEntity target) {
		if (this.pendingSwarmSpawns <= 0) {
			return;
		}
		// At most two spawns per tick; the counter drops even when a spawn fails, so failures are
		// not retried.
		int attemptsThisTick = Math.min(SWARM_SPAWNS_PER_TICK, this.pendingSwarmSpawns);
		for (int i = 0; i < attemptsThisTick; i++) {
			this.spawnCaveSpider(level, target);
			this.pendingSwarmSpawns--;
		}
	}

	/**
	 * Builds a larger, stronger, faster cave spider near the target, tags it as owned, and adds it
	 * to the registry only if the level accepts it.
	 */
	private CaveSpider spawnCaveSpider(ServerLevel level, LivingEntity target) {
		CaveSpider minion = EntityType.CAVE_SPIDER.create(level);
		if (minion == null) {
			return null;
		}
		// A first placement at this entity's position gives the minion a valid place before the
		// spawn search moves it.
		minion.moveTo(this.getX(), this.getY(), this.getZ(), this.getRandom().nextFloat() * 360.0F, 0.0F);

		// Scale up and find a free spot before finalizing the spawn.
		AttributeInstance scaleAttribute = minion.getAttribute(Attributes.SCALE);
		if (scaleAttribute != null) {
			scaleAttribute.setBaseValue(scaleAttribute.getBaseValue() * 1.2D);
		}
		BlockPos spawnPos = this.findSwarmSpawnPos(level, minion, target);
		if (spawnPos == null) {
			return null;
		}
		// The spawn hook runs before the custom stats, so the fixed values below replace any base
		// values it set.
		EventHooks.finalizeMobSpawn(minion, level, level.getCurrentDifficultyAt(spawnPos),
				MobSpawnType.REINFORCEMENT, null);
		minion.moveTo(spawnPos.getX() + 0.5D, spawnPos.getY(), spawnPos.getZ() + 0.5D,
				this.getRandom().nextFloat() * 360.0F, 0.0F);
		minion.addTag(MINION_TAG);
		minion.addTag(this.ownerTag());
		minion.setTarget(target);
		setBaseAttribute(minion, Attributes.MAX_HEALTH, 70.0D);
		setBaseAttribute(minion, Attributes.ATTACK_DAMAGE, 12.0D);
		setBaseAttribute(minion, Attributes.ARMOR, 6.0D);
		setBaseAttribute(minion, Attributes.ARMOR_TOUGHNESS, 4.0D);
		// Health is set after the new maximum, so minions start full at 70.
		minion.setHealth(minion.getMaxHealth());
		AttributeInstance speedAttribute = minion.getAttribute(Attributes.MOVEMENT_SPEED);
		if (speedAttribute != null) {
			speedAttribute.setBaseValue(speedAttribute.getBaseValue() * MINION_SPEED_MULTIPLIER);
		}
		// Only track minions that actually joined the level.
		if (!level.addFreshEntity(minion)) {
			return null;
		}
		this.trackedMinionUuids.add(minion.getUUID());
		return minion;
	}

	/**
	 * Attributes the mob lacks are skipped instead of failing.
	 */
	private static void setBaseAttribute(Mob mob, Holder<Attribute> attribute, double value) {
		AttributeInstance instance = mob.getAttribute(attribute);
		if (instance != null) {
			instance.setBaseValue(value);
		}
	}

	/**
	 * Picks up to 8 random points 4 to 13 blocks from the target, each tried at heights 0, +1, -1,
	 * +2 and -2: a spot needs air, a sturdy top face below and room for the minion's box.
	 */
	private BlockPos findSwarmSpawnPos(ServerLevel level, CaveSpider minion, LivingEntity target) {
		BlockPos origin = BlockPos.containing(target.getX(), target.getY(), target.getZ());
		int[] yOffsets = {0, 1, -1, 2, -2};
		for (int attempt = 0; attempt < SWARM_SPAWN_POSITION_ATTEMPTS; attempt++) {
			double angle = this.getRandom().nextDouble() * Math.PI * 2.0D;
			double radius = 4.0D + this.getRandom().nextDouble() * 9.0D;
			int x = origin.getX() + (int) Math.round(Math.cos(angle) * radius);
			int z = origin.getZ() + (int) Math.round(Math.sin(angle) * radius);
			for (int yOffset : yOffsets) {
				BlockPos candidate = new BlockPos(x, origin.getY() + yOffset, z);
				if (!level.hasChunkAt(candidate) || !level.getBlockState(candidate).isAir()) {
					continue;
				}
				BlockPos floor = candidate.below();
				if (level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) {
					// The minion is moved to each candidate so the collision check uses its box
					// there; on failure it is left at the last tried spot.
					minion.moveTo(candidate.getX() + 0.5D, candidate.getY(), candidate.getZ() + 0.5D, 0.0F, 0.0F);
					if (level.noCollision(minion, minion.getBoundingBox())) {
						return candidate;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Prunes first, then counts every tracked UUID, loaded or not, plus the queued spawns.
	 */
	private int countOwnNearbyMinions(ServerLevel level) {
		this.ensureMinionRegistryInitialized(level);
		this.pruneTrackedMinions(level);
		return this.trackedMinionUuids.size() + this.pendingSwarmSpawns;
	}

	/**
	 * One scan of a 96 by 32 by 96 box restores tagged minions after loading; minions outside it
	 * stay untracked.
	 */
	private void ensureMinionRegistryInitialized(ServerLevel level) {
		if (this.minionRegistryInitialized) {
			return;
		}
		AABB area = this.getBoundingBox().inflate(96.0D, 32.0D, 96.0D);
		for (CaveSpider minion : level.getEntitiesOfClass(CaveSpider.class, area, this::isOwnMinion)) {
			this.trackedMinionUuids.add(minion.getUUID());
		}
		this.minionRegistryInitialized = true;
	}

	private void pruneTrackedMinions(ServerLevel level) {
		// Removes UUIDs whose entity is loaded but dead, not a cave spider or no longer owned by
		// this giant.
		this.trackedMinionUuids.removeIf(uuid -> {
			Entity entity = level.getEntity(uuid);
			if (entity == null) {
				// Minions that aren't currently loaded stay tracked.
				return false;
			}
			return !(entity instanceof CaveSpider spider) || !spider.isAlive() || !this.isOwnMinion(spider);
		});
	}

	/**
	 * Retargets all loaded tracked minions once when the target UUID changes, and does nothing on
	 * later ticks with the same target.
	 */
	private void propagateMinionTargetIfChanged(ServerLevel level, LivingEntity target) {
		UUID targetUuid = target.getUUID();
		if (targetUuid.equals(this.propagatedMinionTargetUuid)) {
			return;
		}
		this.propagatedMinionTargetUuid = targetUuid;
		for (UUID minionUuid : this.trackedMinionUuids) {
			Entity entity = level.getEntity(minionUuid);
			if (entity instanceof CaveSpider minion && minion.isAlive() && this.isOwnMinion(minion)) {
				minion.setTarget(target);
			}
		}
	}

	/**
	 * Every 20 ticks, puts back any tracked minion whose target has drifted from the giant's.
	 */
	private void enforceTrackedMinionLoyalty(ServerLevel level, LivingEntity target) {
		for (UUID minionUuid : this.trackedMinionUuids) {
			Entity entity = level.getEntity(minionUuid);
			if (entity instanceof CaveSpider minion && minion.isAlive() && this.isOwnMinion(minion)
					&& minion.getTarget() != target) {
				minion.setTarget(target);
			}
		}
	}

	/**
	 * Null-safe, because damage sources may have no entity.
	 */
	private boolean isOwnMinion(Entity entity) {
		return entity != null && entity.getTags().contains(this.ownerTag());
	}

	public boolean ownsSummon(Entity entity) {
		return this.isOwnMinion(entity);
	}

	private String ownerTag() {
		return OWNER_TAG_PREFIX + this.getUUID();
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		if (this.isOwnMinion(source.getEntity()) || this.isOwnMinion(source.getDirectEntity())) {
			return false;
		}
		float before = this.getHealth();
		boolean hurt = super.hurt(source, amount);
		if (!hurt || this.level().isClientSide) {
			return hurt;
		}

		// Enough actual damage taken while reeling a victim in snaps the silk line.
		if (this.hooked != null && this.level() instanceof ServerLevel level) {
			// Counts only health actually lost, so armour-reduced or absorbed damage adds less
			// toward snapping the line.
			this.hookDamageTaken += Math.max(0.0F, before - this.getHealth());
			if (this.hookDamageTaken >= HOOK_SNAP_DAMAGE) {
				this.snapHook(level);
			}
		}
		// Any living attacker that can be attacked, except creative or spectator players, becomes
		// the target and is remembered for the full memory time.
		if (source.getEntity() instanceof LivingEntity attacker
				&& attacker != this
				&& attacker.isAlive()
				&& this.canAttack(attacker)
				&& !(attacker instanceof Player player && (player.isCreative() || player.isSpectator()))) {
			this.setTarget(attacker);
			this.rememberTarget(attacker);
		}
		return true;
	}

	// ── Action lifecycle ───────────────────────────────────────────────────────────────────────

	private void startAction(int newAction) {
		this.action = newAction;
		this.actionAge = 0;
		this.actionSerial = this.actionSerial + 1 & 0x07FFFFFF;
		this.entityData.set(DATA_ACTION_STATE, this.actionSerial << 4 | newAction);
		this.holdStill();
		this.updateControlFlags();
	}

	/**
	 * Stopping the path and wanting the current position at speed zero keeps the body in place
	 * while an action runs.
	 */
	private void holdStill() {
		this.getNavigation().stop();
		this.getMoveControl().setWantedPosition(this.getX(), this.getY(), this.getZ(), 0.0D);
	}

	/**
	 * Publishes the current serial with action bits 0, which the client reads as ACTION_NONE.
	 */
	private void endAction() {
		if (this.hooked != null) {
			this.hooked = null;
		}
		this.hookTip = null;
		this.action = ACTION_NONE;
		this.actionAge = 0;
		this.entityData.set(DATA_ACTION_STATE, this.actionSerial << 4);
		this.updateControlFlags();
	}

	/**
	 * Dispatches the running action; each handler ends its own action when its timer is reached.
	 */
	private void tickAction(ServerLevel level, LivingEntity target) {
		this.actionAge++;
		// Stand still during every action, except once the pounce leap is underway.
		if (this.action != ACTION_POUNCE || this.actionAge < POUNCE_CROUCH_TICKS) {
			this.holdStill();
		}
		switch (this.action) {
			case ACTION_POUNCE -> this.tickPounce(level, target);
			case ACTION_LAND -> {
				if (this.actionAge >= LAND_TOTAL_TICKS) {
					this.endAction();
				}
			}
			case ACTION_WEB -> this.tickWebVolley(level, target);
			case ACTION_VENOM -> this.tickVenom(level, target);
			case ACTION_HOOK -> this.tickHook(level, target);
			case ACTION_BROOD -> this.tickBrood(level, target);
			default -> this.endAction();
		}
	}

	/**
	 * Priority is hook, then venom, then brood, then web volley; only one is tried per 5-tick
	 * check, and the first that qualifies starts.
	 */
	private boolean chooseSpecial(ServerLevel level, LivingEntity target, double distance, boolean hasLineOfSight) {
		// Special attacks only start on the ground, out of water, with line of sight.
		if (!this.onGround() || this.isInWater() || !hasLineOfSight || this.tickCount % 5 != 0) {
			return false;
		}
		double height = target.getY() - this.getY();
		if (this.hookCooldown <= 0
				&& (height >= 6.0D && distance <= 40.0D || distance >= 26.0D && distance <= HOOK_RANGE && this.leapCooldown > 0)) {
			this.startHook(level, target);
			return true;
		}
		// Venom needs the target within 11 blocks and within 4 blocks of height, with a
		// one-in-three roll.
		if (this.venomCooldown <= 0
				&& distance <= VENOM_RANGE - 3.0D
				&& Math.abs(height) <= 4.0D
				&& this.getRandom().nextInt(3) == 0) {
			this.startVenom(level, target);
			return true;
		}
		// Brood needs 16 to 48 blocks and 12 blocks of height or less, with a coin flip, and is
		// not used by hive workers.
		if (!SpiderHive.worker(this) && this.broodCooldown <= 0
				&& distance >= BROOD_MIN_DISTANCE
				&& distance <= BROOD_MAX_DISTANCE
				&& Math.abs(height) <= 12.0D
				&& this.getRandom().nextBoolean()) {
			this.startBrood(level, target);
			return true;
		}
		if (this.webVolleyCooldown <= 0 && distance >= 8.0D && distance <= 34.0D) {
			this.startWebVolley(level, target);
			return true;
		}
		return false;
	}

	/**
	 * Mouth point: 3.8 blocks ahead along the head yaw and 2.2 blocks up; web globs, venom and the
	 * hook all start here.
	 */
	private Vec3 mouth() {
		Vec3 forward = Vec3.directionFromRotation(0.0F, this.yHeadRot);
		return new Vec3(this.getX() + forward.x * 3.8D, this.getY() + 2.2D, this.getZ() + forward.z * 3.8D);
	}

	/**
	 * Own minions and any other giant are excluded; players count unless creative or spectator;
	 * the target and any mob targeting this one count; any other entity counts only if it is not
	 * an Enemy.
	 */
	private boolean isFoe(LivingEntity entity) {
		if (entity == this || !entity.isAlive() || this.isOwnMinion(entity)
				|| entity instanceof AncientGiantSpiderEntity) {
			return false;
		}
		if (entity instanceof Player player) {
			return !player.isCreative() && !player.isSpectator();
		}
		if (entity == this.getTarget()) {
			return true;
		}
		if (entity instanceof Mob mob && mob.getTarget() == this) {
			return true;
		}
		return !(entity instanceof Enemy);
	}

	// ── Web volley ─────────────────────────────────────────────────────────────────────────────

	private void startWebVolley(ServerLevel level, LivingEntity target) {
		// Volley cooldown is 220 to 299 ticks.
		this.startAction(ACTION_WEB);
		this.webVolleyCooldown = 220 + this.getRandom().nextInt(80);
		level.playSound(null, this.blockPosition(), SoundEvents.SPIDER_AMBIENT, SoundSource.HOSTILE, 3.0F, 0.45F);
	}

	private void tickWebVolley(ServerLevel level, LivingEntity target) {
		int sinceFirst = this.actionAge - WEB_FIRST_SHOT;
		// Example: age 15 gives sinceFirst 3, index 1, the left-offset shot; age 21 would be index
		// 3 and fires nothing.
		if (sinceFirst >= 0 && sinceFirst % WEB_SHOT_INTERVAL == 0 && sinceFirst / WEB_SHOT_INTERVAL < WEB_SHOTS) {
			int index = sinceFirst / WEB_SHOT_INTERVAL;
			// The first glob aims at the target, the other two to either side of it.
			double lateral = index == 0 ? 0.0D : index == 1 ? -WEB_FAN_OFFSET : WEB_FAN_OFFSET;
			this.fireWebGlob(level, target, lateral);
		}
		if (this.actionAge >= WEB_TOTAL_TICKS) {
			this.endAction();
		}
	}

	/**
	 * The sideways offset follows the perpendicular (-lineZ, lineX) of the line to the target.
	 * Example: target 20 blocks east with lateral -4 moves the aim point 4 blocks north.
	 */
	private void fireWebGlob(ServerLevel level, LivingEntity target, double lateral) {
		Vec3 from = this.mouth();
		double aimX = target.getX();
		double aimZ = target.getZ();
		double lineX = target.getX() - this.getX();
		double lineZ = target.getZ() - this.getZ();
		double lineLength = Math.sqrt(lineX * lineX + lineZ * lineZ);
		if (lateral != 0.0D && lineLength > 0.001D) {
			aimX += -lineZ / lineLength * lateral;
			aimZ += lineX / lineLength * lateral;
		}
		Vec3 aim = new Vec3(aimX, target.getY(0.5D), aimZ);
		// Aim straight at the point and add upward speed to offset the gravity over the flight time.
		Vec3 delta = aim.subtract(from);
		// Flight time is distance / 1.6 ticks, at least 1; gravity drops about 0.015 * t * t
		// blocks over t ticks, which the extra 0.015 * t per tick roughly cancels. Example: 16
		// blocks gives 10 ticks and 0.15 extra upward speed.
		double flightTicks = Math.max(1.0D, delta.length() / WEB_SHOT_SPEED);
		Vec3 velocity = new Vec3(delta.x / flightTicks,
				delta.y / flightTicks + 0.015D * flightTicks,
				delta.z / flightTicks);
		this.webShots.add(new WebShot(from, velocity));

		level.playSound(null, this.blockPosition(), SoundEvents.LLAMA_SPIT, SoundSource.HOSTILE, 3.0F, 0.45F);
		level.sendParticles(ParticleTypes.ITEM_COBWEB, from.x, from.y, from.z, 10, 0.4D, 0.4D, 0.4D, 0.05D);
	}

	/**
	 * Each shot sweeps its segment for this tick: blocks are clipped first, then the foe whose
	 * inflated box is hit nearest the start becomes the victim.
	 */
	private void tickWebShots(ServerLevel level) {
		Iterator<WebShot> iterator = this.webShots.iterator();
		while (iterator.hasNext()) {
			WebShot shot = iterator.next();
			Vec3 next = shot.pos.add(shot.velocity);
			BlockHitResult blockHit = SableCompat.clip(level, new ClipContext(shot.pos, next,
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
			// Ending the segment at the block hit means a foe must be in front of the block to be
			// struck.
			Vec3 end = blockHit.getType() == HitResult.Type.MISS ? next : blockHit.getLocation();

			LivingEntity victim = null;
			double best = Double.MAX_VALUE;
			AABB sweep = new AABB(shot.pos, end).inflate(1.0D);
			for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, sweep, this::isFoe)) {
				Optional<Vec3> clip = candidate.getBoundingBox().inflate(0.4D).clip(shot.pos, end);
				if (clip.isPresent()) {
					double d = clip.get().distanceToSqr(shot.pos);
					if (d < best) {
						best = d;
						victim = candidate;
					}
				}
			}

			// Particle trail along this tick's path.
			for (int i = 0; i < 3; i++) {
				Vec3 p = shot.pos.add(shot.velocity.scale(i / 3.0D));
				level.sendParticles(ParticleTypes.ITEM_COBWEB, p.x, p.y, p.z, 2, 0.15D, 0.15D, 0.15D, 0.0D);
			}

			// A victim takes priority over the block; a shot that hits neither keeps flying until
			// it is 40 ticks old or its next point is in an unloaded area.
			if (victim != null) {
				this.ensnare(level, victim);
				iterator.remove();
			} else if (blockHit.getType() != HitResult.Type.MISS) {
				this.webPatch(level, blockHit.getBlockPos().relative(blockHit.getDirection()));
				iterator.remove();
			} else if (++shot.age > WEB_SHOT_MAX_AGE || !level.isLoaded(BlockPos.containing(next))) {
				iterator.remove();
			} else {
				shot.pos = next;
				// Gravity is applied after the move, so the first step uses the launch velocity
				// unchanged.
				shot.velocity = shot.velocity.add(0.0D, -WEB_SHOT_GRAVITY, 0.0D);
			}
		}
	}

	/**
	 * With base attack 45 a hit deals 27 damage and slowness level 7 for 50 ticks; zeroed velocity
	 * plus hurtMarked stops the victim on clients as well.
	 */
	private void ensnare(ServerLevel level, LivingEntity victim) {
		victim.invulnerableTime = 0;
		victim.hurt(this.damageSources().mobAttack(this), (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.6F);
		victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ENSNARE_TICKS, 6), this);
		victim.setDeltaMovement(Vec3.ZERO);
		victim.hurtMarked = true;
		if (level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
			// Pin the victim with webs at its feet and just above.
			BlockPos feet = victim.blockPosition();
			this.tryPlaceWeb(level, feet);
			this.tryPlaceWeb(level, feet.above());
		}
		level.sendParticles(ParticleTypes.ITEM_COBWEB, victim.getX(), victim.getY() + 1.0D, victim.getZ(),
				30, 0.6D, 0.8D, 0.6D, 0.1D);
		level.playSound(null, victim.blockPosition(), SoundEvents.COBWEB_PLACE, SoundSource.HOSTILE, 2.0F, 0.6F);
		level.playSound(null, victim.blockPosition(), SoundEvents.SLIME_SQUISH, SoundSource.HOSTILE, 2.0F, 0.5F);
	}

	/**
	 * Effects always show; with mob griefing, the block beside the hit face gets a web and each
	 * horizontal neighbour gets one with a two-in-three chance.
	 */
	private void webPatch(ServerLevel level, BlockPos center) {
		level.sendParticles(ParticleTypes.ITEM_COBWEB, center.getX() + 0.5D, center.getY() + 0.5D, center.getZ() + 0.5D,
				24, 1.0D, 0.5D, 1.0D, 0.05D);
		level.playSound(null, center, SoundEvents.COBWEB_PLACE, SoundSource.HOSTILE, 1.5F, 0.7F);
		if (!level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
			return;
		}
		this.tryPlaceWeb(level, center);
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			if (this.getRandom().nextInt(3) != 0) {
				this.tryPlaceWeb(level, center.relative(direction));
			}
		}
	}

	/**
	 * Mutable state of one glob, advanced in place by tickWebShots.
	 */
	private static final class WebShot {
		private Vec3 pos;
		private Vec3 velocity;
		private int age;

		private WebShot(Vec3 pos, Vec3 velocity) {
			this.pos = pos;
			this.velocity = velocity;
		}
	}

	// ── Venom spray ────────────────────────────────────────────────────────────────────────────

	private void startVenom(ServerLevel level, LivingEntity target) {
		this.startAction(ACTION_VENOM);
		// Venom cooldown is 260 to 339 ticks.
		this.venomCooldown = 260 + this.getRandom().nextInt(80);
		level.playSound(null, this.blockPosition(), SoundEvents.SPIDER_AMBIENT, SoundSource.HOSTILE, 3.5F, 0.35F);
	}

	private void tickVenom(ServerLevel level, LivingEntity target) {
		if (target != null) {
			this.getLookControl().setLookAt(target, 20.0F, 20.0F);
		}
		if (this.actionAge == VENOM_SPRAY_START) {
			level.playSound(null, this.blockPosition(), SoundEvents.LLAMA_SPIT, SoundSource.HOSTILE, 4.0F, 0.35F);
			level.playSound(null, this.blockPosition(), SoundEvents.LAVA_EXTINGUISH, SoundSource.HOSTILE, 3.0F, 0.5F);
		}
		if (this.actionAge >= VENOM_SPRAY_START && this.actionAge <= VENOM_SPRAY_END) {
			Vec3 from = this.mouth();
			// Pitch is clamped to -10..30 and tilted 12 degrees down, so the spray points 2 to 42
			// degrees below level.
			Vec3 direction = Vec3.directionFromRotation(
					Mth.clamp(this.getXRot(), -10.0F, 30.0F) + 12.0F, this.yHeadRot);
			// Every other tick: particles along the cone and a damage pass.
			if (this.actionAge % 2 == 0) {
				for (double k = 1.0D; k <= VENOM_RANGE; k += 1.5D) {
					Vec3 p = from.add(direction.scale(k));
					// Particle scatter widens 0.22 blocks per block of distance, to follow the
					// cone.
					double spread = k * 0.22D;
					level.sendParticles(ParticleTypes.SNEEZE, p.x, p.y, p.z, 2, spread, spread * 0.5D, spread, 0.02D);
					level.sendParticles(VENOM_DUST, p.x, p.y, p.z, 2, spread, spread * 0.5D, spread, 0.0D);
				}
				this.sprayCone(level, from, direction);
			}
			if (this.actionAge % 6 == 0) {
				level.playSound(null, this.blockPosition(), SoundEvents.LAVA_EXTINGUISH, SoundSource.HOSTILE, 2.0F, 0.6F);
			}
		}
		// Age 38 is the last spray tick; the cloud is placed 8 blocks beyond the mouth at the
		// giant's foot height and shrinks 0.015 per tick over 140 ticks.
		if (this.actionAge == 38) {
			// Leave a lingering poison cloud ahead of the mouth.
			Vec3 from = this.mouth();
			Vec3 direction = Vec3.directionFromRotation(0.0F, this.yHeadRot);
			Vec3 puddle = from.add(direction.scale(8.0D));
			AreaEffectCloud cloud = new AreaEffectCloud(level, puddle.x, this.getY(), puddle.z);
			cloud.setOwner(this);
			cloud.setRadius(4.5F);
			cloud.setRadiusPerTick(-0.015F);
			cloud.setDuration(140);
			cloud.setWaitTime(0);
			cloud.setParticle(VENOM_DUST);
			cloud.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 2));
			cloud.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 1));
			level.addFreshEntity(cloud);
		}
		if (this.actionAge >= VENOM_TOTAL_TICKS) {
			this.endAction();
		}
	}

	/**
	 * With base attack 45 each pass deals 11.25; the box around the mouth is trimmed by exact
	 * distance, then by the cone angle.
	 */
	private void sprayCone(ServerLevel level, Vec3 from, Vec3 direction) {
		float damage = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.25F;
		AABB area = new AABB(from, from).inflate(VENOM_RANGE);
		for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, area, this::isFoe)) {
			Vec3 to = victim.getBoundingBox().getCenter().subtract(from);
			double length = to.length();
			if (length > VENOM_RANGE || length < 0.001D) {
				continue;
			}
			if (to.scale(1.0D / length).dot(direction) < VENOM_CONE_COS) {
				continue;
			}
			victim.invulnerableTime = 0;
			if (victim.hurt(this.damageSources().mobAttack(this), damage)) {
				victim.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 4), this);
				victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 1), this);
			}
		}
	}

	// ── Silk hook ──────────────────────────────────────────────────────────────────────────────

	private void startHook(ServerLevel level, LivingEntity target) {
		this.startAction(ACTION_HOOK);
		// Hook cooldown is 300 to 399 ticks; fresh hook state means damage from earlier hooks
		// doesn't count.
		this.hookCooldown = 300 + this.getRandom().nextInt(100);
		this.hooked = null;
		this.hookTip = null;
		this.hookDamageTaken = 0.0F;
		level.playSound(null, this.blockPosition(), SoundEvents.SPIDER_AMBIENT, SoundSource.HOSTILE, 3.0F, 0.5F);
	}

	/**
	 * Three phases: fire at age 10, move the tip 3 blocks per tick until it catches a foe, hits a
	 * block or passes 48 blocks, then reel the caught foe in.
	 */
	private void tickHook(ServerLevel level, LivingEntity target) {
		if (this.actionAge < HOOK_FIRE_TICK) {
			return;
		}
		Vec3 mouth = this.mouth();
		if (this.actionAge == HOOK_FIRE_TICK) {
			if (target == null) {
				this.endAction();
				return;
			}
			// Aim is fixed at the target's centre at firing time; the tip does not home in
			// afterwards.
			Vec3 aim = target.getBoundingBox().getCenter().subtract(mouth);
			this.hookTip = mouth;
			this.hookVelocity = aim.normalize().scale(HOOK_SPEED);
			level.playSound(null, this.blockPosition(), SoundEvents.FISHING_BOBBER_THROW, SoundSource.HOSTILE, 3.0F, 0.4F);
		} else if (this.hooked == null && this.hookTip != null) {
			Vec3 next = this.hookTip.add(this.hookVelocity);
			BlockHitResult blockHit = SableCompat.clip(level, new ClipContext(this.hookTip, next,
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
			Vec3 end = blockHit.getType() == HitResult.Type.MISS ? next : blockHit.getLocation();
			LivingEntity caught = null;
			for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class,
					new AABB(this.hookTip, end).inflate(1.0D), this::isFoe)) {
				// The first matching candidate from the query is taken, not necessarily the
				// nearest one.
				if (candidate.getBoundingBox().inflate(0.5D).clip(this.hookTip, end).isPresent()) {
					caught = candidate;
					break;
				}
			}
			drawSilk(level, mouth, end);
			if (caught != null) {
				this.hooked = caught;
				level.playSound(null, caught.blockPosition(), SoundEvents.FISHING_BOBBER_RETRIEVE, SoundSource.HOSTILE, 3.0F, 0.4F);
				level.playSound(null, caught.blockPosition(), SoundEvents.COBWEB_PLACE, SoundSource.HOSTILE, 2.0F, 0.5F);
			} else if (blockHit.getType() != HitResult.Type.MISS || end.distanceTo(mouth) > HOOK_RANGE) {
				this.hookTip = null;
			} else {
				this.hookTip = next;
			}
		} else if (this.hooked != null) {
			if (!this.hooked.isAlive() || this.hooked.isRemoved()) {
				this.endAction();
				return;
			}
			Vec3 victimPos = this.hooked.getBoundingBox().getCenter();
			drawSilk(level, mouth, victimPos);
			Vec3 pull = mouth.subtract(victimPos);
			double distance = pull.length();
			// Reaching 7 blocks releases the victim and ends the action.
			if (distance <= HOOK_RELEASE_DISTANCE) {
				this.hooked = null;
				this.endAction();
				return;
			}
			// Reel the victim toward the mouth with a slight lift.
			Vec3 velocity = pull.scale(HOOK_PULL_SPEED / distance).add(0.0D, 0.18D, 0.0D);
			this.hooked.setDeltaMovement(velocity);
			this.hooked.hasImpulse = true;
			this.hooked.hurtMarked = true;
			this.hooked.fallDistance = 0.0F;
			if (this.actionAge % 4 == 0) {
				level.playSound(null, this.blockPosition(), SoundEvents.FISHING_BOBBER_RETRIEVE, SoundSource.HOSTILE, 1.5F, 0.5F);
			}
		}
		// A missed line ends the action once more than 6 ticks have passed since firing, rather
		// than waiting for age 44.
		if (this.actionAge >= HOOK_TOTAL_TICKS || (this.hooked == null && this.hookTip == null && this.actionAge > HOOK_FIRE_TICK + 6)) {
			this.endAction();
		}
	}

	private void drawSilk(ServerLevel level, Vec3 from, Vec3 to) {
		Vec3 delta = to.subtract(from);
		double length = delta.length();
		// One particle per 1.2 blocks, at most 40 steps, both ends included. Example: 12 blocks
		// gives 10 steps and 11 particles; a zero length gives a single particle at the start.
		int points = (int) Math.min(40.0D, length / 1.2D);
		for (int i = 0; i <= points; i++) {
			Vec3 p = from.add(delta.scale(points == 0 ? 0.0D : (double) i / points));
			level.sendParticles(ParticleTypes.ITEM_COBWEB, p.x, p.y, p.z, 1, 0.02D, 0.02D, 0.02D, 0.0D);
		}
	}

	private void snapHook(ServerLevel level) {
		// The line breaks: release the victim and end the action.
		if (this.hooked != null) {
			level.sendParticles(ParticleTypes.ITEM_COBWEB, this.hooked.getX(), this.hooked.getY() + 1.0D,
					this.hooked.getZ(), 20, 0.5D, 0.5D, 0.5D, 0.1D);
		}
		level.playSound(null, this.blockPosition(), SoundEvents.COBWEB_BREAK, SoundSource.HOSTILE, 3.0F, 0.5F);
		this.hooked = null;
		this.hookTip = null;
		this.hookDamageTaken = 0.0F;
		this.endAction();
	}

	// ── Brood egg sacs ─────────────────────────────────────────────────────────────────────────

	private void startBrood(ServerLevel level, LivingEntity target) {
		// Brood cooldown is 400 to 499 ticks.
		this.startAction(ACTION_BROOD);
		this.broodCooldown = 400 + this.getRandom().nextInt(100);
		level.playSound(null, this.blockPosition(), SoundEvents.SPIDER_AMBIENT, SoundSource.HOSTILE, 3.0F, 0.4F);
		level.playSound(null, this.blockPosition(), SoundEvents.TURTLE_LAY_EGG, SoundSource.HOSTILE, 3.0F, 0.5F);
	}

	private void tickBrood(ServerLevel level, LivingEntity target) {
		int sinceFirst = this.actionAge - BROOD_FIRST_SAC;
		// With no target on a launch age, that sac is skipped while the action timer still runs
		// out.
		if (target != null && sinceFirst >= 0 && sinceFirst % BROOD_SAC_INTERVAL == 0 && sinceFirst / BROOD_SAC_INTERVAL < BROOD_SACS) {
			this.launchEggSac(level, target);
		}
		if (this.actionAge >= BROOD_TOTAL_TICKS) {
			this.endAction();
		}
	}

	private void launchEggSac(ServerLevel level, LivingEntity target) {
		Vec3 back = Vec3.directionFromRotation(0.0F, this.yBodyRot).scale(-1.0D);
		// Sacs start 2.8 blocks behind the body and 5.2 up; if that block is solid, 6 above the
		// feet is tried, and if both are blocked no sac is launched.
		BlockPos start = BlockPos.containing(this.getX() + back.x * 2.8D, this.getY() + 5.2D, this.getZ() + back.z * 2.8D);
		if (!level.getBlockState(start).isAir()) {
			start = this.blockPosition().above(6);
			if (!level.getBlockState(start).isAir()) {
				return;
			}
		}
		Vec3 from = Vec3.atBottomCenterOf(start);
		Vec3 aim = new Vec3(target.getX() + this.getRandom().nextGaussian() * EGG_SPREAD,
				target.getY(),
				target.getZ() + this.getRandom().nextGaussian() * EGG_SPREAD);
		double dx = aim.x - from.x;
		double dz = aim.z - from.z;
		// Flight time grows with distance; the launch velocity is solved for that flight time.
		int flight = (int) Mth.clamp(16.0D + Math.sqrt(dx * dx + dz * dz) * 0.4D, 20.0D, 40.0D);
		FallingBlockEntity sac = FallingBlockEntity.fall(level, start, Blocks.WHITE_WOOL.defaultBlockState());
		// The wool never drops as an item; it either lands as a cocoon block or breaks.
		sac.dropItem = false;
		sac.setDeltaMovement(fallingBlockVelocity(from, aim, flight));
		sac.hasImpulse = true;
		sac.hurtMarked = true;
		this.eggSacs.add(new EggSac(sac, flight));

		level.sendParticles(ParticleTypes.ITEM_COBWEB, from.x, from.y + 0.5D, from.z, 14, 0.5D, 0.5D, 0.5D, 0.08D);
		level.playSound(null, start, SoundEvents.SLIME_JUMP, SoundSource.HOSTILE, 3.0F, 0.5F);
		level.playSound(null, start, SoundEvents.LLAMA_SPIT, SoundSource.HOSTILE, 2.5F, 0.4F);
	}

	/**
	 * Launch velocity that carries a falling block from {@code from} to {@code to} in the given number
	 * of ticks, using falling-block motion: gravity of 0.04 per tick and a drag of 0.98.
	 */
	private static Vec3 fallingBlockVelocity(Vec3 from, Vec3 to, int ticks) {
		double dx = to.x - from.x;
		double dz = to.z - from.z;
		double dy = to.y - from.y;
		// Sum of 0.98^t for t in [0, ticks): how far a unit horizontal speed carries under drag.
		double horizontalFactor = (1.0D - Math.pow(0.98D, ticks)) / 0.02D;
		// Bisect the vertical launch speed until the simulated height after the flight matches.
		double lowVelocity = -2.0D;
		double highVelocity = 4.0D;
		// Thirty halvings of the -2..4 range leave an error of about 6 / 2^30 blocks per tick; the
		// search works because a faster launch always ends higher.
		for (int i = 0; i < 30; i++) {
			double mid = (lowVelocity + highVelocity) * 0.5D;
			double y = 0.0D;
			double v = mid;
			for (int t = 0; t < ticks; t++) {
				// Each simulated tick applies gravity, then moves, then drag, the same order the
				// class comment above states for falling blocks.
				v -= 0.04D;
				y += v;
				v *= 0.98D;
			}
			if (y < dy) {
				lowVelocity = mid;
			} else {
				highVelocity = mid;
			}
		}
		return new Vec3(dx / horizontalFactor, (lowVelocity + highVelocity) * 0.5D, dz / horizontalFactor);
	}

	/**
	 * Each sac is either flying, tracked through its falling block, or a cocoon counting down; a
	 * sac leaves the list once it hatches or breaks.
	 */
	private void tickEggSacs(ServerLevel level) {
		Iterator<EggSac> iterator = this.eggSacs.iterator();
		while (iterator.hasNext()) {
			EggSac sac = iterator.next();
			if (sac.flying != null) {
				if (sac.flying.isRemoved()) {
					// The sac has come down: a wool block nearby becomes a cocoon; otherwise it either
					// broke in open air or hatches where it stopped.
					sac.lastPos = sac.flying.position();
					BlockPos landed = findCocoon(level, sac.flying.blockPosition());
					BlockPos settledAt = sac.flying.blockPosition();
					sac.flying = null;
					if (landed == null) {
						if (level.getBlockState(settledAt).isAir()) {
							level.sendParticles(ParticleTypes.ITEM_COBWEB, sac.lastPos.x, sac.lastPos.y + 0.5D, sac.lastPos.z, 12, 0.3D, 0.3D, 0.3D, 0.05D);
							level.playSound(null, settledAt, SoundEvents.TURTLE_EGG_BREAK, SoundSource.HOSTILE, 1.5F, 0.6F);
						} else {
							this.hatch(level, sac.lastPos);
						}
						iterator.remove();
					} else {
						sac.cocoon = landed;
						sac.hatchIn = EGG_HATCH_TICKS;
						level.playSound(null, landed, SoundEvents.SNIFFER_EGG_CRACK, SoundSource.HOSTILE, 2.0F, 0.6F);
					}
					continue;
				}
				sac.lastPos = sac.flying.position();
				sac.age++;
				// A sac not on the ground and barely moving is hanging, for example caught on a
				// block edge; 4 such ticks, or overstaying the flight by 30 ticks, hatch it where
				// it is.
				boolean hanging = !sac.flying.onGround() && sac.flying.getDeltaMovement().lengthSqr() < 0.0001D;
				sac.stuckTicks = hanging ? sac.stuckTicks + 1 : 0;
				if (sac.stuckTicks >= EGG_STUCK_TICKS || sac.age > sac.flight + EGG_FLIGHT_GRACE) {
					sac.flying.discard();
					sac.flying = null;
					this.hatch(level, sac.lastPos);
					iterator.remove();
				}
				continue;
			}
			sac.hatchIn--;
			// Crack effects play at 40, 30, 20 and 10 ticks left.
			if (sac.hatchIn % 10 == 0 && sac.hatchIn > 0) {
				level.sendParticles(ParticleTypes.ITEM_COBWEB, sac.cocoon.getX() + 0.5D, sac.cocoon.getY() + 0.8D, sac.cocoon.getZ() + 0.5D,
						6, 0.3D, 0.3D, 0.3D, 0.02D);
				level.playSound(null, sac.cocoon, SoundEvents.TURTLE_EGG_CRACK, SoundSource.HOSTILE, 1.5F, 0.6F);
			}
			if (sac.hatchIn <= 0) {
				// Spiders only hatch if the wool is still there, so breaking the cocoon first
				// prevents the hatch.
				if (level.getBlockState(sac.cocoon).is(Blocks.WHITE_WOOL)) {
					level.removeBlock(sac.cocoon, false);
					this.hatch(level, Vec3.atBottomCenterOf(sac.cocoon));
				}
				iterator.remove();
			}
		}
	}

	/**
	 * Any white wool at the landing block, above or below is taken as the cocoon, whatever placed
	 * it.
	 */
	private static BlockPos findCocoon(ServerLevel level, BlockPos around) {
		for (BlockPos candidate : new BlockPos[]{around, around.above(), around.below()}) {
			if (level.getBlockState(candidate).is(Blocks.WHITE_WOOL)) {
				return candidate;
			}
		}
		return null;
	}

	private void hatch(ServerLevel level, Vec3 at) {
		level.sendParticles(ParticleTypes.ITEM_COBWEB, at.x, at.y + 0.5D, at.z, 30, 0.6D, 0.5D, 0.6D, 0.15D);
		level.sendParticles(ParticleTypes.POOF, at.x, at.y + 0.5D, at.z, 10, 0.4D, 0.3D, 0.4D, 0.05D);
		level.playSound(null, BlockPos.containing(at), SoundEvents.SNIFFER_EGG_HATCH, SoundSource.HOSTILE, 2.5F, 0.7F);
		level.playSound(null, BlockPos.containing(at), SoundEvents.SPIDER_AMBIENT, SoundSource.HOSTILE, 2.0F, 1.6F);
		LivingEntity target = this.getTarget();
		// The room left is worked out once per hatch, after pruning; failed spawns don't use it
		// up.
		int room = MAX_NEARBY_MINIONS - this.countOwnNearbyMinions(level);
		for (int i = 0; i < EGG_SPIDERS && room > 0; i++) {
			if (this.spawnHatchling(level, target, at) != null) {
				room--;
			}
		}
	}

	private CaveSpider spawnHatchling(ServerLevel level, LivingEntity target, Vec3 at) {
		CaveSpider minion = EntityType.CAVE_SPIDER.create(level);
		if (minion == null) {
			return null;
		}
		AttributeInstance scaleAttribute = minion.getAttribute(Attributes.SCALE);
		if (scaleAttribute != null) {
			scaleAttribute.setBaseValue(scaleAttribute.getBaseValue() * 1.2D);
		}
		// Dimensions are refreshed after scaling so the collision checks below use the enlarged
		// box.
		minion.refreshDimensions();

		// Try the hatch point first, then nearby spots, until the hatchling fits without collision.
		Vec3 spot = null;
		// The first try is the hatch point itself, then up to five Gaussian-scattered spots; with
		// no fit the minion is discarded.
		for (int attempt = 0; attempt < 6 && spot == null; attempt++) {
			Vec3 candidate = attempt == 0 ? at
					: at.add(this.getRandom().nextGaussian() * 0.8D, 0.0D, this.getRandom().nextGaussian() * 0.8D);
			minion.moveTo(candidate.x, candidate.y, candidate.z, this.getRandom().nextFloat() * 360.0F, 0.0F);
			if (level.noCollision(minion, minion.getBoundingBox())) {
				spot = candidate;
			}
		}
		if (spot == null) {
			minion.discard();
			return null;
		}
		EventHooks.finalizeMobSpawn(minion, level, level.getCurrentDifficultyAt(BlockPos.containing(spot)),
				MobSpawnType.REINFORCEMENT, null);
		minion.moveTo(spot.x, spot.y, spot.z, this.getRandom().nextFloat() * 360.0F, 0.0F);
		minion.addTag(MINION_TAG);
		minion.addTag(this.ownerTag());
		if (target != null) {
			minion.setTarget(target);
		}
		setBaseAttribute(minion, Attributes.MAX_HEALTH, 70.0D);
		setBaseAttribute(minion, Attributes.ATTACK_DAMAGE, 12.0D);
		setBaseAttribute(minion, Attributes.ARMOR, 6.0D);
		setBaseAttribute(minion, Attributes.ARMOR_TOUGHNESS, 4.0D);
		minion.setHealth(minion.getMaxHealth());
		AttributeInstance speedAttribute = minion.getAttribute(Attributes.MOVEMENT_SPEED);
		if (speedAttribute != null) {
			speedAttribute.setBaseValue(speedAttribute.getBaseValue() * MINION_SPEED_MULTIPLIER);
		}
		// Hatchlings pop out with a small random hop.
		minion.setDeltaMovement(this.getRandom().nextGaussian() * 0.15D, 0.35D, this.getRandom().nextGaussian() * 0.15D);
		if (!level.addFreshEntity(minion)) {
			return null;
		}
		this.trackedMinionUuids.add(minion.getUUID());
		return minion;
	}

	@Override
	public void remove(RemovalReason reason) {
		// Only removals that destroy the giant clear its sacs: flying sacs are discarded and
		// cocoon wool is removed, so nothing hatches afterward; other removals leave them
		// untouched.
		if (this.level() instanceof ServerLevel level && reason.shouldDestroy()) {
			for (EggSac sac : this.eggSacs) {
				if (sac.flying != null && !sac.flying.isRemoved()) {
					sac.flying.discard();
				} else if (sac.cocoon != null && level.getBlockState(sac.cocoon).is(Blocks.WHITE_WOOL)) {
					level.removeBlock(sac.cocoon, false);
					level.sendParticles(ParticleTypes.ITEM_COBWEB, sac.cocoon.getX() + 0.5D, sac.cocoon.getY() + 0.5D, sac.cocoon.getZ() + 0.5D,
							12, 0.3D, 0.3D, 0.3D, 0.05D);
				}
			}
			this.eggSacs.clear();
		}
		super.remove(reason);
	}

	/** A launched wool sac, tracked while flying and then as a cocoon block until it hatches. */
	private static final class EggSac {
		private FallingBlockEntity flying;
		private final int flight;
		private int age;
		private int stuckTicks;
		private Vec3 lastPos;
		private BlockPos cocoon;
		private int hatchIn;

		private EggSac(FallingBlockEntity flying, int flight) {
			this.flying = flying;
			this.flight = flight;
			this.lastPos = flying.position();
		}
	}

	// ── Client animation tracking ──────────────────────────────────────────────────────────────

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		super.onSyncedDataUpdated(key);
		if (!DATA_ACTION_STATE.equals(key) || !this.level().isClientSide) {
			return;
		}
		// Only the low four bits are the action; the serial bits matter only because they make
		// each start a new value that triggers this callback.
		int next = this.entityData.get(DATA_ACTION_STATE) & 0xF;
		// A real action that ends is copied into the fade fields; a new action cancels any fade at
		// once.
		if (next == ACTION_NONE && this.clientAction != ACTION_NONE) {
			// Keep the finished action around briefly so it can fade out.
			this.clientFadeAction = this.clientAction;
			this.clientFadeAge = this.clientActionAge;
			this.clientFadeTicks = CLIENT_FADE_TICKS;
		} else if (next != ACTION_NONE) {
			this.clientFadeTicks = 0;
		}
		this.clientAction = next;
		this.clientActionAge = 0;
	}

	private void tickClientAnimation() {
		if (this.clientAction != ACTION_NONE) {
			this.clientActionAge++;
			// Safety net in case the stop update is never received.
			if (this.clientActionAge > actionDuration(this.clientAction) + 10) {
				this.clientAction = ACTION_NONE;
			}
		}
		if (this.clientFadeTicks > 0) {
			this.clientFadeTicks--;
		}
	}

	/**
	 * Pounce gets 130 because it is a 10-tick crouch plus up to 120 airborne ticks before the
	 * failsafe ends it.
	 */
	public static int actionDuration(int action) {
		return switch (action) {
			case ACTION_POUNCE -> 130;
			case ACTION_LAND -> LAND_TOTAL_TICKS;
			case ACTION_WEB -> WEB_TOTAL_TICKS;
			case ACTION_VENOM -> VENOM_TOTAL_TICKS;
			case ACTION_HOOK -> HOOK_TOTAL_TICKS;
			case ACTION_BROOD -> BROOD_TOTAL_TICKS;
			default -> 0;
		};
	}

	public int getClientAction() {
		return this.clientAction;
	}

	public float getClientActionAge(float partialTick) {
		return this.clientActionAge + partialTick;
	}

	public int getClientFadeAction() {
		return this.clientFadeTicks > 0 ? this.clientFadeAction : ACTION_NONE;
	}

	public float getClientFadeAge() {
		return this.clientFadeAge;
	}

	/**
	 * Example: 3 fade ticks left at partial tick 0.5 gives (3 - 0.5) / 6 ≈ 0.42.
	 */
	public float getClientFadeWeight(float partialTick) {
		if (this.clientFadeTicks <= 0) {
			return 0.0F;
		}
		return Mth.clamp((this.clientFadeTicks - partialTick) / CLIENT_FADE_TICKS, 0.0F, 1.0F);
	}

	public boolean isClientBiting() {
		return this.entityData.get(DATA_BITING);
	}

	/**
	 * Landing impact strength: 1.0 when the landing action starts, easing to zero over ten ticks.
	 */
	public float getClientImpact(float partialTick) {
		if (this.clientAction == ACTION_LAND) {
			float age = this.getClientActionAge(partialTick);
			return age < 10.0F ? 1.0F - age / 10.0F : 0.0F;
		}
		return 0.0F;
	}

	/**
	 * Keeps a valid target it can see or sense, refreshing memory; then counts down memory for a
	 * remembered current target; then every 10 ticks takes the nearest sensed player; then
	 * restores the remembered entity by UUID; otherwise drops a dead or far target.
	 */
	private LivingEntity updateTargetAwareness(ServerLevel level) {
		LivingEntity current = this.getTarget();
		if (this.isValidRememberedTarget(current)) {
			if (this.canRefreshTargetMemory(current)) {
				this.rememberTarget(current);
				return current;
			}
			// Memory is only spent while the target is still within follow range.
			if (this.isRemembered(current) && this.targetMemoryTicks > 0
					&& this.isWithinFollowRange(current)) {
				this.targetMemoryTicks--;
				return current;
			}
		}

		// A sensed player replaces the current target only when the current one could not be kept.
		if (this.tickCount % WALL_SENSE_SCAN_INTERVAL == 0) {
			Player sensed = this.findWallSensedPlayer(level);
			if (sensed != null) {
				this.setTarget(sensed);
				this.rememberTarget(sensed);
				return sensed;
			}
		}

		LivingEntity remembered = this.resolveRememberedTarget(level);
		if (remembered != null && this.targetMemoryTicks > 0
				&& this.isWithinFollowRange(remembered)) {
			this.targetMemoryTicks--;
			this.setTarget(remembered);
			return remembered;
		}

		if (current != null && (!current.isAlive() || !this.isWithinFollowRange(current))) {
			this.setTarget(null);
		}
		this.clearExpiredTargetMemory();
		return this.getTarget();
	}

	/**
	 * No line-of-sight test is made, so players behind walls count; the box is trimmed to a
	 * horizontal circle and the closest by 3D distance wins.
	 */
	private Player findWallSensedPlayer(ServerLevel level) {
		AABB senseBox = this.getBoundingBox().inflate(
				WALL_SENSE_HORIZONTAL, WALL_SENSE_VERTICAL, WALL_SENSE_HORIZONTAL);
		Player closest = null;
		double closestDistance = Double.MAX_VALUE;
		for (Player player : level.getEntitiesOfClass(Player.class, senseBox, this::canSensePlayerThroughWalls)) {
			double distance = this.distanceToSqr(player);
			if (distance < closestDistance) {
				closest = player;
				closestDistance = distance;
			}
		}
		return closest;
	}

	private boolean canSensePlayerThroughWalls(Player player) {
		if (!player.isAlive() || player.isSpectator() || player.isCreative() || !this.canAttack(player)) {
			return false;
		}
		double dx = player.getX() - this.getX();
		double dz = player.getZ() - this.getZ();
		return dx * dx + dz * dz <= WALL_SENSE_HORIZONTAL * WALL_SENSE_HORIZONTAL
				&& Math.abs(player.getY() - this.getY()) <= WALL_SENSE_VERTICAL;
	}

	/**
	 * Memory resets to the full 900 ticks while the target is in follow range and either seen or
	 * within the wall-sense area.
	 */
	private boolean canRefreshTargetMemory(LivingEntity target) {
		return this.isWithinFollowRange(target)
				&& (this.hasLineOfSight(target) || this.isWithinWallSense(target));
	}

	private boolean isWithinWallSense(LivingEntity target) {
		double dx = target.getX() - this.getX();
		double dz = target.getZ() - this.getZ();
		return dx * dx + dz * dz <= WALL_SENSE_HORIZONTAL * WALL_SENSE_HORIZONTAL
				&& Math.abs(target.getY() - this.getY()) <= WALL_SENSE_VERTICAL;
	}

	private boolean isWithinFollowRange(LivingEntity target) {
		// Compares squared 3D distance, so with a range of 96 anything within 96 blocks in any
		// direction qualifies.
		double followRange = this.getAttributeValue(Attributes.FOLLOW_RANGE);
		return this.distanceToSqr(target) <= followRange * followRange;
	}

	private boolean isValidRememberedTarget(LivingEntity target) {
		if (target == null || !target.isAlive()) {
			return false;
		}
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			return false;
		}
		return this.canAttack(target);
	}

	private void rememberTarget(LivingEntity target) {
		this.rememberedTargetUuid = target.getUUID();
		this.targetMemoryTicks = TARGET_MEMORY_TICKS;
	}

	private boolean isRemembered(LivingEntity target) {
		return this.rememberedTargetUuid != null && this.rememberedTargetUuid.equals(target.getUUID());
	}

	/**
	 * Memory only restores a target that is loaded, alive, attackable and not a creative or
	 * spectator player.
	 */
	private LivingEntity resolveRememberedTarget(ServerLevel level) {
		if (this.rememberedTargetUuid == null || this.targetMemoryTicks <= 0) {
			return null;
		}
		Entity entity = level.getEntity(this.rememberedTargetUuid);
		return entity instanceof LivingEntity living && this.isValidRememberedTarget(living) ? living : null;
	}

	private void clearExpiredTargetMemory() {
		if (this.targetMemoryTicks <= 0) {
			this.targetMemoryTicks = 0;
			this.rememberedTargetUuid = null;
		}
	}

	/**
	 * Sampled every 10 ticks; the first call only records a start point. Blocked means pressed
	 * against something, or moving less than 0.1 blocks in those ticks while pathing or out of
	 * sight.
	 */
	private void updateBlockedState(LivingEntity target, boolean hasLineOfSight) {
		if (!this.progressSampleInitialized) {
			this.progressSampleInitialized = true;
			this.lastProgressX = this.getX();
			this.lastProgressZ = this.getZ();
			this.terrainBlocked = this.horizontalCollision;
			return;
		}
		double dx = this.getX() - this.lastProgressX;
		double dz = this.getZ() - this.lastProgressZ;
		double movedSqr = dx * dx + dz * dz;
		boolean shouldBeTryingToReachTarget = this.getNavigation().isInProgress() || !hasLineOfSight;
		this.terrainBlocked = this.horizontalCollision || (shouldBeTryingToReachTarget && movedSqr < 0.01D);
		this.lastProgressX = this.getX();
		this.lastProgressZ = this.getZ();
	}

	/**
	 * Called every tick, so the timer counts down in ticks; any failing condition disarms it and
	 * clears the blocked state. Example: first blocked tick arms 100 to 200 ticks, then one band
	 * breaks and the timer rearms.
	 */
	private void handleObstacleBreaking(ServerLevel level, LivingEntity target) {
		if (!level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)
				|| SpiderHive.worker(this) || !this.terrainBlocked || !this.canUseSiegeBreaking(target)) {
			this.resetObstacleBreaking();
			return;
		}
		if (this.obstacleBreakTimer < 0) {
			this.obstacleBreakTimer = this.nextBreakCooldown();
			return;
		}
		if (--this.obstacleBreakTimer > 0) {
			return;
		}

		Direction forward = this.horizontalDirectionToward(target);
		boolean brokeAnything = this.breakThreeByThreeByThree(level, forward, BREAK_BAND_Y[this.breakBandIndex]);
		// The band index advances even when nothing broke, so the next pass tries a higher band.
		this.breakBandIndex = (this.breakBandIndex + 1) % BREAK_BAND_Y.length;
		if (brokeAnything) {
			level.playSound(null, this.blockPosition(), SoundEvents.SPIDER_HURT,
					SoundSource.HOSTILE, 2.2F, 0.5F);
		}
		this.obstacleBreakTimer = this.nextBreakCooldown();
	}

	/**
	 * Breaking needs the target within 32 blocks horizontally and 12 vertically.
	 */
	private boolean canUseSiegeBreaking(LivingEntity target) {
		double dx = target.getX() - this.getX();
		double dz = target.getZ() - this.getZ();
		return dx * dx + dz * dz <= SIEGE_BREAK_HORIZONTAL * SIEGE_BREAK_HORIZONTAL
				&& Math.abs(target.getY() - this.getY()) <= 12.0D;
	}

	private void resetObstacleBreaking() {
		this.obstacleBreakTimer = -1;
		this.breakBandIndex = 0;
		this.terrainBlocked = false;
	}

	private void resetObstacleTracking() {
		this.resetObstacleBreaking();
		this.progressSampleInitialized = false;
	}

	private int nextBreakCooldown() {
		return BREAK_COOLDOWN_MIN + this.getRandom().nextInt(BREAK_COOLDOWN_VARIATION);
	}

	private Direction horizontalDirectionToward(LivingEntity target) {
		double dx = target.getX() - this.getX();
		double dz = target.getZ() - this.getZ();
		// Picks the dominant horizontal axis; when |dx| equals |dz|, north or south wins.
		if (Math.abs(dx) > Math.abs(dz)) {
			return dx >= 0.0D ? Direction.EAST : Direction.WEST;
		}
		return dz >= 0.0D ? Direction.SOUTH : Direction.NORTH;
	}

	/**
	 * Clears up to 27 blocks: 2 to 4 blocks ahead, one block to either side and 3 tall from the
	 * band offset, without drops.
	 */
	private boolean breakThreeByThreeByThree(ServerLevel level, Direction forward, int yOffset) {
		BlockPos origin = this.blockPosition();
		Direction side = forward.getClockWise();
		boolean brokeAnything = false;
		for (int depth = 2; depth <= 4; depth++) {
			BlockPos depthCenter = origin.relative(forward, depth);
			for (int lateral = -1; lateral <= 1; lateral++) {
				BlockPos column = depthCenter.relative(side, lateral);
				for (int y = yOffset; y < yOffset + 3; y++) {
					BlockPos pos = column.above(y);
					BlockState state = level.getBlockState(pos);
					if (this.canGiantBreak(level, pos, state) && level.destroyBlock(pos, false, this)) {
						brokeAnything = true;
					}
				}
			}
		}
		return brokeAnything;
	}

	private boolean canGiantBreak(ServerLevel level, BlockPos pos, BlockState state) {
		if (state.isAir() || state.is(ModTags.Blocks.ANCIENT_GIANT_UNBREAKABLE)) {
			return false;
		}
		float hardness = state.getDestroySpeed(level, pos);
		// Negative destroy speed marks unbreakable blocks, and the strict limit spares anything at
		// obsidian hardness or above.
		return hardness >= 0.0F && hardness < OBSIDIAN_HARDNESS;
	}

	/** Cobwebs don't slow the giant down. */
	@Override
	public void makeStuckInBlock(BlockState state, Vec3 motionMultiplier) {
		if (state.is(Blocks.COBWEB)) {
			return;
		}
		super.makeStuckInBlock(state, motionMultiplier);
	}

	/** Immune to poison. */
	@Override
	public boolean canBeAffected(MobEffectInstance effect) {
		if (effect.is(MobEffects.POISON)) {
			return false;
		}
		return super.canBeAffected(effect);
	}

	@Override
	public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
		// No fall damage while pouncing or landing.
		if (this.action == ACTION_POUNCE || this.action == ACTION_LAND) {
			return false;
		}
		return super.causeFallDamage(fallDistance, multiplier, source);
	}

	@Override
	protected SoundEvent getAmbientSound() {
		return SoundEvents.SPIDER_AMBIENT;
	}

	@Override
	protected float getSoundVolume() {
		return 2.5F;
	}

	@Override
	public float getVoicePitch() {
		// Pitch varies from 0.51 to 0.59 around 0.55.
		return 0.55F + (this.getRandom().nextFloat() - 0.5F) * 0.08F;
	}

	@Override
	protected SoundEvent getHurtSound(DamageSource damageSource) {
		return SoundEvents.SPIDER_HURT;
	}

	@Override
	protected SoundEvent getDeathSound() {
		return SoundEvents.SPIDER_DEATH;
	}

	@Override
	protected void playStepSound(BlockPos pos, BlockState state) {
		this.playSound(SoundEvents.SPIDER_STEP, 0.9F, 0.5F);
	}

	/**
	 * Ignores height, so leap, nest and special ranges are flat distances.
	 */
	private double horizontalDistanceTo(LivingEntity target) {
		double dx = target.getX() - this.getX();
		double dz = target.getZ() - this.getZ();
		return Math.sqrt(dx * dx + dz * dz);
	}
}
