/*
 * Runs a boss-sized zombie whose server tick (aiStep) heals it, counts down ability cooldowns and
 * settles on a target through a timed memory and a through-wall player sense. While a target
 * exists, the tick also commands and summons a tagged horde, breaks blocks when its progress
 * stalls, and picks one timed special action at a time. The actions (stomp, roar, leap, grab, and
 * the landing that follows a leap) form a small state machine: startAction and endAction own the
 * shared action, actionAge and actionSerial fields, and tickAction advances whichever one is
 * active while normal goal movement is suppressed. Each start or end writes the action id and a
 * serial into one synced integer, and the client keeps its own age and fade counters from it,
 * which renderers read through the getClient methods. Minions are recognized only by an owner tag
 * built from this giant's UUID, so it ignores their damage and counts, buffs and retargets only
 * its own summons.
 */
package com.welnorex.divinity.entity;

import com.welnorex.divinity.compat.royalvariations.RoyalVariationsCompat;
import com.welnorex.divinity.registry.ModTags;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.EventHooks;

/**
 * A zombie subclass that is always adult, never converts in water, never burns in sunlight and
 * spawns with every equipment slot emptied.
 */
public class AncientGiantZombieEntity extends Zombie {
	/**
	 * Added to every summoned mob, escorts included, and passed to the escort adoption call;
	 * ownership checks use the owner tag instead.
	 */
	public static final String MINION_TAG = "divinity_agz_minion";
	/**
	 * Joined with this giant's UUID in ownerTag, so two giants never mistake each other's summons
	 * for their own.
	 */
	private static final String OWNER_TAG_PREFIX = "divinity_agz_owner_";
	/**
	 * Save key for initialHordeSpawned, so a giant loaded with the flag set does not spawn a
	 * second starting horde.
	 */
	private static final String INITIAL_HORDE_NBT = "DivinityInitialHordeSpawned";

	/**
	 * Cap on own minions counted in a box 32 blocks out horizontally and 12 vertically; at or
	 * above it, reinforcements are skipped.
	 */
	private static final int MAX_NEARBY_MINIONS = 14;
	/**
	 * Starting horde size is 4 + nextInt(4), so 4 to 7 slots.
	 */
	private static final int INITIAL_HORDE_MIN = 4;
	private static final int INITIAL_HORDE_VARIATION = 4;
	/**
	 * Each reinforcement wave requests 2 + nextInt(3), so 2 to 4 slots, before the cap trims it.
	 */
	private static final int REINFORCEMENT_MIN = 2;
	private static final int REINFORCEMENT_VARIATION = 3;
	/**
	 * Per-minion chance of a mutant zombie, rolled only when one of the listed mutant ids is
	 * registered.
	 */
	private static final float MUTANT_CHANCE = 0.18f;
	/**
	 * Reinforcement cooldown after a wave is 140 + nextInt(80), so 140 to 219 ticks.
	 */
	private static final int SUMMON_COOLDOWN_MIN = 140;
	private static final int SUMMON_COOLDOWN_VARIATION = 80;
	/**
	 * Half-size of the through-wall sensing region: 24 blocks horizontally (checked as a circle)
	 * and 12 up or down.
	 */
	private static final double WALL_SENSE_HORIZONTAL = 24.0;
	private static final double WALL_SENSE_VERTICAL = 12.0;
	/**
	 * Horizontal reach for block breaking and for counting minions; the vertical limit reuses
	 * WALL_SENSE_VERTICAL.
	 */
	private static final double SIEGE_BREAK_HORIZONTAL = 32.0;
	/**
	 * 900 ticks that a target out of sight and out of sensing range stays remembered before it is
	 * dropped.
	 */
	private static final int TARGET_MEMORY_TICKS = 3 * 300;
	/**
	 * Extra margin added around the giant's own box for melee hits, instead of the default attack
	 * reach.
	 */
	private static final double MELEE_REACH_HORIZONTAL = 2.5;
	private static final double MELEE_REACH_VERTICAL = 1.25;
	/**
	 * These intervals are checked against tickCount modulo, so each job runs on one tick out of
	 * that many.
	 */
	private static final int WALL_SENSE_SCAN_INTERVAL = 10;
	private static final int MINION_RETARGET_INTERVAL = 20;
	private static final int BLOCKED_CHECK_INTERVAL = 10;
	/**
	 * Break cooldown is 100 + nextInt(101), so 100 to 200 ticks inclusive.
	 */
	private static final int BREAK_COOLDOWN_MIN = 100;
	private static final int BREAK_COOLDOWN_VARIATION = 101;
	// Vanilla obsidian hardness.
	private static final float OBSIDIAN_HARDNESS = 50.0f;
	/**
	 * Bottom offsets of the three-block-high slabs broken in turn: rows 0-2, 3-5, 6-8 and 7-9
	 * above the feet, then back to 0.
	 */
	private static final int[] BREAK_BAND_Y = {0, 3, 6, 7};
	/**
	 * Tried in list order; the first id found in the entity registry becomes the mutant minion
	 * type.
	 */
	private static final List<ResourceLocation> MUTANT_ZOMBIE_IDS = List.of(
			ResourceLocation.fromNamespaceAndPath("mutantmonsters", "mutant_zombie"),
			ResourceLocation.fromNamespaceAndPath("mutant_mobs", "mutant_zombie"),
			ResourceLocation.fromNamespaceAndPath("mutantmore", "mutant_zombie"),
			ResourceLocation.fromNamespaceAndPath("mutantbeasts", "mutant_zombie"));

	/**
	 * A commander needs 3 free slots, wins a 55% roll, and is refused when 4 own commanders are
	 * already within 48 blocks.
	 */
	private static final float ROYAL_COMMANDER_CHANCE = 0.55f;
	private static final int MAX_NEARBY_ROYAL_COMMANDERS = 4;
	private static final int ROYAL_COMMANDER_SLOT_COST = 3;
	/**
	 * Lazy lookup cache shared by every giant: the flag is set before the search, so a missing
	 * mutant type is cached as null and never searched for again.
	 */
	private static boolean mutantTypeResolved;
	private static EntityType<?> cachedMutantZombieType;

	/**
	 * Ticks left before the next reinforcement wave; counts down only while a target exists and is
	 * raised to at least 40 without one.
	 */
	private int summonCooldown = 40;
	/**
	 * -1 means the break timer is not armed; the first blocked tick arms it instead of breaking at
	 * once.
	 */
	private int obstacleBreakTimer = -1;
	/**
	 * Index into BREAK_BAND_Y for the next slab to break; it wraps after the last band.
	 */
	private int breakBandIndex;
	/**
	 * Set by updateBlockedState every BLOCKED_CHECK_INTERVAL ticks and read by
	 * handleObstacleBreaking in between.
	 */
	private boolean terrainBlocked;
	/**
	 * Position sampled at the last blocked check; false means the next check only records a
	 * baseline.
	 */
	private boolean progressSampleInitialized;
	private double lastProgressX;
	private double lastProgressZ;
	/**
	 * Persisted, so the starting horde comes at most once per saved giant.
	 */
	private boolean initialHordeSpawned;
	/**
	 * UUID of the target kept across sight loss, and the ticks of memory left for it.
	 */
	private UUID rememberedTargetUuid;
	private int targetMemoryTicks;

	/**
	 * Action ids must stay within 0 to 7, because only the low three bits of DATA_ACTION_STATE
	 * carry the id.
	 */
	public static final int ACTION_NONE = 0;
	public static final int ACTION_STOMP = 1;
	public static final int ACTION_ROAR = 2;
	public static final int ACTION_LEAP = 3;
	public static final int ACTION_GRAB = 4;
	public static final int ACTION_LAND = 5;

	/**
	 * Tick marks measured in actionAge: the stomp hits at 14 and ends at 26, the roar fires at 12
	 * and ends at 40.
	 */
	public static final int STOMP_WINDUP_TICKS = 14;
	public static final int STOMP_TOTAL_TICKS = 26;
	public static final int ROAR_EFFECT_TICK = 12;
	public static final int ROAR_TOTAL_TICKS = 40;
	/**
	 * The leap crouches for 12 ticks, launches at 12 and is forced to land at 100 at the latest.
	 */
	public static final int LEAP_CROUCH_TICKS = 12;
	private static final int LEAP_MAX_TICKS = 100;
	/**
	 * The grab tries to seize at 8, throws at 40 and ends at 50; a grab that catches nothing ends
	 * at 16.
	 */
	public static final int GRAB_REACH_TICKS = 8;
	public static final int GRAB_THROW_TICK = 40;
	public static final int GRAB_TOTAL_TICKS = 50;
	private static final int GRAB_MISS_END_TICK = 16;
	public static final int LAND_TOTAL_TICKS = 12;

