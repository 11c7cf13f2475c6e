/*
 * Runs a Warden-derived boss from the server AI step. Each tick it counts down cooldowns,
 * regenerates, samples player motion, updates its hunt target from sight and noise, and advances
 * the pending eruptions, waves and sentinels. It then either advances the current scripted action
 * or chooses between melee, slam, a weighted special and pursuit. Actions are integer ids in
 * `action` with an age counter: startAction and endAction reset per-action state and publish a
 * serial-plus-id word through DATA_ACTION, while the phase and the hunting and underground flags
 * share the DATA_STATE byte. On the client, onSyncedDataUpdated turns those words into
 * clientAction, its age and a short fade, which getClientPose samples through AncientWardenPose
 * for animation. Damage taken feeds the grasp and harvest break counters through hurt, and NBT
 * keeps the heart, home, phase and awakened flag.
 */
package com.welnorex.divinity.entity;

import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.registry.ModDamageTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.VibrationParticleOption;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.DynamicGameEventListener;
import net.minecraft.world.level.gameevent.EntityPositionSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Ancient Giant Warden wakes at the Abyssal Heart and hunts players by
 * hearing and line of sight. Each phase adds new attacks.
 */
public final class AncientGiantWardenEntity extends Warden {

    /**
     * createAttributes uses this as max health, and phaseForHealth divides current health by it.
     * For example, 3,300,000 health gives 0.66, which is not above 0.66, so that health already
     * means phase 2.
     */
    public static final double MAX_HEALTH = 5_000_000.0;
    public static final float MELEE_DAMAGE = 40_000.0f;
    public static final float SONIC_BOOM_DAMAGE = 18_000.0f;
    /**
     * tickRegeneration heals this amount once every 20 ticks, so with the usual 20 ticks per
     * second it is a per-second rate. It is paused while staggered.
     */
    public static final float REGENERATION_PER_SECOND = 30_000.0f;
    // Visual scale only; the gameplay radii below do not use it.
    public static final double VISUAL_SCALE = 7.0;

    /**
     * Action ids must stay within 0..15, because DATA_ACTION keeps the id in the low four bits
     * (ACTION_MASK) and the serial above them. An id of 16 or more would spill into the serial
     * bits and be decoded wrongly on the client.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_ROAR = 1;
    public static final int ACTION_SLAM = 2;
    public static final int ACTION_TENTACLES = 3;
    public static final int ACTION_GRASP = 4;
    public static final int ACTION_DIG = 5;
    public static final int ACTION_TRAVEL = 6;
    public static final int ACTION_EMERGE = 7;
    public static final int ACTION_SONIC = 8;
    public static final int ACTION_SENTINELS = 9;
    public static final int ACTION_HARVEST = 10;
    public static final int ACTION_STAGGER = 11;
    public static final int ACTION_TIDE = 12;
    public static final int ACTION_RISE = 13;
    private static final int ACTION_MASK = 0xF;

    /**
     * Tick constants are measured against actionAge. startAction sets actionAge to 0 and
     * tickAction increments it before dispatching, so the first tick of a move sees age 1 and a
     * check such as age == 19 fires on the nineteenth tick.
     */
    public static final int ROAR_TICKS = 80;
    private static final int ROAR_EFFECT_TICK = 31;
    public static final int SLAM_IMPACT_TICK = 19;
    public static final int SLAM_TOTAL_TICKS = 36;
    private static final int TENTACLE_LOCK_TICK = 20;
    private static final int TENTACLE_ERUPT_TICK = 30;
    /**
     * Grasp timeline: the mark follows the target until tick 10 and then locks. The seize check
     * runs at 18. The victim is lifted from 18 to 28, dragged from 28 to 48, then held at the
     * chest, devoured at 56, spat out at 60, and the move ends at 72. A missed seize ends the move
     * at 40 instead.
     */
    public static final int GRASP_LOCK_TICK = 10;
    public static final int GRASP_SEIZE_TICK = 18;
    private static final int GRASP_LIFT_END_TICK = 28;
    private static final int GRASP_DRAG_END_TICK = 48;
    public static final int GRASP_DEVOUR_TICK = 56;
    private static final int GRASP_SPIT_TICK = 60;
    public static final int GRASP_TOTAL_TICKS = 72;
    private static final int GRASP_MISS_END_TICK = 40;
    public static final int DIG_TICKS = 20;
    private static final int DIG_UNDERGROUND_TICK = 6;
    private static final int TRAVEL_MAX_TICKS = 120;
    public static final int EMERGE_BURST_TICK = 14;
    private static final int EMERGE_SOLID_TICK = 18;
    private static final int EMERGE_TOTAL_TICKS = 40;
    public static final int RISE_TICKS = 60;
    private static final int RISE_SOLID_TICK = 34;
    public static final int SENTINEL_SPAWN_TICK = 14;
    private static final int SENTINELS_TOTAL_TICKS = 30;
    public static final int HARVEST_OPEN_TICK = 20;
    public static final int HARVEST_CLOSE_TICK = 120;
    public static final int HARVEST_TOTAL_TICKS = 136;
    public static final int STAGGER_TICKS = 40;
    /**
     * Tide timeline: the six rings erupt at ticks 34, 42, 50, 58, 66 and 74, 8 ticks apart. Each
     * ring is telegraphed 16 ticks before it erupts, at 18 through 58, and the move ends at 104.
     */
    public static final int TIDE_STRIKE_TICK = 22;
    private static final int TIDE_FIRST_ERUPT_TICK = 34;
    private static final int TIDE_RING_INTERVAL = 8;
    private static final int TIDE_RINGS = 6;
    private static final int TIDE_TELEGRAPH_TICKS = 16;
    public static final int TIDE_TOTAL_TICKS = 104;

    /**
     * The synced value is (actionSerial << 4) | action. The serial makes every startAction write a
     * value different from the last one, so the client gets an update even when the same action id
     * is started twice in a row.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION =
            SynchedEntityData.defineId(AncientGiantWardenEntity.class, EntityDataSerializers.INT);
    // bits 0-1: phase (1-3), bit 2: hunting, bit 3: underground
    private static final EntityDataAccessor<Byte> DATA_STATE =
            SynchedEntityData.defineId(AncientGiantWardenEntity.class, EntityDataSerializers.BYTE);
    /**
     * These sit above the two phase bits. The default byte 1 therefore means phase 1, not hunting
     * and above ground.
     */
    private static final int STATE_HUNTING = 1 << 2;
    private static final int STATE_UNDERGROUND = 1 << 3;

    /**
     * NBT keys written by addAdditionalSaveData and read back by readAdditionalSaveData. Renaming
     * one makes saved entities load without that value.
     */
    private static final String NBT_HEART = "DivinityAbyssalHeart";
    private static final String NBT_HOME = "DivinityWardenHome";
    private static final String NBT_PHASE = "DivinityWardenPhase";
    private static final String NBT_AWAKENED = "DivinityWardenAwakened";

    /** Sight range for acquiring players. */
    private static final double ACQUISITION_RANGE = 96.0;
    /** Range at which a moving player is heard. */
    private static final double HEARING_RANGE = 64.0;
    /** How long a target that is neither seen nor heard stays remembered. */
    private static final int FORGET_TICKS = 200;
    private static final int HUNT_DIVE_DELAY = 30;
    /**
     * Player scans in updateTargeting run only on ticks where tickCount is a multiple of this, so
     * a new target is picked up at most every 10 ticks.
     */
    private static final int TARGET_SCAN_INTERVAL = 10;
    /** Horizontal distance from the Abyssal Heart beyond which players are not engaged. */
    private static final double LEASH_RANGE = 82.0;
    /** Melee box inflation around the hitbox. */
    private static final double MELEE_REACH_HORIZONTAL = 1.75;
    /**
     * Vertical melee reach. isInMeleeReach inflates the bounding box by 1.75 horizontally and by
     * this amount up and down, then tests for overlap with the target's box.
     */
    private static final double MELEE_REACH_VERTICAL = 1.25;
    /**
     * Speed passed to pursue when a visible target is chased. huntUnseen uses 1.2 and returning
     * home uses 1.0.
     */
    private static final double PURSUIT_DIRECT_SPEED = 1.75;
    /**
     * Slower speed used while a sonic is charging, so the warden closes distance during the
     * wind-up without using full pursuit speed.
     */
    private static final double SONIC_CHARGE_DIRECT_SPEED = 1.1;
    // Range band in which a direct lunge toward the target is applied.
    private static final double CHASE_BURST_MIN_RANGE = 7.0;
    private static final double CHASE_BURST_MAX_RANGE = 26.0;
    private static final double CHASE_BURST_STRENGTH = 0.85;
    /**
     * Ticks between plain melee hits once in reach. It is set after every performAncientMelee and
     * counted down in tickCooldowns.
     */
    private static final int MELEE_COOLDOWN_TICKS = 7;
    /**
     * Assigned when a sonic ends. trySpecial refuses to offer another sonic until it counts down,
     * which forces at least 50 ticks of other behaviour between volleys.
     */
    private static final int POST_SONIC_PURSUIT_TICKS = 50;
    /**
     * applyChaseBurst fires only on ticks where tickCount is a multiple of this, so the lunge is a
     * periodic shove rather than a constant force.
     */
    private static final int CHASE_BURST_INTERVAL = 8;

    private static final double SONIC_BEAM_MAX_LENGTH = 64.0;
    /**
     * Slam damage is interpolated from centre to edge by horizontal distance over SLAM_RADIUS. A
     * victim 4.5 blocks from the impact gets falloff 0.5 and takes 52,500.
     */
    private static final float SLAM_DAMAGE_CENTER = 70_000.0f;
    private static final float SLAM_DAMAGE_EDGE = 35_000.0f;
    private static final double SLAM_RADIUS = 9.0;
    // Distance ahead of the warden where the slam lands.
    private static final double SLAM_REACH = 5.5;
    /**
     * The shockwave starts at SLAM_RADIUS and grows by SLAM_WAVE_SPEED each tick until it reaches
     * SLAM_WAVE_MAX. From 9 to 24 at 1.4 per tick that is 11 ticks, ending at radius 24.4.
     */
    private static final float SLAM_WAVE_DAMAGE = 20_000.0f;
    private static final double SLAM_WAVE_MAX = 24.0;
    private static final double SLAM_WAVE_SPEED = 1.4;

    /**
     * Tentacles are offered when the target is 6 to 56 blocks from the hitbox. Each eruption hits
     * within 2.6 blocks. Phase 2 fissure points hit within 2.0 for 25,000, and phase 3 crown
     * points hit for 30,000.
     */
    private static final double TENTACLE_RANGE = 56.0;
    private static final double TENTACLE_RADIUS = 2.6;
    private static final double FISSURE_RADIUS = 2.0;
    private static final float FISSURE_DAMAGE = 25_000.0f;
    private static final float CROWN_DAMAGE = 30_000.0f;

    /**
     * Grasp is offered for targets 16 to 58 blocks from the hitbox. The seize catches within 2.8
     * blocks plus half the target's width. It deals 10,000 on seize, and 100,000 damage taken by
     * the warden during the hold breaks it.
     */
    private static final double GRASP_MIN_RANGE = 16.0;
    private static final double GRASP_MAX_RANGE = 58.0;
    private static final double GRASP_CATCH_RADIUS = 2.8;
    private static final float GRASP_SEIZE_DAMAGE = 10_000.0f;
    private static final float GRASP_BREAK_DAMAGE = 100_000.0f;

    /**
     * Emerge damage has two bands. Victims whose hitbox edge is within 6.5 blocks take 55,000 and
     * a strong launch, and those out to 11 take 20,000 and a flatter push.
     */
    private static final double EMERGE_RADIUS = 6.5;
    private static final double EMERGE_OUTER_RADIUS = 11.0;
    private static final float EMERGE_DAMAGE = 55_000.0f;
    private static final float EMERGE_OUTER_DAMAGE = 20_000.0f;

    /**
     * A sentinel triggers on a noisy player within 4.5 horizontal blocks. It bursts 12 ticks later
     * for 15,000 within 5 blocks. At most 10 sentinels exist at once.
     */
    private static final double SENTINEL_TRIGGER_RADIUS = 4.5;
    private static final double SENTINEL_BURST_RADIUS = 5.0;
    private static final float SENTINEL_DAMAGE = 15_000.0f;
    private static final int SENTINEL_ALERT_TICKS = 12;
    private static final int SENTINEL_MAX = 10;

    /**
     * Each harvest pulse drains 2,500 from every exposed player within 40 blocks of the chest. For
     * each drain that lands, the warden heals 2,500 × 6 = 15,000. 200,000 damage taken during the
     * harvest staggers it.
     */
    private static final double HARVEST_RANGE = 40.0;
    private static final float HARVEST_DRAIN = 2_500.0f;
    private static final float HARVEST_HEAL_FACTOR = 6.0f;
    private static final float HARVEST_BREAK_DAMAGE = 200_000.0f;

    /**
     * Tide ring radii are 7 + 6·ring, giving 7, 13, 19, 25, 31 and 37. A victim is hit when its
     * horizontal distance is within 1.9 of the ring radius.
     */
    private static final float TIDE_DAMAGE = 30_000.0f;
    private static final double TIDE_FIRST_RADIUS = 7.0;
    private static final double TIDE_RING_SPACING = 6.0;
    private static final double TIDE_BAND = 1.9;

    /**
     * Damage multipliers applied in hurt: ×2 while the heart is exposed during harvest or a held
     * grasp, and ×1.5 while staggered.
     */
    private static final float EXPOSED_HEART_MULTIPLIER = 2.0f;
    private static final float STAGGER_MULTIPLIER = 1.5f;

    /* timing state */
    private int action = ACTION_NONE;
    /**
     * actionAge counts ticks since the current action started. actionSerial is the wrapping
     * counter packed above the action id in DATA_ACTION.
     */
    private int actionAge;
    /**
     * Wraps at 0x7FFFFFF (27 bits), so serial << 4 still fits in a non-negative int.
     */
    private int actionSerial;
    /**
     * Server-side phase, 1 to 3. Clients read it from DATA_STATE through getPhase, so every change
     * must be followed by syncPhase.
     */
    private int phase = 1;
    /**
     * Set on the first acquisition or at the end of a rise with a known target. It is saved in NBT
     * so a reloaded warden does not roar its first-sight roar again.
     */
    private boolean awakened;

    private int meleeCooldown;
    /**
     * Starting cooldowns in ticks. Each special is unavailable until its counter reaches 0, so a
     * fresh warden can sonic after 20 ticks but cannot tide for 400.
     */
    private int sonicCooldown = 20;
    private int slamCooldown = 60;
    private int tentacleCooldown = 80;
    private int graspCooldown = 140;
    private int burrowCooldown = 100;
    private int sentinelCooldown = 200;
    private int harvestCooldown = 200;
    private int tideCooldown = 400;
    /**
     * Minimum ticks between special moves. endAction sets it to 50, 40 or 30 by phase after any
     * move other than roar, rise or stagger. Slams and specials wait for it to reach 0.
     */
    private int specialGap = 40;
    /** Set after a sonic volley; while positive, another sonic cannot be chosen. */
    private int forcedPursuitTicks;
    /**
     * Only counted down while phase 3 has a target and no action. The first pulse comes after 160
     * such ticks and later pulses every 180.
     */
    private int darkPulseTimer = 160;

    /* sensing / navigation memory */
    private @Nullable Player huntTarget;
    /**
     * Seeded far in the past so that tick differences against them start large and the warden
     * neither treats a target as recently seen or heard nor suppresses its first hearing effect.
     */
    private int lastSeenTick = -10_000;
    private int lastHeardTick = -10_000;
    private int lastHearFxTick = -10_000;
    /**
     * Consecutive ticks the current target has not been seen. huntUnseen digs toward a recent
     * sound once this reaches 30.
     */
    private int unseenTicks;
    private Vec3 lastSeenPos = Vec3.ZERO;
    private Vec3 lastHeardPos = Vec3.ZERO;
    /**
     * Consecutive ticks the target has been outside LEASH_RANGE. The target is forgotten once this
     * exceeds 100.
     */
    private int outOfLeashTicks;
    /**
     * Counts down in tickCooldowns. A sniff sets it to 100 and the sniff pose is cleared once it
     * drops below 60, so a sniff lasts about 40 ticks and cannot repeat for 100.
     */
    private int sniffTimer;
    /**
     * Previous-tick positions, and the per-tick motion derived from them, keyed by player UUID.
     * makesNoise reads the motion for noise checks, and the phase 3 sonic reads it to lead its
     * beams.
     */
    private final Map<UUID, Vec3> lastPlayerPositions = new HashMap<>();
    private final Map<UUID, Vec3> playerMotion = new HashMap<>();
    /**
     * Counter used by tickStuck, together with the position last seen there, to detect a pursuit
     * that makes no horizontal progress.
     */
    private int stuckTicks;
    private Vec3 lastPursuitPos = Vec3.ZERO;
    /**
     * Preferred detour side, +1 or -1. pursue tries it first and keeps whichever side last found a
     * clear direction, so the warden keeps weaving the same way around an obstacle.
     */
    private int avoidSide = 1;
    /** While positive, pursuit of a target uses vanilla path navigation. */
    private int navigationFallbackTicks;

