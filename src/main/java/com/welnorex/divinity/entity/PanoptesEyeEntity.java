/*
 * Runs a hovering boss as a server-side state machine that aiStep advances each tick: WATCH at
 * home, then AWAKE, which cycles to DESCEND, LOW and RISE and back to AWAKE, and finally RETURN,
 * which heals it and goes back to WATCH. While AWAKE it rests, then picks one timed action, and
 * the action's method runs with actionTicks counting up from 1 until endAction. Synched data
 * (state, action, action start time, gaze point, focus and sigil positions) is the only link to
 * the client, whose tick and getters turn it into smoothed values for rendering. The fighters set,
 * the shownAt map, the sigil lists and struck are shared by the action methods and reset by
 * setAction, back and the shield checks in hurt.
 */
package com.welnorex.divinity.entity;

import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.item.AbyssCompassItem;
import com.welnorex.divinity.network.PanoptesPullPayload;
import com.welnorex.divinity.registry.ModBlocks;
import com.welnorex.divinity.registry.ModDamageTypes;
import com.welnorex.divinity.registry.ModSounds;
import com.welnorex.divinity.worldgen.build.StructureMob;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * The Panoptes Eye, a boss that hangs above a roof at its home.
 *
 * <p>While watching, it looks at the nearest player in range and marks players nearby. Anyone
 * fightable on the roof wakes it. Awake, it picks judgements: a great gaze beam, sentence sigils
 * that follow fighters and then strike, a collapse that pulls everything towards the middle of the
 * roof and bursts, or summoned Watchers. After three judgements it descends to hover low, pushes
 * everything nearby away and rises again. Below half health it enters a second phase. With no one
 * left to fight it returns home and heals.
 */
public class PanoptesEyeEntity extends Monster implements StructureMob {

	/**
	 * Base max health; with it the second phase starts once health drops below 200,000, and a
	 * reloaded living Eye is reset to full health.
	 */
	public static final double HEALTH = 400_000.0;
	/**
	 * tickDeath removes the entity once deathTime reaches this, and the client uses it to scale
	 * the extra spin while dying.
	 */
	public static final int DEATH_TICKS = 60;

	/** How large it draws. */
	public static final double SCALE = 6.5;

	/**
	 * Distance from the centre to the orb surface: beams start this far out along the gaze, the
	 * push reach adds it, and death particles spread over twice this.
	 */
	public static final double ORB = 5.9;

	// States.
	public static final byte WATCH = 0;
	/**
	 * WATCH idles and shields, AWAKE runs the actions, DESCEND, LOW and RISE are the low-hover
	 * cycle, and RETURN is also shielded and ends in a full heal.
	 */
	public static final byte AWAKE = 1;
	public static final byte DESCEND = 2;
	public static final byte LOW = 3;
	public static final byte RISE = 4;
	public static final byte RETURN = 5;

	// Actions.
	public static final byte NONE = 0;
	/**
	 * Action values only matter while AWAKE; setState clears the action for any other state.
	 */
	public static final byte GAZE = 1;
	public static final byte SENTENCE = 2;
	public static final byte COLLAPSE = 3;
	public static final byte SUMMON = 4;

	// The Mark: a player can only be seen while this near.
	public static final double MARK_RANGE = 112.0;

	// Great gaze.
	public static final int GAZE_LOCK = 60;
	/**
	 * Gaze timeline: the aim follows the target until tick 60, holds locked until 78, the beam
	 * fires from 78 to 86 inclusive, and the action ends at 92.
	 */
	public static final int GAZE_FIRE = GAZE_LOCK + 18;
	public static final int GAZE_END = GAZE_FIRE + 8;
	private static final int GAZE_TICKS = GAZE_END + 6;
	/**
	 * Each victim's box is inflated by this before the beam segment is tested against it.
	 */
	public static final float GAZE_RADIUS = 2.0F;
	/**
	 * Beam length past the orb; setGaze is given GAZE_REACH + ORB, about 70 blocks from the
	 * centre.
	 */
	public static final double GAZE_REACH = 64.0;
	public static final float GAZE_DAMAGE = 15_000.0F;

	// Sentence.
	public static final int SENTENCE_FOLLOW = 44;
	/**
	 * Sentence timeline: sigils chase their targets until tick 44, strike at 68 and the action
	 * ends at 80.
	 */
	public static final int SENTENCE_STRIKE = SENTENCE_FOLLOW + 24;
	private static final int SENTENCE_TICKS = SENTENCE_STRIKE + 12;
	public static final float SENTENCE_RADIUS = 3.2F;
	public static final float SENTENCE_DAMAGE = 12_000.0F;
	/**
	 * Caps the server's sigil count and the number the client decodes from the synced tag.
	 */
	private static final int MAX_SIGILS = 8;

	// Collapse.
	public static final int COLLAPSE_BURST = 70;
	/**
	 * Collapse timeline: pulling until tick 70, the burst on tick 70, and the end at 86.
	 */
	private static final int COLLAPSE_TICKS = COLLAPSE_BURST + 16;
	public static final float COLLAPSE_RADIUS = 7.0F;
	/**
	 * Horizontal pull radius around the roof centre; the pull area reaches 16 blocks up and 2 down
	 * from the roof.
	 */
	private static final double COLLAPSE_REACH = 18.0;
	public static final float COLLAPSE_DAMAGE = 10_000.0F;

	private static final int SUMMON_TICKS = 30;
	/**
	 * At most this many tracked Watchers may be alive at once; SUMMON is offered only while fewer
	 * remain.
	 */
	private static final int MAX_SUMMONED = 3;

	/**
	 * Ticks spent hovering low; the second phase uses 30 fewer, 110.
	 */
	private static final int LOW_TICKS = 140;
	/**
	 * The roof is a box reaching 20 blocks either way from home on X and Z, from 1.5 below roofY
	 * to 16 above it.
	 */
	private static final double ROOF_HALF = 20.0;
	private static final double ROOF_HEIGHT = 16.0;
	/**
	 * Gap between the roof top and the bottom of the body while hovering low.
	 */
	private static final double LOW_GAP = 1.9;
	private static final float PUSH_DAMAGE = 800.0F;
	/**
	 * The push test uses PUSH_RADIUS + ORB, 17.9 blocks, from the centre.
	 */
	private static final double PUSH_RADIUS = 12.0;

	/**
	 * NBT keys; home is stored as three doubles with X, Y and Z appended.
	 */
	private static final String TAG_HOME = "DivinityEyeHome";
	private static final String TAG_ROOF = "DivinityEyeRoof";
	private static final String TAG_REST = "DivinityEyeRest";

	/**
	 * The state byte drives the client's tuck and particle choices.
	 */
	private static final EntityDataAccessor<Byte> DATA_STATE =
			SynchedEntityData.defineId(PanoptesEyeEntity.class, EntityDataSerializers.BYTE);
	private static final EntityDataAccessor<Byte> DATA_ACTION =
			SynchedEntityData.defineId(PanoptesEyeEntity.class, EntityDataSerializers.BYTE);
	/**
	 * Game time when the current action began; the client derives the action age from it.
	 */
	private static final EntityDataAccessor<Integer> DATA_ACTION_START =
			SynchedEntityData.defineId(PanoptesEyeEntity.class, EntityDataSerializers.INT);
	/**
	 * World point the gaze ends on, not a direction.
	 */
	private static final EntityDataAccessor<Vector3f> DATA_GAZE =
			SynchedEntityData.defineId(PanoptesEyeEntity.class, EntityDataSerializers.VECTOR3);
	/**
	 * 0 for an idle stare up to 1 for a firing beam; the client eases towards it.
	 */
	private static final EntityDataAccessor<Float> DATA_FOCUS =
			SynchedEntityData.defineId(PanoptesEyeEntity.class, EntityDataSerializers.FLOAT);
	/**
	 * Sigil positions as "n" plus x, y and z floats per index, decoded in onSyncedDataUpdated.
	 */
	private static final EntityDataAccessor<CompoundTag> DATA_SIGILS =
			SynchedEntityData.defineId(PanoptesEyeEntity.class, EntityDataSerializers.COMPOUND_TAG);

	/**
	 * Centre point the Eye holds and returns to; set on placement or spawn, or filled from the
	 * current centre on the first server tick.
	 */
	private @Nullable Vec3 home;
	/** Y of the roof plate the eye circles; {@code NaN} until found. */
	private double roofY = Double.NaN;
	/**
	 * Yaw the Eye faces when no one is in sight and while returning.
	 */
	private float restYaw;