	// bits 0-2: action id; bits 3+: a serial bumped on every new action, so a state held
	// across a cooldown is still a fresh value for the synced-data listener
	private static final EntityDataAccessor<Integer> DATA_ACTION_STATE = SynchedEntityData.defineId(AncientGiantZombieEntity.class, EntityDataSerializers.INT);
	/**
	 * Save key for roarStage, which is clamped to 0..3 on load.
	 */
	private static final String ROAR_STAGE_NBT = "DivinityRoarStage";
	/**
	 * Radii in blocks: stomp and leap shockwaves, grab reach, and the roar's minion buff and fear
	 * areas; 250 is the damage that frees a held victim.
	 */
	private static final double STOMP_RADIUS = 9.0;
	private static final double LEAP_IMPACT_RADIUS = 6.5;
	private static final double GRAB_REACH = 4.0;
	private static final float GRAB_BREAK_FREE_DAMAGE = 250.0f;
	private static final double ROAR_MINION_RADIUS = 48.0;
	private static final double ROAR_FEAR_RADIUS = 16.0;

	/**
	 * Server-side action state: the current id, ticks since it started, and the serial packed into
	 * the synced value.
	 */
	private int action = ACTION_NONE;
	private int actionAge;
	private int actionSerial;
	/**
	 * Stored as a UUID and looked up again each tick, so an action whose target died or left
	 * carries on with no target.
	 */
	private UUID actionTargetUuid;
	/**
	 * Starting cooldowns hold off the first stomp, leap, grab and roar for 60, 100, 120 and 300
	 * ticks after spawning.
	 */
	private int stompCooldown = 60;
	private int leapCooldown = 100;
	private int grabCooldown = 120;
	private int roarCooldown = 300;
	/**
	 * Highest health stage (0 to 3) already announced with a roar; reset to 0 once out of combat
	 * at 90% health or more.
	 */
	private int roarStage;
	/**
	 * Damage taken while a victim is held, compared against GRAB_BREAK_FREE_DAMAGE.
	 */
	private float grabDamageTaken;
	private boolean grabHolding;
	/**
	 * True only inside releaseHeld's eject call, so isHolding reports false while the passenger is
	 * being let go.
	 */
	private boolean releasingPassenger;

	/**
	 * Client-side copies driven by synced updates: the shown action and its age, plus the previous
	 * action held briefly for a 6-tick fade-out.
	 */
	private int clientAction = ACTION_NONE;
	private int clientActionAge;
	private static final int CLIENT_FADE_TICKS = 6;
	private int clientFadeAction = ACTION_NONE;
	private int clientFadeAge;
	private int clientFadeTicks;

	public AncientGiantZombieEntity(EntityType<? extends Zombie> type, Level level) {
		super(type, level);
		this.xpReward = 550;
	}