    /* world anchors */
    private @Nullable BlockPos heartPos;
    /**
     * Spot tickIdle returns to. It is set by bindToHeart, by finalizeSpawn, or by tick once the
     * entity has ticked twice, and used as the dig destination when there is no target.
     */
    private @Nullable Vec3 homePos;

    /* per-action state */
    private @Nullable LivingEntity actionTarget;
    /**
     * UUIDs hit by the current action. It is cleared by startAction and endAction, and the slam
     * copies it into its wave so slam victims are not hit again by the shockwave.
     */
    private final Set<UUID> struck = new HashSet<>();
    /**
     * Health actually lost while a grasp victim is held. It is compared against GRASP_BREAK_DAMAGE
     * in tickGrasp.
     */
    private float graspDamage;
    private float harvestDamage;
    private Vec3 graspPoint = Vec3.ZERO;
    /**
     * Effect id shared by the grasp mark, its lock and its miss eruption, so the client can match
     * the later messages to the first.
     */
    private int graspMarkId;
    @Nullable private LivingEntity graspVictim;
    private boolean graspMissed;
    /**
     * Y level recorded when digging starts. Travel moves horizontally at this height, and emerge
     * spots more than 12 blocks above or below it are rejected.
     */
    private double burrowY;
    private Vec3 burrowDest = Vec3.ZERO;
    private Vec3 burrowOrigin = Vec3.ZERO;
    @Nullable private LivingEntity burrowFollow;
    private int travelTicks;
    private Vec3 emergePos = Vec3.ZERO;
    /**
     * Whether the current roar marks a phase change. It passes the phase to the roar effect, or 0
     * for an ordinary roar.
     */
    private boolean roarPhaseChange;
    private int sonicCharge;
    private Vec3 sonicAim = Vec3.ZERO;
    private Vec3 tideCenter = Vec3.ZERO;
    /**
     * Random seed for the tide. Each ring uses tideSeed + 31·ring, and the same seed is sent to
     * the telegraph effect and used for the gap test, so the gaps shown match the gaps spared.
     */
    private int tideSeed;

    /**
     * Starts below every possible window so the first newFxId call resets it to this warden's
     * base.
     */
    private int nextFxId = -1;
    /**
     * Pending world effects. They are advanced every server tick by tickEruptions, tickWaves and
     * tickSentinels, whether or not an action is running.
     */
    private final List<Eruption> eruptions = new ArrayList<>();
    private final List<Wave> waves = new ArrayList<>();
    private final List<Sentinel> sentinels = new ArrayList<>();

    /* client-side presentation state */
    private static final int CLIENT_FADE_TICKS = 6;
    /**
     * Client mirror of the current action and its age, rebuilt from DATA_ACTION updates. The fade
     * fields keep the last action for CLIENT_FADE_TICKS after it ends, so its pose can blend out.
     */
    private int clientAction = ACTION_NONE;
    private int clientActionAge;
    private int clientFadeAction = ACTION_NONE;
    private int clientFadeAge;
    private int clientFadeTicks;
    /**
     * Reused output object for getClientPose, so the animation getters do not allocate a pose each
     * frame.
     */
    private final AncientWardenPose clientPose = new AncientWardenPose();

    /**
     * Builds the warden through the Warden constructor. Disabling culling keeps the entity
     * rendered even when its bounding box is outside the view.
     */
    public AncientGiantWardenEntity(final EntityType<? extends Monster> entityType, final Level level) {
        super(entityType, level);
        this.noCulling = true;
        // Experience dropped on death.
        this.xpReward = 29_200;
    }