	/**
	 * Server-side gaze direction, turned a few degrees per tick; aiStep derives the body yaw from
	 * it.
	 */
	private Vec3 gazeDir = new Vec3(0.0, -0.6, 0.8).normalize();
	/**
	 * Players the Eye has shown itself to, and when. Entries older than {@link #VISION_TICKS}
	 * are forgotten.
	 */
	private final Map<UUID, Long> shownAt = new HashMap<>();
	/**
	 * seeing() requires a fighter shown within this many ticks before a new action may start.
	 */
	private static final int VISION_TICKS = 190;
	/**
	 * phaseTicks is reset by setState and actionTicks by setAction; rest counts down idle ticks
	 * between actions.
	 */
	private int phaseTicks;
	private int actionTicks;
	private int rest;

	/**
	 * Actions chosen since waking or the last descent; at 3 the Eye descends instead.
	 */
	private int judgements;
	/**
	 * The last finished action, kept so choose avoids repeating it.
	 */
	private byte lastAction = NONE;
	/**
	 * Consecutive ticks with no fighters; above 200 the Eye returns home.
	 */
	private int idleFight;
	private boolean secondPhase;
	/**
	 * Player kept at the front of the fighters list so the Eye does not switch targets every tick.
	 */
	private @Nullable UUID fightTarget;
	/**
	 * The gaze aim, frozen once the gaze locks.
	 */
	private Vec3 aimDir = new Vec3(0.0, -1.0, 0.0);

	/**
	 * Parallel lists: each sigil's position and the player it follows, with null for a sigil that
	 * stays put.
	 */
	private final List<Vec3> sigils = new ArrayList<>();
	private final List<UUID> sigilTargets = new ArrayList<>();
	/**
	 * Entities already hit in the current action; setAction clears it, so each is hit at most once
	 * per action.
	 */
	private final Set<UUID> struck = new HashSet<>();
	private final List<UUID> summoned = new ArrayList<>();
	/** Everyone who has been involved in the fight. */
	private final Set<UUID> fighters = new HashSet<>();

	/**
	 * Client-only render values, each paired with its previous-tick value for interpolation by the
	 * partial tick.
	 */
	private float gazeYaw;
	private float gazeYawO;
	private float gazePitch;
	private float gazePitchO;
	private float openness = 1.0F;
	private float opennessO = 1.0F;
	private float focus;
	private float focusO;
	private float tuck;
	private float tuckO;
	private float spin;
	private float spinO;
	private Vec3 gazePoint = Vec3.ZERO;
	private Vec3 gazePointO = Vec3.ZERO;
	private List<Vec3> clientSigils = Collections.emptyList();
	/**
	 * 2000 full turns, so subtracting it leaves the spin angle unchanged while keeping the float
	 * small.
	 */
	private static final float SPIN_WRAP = (float) (Math.PI * 2000.0);

	/**
	 * Movement is done with setPos, so physics and gravity are off; the spin starts at a random
	 * phase.
	 */
	public PanoptesEyeEntity(EntityType<? extends Monster> type, Level level) {
		super(type, level);
		this.xpReward = 5_000;
		this.noPhysics = true;
		this.setNoGravity(true);
		this.setPersistenceRequired();
		grow();
		this.spin = this.spinO = this.random.nextFloat() * 1_000.0F;
	}

	/**
	 * Sets the scale base value only when it differs; halfHeight depends on scale, so this runs
	 * before any position is worked out.
	 */
	private void grow() {
		AttributeInstance scale = getAttribute(Attributes.SCALE);
		if (scale != null && scale.getBaseValue() != SCALE) scale.setBaseValue(SCALE);
	}