	/**
	 * Base attributes; SPAWN_REINFORCEMENTS_CHANCE is zero, and the horde comes from this class's
	 * own summoning instead.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return Monster.createMonsterAttributes()
				.add(Attributes.MAX_HEALTH, 5000.0)
				.add(Attributes.ATTACK_DAMAGE, 180.0)
				.add(Attributes.ARMOR, 30.0)
				.add(Attributes.ARMOR_TOUGHNESS, 20.0)
				.add(Attributes.MOVEMENT_SPEED, 0.35)
				.add(Attributes.FOLLOW_RANGE, 96.0)
				.add(Attributes.KNOCKBACK_RESISTANCE, 0.85)
				.add(Attributes.ATTACK_KNOCKBACK, 2.0)
				.add(Attributes.SPAWN_REINFORCEMENTS_CHANCE, 0.0)
				.add(Attributes.STEP_HEIGHT, 2.0);
	}

	/**
	 * Registers the packed action state with id 0 and serial 0, which reads as no action.
	 */
	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(DATA_ACTION_STATE, ACTION_NONE);
	}

	/**
	 * Hits land when the target's box overlaps the giant's box grown by 2.5 horizontally and 1.25
	 * vertically, and only with line of sight.
	 */
	@Override
	public boolean isWithinMeleeAttackRange(LivingEntity target) {
		if (target == null || !target.isAlive() || !hasLineOfSight(target)) {
			return false;
		}
		AABB reach = getBoundingBox().inflate(MELEE_REACH_HORIZONTAL, MELEE_REACH_VERTICAL, MELEE_REACH_HORIZONTAL);
		return reach.intersects(target.getBoundingBox());
	}

	@Override
	public boolean isBaby() {
		return false;
	}

	/**
	 * Always passes false on, so nothing can make the giant a baby.
	 */
	@Override
	public void setBaby(boolean baby) {
		super.setBaby(false);
	}

	@Override
	protected boolean convertsInWater() {
		return false;
	}

	@Override
	protected boolean isSunSensitive() {
		return false;
	}

	/**
	 * Runs the normal zombie finalization first, then empties all six slots and disables loot
	 * pickup, so the giant never carries gear.
	 */
	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData spawnGroupData) {
		SpawnGroupData result = super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData);
		setBaby(false);
		setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
		setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
		setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
		setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
		setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
		setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
		setCanPickUpLoot(false);
		return result;
	}

	/**
	 * Spawns the starting horde on the first server-side add; a giant loaded with the saved flag
	 * set skips it.
	 */
	@Override
	public void onAddedToLevel() {
		super.onAddedToLevel();
		if (level() instanceof ServerLevel serverLevel && !initialHordeSpawned) {
			initialHordeSpawned = true;
			spawnInitialHorde(serverLevel);
		}
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putBoolean(INITIAL_HORDE_NBT, initialHordeSpawned);
		tag.putInt(ROAR_STAGE_NBT, roarStage);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		initialHordeSpawned = tag.getBoolean(INITIAL_HORDE_NBT);
		roarStage = Mth.clamp(tag.getInt(ROAR_STAGE_NBT), 0, 3);
	}

	/**
	 * Runs after the inherited AI step, on the server only and only while alive; while carried,
	 * the whole routine below is skipped.
	 */
	@Override
	public void aiStep() {
		super.aiStep();
		if (!(level() instanceof ServerLevel serverLevel) || isDeadOrDying()) {
			return;
		}
		ColossusGiants.watch(this);
		if (ColossusCarrierEntity.carried(this)) {
			return;
		}
		// Heals 40 once every 20 ticks while hurt, so up to 40 health per second.
		if (tickCount % 20 == 0 && getHealth() < getMaxHealth()) {
			heal(40.0f);
		}
		tickAbilityCooldowns();
		// Only a grab victim is allowed to ride, so any passenger present outside a grab is
		// ejected.
		if (action != ACTION_GRAB && isVehicle()) {
			releaseHeld(null);
		}
		LivingEntity target = updateTargetAwareness(serverLevel);
		// The active action ticks before a new one is chosen, so an action that ends this tick can
		// be followed by another in the same tick.
		if (action != ACTION_NONE) {
			tickAction(serverLevel, target);
		}
		// With no target, summoning waits at least 40 ticks and block-break tracking starts fresh
		// next engagement.
		if (target == null) {
			summonCooldown = Math.max(summonCooldown, 40);
			resetObstacleTracking();
			// out of combat and healed back up: fresh roars for the next engagement
			if (getHealth() >= getMaxHealth() * 0.9f) {
				roarStage = 0;
			}
			return;
		}

		if (tickCount % MINION_RETARGET_INTERVAL == 0) {
			retargetOwnMinions(serverLevel, target);
		}
		if (tickCount % BLOCKED_CHECK_INTERVAL == 0) {
			updateBlockedState(target);
		}
		if (summonCooldown > 0) {
			summonCooldown--;
		} else {
			summonReinforcements(serverLevel, target);
			summonCooldown = SUMMON_COOLDOWN_MIN + getRandom().nextInt(SUMMON_COOLDOWN_VARIATION);
		}
		// Abilities and block breaking are tried only when no action is running; breaking waits if
		// an ability just started.
		if (action == ACTION_NONE) {
			chooseAbility(serverLevel, target);
		}
		if (action == ACTION_NONE) {
			handleObstacleBreaking(serverLevel, target);
		}
	}

	/**
	 * Settles the target in priority order: a current target still seen or wall-sensed in follow
	 * range is refreshed to 900 ticks of memory. If it is remembered but hidden, memory ticks
	 * down. Otherwise every tenth tick the nearest wall-sensed player is taken, then the
	 * remembered UUID is looked up again. Example: a target hides 30 blocks away behind stone,
	 * beyond the 24-block sense, so memory counts down and after 900 ticks the target is dropped.
	 */
	private LivingEntity updateTargetAwareness(ServerLevel level) {
		LivingEntity current = getTarget();
		if (isValidRememberedTarget(current)) {
			if (canRefreshTargetMemory(current)) {
				rememberTarget(current);
				return current;
			}

			if (isRemembered(current) && targetMemoryTicks > 0 && isWithinFollowRange(current)) {
				targetMemoryTicks--;
				return current;
			}
		}

		if (tickCount % WALL_SENSE_SCAN_INTERVAL == 0) {
			Player sensed = findWallSensedPlayer(level);
			if (sensed != null) {
				setTarget(sensed);
				rememberTarget(sensed);
				return sensed;
			}
		}

		LivingEntity remembered = resolveRememberedTarget(level);
		if (remembered != null && targetMemoryTicks > 0 && isWithinFollowRange(remembered)) {
			targetMemoryTicks--;
			setTarget(remembered);
			return remembered;
		}

		// Nothing remembered is left, so a dead or out-of-range current target is cleared before
		// memory expiry is checked.
		if (current != null && (!current.isAlive() || !isWithinFollowRange(current))) {
			setTarget(null);
		}
		clearExpiredTargetMemory();
		return getTarget();
	}

	/**
	 * The box query is a coarse prefilter; the predicate applies the exact circle and height
	 * limits, and the nearest match by squared distance wins.
	 */
	private Player findWallSensedPlayer(ServerLevel level) {
		AABB senseBox = getBoundingBox().inflate(WALL_SENSE_HORIZONTAL, WALL_SENSE_VERTICAL, WALL_SENSE_HORIZONTAL);
		Player closest = null;
		double closestDistance = Double.MAX_VALUE;
		for (Player player : level.getEntitiesOfClass(Player.class, senseBox, this::canSensePlayerThroughWalls)) {
			double distance = distanceToSqr(player);
			if (distance < closestDistance) {
				closest = player;
				closestDistance = distance;
			}
		}
		return closest;
	}

	/**
	 * Line of sight is never checked here, so walls do not block this sense; creative and
	 * spectator players are skipped.
	 */
	private boolean canSensePlayerThroughWalls(Player player) {
		if (!player.isAlive() || player.isSpectator() || player.isCreative() || !canAttack(player)) {
			return false;
		}
		double dx = player.getX() - getX();
		double dz = player.getZ() - getZ();
		double horizontalSqr = dx * dx + dz * dz;
		return horizontalSqr <= WALL_SENSE_HORIZONTAL * WALL_SENSE_HORIZONTAL
				&& Math.abs(player.getY() - getY()) <= WALL_SENSE_VERTICAL;
	}

	/**
	 * Compares squared distances to skip a square root; with the default follow range of 96 the
	 * limit is 9216.
	 */
	private boolean canRefreshTargetMemory(LivingEntity target) {
		return isWithinFollowRange(target) && (hasLineOfSight(target) || isWithinWallSense(target));
	}

	private boolean isWithinWallSense(LivingEntity target) {
		double dx = target.getX() - getX();
		double dz = target.getZ() - getZ();
		return dx * dx + dz * dz <= WALL_SENSE_HORIZONTAL * WALL_SENSE_HORIZONTAL
				&& Math.abs(target.getY() - getY()) <= WALL_SENSE_VERTICAL;
	}

	private boolean isWithinFollowRange(LivingEntity target) {
		double followRange = getAttributeValue(Attributes.FOLLOW_RANGE);
		return distanceToSqr(target) <= followRange * followRange;
	}

	/**
	 * A target qualifies while alive, attackable, and not a creative or spectator player.
	 */
	private boolean isValidRememberedTarget(LivingEntity target) {
		if (target == null || !target.isAlive()) {
			return false;
		}
		if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
			return false;
		}
		return canAttack(target);
	}

	private void rememberTarget(LivingEntity target) {
		rememberedTargetUuid = target.getUUID();
		targetMemoryTicks = TARGET_MEMORY_TICKS;
	}

	private boolean isRemembered(LivingEntity target) {
		return rememberedTargetUuid != null && rememberedTargetUuid.equals(target.getUUID());
	}

	/**
	 * Returns null when memory has run out or the UUID no longer resolves to a valid living entity
	 * in this level.
	 */
	private LivingEntity resolveRememberedTarget(ServerLevel level) {
		if (rememberedTargetUuid == null || targetMemoryTicks <= 0) {
			return null;
		}
		Entity entity = level.getEntity(rememberedTargetUuid);
		return entity instanceof LivingEntity living && isValidRememberedTarget(living) ? living : null;
	}

	/**
	 * Clears the UUID only once the memory counter has reached zero.
	 */
	private void clearExpiredTargetMemory() {
		if (targetMemoryTicks <= 0) {
			targetMemoryTicks = 0;
			rememberedTargetUuid = null;
		}
	}

	/**
	 * Spends 4 to 7 slots: a commander, when available, goes first and costs itself plus its
	 * escorts, then ordinary members fill the rest. Each loop pass costs at least one slot, so
	 * failures also end the loop. Example: 5 slots, a commander with 2 escorts uses 3, leaving 2
	 * for husks or mutants.
	 */
	private void spawnInitialHorde(ServerLevel level) {
		int amount = INITIAL_HORDE_MIN + getRandom().nextInt(INITIAL_HORDE_VARIATION);
		int slots = amount;
		if (RoyalVariationsCompat.royalZombieType() != null && slots >= ROYAL_COMMANDER_SLOT_COST) {
			slots -= Math.max(0, spawnRoyalCommander(level, null));
		}
		for (int i = 0; i < amount && slots > 0; i++) {
			slots -= Math.max(1, spawnHordeMember(level, null, slots));
		}
	}

	/**
	 * Fills only the room under the 14-minion cap: with 12 nearby and 4 requested, only 2 slots
	 * are spent. The sound plays only if at least one mob actually spawned.
	 */
	private void summonReinforcements(ServerLevel level, LivingEntity target) {
		int nearby = countOwnNearbyMinions(level);
		if (nearby >= MAX_NEARBY_MINIONS) {
			return;
		}

		int available = MAX_NEARBY_MINIONS - nearby;
		int requested = REINFORCEMENT_MIN + getRandom().nextInt(REINFORCEMENT_VARIATION);
		int amount = Math.min(available, requested);
		boolean spawnedAny = false;
		for (int i = 0, slots = amount; i < amount && slots > 0; i++) {
			int used = spawnHordeMember(level, target, slots);
			spawnedAny |= used > 0;
			slots -= Math.max(1, used);
		}
		if (spawnedAny) {
			level.playSound(null, blockPosition(), SoundEvents.ZOMBIE_VILLAGER_CURE, SoundSource.HOSTILE, 2.2f, 0.45f);
		}
	}

	/**
	 * Returns the slots consumed: a commander's count, 1 for a plain minion, or 0 when nothing
	 * spawned; a failed commander falls back to a plain minion.
	 */
	private int spawnHordeMember(ServerLevel level, LivingEntity target, int slotsLeft) {
		if (slotsLeft >= ROYAL_COMMANDER_SLOT_COST
				&& RoyalVariationsCompat.royalZombieType() != null
				&& getRandom().nextFloat() < ROYAL_COMMANDER_CHANCE
				&& countOwnNearbyRoyalCommanders(level) < MAX_NEARBY_ROYAL_COMMANDERS) {
			int used = spawnRoyalCommander(level, target);
			if (used > 0) {
				return used;
			}
		}
		return spawnMinion(level, target) != null ? 1 : 0;
	}

	// Spawns a royal commander together with its adopted escorts; returns the slots used.
	private int spawnRoyalCommander(ServerLevel level, LivingEntity target) {
		// The commander is first placed at the giant and scaled, so the spawn search tests its
		// scaled box. A commander that finds no spot is discarded. Escorts are counted as they are
		// adopted, so if the commander itself is not added the result is the escort count alone.
		var royal = RoyalVariationsCompat.create(RoyalVariationsCompat.RoyalMinionKind.ZOMBIE, level);
		if (royal == null) {
			return 0;
		}
		float yaw = getRandom().nextFloat() * 360.0f;
		royal.moveTo(getX(), getY(), getZ(), yaw, 0.0f);
		RoyalVariationsCompat.applyAncientRoyalScale(royal);
		BlockPos spawnPos = findNearbySpawnPos(level, royal);
		if (spawnPos == null) {
			royal.discard();
			return 0;
		}
		royal.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5, yaw, 0.0f);
		EventHooks.finalizeMobSpawn(royal, level, level.getCurrentDifficultyAt(spawnPos), MobSpawnType.REINFORCEMENT, null);
		RoyalVariationsCompat.applyAncientRoyalStats(royal, RoyalVariationsCompat.RoyalMinionKind.ZOMBIE);
		royal.addTag(MINION_TAG);
		royal.addTag(ownerTag());
		if (target != null) {
			royal.setTarget(target);
		}
		int used = 0;
		for (var escort : RoyalVariationsCompat.adoptRoyalZombieEscorts(level, royal, MINION_TAG)) {
			applyAncientMinionStats(escort, true);
			// Escort speed is raised 1.5 times after the stat boost, as for husk minions.
			var speed = escort.getAttribute(Attributes.MOVEMENT_SPEED);
			if (speed != null) {
				speed.setBaseValue(speed.getBaseValue() * 1.5);
			}
			escort.addTag(MINION_TAG);
			escort.addTag(ownerTag());
			if (target != null) {
				escort.setTarget(target);
			}
			used++;
		}
		if (!level.addFreshEntity(royal)) {
			return used;
		}
		level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, royal.getX(), royal.getY() + 1.4, royal.getZ(),
				40, 0.6, 1.1, 0.6, 0.25);
		level.playSound(null, royal.blockPosition(), SoundEvents.BELL_RESONATE, SoundSource.HOSTILE, 2.2f, 0.6f);
		return used + 1;
	}

	/**
	 * Counts own commanders in the same 48-block, 16-high area the roar buffs.
	 */
	private int countOwnNearbyRoyalCommanders(ServerLevel level) {
		AABB area = getBoundingBox().inflate(ROAR_MINION_RADIUS, 16.0, ROAR_MINION_RADIUS);
		return level.getEntitiesOfClass(Mob.class, area,
				mob -> isOwnMinion(mob) && RoyalVariationsCompat.isRoyalZombie(mob)).size();
	}

	/**
	 * Picks a mutant zombie with an 18% chance when one is registered, otherwise a husk. Only
	 * husks made here take the fixed husk stats and 1.5 times speed. Stats are applied before the
	 * spawn search, so the search tests the final scaled size. Returns null when no spot is found
	 * or the level refuses the mob.
	 */
	private Mob spawnMinion(ServerLevel level, LivingEntity target) {
		Mob minion = null;
		boolean vanillaHusk = false;
		EntityType<?> mutantType = getMutantZombieType();
		if (mutantType != null && getRandom().nextFloat() < MUTANT_CHANCE) {
			minion = createMob(mutantType, level);
		}
		if (minion == null) {
			minion = EntityType.HUSK.create(level);
			vanillaHusk = minion != null;
		}
		if (minion == null) {
			return null;
		}

		minion.moveTo(getX(), getY(), getZ(), getRandom().nextFloat() * 360.0f, 0.0f);
		EventHooks.finalizeMobSpawn(minion, level, level.getCurrentDifficultyAt(blockPosition()), MobSpawnType.REINFORCEMENT, null);
		applyAncientMinionStats(minion, vanillaHusk);
		if (vanillaHusk && minion.getAttribute(Attributes.MOVEMENT_SPEED) != null) {
			double vanillaBaseSpeed = minion.getAttribute(Attributes.MOVEMENT_SPEED).getBaseValue();
			minion.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(vanillaBaseSpeed * 1.5);
		}
		BlockPos spawnPos = findNearbySpawnPos(level, minion);
		if (spawnPos == null) {
			return null;
		}
		minion.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5, getRandom().nextFloat() * 360.0f, 0.0f);
		minion.addTag(MINION_TAG);
		minion.addTag(ownerTag());
		if (target != null) {
			minion.setTarget(target);
		}
		if (!level.addFreshEntity(minion)) {
			return null;
		}
		return minion;
	}

	/**
	 * Scales the mob's size by 1.2. Husks get fixed values (100 health, 20 damage, 10 armor, 6
	 * toughness); other mobs are multiplied or raised, e.g. a 150-health mob becomes 262.5. Health
	 * is then set to the new maximum so it spawns at full health.
	 */
	private static void applyAncientMinionStats(Mob minion, boolean vanillaHusk) {
		AttributeInstance scale = minion.getAttribute(Attributes.SCALE);
		if (scale != null) {
			scale.setBaseValue(scale.getBaseValue() * 1.2);
		}
		var maxHealth = minion.getAttribute(Attributes.MAX_HEALTH);
		var attackDamage = minion.getAttribute(Attributes.ATTACK_DAMAGE);
		var armor = minion.getAttribute(Attributes.ARMOR);
		var toughness = minion.getAttribute(Attributes.ARMOR_TOUGHNESS);
		if (vanillaHusk) {
			if (maxHealth != null) {
				maxHealth.setBaseValue(100.0);
			}
			if (attackDamage != null) {
				attackDamage.setBaseValue(20.0);
			}
			if (armor != null) {
				armor.setBaseValue(10.0);
			}
			if (toughness != null) {
				toughness.setBaseValue(6.0);
			}
		} else {
			if (maxHealth != null) {
				maxHealth.setBaseValue(maxHealth.getBaseValue() * 1.75);
			}
			if (attackDamage != null) {
				attackDamage.setBaseValue(attackDamage.getBaseValue() * 1.5);
			}
			if (armor != null) {
				armor.setBaseValue(armor.getBaseValue() + 6.0);
			}
			if (toughness != null) {
				toughness.setBaseValue(toughness.getBaseValue() + 4.0);
			}
		}
		minion.setHealth(minion.getMaxHealth());
	}

	/**
	 * Returns null when the created entity is not a Mob.
	 */
	private Mob createMob(EntityType<?> type, ServerLevel level) {
		Entity entity = type.create(level);
		return entity instanceof Mob mob ? mob : null;
	}

	/**
	 * Tries up to 16 random columns within 8 blocks on x and z (nextInt(17) - 8 gives -8..8), each
	 * at heights nearest the giant first. A spot needs a block below with a sturdy top face and no
	 * collision for the mob's box there. The mob is moved during the test, so callers place it
	 * again afterwards.
	 */
	private BlockPos findNearbySpawnPos(ServerLevel level, Mob minion) {
		BlockPos origin = blockPosition();
		int[] yOffsets = {0, 1, -1, 2, -2, 3, -3};
		for (int attempt = 0; attempt < 16; attempt++) {
			int x = origin.getX() + getRandom().nextInt(17) - 8;
			int z = origin.getZ() + getRandom().nextInt(17) - 8;
			for (int yOffset : yOffsets) {
				BlockPos candidate = new BlockPos(x, origin.getY() + yOffset, z);
				BlockPos floor = candidate.below();
				if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) {
					continue;
				}
				minion.moveTo(candidate.getX() + 0.5, candidate.getY(), candidate.getZ() + 0.5, 0.0f, 0.0f);
				if (level.noCollision(minion, minion.getBoundingBox())) {
					return candidate;
				}
			}
		}
		return null;
	}

	/**
	 * Counts own minions in the same 32-block horizontal, 12-block vertical area used for siege
	 * breaking.
	 */
	private int countOwnNearbyMinions(ServerLevel level) {
		AABB area = getBoundingBox().inflate(SIEGE_BREAK_HORIZONTAL, WALL_SENSE_VERTICAL, SIEGE_BREAK_HORIZONTAL);
		return level.getEntitiesOfClass(Mob.class, area, this::isOwnMinion).size();
	}

	/**
	 * Points every own minion within 48 blocks at the giant's target, leaving those already on it
	 * alone.
	 */
	private void retargetOwnMinions(ServerLevel level, LivingEntity target) {
		AABB area = getBoundingBox().inflate(ROAR_MINION_RADIUS, 16.0, ROAR_MINION_RADIUS);
		for (Mob minion : level.getEntitiesOfClass(Mob.class, area, this::isOwnMinion)) {
			if (minion.getTarget() != target) {
				minion.setTarget(target);
			}
		}
	}

	/**
	 * Null-safe, so damage sources without an attacker pass through.
	 */
	private boolean isOwnMinion(Entity entity) {
		return entity != null && entity.getTags().contains(ownerTag());
	}

	public boolean ownsSummon(Entity entity) {
		return isOwnMinion(entity);
	}

	private String ownerTag() {
		return OWNER_TAG_PREFIX + getUUID();
	}

	/**
	 * Damage from own minions, whether dealt by them or by something they fired, is refused.
	 * Damage that lands during a held grab adds toward the break-free total.
	 */
	@Override
	public boolean hurt(DamageSource source, float amount) {
		if (isOwnMinion(source.getEntity()) || isOwnMinion(source.getDirectEntity())) {
			return false;
		}
		boolean hurt = super.hurt(source, amount);
		if (hurt && action == ACTION_GRAB && grabHolding) {
			grabDamageTaken += amount;
		}
		return hurt;
	}

	/**
	 * The first call only records a baseline. Later calls mark the giant blocked when it bumps
	 * horizontally, or when it is navigating or lacks sight of the target yet moved under 0.1
	 * blocks (0.01 squared) since the last sample, ten ticks earlier.
	 */
	private void updateBlockedState(LivingEntity target) {
		if (!progressSampleInitialized) {
			progressSampleInitialized = true;
			lastProgressX = getX();
			lastProgressZ = getZ();
			terrainBlocked = horizontalCollision;
			return;
		}

		double dx = getX() - lastProgressX;
		double dz = getZ() - lastProgressZ;
		double movedSqr = dx * dx + dz * dz;
		boolean shouldBeTryingToReachTarget = this.getNavigation().isInProgress() || !hasLineOfSight(target);
		terrainBlocked = horizontalCollision || (shouldBeTryingToReachTarget && movedSqr < 0.01);
		lastProgressX = getX();
		lastProgressZ = getZ();
	}

	/**
	 * Any failed condition (mob griefing off, not blocked, target beyond 32 blocks or 12 vertical)
	 * resets the timer and band. The first eligible tick only arms a 100-200 tick wait, which
	 * counts down on ticks with a target and no action. When it hits zero, one slab breaks and the
	 * timer rearms.
	 */
	private void handleObstacleBreaking(ServerLevel level, LivingEntity target) {
		if (!level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING) || !terrainBlocked || !canUseSiegeBreaking(target)) {
			resetObstacleBreaking();
			return;
		}

		if (obstacleBreakTimer < 0) {
			obstacleBreakTimer = nextBreakCooldown();
			return;
		}
		if (--obstacleBreakTimer > 0) {
			return;
		}

		Direction direction = horizontalDirectionToward(target);
		boolean brokeAnything = breakThreeByThreeByThree(level, direction, BREAK_BAND_Y[breakBandIndex]);
		breakBandIndex = (breakBandIndex + 1) % BREAK_BAND_Y.length;
		if (brokeAnything) {
			level.playSound(null, blockPosition(), SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, SoundSource.HOSTILE, 2.0f, 0.55f);
		}
		obstacleBreakTimer = nextBreakCooldown();
	}

	/**
	 * Same circle-and-height test as the wall sense, but with the 32-block horizontal radius.
	 */
	private boolean canUseSiegeBreaking(LivingEntity target) {
		double dx = target.getX() - getX();
		double dz = target.getZ() - getZ();
		double horizontalSqr = dx * dx + dz * dz;
		return horizontalSqr <= SIEGE_BREAK_HORIZONTAL * SIEGE_BREAK_HORIZONTAL && Math.abs(target.getY() - getY()) <= WALL_SENSE_VERTICAL;
	}

	private void resetObstacleBreaking() {
		obstacleBreakTimer = -1;
		breakBandIndex = 0;
		terrainBlocked = false;
	}

	/**
	 * Also drops the progress baseline, so the next blocked check starts fresh.
	 */
	private void resetObstacleTracking() {
		resetObstacleBreaking();
		progressSampleInitialized = false;
	}

	private int nextBreakCooldown() {
		return BREAK_COOLDOWN_MIN + getRandom().nextInt(BREAK_COOLDOWN_VARIATION);
	}

	/**
	 * Picks the dominant horizontal axis; ties go to the z axis. Example: dx 5, dz -5 gives NORTH.
	 */
	private Direction horizontalDirectionToward(LivingEntity target) {
		double dx = target.getX() - getX();
		double dz = target.getZ() - getZ();
		if (Math.abs(dx) > Math.abs(dz)) {
			return dx >= 0.0 ? Direction.EAST : Direction.WEST;
		}
		return dz >= 0.0 ? Direction.SOUTH : Direction.NORTH;
	}

	/**
	 * Breaks up to 27 blocks: 2 to 4 blocks ahead of the feet block, one column to each side,
	 * three rows up from yOffset. Blocks are destroyed without drops.
	 */
	private boolean breakThreeByThreeByThree(ServerLevel level, Direction forward, int yOffset) {
		BlockPos origin = blockPosition();
		Direction side = forward.getClockWise();
		boolean brokeAnything = false;
		for (int depth = 2; depth <= 4; depth++) {
			BlockPos depthCenter = origin.relative(forward, depth);
			for (int lateral = -1; lateral <= 1; lateral++) {
				BlockPos column = depthCenter.relative(side, lateral);
				for (int y = yOffset; y < yOffset + 3; y++) {
					BlockPos pos = column.above(y);
					BlockState state = level.getBlockState(pos);
					if (canGiantBreak(level, pos, state) && level.destroyBlock(pos, false, this)) {
						brokeAnything = true;
					}
				}
			}
		}
		return brokeAnything;
	}

	/**
	 * Tagged blocks and air are never broken.
	 */
	private boolean canGiantBreak(ServerLevel level, BlockPos pos, BlockState state) {
		if (state.isAir() || state.is(ModTags.Blocks.ANCIENT_GIANT_UNBREAKABLE)) {
			return false;
		}
		float hardness = state.getDestroySpeed(level, pos);
		// -1 marks unbreakable blocks such as bedrock; obsidian and harder are spared too
		return hardness >= 0.0f && hardness < OBSIDIAN_HARDNESS;
	}

	/**
	 * Cooldowns count down every server tick with a target or not, even during actions, and stop
	 * at zero.
	 */
	private void tickAbilityCooldowns() {
		if (stompCooldown > 0) stompCooldown--;
		if (leapCooldown > 0) leapCooldown--;
		if (grabCooldown > 0) grabCooldown--;
		if (roarCooldown > 0) roarCooldown--;
	}

	/**
	 * While an action runs, goals that move or jump are switched off after the normal flags are
	 * set.
	 */
	@Override
	protected void updateControlFlags() {
		super.updateControlFlags();
		if (action != ACTION_NONE) {
			goalSelector.setControlFlag(Goal.Flag.MOVE, false);
			goalSelector.setControlFlag(Goal.Flag.JUMP, false);
		}
	}

	/**
	 * The serial is masked to 28 bits so the shift by 3 stays within a positive int. Example:
	 * serial 5 starting a stomp gives (5 << 3) | 1 = 41. Navigation is stopped and flags refreshed
	 * at once.
	 */
	private void startAction(int newAction, LivingEntity target) {
		action = newAction;
		actionAge = 0;
		actionTargetUuid = target == null ? null : target.getUUID();
		actionSerial = (actionSerial + 1) & 0x0FFFFFFF;
		entityData.set(DATA_ACTION_STATE, (actionSerial << 3) | newAction);
		getNavigation().stop();
		updateControlFlags();
	}

	/**
	 * Clears the grab fields and writes the same serial with id 0.
	 */
	private void endAction() {
		action = ACTION_NONE;
		actionAge = 0;
		actionTargetUuid = null;
		grabHolding = false;
		grabDamageTaken = 0.0f;
		entityData.set(DATA_ACTION_STATE, actionSerial << 3);
		updateControlFlags();
	}

	/**
	 * Returns null when the UUID is unset, unresolved or dead.
	 */
	private LivingEntity actionTarget(ServerLevel level) {
		if (actionTargetUuid == null) {
			return null;
		}
		Entity entity = level.getEntity(actionTargetUuid);
		return entity instanceof LivingEntity living && living.isAlive() ? living : null;
	}

	/**
	 * Only on the ground, out of water and lava, and not riding. Priority order is roar, grab,
	 * stomp, leap. Stage example: 2400 of 5000 health is 0.48, so stage 2. Falling from stage 0
	 * straight to 2 gives one roar, not two. Stomp needs a height gap under 4 and the target
	 * within half the width plus 6, or two foes within 8. Leap needs sight and 12 to 30 blocks, or
	 * a target 4+ above within 20.
	 */
	private void chooseAbility(ServerLevel level, LivingEntity target) {
		if (!onGround() || isInWater() || isInLava() || isPassenger()) {
			return;
		}
		float ratio = getHealth() / getMaxHealth();
		int stage = ratio <= 0.25f ? 3 : ratio <= 0.5f ? 2 : ratio <= 0.75f ? 1 : 0;
		if (stage > roarStage || roarCooldown <= 0) {
			// roar on reaching a new health stage or once the roar cooldown runs out
			roarStage = Math.max(roarStage, stage);
			startRoar(level, target);
			return;
		}

		double dx = target.getX() - getX();
		double dz = target.getZ() - getZ();
		double horizontal = Math.sqrt(dx * dx + dz * dz);
		double height = target.getY() - getY();
		boolean visible = hasLineOfSight(target);

		if (grabCooldown <= 0 && visible && canGrab(target) && isWithinReach(target, GRAB_REACH)) {
			startGrab(level, target);
			return;
		}
		if (stompCooldown <= 0 && Math.abs(height) < 4.0 && (horizontal <= getBbWidth() * 0.5 + 6.0 || countFoes(level, 8.0) >= 2)) {
			startStomp(level, target);
			return;
		}
		if (leapCooldown <= 0 && visible && ((horizontal >= 12.0 && horizontal <= 30.0) || (height >= 4.0 && horizontal <= 20.0))) {
			startLeap(level, target);
		}
	}

	/**
	 * Age rises before dispatch, so an action's first tick sees age 1. Navigation is stopped every
	 * tick. An unknown id ends the action at once.
	 */
	private void tickAction(ServerLevel level, LivingEntity target) {
		actionAge++;
		getNavigation().stop();
		switch (action) {
			case ACTION_STOMP -> tickStomp(level);
			case ACTION_ROAR -> tickRoar(level, target);
			case ACTION_LEAP -> tickLeap(level);
			case ACTION_GRAB -> tickGrab(level);
			case ACTION_LAND -> {
				if (actionAge >= LAND_TOTAL_TICKS) {
					endAction();
				}
			}
			default -> endAction();
		}
	}

	/**
	 * Self, the dead, own minions and the giant's vehicle never count. Non-creative, non-spectator
	 * players always count, and so do the current target and any mob targeting the giant. Other
	 * monsters are spared, while remaining non-monsters count.
	 */
	private boolean isFoe(LivingEntity entity) {
		if (entity == this || !entity.isAlive() || isOwnMinion(entity) || entity == getVehicle()) {
			return false;
		}
		if (entity instanceof Player player) {
			return !player.isCreative() && !player.isSpectator();
		}
		if (entity == getTarget()) {
			return true;
		}
		if (entity instanceof Mob mob && mob.getTarget() == this) {
			return true;
		}
		return !(entity instanceof Enemy);
	}

	/**
	 * Box reaches radius blocks horizontally and 4 vertically.
	 */
	private int countFoes(ServerLevel level, double radius) {
		AABB area = getBoundingBox().inflate(radius, 4.0, radius);
		return level.getEntitiesOfClass(LivingEntity.class, area, this::isFoe).size();
	}

	/**
	 * Box overlap with reach added horizontally and 3 vertically.
	 */
	private boolean isWithinReach(LivingEntity target, double reach) {
		return getBoundingBox().inflate(reach, 3.0, reach).intersects(target.getBoundingBox());
	}

	// Hits every foe in range once per call, with damage falling off from center to edge.
	private void shockwave(ServerLevel level, Vec3 center, double radius, float centerFactor, float edgeFactor,
	                       double launchHorizontal, double launchVertical, int slownessTicks) {
		// Base damage comes from the current attack damage attribute, so its modifiers count.
		// Falloff example for the stomp at 180 damage: a victim 4.5 of 9 blocks out gets lerp(0.5,
		// 0.6, 0.3) = 0.45, so 81. Only victims whose hurt call succeeds are launched, scaled by
		// one minus knockback resistance; a victim at the center is pushed toward +z. Slowness is
		// level II.
		AABB area = AABB.ofSize(center, radius * 2.0, 8.0, radius * 2.0);
		float baseDamage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
		DamageSource source = damageSources().mobAttack(this);
		for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, area, this::isFoe)) {
			double dx = victim.getX() - center.x;
			double dz = victim.getZ() - center.z;
			double distance = Math.sqrt(dx * dx + dz * dz);
			if (distance > radius || Math.abs(victim.getY() - center.y) > 4.0) {
				continue;
			}
			float falloff = (float) Mth.clamp(distance / radius, 0.0, 1.0);
			if (!victim.hurt(source, baseDamage * Mth.lerp(falloff, centerFactor, edgeFactor))) {
				continue;
			}
			double resistance = Mth.clamp(victim.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
			double factor = 1.0 - resistance;
			if (factor > 0.01) {
				Vec3 away = distance < 0.001 ? new Vec3(0.0, 0.0, 1.0) : new Vec3(dx / distance, 0.0, dz / distance);
				victim.setDeltaMovement(away.x * launchHorizontal * factor, launchVertical * factor, away.z * launchHorizontal * factor);
				victim.hasImpulse = true;
				victim.hurtMarked = true;
			}
			if (slownessTicks > 0) {
				victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, slownessTicks, 1), this);
			}
		}
	}

	// one-shot eruption: sampling the ground under the burst and parting it outward
	private void groundBurst(ServerLevel level, Vec3 center, double radius, int points) {
		// Points sit at evenly spaced angles, each at a random 35% to 100% of the radius. Block
		// particles use the block half a block below the center height and skip air; cloud puffs
		// appear at every point.
		level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y + 0.5, center.z, 4, radius * 0.3, 0.3, radius * 0.3, 0.0);
		for (int i = 0; i < points; i++) {
			double angle = (Math.PI * 2.0) * i / points;
			double r = radius * (0.35 + 0.65 * getRandom().nextDouble());
			double x = center.x + Math.cos(angle) * r;
			double z = center.z + Math.sin(angle) * r;
			BlockPos below = BlockPos.containing(x, center.y - 0.5, z);
			BlockState ground = level.getBlockState(below);
			if (!ground.isAir()) {
				level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
						x, center.y + 0.2, z, 5, 0.3, 0.2, 0.3, 0.25);
			}
			level.sendParticles(ParticleTypes.CLOUD, x, center.y + 0.3, z, 1, 0.1, 0.05, 0.1, 0.05);
		}
	}

	/**
	 * Stomp cooldown is 160 to 219 ticks.
	 */
	private void startStomp(ServerLevel level, LivingEntity target) {
		startAction(ACTION_STOMP, target);
		stompCooldown = 8 * 20 + getRandom().nextInt(60);
		level.playSound(null, blockPosition(), SoundEvents.ZOMBIE_AMBIENT, SoundSource.HOSTILE, 4.0f, 0.5f);
	}

	/**
	 * Faces the target during the windup, then hits once at tick 14, centered 1.5 blocks ahead
	 * along the body's yaw.
	 */
	private void tickStomp(ServerLevel level) {
		LivingEntity target = actionTarget(level);
		if (target != null && actionAge < STOMP_WINDUP_TICKS) {
			getLookControl().setLookAt(target, 30.0f, 30.0f);
		}
		if (actionAge == STOMP_WINDUP_TICKS) {
			Vec3 forward = Vec3.directionFromRotation(0.0f, yBodyRot);
			Vec3 center = position().add(forward.scale(1.5));
			groundBurst(level, center, STOMP_RADIUS, 40);
			level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 4.0f, 0.55f);
			level.playSound(null, blockPosition(), SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, SoundSource.HOSTILE, 3.0f, 0.5f);
			shockwave(level, center, STOMP_RADIUS, 0.60f, 0.30f, 1.1, 0.9, 60);
		}
		if (actionAge >= STOMP_TOTAL_TICKS) {
			endAction();
		}
	}

	/**
	 * Roar cooldown is 600 to 799 ticks.
	 */
	private void startRoar(ServerLevel level, LivingEntity target) {
		startAction(ACTION_ROAR, target);
		roarCooldown = 30 * 20 + getRandom().nextInt(200);
	}

	private void tickRoar(ServerLevel level, LivingEntity target) {
		if (target != null && actionAge < ROAR_EFFECT_TICK) {
			getLookControl().setLookAt(target, 30.0f, 30.0f);
		}
		if (actionAge == ROAR_EFFECT_TICK) {
			for (int layer = 0; layer < 3; layer++) {
				level.playSound(null, blockPosition(), SoundEvents.ZOMBIE_AMBIENT, SoundSource.HOSTILE, 6.0f, 0.5f + layer * 0.04f);
			}
			level.playSound(null, blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 5.0f, 0.6f);
			level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + getBbHeight() * 0.85, getZ(), 60, 1.5, 1.0, 1.5, 0.08);
			level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 1.0, getZ(), 50, 5.0, 0.5, 5.0, 0.04);

			AABB hordeArea = getBoundingBox().inflate(ROAR_MINION_RADIUS, 16.0, ROAR_MINION_RADIUS);
			for (Mob minion : level.getEntitiesOfClass(Mob.class, hordeArea, this::isOwnMinion)) {
				minion.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 240, 1), this);
				minion.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 240, 0), this);
				if (target != null) {
					minion.setTarget(target);
				}
			}
			addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 200, 0), this);

			AABB fearArea = getBoundingBox().inflate(ROAR_FEAR_RADIUS, 8.0, ROAR_FEAR_RADIUS);
			for (LivingEntity foe : level.getEntitiesOfClass(LivingEntity.class, fearArea, this::isFoe)) {
				foe.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 0), this);
				foe.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 0), this);
			}

			if (target != null) {
				summonReinforcements(level, target);
				summonCooldown = Math.max(summonCooldown, 100);
			}
		}
		if (actionAge >= ROAR_TOTAL_TICKS) {
			endAction();
		}
	}

	/**
	 * Leap cooldown is 200 to 279 ticks.
	 */
	private void startLeap(ServerLevel level, LivingEntity target) {
		startAction(ACTION_LEAP, target);
		leapCooldown = 10 * 20 + getRandom().nextInt(80);
		level.playSound(null, blockPosition(), SoundEvents.ZOMBIE_AMBIENT, SoundSource.HOSTILE, 3.0f, 0.6f);
	}

	/**
	 * Crouches while facing the target until tick 12, then launches; with no target the leap ends
	 * there. A target more than 5 blocks away gets a landing point 4 blocks short of it: 20 blocks
	 * away means a 16-block jump. Landing is checked only after tick 16, giving time to leave the
	 * ground, and is forced at 100. Switching to the land action bumps the serial, so clients see
	 * it.
	 */
	private void tickLeap(ServerLevel level) {
		LivingEntity target = actionTarget(level);
		if (actionAge < LEAP_CROUCH_TICKS) {
			if (target != null) {
				getLookControl().setLookAt(target, 30.0f, 30.0f);
			}
			return;
		}
		if (actionAge == LEAP_CROUCH_TICKS) {
			if (target == null) {
				endAction();
				return;
			}
			Vec3 toTarget = target.position().subtract(position());
			Vec3 flat = new Vec3(toTarget.x, 0.0, toTarget.z);
			double length = flat.length();
			Vec3 landing = length > 5.0 ? target.position().subtract(flat.scale(4.0 / length)) : target.position();
			setDeltaMovement(computeLeapVelocity(position(), landing));
			setOnGround(false);
			hasImpulse = true;
			fallDistance = 0.0f;
			level.playSound(null, blockPosition(), SoundEvents.RAVAGER_STEP, SoundSource.HOSTILE, 4.0f, 0.5f);
			groundBurst(level, position(), 3.0, 16);
			return;
		}
		if (actionAge > 16 && (onGround() || isInWater() || actionAge >= LEAP_MAX_TICKS)) {
			fallDistance = 0.0f;
			groundBurst(level, position(), LEAP_IMPACT_RADIUS, 36);
			level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 4.5f, 0.5f);
			level.playSound(null, blockPosition(), SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, SoundSource.HOSTILE, 3.0f, 0.5f);
			shockwave(level, position(), LEAP_IMPACT_RADIUS, 0.70f, 0.35f, 1.0, 0.8, 40);
			startAction(ACTION_LAND, target);
		}
	}

	/**
	 * Airtime example: a 16-block jump gives 16 * 0.9 + 10 = 24.4, truncated to 24 ticks; a
	 * 5-block jump is raised to the 18-tick floor.
	 */
	private static Vec3 computeLeapVelocity(Vec3 from, Vec3 to) {
		double dx = to.x - from.x;
		double dz = to.z - from.z;
		double horizontal = Math.sqrt(dx * dx + dz * dz);
		// longer jumps get more airtime
		int ticks = (int) Mth.clamp(horizontal * 0.9 + 10.0, 18.0, 36.0);
		return AncientGiantMotion.leapVelocity(from, to, ticks, 2.6, 0.6);
	}

	// no fall damage from its own leap and landing
	@Override
	public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
		// Fall damage is skipped only while the leap or land action is current.
		if (action == ACTION_LEAP || action == ACTION_LAND) {
			return false;
		}
		return super.causeFallDamage(fallDistance, multiplier, source);
	}

	/**
	 * Grabbable targets are alive, free of riders and mounts, at most 1.5 wide and 3 tall, not own
	 * minions, not boss-tagged, and not creative or spectator players.
	 */
	private boolean canGrab(LivingEntity target) {
		return target.isAlive()
				&& !target.isPassenger()
				&& !target.isVehicle()
				&& target.getBbWidth() <= 1.5f
				&& target.getBbHeight() <= 3.0f
				&& !isOwnMinion(target)
				&& !target.getType().is(Tags.EntityTypes.BOSSES)
				&& !(target instanceof Player player && (player.isCreative() || player.isSpectator()));
	}

	/**
	 * Grab cooldown is 260 to 339 ticks.
	 */
	private void startGrab(ServerLevel level, LivingEntity target) {
		startAction(ACTION_GRAB, target);
		grabCooldown = 13 * 20 + getRandom().nextInt(80);
		grabDamageTaken = 0.0f;
		grabHolding = false;
		level.playSound(null, blockPosition(), SoundEvents.ZOMBIE_AMBIENT, SoundSource.HOSTILE, 3.5f, 0.55f);
	}

	/**
	 * Ticks 1-7 face the target; tick 8 tries to mount it as a forced passenger. A miss ends at
	 * 16. While held, squeezes land at 16, 24 and 32 for 12% of attack damage each (21.6 at 180),
	 * and tick 40 throws for 30% (54). After the throw the action runs to 50. Reaching 250 damage
	 * taken drops the victim and ends early.
	 */
	private void tickGrab(ServerLevel level) {
		LivingEntity target = actionTarget(level);
		if (actionAge < GRAB_REACH_TICKS) {
			if (target != null) {
				getLookControl().setLookAt(target, 40.0f, 40.0f);
			}
			return;
		}
		if (actionAge == GRAB_REACH_TICKS) {
			if (target != null && canGrab(target) && isWithinReach(target, GRAB_REACH + 1.0) && hasLineOfSight(target) && target.startRiding(this, true)) {
				grabHolding = true;
				level.playSound(null, blockPosition(), SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, SoundSource.HOSTILE, 3.0f, 0.5f);
			}
			return;
		}
		if (!grabHolding) {
			int end = actionAge > GRAB_THROW_TICK ? GRAB_TOTAL_TICKS : GRAB_MISS_END_TICK;
			if (actionAge >= end) {
				endAction();
			}
			return;
		}
		Entity held = getFirstPassenger();
		// Losing the victim drops the hold; since the age is not past 40 by then, the next tick
		// ends the action at the 16-tick miss mark.
		if (!(held instanceof LivingEntity victim) || !victim.isAlive()) {
			releaseHeld(null);
			grabHolding = false;
			return;
		}
		if (grabDamageTaken >= GRAB_BREAK_FREE_DAMAGE) {
			releaseHeld(new Vec3(0.0, -0.2, 0.0));
			grabHolding = false;
			level.playSound(null, blockPosition(), SoundEvents.ZOMBIE_HURT, SoundSource.HOSTILE, 4.0f, 0.5f);
			endAction();
			return;
		}
		if (actionAge < GRAB_THROW_TICK && (actionAge - GRAB_REACH_TICKS) % 8 == 0) {
			// Resetting the hurt-cooldown window keeps each squeeze and the throw from being
			// swallowed by a recent hit.
			victim.invulnerableTime = 0;
			victim.hurt(damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.12f);
			level.playSound(null, victim.blockPosition(), SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, SoundSource.HOSTILE, 1.5f, 0.6f);
		}
		if (actionAge == GRAB_THROW_TICK) {
			Vec3 forward = Vec3.directionFromRotation(0.0f, yBodyRot);
			victim.invulnerableTime = 0;
			victim.hurt(damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.30f);
			releaseHeld(new Vec3(forward.x * 2.0, 1.05, forward.z * 2.0));
			grabHolding = false;
			level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.HOSTILE, 4.0f, 0.5f);
			level.playSound(null, blockPosition(), SoundEvents.ZOMBIE_AMBIENT, SoundSource.HOSTILE, 4.0f, 0.6f);
		}
	}

	/**
	 * Does nothing without a passenger. The flag is raised only for the eject and lowered in
	 * finally, even if the eject throws. With a velocity, the released entity is launched, its
	 * motion marked for sending, and its fall distance cleared.
	 */
	private void releaseHeld(Vec3 velocity) {
		Entity held = getFirstPassenger();
		if (held == null) {
			return;
		}
		releasingPassenger = true;
		try {
			ejectPassengers();
		} finally {
			releasingPassenger = false;
		}
		if (velocity != null) {
			held.setDeltaMovement(velocity);
			held.hasImpulse = true;
			held.hurtMarked = true;
			held.fallDistance = 0.0f;
		}
	}

	/**
	 * Public release that also ends a running grab.
	 */
	public void forceReleaseHeld() {
		releaseHeld(null);
		if (action == ACTION_GRAB) {
			grabHolding = false;
			endAction();
		}
	}

	// true only while a grab is actively holding this passenger, not during a deliberate release
	public boolean isHolding(Entity passenger) {
		return !releasingPassenger && isAlive() && !isRemoved() && action == ACTION_GRAB && hasPassenger(passenger);
	}

	/**
	 * Only one passenger, and only during a grab, so nothing else can mount the giant.
	 */
	@Override
	protected boolean canAddPassenger(Entity passenger) {
		return action == ACTION_GRAB && getPassengers().isEmpty();
	}

	/**
	 * Returns null so a held passenger never steers the giant.
	 */
	@Override
	public LivingEntity getControllingPassenger() {
		return null;
	}

	// holds the grabbed passenger up in the giant's hand, off to one side and in front
	@Override
	protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
		// The offset is built in the giant's frame: 0.62 of its width to one side, up to 90% of
		// its height minus 65% of the passenger's, forward half its width plus 0.9. It is then
		// rotated by the body yaw in radians.
		double height = dimensions.height();
		double width = dimensions.width();
		return new Vec3(-width * 0.62, height * 0.90 - passenger.getBbHeight() * 0.65, width * 0.50 + 0.9)
				.yRot(-yBodyRot * ((float) Math.PI / 180.0f));
	}

	@Override
	public boolean doHurtTarget(Entity entity) {
		if (action != ACTION_NONE) {
			return false;
		}
		boolean hit = super.doHurtTarget(entity);
		if (hit && entity instanceof LivingEntity victim && !victim.getType().is(EntityTypeTags.UNDEAD)) {
			victim.addEffect(new MobEffectInstance(MobEffects.HUNGER, 200, 1), this);
			victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0), this);
		}
		return hit;
	}

	@Override
	protected float getSoundVolume() {
		return 2.5f;
	}

	@Override
	public float getVoicePitch() {
		// Pitch varies from 0.51 to 0.59.
		return 0.55f + (getRandom().nextFloat() - 0.5f) * 0.08f;
	}

	@Override
	protected void playStepSound(BlockPos pos, BlockState state) {
		playSound(SoundEvents.ZOMBIE_STEP, 1.4f, 0.5f);
	}

	/**
	 * Client only. An update with id 0 ending a shown action starts a 6-tick fade from that
	 * action's last age; any new action cancels the fade. The age restarts at zero on every
	 * update.
	 */
	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		super.onSyncedDataUpdated(key);
		if (DATA_ACTION_STATE.equals(key) && level().isClientSide) {
			int next = entityData.get(DATA_ACTION_STATE) & 0x7;
			if (next == ACTION_NONE && clientAction != ACTION_NONE) {
				clientFadeAction = clientAction;
				clientFadeAge = clientActionAge;
				clientFadeTicks = CLIENT_FADE_TICKS;
			} else if (next != ACTION_NONE) {
				clientFadeTicks = 0;
			}
			clientAction = next;
			clientActionAge = 0;
		}
	}

	/**
	 * Counts the shown action's age on the client and clears it 10 ticks past its full duration
	 * when no end update has arrived, then counts down the fade.
	 */
	@Override
	public void tick() {
		super.tick();
		if (!level().isClientSide) {
			return;
		}
		if (clientAction != ACTION_NONE) {
			clientActionAge++;
			if (clientActionAge > actionDuration(clientAction) + 10) {
				clientAction = ACTION_NONE;
			}
		}
		if (clientFadeTicks > 0) {
			clientFadeTicks--;
		}
	}

	/**
	 * The leap uses its 100-tick limit, the longest it can last; unknown ids give 0.
	 */
	public static int actionDuration(int action) {
		return switch (action) {
			case ACTION_STOMP -> STOMP_TOTAL_TICKS;
			case ACTION_ROAR -> ROAR_TOTAL_TICKS;
			case ACTION_LEAP -> LEAP_MAX_TICKS;
			case ACTION_GRAB -> GRAB_TOTAL_TICKS;
			case ACTION_LAND -> LAND_TOTAL_TICKS;
			default -> 0;
		};
	}

	public int getClientAction() {
		return clientAction;
	}

	/**
	 * Reports no fade action once the fade ticks have run out.
	 */
	public int getClientFadeAction() {
		return clientFadeTicks > 0 ? clientFadeAction : ACTION_NONE;
	}

	public float getClientFadeAge() {
		return clientFadeAge;
	}

	/**
	 * Fade weight example: 3 ticks left at partial tick 0.5 gives 2.5 / 6, about 0.42; 0 when no
	 * fade is running.
	 */
	public float getClientFadeWeight(float partialTick) {
		return clientFadeTicks <= 0 ? 0.0f : Mth.clamp((clientFadeTicks - partialTick) / CLIENT_FADE_TICKS, 0.0f, 1.0f);
	}

	/**
	 * Adding the partial tick smooths the age between client ticks.
	 */
	public float getClientActionAge(float partialTick) {
		return clientActionAge + partialTick;
	}

	// impact strength for client effects: peaks when a stomp or landing hits, weaker for the roar
	public float getClientImpact(float partialTick) {
		// Stomp falls from 1 at age 14 to 0 at 24; land falls from 1 to 0 over its first 10 ticks;
		// roar falls from 0.35 to 0 over 20 ticks after age 12. Example: stomp at age 19 gives 1 -
		// 5/10 = 0.5.
		float age = getClientActionAge(partialTick);
		if (clientAction == ACTION_STOMP) {
			float since = age - STOMP_WINDUP_TICKS;
			return since >= 0 && since < 10 ? 1.0f - since / 10.0f : 0.0f;
		}
		if (clientAction == ACTION_LAND) {
			return age < 10 ? 1.0f - age / 10.0f : 0.0f;
		}
		if (clientAction == ACTION_ROAR) {
			float since = age - ROAR_EFFECT_TICK;
			return since >= 0 && since < 20 ? 0.35f * (1.0f - since / 20.0f) : 0.0f;
		}
		return 0.0f;
	}

	/**
	 * Resolves at most once per run; later calls return the cached type, or null when no listed id
	 * is registered.
	 */
	private static EntityType<?> getMutantZombieType() {
		if (mutantTypeResolved) {
			return cachedMutantZombieType;
		}
		mutantTypeResolved = true;
		for (ResourceLocation id : MUTANT_ZOMBIE_IDS) {
			var type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
			if (type != null) {
				cachedMutantZombieType = type;
				break;
			}
		}
		return cachedMutantZombieType;
	}
}