    /**
     * Attribute set for the entity type. Full knockback resistance keeps hits from pushing it, and
     * a step height of 1.6 lets it walk over obstacles that blocked() already ignores below 1.7.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HEALTH)
                .add(Attributes.ATTACK_DAMAGE, MELEE_DAMAGE)
                .add(Attributes.ARMOR, 100.0)
                .add(Attributes.ARMOR_TOUGHNESS, 75.0)
                .add(Attributes.MOVEMENT_SPEED, 0.48)
                .add(Attributes.FOLLOW_RANGE, ACQUISITION_RANGE)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ATTACK_KNOCKBACK, 4.0)
                .add(Attributes.STEP_HEIGHT, 1.6);
    }

    /**
     * Adds the action word and state byte to the synched data. DATA_ACTION starts as 0 (no action,
     * serial 0) and DATA_STATE starts as 1 (phase 1).
     */
    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ACTION, ACTION_NONE);
        builder.define(DATA_STATE, (byte) 1);
    }

    /**
     * Tentacle move length by phase: 52 ticks in phase 1 and 60 from phase 2. Both outlast the
     * eruption at tick 30.
     */
    public static int tentacleTotalTicks(final int phase) {
        return phase >= 2 ? 60 : 52;
    }

    /**
     * Sonic wind-up length in ticks: 20 in phase 1, 16 in phase 2, 14 in phase 3.
     */
    public static int sonicChargeTicks(final int phase) {
        return phase >= 3 ? 14 : phase == 2 ? 16 : 20;
    }

    /**
     * Full sonic length: charge plus 18, or plus 30 in phase 3 so the follow-up beams at charge+8
     * and charge+16 fall inside the move. Phase 3 gives 14 + 30 = 44.
     */
    public static int sonicTotalTicks(final int phase, final int charge) {
        return charge + (phase >= 3 ? 30 : 18);
    }

    /**
     * Authored length of each scripted move.
     */
    public static int actionDuration(final int action, final int phase) {
        // Nominal length of each move. tickAction ends a move forcibly 60 ticks past this, and the
        // client clears its mirrored action 40 ticks past it. ACTION_NONE and unknown ids give 0.
        return switch (action) {
            case ACTION_ROAR -> ROAR_TICKS;
            case ACTION_SLAM -> SLAM_TOTAL_TICKS;
            case ACTION_TENTACLES -> tentacleTotalTicks(phase);
            case ACTION_GRASP -> GRASP_TOTAL_TICKS;
            case ACTION_DIG -> DIG_TICKS;
            case ACTION_TRAVEL -> TRAVEL_MAX_TICKS;
            case ACTION_EMERGE -> EMERGE_TOTAL_TICKS;
            case ACTION_SENTINELS -> SENTINELS_TOTAL_TICKS;
            case ACTION_HARVEST -> HARVEST_TOTAL_TICKS;
            case ACTION_STAGGER -> STAGGER_TICKS;
            case ACTION_TIDE -> TIDE_TOTAL_TICKS;
            case ACTION_RISE -> RISE_TICKS;
            case ACTION_SONIC -> sonicTotalTicks(phase, sonicChargeTicks(phase));
            default -> 0;
        };
    }

    /**
     * Picks the value for the current phase. Phase 3 or higher gives the third value, phase 2 the
     * second, and anything else, including values below 1, the first.
     */
    private int byPhase(final int one, final int two, final int three) {
        return this.phase >= 3 ? three : this.phase == 2 ? two : one;
    }

    private float byPhase(final float one, final float two, final float three) {
        return this.phase >= 3 ? three : this.phase == 2 ? two : one;
    }

    /** Mob-local event IDs avoid collisions while multiple wardens are loaded. */
    private int newFxId() {
        // Each warden gets a window of 65,535 ids starting at 1 + (entity id mod 128) × 65,536.
        // Entity id 130 gives base 131,073. The counter restarts at the base when it is outside
        // the window or at its end, so ids eventually repeat.
        final int base = 1 + Math.floorMod(getId(), 128) * 65_536;
        if (this.nextFxId < base || this.nextFxId >= base + 65_535) {
            this.nextFxId = base;
        }
        return this.nextFxId++;
    }

    /**
     * Converts a Minecraft yaw in degrees to a horizontal unit vector. Yaw 0 gives +Z and yaw 90
     * gives -X.
     */
    private static Vec3 forward(final float yaw) {
        final float r = yaw * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(r), 0.0, Mth.cos(r));
    }

    /* =====================================================================
     * Heart binding and spawning
     * ===================================================================== */

    /** Binds the warden to its heart and home position. */
    public void bindToHeart(final BlockPos heart, final Vec3 home) {
        // Stores an immutable copy of the heart position. setPersistenceRequired stops the mob
        // from despawning naturally.
        this.heartPos = heart.immutable();
        this.homePos = home;
        this.setPersistenceRequired();
    }

    /**
     * Heart position set by bindToHeart or loaded from NBT. It is null when the warden was never
     * bound, in which case no leash applies.
     */
    @Nullable
    public BlockPos getHeartPos() {
        return this.heartPos;
    }

    /** Starts the scripted rise from underground. */
    public void beginRise() {
        // Starts the rise action and buries the warden at once, so it is invulnerable and not
        // pickable until tickRise surfaces it at RISE_SOLID_TICK.
        startAction(ACTION_RISE);
        setUnderground(true);
        if (this.level() instanceof ServerLevel serverLevel) {
            AncientWardenFx.rise(serverLevel, this, position());
        }
        this.playSound(SoundEvents.WARDEN_EMERGE, 8.0f, 0.6f);
    }

    /**
     * Finishes a natural or commanded spawn. It sets the home to the spawn spot if bindToHeart has
     * not already set one, then starts the rise.
     */
    @Override
    public SpawnGroupData finalizeSpawn(
            final ServerLevelAccessor level,
            final DifficultyInstance difficulty,
            final MobSpawnType spawnType,
            @Nullable final SpawnGroupData spawnGroupData) {
        final SpawnGroupData data = super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData);
        this.setPose(Pose.STANDING);
        if (this.homePos == null) {
            this.homePos = this.position();
        }
        // Every spawn begins with the rise.
        beginRise();
        return data;
    }

    /**
     * Large moves that anotherGiantBusy checks, so two wardens within 64 blocks do not run them at
     * the same time. Roar, sonic, rise and stagger do not count.
     */
    public boolean isPerformingGrandAction() {
        return switch (this.action) {
            case ACTION_SLAM, ACTION_TENTACLES, ACTION_GRASP, ACTION_DIG, ACTION_TRAVEL,
                    ACTION_EMERGE, ACTION_SENTINELS, ACTION_HARVEST, ACTION_TIDE -> true;
            default -> false;
        };
    }

    /* =====================================================================
     * Server AI
     * ===================================================================== */

    @Override
    protected void customServerAiStep() {
        // Runs only on a server level and while alive. The order matters: cooldowns and targeting
        // are updated before the effect lists tick, so any action or choice made this tick sees
        // fresh perception.
        if (!(this.level() instanceof ServerLevel level) || !this.isAlive()) {
            return;
        }

        tickCooldowns();
        tickRegeneration();
        updatePlayerMotion(level);
        tickPhase();
        final LivingEntity target = updateTargeting(level);
        setStateFlag(STATE_HUNTING, target != null);

        // These run even while an action is in progress, so eruptions, waves and sentinels created
        // by an earlier move keep resolving after that move has ended.
        tickEruptions(level);
        tickWaves(level);
        tickSentinels(level);

        // A running action takes the whole tick, so phase roars, melee and specials wait until it
        // ends.
        if (this.action != ACTION_NONE) {
            tickAction(level, target);
            return;
        }

        // Health-only phase gates fire the moment they are crossed.
        final int wanted = phaseForHealth();
        // The phase only ever rises. If health drops from phase 1 straight into the phase 3 band
        // between checks, the phase jumps to 3 with a single roar.
        if (wanted > this.phase) {
            this.phase = wanted;
            syncPhase();
            startRoar(level, true);
            return;
        }

        if (target == null) {
            tickIdle(level);
            return;
        }
        // Phase 3 periodically pulses darkness.
        if (this.phase >= 3) {
            tickDarkPulse(level);
        }

        // updateTargeting sets lastSeenTick to the current tick whenever the target is in sight,
        // so this is true only if it was seen this tick or the one before.
        final boolean visible = (this.tickCount - this.lastSeenTick) <= 1;
        if (!visible) {
            huntUnseen(level, target);
            return;
        }

        this.getLookControl().setLookAt(target, 30.0f, 30.0f);
        if (this.hasPose(Pose.SNIFFING)) {
            this.setPose(Pose.STANDING);
        }

        // Melee range takes priority over specials. In reach, a ready slam (off cooldown, special
        // gap elapsed, no busy neighbour) wins, otherwise a plain strike is made every
        // MELEE_COOLDOWN_TICKS.
        if (isInMeleeReach(target)) {
            // Stop moving before striking in melee.
            brakeForMelee();
            if (this.slamCooldown <= 0 && this.specialGap <= 0 && !anotherGiantBusy(level)) {
                startSlam(level, target);
            } else if (this.meleeCooldown <= 0) {
                performAncientMelee(level, target);
                this.meleeCooldown = MELEE_COOLDOWN_TICKS;
            }
            return;
        }

        // Range checks for specials measure from the warden's hitbox surface, not its centre, so
        // they stay sensible for a very wide body.
        final double distance = distanceFromHitbox(target);
        if (trySpecial(level, target, distance)) {
            return;
        }
        // Chases the target, adds a periodic lunge when the range is 7 to 26, and then counts
        // stalled progress that may lead to a dig or a navigation fallback.
        pursue(target.position(), PURSUIT_DIRECT_SPEED, target);
        applyChaseBurst(target, distance);
        tickStuck(level, target, distance);
    }

    /**
     * Decrements every positive timer by one per server AI tick and stops each at 0.
     */
    private void tickCooldowns() {
        if (this.meleeCooldown > 0) {
            this.meleeCooldown--;
        }
        if (this.sonicCooldown > 0) {
            this.sonicCooldown--;
        }
        if (this.slamCooldown > 0) {
            this.slamCooldown--;
        }
        if (this.tentacleCooldown > 0) {
            this.tentacleCooldown--;
        }
        if (this.graspCooldown > 0) {
            this.graspCooldown--;
        }
        if (this.burrowCooldown > 0) {
            this.burrowCooldown--;
        }
        if (this.sentinelCooldown > 0) {
            this.sentinelCooldown--;
        }
        if (this.harvestCooldown > 0) {
            this.harvestCooldown--;
        }
        if (this.tideCooldown > 0) {
            this.tideCooldown--;
        }
        if (this.specialGap > 0) {
            this.specialGap--;
        }
        if (this.forcedPursuitTicks > 0) {
            this.forcedPursuitTicks--;
        }
        if (this.navigationFallbackTicks > 0) {
            this.navigationFallbackTicks--;
        }
        if (this.sniffTimer > 0) {
            this.sniffTimer--;
        }
    }

    /**
     * Heals REGENERATION_PER_SECOND on ticks where tickCount is a multiple of 20, only below max
     * health and not while staggered.
     */
    private void tickRegeneration() {
        // Regeneration pauses while staggered.
        if (this.tickCount % 20 == 0 && this.getHealth() < this.getMaxHealth() && this.action != ACTION_STAGGER) {
            this.heal(REGENERATION_PER_SECOND);
        }
    }

    /**
     * Phase by health fraction: above 0.66 is phase 1, above 0.33 is phase 2, anything else is
     * phase 3. With 5,000,000 max, 2,000,000 health is 0.4 and gives phase 2.
     */
    private int phaseForHealth() {
        final float fraction = this.getHealth() / this.getMaxHealth();
        return fraction > 0.66f ? 1 : fraction > 0.33f ? 2 : 3;
    }

    /**
     * Guards against a phase below 1 and re-syncs if it is corrected.
     */
    private void tickPhase() {
        if (this.phase < 1) {
            this.phase = 1;
            syncPhase();
        }
    }

    /**
     * Reads the phase from the low two bits of the synced byte, so it works on the client. A value
     * of 0 reads as phase 1.
     */
    public int getPhase() {
        return Math.max(1, this.entityData.get(DATA_STATE) & 0x3);
    }

    /**
     * Replaces only the two phase bits and keeps the hunting and underground flags. Phases above 3
     * would be truncated by the mask.
     */
    private void syncPhase() {
        final byte state = this.entityData.get(DATA_STATE);
        this.entityData.set(DATA_STATE, (byte) ((state & ~0x3) | (this.phase & 0x3)));
    }

    /**
     * Sets or clears one flag bit. It writes the synced byte only when the value actually changes.
     */
    private void setStateFlag(final int flag, final boolean on) {
        final byte state = this.entityData.get(DATA_STATE);
        final byte next = on ? (byte) (state | flag) : (byte) (state & ~flag);
        if (next != state) {
            this.entityData.set(DATA_STATE, next);
        }
    }

    /**
     * Synced hunting flag, set each server tick from whether updateTargeting returned a target.
     * The client uses it for anger level, tendril glow and ambient sound.
     */
    public boolean isHunting() {
        return (this.entityData.get(DATA_STATE) & STATE_HUNTING) != 0;
    }

    /**
     * Synced underground flag. It drives invulnerability, picking, pushing and projectile checks
     * on both sides.
     */
    public boolean isUnderground() {
        return (this.entityData.get(DATA_STATE) & STATE_UNDERGROUND) != 0;
    }

    /**
     * Turns collision and gravity off while underground, because travel moves the warden by setPos
     * through terrain. Going under also stops all motion and pathing.
     */
    private void setUnderground(final boolean underground) {
        setStateFlag(STATE_UNDERGROUND, underground);
        this.noPhysics = underground;
        this.setNoGravity(underground);
        if (underground) {
            this.setDeltaMovement(Vec3.ZERO);
            this.getNavigation().stop();
        }
    }

    /* ------------------------------------------------------------------
     * Perception
     * ------------------------------------------------------------------ */

    // Tracks per-tick movement of nearby players, used for noise checks and
    // for leading beams.
    private void updatePlayerMotion(final ServerLevel level) {
        // Motion is this tick's position minus the previous stored one. Players more than 90
        // blocks away lose their entry, so on the tick they return their motion reads as zero.
        // Entries for players no longer listed linger until the map exceeds 32 entries and is
        // trimmed to this tick's players.
        this.playerMotion.clear();
        for (final Player player : level.players()) {
            if (player.distanceToSqr(this) > 90.0 * 90.0) {
                this.lastPlayerPositions.remove(player.getUUID());
                continue;
            }
            final Vec3 now = player.position();
            final Vec3 before = this.lastPlayerPositions.put(player.getUUID(), now);
            this.playerMotion.put(player.getUUID(), before == null ? Vec3.ZERO : now.subtract(before));
        }
        if (this.lastPlayerPositions.size() > 32) {
            this.lastPlayerPositions.keySet().retainAll(this.playerMotion.keySet());
        }
    }

    /**
     * Motion recorded this tick for the entity, or zero if it was not sampled, for example a
     * non-player.
     */
    private Vec3 motionOf(final Entity entity) {
        return this.playerMotion.getOrDefault(entity.getUUID(), Vec3.ZERO);
    }

    /**
     * Sneaking players never make noise. Otherwise a squared horizontal speed above 0.0009 (0.03
     * blocks per tick), vertical speed above 0.08, swinging or using an item counts as noise.
     */
    private boolean makesNoise(final Player player) {
        if (player.isSteppingCarefully() || player.isCrouching()) {
            return false;
        }
        final Vec3 motion = motionOf(player);
        final double horizontal = motion.x * motion.x + motion.z * motion.z;
        return horizontal > 0.0009
                || Math.abs(motion.y) > 0.08
                || player.swinging
                || player.isUsingItem();
    }

    /**
     * Rules for keeping an existing target. They are looser than acquisition: up to 128 blocks
     * instead of 96, and up to 106 from the heart instead of 82, so a chase does not end at the
     * exact edge where it began.
     */
    private boolean isTrackable(final Player player) {
        if (!player.isAlive() || player.isSpectator() || player.isCreative()
                || player.level() != this.level()) {
            return false;
        }
        if (this.distanceToSqr(player) > (ACQUISITION_RANGE + 32.0) * (ACQUISITION_RANGE + 32.0)) {
            return false;
        }
        return this.heartPos == null
                || horizontalDistance(player.position(), Vec3.atCenterOf(this.heartPos)) <= LEASH_RANGE + 24.0;
    }

    /**
     * Horizontal leash around the heart centre. An unbound warden treats everyone as within the
     * leash.
     */
    private boolean withinLeash(final Entity entity) {
        return this.heartPos == null
                || horizontalDistance(entity.position(), Vec3.atCenterOf(this.heartPos)) <= LEASH_RANGE;
    }

    /**
     * The warden is blind while underground, and sight needs both the 96-block range and the
     * sensing line-of-sight check.
     */
    private boolean canSee(final LivingEntity target) {
        return !isUnderground()
                && this.distanceToSqr(target) <= ACQUISITION_RANGE * ACQUISITION_RANGE
                && this.getSensing().hasLineOfSight(target);
    }

    @Nullable
    private LivingEntity updateTargeting(final ServerLevel level) {
        // Keeps, drops or replaces the hunt target. Untrackable targets are dropped first, then
        // the leash timer runs, then sight or hearing refresh memory. While the target is unseen,
        // a visible player can replace it every 10 ticks.
        Player target = this.huntTarget;

        if (target != null && !isTrackable(target)) {
            forgetTarget();
            target = null;
        }

        if (target != null) {
            if (!withinLeash(target)) {
                // Outside the leash the target is kept only briefly.
                if (++this.outOfLeashTicks > 100) {
                    // Reached on the 101st consecutive tick outside the leash.
                    forgetTarget();
                    target = null;
                }
            } else {
                this.outOfLeashTicks = 0;
            }
        }

        if (target != null) {
            if (canSee(target)) {
                this.lastSeenTick = this.tickCount;
                this.lastSeenPos = target.position();
                this.unseenTicks = 0;
            } else {
                this.unseenTicks++;
                if (makesNoise(target) && this.distanceToSqr(target) <= HEARING_RANGE * HEARING_RANGE) {
                    hear(level, target);
                }
                // Forgets when more than 200 ticks have passed since the later of the last
                // sighting and the last sound.
                if (this.tickCount - Math.max(this.lastSeenTick, this.lastHeardTick) > FORGET_TICKS) {
                    forgetTarget();
                    target = null;
                } else if (this.tickCount % TARGET_SCAN_INTERVAL == 0) {
                    // While the current target is unseen, a different player who is visible takes
                    // over as the hunt target.
                    final Player visible = findNearestVisiblePlayer();
                    if (visible != null && visible != target) {
                        acquire(level, visible);
                        target = visible;
                    }
                }
            }
        }

        // No new target is acquired during the rise.
        if (target == null && this.tickCount % TARGET_SCAN_INTERVAL == 0
                && this.action != ACTION_RISE) {
            // With no target, the nearest visible player is acquired on scan ticks, but not while
            // the warden is rising.
            final Player player = findNearestVisiblePlayer();
            if (player != null) {
                acquire(level, player);
                target = player;
            }
        }
        return target;
    }

    /**
     * Records when and where the target was heard on every call. The tendril, sound and particle
     * effects are throttled to once per 20 ticks.
     */
    private void hear(final ServerLevel level, final Player target) {
        this.lastHeardTick = this.tickCount;
        this.lastHeardPos = target.position();
        if (this.tickCount - this.lastHearFxTick >= 20) {
            this.lastHearFxTick = this.tickCount;
            // Status 61 shakes the tendrils; the vibration particle travels
            // from the player to the warden.
            level.broadcastEntityEvent(this, (byte) 61);
            // The vibration's travel time is half the distance in ticks, clamped to 8..30. A
            // player 40 blocks away gives 20 ticks, and one 10 blocks away gives 5, raised to 8.
            this.playSound(SoundEvents.WARDEN_TENDRIL_CLICKS, 5.0f, 0.6f);
            final Vec3 from = target.position().add(0.0, 0.4, 0.0);
            final int arrival = Mth.clamp(
                    (int) (from.distanceTo(this.position()) / 2.0), 8, 30);
            level.sendParticles(
                    new VibrationParticleOption(
                            new EntityPositionSource(this, 17.0f), arrival),
                    from.x, from.y, from.z, 1, 0.0, 0.0, 0.0, 0.0);
            AncientWardenFx.hear(level, this, target);
        }
    }

    /** Makes the player the hunt target; the first acquisition roars. */
    private void acquire(final ServerLevel level, final Player player) {
        // Sets both the hunt target and the vanilla attack target, and refreshes sight memory so
        // the new target counts as just seen.
        this.huntTarget = player;
        this.setAttackTarget(player);
        this.lastSeenTick = this.tickCount;
        this.lastSeenPos = player.position();
        this.unseenTicks = 0;
        this.outOfLeashTicks = 0;
        // The first-sight roar happens only while idle. If acquisition happens mid-action,
        // awakened is still set below, so that roar is skipped for good.
        if (!this.awakened && this.action == ACTION_NONE) {
            this.awakened = true;
            startRoar(level, false);
        }
        this.awakened = true;
    }

    /**
     * Clears anger and the brain's attack target along with the hunt target, so vanilla Warden
     * logic does not keep chasing the forgotten player.
     */
    private void forgetTarget() {
        if (this.huntTarget != null) {
            this.clearAnger(this.huntTarget);
        }
        this.huntTarget = null;
        this.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        this.unseenTicks = 0;
        this.outOfLeashTicks = 0;
        // Acquisition is intentionally one-way; a returning player does not
        // re-trigger the unique first roar.
    }

    @Nullable
    private Player findNearestVisiblePlayer() {
        // Starts with the acquisition range as the best distance, so only players within 96 blocks
        // qualify. The strict comparison keeps the first of two players at equal distance.
        Player nearest = null;
        double nearestDistanceSqr = ACQUISITION_RANGE * ACQUISITION_RANGE;
        for (final Player player : this.level().players()) {
            if (!player.isAlive() || player.isSpectator() || player.isCreative()
                    || !withinLeash(player)) {
                continue;
            }
            final double distanceSqr = this.distanceToSqr(player);
            if (distanceSqr < nearestDistanceSqr && canSee(player)) {
                nearest = player;
                nearestDistanceSqr = distanceSqr;
            }
        }
        return nearest;
    }

    /**
     * Players the warden is aware of within range and the leash: those it can see, plus the hunt
     * target if it was heard in the last 40 ticks. Tentacles and sentinel placement target this
     * list.
     */
    private List<Player> engagedPlayers(final double range) {
        final List<Player> result = new ArrayList<>();
        for (final Player player : this.level().players()) {
            if (!player.isAlive() || player.isSpectator() || player.isCreative()
                    || this.distanceToSqr(player) > range * range || !withinLeash(player)) {
                continue;
            }
            final boolean heard = player == this.huntTarget
                    && this.tickCount - this.lastHeardTick <= 40;
            if (heard || canSee(player)) {
                result.add(player);
            }
        }
        return result;
    }

    /* ------------------------------------------------------------------
     * Movement
     * ------------------------------------------------------------------ */

    private void tickIdle(final ServerLevel level) {
        // With no target, the warden walks home once more than 18 blocks away, and digs home
        // instead if more than 40 away with the burrow ready. Within 18 it stands still and clears
        // the stuck counter.
        final Vec3 home = this.homePos;
		if (home != null && horizontalDistance(position(), home) > 18.0) {
			if (horizontalDistance(position(), home) > 40.0 && this.burrowCooldown <= 0) {
				startDig(level, home, null);
				return;
			}
			pursue(home, 1.0, null);
			tickStuck(level, null, horizontalDistance(position(), home));
			return;
        }
        this.getNavigation().stop();
        this.stuckTicks = 0;
    }

    private void huntUnseen(final ServerLevel level, final LivingEntity target) {
        // Head for whichever is more recent: the last sound or the last sighting.
        final boolean heardRecently = this.tickCount - this.lastHeardTick <= 30;
        // A sound is preferred when it is at least as recent as the last sighting, so ties favour
        // the heard position.
        final Vec3 goal = this.lastHeardTick >= this.lastSeenTick ? this.lastHeardPos : this.lastSeenPos;
        this.getLookControl().setLookAt(goal.x, goal.y + 1.0, goal.z);

        // A target that is heard but has long been unseen is chased underground.
        if (heardRecently && this.unseenTicks >= 30 && this.burrowCooldown <= 0) {
            // The dig follows the target, so tickTravel can keep re-aiming underground while the
            // target stays audible or close.
            startDig(level, this.lastHeardPos, target);
            return;
        }

        final double distance = horizontalDistance(position(), goal);
        // Farther than 6 blocks from the goal, the warden keeps moving. Closer, it stops and, if
        // nothing was heard recently and the sniff timer is done, sniffs.
        if (distance > 6.0) {
            pursue(goal, 1.2, null);
            tickStuck(level, target, distance);
        } else {
            this.getNavigation().stop();
            this.getMoveControl().setWantedPosition(this.getX(), this.getY(), this.getZ(), 0.0);
            if (this.sniffTimer <= 0 && !heardRecently) {
                this.sniffTimer = 100;
                this.setPose(Pose.SNIFFING);
                this.playSound(SoundEvents.WARDEN_SNIFF, 6.0f, 0.6f);
            }
        }
        if (this.hasPose(Pose.SNIFFING) && this.sniffTimer < 60) {
            this.setPose(Pose.STANDING);
        }
    }

    /**
     * Steers toward the goal and weaves around walls instead of circling.
     */
    private void pursue(final Vec3 goal, final double speed, @Nullable final LivingEntity target) {
        // While the fallback is active, vanilla path navigation takes over.
        if (this.navigationFallbackTicks > 0 && target != null) {
            // The fallback hands movement to vanilla pathfinding for its duration. It applies only
            // with a living target; homing and unseen-goal moves keep the custom steering.
            this.getNavigation().moveTo(target, 1.0);
            return;
        }
        this.getNavigation().stop();

        // Custom steering: a horizontal unit direction to the goal, a probe for walls, and if
        // blocked, rotation in growing steps toward the preferred side first. The move control
        // then aims either straight at the goal or 8 blocks along the detour.
        final Vec3 delta = new Vec3(goal.x - this.getX(), 0.0, goal.z - this.getZ());
        final double length = delta.length();
        // Within half a block it holds position, which also avoids dividing by a near-zero length.
        if (length < 0.5) {
            this.getMoveControl().setWantedPosition(this.getX(), this.getY(), this.getZ(), 0.0);
            return;
        }
        final Vec3 direction = delta.scale(1.0 / length);
        Vec3 chosen = direction;

        // Probes run only when more than 4 blocks away and on even ticks. On other ticks the move
        // control targets the goal directly.
        if (length > 4.0 && this.tickCount % 2 == 0 && blocked(direction)) {
            chosen = null;
            // Tries 0.45, 0.9, ... up to 2.25 radians (about 26° to 129°) on each side, the
            // preferred side first. The first clear side becomes the new preferred side.
            for (int step = 1; step <= 5 && chosen == null; step++) {
                for (final int side : new int[]{this.avoidSide, -this.avoidSide}) {
                    final Vec3 rotated = direction.yRot(side * step * 0.45f);
                    if (!blocked(rotated)) {
                        chosen = rotated;
                        this.avoidSide = side;
                        break;
                    }
                }
            }
            // If every candidate is blocked, it presses straight on and leaves it to tickStuck to
            // notice the lack of progress.
            if (chosen == null) {
                chosen = direction;
            }
        }

        // Reference equality: this is true only when no detour vector was picked.
        if (chosen == direction) {
            this.getMoveControl().setWantedPosition(goal.x, goal.y, goal.z, speed);
        } else {
            final Vec3 aim = position().add(chosen.scale(8.0));
            this.getMoveControl().setWantedPosition(aim.x, getY(), aim.z, speed);
        }
    }

    /**
     * Probes a slab of the hitbox shifted 2.5 blocks along the direction. It is trimmed 0.3 on
     * each horizontal side and spans from 1.7 above the feet to 0.5 below the top, so steppable
     * ground clutter under 1.7 blocks does not count as a wall.
     */
    private boolean blocked(final Vec3 direction) {
        final AABB box = getBoundingBox();
        final AABB probe = new AABB(
                box.minX + 0.3, box.minY + 1.7, box.minZ + 0.3,
                box.maxX - 0.3, box.maxY - 0.5, box.maxZ - 0.3)
                .move(direction.x * 2.5, 0.0, direction.z * 2.5);
        return !this.level().noCollision(this, probe);
    }

    /**
     * After 50 ticks without progress, digs toward the destination, or falls
     * back to path navigation while digging is on cooldown.
     */
    private void tickStuck(final ServerLevel level, @Nullable final LivingEntity target, final double distance) {
        // Each call with less than 0.05 blocks of horizontal movement while more than 3 blocks
        // from the goal adds one. Progress removes two. At 50 the counter resets and the warden
        // digs if the burrow is ready, otherwise it switches to path navigation for 60 ticks.
        final Vec3 now = position();
        final double moved = horizontalDistance(now, this.lastPursuitPos);
        this.lastPursuitPos = now;
        if (moved < 0.05 && distance > 3.0) {
            this.stuckTicks++;
        } else {
            this.stuckTicks = Math.max(0, this.stuckTicks - 2);
        }
        if (this.stuckTicks >= 50) {
            this.stuckTicks = 0;
            if (this.burrowCooldown <= 0) {
                // Digs to the target if there is one, otherwise home, otherwise the current spot.
                final Vec3 destination = target != null
                        ? target.position()
                        : (this.homePos != null ? this.homePos : now);
                startDig(level, destination, target);
            } else {
                this.navigationFallbackTicks = 60;
            }
        }
    }

    /* ------------------------------------------------------------------
     * Combat
     * ------------------------------------------------------------------ */

    private boolean isInMeleeReach(final LivingEntity target) {
        // Needs a living target in line of sight whose box overlaps the warden's box inflated by
        // the melee reach.
        if (target == null || !target.isAlive() || !this.getSensing().hasLineOfSight(target)) {
            return false;
        }
        final AABB meleeBox = getBoundingBox().inflate(MELEE_REACH_HORIZONTAL, MELEE_REACH_VERTICAL, MELEE_REACH_HORIZONTAL);
        return meleeBox.intersects(target.getBoundingBox());
    }

    /**
     * Stops pathing and keeps 12% of horizontal velocity so the warden nearly halts before
     * striking. Vertical motion is untouched.
     */
    private void brakeForMelee() {
        this.getNavigation().stop();
        this.getMoveControl().setWantedPosition(this.getX(), this.getY(), this.getZ(), 0.0);
        final Vec3 movement = this.getDeltaMovement();
        this.setDeltaMovement(movement.x * 0.12, movement.y, movement.z * 0.12);
    }

    /**
     * Distance from the target's box centre to the nearest point of the warden's box, 0 if the
     * centre is inside. With the warden spanning x 0..7 and a target centred at x 10 (same y and z
     * band), the result is 3.
     */
    private double distanceFromHitbox(final LivingEntity target) {
        final AABB box = getBoundingBox();
        final Vec3 point = target.getBoundingBox().getCenter();
        final double closestX = Math.max(box.minX, Math.min(point.x, box.maxX));
        final double closestY = Math.max(box.minY, Math.min(point.y, box.maxY));
        final double closestZ = Math.max(box.minZ, Math.min(point.z, box.maxZ));
        final double dx = point.x - closestX;
        final double dy = point.y - closestY;
        final double dz = point.z - closestZ;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Periodic direct lunge toward a visible target inside the burst range
     * band, skipped when the way ahead is blocked.
     */
    private void applyChaseBurst(final LivingEntity target, final double combatDistance) {
        // Only between 7 and 26 blocks from the hitbox, on interval ticks, with line of sight and
        // a clear probe toward the target.
        if (combatDistance < CHASE_BURST_MIN_RANGE || combatDistance > CHASE_BURST_MAX_RANGE) {
            return;
        }
        if (this.tickCount % CHASE_BURST_INTERVAL != 0
                || !this.getSensing().hasLineOfSight(target)
                || blocked(new Vec3(target.getX() - this.getX(), 0.0, target.getZ() - this.getZ()).normalize())) {
            return;
        }

        final Vec3 delta = target.position().subtract(position());
        final Vec3 horizontal = new Vec3(delta.x, 0.0, delta.z);
        if (horizontal.lengthSqr() <= 1.0e-6) {
            return;
        }

        // The new horizontal velocity is 35% of the current one (dropped if it points away from
        // the target) plus 0.85 toward the target. Moving 0.4 toward the target becomes 0.14 +
        // 0.85 = 0.99.
        final Vec3 boost = horizontal.normalize().scale(CHASE_BURST_STRENGTH);
        final Vec3 current = this.getDeltaMovement();
        Vec3 currentHorizontal = new Vec3(current.x, 0.0, current.z);
        if (currentHorizontal.dot(horizontal) < 0.0) {
            currentHorizontal = Vec3.ZERO;
        }
        final Vec3 pushed = currentHorizontal.scale(0.35).add(boost);
        this.setDeltaMovement(pushed.x, current.y, pushed.z);
        this.hasImpulse = true;
    }

    /**
     * Turns body, head and yaw toward the point by at most maxTurn degrees per call. At 6 degrees
     * a full about-face takes 30 ticks. Points within 0.01 blocks horizontally are ignored.
     */
    private void faceTowards(final Vec3 point, final float maxTurn) {
        final double dx = point.x - this.getX();
        final double dz = point.z - this.getZ();
        if (dx * dx + dz * dz < 1.0e-4) {
            return;
        }
        final float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0f;
        final float next = Mth.approachDegrees(this.getYRot(), yaw, maxTurn);
        this.setYRot(next);
        this.yBodyRot = next;
        this.yHeadRot = next;
    }

    /**
     * Looks for another living warden of this class within 64 blocks of the bounding box that is
     * mid grand action.
     */
    private boolean anotherGiantBusy(final ServerLevel level) {
        for (final AncientGiantWardenEntity other : level.getEntitiesOfClass(
                AncientGiantWardenEntity.class, getBoundingBox().inflate(64.0),
                w -> w != this && w.isAlive())) {
            if (other.isPerformingGrandAction()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the specials whose cooldown and range fit, each with a weight. Sonic can be picked
     * even when a nearby warden is busy, and the rest cannot. Phase 3 adds harvest and tide.
     */
    private boolean trySpecial(
            final ServerLevel level,
            final LivingEntity target,
            final double distance) {
        if (this.specialGap > 0) {
            return false;
        }
        final boolean busy = anotherGiantBusy(level);
        final List<Integer> options = new ArrayList<>();
        final List<Integer> weights = new ArrayList<>();

        if (this.forcedPursuitTicks <= 0 && this.sonicCooldown <= 0
                && distance >= 24.0 && distance <= 60.0) {
            options.add(ACTION_SONIC);
            weights.add(4);
        }
        if (!busy) {
            if (this.graspCooldown <= 0 && distance >= GRASP_MIN_RANGE && distance <= GRASP_MAX_RANGE) {
                options.add(ACTION_GRASP);
                weights.add(3);
            }
            if (this.tentacleCooldown <= 0 && distance >= 6.0 && distance <= TENTACLE_RANGE) {
                options.add(ACTION_TENTACLES);
                weights.add(3);
            }
            if (this.burrowCooldown <= 0 && distance > 30.0) {
                options.add(ACTION_DIG);
                weights.add(2);
            }
            if (this.sentinelCooldown <= 0 && this.sentinels.size() < SENTINEL_MAX - 3) {
                options.add(ACTION_SENTINELS);
                weights.add(2);
            }
            if (this.phase >= 3 && this.harvestCooldown <= 0 && distance <= 36.0) {
                options.add(ACTION_HARVEST);
                weights.add(3);
            }
            if (this.phase >= 3 && this.tideCooldown <= 0 && distance <= 34.0) {
                options.add(ACTION_TIDE);
                weights.add(3);
            }
        }
        if (options.isEmpty()) {
            return false;
        }

        // Weighted pick. With sonic 4, grasp 3 and tentacles 3 the total is 10: rolls 0-3 give
        // sonic, 4-6 grasp and 7-9 tentacles.
        int total = 0;
        for (final int weight : weights) {
            total += weight;
        }
        int roll = this.getRandom().nextInt(total);
        int chosen = options.get(0);
        for (int i = 0; i < options.size(); i++) {
            roll -= weights.get(i);
            if (roll < 0) {
                chosen = options.get(i);
                break;
            }
        }

        switch (chosen) {
            case ACTION_SONIC -> startSonic(level, target);
            case ACTION_GRASP -> startGrasp(level, target);
            case ACTION_TENTACLES -> startTentacles(level);
            case ACTION_DIG -> startDig(level, target.position(), target);
            case ACTION_SENTINELS -> startSentinels(level);
            case ACTION_HARVEST -> startHarvest(level);
            case ACTION_TIDE -> startTide(level);
            default -> {
                return false;
            }
        }
        return true;
    }

    /* ------------------------------------------------------------------
     * Action framework
     * ------------------------------------------------------------------ */

    private void startAction(final int newAction) {
        // Starting any move resets its age and hit set and bumps the serial, then publishes the
        // new action word. Navigation is stopped so the move begins from rest.
        this.action = newAction;
        this.actionAge = 0;
        this.struck.clear();
        this.actionSerial = (this.actionSerial + 1) & 0x7FF_FFFF;
        // Four low bits carry the action id; upper bits guarantee delivery of
        // every transition even when a new move begins over another.
        this.entityData.set(DATA_ACTION, (this.actionSerial << 4) | newAction);
        this.getNavigation().stop();
        this.stuckTicks = 0;
        if (this.hasPose(Pose.SNIFFING)) {
            this.setPose(Pose.STANDING);
        }
    }

    /**
     * Clears the current move. It drops any held victim without the slow-fall drop, and sets the
     * special gap after moves other than roar, rise and stagger. Dig→travel→emerge chains through
     * startAction, so the gap is set once when emerge ends.
     */
    private void endAction() {
        if (this.action == ACTION_ROAR && this.hasPose(Pose.ROARING)) {
            this.setPose(Pose.STANDING);
        }
        if (this.graspVictim != null) {
            releaseVictim(false);
        }
        final boolean special = this.action != ACTION_ROAR && this.action != ACTION_RISE
                && this.action != ACTION_STAGGER;
        this.action = ACTION_NONE;
        this.actionAge = 0;
        this.actionTarget = null;
        this.burrowFollow = null;
        this.struck.clear();
        if (special) {
            this.specialGap = byPhase(50, 40, 30);
        }
        // Publishes action id 0 with the same serial. The value still differs from the previous
        // word because the id bits change, so the client sees the end.
        this.entityData.set(DATA_ACTION, this.actionSerial << 4);
    }

    private void tickAction(final ServerLevel level, @Nullable final LivingEntity target) {
        this.actionAge++;
        // A move that overruns its nominal length by 60 ticks is ended, surfacing the warden if
        // needed. Travel is exempt because it caps itself through travelTicks. A slam of 36 ticks
        // would be cut off at age 97.
        if (this.action != ACTION_TRAVEL && this.actionAge > actionDuration(this.action, this.phase) + 60) {
            if (isUnderground()) {
                setUnderground(false); // action timed out; surface where it stands
            }
            endAction();
            return;
        }
        // Sonic and travel steer themselves; every other action stands still.
        if (this.action != ACTION_SONIC && this.action != ACTION_TRAVEL) {
            this.getNavigation().stop();
            this.getMoveControl().setWantedPosition(this.getX(), this.getY(), this.getZ(), 0.0);
            // Damp drift while acting above ground.
            if (!isUnderground()) {
                final Vec3 movement = this.getDeltaMovement();
                this.setDeltaMovement(movement.x * 0.4, movement.y, movement.z * 0.4);
            }
        }
        switch (this.action) {
            case ACTION_ROAR -> tickRoar(level, target);
            case ACTION_SLAM -> tickSlam(level, target);
            case ACTION_TENTACLES -> tickTentacles(level, target);
            case ACTION_GRASP -> tickGrasp(level);
            case ACTION_DIG -> tickDig(level);
            case ACTION_TRAVEL -> tickTravel(level);
            case ACTION_EMERGE -> tickEmerge(level);
            case ACTION_SONIC -> tickSonic(level, target);
            case ACTION_SENTINELS -> tickSentinelCast(level);
            case ACTION_HARVEST -> tickHarvest(level, target);
            case ACTION_STAGGER -> {
                if (this.actionAge >= STAGGER_TICKS) {
                    endAction();
                }
            }
            case ACTION_TIDE -> tickTide(level);
            case ACTION_RISE -> tickRise(level);
            default -> endAction();
        }
    }

    /* ------------------------------------------------------------------
     * Roar
     * ------------------------------------------------------------------ */

    private void startRoar(final ServerLevel level, final boolean phaseChange) {
        // Sets the roaring pose for the whole roar. endAction clears it, and the phase effect
        // plays at once for a phase roar.
        startAction(ACTION_ROAR);
        this.roarPhaseChange = phaseChange;
        this.setPose(Pose.ROARING);
        if (phaseChange) {
            AncientWardenFx.phase(level, this, this.phase);
        }
    }

    /**
     * Tracks the target slowly at 6 degrees per tick and applies the roar's effects once at
     * ROAR_EFFECT_TICK.
     */
    private void tickRoar(final ServerLevel level, @Nullable final LivingEntity target) {
        if (target != null) {
            faceTowards(target.position(), 6.0f);
        }
        // At the effect tick, every harmable player within 64 blocks gets 160 ticks of darkness.
        // Those within 26 also get Slowness II for 60 ticks and are thrown outward from the
        // warden.
        if (this.actionAge == ROAR_EFFECT_TICK) {
            final Vec3 mouth = mouthPoint();
            level.playSound(null, this.getX(), mouth.y, this.getZ(),
                    SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 9.0f, 0.55f);
            level.playSound(null, this.getX(), mouth.y, this.getZ(),
                    SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE, 6.0f, 0.5f);
            AncientWardenFx.roar(level, this, mouth, this.roarPhaseChange ? this.phase : 0);
            for (final Player player : level.players()) {
                if (!canHarm(player)) {
                    continue;
                }
                final double distance = player.distanceTo(this);
                if (distance <= HEARING_RANGE) {
                    player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 160, 0, false, false), this);
                }
                if (distance <= 26.0) {
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1, false, false), this);
                    AncientGiantMotion.launch(player, position(), 1.6, 0.45);
                }
            }
        }
        if (this.actionAge >= ROAR_TICKS) {
            endAction();
        }
    }

    /**
     * Pre-decrement: the pulse fires when the timer reaches 0, then it is reset to 180. Harmable
     * players within 40 blocks get 100 ticks of darkness.
     */
    private void tickDarkPulse(final ServerLevel level) {
        if (--this.darkPulseTimer > 0) {
            return;
        }
        this.darkPulseTimer = 180;
        AncientWardenFx.darkPulse(level, this, position(), 40.0);
        this.playSound(SoundEvents.WARDEN_HEARTBEAT, 8.0f, 0.5f);
        for (final Player player : level.players()) {
            if (canHarm(player) && player.distanceTo(this) <= 40.0) {
                player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 100, 0, false, false), this);
            }
        }
    }

    /* ------------------------------------------------------------------
     * Single-target ancient melee
     * ------------------------------------------------------------------ */

    private void performAncientMelee(final ServerLevel level, final LivingEntity target) {
        // Entity event 4 plays the attack animation.
        level.broadcastEntityEvent(this, (byte) 4);

        // hurt returns false when the hit is rejected, for example by invulnerability, so sound
        // and effects play only when it landed. The effect direction falls back to the warden's
        // facing if the target stands on its exact horizontal position.
        final boolean landed = target.hurt(
                ModDamageTypes.ancientGiantWardenMelee(this), MELEE_DAMAGE);
        if (landed) {
            level.playSound(null, target.blockPosition(),
                    SoundEvents.WARDEN_ATTACK_IMPACT, SoundSource.HOSTILE, 5.0f, 0.75f);
            Vec3 direction = target.position().subtract(position());
            direction = new Vec3(direction.x, 0.0, direction.z);
            AncientWardenFx.melee(
                    level, target.getBoundingBox().getCenter(),
                    direction.lengthSqr() < 1.0e-6 ? forward(getYRot()) : direction.normalize());
        }
    }

    /* ------------------------------------------------------------------
     * Ground slam
     * ------------------------------------------------------------------ */

    private void startSlam(final ServerLevel level, final LivingEntity target) {
        // Sets the slam cooldown at start (140/120/100 by phase), so the cooldown runs during the
        // slam itself.
        startAction(ACTION_SLAM);
        this.actionTarget = target;
        this.slamCooldown = byPhase(140, 120, 100);
        level.playSound(null, this.blockPosition(), SoundEvents.WARDEN_ANGRY, SoundSource.HOSTILE, 6.0f, 0.6f);
    }

    /**
     * Uses the remembered slam target while it lives, otherwise the current target. It turns at 12
     * degrees per tick only for the first 14 ticks, so the strike direction is locked before
     * impact at tick 19.
     */
    private void tickSlam(final ServerLevel level, @Nullable final LivingEntity target) {
        final LivingEntity aim = this.actionTarget != null && this.actionTarget.isAlive()
                ? this.actionTarget : target;
        if (aim != null && this.actionAge < 15) {
            faceTowards(aim.position(), 12.0f);
        }
        if (this.actionAge == SLAM_IMPACT_TICK) {
            // The impact point is 5.5 blocks ahead along the locked yaw, at the warden's foot
            // height.
            final Vec3 center = position().add(forward(this.getYRot()).scale(SLAM_REACH));
            final Vec3 ground = new Vec3(center.x, this.getY(), center.z);
            level.playSound(null, ground.x, ground.y, ground.z,
                    SoundEvents.WARDEN_ATTACK_IMPACT, SoundSource.HOSTILE, 8.0f, 0.45f);
            level.playSound(null, ground.x, ground.y, ground.z,
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 5.0f, 0.55f);
            // Victims within 9 blocks of the impact, from 2 below to 7 above it, take falloff
            // damage and are launched, and their UUIDs go into struck.
            for (final LivingEntity victim : victimsAround(ground, SLAM_RADIUS, 2.0, 7.0)) {
                final double distance = horizontalDistance(victim.position(), ground);
                // Damage falls off from the centre to the edge.
                final float falloff = (float) Mth.clamp(distance / SLAM_RADIUS, 0.0, 1.0);
                victim.hurt(ModDamageTypes.ancientGiantWardenMelee(this),
                        Mth.lerp(falloff, SLAM_DAMAGE_CENTER, SLAM_DAMAGE_EDGE));
                AncientGiantMotion.launch(victim, ground, 1.0, 2.6);
                this.struck.add(victim.getUUID());
            }
            // The shockwave skips victims already hit by the slam.
            final Wave wave = new Wave(ground, SLAM_RADIUS, SLAM_WAVE_SPEED, SLAM_WAVE_MAX);
            // The wave starts at the slam radius with the slam victims pre-marked, so the
            // shockwave only reaches people outside the first blast.
            wave.hit.addAll(this.struck);
            this.waves.add(wave);
            AncientWardenFx.slam(level, this, ground, (float) SLAM_WAVE_MAX, (float) SLAM_WAVE_SPEED);
            sculkBurst(level, ground, 60, 3.0);
        }
        if (this.actionAge >= SLAM_TOTAL_TICKS) {
            endAction();
        }
    }

    /**
     * Grows each wave by its speed before testing. The hit band is ±1.3 around the radius, wider
     * than the 1.4 per tick growth, so a grounded victim in the wave's path is not skipped between
     * ticks. Each victim is hit at most once per wave.
     */
    private void tickWaves(final ServerLevel level) {
        final Iterator<Wave> iterator = this.waves.iterator();
        while (iterator.hasNext()) {
            final Wave wave = iterator.next();
            wave.radius += wave.speed;
            for (final LivingEntity victim : victimsAround(wave.center, wave.radius + 1.5, 2.0, 3.0)) {
                if (wave.hit.contains(victim.getUUID())) {
                    continue;
                }
                final double distance = horizontalDistance(victim.position(), wave.center);
                // Counts a victim as grounded if it is on the ground or less than 0.7 above the
                // wave's origin, so jumping over the ring avoids it.
                final boolean grounded = victim.onGround() || (victim.getY() - wave.center.y) < 0.7;
                if (Math.abs(distance - wave.radius) <= 1.3 && grounded) {
                    wave.hit.add(victim.getUUID());
                    victim.hurt(ModDamageTypes.ancientGiantWarden(
                            this, ModDamageTypes.ANCIENT_GIANT_WARDEN_TENTACLE), SLAM_WAVE_DAMAGE);
                    AncientGiantMotion.launch(victim, wave.center, 0.6, 1.25);
                }
            }
            if (wave.radius >= wave.max) {
                iterator.remove();
            }
        }
    }

    /* ------------------------------------------------------------------
     * Tentacle eruption chain
     * ------------------------------------------------------------------ */

    private void startTentacles(final ServerLevel level) {
        // Sets the tentacle cooldown (220/170/130) at start. The eruptions are queued here and
        // resolved by tickEruptions.
        startAction(ACTION_TENTACLES);
        this.tentacleCooldown = byPhase(220, 170, 130);
        level.playSound(null, this.blockPosition(),
                SoundEvents.WARDEN_DIG, SoundSource.HOSTILE, 7.0f, 0.55f);
        level.playSound(null, this.blockPosition(),
                SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.HOSTILE, 6.0f, 0.5f);
        // Up to four engaged players are marked; each mark follows its player
        // until it locks.
        final List<Player> prey = engagedPlayers(TENTACLE_RANGE);
        if (prey.isEmpty() && this.huntTarget != null) {
            prey.add(this.huntTarget);
        }
        int count = 0;
        for (final Player player : prey) {
            // Post-increment check: the first four players get marks and the fifth stops the loop.
            if (count++ >= 4) {
                break;
            }
            // Lock and erupt ticks are absolute tickCount values, 20 and 30 ticks from now. Damage
            // rises 35,000/40,000/45,000 by phase, with launch strength 2.4 and a 14-block column.
            final Eruption eruption = new Eruption(
                    newFxId(), groundAt(player.position()), player,
                    this.tickCount + TENTACLE_LOCK_TICK, this.tickCount + TENTACLE_ERUPT_TICK,
                    TENTACLE_RADIUS, byPhase(35_000.0f, 40_000.0f, 45_000.0f), 2.4, 14.0, AncientWardenFx.STYLE_TENTACLE);
            // Phase 2 adds a fissure toward the mark; phase 3 adds a crown of eruptions.
            eruption.fissure = this.phase >= 2;
            // The flags are read when the mark locks (fissure) and when it erupts (crown).
            eruption.crown = this.phase >= 3;
            this.eruptions.add(eruption);
            AncientWardenFx.mark(level, this, eruption.id, eruption.pos,
                    TENTACLE_LOCK_TICK, TENTACLE_ERUPT_TICK, TENTACLE_RADIUS, AncientWardenFx.STYLE_TENTACLE, player);
        }
    }

    /**
     * Only facing and sounds. The damage comes from the queued eruptions, which resolve at tick 30
     * independently of this move.
     */
    private void tickTentacles(final ServerLevel level, @Nullable final LivingEntity target) {
        if (target != null && this.actionAge < 10) {
            faceTowards(target.position(), 10.0f);
        }
        if (this.actionAge % 8 == 0 && this.actionAge < 36) {
            level.playSound(null, this.blockPosition(),
                    SoundEvents.SCULK_BLOCK_CHARGE, SoundSource.HOSTILE, 4.0f, 0.5f);
        }
        if (this.actionAge >= tentacleTotalTicks(this.phase)) {
            endAction();
        }
    }

    /**
     * An unlocked mark follows its player until the lock tick. It locks early if the player dies,
     * changes level or gets 40 blocks away. A fissure is spawned when it locks. On its erupt tick
     * it damages everyone within its radius up to 60% of its height, spawns a crown if flagged,
     * and is removed.
     */
    private void tickEruptions(final ServerLevel level) {
        if (this.eruptions.isEmpty()) {
            return;
        }
        final List<Eruption> spawned = new ArrayList<>();
        final Iterator<Eruption> iterator = this.eruptions.iterator();
        while (iterator.hasNext()) {
            final Eruption eruption = iterator.next();
            if (!eruption.locked) {
                final LivingEntity follow = eruption.follow;
                final boolean following = follow != null && follow.isAlive()
                        && follow.level() == level && follow.distanceToSqr(eruption.pos) < 40.0 * 40.0;
                if (following && this.tickCount < eruption.lockTick) {
                    eruption.pos = groundAt(follow.position());
                }
                if (this.tickCount >= eruption.lockTick || !following) {
                    eruption.locked = true;
                    AncientWardenFx.markLock(level, eruption.id, eruption.pos);
                    if (eruption.fissure) {
                        spawned.addAll(fissureTo(level, eruption));
                    }
                }
            }
            if (this.tickCount >= eruption.eruptTick) {
                boolean hit = false;
                for (final LivingEntity victim : victimsAround(
                        eruption.pos, eruption.radius, 1.5, eruption.height * 0.6)) {
                    victim.hurt(ModDamageTypes.ancientGiantWarden(
                            this, ModDamageTypes.ANCIENT_GIANT_WARDEN_TENTACLE), eruption.damage);
                    AncientGiantMotion.launch(victim, eruption.pos, 0.35, eruption.launch);
                    hit = true;
                }
                AncientWardenFx.erupt(level, eruption.id, eruption.pos,
                        eruption.height, eruption.radius, hit, eruption.style);
                level.playSound(null, eruption.pos.x, eruption.pos.y, eruption.pos.z,
                        SoundEvents.EVOKER_FANGS_ATTACK, SoundSource.HOSTILE,
                        eruption.style == AncientWardenFx.STYLE_FISSURE ? 2.0f : 4.0f, 0.45f);
                if (eruption.style != AncientWardenFx.STYLE_FISSURE) {
                    level.playSound(null, eruption.pos.x, eruption.pos.y, eruption.pos.z,
                            SoundEvents.WARDEN_ATTACK_IMPACT, SoundSource.HOSTILE, 3.0f, 0.55f);
                }
                if (eruption.crown) {
                    spawned.addAll(crownAround(level, eruption.pos));
                }
                iterator.remove();
            }
        }
        // New eruptions are added after the loop so the iterator is not invalidated mid-walk.
        this.eruptions.addAll(spawned);
    }

    /**
     * Lays points from 5 blocks in front of the warden toward the locked mark, every 4.5 blocks
     * from 3 to length - 3, erupting one after another. Marks closer than 8 blocks get no fissure.
     */
    private List<Eruption> fissureTo(final ServerLevel level, final Eruption main) {
        final List<Eruption> result = new ArrayList<>();
        final Vec3 start = position().add(forward(getYRot()).scale(5.0));
        final Vec3 delta = new Vec3(main.pos.x - start.x, 0.0, main.pos.z - start.z);
        final double length = delta.length();
        if (length < 8.0) {
            return result;
        }
        final Vec3 direction = delta.scale(1.0 / length);
        int index = 0;
        for (double d = 3.0; d < length - 3.0; d += 4.5) {
            final Vec3 point = groundAt(new Vec3(start.x + direction.x * d, main.pos.y + 1.0, start.z + direction.z * d));
            // Points erupt at now+3, +5, +7 and so on, capped 2 ticks before the main eruption.
            // For a 20-block line locked on time, d = 3, 7.5, 12 and 16.5 erupt at +3, +5, +7 and
            // +8, the last capped from +9.
            final int erupt = Math.min(main.eruptTick - 2, this.tickCount + 3 + index * 2);
            final Eruption e = new Eruption(newFxId(), point, null, this.tickCount, erupt,
                    FISSURE_RADIUS, FISSURE_DAMAGE, 1.8, 7.0, AncientWardenFx.STYLE_FISSURE);
            e.locked = true;
            result.add(e);
            AncientWardenFx.mark(level, this, e.id, point, 0, erupt - this.tickCount,
                    FISSURE_RADIUS, AncientWardenFx.STYLE_FISSURE, null);
            index++;
        }
        return result;
    }

    /**
     * Five points 72 degrees apart on a 4.5-block circle with a random starting angle. Each erupts
     * 8 ticks later for 30,000. They have no crown flag, so crowns do not chain.
     */
    private List<Eruption> crownAround(final ServerLevel level, final Vec3 center) {
        final List<Eruption> result = new ArrayList<>();
        final double offset = this.getRandom().nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < 5; i++) {
            final double angle = offset + Math.PI * 2.0 * i / 5.0;
            final Vec3 point = groundAt(new Vec3(
                    center.x + Math.cos(angle) * 4.5, center.y + 1.0, center.z + Math.sin(angle) * 4.5));
            final Eruption e = new Eruption(newFxId(), point, null, this.tickCount, this.tickCount + 8,
                    2.2, CROWN_DAMAGE, 2.0, 10.0, AncientWardenFx.STYLE_TENTACLE);
            e.locked = true;
            result.add(e);
            AncientWardenFx.mark(level, this, e.id, point, 0, 8, 2.2, AncientWardenFx.STYLE_TENTACLE, null);
        }
        return result;
    }

    /* ------------------------------------------------------------------
     * Grasp and devour
     * ------------------------------------------------------------------ */

    private void startGrasp(final ServerLevel level, final LivingEntity target) {
        // Resets all grasp state, takes the ground under the target as the catch point and sends a
        // mark that follows the target until the lock.
        startAction(ACTION_GRASP);
        this.actionTarget = target;
        this.graspCooldown = byPhase(320, 260, 200);
        this.graspDamage = 0.0f;
        this.graspVictim = null;
        this.graspMissed = false;
        this.graspPoint = groundAt(target.position());
        this.graspMarkId = newFxId();
        AncientWardenFx.mark(level, this, this.graspMarkId, this.graspPoint,
                GRASP_LOCK_TICK, GRASP_SEIZE_TICK, GRASP_CATCH_RADIUS, AncientWardenFx.STYLE_GRASP, target);
        level.playSound(null, this.blockPosition(),
                SoundEvents.WARDEN_LISTENING_ANGRY, SoundSource.HOSTILE, 6.0f, 0.6f);
        level.playSound(null, target.blockPosition(),
                SoundEvents.SCULK_CLICKING, SoundSource.HOSTILE, 3.0f, 0.5f);
    }

    /**
     * Follows the target until the lock, then decides the catch at the seize tick, then runs the
     * hold stages for a caught victim. A miss waits until GRASP_MISS_END_TICK and ends.
     */
    private void tickGrasp(final ServerLevel level) {
        final LivingEntity target = this.actionTarget;
        if (this.actionAge < GRASP_LOCK_TICK && target != null && target.isAlive()) {
            this.graspPoint = groundAt(target.position());
            faceTowards(target.position(), 12.0f);
        }

        if (this.actionAge == GRASP_LOCK_TICK) {
            AncientWardenFx.markLock(level, this.graspMarkId, this.graspPoint);
        }

        if (this.actionAge == GRASP_SEIZE_TICK) {
            // Caught means alive, harmable, within the catch radius plus half its width, from 1.5
            // below to 5 above the catch point, and no taller than 6 blocks.
            final boolean caught = target != null && target.isAlive() && canHarm(target)
                    && horizontalDistance(target.position(), this.graspPoint)
                            <= GRASP_CATCH_RADIUS + target.getBbWidth() * 0.5
                    && (target.getY() - this.graspPoint.y) >= -1.5
                    && (target.getY() - this.graspPoint.y) <= 5.0
                    // Very tall creatures cannot be grasped.
                    && target.getBbHeight() <= 6.0;
            if (caught) {
                this.graspVictim = target;
                target.stopRiding();
                target.hurt(ModDamageTypes.ancientGiantWarden(
                        this, ModDamageTypes.ANCIENT_GIANT_WARDEN_TENTACLE), GRASP_SEIZE_DAMAGE);
                AncientWardenFx.graspSeize(level, this, this.graspPoint, target);
                level.playSound(null, this.graspPoint.x, this.graspPoint.y, this.graspPoint.z,
                        SoundEvents.EVOKER_FANGS_ATTACK, SoundSource.HOSTILE, 4.0f, 0.4f);
                level.playSound(null, this.graspPoint.x, this.graspPoint.y, this.graspPoint.z,
                        SoundEvents.SCULK_BLOCK_BREAK, SoundSource.HOSTILE, 4.0f, 0.5f);
            } else {
                this.graspMissed = true;
                AncientWardenFx.erupt(level, this.graspMarkId, this.graspPoint, 12.0, 2.8, false, AncientWardenFx.STYLE_GRASP);
                level.playSound(null, this.graspPoint.x, this.graspPoint.y, this.graspPoint.z,
                        SoundEvents.EVOKER_FANGS_ATTACK, SoundSource.HOSTILE, 4.0f, 0.5f);
            }
        }

        if (this.graspMissed) {
            if (this.actionAge >= GRASP_MISS_END_TICK) {
                endAction();
            }
            return;
        }

        final LivingEntity victim = this.graspVictim;
        if (this.actionAge > GRASP_SEIZE_TICK && victim != null) {
            // The grasp ends if the victim dies, leaves, or gets too far away.
            final boolean lost = !victim.isAlive() || victim.isRemoved()
                    || victim.level() != level || !canHarm(victim)
                    || victim.distanceTo(this) > 80.0;
            // A lost victim ends the grasp without stagger or slow fall.
            if (lost) {
                releaseVictim(false);
                AncientWardenFx.graspEnd(level, this, victim.position(), false);
                endAction();
                return;
            }
            // Enough damage dealt to the warden during the grasp breaks it.
            if (this.graspDamage >= GRASP_BREAK_DAMAGE) {
                // The position is captured before release so the end effect appears where the
                // victim was held.
                final Vec3 at = victim.position();
                releaseVictim(true);
                AncientWardenFx.graspEnd(level, this, at, true);
                level.playSound(null, at.x, at.y, at.z,
                        SoundEvents.SCULK_BLOCK_BREAK, SoundSource.HOSTILE, 5.0f, 0.4f);
                startStagger(level);
                return;
            }
            final Vec3 forward = forward(getYRot());
            final Vec3 front = new Vec3(
                    this.getX() + forward.x * 6.0,
                    this.getY(),
                    this.getZ() + forward.z * 6.0);
            final Vec3 hold;
            // Lift stage: over 10 ticks the hold point rises from 2 to 8 above the catch point, so
            // age 23 gives t = 0.5 and 5 blocks up. The drag stage moves from the catch point to 6
            // blocks in front over 20 ticks. After that the victim is held at the chest.
            if (this.actionAge <= GRASP_LIFT_END_TICK) {
                final float t = (this.actionAge - GRASP_SEIZE_TICK)
                        / (float) (GRASP_LIFT_END_TICK - GRASP_SEIZE_TICK);
                hold = this.graspPoint.add(0.0, 2.0 + 6.0 * t, 0.0);
            } else if (this.actionAge <= GRASP_DRAG_END_TICK) {
                final float t = (this.actionAge - GRASP_LIFT_END_TICK)
                        / (float) (GRASP_DRAG_END_TICK - GRASP_LIFT_END_TICK);
                final Vec3 anchor = AncientWardenPose.dragAnchor(this.graspPoint, front, t);
                hold = anchor.add(0.0, Mth.lerp(AncientWardenPose.smooth(t), 8.0, 8.28125), 0.0);
            } else {
                hold = chestHoldPoint();
            }
            // Pull the victim toward the hold point until it is spat out.
            if (this.actionAge < GRASP_SPIT_TICK) {
                // Speed toward the hold point is 0.55 × distance, capped at 2.4 blocks per tick. A
                // victim 2 blocks off moves 1.1, one 10 blocks off moves 2.4.
                final Vec3 toHold = hold.subtract(victim.position());
                final double distance = toHold.length();
                final Vec3 velocity = distance < 0.05
                        ? Vec3.ZERO
                        : toHold.scale(Math.min(2.4, distance * 0.55) / distance);
                holdInAir(victim, velocity);
                if (this.actionAge % 6 == 0) {
                    level.sendParticles(ParticleTypes.SCULK_SOUL,
                            victim.getX(), victim.getY() + victim.getBbHeight() * 0.5, victim.getZ(),
                            3, 0.3, 0.4, 0.3, 0.02);
                }
            }
            // Devour: damage by phase, darkness, nausea and Slowness III on the victim, and a heal
            // of 2% of max health, 100,000 at the default maximum.
            if (this.actionAge == GRASP_DEVOUR_TICK) {
                victim.hurt(ModDamageTypes.ancientGiantWarden(
                        this, ModDamageTypes.ANCIENT_GIANT_WARDEN_DEVOUR), byPhase(60_000.0f, 70_000.0f, 90_000.0f));
                victim.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 140, 0, false, false), this);
                victim.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 120, 0, false, false), this);
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2, false, false), this);
                this.heal((float) (this.getMaxHealth() * 0.02));
                final Vec3 chest = chestPoint();
                AncientWardenFx.devour(level, this, chest, victim);
                level.playSound(null, chest.x, chest.y, chest.z,
                        SoundEvents.WARDEN_ATTACK_IMPACT, SoundSource.HOSTILE, 8.0f, 0.4f);
                level.playSound(null, chest.x, chest.y, chest.z,
                        SoundEvents.HOGLIN_ATTACK, SoundSource.HOSTILE, 6.0f, 0.4f);
                level.playSound(null, chest.x, chest.y, chest.z,
                        SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 8.0f, 0.6f);
            }
            if (this.actionAge == GRASP_SPIT_TICK) {
                // Spit the victim out forwards.
                releaseVictim(false);
                // Released first so the hold no longer overrides velocity, then thrown 2.6 forward
                // and 0.9 up.
                victim.setDeltaMovement(forward.x * 2.6, 0.9, forward.z * 2.6);
                victim.hasImpulse = true;
                victim.hurtMarked = true;
                AncientWardenFx.graspEnd(level, this, victim.position(), false);
            }
            // With a victim the move ends at GRASP_TOTAL_TICKS. The else branch ends a move that
            // never held a victim, such as one where the victim was already released.
            if (this.actionAge >= GRASP_TOTAL_TICKS) {
                endAction();
            }
        } else if (this.actionAge >= GRASP_TOTAL_TICKS) {
            endAction();
        }
    }

    /**
     * Moves the victim at the given velocity and keeps it airborne without
     * fall damage.
     */
    private static void holdInAir(final LivingEntity victim, final Vec3 velocity) {
        // Overrides velocity outright, resets fall distance so the drop is not lethal, and marks
        // the entity so the motion reaches a player's client.
        victim.setDeltaMovement(velocity);
        victim.fallDistance = 0.0f;
        victim.setOnGround(false);
        victim.hasImpulse = true;
        victim.hurtMarked = true;
    }

    /**
     * The field is cleared before touching the victim, so a second call does nothing. A dropped
     * release keeps 20% of horizontal speed, zeroes vertical speed and grants 60 ticks of slow
     * falling.
     */
    private void releaseVictim(final boolean dropped) {
        final LivingEntity victim = this.graspVictim;
        this.graspVictim = null;
        if (victim != null && victim.isAlive()) {
            victim.fallDistance = 0.0f;
            if (dropped) {
                victim.setDeltaMovement(victim.getDeltaMovement().multiply(0.2, 0.0, 0.2));
                victim.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, false, false), this);
            }
            victim.hurtMarked = true;
        }
    }

    /* ------------------------------------------------------------------
     * Burrow: travel → emerge
     * ------------------------------------------------------------------ */

    private void startDig(final ServerLevel level, final Vec3 destination, @Nullable final LivingEntity follow) {
        // Records the start position and Y for travel and for emerge fallback, and sets the burrow
        // cooldown (260/200/160). The follow target, if any, lets travel re-aim.
        startAction(ACTION_DIG);
        this.burrowCooldown = byPhase(260, 200, 160);
        this.burrowY = getY();
        this.burrowOrigin = position();
        this.burrowDest = destination;
        this.burrowFollow = follow;
        this.travelTicks = 0;
        this.setDeltaMovement(Vec3.ZERO);
        AncientWardenFx.dig(level, this, position());
        level.playSound(null, this.blockPosition(),
                SoundEvents.WARDEN_DIG, SoundSource.HOSTILE, 8.0f, 0.55f);
        if (this.hasPose(Pose.SNIFFING)) {
            this.setPose(Pose.STANDING);
        }
    }

    /**
     * Goes underground at tick 6, throws particles of the block underneath every 4 ticks, and at
     * tick 20 switches to travel through startAction rather than endAction, so no special gap is
     * applied yet.
     */
    private void tickDig(final ServerLevel level) {
        if (this.actionAge == DIG_UNDERGROUND_TICK) {
            setUnderground(true);
        }
        if (this.actionAge % 4 == 0) {
            final BlockState below = level.getBlockState(
                    BlockPos.containing(this.getX(), this.getY() - 0.5, this.getZ()));
            if (!below.isAir()) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, below),
                        this.getX(), this.getY() + 0.2, this.getZ(), 40, 2.5, 0.4, 2.5, 0.3);
            }
        }
        if (this.actionAge >= DIG_TICKS) {
            startAction(ACTION_TRAVEL);
            this.travelTicks = 0;
        }
    }

    /**
     * Moves at most 0.9/1.05/1.2 blocks per tick horizontally at burrowY by direct setPos. The
     * destination is refreshed from the followed entity while it is audible, within 14 blocks, or
     * noisy within 64.
     */
    private void tickTravel(final ServerLevel level) {
        this.travelTicks++;

        // Re-aim at the followed target while it is heard, close, or noisy.
        final LivingEntity follow = this.burrowFollow;
        if (follow != null && follow.isAlive() && follow.level() == level) {
            final boolean audible = follow == this.huntTarget
                    && this.tickCount - this.lastHeardTick <= 20;
            if (audible || follow.distanceToSqr(this) < 14.0 * 14.0 || canSeeFromBelow(follow)) {
                this.burrowDest = follow.position();
            }
        }

        final Vec3 delta = new Vec3(this.burrowDest.x - this.getX(), 0.0, this.burrowDest.z - this.getZ());
        final double distance = delta.length();
        final double speed = byPhase(0.9f, 1.05f, 1.2f);
        if (distance > 0.001) {
            final Vec3 step = delta.scale(Math.min(speed, distance) / distance);
            this.setPos(this.getX() + step.x, this.burrowY, this.getZ() + step.z);
            faceTowards(this.burrowDest, 20.0f);
        }

        if (this.travelTicks % 3 == 0) {
            final BlockState below = level.getBlockState(
                    BlockPos.containing(this.getX(), this.burrowY - 0.5, this.getZ()));
            if (!below.isAir()) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, below),
                        this.getX(), this.burrowY + 0.1, this.getZ(), 12, 1.6, 0.1, 1.6, 0.15);
            }
        }
        if (this.travelTicks % 10 == 0) {
            level.playSound(null, this.getX(), this.burrowY, this.getZ(),
                    SoundEvents.WARDEN_DIG, SoundSource.HOSTILE, 3.0f, 0.4f);
        }

        // Emerges on arrival within 1.2 blocks or after 120 travel ticks. At phase 2 speed that
        // allows up to 126 blocks.
        if (distance <= 1.2 || this.travelTicks >= TRAVEL_MAX_TICKS) {
            startEmerge(level);
        }
    }

    /** A noisy player within 64 blocks can be tracked from below. */
    private boolean canSeeFromBelow(final LivingEntity follow) {
        // Only noisy players count. Other living entities are tracked only through the 14-block
        // proximity check in tickTravel.
        return follow instanceof Player player
                && makesNoise(player)
                && follow.distanceToSqr(this) < 64.0 * 64.0;
    }

    /**
     * Searches upward from one block above the higher of the burrow height and the destination's
     * Y, teleports there and starts the emerge. The warden stays underground until
     * EMERGE_SOLID_TICK.
     */
    private void startEmerge(final ServerLevel level) {
        final Vec3 ground = findEmergeSpot(new Vec3(this.getX(), Math.max(this.burrowY, this.burrowDest.y) + 1.0, this.getZ()));
        this.setPos(ground.x, ground.y, ground.z);
        this.emergePos = ground;
        startAction(ACTION_EMERGE);
        AncientWardenFx.emergeMark(level, this, this.emergePos, EMERGE_BURST_TICK, EMERGE_RADIUS);
        level.playSound(null, this.emergePos.x, this.emergePos.y, this.emergePos.z,
                SoundEvents.SCULK_BLOCK_CHARGE, SoundSource.HOSTILE, 6.0f, 0.4f);
        level.playSound(null, this.emergePos.x, this.emergePos.y, this.emergePos.z,
                SoundEvents.WARDEN_NEARBY_CLOSEST, SoundSource.HOSTILE, 6.0f, 0.6f);
    }

    /**
     * Searches rings around the desired point for a clear standing spot,
     * falling back to the burrow origin.
     */
    private Vec3 findEmergeSpot(final Vec3 desired) {
        // Probes the centre, then rings of 2.5 to 10 blocks with 10 samples each, 41 spots in all.
        // A spot is rejected if its ground is more than 12 blocks from burrowY or the standing
        // box, slightly narrowed and raised, collides. If none fits, the dig start position is
        // used.
        final double[] rings = {0.0, 2.5, 5.0, 7.5, 10.0};
        Vec3 home = this.burrowOrigin;
        for (final double ring : rings) {
            final int samples = ring == 0.0 ? 1 : 10;
            for (int i = 0; i < samples; i++) {
                final double angle = Math.PI * 2.0 * i / samples;
                final Vec3 probe = new Vec3(
                        desired.x + Math.cos(angle) * ring,
                        desired.y,
                        desired.z + Math.sin(angle) * ring);
                final Vec3 ground = groundAt(probe);
                if (Math.abs(ground.y - this.burrowY) > 12.0) {
                    continue;
                }
                final AABB box = getDimensions(Pose.STANDING).makeBoundingBox(ground)
                        .deflate(0.2, 0.0, 0.2).move(0.0, 0.05, 0.0);
                if (this.level().noCollision(this, box)) {
                    return ground;
                }
            }
        }
        return home;
    }

    /**
     * At the burst tick, victims whose hitbox edge is within 6.5 blocks take the inner hit and the
     * rest out to 11 the outer hit. The warden becomes solid at tick 18 and the move ends at 40.
     */
    private void tickEmerge(final ServerLevel level) {
        if (this.actionAge == EMERGE_BURST_TICK) {
            level.playSound(null, this.emergePos.x, this.emergePos.y, this.emergePos.z,
                    SoundEvents.WARDEN_EMERGE, SoundSource.HOSTILE, 8.0f, 0.7f);
            level.playSound(null, this.emergePos.x, this.emergePos.y, this.emergePos.z,
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 6.0f, 0.5f);
            for (final LivingEntity victim : victimsAround(this.emergePos, EMERGE_OUTER_RADIUS, 1.5, 9.0)) {
                final double distance = horizontalDistance(victim.position(), this.emergePos)
                        - victim.getBbWidth() * 0.5;
                if (distance <= EMERGE_RADIUS) {
                    victim.hurt(ModDamageTypes.ancientGiantWardenMelee(this), EMERGE_DAMAGE);
                    AncientGiantMotion.launch(victim, this.emergePos, 0.9, 2.8);
                } else {
                    victim.hurt(ModDamageTypes.ancientGiantWarden(
                            this, ModDamageTypes.ANCIENT_GIANT_WARDEN_TENTACLE), EMERGE_OUTER_DAMAGE);
                    AncientGiantMotion.launch(victim, this.emergePos, 1.4, 1.2);
                }
            }
            AncientWardenFx.emerge(level, this, this.emergePos, EMERGE_RADIUS);
            sculkBurst(level, this.emergePos, 90, 4.0);
        }
        if (this.actionAge == EMERGE_SOLID_TICK) {
            setUnderground(false);
        }
        if (this.actionAge >= EMERGE_TOTAL_TICKS) {
            endAction();
        }
    }

    /**
     * Rises out of the ground; roars afterwards if a target is already known.
     */
    private void tickRise(final ServerLevel level) {
        // Sculk bursts every 5 ticks while buried. It surfaces at tick 34 and ends at 60, roaring
        // then if a hunt target is already known. New targets are not acquired during the rise.
        if (this.actionAge % 5 == 0 && this.actionAge < RISE_SOLID_TICK) {
            sculkBurst(level, position(), 12, 2.5);
        }
        if (this.actionAge == RISE_SOLID_TICK) {
            setUnderground(false);
        }
        if (this.actionAge >= RISE_TICKS) {
            endAction();
            if (this.huntTarget != null) {
                this.awakened = true;
                startRoar(level, false);
            }
        }
    }

    /* ------------------------------------------------------------------
     * Sonic beams
     * ------------------------------------------------------------------ */

    private void startSonic(final ServerLevel level, final LivingEntity target) {
        // The cooldown includes the charge time (phase 1: 50 + 20 = 70) and starts counting at
        // once. The post-sonic pursuit lock also blocks sonic for 50 ticks after the move.
        startAction(ACTION_SONIC);
        this.actionTarget = target;
        this.sonicCharge = sonicChargeTicks(this.phase);
        this.sonicCooldown = byPhase(50, 45, 40) + this.sonicCharge;
        this.sonicAim = target.getBoundingBox().getCenter();
        final int beams = this.phase >= 2 ? 3 : 1;
        AncientWardenFx.sonicCharge(level, this, this.sonicCharge, beams);
        level.playSound(null, this.blockPosition(),
                SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 6.0f, 0.7f);
    }

    /**
     * Aim follows the target only during the charge. On the fire tick it uses the last aim, so
     * sidestepping at the last moment works.
     */
    private void tickSonic(final ServerLevel level, @Nullable final LivingEntity target) {
        final LivingEntity aim = this.actionTarget != null && this.actionTarget.isAlive()
                ? this.actionTarget : target;
        if (aim != null) {
            // He advances while winding up instead of standing still like vanilla.
            this.getLookControl().setLookAt(aim, 30.0f, 30.0f);
            if (this.actionAge < this.sonicCharge) {
                pursue(aim.position(), SONIC_CHARGE_DIRECT_SPEED, null);
                this.sonicAim = aim.getBoundingBox().getCenter();
            }
            faceTowards(aim.position(), 15.0f);
        } else {
            this.getMoveControl().setWantedPosition(this.getX(), this.getY(), this.getZ(), 0.0);
        }

        // One beam fires at the end of the charge. Phase 2 adds side beams 0.23 radians (about
        // 13°) either way, sharing one hit set so a victim takes at most one of the three.
        if (this.actionAge == this.sonicCharge) {
            final Vec3 origin = mouthPoint();
            final Vec3 direction = this.sonicAim.subtract(origin).normalize();
            final Set<UUID> hit = new HashSet<>();
            fireBeam(level, origin, direction, hit);
            if (this.phase == 2) {
                fireBeam(level, origin, direction.yRot(0.23f), hit);
                fireBeam(level, origin, direction.yRot(-0.23f), hit);
            }
        }
        // Phase 3 fires two follow-up beams that lead the target's motion.
        if (this.phase >= 3 && aim != null
                && (this.actionAge == this.sonicCharge + 8 || this.actionAge == this.sonicCharge + 16)) {
            // Leads the target by six ticks of its horizontal motion. A player moving 0.28 blocks
            // per tick is led by 1.68 blocks. Each follow-up beam has its own hit set, so the same
            // victim can be hit again.
            final Vec3 lead = motionOf(aim).scale(6.0);
            final Vec3 point = aim.getBoundingBox().getCenter().add(lead.x, 0.0, lead.z);
            final Vec3 origin = mouthPoint();
            fireBeam(level, origin, point.subtract(origin).normalize(), new HashSet<>());
        }

        // After ending, the pursuit lock is applied so another sonic cannot be chosen for 50
        // ticks.
        if (this.actionAge >= sonicTotalTicks(this.phase, this.sonicCharge)) {
            endAction();
            this.forcedPursuitTicks = POST_SONIC_PURSUIT_TICKS;
        }
    }

    /**
     * Stops the beam at the first collider within 64 blocks. Candidates come from a box around the
     * segment inflated by 2. A victim is hit if its box, inflated by 1.2, contains the origin or
     * is crossed by the segment. Damage is 18,000, or 22,000 in phase 3, with a push of 2.5
     * horizontally and 0.65 up.
     */
    private void fireBeam(
            final ServerLevel level, final Vec3 origin, final Vec3 direction,
            final Set<UUID> hit) {
        Vec3 end = origin.add(direction.scale(SONIC_BEAM_MAX_LENGTH));
        final HitResult wall = SableCompat.clip(level, new ClipContext(
                origin, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (wall.getType() != HitResult.Type.MISS) {
            end = wall.getLocation();
        }

        final AABB sweep = new AABB(origin, end).inflate(2.0);
        for (final LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, sweep, this::canHarm)) {
            if (hit.contains(victim.getUUID())) {
                continue;
            }
            AABB box = victim.getBoundingBox().inflate(1.2);
            if (!box.contains(origin) && box.clip(origin, end).isEmpty()) {
                continue;
            }
            hit.add(victim.getUUID());
            victim.hurt(this.damageSources().sonicBoom(this), byPhase(18_000.0f, 18_000.0f, 22_000.0f));
            Vec3 push = new Vec3(direction.x, 0.0, direction.z);
            if (push.lengthSqr() > 1.0e-6) {
                push = push.normalize();
                victim.push(push.x * 2.5, 0.65, push.z * 2.5);
                victim.hurtMarked = true;
            }
        }
        AncientWardenFx.sonicBeam(level, origin, end, this.phase);
        level.playSound(null, origin.x, origin.y, origin.z,
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 7.0f, 0.7f);
    }

    /* ------------------------------------------------------------------
     * Sculk sentinels
     * ------------------------------------------------------------------ */

    private void startSentinels(final ServerLevel level) {
        // Sets the sentinel cooldown (640/520/420). Placement happens later at
        // SENTINEL_SPAWN_TICK.
        startAction(ACTION_SENTINELS);
        this.sentinelCooldown = byPhase(640, 520, 420);
        level.playSound(null, this.blockPosition(),
                SoundEvents.WARDEN_TENDRIL_CLICKS, SoundSource.HOSTILE, 6.0f, 0.5f);
        level.playSound(null, this.blockPosition(),
                SoundEvents.SCULK_CLICKING, SoundSource.HOSTILE, 5.0f, 0.6f);
    }

    /**
     * Places 3 + phase sentinels. Candidates are two spots 5-9 blocks from each engaged player,
     * then 2 × wanted spots 12-26 blocks from the warden. Spots are taken in that order, so
     * players are covered first, up to the cap of 10 live sentinels.
     */
    private void tickSentinelCast(final ServerLevel level) {
        if (this.actionAge == SENTINEL_SPAWN_TICK) {
            level.playSound(null, this.blockPosition(),
                    SoundEvents.SCULK_BLOCK_SPREAD, SoundSource.HOSTILE, 6.0f, 0.5f);
            final int wanted = 3 + this.phase;
            final List<Vec3> spots = new ArrayList<>();
            // Spots near engaged players come first, then spots around the warden.
            for (final Player player : engagedPlayers(60.0)) {
                for (int i = 0; i < 2; i++) {
                    final double angle = this.getRandom().nextDouble() * Math.PI * 2.0;
                    final double radius = 5.0 + this.getRandom().nextDouble() * 4.0;
                    spots.add(new Vec3(player.getX() + Math.cos(angle) * radius,
                            player.getY() + 1.0, player.getZ() + Math.sin(angle) * radius));
                }
            }
            for (int i = 0; i < wanted * 2; i++) {
                final double angle = this.getRandom().nextDouble() * Math.PI * 2.0;
                final double radius = 12.0 + this.getRandom().nextDouble() * 14.0;
                spots.add(new Vec3(this.getX() + Math.cos(angle) * radius,
                        this.getY() + 1.0, this.getZ() + Math.sin(angle) * radius));
            }
            int placed = 0;
            final int life = byPhase(400, 500, 600);
            for (final Vec3 spot : spots) {
                if (placed >= wanted || this.sentinels.size() >= SENTINEL_MAX) {
                    break;
                }
                final Vec3 ground = groundAt(spot);
                // A spot is rejected if the ground found is more than 6 blocks from the sampled
                // height, it lies within 9 blocks of the warden, or it is outside the leash.
                if (Math.abs(ground.y - spot.y) > 6.0
                        || horizontalDistance(ground, position()) < 9.0
                        || (this.heartPos != null
                            && horizontalDistance(ground, Vec3.atCenterOf(this.heartPos)) > LEASH_RANGE)
                        // Needs real air at head height — not inside walls,
                        // not in the rock under a hill.
                        || !level.getBlockState(BlockPos.containing(ground.x, ground.y + 0.5, ground.z))
                            .getCollisionShape(level, BlockPos.containing(ground.x, ground.y + 0.5, ground.z)).isEmpty()) {
                    continue;
                }
                // Spots within 5 blocks of an existing sentinel are skipped.
                boolean crowded = false;
                for (final Sentinel other : this.sentinels) {
                    if (other.pos.distanceToSqr(ground) < 5.0 * 5.0) {
                        crowded = true;
                        break;
                    }
                }
                if (crowded) {
                    continue;
                }
                final Sentinel sentinel = new Sentinel(newFxId(), ground, this.tickCount + life);
                this.sentinels.add(sentinel);
                AncientWardenFx.sentinel(level, sentinel.id, ground, life);
                level.playSound(null, ground.x, ground.y, ground.z,
                        SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.HOSTILE, 2.5f, 0.7f);
                placed++;
            }
        }
        if (this.actionAge >= SENTINELS_TOTAL_TICKS) {
            endAction();
        }
    }

    /**
     * Alerted sentinels count down and burst. Others expire at their tick or listen. Each sentinel
     * listens on ticks where tickCount + id is even, and the first noisy harmable player within
     * 4.5 horizontally and -1.5..+3.5 vertically triggers it.
     */
    private void tickSentinels(final ServerLevel level) {
        if (this.sentinels.isEmpty()) {
            return;
        }
        final Iterator<Sentinel> iterator = this.sentinels.iterator();
        while (iterator.hasNext()) {
            final Sentinel sentinel = iterator.next();
            if (sentinel.alert > 0) {
                if (--sentinel.alert == 0) {
                    burstSentinel(level, sentinel);
                    iterator.remove();
                }
                continue;
            }
            if (this.tickCount >= sentinel.expireTick) {
                AncientWardenFx.sentinelFade(level, sentinel.id, sentinel.pos);
                iterator.remove();
                continue;
            }
            // Each sentinel listens for noise every other tick.
            if ((this.tickCount + sentinel.id) % 2 != 0) {
                continue;
            }
            for (final Player player : level.players()) {
                if (!canHarm(player)) {
                    continue;
                }
                final double dy = player.getY() - sentinel.pos.y;
                if (dy < -1.5 || dy > 3.5) {
                    continue;
                }
                if (horizontalDistance(player.position(), sentinel.pos) <= SENTINEL_TRIGGER_RADIUS
                        && makesNoise(player)) {
                    sentinel.alert = SENTINEL_ALERT_TICKS;
                    sentinel.trigger = player.getUUID();
                    AncientWardenFx.sentinelAlert(level, sentinel.id, sentinel.pos, SENTINEL_ALERT_TICKS);
                    level.playSound(null, sentinel.pos.x, sentinel.pos.y, sentinel.pos.z,
                            SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE, 3.0f, 0.9f);
                    break;
                }
            }
        }
    }

    /**
     * Damages and darkens everyone within 5 blocks and launches them. Whoever triggered it may
     * have moved away during the 12-tick alert.
     */
    private void burstSentinel(final ServerLevel level, final Sentinel sentinel) {
        final Vec3 at = sentinel.pos;
        for (final LivingEntity victim : victimsAround(at, SENTINEL_BURST_RADIUS, 2.0, 4.0)) {
            victim.hurt(ModDamageTypes.ancientGiantWarden(
                    this, ModDamageTypes.ANCIENT_GIANT_WARDEN_ECHO), SENTINEL_DAMAGE);
            victim.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false), this);
            AncientGiantMotion.launch(victim, at, 0.6, 0.8);
        }
        AncientWardenFx.sentinelBurst(level, sentinel.id, at, SENTINEL_BURST_RADIUS);
        level.playSound(null, at.x, at.y, at.z,
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 2.5f, 1.3f);
        // A burst set off by the hunt target reveals where it is.
        if (this.huntTarget != null && this.huntTarget.getUUID().equals(sentinel.trigger)) {
            // Counts as hearing the target, so huntUnseen heads for that spot.
            this.lastHeardTick = this.tickCount;
            this.lastHeardPos = this.huntTarget.position();
        }
    }

    /* ------------------------------------------------------------------
     * Soul harvest (phase 3)
     * ------------------------------------------------------------------ */

    private void startHarvest(final ServerLevel level) {
        // Harvest uses a fixed 560-tick cooldown, and the damage counter for staggering is reset.
        startAction(ACTION_HARVEST);
        this.harvestCooldown = 560;
        this.harvestDamage = 0.0f;
        level.playSound(null, this.blockPosition(),
                SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.HOSTILE, 6.0f, 0.5f);
        level.playSound(null, this.blockPosition(),
                SoundEvents.WARDEN_AGITATED, SoundSource.HOSTILE, 6.0f, 0.5f);
    }

    /**
     * The break check runs before the drain, so crossing 200,000 stops the harvest at once. Drain
     * pulses run on ages that are multiples of 5 from 20 to 115, twenty pulses. Each pulse hits
     * players within 40 blocks of the chest with a clear line to their eyes.
     */
    private void tickHarvest(final ServerLevel level, @Nullable final LivingEntity target) {
        if (target != null) {
            faceTowards(target.position(), 4.0f);
        }
        if (this.harvestDamage >= HARVEST_BREAK_DAMAGE) {
            final Vec3 chest = chestPoint();
            AncientWardenFx.harvestBreak(level, this, chest);
            level.playSound(null, chest.x, chest.y, chest.z,
                    SoundEvents.WARDEN_HURT, SoundSource.HOSTILE, 8.0f, 0.4f);
            startStagger(level);
            return;
        }
        if (this.actionAge >= HARVEST_OPEN_TICK && this.actionAge < HARVEST_CLOSE_TICK) {
            if (this.actionAge % 20 == 0) {
                level.playSound(null, this.blockPosition(),
                        SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 8.0f, 0.7f);
            }
            if (this.actionAge % 5 == 0) {
                final Vec3 chest = chestPoint();
                for (final Player player : level.players()) {
                    if (!canHarm(player) || player.distanceToSqr(chest) > HARVEST_RANGE * HARVEST_RANGE) {
                        continue;
                    }
                    final HitResult sight = SableCompat.clip(level, new ClipContext(
                            chest, player.getEyePosition(),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
                    if (sight.getType() != HitResult.Type.MISS) {
                        continue; // out of sight of the chest
                    }
                    final boolean drained = player.hurt(ModDamageTypes.ancientGiantWarden(
                            this, ModDamageTypes.ANCIENT_GIANT_WARDEN_SOUL), HARVEST_DRAIN);
                    if (drained) {
                        this.heal(HARVEST_DRAIN * HARVEST_HEAL_FACTOR);
                    }
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 12, 1, false, false), this);
                    // Pulls victims toward its chest.
                    Vec3 pull = chest.subtract(player.position());
                    // The pull is horizontal only, 0.12 per pulse toward the chest.
                    pull = new Vec3(pull.x, 0.0, pull.z);
                    if (pull.lengthSqr() > 0.0001) {
                        pull = pull.normalize().scale(0.12);
                        player.push(pull.x, 0.0, pull.z);
                        player.hurtMarked = true;
                    }
                    AncientWardenFx.soulDrain(level, this, player, 8);
                    // Only ages that are multiples of both 5 and 15 play this, that is 30, 45, ...
                    // 105.
                    if (this.actionAge % 15 == 0) {
                        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                                SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 2.0f, 0.6f);
                    }
                }
            }
        }
        if (this.actionAge >= HARVEST_TOTAL_TICKS) {
            endAction();
        }
    }

    /**
     * Releases any grasp victim with the slow-fall drop and starts a 40-tick stagger. During it
     * regeneration pauses and incoming damage is multiplied by 1.5.
     */
    private void startStagger(final ServerLevel level) {
        if (this.graspVictim != null) {
            releaseVictim(true);
        }
        startAction(ACTION_STAGGER);
        AncientWardenFx.stagger(level, this, chestPoint());
        level.playSound(null, this.blockPosition(),
                SoundEvents.WARDEN_HURT, SoundSource.HOSTILE, 8.0f, 0.45f);
    }

    /* ------------------------------------------------------------------
     * World tide (phase 3)
     * ------------------------------------------------------------------ */

    private void startTide(final ServerLevel level) {
        // The centre is fixed where the move starts, so the rings stay put if the warden is moved
        // during the tide.
        startAction(ACTION_TIDE);
        this.tideCooldown = 760;
        this.tideCenter = new Vec3(this.getX(), this.getY(), this.getZ());
        this.tideSeed = this.getRandom().nextInt(100_000);
        level.playSound(null, this.blockPosition(),
                SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 7.0f, 0.45f);
    }

    /**
     * For each of six rings, sends the telegraph 16 ticks before its eruption and applies damage
     * on the eruption tick.
     */
    private void tickTide(final ServerLevel level) {
        if (this.actionAge == TIDE_STRIKE_TICK) {
            level.playSound(null, this.blockPosition(),
                    SoundEvents.WARDEN_ATTACK_IMPACT, SoundSource.HOSTILE, 8.0f, 0.4f);
            level.playSound(null, this.blockPosition(),
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 5.0f, 0.5f);
            sculkBurst(level, this.tideCenter, 50, 3.0);
        }
        for (int ring = 0; ring < TIDE_RINGS; ring++) {
            final int erupt = TIDE_FIRST_ERUPT_TICK + ring * TIDE_RING_INTERVAL;
            final double radius = TIDE_FIRST_RADIUS + ring * TIDE_RING_SPACING;
            final int seed = this.tideSeed + ring * 31;
            final int segments = AncientWardenPose.tideSegments(radius);
            if (this.actionAge == erupt - TIDE_TELEGRAPH_TICKS) {
                AncientWardenFx.tideRing(level, this.tideCenter, radius,
                        TIDE_TELEGRAPH_TICKS, seed, segments);
            }
            if (this.actionAge == erupt) {
                eruptTideRing(level, radius, seed, segments);
            }
        }
        if (this.actionAge >= TIDE_TOTAL_TICKS) {
            endAction();
        }
    }

    /**
     * Victims within ±1.9 of the ring radius are hit unless they stand in a gap segment. The
     * segment index comes from the victim's angle around the centre as a fraction of a turn. At dx
     * 0 and dz 10 the angle is π/2, a quarter turn, which with 20 segments is index 5.
     */
    private void eruptTideRing(final ServerLevel level, final double radius,
                               final int seed, final int segments) {
        level.playSound(null, this.tideCenter.x, this.tideCenter.y, this.tideCenter.z,
                SoundEvents.EVOKER_FANGS_ATTACK, SoundSource.HOSTILE, 8.0f, 0.4f);
        for (final LivingEntity victim : victimsAround(
                this.tideCenter, radius + TIDE_BAND + 1.0, 1.5, 6.0)) {
            final double dx = victim.getX() - this.tideCenter.x;
            final double dz = victim.getZ() - this.tideCenter.z;
            final double distance = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(distance - radius) > TIDE_BAND) {
                continue;
            }
            // Standing in a gap segment is safe.
            final double turn = (Math.atan2(dz, dx) / (Math.PI * 2.0) + 1.0) % 1.0;
            final int index = Mth.clamp((int) (turn * segments), 0, segments - 1);
            if (AncientWardenPose.tideGap(seed, segments, index)) {
                continue;
            }
            victim.hurt(ModDamageTypes.ancientGiantWarden(
                    this, ModDamageTypes.ANCIENT_GIANT_WARDEN_TENTACLE), TIDE_DAMAGE);
            AncientGiantMotion.launch(victim, this.tideCenter, 0.4, 2.2);
        }
    }

    /* ------------------------------------------------------------------
     * Anchors and helpers
     * ------------------------------------------------------------------ */

    /** World point of the chest core. */
    public Vec3 chestPoint() {
        // Uses body yaw rather than head yaw, so the anchor follows the torso.
        final Vec3 forward = forward(this.yBodyRot);
        return new Vec3(
                this.getX() + forward.x * AncientWardenPose.CHEST_FORWARD,
                this.getY() + AncientWardenPose.CHEST_HEIGHT,
                this.getZ() + forward.z * AncientWardenPose.CHEST_FORWARD);
    }

    /** Where a grasped victim is held in front of the chest. */
    private Vec3 chestHoldPoint() {
        // The victim is held 4.2375 blocks forward and 1.2 below the chest height.
        final Vec3 forward = forward(this.yBodyRot);
        final double out = 4.2375;
        return new Vec3(
                this.getX() + forward.x * out,
                this.getY() + AncientWardenPose.CHEST_HEIGHT - 1.2,
                this.getZ() + forward.z * out);
    }

    /** Mouth point: origin of the sonic beams and the roar. */
    public Vec3 mouthPoint() {
        // Mouth anchor 2.2 blocks forward along body yaw at the pose's mouth height.
        final Vec3 forward = forward(this.yBodyRot);
        return new Vec3(
                this.getX() + forward.x * 2.2,
                this.getY() + AncientWardenPose.MOUTH_HEIGHT,
                this.getZ() + forward.z * 2.2);
    }

    /**
     * Excludes this entity, dead entities, every Warden (including other giant wardens), armor
     * stands, and creative or spectator players. Everything else alive is fair game.
     */
    private boolean canHarm(final LivingEntity entity) {
        if (entity == this || !entity.isAlive() || entity instanceof Warden || entity instanceof ArmorStand) {
            return false;
        }
        if (entity instanceof Player player) {
            return !player.isCreative() && !player.isSpectator();
        }
        return true;
    }

    /**
     * Takes entities from a box padded by 1 block and then keeps those whose hitbox edge is within
     * the horizontal radius. A 0.6-wide player 9.2 blocks out has edge distance 8.9 and is
     * included at radius 9.
     */
    private List<LivingEntity> victimsAround(
            final Vec3 center, final double radius, final double below, final double above) {
        final AABB box = new AABB(
                center.x - radius - 1.0, center.y - below, center.z - radius - 1.0,
                center.x + radius + 1.0, center.y + above, center.z + radius + 1.0);
        final List<LivingEntity> result = new ArrayList<>();
        for (final LivingEntity entity : this.level().getEntitiesOfClass(LivingEntity.class, box, this::canHarm)) {
            if (horizontalDistance(entity.position(), center) - entity.getBbWidth() * 0.5 <= radius) {
                result.add(entity);
            }
        }
        return result;
    }

    /**
     * Distance in the XZ plane only. Height differences are handled by the vertical limits of each
     * caller.
     */
    private static double horizontalDistance(final Vec3 a, final Vec3 b) {
        final double dx = a.x - b.x;
        final double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** The collision-surface Y of the column under a point. */
    private Vec3 groundAt(final Vec3 point) {
        // Scans down from the block containing y + 0.5 for up to 16 blocks and returns the top of
        // the first collision shape. A point at y 64.7 starts at block 65. If nothing solid is
        // found, the point is returned unchanged.
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(
                Mth.floor(point.x), Mth.floor(point.y + 0.5), Mth.floor(point.z));
        for (int i = 0; i < 16; i++) {
            final BlockState state = this.level().getBlockState(cursor);
            final VoxelShape shape = state.getCollisionShape(this.level(), cursor);
            if (!shape.isEmpty()) {
                return new Vec3(point.x, cursor.getY() + shape.max(Direction.Axis.Y), point.z);
            }
            cursor.move(Direction.DOWN);
        }
        return point;
    }

    /**
     * Sends a third of the count as soul particles, using integer division, and the full count as
     * sculk block particles.
     */
    private void sculkBurst(final ServerLevel level, final Vec3 at, final int count, final double spread) {
        level.sendParticles(ParticleTypes.SCULK_SOUL, at.x, at.y + 0.5, at.z,
                count / 3, spread, 0.5, spread, 0.08);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SCULK.defaultBlockState()),
                at.x, at.y + 0.3, at.z, count, spread, 0.4, spread, 0.4);
    }

    /** The warden registers no game event listener. */
    @Override
    public void updateDynamicGameEventListener(
            final BiConsumer<DynamicGameEventListener<?>, ServerLevel> listenerConsumer) {
    }

    /**
     * Exposed heart from age 16 to 124 of a harvest, or while a held grasp has graspRibs above
     * 0.4. Otherwise 1.5 while staggered, and 1 in every other case.
     */
    private float damageMultiplier() {
        if (this.action == ACTION_HARVEST && this.actionAge >= 16
                && this.actionAge <= HARVEST_CLOSE_TICK + 4) {
            return EXPOSED_HEART_MULTIPLIER;
        }
        if (this.action == ACTION_GRASP && this.graspVictim != null
                && AncientWardenPose.graspRibs(this.actionAge) > 0.4f) {
            return EXPOSED_HEART_MULTIPLIER;
        }
        if (this.action == ACTION_STAGGER) {
            return STAGGER_MULTIPLIER;
        }
        return 1.0f;
    }

    /**
     * On the server, scales incoming damage and then measures the actual health lost, after armor
     * and other reductions, so grasp and harvest break counters track real damage. It then syncs
     * the brain's attack target with the hunt target.
     */
    @Override
    public boolean hurt(final DamageSource source, final float amount) {
        if (this.level().isClientSide) {
            return super.hurt(source, amount);
        }
        final float before = this.getHealth();
        final boolean hurt = super.hurt(source, amount * damageMultiplier());
        final float taken = Math.max(0.0f, before - this.getHealth());
        if (taken > 0.0f) {
            if (this.action == ACTION_GRASP && this.graspVictim != null) {
                // Damage taken during a grasp counts toward breaking it.
                this.graspDamage += taken;
            }
            if (this.action == ACTION_HARVEST) {
                this.harvestDamage += taken;
            }
        }
        // A hit from the hunt target counts as hearing it at the attacker's position.
        final Entity attacker = source.getEntity();
        if (attacker != null && attacker == this.huntTarget) {
            // Being hit by the target reveals where it is.
            this.lastHeardTick = this.tickCount;
            this.lastHeardPos = attacker.position();
        }
        if (attacker != null && !this.hasLineOfSight(attacker)) {
            // Attackers out of sight do not build anger.
            this.clearAnger(attacker);
        }
        // Keep the brain's attack target in line with the hunt target.
        final LivingEntity brainTarget = this.getBrain()
                .getMemory(MemoryModuleType.ATTACK_TARGET)
                .orElse(null);
        // The vanilla Warden hurt handling can point the brain at the attacker, so this restores
        // the hunt target or clears the memory. Only the custom hunt drives targeting.
        if (brainTarget != this.huntTarget) {
            if (this.huntTarget != null) {
                this.setAttackTarget(this.huntTarget);
            } else {
                this.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
            }
        }
        return hurt;
    }

    /**
     * While underground, only damage tagged to bypass invulnerability lands.
     */
    @Override
    public boolean isInvulnerableTo(final DamageSource source) {
        // Underground, only damage that bypasses invulnerability applies.
        if (isUnderground() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return true;
        }
        return super.isInvulnerableTo(source);
    }

    /**
     * Underground, the warden cannot be targeted by picking, pushed, push others, or be hit by
     * projectiles. Each of these overrides checks the same synced flag.
     */
    @Override
    public boolean isPickable() {
        return !isUnderground() && super.isPickable();
    }

    @Override
    public boolean isPushable() {
        return !isUnderground() && super.isPushable();
    }

    @Override
    protected void pushEntities() {
        if (!isUnderground()) {
            super.pushEntities();
        }
    }

    @Override
    public boolean canBeHitByProjectile() {
        return !isUnderground() && super.canBeHitByProjectile();
    }

    /**
     * Always refuses fall damage, whatever the height.
     */
    @Override
    public boolean causeFallDamage(final float fallDistance, final float multiplier, final DamageSource source) {
        return false;
    }

    /**
     * Silent while underground or roaring. Otherwise it uses the angry sound while hunting and the
     * ambient sound otherwise.
     */
    @Nullable
    @Override
    protected SoundEvent getAmbientSound() {
        if (this.isUnderground() || this.hasPose(Pose.ROARING)) {
            return null;
        }
        return this.isHunting() ? SoundEvents.WARDEN_ANGRY : SoundEvents.WARDEN_AMBIENT;
    }

    /** Client anger level, by phase while hunting. */
    public int getClientAngerLevel() {
        // Anger level shown by the client while hunting: 32, 55 or 80 by phase, and 0 when not
        // hunting.
        if (!this.isHunting()) {
            return 0;
        }
        return switch (this.getPhase()) {
            case 2 -> 55;
            case 3 -> 80;
            default -> 32;
        };
    }

    /**
     * On the client, raises the tendril animation with the hunt/phase glow
     * and the current pose glow.
     */
    @Override
    public float getTendrilAnimation(final float partialTick) {
        // On the client, the tendril glow is at least 0.2 + 0.12 × phase while hunting (0.32,
        // 0.44, 0.56), or the pose glow times its weight if that is higher.
        final float base = super.getTendrilAnimation(partialTick);
        if (!this.level().isClientSide) {
            return base;
        }
        float glow = this.isHunting() ? 0.2f + 0.12f * this.getPhase() : 0.0f;
        final AncientWardenPose pose = getClientPose(partialTick, this.clientPose);
        if (pose != null) {
            glow = Math.max(glow, pose.glow * pose.weight);
        }
        return Math.max(base, glow);
    }

    /** On the client, raises the heart animation in phase 3 and during poses. */
    @Override
    public float getHeartAnimation(final float partialTick) {
        // On the client, the heart glow is at least 0.35 in phase 3, raised by the pose's ribs or
        // 60% of its glow, scaled by the pose weight.
        final float base = super.getHeartAnimation(partialTick);
        if (!this.level().isClientSide) {
            return base;
        }
        float glow = this.getPhase() >= 3 ? 0.35f : 0.0f;
        final AncientWardenPose pose = getClientPose(partialTick, this.clientPose);
        if (pose != null) {
            glow = Math.max(glow, Math.max(pose.ribs, pose.glow * 0.6f) * pose.weight);
        }
        return Math.max(base, glow);
    }

    /* =====================================================================
     * Effects, deaths, and persistence
     * ===================================================================== */

    @Override
    public void die(final DamageSource source) {
        // After vanilla death handling, the server releases any victim with the slow-fall drop,
        // fades every sentinel effect, resets special poses and plays the death effect. The
        // sentinel list itself is left in place.
        super.die(source);
        if (this.level() instanceof ServerLevel serverLevel) {
            if (this.graspVictim != null) {
                releaseVictim(true);
            }
            for (final Sentinel sentinel : this.sentinels) {
                AncientWardenFx.sentinelFade(serverLevel, sentinel.id, sentinel.pos);
            }
            if (this.hasPose(Pose.ROARING) || this.hasPose(Pose.SNIFFING)) {
                this.setPose(Pose.STANDING);
            }
            AncientWardenFx.death(serverLevel, this, position(), this.phase, this.yBodyRot);
            serverLevel.playSound(null, this.blockPosition(),
                    SoundEvents.WARDEN_DEATH, SoundSource.HOSTILE, 10.0f, 0.5f);
        }
    }

    @Override
    protected void tickDeath() {
        ++this.deathTime;
        if (this.deathTime >= 50 && !this.level().isClientSide() && !this.isRemoved()) {
            this.level().broadcastEntityEvent(this, (byte) 60);
            this.remove(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    public void remove(final Entity.RemovalReason reason) {
        if (!this.level().isClientSide && this.graspVictim != null) {
            releaseVictim(true);
        }
        super.remove(reason);
    }

    @Override
    public int getMaxSpawnClusterSize() {
        return 1;
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    @Override
    public void addAdditionalSaveData(final CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (this.heartPos != null) {
            tag.put(NBT_HEART, NbtUtils.writeBlockPos(this.heartPos));
        }
        if (this.homePos != null) {
            final CompoundTag home = new CompoundTag();
            home.putDouble("X", this.homePos.x);
            home.putDouble("Y", this.homePos.y);
            home.putDouble("Z", this.homePos.z);
            tag.put(NBT_HOME, home);
        }
        tag.putInt(NBT_PHASE, this.phase);
        tag.putBoolean(NBT_AWAKENED, this.awakened);
    }

    @Override
    public void readAdditionalSaveData(final CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.heartPos = NbtUtils.readBlockPos(tag, NBT_HEART).orElse(null);
        if (tag.contains(NBT_HOME)) {
            final CompoundTag home = tag.getCompound(NBT_HOME);
            this.homePos = new Vec3(home.getDouble("X"), home.getDouble("Y"), home.getDouble("Z"));
        }
        this.phase = Mth.clamp(tag.getInt(NBT_PHASE), 1, 3);
        this.awakened = tag.getBoolean(NBT_AWAKENED);
        syncPhase();
        // A load that catches him mid-burrow resurfaces him rather than clipping.
        this.noPhysics = false;
        // The action itself is not saved, so the reloaded warden starts with no action and physics
        // enabled.
        this.setNoGravity(false);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            if (this.clientAction != ACTION_NONE) {
                this.clientActionAge++;
                if (this.clientActionAge > actionDuration(this.clientAction, getPhase()) + 40
                        && this.clientAction != ACTION_TRAVEL) {
                    this.clientAction = ACTION_NONE; // lost end packet; never freeze
                }
            }
            if (this.clientFadeTicks > 0) {
                this.clientFadeTicks--;
            }
        } else if (this.homePos == null && this.tickCount > 1) {
            this.homePos = position(); // no home yet: use the current position
        }
    }

    @Override
    public void onSyncedDataUpdated(final EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_ACTION.equals(key) && this.level().isClientSide) {
            final int next = this.entityData.get(DATA_ACTION) & ACTION_MASK;
            if (next == ACTION_NONE && this.clientAction != ACTION_NONE) {
                // Hand back over the final visual ticks rather than snapping.
                this.clientFadeAction = this.clientAction;
                this.clientFadeAge = this.clientActionAge;
                this.clientFadeTicks = CLIENT_FADE_TICKS;
            } else if (next != ACTION_NONE) {
                this.clientFadeTicks = 0;
            }
            this.clientAction = next;
            this.clientActionAge = 0;
        }
    }

    /**
     * Current mirrored action id on the client, ACTION_NONE when idle.
     */
    public int getClientAction() {
        return this.clientAction;
    }

    /**
     * Age with the partial tick added, for smooth interpolation between ticks.
     */
    public float getClientActionAge(final float partialTick) {
        return this.clientActionAge + partialTick;
    }

    /**
     * Samples the current authored move, including the brief release blend.
     * Returns null when no scripted pose applies.
     */
    @Nullable
    public AncientWardenPose getClientPose(final float partialTick, final AncientWardenPose out) {
        // Priority: the live action if its sample applies, then the fading action (not emerge or
        // travel), then a plain buried pose while underground, otherwise null. Travel, emerge and
        // rise start at full weight, and other moves ramp in, so age 1.5 gives weight 0.5.
        final int phase = getPhase();
        if (this.clientAction != ACTION_NONE) {
            final float age = getClientActionAge(partialTick);
            if (out.sample(this.clientAction, age, phase, sonicChargeTicks(phase))) {
                // Buried moves apply at full weight at once; others blend in
                // over three ticks.
                final boolean buried = this.clientAction == ACTION_TRAVEL
                        || this.clientAction == ACTION_EMERGE
                        || this.clientAction == ACTION_RISE;
                out.weight = buried ? 1.0f : Mth.clamp(age / 3.0f, 0.0f, 1.0f);
                return out;
            }
        }
        if (this.clientFadeTicks > 0 && this.clientFadeAction != ACTION_EMERGE
                && this.clientFadeAction != ACTION_TRAVEL
                && out.sample(this.clientFadeAction, this.clientFadeAge, phase, sonicChargeTicks(phase))) {
            // The fade weight falls from 1 to 0 over CLIENT_FADE_TICKS. With 3 ticks left at
            // partial 0.5 it is 2.5 / 6, about 0.42.
            out.weight = Mth.clamp((this.clientFadeTicks - partialTick)
                    / (float) CLIENT_FADE_TICKS, 0.0f, 1.0f);
            return out;
        }
        if (isUnderground()) {
            out.clear();
            // With no authored sample, being underground sinks the model by a fixed 23.5 at full
            // weight.
            out.sink = 23.5f;
            out.weight = 1.0f;
            return out;
        }
        return null;
    }

    /**
     * Sink offset for rendering: the sampled pose's sink times its weight, or 0 when no pose
     * applies.
     */
    public float getClientSink(final float partialTick) {
        final AncientWardenPose pose = getClientPose(partialTick, this.clientPose);
        return pose == null ? 0.0f : pose.sink * pose.weight;
    }

    /* =====================================================================
     * Transient world-effect records
     * ===================================================================== */

    private static final class Eruption {
        /**
         * A queued ground eruption. Its position may still move while unlocked. lockTick and
         * eruptTick are absolute tickCount values, and style selects the effect and the sound
         * volume.
         */
        final int id;
        Vec3 pos;
        final @Nullable LivingEntity follow;
        final int lockTick;
        final int eruptTick;
        final double radius;
        final float damage;
        final double launch;
        final double height;
        final int style;
        boolean locked;
        boolean fissure;
        boolean crown;

        Eruption(final int id, final Vec3 pos, @Nullable final LivingEntity follow, final int lockTick,
                 final int eruptTick, final double radius, final float damage, final double launch,
                 final double height, final int style) {
            this.id = id;
            this.pos = pos;
            this.follow = follow;
            this.lockTick = lockTick;
            this.eruptTick = eruptTick;
            this.radius = radius;
            this.damage = damage;
            this.launch = launch;
            this.height = height;
            this.style = style;
        }
    }

    /**
     * An expanding shockwave ring. radius grows by speed each tick until it reaches max, and hit
     * holds the UUIDs already damaged by this ring.
     */
    private static final class Wave {
        final Vec3 center;
        double radius;
        final double speed;
        final double max;
        final Set<UUID> hit = new HashSet<>();

        Wave(final Vec3 center, final double radius, final double speed, final double max) {
            this.center = center;
            this.radius = radius;
            this.speed = speed;
            this.max = max;
        }
    }

    /**
     * A placed sentinel. alert is the remaining countdown once triggered, 0 while listening, and
     * trigger is the player who set it off, used to reveal the hunt target on burst.
     */
    private static final class Sentinel {
        final int id;
        final Vec3 pos;
        final int expireTick;
        int alert;
        @Nullable UUID trigger;

        Sentinel(final int id, final Vec3 pos, final int expireTick) {
            this.id = id;
            this.pos = pos;
            this.expireTick = expireTick;
        }
    }
}