	/**
	 * A fresh Eye starts watching with no action, no focus and an empty sigil tag.
	 */
	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(DATA_STATE, WATCH);
		builder.define(DATA_ACTION, NONE);
		builder.define(DATA_ACTION_START, 0);
		builder.define(DATA_GAZE, new Vector3f());
		builder.define(DATA_FOCUS, 0.0F);
		builder.define(DATA_SIGILS, new CompoundTag());
	}

	/**
	 * Zero movement speed and full knockback resistance, since all motion comes from moveTowards.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return Monster.createMonsterAttributes()
				.add(Attributes.MAX_HEALTH, HEALTH)
				.add(Attributes.ATTACK_DAMAGE, PUSH_DAMAGE)
				.add(Attributes.ARMOR, 30.0)
				.add(Attributes.ARMOR_TOUGHNESS, 20.0)
				.add(Attributes.MOVEMENT_SPEED, 0.0)
				.add(Attributes.FOLLOW_RANGE, 64.0)
				.add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
				.add(Attributes.SCALE, SCALE);
	}

	/**
	 * Home is set 1.5 above the placed position, then the feet are moved so the centre sits on
	 * home; placed at y=100, home.y is 101.5 and the feet go to 101.5 minus halfHeight.
	 */
	@Override
	public void divinity$placedByStructure(int flags, float yaw) {
		grow();
		this.home = this.position().add(0.0, 1.5, 0.0);
		this.setPos(this.home.x, this.home.y - halfHeight(), this.home.z);
		this.restYaw = yaw;
		this.setPersistenceRequired();
	}

	@Override
	public @Nullable SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
			MobSpawnType spawnType, @Nullable SpawnGroupData data) {
		// Home is taken only if placement did not already set it.
		SpawnGroupData result = super.finalizeSpawn(level, difficulty, spawnType, data);
		grow();
		if (this.home == null) this.home = center();
		return result;
	}

	/** The middle of the body, where the eyeball sits. */
	private Vec3 center() {
		// Position is at the feet, so the centre is half the scaled height above them.
		return this.position().add(0.0, halfHeight(), 0.0);
	}

	private double halfHeight() {
		// Type height times the scale (6.5 by default) times one half.
		return getType().getDimensions().height() * getScale() * 0.5;
	}

	public byte getState() {
		return entityData.get(DATA_STATE);
	}

	public byte getAction() {
		return entityData.get(DATA_ACTION);
	}

	private void setState(byte state) {
		// Resetting phaseTicks lets each state time itself from entry; leaving AWAKE cancels any
		// action and clears its sigils.
		entityData.set(DATA_STATE, state);
		phaseTicks = 0;
		if (state != AWAKE) setAction(NONE);
	}

	private void setAction(byte action) {
		// lastAction is recorded only when an action ends, not when one starts.
		if (getAction() != NONE && action == NONE) lastAction = getAction();
		entityData.set(DATA_ACTION, action);
		// Stamps the start time for the client's action age.
		entityData.set(DATA_ACTION_START, (int) level().getGameTime());
		actionTicks = 0;
		struck.clear();
		if (action == NONE) {
			sigils.clear();
			sigilTargets.clear();
			// An empty list is synced so clients stop drawing the old sigils.
			syncSigils();
		}
	}

	/**
	 * Every state but WATCH and RETURN counts as fighting; a peaceful world sends these to RETURN.
	 */
	private boolean fighting() {
		byte s = getState();
		return s == AWAKE || s == DESCEND || s == LOW || s == RISE;
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Velocity is zeroed each tick, because all movement comes from setPos in moveTowards.
		this.setDeltaMovement(Vec3.ZERO);
		if (!(this.level() instanceof ServerLevel level) || !this.isAlive()) return;
		if (this.home == null) this.home = center();
		// findRoof returns NaN while the column below is unloaded, so the search repeats on each
		// tick until a value is found.
		if (Double.isNaN(roofY)) roofY = findRoof(level);

		this.phaseTicks++;

		// Marks are refreshed every 10 ticks, not every tick.
		if (this.tickCount % 10 == 0) showToThoseNear(level);

		boolean peaceful = level.getDifficulty() == Difficulty.PEACEFUL;
		if (peaceful && fighting()) setState(RETURN);

		switch (getState()) {
			case WATCH -> watch(level, peaceful);
			case AWAKE -> awake(level);
			case DESCEND -> descend(level);
			case LOW -> low(level);
			case RISE -> rise(level);
			// The default branch handles RETURN.
			default -> back(level);
		}

		// Converts the gaze to a Minecraft yaw: a gaze along +Z gives atan2(1, 0) = 90 degrees,
		// minus 90 is 0, which faces +Z.
		float yaw = (float) (Mth.atan2(gazeDir.z, gazeDir.x) * Mth.RAD_TO_DEG) - 90.0F;
		this.setYRot(yaw);
		this.setYHeadRot(yaw);
		this.yBodyRot = yaw;
	}

	/** Mark every player within range of the Eye who should be marked by it. */
	private void showToThoseNear(ServerLevel level) {
		// Distance is measured from home when known, so marking does not shift as the body moves.
		Vec3 c = home != null ? home : center();

		for (ServerPlayer player : level.players()) {
			if (!player.isAlive() || player.isSpectator()) continue;
			if (AscensionState.getStage(player) == AscensionStage.TRUE_DEITY) continue;
			double dx = player.getX() - c.x;
			double dz = player.getZ() - c.z;
			// Horizontal distance only, compared squared against 112 squared, the same value as
			// MARK_RANGE.
			if (dx * dx + dz * dz > 112.0 * 112.0) continue;
			if (wantsToMark(player)) show(player);
		}
	}

	private boolean wantsToMark(Player player) {
		// True when the player has no mark, or has another Eye's mark with distanceToMarker beyond
		// MARK_RANGE; a player carrying this Eye's mark is not shown again, so their shownAt time
		// is not refreshed.
		UUID by = PanoptesMark.markedBy(player);
		boolean ours = by != null && by.equals(this.getUUID());
		return by == null || (!ours && PanoptesMark.distanceToMarker(player) > MARK_RANGE);
	}

	private void show(ServerPlayer player) {
		// The game time feeds seeing(); the mark is tied to this Eye's UUID and home.
		shownAt.put(player.getUUID(), player.level().getGameTime());
		PanoptesMark.mark(player, this.getUUID(), home != null ? home : center());
	}

	/**
	 * A player was seen intruding near {@code where}: every living Eye around that spot marks them.
	 */
	public static void reportIntruder(ServerLevel level, Vec3 where, Player witness) {
		// Static entry point; ignores a non-server, spectating or TRUE_DEITY witness before
		// searching.
		if (!(witness instanceof ServerPlayer)
				|| witness.isSpectator() 
				|| AscensionState.getStage(witness) == AscensionStage.TRUE_DEITY) return;

		// Eyes within a tall box around the spot.
		List<PanoptesEyeEntity> eyes = level.getEntitiesOfClass(
				PanoptesEyeEntity.class, new AABB(where, where).inflate(64.0, 256.0, 64.0), Entity::isAlive);

		for (PanoptesEyeEntity eye : eyes) {
			if (!(witness instanceof ServerPlayer sp) || !eye.wantsToMark(sp)) continue;
			eye.show(sp);
		}
	}

	/**
	 * Idle at home, looking at the nearest player in range or along the rest yaw. Anyone fightable
	 * on the roof wakes it.
	 */
	private void watch(ServerLevel level, boolean peaceful) {
		// Drifts back at 0.25 blocks per tick if it was displaced.
		moveTowards(home, 0.25);

		// In peaceful no one wakes it, but it still watches.
		if (!peaceful)
			for (Player player : level.players()) {
				if (fightable(player) && onRoof(player)) {
					wake(level, player);
					return;
				}
			}

		Player seen = nearestAround(level);
		Vec3 want = seen != null
				? seen.getEyePosition().subtract(center())
				: Vec3.directionFromRotation(0.0F, restYaw);
		// Turns at most 2.5 degrees per tick, with a faint focus only while someone is in sight.
		gazeDir = turn(gazeDir, want, 2.5F);
		stareAlong(seen != null ? 0.3F : 0.0F);
	}

	private @Nullable Player nearestAround(ServerLevel level) {
		Vec3 c = home != null ? home : center();
		Player best = null;
		// Starts at MARK_RANGE squared and shrinks with each closer player, so the result is the
		// nearest within range by horizontal distance, or null.
		double bestDistance = MARK_RANGE * MARK_RANGE;

		for (Player p : level.players()) {
			if (!p.isAlive() || p.isSpectator()) continue;
			double dx = p.getX() - c.x;
			double dz = p.getZ() - c.z;
			double d = dx * dx + dz * dz;
			if (d > bestDistance) continue;
			bestDistance = d;
			best = p;
		}

		return best;
	}

	/** Point the eyeball out along the gaze, at nothing in particular. */
	private void stareAlong(float focus) {
		// A fixed point 24 blocks out along the gaze, with no raycast, used while idle.
		Vec3 at = center().add(gazeDir.scale(GAZE_REACH * 0.375));
		entityData.set(DATA_GAZE, new Vector3f((float) at.x, (float) at.y, (float) at.z));
		entityData.set(DATA_FOCUS, focus);
	}

	/**
	 * Starts the fight with a 30-tick rest, so the first action comes after that.
	 */
	private void wake(ServerLevel level, Player player) {
		fightTarget = player.getUUID();
		idleFight = 0;
		judgements = 0;
		rest = 30;
		setState(AWAKE);

		for (Player p : level.players()) {
			// Fighters are gathered at once so everyone present counts from the start.
			if (fightable(p) && nearFight(p)) fighters.add(p.getUUID());
		}

		level.playSound(null, getX(), getY(), getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 5.0F, 0.45F);
		level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 5.0F, 0.4F);
		level.playSound(null, getX(), getY(), getZ(), ModSounds.PANOPTES_VISION.get(), SoundSource.HOSTILE, 3.0F, 0.8F);
	}

	/**
	 * Also requires the same level as the Eye, since players from every level can be passed in.
	 */
	private boolean fightable(Player player) {
		return player.isAlive()
				&& !player.isSpectator()
				&& player.level() == this.level()
				&& AscensionState.getStage(player) != AscensionStage.TRUE_DEITY;
	}

	/**
	 * How far a beam from {@code from} to {@code to} can reach in this world: up to the first chunk
	 * that is not loaded.
	 */
	private static Vec3 loadedUpTo(ServerLevel level, Vec3 from, Vec3 to) {
		Vec3 line = to.subtract(from);
		double length = line.length();
		// A segment shorter than 0.001 returns the end unchanged.
		if (length < 1.0E-3) return to;
		Vec3 step = line.scale(1.0 / length);

		// Start values no chunk coordinate can have, so the first sample is always checked.
		int lastX = Integer.MIN_VALUE;
		int lastZ = Integer.MIN_VALUE;
		Vec3 ok = from;

		// Samples every block along the line and checks a chunk only on entering a new column,
		// returning the last sample in loaded ground.
		for (double d = 0.0; d <= length; d += 1.0) {
			Vec3 p = from.add(step.scale(d));
			// Floor then shift by 4 gives the chunk coordinate, negatives included: x = -1 gives
			// chunk -1.
			int cx = Mth.floor(p.x) >> 4;
			int cz = Mth.floor(p.z) >> 4;
			if (cx != lastX || cz != lastZ) {
				if (!level.hasChunk(cx, cz)) return ok;
				lastX = cx;
				lastZ = cz;
			}
			ok = p;
		}

		// The loop can stop up to a block short, for example at 10 of 10.4, so the end point's
		// chunk is checked last.
		int cx = Mth.floor(to.x) >> 4;
		int cz = Mth.floor(to.z) >> 4;
		return level.hasChunk(cx, cz) ? to : ok;
	}

	private static Vec3 turn(Vec3 from, Vec3 towards, float maxDegrees) {
		return AbyssWatcherEntity.turn(from, towards, maxDegrees);
	}

	/**
	 * Raycast the gaze and sync the point it lands on. Returns where the beam stopped.
	 */
	private Vec3 setGaze(ServerLevel level, double range, float focus, double skip) {
		Vec3 c = center();
		// The beam starts skip blocks out, usually ORB at the orb surface, but no further than
		// range.
		Vec3 start = c.add(gazeDir.scale(Math.min(skip, range)));
		// Stop the beam at the first chunk that is not loaded.
		Vec3 end = loadedUpTo(level, start, c.add(gazeDir.scale(range)));
		Vec3 at = end;

		// The raycast is skipped when start and end coincide, for example when the first chunk is
		// unloaded.
		if (start.distanceToSqr(end) > 1.0E-4) {
			// Stops at visual block shapes and any fluid; SableCompat.clip does the raycast.
			BlockHitResult hit = SableCompat.clip(level,
					new ClipContext(start, end, ClipContext.Block.VISUAL, ClipContext.Fluid.ANY, this));
			at = hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
		}

		entityData.set(DATA_GAZE, new Vector3f((float) at.x, (float) at.y, (float) at.z));
		entityData.set(DATA_FOCUS, focus);
		return at;
	}

	/**
	 * Moves the centre at most maxStep blocks per tick towards the target, shifting the feet by
	 * the same step.
	 */
	private void moveTowards(Vec3 centre, double maxStep) {
		Vec3 c = center();
		Vec3 delta = centre.subtract(c);
		double length = delta.length();
		// Within 0.001 blocks no move is made, so repeated calls settle exactly.
		if (length < 1.0E-3) return;
		Vec3 step = length > maxStep ? delta.scale(maxStep / length) : delta;
		this.setPos(getX() + step.x, getY() + step.y, getZ() + step.z);
	}

	private double findRoof(ServerLevel level) {
		Vec3 c = home != null ? home : center();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		// Starts 3 blocks below the centre to skip the body, and scans down at most 64 blocks.
		for (int dy = 3; dy <= 64; dy++) {
			pos.set(Mth.floor(c.x), Mth.floor(c.y) - dy, Mth.floor(c.z));
			if (!level.isLoaded(pos)) return Double.NaN;
			BlockState state = level.getBlockState(pos);
			// Returns the top face of the first block with collision, one above its Y.
			if (!state.getCollisionShape(level, pos).isEmpty()) return pos.getY() + 1.0;
		}
		// With nothing solid within 64 blocks, the roof is taken as 20 below home.
		return c.y - 20.0;
	}

	private boolean onRoof(Player player) {
		// Without home or a found roof no player counts as on it.
		if (home == null || Double.isNaN(roofY)) return false;
		return Math.abs(player.getX() - home.x) <= ROOF_HALF
				&& Math.abs(player.getZ() - home.z) <= ROOF_HALF
				&& player.getY() >= roofY - 1.5
				&& player.getY() <= roofY + ROOF_HEIGHT;
	}

	private boolean nearFight(Player player) {
		// Off the roof, a player still counts within 48 blocks of the centre while above 3 blocks
		// under the roof.
		return onRoof(player) || (player.distanceToSqr(center()) < 48.0 * 48.0
				&& player.getY() > roofY - 3.0);
	}

	private Vec3 lowCentre() {
		// Centre height that leaves the body's bottom LOW_GAP above the roof; needs home set.
		return new Vec3(home.x, roofY + LOW_GAP + halfHeight(), home.z);
	}

	private Vec3 roofCentre() {
		return new Vec3(home.x, roofY, home.z);
	}

	/**
	 * Rebuilds the fighter list each call, nearest first, and adds everyone found to the fighters
	 * set.
	 */
	private List<Player> fighters(ServerLevel level) {
		List<Player> list = new ArrayList<>();

		for (Player p : level.players()) {
			if (fightable(p) && nearFight(p)) {
				list.add(p);
				fighters.add(p.getUUID());
			}
		}

		Vec3 c = center();
		list.sort((a, b) -> Double.compare(a.distanceToSqr(c), b.distanceToSqr(c)));

		// The Eye settles on one creature rather than ping-pong between them.
		Player current = fightTarget == null ? null : level.getPlayerByUUID(fightTarget);
		// The current target stays first except on ticks divisible by 100, when the nearest takes
		// over.
		if (current != null && list.contains(current) && tickCount % 100 != 0) {
			list.remove(current);
			list.add(0, current);
		}

		// fightTarget becomes null with an empty list, so the next target is simply the nearest.
		fightTarget = list.isEmpty() ? null : list.get(0).getUUID();
		return list;
	}

	/** Gives up and returns home after 200 ticks with no one to fight. */
	private boolean abandoned(List<Player> fighters) {
		// Any tick with fighters resets the count; 201 empty ticks in a row trigger RETURN.
		idleFight = fighters.isEmpty() ? idleFight + 1 : 0;
		if (idleFight > 200) {
			setState(RETURN);
			// Focus is dropped at once so the client's beam fades while returning.
			entityData.set(DATA_FOCUS, 0.0F);
			return true;
		}
		return false;
	}

	private void lookAt(ServerLevel level, @Nullable Entity entity, float step, float focus) {
		if (entity != null) {
			gazeDir = turn(gazeDir, entity.getEyePosition().subtract(center()), step);
			// The beam reaches 2 blocks past the target's eyes; with no target it stares 24 blocks
			// out.
			setGaze(level, entity.getEyePosition().distanceTo(center()) + 2.0, focus, ORB);
		} else {
			setGaze(level, 24.0, focus, ORB);
		}
	}

	/**
	 * Awake above the roof: rests between judgements, picks the next one, and after three of them
	 * descends. Below half health it enters its second phase.
	 */
	private void awake(ServerLevel level) {
		List<Player> fighters = fighters(level);
		if (abandoned(fighters)) return;

		moveTowards(home, 0.3);

		// Runs only once per fight: the running action is cancelled, Watchers are called and the
		// next action waits 20 ticks.
		if (!secondPhase && getHealth() < getMaxHealth() * 0.5F) {
			secondPhase = true;
			setAction(NONE);
			enrage(level, fighters);
			rest = 20;
		}

		Player target = fighters.isEmpty() ? null : fighters.get(0);
		byte action = getAction();

		if (action == NONE) {
			// Between actions the Eye tracks its target at 4 degrees per tick.
			lookAt(level, target, 4.0F, 0.15F);
			if (rest > 0) {
				rest--;
				return;
			}
			// A new action needs a target and no fighter shown within VISION_TICKS.
			if (target == null || seeing(level, fighters)) return;

			// After three actions the next idle turn descends, and the count resets.
			if (judgements < 3) choose(level, fighters);
			else {
				judgements = 0;
				setState(DESCEND);
				level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 4.0F, 0.4F);
			}
			return;
		}

		// Incremented before dispatch, so each action method first sees 1 and sets up on that
		// tick.
		actionTicks++;
		switch (action) {
			case GAZE -> greatGaze(level, target);
			case SENTENCE -> sentences(level, target);
			case COLLAPSE -> collapse(level);
			// The default branch handles SUMMON.
			default -> summonTick(level, fighters);
		}
	}

	/** Whether any of the fighters was shown the Eye within the last {@link #VISION_TICKS}. */
	private boolean seeing(ServerLevel level, List<Player> fighters) {
		long now = level.getGameTime();
		// Expired entries are pruned here, so this check is what keeps the map small.
		shownAt.values().removeIf(t -> now - t > VISION_TICKS);
		for (Player p : fighters) {
			if (shownAt.containsKey(p.getUUID())) return true;
		}
		return false;
	}

	/** Put the fighters under judgement for the given number of ticks. */
	private void judging(ServerLevel level, List<Player> fighters, int ticks) {
		// The end is an absolute game time, ticks from now.
		long until = level.getGameTime() + ticks;
		for (Player p : fighters) AbyssWatcherEntity.judging(p, until);
	}

	/**
	 * Picks by weight: GAZE 3, SENTENCE 3, COLLAPSE 2 when someone is near the roof centre, and
	 * SUMMON 1 while under the cap.
	 */
	private void choose(ServerLevel level, List<Player> fighters) {
		cleanSummoned(level);
		List<Byte> options = new ArrayList<>();

		for (int i = 0; i < 3; i++) {
			options.add(GAZE);
			options.add(SENTENCE);
		}

		// Collapse only when someone is close to the middle of the roof.
		boolean near = false;
		Vec3 c = roofCentre();
		for (Player p : fighters) {
			// Near means within 18 horizontal blocks of the roof centre.
			if (p.position().subtract(c).horizontalDistance() < 18.0) {
				near = true;
				break;
			}
		}
		if (near) {
			options.add(COLLAPSE);
			options.add(COLLAPSE);
		}
		if (summoned.size() < MAX_SUMMONED) options.add(SUMMON);

		byte previous = lastAction;
		// The last action is removed only if some other option is left, so the list never empties;
		// after GAZE with no one near and room to summon, SENTENCE is picked 3 times in 4.
		if (options.stream().anyMatch(o -> o != previous)) options.removeIf(o -> o == previous);

		byte pick = options.get(random.nextInt(options.size()));
		setAction(pick);
		// Counts toward the three actions before a descent.
		judgements++;

		switch (pick) {
			case GAZE -> {
				playSound(ModSounds.LASER_CHARGE.get(), 5.0F, 0.5F);
				playSound(SoundEvents.BEACON_POWER_SELECT, 5.0F, 0.4F);
			}
			case SENTENCE -> {
				playSound(SoundEvents.BEACON_POWER_SELECT, 5.0F, 0.5F);
				playSound(SoundEvents.ELDER_GUARDIAN_CURSE, 3.0F, 0.4F);
			}
			case COLLAPSE -> {
				playSound(SoundEvents.BEACON_DEACTIVATE, 5.0F, 0.4F);
				playSound(SoundEvents.IRON_DOOR_CLOSE, 4.0F, 0.3F);
			}
			default -> playSound(SoundEvents.ENDER_DRAGON_GROWL, 4.0F, 0.6F);
		}
	}

	private void endAction() {
		setAction(NONE);
		// The second phase rests 16 ticks between actions instead of 30.
		rest = secondPhase ? 16 : 30;
	}

	private void greatGaze(ServerLevel level, @Nullable Player target) {
		Vec3 c = center();

		if (actionTicks < GAZE_LOCK && target != null) {
			// Aims at the middle of the target's body, not its eyes.
			Vec3 to = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0).subtract(c);
			// The first tick snaps straight to the target; later ticks turn 2.4 degrees, or 3.2 in
			// the second phase, so a running player can slip the beam.
			aimDir = actionTicks <= 1 ? to.normalize() : turn(aimDir, to, secondPhase ? 3.2F : 2.4F);
		}
		gazeDir = aimDir;
		
		// Focus climbs from 0.2 towards 0.7 while aiming, for example 0.45 at tick 30, then 0.85
		// while locked and 1.0 while firing.
		float focus = actionTicks < GAZE_LOCK
				? 0.2F + 0.5F * actionTicks / GAZE_LOCK
				: actionTicks < GAZE_FIRE ? 0.85F : 1.0F;
		Vec3 end = setGaze(level, GAZE_REACH + ORB, focus, ORB);

		if (actionTicks == GAZE_LOCK) {
			// Fighters are judged for 28 ticks from the lock, the 18-tick wait plus 10.
			judging(level, fighters(level), GAZE_FIRE - GAZE_LOCK + 10);
			playSound(SoundEvents.BEACON_ACTIVATE, 5.0F, 0.6F);
			playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 5.0F, 0.4F);
		}

		if (actionTicks == GAZE_FIRE) {
			playSound(ModSounds.LASER_SHOOT.get(), 6.0F, 0.5F);
			playSound(SoundEvents.WARDEN_SONIC_BOOM, 4.0F, 0.4F);
		}

		// A 9-tick firing window; struck limits each victim to one hit across it.
		if (actionTicks >= GAZE_FIRE && actionTicks <= GAZE_END) {
			Vec3 from = c.add(aimDir.scale(ORB));
			DamageSource source = ModDamageTypes.panoptesJudgment(this);

			for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
					new AABB(from, end).inflate(3.0), this::isFoe)) {
				if (struck.contains(victim.getUUID())) continue;
				AABB box = victim.getBoundingBox().inflate(GAZE_RADIUS);
				// Hit if the victim's inflated box holds the start point or the segment passes
				// through it.
				if (!box.contains(from) && !box.clip(from, end).isPresent()) continue;
				struck.add(victim.getUUID());
				victim.hurt(source, GAZE_DAMAGE);
				level.sendParticles(ParticleTypes.END_ROD, victim.getX(),
						victim.getY() + victim.getBbHeight() * 0.5, victim.getZ(), 16, 0.4, 0.5, 0.4, 0.15);
			}

			if (actionTicks % 2 == 0) {
				level.sendParticles(ParticleTypes.END_ROD, end.x, end.y, end.z, 12, 0.6, 0.3, 0.6, 0.2);
				level.sendParticles(ParticleTypes.FLASH, end.x, end.y, end.z, 1, 0.0, 0.0, 0.0, 0.0);
			}
		}

		if (actionTicks >= GAZE_TICKS) endAction();
	}

	private void sentences(ServerLevel level, @Nullable Player target) {
		// On the first tick a sigil is placed under each of the first 4 fighters, nearest with the
		// target first.
		if (actionTicks == 1) {
			sigils.clear();
			sigilTargets.clear();

			for (Player p : fighters(level)) {
				if (sigils.size() >= 4) break;
				sigils.add(AbyssWatcherEntity.ground(level, p.position()));
				sigilTargets.add(p.getUUID());
			}
			// Then 2 extra, or 4 in the second phase, at random points within 13 blocks of home on
			// X and Z, capped at 8 in all; 5 fighters in the second phase give 4 followers and 4
			// extras.
			int extra = secondPhase ? 4 : 2;
			for (int i = 0; i < extra && sigils.size() < MAX_SIGILS; i++) {
				Vec3 at = new Vec3(
						home.x + (random.nextDouble() * 2.0 - 1.0) * (ROOF_HALF - 7.0),
						roofY + 2.0,
						home.z + (random.nextDouble() * 2.0 - 1.0) * (ROOF_HALF - 7.0));
				sigils.add(AbyssWatcherEntity.ground(level, at));
				sigilTargets.add(null);
			}
		}

		// Until tick 44 each following sigil moves at most 0.30 blocks per tick, or 0.36 in the
		// second phase, towards its player's ground spot; the rest stay put.
		if (actionTicks < SENTENCE_FOLLOW) {
			double speed = secondPhase ? 0.36 : 0.30;
			for (int i = 0; i < sigils.size(); i++) {
				UUID who = sigilTargets.get(i);
				Player p = who == null ? null : level.getPlayerByUUID(who);
				// Sigils whose player is gone, dead or in another level stay where they are.
				if (p == null || !p.isAlive() || p.level() != level) continue;
				Vec3 want = AbyssWatcherEntity.ground(level, p.position());
				Vec3 step = want.subtract(sigils.get(i));
				double length = step.length();
				sigils.set(i, length > speed ? sigils.get(i).add(step.scale(speed / length)) : want);
			}
		}
		// Synced every tick so clients see the sigils move.
		syncSigils();

		lookAt(level, target, 4.0F, 0.5F);

		if (actionTicks == SENTENCE_FOLLOW) {
			// Judging lasts 26 ticks, until 2 past the strike.
			judging(level, fighters(level), SENTENCE_STRIKE - SENTENCE_FOLLOW + 2);
			playSound(SoundEvents.BEACON_ACTIVATE, 5.0F, 0.6F);
			for (Vec3 s : sigils) {
				level.playSound(null, s.x, s.y, s.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 2.0F, 0.5F);
			}
		}

		if (actionTicks == SENTENCE_STRIKE) {
			DamageSource source = ModDamageTypes.panoptesJudgment(this);
			for (Vec3 s : sigils) {
				level.playSound(null, s.x, s.y, s.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 2.5F, 0.6F);
				level.sendParticles(ParticleTypes.END_ROD, s.x, s.y + 1.0, s.z, 40, SENTENCE_RADIUS * 0.5, 1.5, SENTENCE_RADIUS * 0.5, 0.1);
				level.sendParticles(ParticleTypes.FLASH, s.x, s.y + 1.0, s.z, 1, 0.0, 0.0, 0.0, 0.0);

				// Each sigil checks a box from 1 below to 8 above it, then a horizontal circle.
				for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
						new AABB(s.x - SENTENCE_RADIUS, s.y - 1.0, s.z - SENTENCE_RADIUS,
								s.x + SENTENCE_RADIUS, s.y + 8.0, s.z + SENTENCE_RADIUS), this::isFoe)) {
					double dx = victim.getX() - s.x;
					double dz = victim.getZ() - s.z;
					// A victim is in reach when its centre is within the radius plus half its
					// width.
					double reach = SENTENCE_RADIUS + victim.getBbWidth() * 0.5;
					if (dx * dx + dz * dz > reach * reach) continue;
					// struck.add returns false for an entity already hit, so overlapping sigils
					// hit it once.
					if (struck.add(victim.getUUID())) victim.hurt(source, SENTENCE_DAMAGE);
				}
			}
		}

		if (actionTicks >= SENTENCE_TICKS) endAction();
	}

	private void collapse(ServerLevel level) {
		Vec3 c = roofCentre();

		// One fixed sigil on the ground at the roof centre marks the burst.
		if (actionTicks == 1) {
			sigils.clear();
			sigilTargets.clear();
			sigils.add(AbyssWatcherEntity.ground(level, c.add(0.0, 2.0, 0.0)));
			sigilTargets.add(null);
			syncSigils();
			judging(level, fighters(level), COLLAPSE_BURST + 2);
		}

		// The Eye turns to face straight down while the roof is collapsing, and its beam shows no
		// focus.
		gazeDir = turn(gazeDir, new Vec3(0.0, -1.0, 0.0), 4.0F);
		setGaze(level, ROOF_HALF * 2.0, 0.0F, ORB);

		// Every other tick before the burst, anything within 18 horizontal blocks is pulled
		// towards the centre.
		if (actionTicks < COLLAPSE_BURST && actionTicks % 2 == 0) {
			for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
					new AABB(c, c).inflate(COLLAPSE_REACH, 0.0, COLLAPSE_REACH)
							.expandTowards(0.0, ROOF_HEIGHT, 0.0).expandTowards(0.0, -2.0, 0.0), this::isFoe)) {
				Vec3 to = c.subtract(v.position()).multiply(1.0, 0.0, 1.0);
				double length = to.length();
				if (length < 0.5 || length > COLLAPSE_REACH) continue;
				// The pull is horizontal, 0.11 per pull on the ground and 0.04 in the air; a
				// grounded mob 10 blocks east gets (-0.11, 0, 0).
				Vec3 pull = to.scale((v.onGround() ? 0.11 : 0.04) / length);

				if (v instanceof ServerPlayer sp) {
					// Server players get the pull as a network payload rather than a velocity
					// change.
					PacketDistributor.sendToPlayer(sp,
							new PanoptesPullPayload((float) pull.x, 0.0F, (float) pull.z));
				}
				else if (!(v instanceof Player)) {
					v.addDeltaMovement(pull);
					v.hurtMarked = true;
				}
			}
			if (actionTicks % 20 == 0) {
				// Heartbeat pitch rises as the burst nears: about 0.67 at tick 20 and 1.01 at tick
				// 60.
				playSound(SoundEvents.WARDEN_HEARTBEAT, 5.0F, 0.5F + actionTicks / (float) COLLAPSE_BURST * 0.6F);
			}
		}
		
		if (actionTicks == COLLAPSE_BURST - 16) {
			playSound(SoundEvents.BEACON_ACTIVATE, 5.0F, 0.5F);
		}

		if (actionTicks == COLLAPSE_BURST) {
			// Bursts at the sigil, or at the roof centre if the list was emptied.
			Vec3 s = sigils.isEmpty() ? c : sigils.get(0);
			level.playSound(null, s.x, s.y, s.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 5.0F, 0.5F);
			level.playSound(null, s.x, s.y, s.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 5.0F, 0.4F);
			
			level.sendParticles(ParticleTypes.SONIC_BOOM, s.x, s.y + 1.0, s.z, 1, 0.0, 0.0, 0.0, 0.0);
			level.sendParticles(ParticleTypes.FLASH, s.x, s.y + 1.0, s.z, 1, 0.0, 0.0, 0.0, 0.0);
			level.sendParticles(ParticleTypes.END_ROD, s.x, s.y + 1.0, s.z, 120, 3.5, 1.0, 3.5, 0.3);
			
			DamageSource source = ModDamageTypes.panoptesJudgment(this);
			// Burst area: 7 blocks plus half the victim's width horizontally, from 2 below to 9
			// above; it fires on this tick only, so struck is not needed.
			for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
					new AABB(s, s).inflate(COLLAPSE_RADIUS, 0.0, COLLAPSE_RADIUS)
							.expandTowards(0.0, 9.0, 0.0).expandTowards(0.0, -2.0, 0.0), this::isFoe)) {
				double dx = v.getX() - s.x;
				double dz = v.getZ() - s.z;
				double reach = COLLAPSE_RADIUS + v.getBbWidth() * 0.5;
				if (dx * dx + dz * dz <= reach * reach) v.hurt(source, COLLAPSE_DAMAGE);
			}
		}

		if (actionTicks >= COLLAPSE_TICKS) {
			endAction();
			playSound(SoundEvents.BEACON_ACTIVATE, 4.0F, 0.5F);
		}
	}

	private void summonTick(ServerLevel level, List<Player> fighters) {
		// Watchers arrive on tick 10 and the action ends on 30.
		lookAt(level, fighters.isEmpty() ? null : fighters.get(0), 4.0F, 0.3F);
		if (actionTicks == 10) summonWatchers(level, fighters, 2);
		if (actionTicks >= SUMMON_TICKS) endAction();
	}

	/**
	 * Entering the second phase: darkness on the fighters and two more Watchers.
	 */
	private void enrage(ServerLevel level, List<Player> fighters) {
		level.playSound(null, getX(), getY(), getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 6.0F, 0.35F);
		level.playSound(null, getX(), getY(), getZ(), ModSounds.PANOPTES_VISION.get(), SoundSource.HOSTILE, 4.0F, 0.6F);

		Vec3 c = center();
		level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 200, 4.13, 4.13, 4.13, 0.3);
		
		for (Player p : fighters) {
			// Darkness lasts 80 ticks on each current fighter.
			p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0), this);
		}
		summonWatchers(level, fighters, 2);
	}

	/**
	 * Sink down until hovering just above the roof.
	 */
	private void descend(ServerLevel level) {
		List<Player> fighters = fighters(level);
		if (abandoned(fighters)) return;

		// Sinks 0.4 blocks per tick and turns to LOW within 0.1 blocks of the low point.
		moveTowards(lowCentre(), 0.4);
		lookAt(level, fighters.isEmpty() ? null : fighters.get(0), 4.0F, 0.10F);

		if (center().distanceToSqr(lowCentre()) < 0.01) {
			setState(LOW);
			playSound(SoundEvents.BEACON_AMBIENT, 5.0F, 0.5F);
		}
	}

	/**
	 * Hover low over the roof for {@link #LOW_TICKS} (less in the second phase), then push
	 * everything nearby away and rise again.
	 */
	private void low(ServerLevel level) {
		List<Player> fighters = fighters(level);
		if (abandoned(fighters)) return;

		// Holds the low point at a slower step while turning 5 degrees per tick.
		moveTowards(lowCentre(), 0.2);
		lookAt(level, fighters.isEmpty() ? null : fighters.get(0), 5.0F, 0.10F);

		if (phaseTicks % 30 == 0) playSound(SoundEvents.WARDEN_HEARTBEAT, 4.0F, 0.4F);

		// After 140 ticks, or 110 in the second phase, the push fires once and the Eye rises.
		if (phaseTicks >= (secondPhase ? LOW_TICKS - 30 : LOW_TICKS)) {
			push(level);
			setState(RISE);
		}
	}

	/** Everything near is hurt and thrown clear. */
	private void push(ServerLevel level) {
		Vec3 c = center();
		level.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 4.0F, 0.5F);
		level.sendParticles(ParticleTypes.SONIC_BOOM, c.x, c.y, c.z, 1, 0.0, 0.0, 0.0, 0.0);
		
		for (int i = 0; i < 48; i++) {
			double a = i * Math.PI * 2.0 / 48.0;
			level.sendParticles(ParticleTypes.REVERSE_PORTAL, 
					c.x + Math.cos(a) * PUSH_RADIUS * 0.5, roofY + 0.5, c.z + Math.sin(a) * PUSH_RADIUS * 0.5, 
					2, 0.1, 0.1, 0.1, 0.3);
		}

		// Indirect magic from the Eye itself, not the judgement damage type the actions use.
		DamageSource source = damageSources().indirectMagic(this, this);

		for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
				this.getBoundingBox().inflate(PUSH_RADIUS), this::isFoe)) {
			// Foes are found in the bounding box inflated by 12, then kept only within 17.9 blocks
			// of the centre.
			if (victim.distanceToSqr(c) > (PUSH_RADIUS + ORB) * (PUSH_RADIUS + ORB)) continue;

			victim.hurt(source, PUSH_DAMAGE);
			Vec3 away = victim.position().subtract(c).multiply(1.0, 0.0, 1.0);
			// A victim straight below is hurt but not thrown, since it has no horizontal
			// direction.
			if (away.lengthSqr() > 1.0E-4) {
				away = away.normalize();
				// Thrown 1.4 outwards and 0.5 up, replacing its velocity.
				victim.setDeltaMovement(away.x * 1.4, 0.5, away.z * 1.4);
				victim.hurtMarked = true;
			}
		}
	}

	private void rise(ServerLevel level) {
		// No abandonment check here; the list still refreshes targets and the fighters set.
		List<Player> fighters = fighters(level);
		moveTowards(home, 0.40);
		lookAt(level, fighters.isEmpty() ? null : fighters.get(0), 4.0F, 0.10F);

		// Back within 0.1 blocks of home, it resumes AWAKE after a 20-tick rest.
		if (center().distanceToSqr(home) < 0.01) {
			setState(AWAKE);
			rest = 20;
		}
	}

	private void back(ServerLevel level) {
		moveTowards(home, 0.40);
		gazeDir = turn(gazeDir, Vec3.directionFromRotation(0.0F, restYaw), 2.5F);
		stareAlong(0.0F);

		// Within 0.2 blocks of home the Eye heals fully, folds away its tracked Watchers and
		// forgets the fight before watching again.
		if (center().distanceToSqr(home) < 0.04) {
			this.setHealth(getMaxHealth());
			for (UUID id : summoned) {
				if (level.getEntity(id) instanceof AbyssWatcherEntity w) w.foldAway();
			}
			summoned.clear();
			fighters.clear();
			secondPhase = false;
			judgements = 0;
			setState(WATCH);
		}
	}

	/**
	 * Anything alive other than the Eye itself and the Tower's own, except spectators and true
	 * deities.
	 */
	private boolean isFoe(LivingEntity entity) {
		if (entity == this || !entity.isAlive()) return false;
		// Anything AbyssWatcherEntity counts as of the Tower is spared.
		if (AbyssWatcherEntity.isOfTheTower(entity)) return false;
		return !(entity instanceof Player p) || (!p.isSpectator()
				&& AscensionState.getStage(p) != AscensionStage.TRUE_DEITY);
	}

	private void syncSigils() {
		// Positions are stored as floats, so clients get single precision.
		CompoundTag tag = new CompoundTag();
		tag.putInt("n", sigils.size());
		for (int i = 0; i < sigils.size(); i++) {
			Vec3 s = sigils.get(i);
			tag.putFloat("x" + i, (float) s.x);
			tag.putFloat("y" + i, (float) s.y);
			tag.putFloat("z" + i, (float) s.z);
		}
		entityData.set(DATA_SIGILS, tag);
	}

	private void cleanSummoned(ServerLevel level) {
		Iterator<UUID> it = summoned.iterator();
		// Drops UUIDs whose entity is not found or not alive, freeing room under the cap.
		while (it.hasNext()) {
			Entity e = level.getEntity(it.next());
			if (e == null || !e.isAlive()) it.remove();
		}
	}

	private void summonWatchers(ServerLevel level, List<Player> near, int count) {
		cleanSummoned(level);
		if (near.isEmpty()) return;

		// Limited by the room left under the cap; with 1 Watcher alive and count 2, 2 are called.
		int wanted = Math.min(count, MAX_SUMMONED - summoned.size());
		for (int n = 0; n < wanted; n++) {
			// Spreads the Watchers over the players in turn, wrapping when there are fewer players
			// than Watchers.
			Player p = near.get(n % near.size());
			AbyssWatcherEntity watcher = AbyssWatcherEntity.unfoldNear(level, p, 4.0, 9.0);
			// Only Watchers that were actually created are tracked.
			if (watcher != null) summoned.add(watcher.getUUID());
		}
	}

	private boolean shielded() {
		byte s = getState();
		// Shielded while watching, returning home, or during a collapse.
		return s == WATCH || s == RETURN || (s == AWAKE && getAction() == COLLAPSE);
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// The client and dead entities use plain handling.
		if (this.level().isClientSide || !this.isAlive()) return super.hurt(source, amount);

		// While shielded, only damage that bypasses invulnerability gets through; everything else
		// just plays a chime.
		if (shielded() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			playSound(SoundEvents.AMETHYST_BLOCK_HIT, 2.0F, 0.5F);
			// A roof player striking the watching Eye wakes it, except in peaceful.
			if (getState() == WATCH && source.getEntity() instanceof Player player
					&& fightable(player) && onRoof(player) && this.level() instanceof ServerLevel level
					&& level.getDifficulty() != Difficulty.PEACEFUL) {
				wake(level, player);
			}
			return false;
		}

		boolean hurt = super.hurt(source, amount);
		// A server player whose hit lands joins the fighters set even from outside the roof.
		if (hurt && source.getEntity() instanceof ServerPlayer player) fighters.add(player.getUUID());
		return hurt;
	}

	@Override
	public ProjectileDeflection deflection(Projectile projectile) {
		// Projectiles bounce back while shielded.
		return shielded() ? ProjectileDeflection.REVERSE
				: super.deflection(projectile);
	}

	@Override
	public void die(DamageSource source) {
		super.die(source);
		// Returns early unless super.die left the Eye marked dead.
		if (!this.dead || !(this.level() instanceof ServerLevel level)) return;

		level.playSound(null, getX(), getY(), getZ(), SoundEvents.ENDER_DRAGON_DEATH, SoundSource.HOSTILE, 5.0F, 0.6F);
		blindTheCrown(level);
		// Clears the marks this Eye's UUID put on players.
		PanoptesMark.unmarkAll(level, this.getUUID());
	}

	@Override
	protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
		super.dropCustomDeathLoot(level, source, recentlyHit);

		Vec3 from = home != null ? home : center();
		// The compass is settled from home towards its CASTLE target.
		ItemStack compass = AbyssCompassItem.settled(
				level, BlockPos.containing(from),
				AbyssCompassItem.Target.CASTLE);
		
		ItemEntity item = this.spawnAtLocation(compass);
		// Unlimited lifetime keeps the dropped compass from despawning.
		if (item != null) item.setUnlimitedLifetime();
	}

	private void blindTheCrown(ServerLevel level) {
		Vec3 c = home != null ? home : center();
		BlockPos centre = BlockPos.containing(c);
		BlockState smooth = ModBlocks.SMOOTH_BEDROCK.get().defaultBlockState();

		// Checks a 27-block cube centred on home, turning glimmering bedrock into smooth bedrock.
		for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-13, -13, -13), centre.offset(13, 13, 13))) {
			if (level.getBlockState(pos).is(ModBlocks.GLIMMERING_BEDROCK.get())) {
				level.setBlock(pos, smooth, Block.UPDATE_ALL);
			}
		}
	}

	@Override
	protected void tickDeath() {
		// Replaces the vanilla death handling, so the body stays for DEATH_TICKS.
		this.deathTime++;

		if (this.level().isClientSide) {
			// Client side: particles only.
			if (this.deathTime % 2 == 0) {
				Vec3 c = center();
				for (int i = 0; i < 3; i++) {
					this.level().addParticle(ParticleTypes.END_ROD,
							c.x, c.y, c.z,
							(random.nextDouble() - 0.5) * 1.4,
							(random.nextDouble() - 0.5) * 1.4,
							(random.nextDouble() - 0.5) * 1.4);
					this.level().addParticle(ParticleTypes.REVERSE_PORTAL,
							c.x + (random.nextDouble() - 0.5) * ORB * 2.0,
							c.y + (random.nextDouble() - 0.5) * ORB * 2.0,
							c.z + (random.nextDouble() - 0.5) * ORB * 2.0,
							0, 0, 0);
				}
			}
			return;
		}

		// The server removes the Eye once deathTime reaches DEATH_TICKS.
		if (this.deathTime < DEATH_TICKS || this.isRemoved()) return;

		if (this.level() instanceof ServerLevel level) {
			Vec3 c = center();
			level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0.0, 0.0, 0.0, 0.0);
			level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 200, ORB * 0.5, ORB * 0.5, ORB * 0.5, 0.6);
		}

		// Broadcasts an entity event to clients before removal.
		this.level().broadcastEntityEvent(this, (byte) 60);
		this.remove(Entity.RemovalReason.KILLED);
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		super.onSyncedDataUpdated(key);
		// Only clients decode sigils; the server keeps its own lists.
		if (!this.level().isClientSide) return;

		if (DATA_SIGILS.equals(key)) {
			CompoundTag tag = entityData.get(DATA_SIGILS);
			// Capped at MAX_SIGILS; a missing "n" reads as 0, giving an empty list.
			int n = Math.min(MAX_SIGILS, tag.getInt("n"));
			List<Vec3> list = new ArrayList<>(n);
			for (int i = 0; i < n; i++) {
				list.add(new Vec3(tag.getFloat("x" + i), tag.getFloat("y" + i), tag.getFloat("z" + i)));
			}
			clientSigils = list;
		}
	}

	@Override
	public void tick() {
		super.tick();
		if (!this.level().isClientSide) return;

		// Previous values are copied first so the getters interpolate between last tick and this
		// one.
		gazeYawO = gazeYaw;
		gazePitchO = gazePitch;
		opennessO = openness;
		focusO = focus;
		tuckO = tuck;
		spinO = spin;
		gazePointO = gazePoint;

		Vector3f g = entityData.get(DATA_GAZE);
		gazePoint = new Vec3(g.x, g.y, g.z);
		// On the first ticks, or before any gaze arrived, the old point snaps to the new one so
		// the beam does not sweep in from the world origin.
		if (this.tickCount <= 1 || gazePointO == Vec3.ZERO) gazePointO = gazePoint;

		Vec3 to = gazePoint.subtract(center());
		if (to.lengthSqr() > 1.0E-4) {
			float yaw = (float) (Mth.atan2(-to.x, to.z) * Mth.RAD_TO_DEG);
			float pitch = (float) (-Mth.atan2(to.y, to.horizontalDistance()) * Mth.RAD_TO_DEG);
			// Eases 60 percent of the way per tick, and wrapDegrees turns the short way round.
			gazeYaw = gazeYawO + Mth.wrapDegrees(yaw - gazeYawO) * 0.6F;
			gazePitch = gazePitchO + (pitch - gazePitchO) * 0.6F;
		}

		byte state = getState();
		byte action = getAction();

		// The eyelid closes only during a collapse, at 0.08 per tick, so about 13 ticks from fully
		// open.
		float wantOpen = action == COLLAPSE && state == AWAKE ? 0.0F : 1.0F;
		openness += Mth.clamp(wantOpen - openness, -0.08F, 0.08F);
		focus += (entityData.get(DATA_FOCUS) - focus) * 0.4F;

		// Tucks over 25 ticks while descending or low, and untucks at the same rate.
		tuck = Mth.approach(tuck, state == DESCEND || state == LOW ? 1.0F : 0.0F, 0.04F);

		float dying = deathTime > 0 ? Math.min(1.0F, deathTime / (float) DEATH_TICKS) : 0.0F;
		// Spin speeds up with focus and while dying, up to 10 per tick at full focus and dying.
		spin += 1.0F + 3.0F * focus + 6.0F * dying;
		// Wrap the spin so the float keeps its precision.
		if (spin > SPIN_WRAP) {
			spin -= SPIN_WRAP;
			spinO -= SPIN_WRAP;
		}

		if (!isAlive()) return;

		// The action age comes from the synced start time and this client's game time.
		float age = getActionAge(0.0F);

		// Beam sparks at the gaze point only during the firing window.
		if (state == AWAKE && action == GAZE && age >= GAZE_FIRE && age <= GAZE_END) {
			for (int i = 0; i < 3; i++) {
				level().addParticle(ParticleTypes.END_ROD,
						gazePoint.x, gazePoint.y + 0.2, gazePoint.z,
						(random.nextDouble() - 0.5) * 0.6,
						random.nextDouble() * 0.4,
						(random.nextDouble() - 0.5) * 0.6);
			}
		}

		if (state == AWAKE && action == COLLAPSE && age < COLLAPSE_BURST && !clientSigils.isEmpty()) {
			Vec3 s = clientSigils.get(0);
			for (int i = 0; i < 2; i++) {
				double a = random.nextDouble() * Math.PI * 2.0;
				// Collapse sparks start between 7 and 18 blocks out and drift inwards towards the
				// sigil.
				double r = COLLAPSE_RADIUS + random.nextDouble() * (COLLAPSE_REACH - COLLAPSE_RADIUS);
				Vec3 p = s.add(Math.cos(a) * r, 0.3 + random.nextDouble() * 2.0, Math.sin(a) * r);
				Vec3 v = s.subtract(p).scale(0.05);
				level().addParticle(ParticleTypes.END_ROD, p.x, p.y, p.z, v.x, 0.0, v.z);
			}
		}

		if (state == AWAKE && action == SENTENCE && age < SENTENCE_STRIKE) {
			for (Vec3 s : clientSigils) {
				// Each sentence sigil gets a rising spark on its rim about one tick in three.
				if (random.nextInt(3) != 0) continue;
				double a = random.nextDouble() * Math.PI * 2.0;
				level().addParticle(ParticleTypes.END_ROD,
						s.x + Math.cos(a) * SENTENCE_RADIUS, s.y + 0.1, s.z + Math.sin(a) * SENTENCE_RADIUS,
						0.0, 0.06, 0.0);
			}
		}
	}

	// Interpolated values for rendering.

	public float getGazeYaw(float partial) {
		// Interpolates along the shorter way round, so 170 to -170 passes 180 rather than 0.
		return gazeYawO + Mth.wrapDegrees(gazeYaw - gazeYawO) * partial;
	}

	public float getGazePitch(float partial) {
		return Mth.lerp(partial, gazePitchO, gazePitch);
	}

	public float getOpenness(float partial) {
		return Mth.lerp(partial, opennessO, openness);
	}

	public float getTuck(float partial) {
		return Mth.lerp(partial, tuckO, tuck);
	}

	public float getFocus(float partial) {
		return Mth.lerp(partial, focusO, focus);
	}

	public float getSpin(float partial) {
		return Mth.lerp(partial, spinO, spin);
	}

	public Vec3 getGazePoint(float partial) {
		return gazePointO.lerp(gazePoint, partial);
	}

	public float getActionAge(float partial) {
		// Game time cast to int minus the synced start, plus the partial tick.
		return (int) level().getGameTime() - entityData.get(DATA_ACTION_START) + partial;
	}

	public List<Vec3> getSigils() {
		return clientSigils;
	}

	@Override
	public AABB getBoundingBoxForCulling() {
		AABB box = super.getBoundingBoxForCulling();
		if (!this.level().isClientSide || !isAlive()) return box;
		// The culling box grows to take in the gaze point and sigils, so the beam and sigils still
		// render when the body is off screen.
		if (gazePoint != Vec3.ZERO) box = box.minmax(new AABB(gazePoint, gazePoint).inflate(4.0));
		for (Vec3 s : clientSigils) box = box.minmax(new AABB(s, s).inflate(8.0, 1.0, 8.0));
		return box;
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		// Renders out to 512 blocks.
		return distance < 512.0 * 512.0;
	}

	@Override
	protected float tickHeadTurn(float yRot, float animStep) {
		// No head turning of its own; aiStep sets the rotation from the gaze.
		return 0.0F;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	protected void doPush(Entity entity) {
	}

	/**
	 * Ignores pushes and knockback velocity; all movement goes through moveTowards.
	 */
	@Override
	public void push(double x, double y, double z) {
	}

	@Override
	public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
		return false;
	}

	@Override
	public boolean canBeAffected(MobEffectInstance effect) {
		// No effect can be applied to the Eye.
		return false;
	}

	@Override
	public boolean removeWhenFarAway(double distance) {
		return false;
	}

	@Override
	protected boolean shouldDespawnInPeaceful() {
		return false;
	}

	@Override
	public boolean requiresCustomPersistence() {
		return true;
	}

	@Override
	public boolean fireImmune() {
		return true;
	}

	@Override
	public boolean isPersistenceRequired() {
		return true;
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		// Only placement data is written; fight state is not, so a reloaded Eye starts from the
		// synched defaults, in WATCH.
		if (home != null) {
			tag.putDouble(TAG_HOME + "X", home.x);
			tag.putDouble(TAG_HOME + "Y", home.y);
			tag.putDouble(TAG_HOME + "Z", home.z);
		}
		if (!Double.isNaN(roofY)) tag.putDouble(TAG_ROOF, roofY);
		tag.putFloat(TAG_REST, restYaw);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// Scale is restored before halfHeight is used below.
		grow();
		if (tag.contains(TAG_HOME + "X")) {
			home = new Vec3(tag.getDouble(TAG_HOME + "X"), tag.getDouble(TAG_HOME + "Y"), tag.getDouble(TAG_HOME + "Z"));
		}
		if (tag.contains(TAG_ROOF)) roofY = tag.getDouble(TAG_ROOF);
		restYaw = tag.contains(TAG_REST) ? tag.getFloat(TAG_REST) : 0.0F;

		// Puts the centre back on home after loading.
		if (home != null) this.setPos(home.x, home.y - halfHeight(), home.z);
		// A living Eye always reloads at full health.
		if (this.getHealth() > 0.0F) this.setHealth(this.getMaxHealth());
	}

	@Override
	protected SoundEvent getAmbientSound() {
		return SoundEvents.BEACON_AMBIENT;
	}

	@Override
	public int getAmbientSoundInterval() {
		// Interval value for the beacon hum.
		return 160;
	}

	@Override
	protected SoundEvent getHurtSound(DamageSource source) {
		return SoundEvents.AMETHYST_CLUSTER_BREAK;
	}

	@Override
	protected SoundEvent getDeathSound() {
		return SoundEvents.BEACON_DEACTIVATE;
	}

	@Override
	protected float getSoundVolume() {
		return 4.0F;
	}

	@Override
	public float getVoicePitch() {
		// Deep voice, pitched between 0.45 and 0.55.
		return 0.45F + this.random.nextFloat() * 0.10F;
	}
}
