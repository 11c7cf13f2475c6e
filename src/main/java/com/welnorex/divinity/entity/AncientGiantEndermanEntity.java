/*
 * Runs a giant boss mob whose server logic moves through combat phases 0 to 3, set from its
 * health, and drives a tick-based action state machine. aiStep first runs the passive systems:
 * regeneration, damage aura, healing crystals, cooldowns, pending meteors, crushes, lances and the
 * weightless field. It then resolves a combat target and either advances the current action
 * through tickAction, draws a new one in chooseAction, or walks toward the target in approach.
 * Each action has a start method that sets its cooldown and calls startAction, a tick method keyed
 * on actionAge, and an exit through endAction, which runs cleanupAction and sets a shared
 * cooldown. Phase and packed action state reach clients through two synced values, which drive a
 * client animation clock with a short fade-out. Minions, dragons and crystals carry an owner tag
 * built from this entity's UUID, so they can be found again after loading and cannot damage their
 * owner.
 */
package com.welnorex.divinity.entity;

import com.welnorex.divinity.compat.royalvariations.RoyalVariationsCompat;
import com.welnorex.divinity.compat.sable.SableCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonChargePlayerPhase;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

import org.joml.Vector3f;

public final class AncientGiantEndermanEntity extends Monster {
    /**
     * Tags put on every spawned minion, dragon and crystal. isEndAlly treats any entity carrying
     * one of them as an ally, whichever giant spawned it.
     */
    public static final String ENDER_MINION_TAG = "divinity_age_minion";
    public static final String ENDER_DRAGON_TAG = "divinity_age_dragon";
    public static final String ENDER_CRYSTAL_TAG = "divinity_age_crystal";
    /**
     * Joined with this entity's UUID in ownerTag. It marks summons as belonging to this giant, so
     * hurt ignores their damage and recoverSummonRegistryOnce can find them again after a reload.
     */
    private static final String OWNER_TAG_PREFIX = "divinity_age_owner_";
    /**
     * Joined with a slot index from 0 to 9, so readCrystalSlot can put a reloaded crystal back
     * into its formation slot.
     */
    private static final String CRYSTAL_SLOT_TAG_PREFIX = "divinity_age_crystal_slot_";

    /**
     * Phase 0..3, written only through syncPhase. getCombatPhase reads it, so the voice methods
     * and client code see the same phase as the server.
     */
    private static final EntityDataAccessor<Integer> DATA_COMBAT_PHASE = SynchedEntityData.defineId(
            AncientGiantEndermanEntity.class,
            EntityDataSerializers.INT);
    /**
     * The low four bits hold an ACTION_* code and the higher bits hold the serial from
     * startAction. The client masks with 0x0F in onSyncedDataUpdated.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION_STATE = SynchedEntityData.defineId(
            AncientGiantEndermanEntity.class,
            EntityDataSerializers.INT);
    /**
     * Codes 0 to 13 must stay below 16 to fit in the four low bits of DATA_ACTION_STATE. A code of
     * 0 means idle on both server and client.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_BLINK = 1;
    public static final int ACTION_SWIPE = 2;
    public static final int ACTION_GRASP = 3;
    public static final int ACTION_RIFT = 4;
    public static final int ACTION_BEAM = 5;
    public static final int ACTION_STARFALL = 6;
    public static final int ACTION_GRAVITY = 7;
    public static final int ACTION_SUMMON = 8;
    public static final int ACTION_AWAKEN = 9;
    public static final int ACTION_SINGULARITY = 10;
    public static final int ACTION_STASIS = 11;
    public static final int ACTION_STAGGER = 12;
    public static final int ACTION_ASCEND = 13;
    /**
     * Number of client ticks over which getClientFadeWeight fades out the pose of an ended action,
     * from 1 down to 0.
     */
    private static final int CLIENT_FADE_TICKS = 6;

    /**
     * Only these values persist. The running action, the other cooldowns and the tracked summon
     * UUIDs start fresh after loading; the UUIDs are rebuilt by recoverSummonRegistryOnce.
     */
    private static final String PHASE_NBT = "DivinityEndermanCombatPhase";
    private static final String SUMMON_COOLDOWN_NBT = "DivinityEndermanSummonCooldown";
    private static final String CRYSTAL_RESPAWN_COOLDOWN_NBT = "DivinityEndermanCrystalRespawnCooldown";
    private static final String CRYSTAL_SYSTEM_INITIALIZED_NBT = "DivinityEndermanCrystalSystemInitialized";
    private static final String COMBAT_TARGET_NBT = "DivinityEndermanCombatTarget";

    /**
     * phaseForHealth compares these with <=. At the default 15000 max health, phase 1 starts at
     * 13500 health, phase 2 at 9750 and phase 3 at 4500.
     */
    private static final float PHASE_ONE_HEALTH_RATIO = 0.90F;
    private static final float PHASE_TWO_HEALTH_RATIO = 0.65F;
    private static final float PHASE_THREE_HEALTH_RATIO = 0.30F;
    /**
     * Healing per 20-tick cycle in tickRegeneration. Each living owned crystal adds another 100.
     */
    private static final int PASSIVE_REGEN_PER_SECOND = 150;
    private static final int AURA_INTERVAL = 10;
    /**
     * Both arrays are indexed by combat phase 0..3. tickAura clamps the phase to the array bounds
     * and deals this damage every AURA_INTERVAL ticks, including while calm in phase 0.
     */
    public static final double[] AURA_RADIUS = {24.0D, 28.0D, 32.0D, 36.0D};
    private static final float[] AURA_DAMAGE = {8.0F, 12.0F, 18.0F, 24.0F};

    /**
     * Per-phase caps for startSummon and spawnOneEnderMinion: first the total minion count, then
     * the mutant and royal subsets with their chance per spawn. Phase 0 never summons, because
     * aiStep returns before chooseAction.
     */
    private static final int PHASE_ONE_MAX_MINIONS = 18;
    private static final int PHASE_TWO_MAX_MINIONS = 26;
    private static final int PHASE_THREE_MAX_MINIONS = 34;
    private static final int PHASE_ONE_MAX_MUTANT_MINIONS = 1;
    private static final int PHASE_TWO_MAX_MUTANT_MINIONS = 2;
    private static final int PHASE_THREE_MAX_MUTANT_MINIONS = 3;
    private static final float PHASE_ONE_MUTANT_CHANCE = 0.05F;
    private static final float PHASE_TWO_MUTANT_CHANCE = 0.08F;
    private static final float PHASE_THREE_MUTANT_CHANCE = 0.12F;
    private static final int PHASE_ONE_MAX_ROYAL_MINIONS = 3;
    private static final int PHASE_TWO_MAX_ROYAL_MINIONS = 5;
    private static final int PHASE_THREE_MAX_ROYAL_MINIONS = 7;
    private static final float PHASE_ONE_ROYAL_CHANCE = 0.30F;
    private static final float PHASE_TWO_ROYAL_CHANCE = 0.40F;
    private static final float PHASE_THREE_ROYAL_CHANCE = 0.50F;
    /**
     * Phase 2 places crystals in slots 0..4. After that, tickHealingCrystalRespawn fills the
     * lowest empty slot out of ten every 400 ticks, so the ring can grow to ten.
     */
    private static final int INITIAL_HEALING_CRYSTALS = 5;
    private static final int MAX_HEALING_CRYSTALS = 10;
    private static final int CRYSTAL_RESPAWN_INTERVAL = 400;
    /**
     * handleDragonSummons only runs from phase 2, so phase 1 never has dragons.
     */
    private static final int PHASE_TWO_MAX_DRAGONS = 1;
    private static final int PHASE_THREE_MAX_DRAGONS = 2;
    /**
     * Leash for phase 1: if the target stays beyond 128 blocks for 200 consecutive ticks, it is
     * dropped and the giant calms.
     */
    private static final int PHASE_ONE_ESCAPE_DISTANCE = 128;
    private static final int PHASE_ONE_ESCAPE_GRACE = 200;
    /**
     * In aiStep, both the minion loyalty check and the weightless field refresh run on ticks
     * divisible by this value.
     */
    private static final int OWNED_MINION_LOYALTY_INTERVAL = 5;

    /**
     * resolveMutantEndermanType tries these ids in order and uses the first one present in the
     * entity registry.
     */
    private static final List<ResourceLocation> MUTANT_ENDERMAN_IDS = List.of(
            ResourceLocation.fromNamespaceAndPath("mutantmonsters", "mutant_enderman"),
            ResourceLocation.fromNamespaceAndPath("mutant_mobs", "mutant_enderman"),
            ResourceLocation.fromNamespaceAndPath("mutantmore", "mutant_enderman"),
            ResourceLocation.fromNamespaceAndPath("mutantbeasts", "mutant_enderman"));
    /**
     * Static cache shared by every giant. After the first lookup, a missing type stays null until
     * the process restarts.
     */
    private static boolean mutantTypeResolved;
    private static EntityType<?> cachedMutantEndermanType;

    /**
     * Height above the feet of the point where the beam starts, used by beamOrigin.
     */
    private static final double EYE_HEIGHT = 18.2D;

    /**
     * A blink teleports at actionAge 10 and then waits BLINK_ARRIVE_TICKS before ending. Strike
     * blinks wait a shorter time that depends on the phase.
     */
    public static final int BLINK_DISSOLVE_TICKS = 10;
    public static final int BLINK_ARRIVE_TICKS = 10;
    /**
     * Blink kinds choose the destination rule in startBlink. Only STRIKE detonates on arrival and
     * can chain.
     */
    private static final int BLINK_REPOSITION = 0;
    private static final int BLINK_STRIKE = 1;
    private static final int BLINK_EVADE = 2;
    private static final int BLINK_WANDER = 3;
    /**
     * Strike blinks land on a ring 6 to 9 blocks from the target, and the implosion on arrival
     * reaches this radius.
     */
    private static final double STRIKE_RADIUS = 7.5D;

    /**
     * Each swing takes 20 ticks. The hit check runs on tick 11 of the swing, and the swipe effect
     * plays on tick 7.
     */
    public static final int SWIPE_PERIOD = 20;
    public static final int SWIPE_HIT_TICK = 11;
    /**
     * Victims within SWIPE_CLOSE are hit in any direction. Farther victims, out to SWIPE_REACH
     * plus half their width, must have a cosine to the facing direction of at least 0.17, which is
     * a front arc of roughly 80 degrees on each side.
     */
    private static final double SWIPE_REACH = 14.5D;
    private static final double SWIPE_CLOSE = 6.5D;
    private static final double SWIPE_MIN_COS = 0.17D;

    /**
     * Grasp timeline: catch check at 14, fast pull until 32, crush hits at 38, 46 and 54, throw at
     * 60. A miss ends the action at 24.
     */
    public static final int GRASP_CATCH_TICK = 14;
    public static final int GRASP_HOLD_TICK = 32;
    public static final int GRASP_HURL_TICK = 60;
    public static final int GRASP_TOTAL_TICKS = 72;
    private static final int GRASP_MISS_TOTAL = 24;
    /**
     * chooseAction only picks a grasp out to GRASP_RANGE minus 2, but the catch check at tick 14
     * accepts targets up to 50 blocks away.
     */
    private static final double GRASP_RANGE = 46.0D;
    private static final float GRASP_CRUSH_DAMAGE = 55.0F;
    /**
     * Damage the giant must take while holding a victim to force the victim free early. hurt adds
     * to graspDamageTaken.
     */
    private static final float GRASP_BREAK_DAMAGE = 600.0F;

    /**
     * Rift lines appear at actionAge 14, open at 3 blocks per tick for the effect, and erupt 14
     * ticks after they are fully open.
     */
    public static final int RIFT_SLASH_TICK = 14;
    private static final double RIFT_SPEED = 3.0D;
    private static final int RIFT_ERUPT_DELAY = 14;
    private static final double RIFT_HALF_WIDTH = 2.6D;
    private static final float RIFT_DAMAGE = 170.0F;

    /**
     * The beam charges for 24 ticks. A victim inside the beam radius is hit at most once every 4
     * ticks and is also given Wither.
     */
    public static final int BEAM_CHARGE_TICKS = 24;
    private static final double BEAM_RADIUS = 1.8D;
    private static final float BEAM_DAMAGE = 36.0F;
    private static final int BEAM_HIT_INTERVAL = 4;

    /**
     * After a 24-tick raise, one meteor launches every 4 ticks. A normal meteor lands 26 ticks
     * after launch and the great star 36.
     */
    public static final int STARFALL_RAISE_TICKS = 24;
    private static final int STARFALL_INTERVAL = 4;
    private static final int METEOR_FLIGHT_TICKS = 26;
    private static final int GREAT_STAR_FLIGHT_TICKS = 36;

    /**
     * Gravity timeline: lift at 16, hold, crush at 56, end at 80.
     */
    public static final int GRAVITY_LIFT_TICK = 16;
    public static final int GRAVITY_CRUSH_TICK = 56;
    public static final int GRAVITY_TOTAL_TICKS = 80;

    private static final double GRAVITY_RADIUS = 36.0D;

    public static final int SUMMON_TOTAL_TICKS = 36;

    public static final int AWAKEN_SCREAM_TICK = 8;
    public static final int AWAKEN_SHOCK_TICK = 20;

    /**
     * Pulling starts at 36 + 14 = 50. Pull strength rises from 170, the blast fires at 180 and the
     * action ends at 200.
     */
    public static final int SINGULARITY_GATHER_TICKS = 36;
    public static final int SINGULARITY_THROW_TICKS = 14;
    public static final int SINGULARITY_PULL_START = SINGULARITY_GATHER_TICKS + SINGULARITY_THROW_TICKS;
    public static final int SINGULARITY_COLLAPSE_TICK = 170;
    public static final int SINGULARITY_BLAST_TICK = 180;
    public static final int SINGULARITY_TOTAL_TICKS = 200;
    private static final double SINGULARITY_RADIUS = 48.0D;
    private static final double SINGULARITY_CORE = 4.5D;
    /**
     * Damage the giant must take between actionAge 4 and 169 to break the singularity early
     * (checked in hurt).
     */
    private static final float SINGULARITY_BREAK_DAMAGE = 1500.0F;
    /**
     * Cap on the number of torn-up falling blocks tracked at once by tearDebris.
     */
    private static final int MAX_DEBRIS = 48;

    /**
     * Stasis timeline: freeze at 14, release at 74. Lances launched during the freeze begin flying
     * at about actionAge 86, and the action ends at 106.
     */
    public static final int STASIS_CLAP_TICK = 14;
    public static final int STASIS_RESUME_TICK = 74;
    public static final int STASIS_FIRE_TICK = 86;
    public static final int STASIS_TOTAL_TICKS = 106;

    private static final double STASIS_RADIUS = 64.0D;
    /**
     * Each marked victim gets 8 lances, placed 9 blocks out. They fly inward at 1.5 blocks per
     * tick for up to 24 ticks, a reach of 36 blocks.
     */
    private static final int LANCES_PER_VICTIM = 8;
    private static final double LANCE_DISTANCE = 9.0D;
    private static final double LANCE_SPEED = 1.5D;
    private static final int LANCE_FLIGHT_TICKS = 24;
    private static final float LANCE_DAMAGE = 60.0F;

    /**
     * A stagger lasts 60 ticks. During it, regeneration stops and incoming damage is scaled by
     * 1.3.
     */
    public static final int STAGGER_TICKS = 60;

    /**
     * Ascend timeline: rise for 24 ticks, comets at 34, 50, 66 and 82, landing marked at 96, dive
     * from 104, impact at 114, end at 136.
     */
    public static final int ASCEND_RISE_TICKS = 24;
    public static final int ASCEND_MARK_TICK = 96;
    public static final int ASCEND_DIVE_TICK = 104;
    public static final int ASCEND_IMPACT_TICK = 114;
    public static final int ASCEND_TOTAL_TICKS = 136;
    private static final double ASCEND_HEIGHT = 8.0D;
    private static final int[] ASCEND_SHOTS = {34, 50, 66, 82};

    /**
     * Horizontal radius of the phase-3 weightless field that tickGravityField keeps on nearby
     * foes.
     */
    public static final double FIELD_RADIUS = 40.0D;
    private static final ResourceLocation FIELD_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath(
            "divinity", "ancient_ender_weightless");
    private static final double MAX_MANIPULATED_HEIGHT = 8.0D;

    /**
     * Stasis adds an ADD_MULTIPLIED_TOTAL modifier of -1 under this id to each listed attribute.
     * This multiplies the final value by zero, so movement, jumping, gravity and reach all become
     * 0.
     */
    private static final ResourceLocation STASIS_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath(
            "divinity", "ancient_ender_stasis");
    @SuppressWarnings("unchecked")
    private static final Holder<Attribute>[] STASIS_ATTRIBUTES = new Holder[] {
            Attributes.MOVEMENT_SPEED, Attributes.JUMP_STRENGTH, Attributes.GRAVITY,
            Attributes.FLYING_SPEED, Attributes.BLOCK_INTERACTION_RANGE,
            Attributes.ENTITY_INTERACTION_RANGE, Attributes.BLOCK_BREAK_SPEED
    };
    /**
     * Static map from entity UUID to the game time when that entity's stasis expires. It is shared
     * by all giants, and isFrozenInTime drops expired entries when it reads them.
     */
    private static final Map<UUID, Long> STASIS_UNTIL = new ConcurrentHashMap<>();

    /**
     * combatPhase is the server-side value. onPhaseEscalated sets pendingAwakenPhase, startAwaken
     * consumes it once no action is running, and tickAwaken plays the effects for awakenPhase.
     */
    private int combatPhase;
    private int pendingAwakenPhase;
    private int awakenPhase;

    /**
     * tickAction increments actionAge before dispatching, so the first tick handler after
     * startAction runs at age 1.
     */
    private int action = ACTION_NONE;
    private int actionAge;
    private int actionSerial;

    /**
     * Per-ability cooldowns in ticks, counted down by tickCooldowns. The nonzero starting values
     * delay those abilities after spawning.
     */
    private int globalCooldown;
    private int swipeCooldown = 20;
    private int strikeCooldown = 60;
    private int graspCooldown = 120;
    private int riftCooldown = 80;
    private int beamCooldown = 160;
    private int starfallCooldown;
    private int gravityCooldown;
    private int singularityCooldown;
    private int stasisCooldown;
    private int blinkCooldown;
    private int summonCooldown;
    private int dragonSummonCooldown;
    private int projectileResponseCooldown;
    /**
     * A calm giant waits 600 ticks before its first wander blink.
     */
    private int wanderBlinkCooldown = 600;
    private int ascendCooldown;
    /**
     * ascendY is the hover height the rise steers toward. ascendLanding stays null until
     * ASCEND_MARK_TICK and remains null if no safe landing is found.
     */
    private double ascendY;
    private Vec3 ascendLanding;

    /**
     * UUIDs currently carrying the weightless field modifiers. The set lets tickGravityField
     * remove the modifiers when entities leave, and lets clearGravityField remove them on death or
     * removal.
     */
    private final Set<UUID> fieldAffected = new HashSet<>();
    private boolean gravityOrbit;
    /**
     * phaseOneEscapeTicks counts how long the target has been beyond 128 blocks. stuckTicks and
     * lastProgressPos track how well approach is moving toward the target.
     */
    private int phaseOneEscapeTicks;
    private int stuckTicks;
    private Vec3 lastProgressPos = Vec3.ZERO;

    private Vec3 blinkDestination;
    private int blinkKind;
    /**
     * Number of further strike blinks to chain after the current one. tickBlink counts it down,
     * and losing the target or calming sets it to zero.
     */
    private int strikeChainRemaining;

    /**
     * Number of 20-tick swings in the current swipe action.
     */
    private int swipeCount;

    /**
     * graspVictim is the held entity. graspMissed marks that no victim is held anymore, either
     * because the catch failed or because the victim was thrown or released, and the next tick
     * then ends the action. graspDamageTaken counts toward GRASP_BREAK_DAMAGE.
     */
    private LivingEntity graspVictim;
    private boolean graspMissed;
    private float graspDamageTaken;

    /**
     * A planned rift, stored from the slash until it erupts.
     */
    private record RiftLine(Vec3 start, Vec3 end) {}
    private final List<RiftLine> rifts = new ArrayList<>();
    /**
     * Action age at which the planned rifts erupt. startRift sets it to a far-off value until the
     * slash computes the real one.
     */
    private int riftEruptAge;

    /**
     * End points of the current beam sweep. beamHitTimes keeps the actionAge of each victim's last
     * beam hit, to space hits BEAM_HIT_INTERVAL apart.
     */
    private Vec3 beamFrom;
    private Vec3 beamTo;
    private int beamPasses;
    private int beamPassTicks;
    private double beamWidth;
    private final Map<UUID, Integer> beamHitTimes = new HashMap<>();

    /**
     * A pending impact scheduled by launchMeteor or launchComet. tickMeteors counts ticks down
     * every aiStep and triggers the blast at zero, even after the action that launched it has
     * ended.
     */
    private static final class Meteor {
        private final Vec3 impact;
        private final boolean great;
        private int ticks;

        private Meteor(Vec3 impact, int ticks, boolean great) {
            this.impact = impact;
            this.ticks = ticks;
            this.great = great;
        }
    }

    private int starfallCount;
    private int starfallLaunched;
    private boolean greatStarLaunched;
    private int starfallLastLaunchAge;
    private final List<Meteor> meteors = new ArrayList<>();

    /**
     * A victim raised by the gravity action. It records the starting Y, a target height 12 to 17
     * blocks above it, a spin sign of plus or minus 1, and its starting angle around the giant.
     */
    private static final class Lifted {
        private final LivingEntity entity;
        private final double startY;
        private final double height;
        private final double spin;
        private final double angle;

        private Lifted(LivingEntity entity, double startY, double height, double spin, double angle) {
            this.entity = entity;
            this.startY = startY;
            this.height = height;
            this.spin = spin;
            this.angle = angle;
        }
    }

    /**
     * A victim being driven into the ground. tickCrushing measures how far it dropped from startY
     * once it lands.
     */
    private static final class Crushing {
        private final LivingEntity entity;
        private final double startY;
        private int ticks;

        private Crushing(LivingEntity entity, double startY) {
            this.entity = entity;
            this.startY = startY;
        }
    }

    private final List<Lifted> lifted = new ArrayList<>();
    private final List<Crushing> crushing = new ArrayList<>();

    /**
     * Minions still to be spawned during the current summon action. Any left over when the action
     * ends are discarded.
     */
    private int summonQueue;

    /**
     * singularityPos is the core. singularityDamageTaken and singularityBroken control an early
     * break, and debris holds the falling blocks being pulled inward.
     */
    private Vec3 singularityPos;
    private float singularityDamageTaken;
    private boolean singularityBroken;
    private final List<FallingBlockEntity> debris = new ArrayList<>();

    /**
     * An entity held in stasis, with the position it is pinned to and its earlier no-AI flag,
     * which unfreeze restores.
     */
    private static final class Frozen {
        private final LivingEntity entity;
        private final Vec3 at;
        private final boolean wasNoAi;

        private Frozen(LivingEntity entity, Vec3 at, boolean wasNoAi) {
            this.entity = entity;
            this.at = at;
            this.wasNoAi = wasNoAi;
        }
    }

    /**
     * A projectile stopped in stasis, with its velocity and no-gravity flag saved for
     * releaseStasis to restore.
     */
    private static final class FrozenProjectile {
        private final Projectile projectile;
        private final Vec3 velocity;
        private final boolean noGravity;

        private FrozenProjectile(Projectile projectile, Vec3 velocity, boolean noGravity) {
            this.projectile = projectile;
            this.velocity = velocity;
            this.noGravity = noGravity;
        }
    }

    /**
     * A stasis lance. It waits delay ticks, then moves by velocity each tick for at most life
     * ticks or until it hits.
     */
    private static final class Lance {
        private Vec3 pos;
        private final Vec3 velocity;
        private int delay;
        private int life;

        private Lance(Vec3 pos, Vec3 velocity, int delay, int life) {
            this.pos = pos;
            this.velocity = velocity;
            this.delay = delay;
            this.life = life;
        }
    }

    /**
     * Stasis bookkeeping. lances outlive the action, because tickLances runs every aiStep.
     */
    private final List<Frozen> frozen = new ArrayList<>();
    private final List<FrozenProjectile> frozenProjectiles = new ArrayList<>();
    private final List<Lance> lances = new ArrayList<>();
    private final List<LivingEntity> lanceVictims = new ArrayList<>();

    /**
     * UUID of the current foe. It is persisted so resolveCombatTarget can find the foe again after
     * the target reference is lost. lastBroadcastTargetUuid stops minions from being told the same
     * target again.
     */
    private UUID combatTargetUuid;
    private UUID lastBroadcastTargetUuid;
    private final List<UUID> minionUuids = new ArrayList<>();
    /**
     * One UUID per crystal slot, null when the slot is empty. isCrystalSlotAlive and
     * updateHealingCrystals set slots to null once their crystal is gone.
     */
    private final UUID[] crystalSlotUuids = new UUID[MAX_HEALING_CRYSTALS];
    private final List<UUID> dragonUuids = new ArrayList<>();
    private boolean crystalSystemInitialized;
    /**
     * false after construction and after loading, so recoverSummonRegistryOnce scans the
     * surroundings once per lifetime in memory.
     */
    private boolean summonRegistryRecovered;
    private int crystalResummonCooldown;

    /**
     * Client-side copies of the action state, set only in onSyncedDataUpdated and
     * tickClientAnimation. The fade fields keep the previous action's age for a blend of
     * CLIENT_FADE_TICKS.
     */
    private int clientAction = ACTION_NONE;
    private int clientActionAge;
    private int clientFadeAction = ACTION_NONE;
    private float clientFadeAge;
    private int clientFadeTicks;

    /**
     * The entity type passed in supplies its size and attributes. Only the experience reward is
     * set here.
     */
    public AncientGiantEndermanEntity(EntityType<? extends Monster> entityType, Level level) {
        super(entityType, level);
        this.xpReward = 2920;
    }

    /**
     * Base attributes. phaseForHealth depends on MAX_HEALTH and swipeHit depends on ATTACK_DAMAGE,
     * so changing them shifts phase thresholds and swipe damage.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 15000.0D)
                .add(Attributes.ATTACK_DAMAGE, 350.0D)
                .add(Attributes.ARMOR, 50.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 32.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.34D)
                .add(Attributes.FOLLOW_RANGE, 96.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.9D)
                .add(Attributes.ATTACK_KNOCKBACK, 4.0D)
                .add(Attributes.STEP_HEIGHT, 2.0D);
    }

    /**
     * Both synced values start at 0, so a client shows phase 0 and no action until the server
     * writes them.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_COMBAT_PHASE, 0);
        builder.define(DATA_ACTION_STATE, 0);
    }

    /**
     * Only idle goals are registered. Combat movement, facing and every attack are driven directly
     * from aiStep.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new FloatGoal(this));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.65D));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 80.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    /**
     * While fighting or acting, the goal selector's MOVE and LOOK flags are blocked, so the stroll
     * and look goals cannot override aiStep's own steering. JUMP is blocked only while an action
     * runs.
     */
    @Override
    protected void updateControlFlags() {
        super.updateControlFlags();
        if (this.getTarget() != null || this.action != ACTION_NONE) {
            this.goalSelector.setControlFlag(Goal.Flag.MOVE, false);
            this.goalSelector.setControlFlag(Goal.Flag.LOOK, false);
        }
        if (this.action != ACTION_NONE) {
            this.goalSelector.setControlFlag(Goal.Flag.JUMP, false);
        }
    }

    /**
     * This override ignores calls to push, so collisions and other callers of push do not move the
     * giant.
     */
    @Override
    public void push(double x, double y, double z) {
    }

    /**
     * Keeps the default spawn setup but turns off item pickup.
     */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType spawnType, SpawnGroupData spawnGroupData) {
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData);
        this.setCanPickUpLoot(false);
        return result;
    }

    /**
     * Writes combatPhase to synced data so a loaded giant shows its saved phase right away.
     */
    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        this.syncPhase();
    }

    /**
     * Only the persisted subset listed at PHASE_NBT is written. The target is saved by UUID
     * because the entity itself may not be loaded yet.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt(PHASE_NBT, this.combatPhase);
        tag.putInt(SUMMON_COOLDOWN_NBT, this.summonCooldown);
        tag.putInt(CRYSTAL_RESPAWN_COOLDOWN_NBT, this.crystalResummonCooldown);
        tag.putBoolean(CRYSTAL_SYSTEM_INITIALIZED_NBT, this.crystalSystemInitialized);
        if (this.combatTargetUuid != null) {
            tag.putUUID(COMBAT_TARGET_NBT, this.combatTargetUuid);
        }
    }

    /**
     * The phase is clamped to 0..3 and cooldowns to 0 or more. Saves without the crystal flag fall
     * back to treating phase 2 or above as already having crystals. Clearing
     * summonRegistryRecovered makes aiStep scan again for owned summons.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.combatPhase = Mth.clamp(tag.getInt(PHASE_NBT), 0, 3);
        this.summonCooldown = Math.max(0, tag.getInt(SUMMON_COOLDOWN_NBT));
        this.crystalResummonCooldown = Math.max(0, tag.getInt(CRYSTAL_RESPAWN_COOLDOWN_NBT));
        this.crystalSystemInitialized = tag.contains(CRYSTAL_SYSTEM_INITIALIZED_NBT)
                ? tag.getBoolean(CRYSTAL_SYSTEM_INITIALIZED_NBT)
                : this.combatPhase >= 2;
        this.combatTargetUuid = tag.hasUUID(COMBAT_TARGET_NBT) ? tag.getUUID(COMBAT_TARGET_NBT) : null;
        this.syncPhase();
        this.summonRegistryRecovered = false;
    }

    /**
     * Reads the synced value rather than the field, so it also works on the client.
     */
    public int getCombatPhase() {
        return this.entityData.get(DATA_COMBAT_PHASE);
    }

    /**
     * The server logic lives in aiStep. Only the client advances the animation clock here.
     */
    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            this.tickClientAnimation();
        }
    }

    /**
     * The order matters. Passive systems run every tick, even when calm, so pending meteors,
     * crushes and lances finish after their action ends. Target resolution and action choice run
     * only in combat phases.
     */
    @Override
    public void aiStep() {
        super.aiStep();
        if (!(this.level() instanceof ServerLevel serverLevel) || this.isDeadOrDying()) {
            return;
        }

        // Only a giant that has fought or set up crystals can have summons to find again, so a
        // fresh calm giant skips the scan.
        if (this.combatPhase > 0 || this.crystalSystemInitialized) {
            this.recoverSummonRegistryOnce(serverLevel);
        }
        this.tickRegeneration();
        this.syncPhaseForCurrentHealth(serverLevel);
        this.tickAura(serverLevel);
        this.tickDeepVoice(serverLevel);
        // Crystals are snapped into formation every tick so they follow the giant as it moves.
        if (this.crystalSystemInitialized) {
            this.updateHealingCrystals(serverLevel);
            this.tickHealingCrystalRespawn(serverLevel);
        }
        this.tickCooldowns();
        this.tickMeteors(serverLevel);
        this.tickCrushing(serverLevel);
        this.tickLances(serverLevel);
        if (this.tickCount % OWNED_MINION_LOYALTY_INTERVAL == 0) {
            this.tickGravityField(serverLevel);
        }

        // Phase 0 is the calm state: tickCalm drops the target, and nothing below runs.
        if (this.combatPhase == 0) {
            this.tickCalm(serverLevel);
            return;
        }

        // Losing a valid target aborts any action and calls clearCombatTarget, which also moves
        // the phase back to 0.
        LivingEntity rawTarget = this.resolveCombatTarget(serverLevel);
        if (rawTarget == null) {
            if (this.action != ACTION_NONE) {
                this.abortAction(serverLevel);
            }
            this.clearCombatTarget(serverLevel);
            this.getNavigation().stop();
            return;
        }

        if (this.tickCount % OWNED_MINION_LOYALTY_INTERVAL == 0) {
            this.enforceOwnedMinionLoyalty(serverLevel, rawTarget);
        }
        // Dragons only exist from phase 2, and they are ordered toward the current target every 20
        // ticks.
        if (this.combatPhase >= 2) {
            this.handleDragonSummons(serverLevel);
            this.commandOwnedDragons(serverLevel, rawTarget);
        }

        // A running action owns the tick: no new action is chosen and no walking happens until
        // endAction.
        if (this.action != ACTION_NONE) {
            this.tickAction(serverLevel, rawTarget);
            return;
        }

        // 9216 is 96 squared. In phase 1 the giant stops chasing a target farther than 96 blocks,
        // unless it carries the colossus tag and was called within the last 100 ticks.
        if (this.combatPhase == 1 && this.distanceToSqr(rawTarget) > 9216.0D
                && !(this.getTags().contains("divinity_ender_colossus_giant") && this.called())) {
            this.getNavigation().stop();
            // Between 96 and 128 blocks the escape counter resets. Beyond 128 it grows, and at 200
            // the combat target is dropped.
            if (this.distanceToSqr(rawTarget) > (double) PHASE_ONE_ESCAPE_DISTANCE * PHASE_ONE_ESCAPE_DISTANCE) {
                this.phaseOneEscapeTicks++;
                if (this.phaseOneEscapeTicks >= PHASE_ONE_ESCAPE_GRACE) {
                    this.clearCombatTarget(serverLevel);
                }
            } else {
                this.phaseOneEscapeTicks = 0;
            }
            return;
        }

        this.phaseOneEscapeTicks = 0;

        // A pending awakening takes priority over new attacks, but it waits for the current action
        // to finish because the action branch above returns first.
        if (this.pendingAwakenPhase > 0) {
            this.startAwaken(serverLevel, this.pendingAwakenPhase);
            return;
        }

        // New actions are tried only on every third tick and only with no global cooldown. If
        // chooseAction starts nothing, the giant keeps closing in this tick.
        if (this.globalCooldown <= 0 && this.tickCount % 3 == 0 && this.chooseAction(serverLevel, rawTarget)) {
            return;
        }
        this.approach(serverLevel, rawTarget);
    }

    /**
     * Every counter stops at 0. Any value of 0 or below means that ability is ready.
     */
    private void tickCooldowns() {
        if (this.globalCooldown > 0) this.globalCooldown--;
        if (this.swipeCooldown > 0) this.swipeCooldown--;
        if (this.strikeCooldown > 0) this.strikeCooldown--;
        if (this.graspCooldown > 0) this.graspCooldown--;
        if (this.riftCooldown > 0) this.riftCooldown--;
        if (this.beamCooldown > 0) this.beamCooldown--;
        if (this.starfallCooldown > 0) this.starfallCooldown--;
        if (this.gravityCooldown > 0) this.gravityCooldown--;
        if (this.singularityCooldown > 0) this.singularityCooldown--;
        if (this.stasisCooldown > 0) this.stasisCooldown--;
        if (this.blinkCooldown > 0) this.blinkCooldown--;
        if (this.summonCooldown > 0) this.summonCooldown--;
        if (this.dragonSummonCooldown > 0) this.dragonSummonCooldown--;
        if (this.projectileResponseCooldown > 0) this.projectileResponseCooldown--;
        if (this.wanderBlinkCooldown > 0) this.wanderBlinkCooldown--;
        if (this.ascendCooldown > 0) this.ascendCooldown--;
    }

    /**
     * A blink already in progress may finish with no target; any other action is aborted. On the
     * ground and off cooldown, the giant blinks to a safe spot 14 to 30 blocks away and rearms for
     * 900 to 1799 ticks.
     */
    private void tickCalm(ServerLevel level) {
        if (this.action != ACTION_NONE) {
            if (this.action == ACTION_BLINK) {
                this.tickAction(level, null);
            } else {
                this.abortAction(level);
            }
            return;
        }

        this.setTarget(null);
        if (this.wanderBlinkCooldown <= 0 && this.onGround()) {
            this.wanderBlinkCooldown = 900 + this.getRandom().nextInt(900);
            Optional<Vec3> destination = findSafeGiantDestination(level, this.position(), 14.0D, 30.0D, 20);
            destination.ifPresent(target -> this.beginBlink(level, target, BLINK_WANDER));
        }
    }

    /**
     * Turns at most 12 degrees per tick. Beyond 30 blocks it tries a reposition blink, beyond 10
     * it paths, and within 10 it stops.
     */
    private void approach(ServerLevel level, LivingEntity target) {
        double distance = this.horizontalDistanceTo(target);
        this.faceTowards(target.position(), 12.0F);
        this.getLookControl().setLookAt(target, 30.0F, 30.0F);

        if (distance > 30.0D && this.blinkCooldown <= 0 && this.startBlink(level, target, BLINK_REPOSITION)) {
            return;
        }

        if (distance > 10.0D) {
            // Repathing every 10 ticks, or when the path is done, follows a moving target without
            // rebuilding the path each tick.
            if (this.tickCount % 10 == 0 || this.getNavigation().isDone()) {
                // Pathing speed multiplier is 1.0 in phase 1, 1.1 in phase 2 and 1.2 in phase 3.
                double speed = this.combatPhase >= 3 ? 1.2D : this.combatPhase == 2 ? 1.1D : 1.0D;
                this.getNavigation().moveTo(target, speed);
            }
            // Checked every 20 ticks. Moving less than 1 block since the last check adds 20. After
            // two stalled checks in a row (40), the giant blinks to a ring around the target.
            if (this.tickCount % 20 == 0) {
                if (this.position().distanceToSqr(this.lastProgressPos) < 1.0D) {
                    this.stuckTicks += 20;
                } else {
                    this.stuckTicks = 0;
                }
                this.lastProgressPos = this.position();
                if (this.stuckTicks >= 40 && this.blinkCooldown <= 0 && this.startBlink(level, target, BLINK_REPOSITION)) {
                    this.stuckTicks = 0;
                }
            }
        } else {
            this.getNavigation().stop();
            this.stuckTicks = 0;
        }
    }

    /**
     * Singularity and stasis are checked first and skip the weighted draw. Stasis succeeds half
     * the time when it is ready. A summon is tried next. All remaining ready actions that fit the
     * distance and height go into parallel lists of codes and weights, and one is drawn in
     * proportion to its weight.
     */
    private boolean chooseAction(ServerLevel level, LivingEntity target) {
        double distance = this.horizontalDistanceTo(target);
        double height = target.getY() - this.getY();
        boolean visible = this.hasLineOfSight(target);
        int phase = this.combatPhase;

        if (phase >= 3 && this.singularityCooldown <= 0 && distance <= 56.0D && Math.abs(height) < 24.0D) {
            return this.startSingularity(level, target);
        }
        if (phase >= 3 && this.stasisCooldown <= 0 && distance <= 48.0D && target instanceof Player
                && this.getRandom().nextFloat() < 0.5F) {
            return this.startStasis(level);
        }
        if (this.summonCooldown <= 0 && this.startSummon(level)) {
            return true;
        }

        List<Integer> options = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();

        // Swipes reach higher in phase 3, allowing hits on targets up to 26 blocks above the
        // giant's feet.
        double reachUp = phase >= 3 ? 26.0D : 14.0D;
        // A phase-3 target more than 3 blocks above the ground below it counts as airborne, which
        // raises the swipe weight from 8 to 12.
        boolean airborne = phase >= 3 && target.getY() - groundY(level, target.getX(), target.getZ(), target.getY()) > 3.0D;
        boolean inMelee = distance <= SWIPE_REACH - 1.0D && height > -6.0D && height < reachUp;
        if (inMelee && this.swipeCooldown <= 0) {
            add(options, weights, ACTION_SWIPE, airborne ? 12 : 8);
        }
        if (this.strikeCooldown <= 0 && distance >= 6.0D) {
            // The negated blink code stands for a strike chain. The switch below reaches it
            // through default, which calls startStrikeChain.
            add(options, weights, -ACTION_BLINK, inMelee ? 2 : 4);
        }
        if (this.graspCooldown <= 0 && distance >= 14.0D && distance <= GRASP_RANGE - 2.0D
                && visible && target.getBbHeight() <= 8.0F) {
            add(options, weights, ACTION_GRASP, 3);
        }
        if (this.beamCooldown <= 0 && distance >= 16.0D && distance <= 64.0D && visible) {
            add(options, weights, ACTION_BEAM, 3);
        }
        if (this.riftCooldown <= 0 && distance >= 8.0D && distance <= 52.0D && Math.abs(height) < 10.0D) {
            add(options, weights, ACTION_RIFT, inMelee ? 1 : 3);
        }
        if (phase >= 2 && this.starfallCooldown <= 0 && distance >= 10.0D && distance <= 64.0D) {
            add(options, weights, ACTION_STARFALL, 3);
        }
        if (phase >= 2 && this.gravityCooldown <= 0 && distance <= 30.0D) {
            add(options, weights, ACTION_GRAVITY, phase >= 3 ? 3 : 2);
        }
        if (phase >= 3 && this.ascendCooldown <= 0 && distance <= 40.0D && this.hasHeadroom(level)) {
            add(options, weights, ACTION_ASCEND, 4);
        }

        if (options.isEmpty()) return false;

        // Example: swipe 8, strike 2, rift 1 gives a total of 11. A roll of 9 becomes 1 after
        // subtracting 8 and -1 after subtracting 2, so the strike chain is chosen.
        int total = 0;
        for (int weight : weights) total += weight;
        int roll = this.getRandom().nextInt(total);
        // Starting from the last option covers the loop finding nothing, although a roll below the
        // total always stops inside the loop.
        int chosen = options.get(options.size() - 1);
        for (int i = 0; i < options.size(); i++) {
            roll -= weights.get(i);
            if (roll < 0) {
                chosen = options.get(i);
                break;
            }
        }

        return switch (chosen) {
            case ACTION_SWIPE -> this.startSwipe(level);
            case ACTION_GRASP -> this.startGrasp(level, target);
            case ACTION_RIFT -> this.startRift(level);
            case ACTION_BEAM -> this.startBeam(level);
            case ACTION_STARFALL -> this.startStarfall(level);
            case ACTION_GRAVITY -> this.startGravity(level);
            case ACTION_ASCEND -> this.startAscend(level, target);
            default -> this.startStrikeChain(level, target);
        };
    }

    /**
     * Keeps codes and weights at matching indexes in the two lists.
     */
    private static void add(List<Integer> options, List<Integer> weights, int option, int weight) {
        options.add(option);
        weights.add(weight);
    }

    /**
     * Phase 0 falls into the phase-1 value, because only 2 and 3 or more are tested.
     */
    private int byPhase(int one, int two, int three) {
        return this.combatPhase >= 3 ? three : this.combatPhase == 2 ? two : one;
    }

    /**
     * Every action goes through here. Stopping movement and updating control flags at once keeps
     * the goal selector from moving the giant during the first action tick.
     */
    private void startAction(int newAction) {
        this.action = newAction;
        this.actionAge = 0;
        // The low four bits carry the action; the serial above them lets a repeated action still sync.
        this.actionSerial = (this.actionSerial + 1) & 0x07FFFFFF;
        this.entityData.set(DATA_ACTION_STATE, (this.actionSerial << 4) | newAction);
        this.holdStill();
        this.updateControlFlags();
    }

    /**
     * Setting the wanted position to the current spot at speed 0 stops the move control from
     * continuing a previous walk order.
     */
    private void holdStill() {
        this.getNavigation().stop();
        this.getMoveControl().setWantedPosition(this.getX(), this.getY(), this.getZ(), 0.0D);
    }

    /**
     * cleanupAction runs while action still holds the old code, so it can branch on it. The synced
     * value keeps the serial and sets the code to 0, which the client reads as the end of the
     * action. The shared cooldown of 24, 16 or 10 ticks then holds back chooseAction.
     */
    private void endAction() {
        if (this.level() instanceof ServerLevel level) {
            this.cleanupAction(level);
        }
        this.action = ACTION_NONE;
        this.actionAge = 0;
        this.entityData.set(DATA_ACTION_STATE, this.actionSerial << 4);
        this.globalCooldown = this.byPhase(24, 16, 10);
        this.updateControlFlags();
    }

    /**
     * Used when the target is lost, when the giant calms down, and for any action other than a
     * blink in the calm state.
     */
    private void abortAction(ServerLevel level) {
        if (this.action == ACTION_SINGULARITY) {
            this.dissolveDebris(level);
        }
        this.endAction();
    }

    /**
     * Shared teardown for every way an action ends. It restores gravity after an ascend, drops the
     * held and lifted victims, forgets planned rifts, unfreezes everything in stasis and clears
     * beam hit times. Pending meteors, crushes and lances are left alone, so they still land.
     */
    private void cleanupAction(ServerLevel level) {
        if (this.action == ACTION_ASCEND) {
            this.setNoGravity(false);
            this.fallDistance = 0.0F;
        }
        this.releaseGrasp();
        this.lifted.clear();
        this.rifts.clear();
        releaseStasis(level);
        this.beamHitTimes.clear();
        if (this.action == ACTION_SINGULARITY) {
            this.dissolveDebris(level);
        }
    }

    /**
     * Movement is pinned every action tick. Actions that move the giant (blink, ascend) set
     * position or velocity themselves inside their tick method.
     */
    private void tickAction(ServerLevel level, LivingEntity target) {
        this.actionAge++;
        this.holdStill();
        switch (this.action) {
            case ACTION_BLINK -> this.tickBlink(level, target);
            case ACTION_SWIPE -> this.tickSwipe(level, target);
            case ACTION_GRASP -> this.tickGrasp(level, target);
            case ACTION_RIFT -> this.tickRift(level, target);
            case ACTION_BEAM -> this.tickBeam(level, target);
            case ACTION_STARFALL -> this.tickStarfall(level, target);
            case ACTION_GRAVITY -> this.tickGravity(level, target);
            case ACTION_SUMMON -> this.tickSummon(level, target);
            case ACTION_AWAKEN -> this.tickAwaken(level, target);
            case ACTION_SINGULARITY -> this.tickSingularity(level, target);
            case ACTION_STASIS -> this.tickStasis(level, target);
            // Stagger does nothing but wait. Its effects come from tickRegeneration and hurt
            // checking the action code.
            case ACTION_STAGGER -> {
                if (this.actionAge >= STAGGER_TICKS) this.endAction();
            }
            case ACTION_ASCEND -> this.tickAscend(level, target);
            default -> this.endAction();
        }
    }

    /**
     * Extra blinks in the chain: 0 to 1 in phase 1, 1 to 2 in phase 2, 2 to 4 in phase 3. The
     * cooldown is 240, 180 or 120 plus up to 59 random ticks.
     */
    private boolean startStrikeChain(ServerLevel level, LivingEntity target) {
        this.strikeChainRemaining = this.byPhase(
                this.getRandom().nextInt(2),
                1 + this.getRandom().nextInt(2),
                2 + this.getRandom().nextInt(3));
        this.strikeCooldown = this.byPhase(240, 180, 120) + this.getRandom().nextInt(60);
        return this.startBlink(level, target, BLINK_STRIKE);
    }

    /**
     * Strike blinks land 6 to 9 blocks from the target, evade blinks 26 to 52 blocks away from it,
     * and reposition blinks 7 to 13 (phase 3) or 9 to 15 blocks from it. If no safe spot is found,
     * only a 20-tick blink cooldown is set and the caller gets false.
     */
    private boolean startBlink(ServerLevel level, LivingEntity target, int kind) {
        Optional<Vec3> destination;
        if (kind == BLINK_STRIKE) {
            destination = findSafeGiantDestination(level, target.position(),
                    STRIKE_RADIUS - 1.5D, STRIKE_RADIUS + 1.5D, 24);
        } else if (kind == BLINK_EVADE) {
            destination = this.destinationAwayFrom(level, target, 26.0D, 52.0D);
        } else {
            double min = this.combatPhase >= 3 ? 7.0D : 9.0D;
            destination = findSafeGiantDestination(level, target.position(), min, min + 6.0D, 24);
        }
        if (destination.isEmpty()) {
            this.blinkCooldown = 20;
            return false;
        }
        this.beginBlink(level, destination.get(), kind);
        return true;
    }

    /**
     * The 50-tick cooldown covers the 20-tick blink plus 30 ticks. The landing marker effect is
     * shown at once, so the destination is visible before the teleport.
     */
    private void beginBlink(ServerLevel level, Vec3 destination, int kind) {
        this.blinkDestination = destination;
        this.blinkKind = kind;
        this.blinkCooldown = BLINK_DISSOLVE_TICKS + BLINK_ARRIVE_TICKS + 30;
        this.startAction(ACTION_BLINK);
        AncientEnderFx.blinkMark(level, destination, BLINK_ARRIVE_TICKS);
        level.playSound(null, this.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE,
                Math.max(3.0F, this.phaseVoiceVolume() * 0.5F), 0.5F);
        if (kind == BLINK_STRIKE) {
            level.playSound(null, BlockPos.containing(destination), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 4.0F, 0.5F);
        }
    }

    /**
     * The teleport happens exactly at age 10. If the giant's box would collide at the stored
     * destination because terrain changed, a spot within 5 blocks of it is tried, and the blink is
     * cancelled if none fits.
     */
    private void tickBlink(ServerLevel level, LivingEntity target) {
        if (target != null) {
            this.faceTowards(target.position(), 15.0F);
        }
        if (this.actionAge == BLINK_DISSOLVE_TICKS) {
            Vec3 to = this.blinkDestination;
            AABB moved = this.getBoundingBox().move(to.x - this.getX(), to.y - this.getY(), to.z - this.getZ());
            if (!level.noCollision(this, moved)) {
                Optional<Vec3> retry = findSafeGiantDestination(level, to, 0.0D, 5.0D, 12);
                if (retry.isEmpty()) {
                    this.endAction();
                    return;
                }
                to = retry.get();
            }
            Vec3 from = this.position();
            AncientEnderFx.blinkOut(level, from, this.yBodyRot);
            this.teleportTo(to.x, to.y, to.z);
            this.setDeltaMovement(Vec3.ZERO);
            this.hurtMarked = true;
            this.fallDistance = 0.0F;
            if (target != null) {
                this.faceTowards(target.position(), 360.0F);
            }
            // Crystals are moved at once after the teleport so their formation and beams do not
            // lag behind the new position.
            if (this.crystalSystemInitialized) {
                this.updateHealingCrystals(level);
            }
            float volume = Math.max(4.0F, this.phaseVoiceVolume() * 0.75F);
            level.playSound(null, BlockPos.containing(from), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, volume, this.phaseVoicePitch());
            level.playSound(null, BlockPos.containing(to), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, volume * 1.15F, this.phaseVoicePitch());

            boolean strike = this.blinkKind == BLINK_STRIKE;
            AncientEnderFx.blinkIn(level, to, strike);
            if (strike) {
                this.voidImplosion(level, to.add(0.0D, 1.0D, 0.0D), STRIKE_RADIUS, 190.0F,
                        60.0F, 1.3D, this.combatPhase >= 2 ? 3.5F : 0.0F, 1.6F);
            }
        }

        // After a strike blink the giant recovers for 12, 9 or 6 ticks depending on phase; other
        // blinks wait 10.
        int recover = this.blinkKind == BLINK_STRIKE ? this.byPhase(12, 9, 6) : BLINK_ARRIVE_TICKS;
        if (this.actionAge >= BLINK_DISSOLVE_TICKS + recover) {
            // A chained strike calls startBlink again, and startAction resets actionAge to 0, so
            // each link runs the full 10-tick dissolve.
            if (this.blinkKind == BLINK_STRIKE && this.strikeChainRemaining > 0 && this.isValidCombatTarget(target)) {
                this.strikeChainRemaining--;
                if (this.startBlink(level, target, BLINK_STRIKE)) {
                    return;
                }
            }
            this.endAction();
        }
    }

    /**
     * Flattens the direction from the threat to the giant, using +X when the two overlap. For
     * example, with bounds 26 to 52, the preferred point lies that far out on the far side. The
     * search looks within 14 blocks of it, then falls back to any spot in the distance band around
     * the giant.
     */
    private Optional<Vec3> destinationAwayFrom(ServerLevel level, Entity threat, double minDistance, double maxDistance) {
        Vec3 away = this.position().subtract(threat.position());
        away = new Vec3(away.x, 0.0D, away.z);
        away = away.lengthSqr() < 0.01D ? new Vec3(1.0D, 0.0D, 0.0D) : away.normalize();
        Vec3 preferred = this.position().add(away.scale(minDistance + this.getRandom().nextDouble() * (maxDistance - minDistance)));
        Optional<Vec3> destination = findSafeGiantDestination(level, preferred, 0.0D, 14.0D, 28);
        if (destination.isEmpty()) {
            destination = findSafeGiantDestination(level, this.position(), minDistance, maxDistance, 32);
        }
        return destination;
    }

    /**
     * Swings: 1 or 2 in phase 1, 2 in phase 2, 3 in phase 3. The cooldown of 36, 28 or 20 ticks
     * starts counting during the action itself.
     */
    private boolean startSwipe(ServerLevel level) {
        this.swipeCount = this.byPhase(1 + this.getRandom().nextInt(2), 2, 3);
        this.swipeCooldown = this.byPhase(36, 28, 20);
        this.startAction(ACTION_SWIPE);
        level.playSound(null, this.blockPosition(), SoundEvents.ENDERMAN_SCREAM, SoundSource.HOSTILE, 2.5F, 0.6F);
        return true;
    }

    /**
     * Example: at actionAge 31, swing 1 is at tick 11 with side -1, so the hit for the second,
     * opposite-side swing lands on this tick.
     */
    private void tickSwipe(ServerLevel level, LivingEntity target) {
        int swing = this.actionAge / SWIPE_PERIOD;
        int t = this.actionAge % SWIPE_PERIOD;
        float side = swing % 2 == 0 ? 1.0F : -1.0F;
        // The giant keeps turning toward the target until tick 8 of each swing, then locks its
        // facing so the arc can be dodged.
        if (target != null && t < SWIPE_HIT_TICK - 3) {
            this.faceTowards(target.position(), 14.0F);
            this.getLookControl().setLookAt(target, 30.0F, 30.0F);
        }

        if (t == SWIPE_HIT_TICK - 4) {
            AncientEnderFx.swipe(level, this.shoulder(side), this.yBodyRot, side);
            level.playSound(null, this.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 4.0F, 0.5F);
        }
        if (t == SWIPE_HIT_TICK) {
            this.swipeHit(level, side);
        }

        // The action ends after swipeCount * 20 ticks, for example 60 for three swings.
        if (this.actionAge >= this.swipeCount * SWIPE_PERIOD) {
            this.endAction();
        }
    }

    /**
     * Damage is 75% of ATTACK_DAMAGE, 262.5 at the default 350. Vertical reach is 18 blocks, or 28
     * in phase 3, and at most 3 blocks below the giant's feet.
     */
    private void swipeHit(ServerLevel level, float side) {
        Vec3 forward = forward(this.yBodyRot);
        float damage = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.75F;
        boolean hit = false;
        double reachUp = this.combatPhase >= 3 ? 28.0D : 18.0D;
        for (LivingEntity victim : this.hostileVictims(level,
                this.getBoundingBox().inflate(SWIPE_REACH + 2.0D, reachUp, SWIPE_REACH + 2.0D))) {
            double dx = victim.getX() - this.getX();
            double dz = victim.getZ() - this.getZ();
            double distance = Math.sqrt(dx * dx + dz * dz);
            double dy = victim.getY() - this.getY();
            if (distance > SWIPE_REACH + victim.getBbWidth() * 0.5D || dy < -3.0D || dy > reachUp) {
                continue;
            }
            // Horizontal cosine between the direction to the victim and the facing direction. A
            // victim right on the giant's centre counts as straight ahead.
            double cos = distance < 0.001D ? 1.0D : (dx * forward.x + dz * forward.z) / distance;
            if (distance > SWIPE_CLOSE && cos < SWIPE_MIN_COS) {
                continue;
            }
            strike(victim, this.damageSources().mobAttack(this), damage);
            // The launch origin sits 3 blocks to the swing side and 2 blocks behind the victim, so
            // victims are knocked across the swing and away from the giant.
            Vec3 across = new Vec3(-forward.z, 0.0D, forward.x).scale(-side);
            Vec3 origin = victim.position().subtract(across.scale(3.0D)).subtract(forward.scale(2.0D));
            this.launch(victim, origin, 1.9D, 0.75D);
            hit = true;
        }
        if (hit) {
            level.playSound(null, this.blockPosition(), SoundEvents.WARDEN_ATTACK_IMPACT, SoundSource.HOSTILE, 4.0F, 0.6F);
        }
    }

    /**
     * Clears the leftover grasp state from the last use before the catch check at tick 14 can run.
     */
    private boolean startGrasp(ServerLevel level, LivingEntity target) {
        this.graspVictim = null;
        this.graspMissed = false;
        this.graspDamageTaken = 0.0F;
        this.graspCooldown = this.byPhase(300, 240, 180) + this.getRandom().nextInt(60);
        this.startAction(ACTION_GRASP);
        level.playSound(null, this.blockPosition(), SoundEvents.ENDERMAN_STARE, SoundSource.HOSTILE, 5.0F, 0.5F);
        return true;
    }

    /**
     * Before tick 14 the giant turns toward the target. At tick 14 it catches a living, visible
     * target within 50 blocks that is at most 8 tall, or marks a miss. Once missed, the action
     * ends at tick 24.
     */
    private void tickGrasp(ServerLevel level, LivingEntity target) {
        if (this.graspVictim == null && !this.graspMissed) {
            if (target != null) {
                this.faceTowards(target.position(), 15.0F);
                this.getLookControl().setLookAt(target, 30.0F, 30.0F);
            }
            if (this.actionAge >= GRASP_CATCH_TICK) {
                if (target != null && target.isAlive() && this.distanceTo(target) <= 50.0D
                        && this.hasLineOfSight(target) && target.getBbHeight() <= 8.0F) {
                    this.graspVictim = target;
                    target.stopRiding();
                    level.playSound(null, target.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 3.0F, 0.5F);
                    level.playSound(null, target.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 3.0F, 1.6F);
                } else {
                    this.graspMissed = true;
                }
            }
        }

        if (this.graspMissed) {
            if (this.actionAge >= GRASP_MISS_TOTAL) this.endAction();
            return;
        }

        LivingEntity victim = this.graspVictim;
        if (victim == null) return;

        Vec3 forward = forward(this.yBodyRot);
        Vec3 hold = new Vec3(this.getX() + forward.x * 11.0D, this.getY() + 14.5D, this.getZ() + forward.z * 11.0D);

        // The hold breaks when the victim dies, leaves the level, switches to creative or
        // spectator, or ends up more than 48 blocks from the hand point.
        boolean lost = !victim.isAlive() || victim.isRemoved() || victim.level() != level
                || (victim instanceof Player player && (player.isCreative() || player.isSpectator()))
                || victim.position().distanceTo(hold) > 48.0D;
        if (lost || this.graspDamageTaken >= GRASP_BREAK_DAMAGE) {
            if (!lost) {
                level.playSound(null, victim.blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 3.0F, 0.5F);
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, victim.getX(), victim.getY() + 1.0D, victim.getZ(), 40, 0.6D, 0.8D, 0.6D, 0.3D);
            }
            // The next tick ends the action through the miss branch, because actionAge is already
            // past GRASP_MISS_TOTAL.
            this.releaseGrasp();
            this.actionAge = Math.max(this.actionAge, GRASP_HURL_TICK);
            this.graspMissed = true;
            if (this.actionAge >= GRASP_HURL_TICK + 6) this.endAction();
            return;
        }

        // Until tick 32 the victim is pulled toward the hand at 0.30 + 0.12 per block of distance,
        // capped at 1.7. For example 10 blocks gives 1.5. Inside one step the victim snaps onto
        // the point.
        if (this.actionAge < GRASP_HURL_TICK) {
            Vec3 toHold = hold.subtract(victim.position());
            double distance = toHold.length();
            Vec3 velocity;
            if (this.actionAge < GRASP_HOLD_TICK) {
                double speed = Math.min(1.7D, 0.30D + distance * 0.12D);
                velocity = distance < speed ? toHold : toHold.normalize().scale(speed);
            } else {
                velocity = toHold.scale(0.4D);
                // Crush hits land 6, 14 and 22 ticks into the hold, at ages 38, 46 and 54. The
                // sound pitch rises with each hit.
                int crush = this.actionAge - GRASP_HOLD_TICK;
                if (crush == 6 || crush == 14 || crush == 22) {
                    strike(victim, this.damageSources().mobAttack(this), GRASP_CRUSH_DAMAGE);
                    level.sendParticles(ParticleTypes.REVERSE_PORTAL, victim.getX(), victim.getY() + victim.getBbHeight() * 0.5D,
                            victim.getZ(), 30, 0.4D, 0.4D, 0.4D, 0.25D);
                    level.playSound(null, victim.blockPosition(), SoundEvents.WARDEN_ATTACK_IMPACT,
                            SoundSource.HOSTILE, 2.5F, 0.5F + crush * 0.02F);
                }
            }
            holdInAir(victim, velocity);
            if (this.actionAge % 2 == 0) {
                Vec3 hand = new Vec3(this.getX() + forward.x * 12.5D, this.getY() + 15.5D, this.getZ() + forward.z * 12.5D);
                tether(level, hand, victim.position().add(0.0D, victim.getBbHeight() * 0.5D, 0.0D));
            }
        } else if (this.actionAge == GRASP_HURL_TICK) {
            this.releaseGrasp();
            if (this.combatPhase >= 2 && this.getRandom().nextBoolean()) {
                victim.setDeltaMovement(forward.x * 0.4D, -3.4D, forward.z * 0.4D);
                this.crushing.add(new Crushing(victim, victim.getY()));
                level.playSound(null, victim.blockPosition(), SoundEvents.ENDER_DRAGON_FLAP, SoundSource.HOSTILE, 4.0F, 0.5F);
            } else {
                Vec3 side = new Vec3(-forward.z, 0.0D, forward.x).scale(this.getRandom().nextBoolean() ? 0.8D : -0.8D);
                Vec3 throwDirection = forward.add(side).normalize();
                victim.setDeltaMovement(throwDirection.x * 2.6D, 1.1D, throwDirection.z * 2.6D);
                level.playSound(null, victim.blockPosition(), SoundEvents.ENDER_DRAGON_FLAP, SoundSource.HOSTILE, 4.0F, 0.7F);
            }
            victim.hasImpulse = true;
            victim.hurtMarked = true;
            // With graspMissed set, the next tick ends the action through the miss branch.
            this.graspMissed = true;
        }

        if (this.actionAge >= GRASP_TOTAL_TICKS) this.endAction();
    }

    private void releaseGrasp() {
        this.graspVictim = null;
    }

    /**
     * Rewriting velocity every tick and clearing fallDistance keeps a held victim airborne without
     * building fall damage. Mobs also stop pathing.
     */
    private static void holdInAir(LivingEntity victim, Vec3 velocity) {
        victim.setDeltaMovement(velocity);
        victim.fallDistance = 0.0F;
        victim.setOnGround(false);
        victim.hasImpulse = true;
        victim.hurtMarked = true;
        if (victim instanceof Mob mob) mob.getNavigation().stop();
    }

    /**
     * Particle line with about 1.2 points per block, at least 4 steps. For example 10 blocks gives
     * 12 steps and 13 particles, every third one a portal particle.
     */
    private static void tether(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 delta = to.subtract(from);
        int steps = Math.max(4, (int) (delta.length() * 1.2D));
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.add(delta.scale((double) i / steps));
            level.sendParticles(i % 3 == 0 ? ParticleTypes.REVERSE_PORTAL : ANCIENT_ENDER_DUST,
                    p.x, p.y, p.z, 1, 0.08D, 0.08D, 0.08D, 0.0D);
        }
    }

    private static final DustParticleOptions ANCIENT_ENDER_DUST =
            new DustParticleOptions(new Vector3f(0.55F, 0.10F, 0.90F), 2.2F);
    /**
     * Game time until which the colossus-tagged giant ignores the phase-1 range stop. stayCalled
     * sets it.
     */
    private long calledUntil;

    /**
     * The far-off erupt age keeps the eruption and end checks in tickRift from firing before the
     * slash sets the real age. Half of the int maximum leaves room for the +12 in the end check
     * without overflow.
     */
    private boolean startRift(ServerLevel level) {
        this.riftCooldown = this.byPhase(200, 160, 120) + this.getRandom().nextInt(40);
        this.rifts.clear();
        this.riftEruptAge = Integer.MAX_VALUE / 2;
        this.startAction(ACTION_RIFT);
        level.playSound(null, this.blockPosition(), SoundEvents.ENDERMAN_SCREAM, SoundSource.HOSTILE, 4.0F, 0.5F);
        return true;
    }

    private void tickRift(ServerLevel level, LivingEntity target) {
        if (this.actionAge < RIFT_SLASH_TICK && target != null) {
            this.faceTowards(target.position(), 12.0F);
        }

        // Example: a target 20 blocks away gives a length of 32 (clamped to 24..56), open =
        // ceil(32 / 3) = 11, eruption at 14 + 11 + 14 = 39, and the action ends at 51.
        if (this.actionAge == RIFT_SLASH_TICK) {
            double distance = target != null ? this.horizontalDistanceTo(target) : 24.0D;
            double length = Mth.clamp(distance + 12.0D, 24.0D, 56.0D);
            // Phase 3 cuts three lines at -22, 0 and 22 degrees. Phase 2 cuts two lines at plus
            // and minus 13 degrees 60% of the time. Otherwise one straight line is cut.
            float[] angles = this.combatPhase >= 3 ? new float[]{-22.0F, 0.0F, 22.0F}
                    : this.combatPhase == 2 && this.getRandom().nextFloat() < 0.6F
                    ? new float[]{-13.0F, 13.0F} : new float[]{0.0F};
            int open = Mth.ceil(length / RIFT_SPEED);
            for (float angle : angles) {
                Vec3 direction = forward(this.yBodyRot + angle);
                Vec3 start = new Vec3(this.getX() + direction.x * 4.0D, this.getY(),
                        this.getZ() + direction.z * 4.0D);
                Vec3 end = start.add(direction.scale(length));
                this.rifts.add(new RiftLine(start, end));
                AncientEnderFx.rift(level, start, end, open, RIFT_ERUPT_DELAY);
            }
            this.riftEruptAge = RIFT_SLASH_TICK + open + RIFT_ERUPT_DELAY;
            level.playSound(null, this.blockPosition(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 4.0F, 0.6F);
            level.playSound(null, this.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 5.0F, 0.5F);
        }

        if (this.actionAge == this.riftEruptAge) {
            for (RiftLine line : this.rifts) {
                eruptRift(level, line);
            }
            this.rifts.clear();
        }

        // The age > RIFT_SLASH_TICK check keeps this from ending the action before the slash has
        // set riftEruptAge.
        if (this.actionAge > RIFT_SLASH_TICK && this.actionAge >= this.riftEruptAge + 12) {
            this.endAction();
        }
    }

    /**
     * Damages victims within 2.6 blocks, plus half their width, of the line horizontally, and from
     * 4 below to 9 above its start height. Each is launched away from the nearest point on the
     * line.
     */
    private void eruptRift(ServerLevel level, RiftLine line) {
        AncientEnderFx.riftErupt(level, line.start, line.end);
        Vec3 middle = line.start.add(line.end).scale(0.5D);
        level.playSound(null, BlockPos.containing(middle), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 5.0F, 0.6F);
        level.playSound(null, BlockPos.containing(middle), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 5.0F, 0.5F);

        AABB area = new AABB(line.start, line.end).inflate(RIFT_HALF_WIDTH + 2.0D, 10.0D, RIFT_HALF_WIDTH + 2.0D);
        for (LivingEntity victim : this.hostileVictims(level, area)) {
            double distance = distanceToSegmentXZ(victim.position(), line.start, line.end);
            double dy = victim.getY() - line.start.y;
            if (distance > RIFT_HALF_WIDTH + victim.getBbWidth() * 0.5D || dy < -4.0D || dy > 9.0D) continue;
            strike(victim, this.damageSources().mobAttack(this), RIFT_DAMAGE);
            Vec3 closest = closestOnSegmentXZ(victim.position(), line.start, line.end);
            this.launch(victim, closest, 0.5D, 1.5D);
        }

        // Walks the line in 0.8-block steps with a sine wobble plus random jitter. The centre lane
        // always tears 1 to 2 blocks deep. Each side lane tears 1 block 45% of the time.
        if (canGrief(level)) {
            Vec3 delta = line.end.subtract(line.start);
            double length = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
            Vec3 direction = new Vec3(delta.x / length, 0.0D, delta.z / length);
            Vec3 across = new Vec3(-direction.z, 0.0D, direction.x);
            int effects = 0;
            for (double s = 0.0D; s <= length; s += 0.8D) {
                double jitter = Math.sin(s * 0.7D) * 0.6D + (this.getRandom().nextDouble() - 0.5D) * 0.8D;
                for (int lane = -1; lane <= 1; lane++) {
                    if (lane != 0 && this.getRandom().nextFloat() < 0.55F) continue;
                    double x = line.start.x + direction.x * s + across.x * (jitter + lane);
                    double z = line.start.z + direction.z * s + across.z * (jitter + lane);
                    BlockPos surface = surfaceBlock(level, Mth.floor(x), Mth.floor(z), Mth.floor(line.start.y));
                    if (surface == null) continue;
                    int depth = lane == 0 ? 1 + this.getRandom().nextInt(2) : 1;
                    for (int d = 0; d < depth; d++) {
                        BlockPos pos = surface.below(d);
                        // The break effect plays on every third block actually removed, which
                        // limits the particle count along long rifts.
                        if (tearBlock(level, pos, effects % 3 == 0)) effects++;
                    }
                }
            }
        }
    }

    /**
     * Phase 2 and above sweeps twice. Each pass lasts 50, 40 or 32 ticks and reaches 12 blocks to
     * each side of the aim point, or 16 in phase 3.
     */
    private boolean startBeam(ServerLevel level) {
        this.beamPasses = this.combatPhase >= 2 ? 2 : 1;
        this.beamPassTicks = this.byPhase(50, 40, 32);
        this.beamWidth = this.combatPhase >= 3 ? 16.0D : 12.0D;
        this.beamCooldown = this.byPhase(360, 280, 220) + this.getRandom().nextInt(60);
        this.beamHitTimes.clear();
        this.startAction(ACTION_BEAM);
        level.playSound(null, this.blockPosition(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 5.0F, 0.6F);
        level.playSound(null, this.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 5.0F, 0.5F);
        return true;
    }

    /**
     * Example for phase 2: after a 24-tick charge, two 40-tick passes fire, and the action ends
     * once firing reaches 90, at actionAge 114.
     */
    private void tickBeam(ServerLevel level, LivingEntity target) {
        if (this.actionAge < BEAM_CHARGE_TICKS) {
            if (target != null) {
                this.faceTowards(target.position(), 10.0F);
                this.getLookControl().setLookAt(target, 30.0F, 30.0F);
            }
            return;
        }

        int firing = this.actionAge - BEAM_CHARGE_TICKS;
        int pass = firing / this.beamPassTicks;
        int t = firing % this.beamPassTicks;
        if (pass >= this.beamPasses) {
            if (firing >= this.beamPasses * this.beamPassTicks + 10) this.endAction();
            return;
        }

        // At the start of each pass the sweep is laid across the aim direction, 5 blocks deep
        // through the aim point. Odd passes sweep the opposite way, so two passes form an X across
        // the target's position.
        if (t == 0) {
            Vec3 aim = target != null ? target.position() : this.position().add(forward(this.yBodyRot).scale(24.0D));
            Vec3 toAim = new Vec3(aim.x - this.getX(), 0.0D, aim.z - this.getZ());
            Vec3 forward = toAim.lengthSqr() < 0.0001D ? forward(this.yBodyRot) : toAim.normalize();
            Vec3 across = new Vec3(-forward.z, 0.0D, forward.x);
            double sign = pass % 2 == 0 ? 1.0D : -1.0D;
            this.beamFrom = aim.subtract(across.scale(this.beamWidth * sign)).subtract(forward.scale(5.0D));
            this.beamTo = aim.add(across.scale(this.beamWidth * sign)).add(forward.scale(5.0D));
            AncientEnderFx.beam(level, this.getId(), this.beamFrom, this.beamTo, this.beamPassTicks);
            level.playSound(null, this.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 5.0F, 0.6F);
            level.playSound(null, this.blockPosition(), SoundEvents.GUARDIAN_ATTACK, SoundSource.HOSTILE, 5.0F, 0.5F);
        }

        // The sweep point reaches the far end on the last tick of the pass, since t + 1 runs from
        // 1 to beamPassTicks.
        double f = (double) (t + 1) / this.beamPassTicks;
        Vec3 sweep = this.beamFrom.lerp(this.beamTo, f);
        this.faceTowards(sweep, 20.0F);
        this.getLookControl().setLookAt(sweep.x, sweep.y, sweep.z, 40.0F, 90.0F);

        Vec3 eye = this.beamOrigin();
        Vec3 direction = sweep.subtract(eye).normalize();
        // The ray goes 4 blocks past the sweep point, and the block hit (via SableCompat.clip)
        // shortens it. Victims are then checked against the eye-to-impact segment.
        Vec3 far = sweep.add(direction.scale(4.0D));
        BlockHitResult hit = SableCompat.clip(level,
                new ClipContext(eye, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 impact = hit.getType() == HitResult.Type.MISS ? far : hit.getLocation();

        AABB area = new AABB(eye, impact).inflate(BEAM_RADIUS + 1.0D);
        for (LivingEntity victim : this.hostileVictims(level, area)) {
            Vec3 center = victim.position().add(0.0D, victim.getBbHeight() * 0.5D, 0.0D);
            if (distanceToSegment(center, eye, impact) > BEAM_RADIUS + victim.getBbWidth() * 0.5D) continue;
            Integer last = this.beamHitTimes.get(victim.getUUID());
            if (last != null && this.actionAge - last < BEAM_HIT_INTERVAL) continue;
            this.beamHitTimes.put(victim.getUUID(), this.actionAge);
            strike(victim, this.damageSources().indirectMagic(this, this), BEAM_DAMAGE);
            victim.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 1), this);
        }

        // Tears tearable blocks in the 3x3x3 box around the hit whose centres lie within about 1.6
        // blocks (squared 2.6) of the impact point.
        if (hit.getType() == HitResult.Type.BLOCK && canGrief(level)) {
            BlockPos center = hit.getBlockPos();
            int effects = 0;
            for (BlockPos pos : BlockPos.betweenClosed(center.offset(-1, -1, -1), center.offset(1, 1, 1))) {
                if (pos.distToCenterSqr(impact) <= 2.6D && tearBlock(level, pos.immutable(), effects++ == 0)) {
                }
            }
        }
        if (t % 6 == 0) {
            level.playSound(null, BlockPos.containing(impact), SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 3.0F, 0.5F);
        }
    }

    /**
     * Point 18.2 blocks up and 1.4 forward of the feet, used as the origin of beam rays.
     */
    public Vec3 beamOrigin() {
        Vec3 forward = forward(this.yBodyRot);
        return new Vec3(this.getX() + forward.x * 1.4D, this.getY() + EYE_HEIGHT, this.getZ() + forward.z * 1.4D);
    }

    /**
     * Phases 2 and below launch 12 meteors. Phase 3 launches 16 and then a great star; setting
     * greatStarLaunched to true below phase 3 skips it. The sky darkening lasts long enough for
     * every launch plus 70 ticks, for example 24 + 12 * 4 + 70 = 142.
     */
    private boolean startStarfall(ServerLevel level) {
        this.starfallCount = this.combatPhase >= 3 ? 16 : 12;
        this.starfallLaunched = 0;
        this.greatStarLaunched = this.combatPhase < 3;
        this.starfallLastLaunchAge = 0;
        this.starfallCooldown = this.byPhase(400, 400, 300) + this.getRandom().nextInt(80);
        this.startAction(ACTION_STARFALL);
        AncientEnderFx.darken(level, this.position(),
                STARFALL_RAISE_TICKS + this.starfallCount * STARFALL_INTERVAL + 70, 0.55F);
        level.playSound(null, this.blockPosition(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 6.0F, 0.5F);
        level.playSound(null, this.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 6.0F, 0.5F);
        return true;
    }

    private void tickStarfall(ServerLevel level, LivingEntity target) {
        if (target != null) this.faceTowards(target.position(), 10.0F);
        // Launches happen at ages 24, 28, and so on. With 12 meteors the last is at 68. Without a
        // target the count still rises, so the action still ends.
        if (this.actionAge >= STARFALL_RAISE_TICKS && this.starfallLaunched < this.starfallCount
                && (this.actionAge - STARFALL_RAISE_TICKS) % STARFALL_INTERVAL == 0) {
            if (target != null) launchMeteor(level, target, false, this.starfallLaunched);
            this.starfallLaunched++;
            this.starfallLastLaunchAge = this.actionAge;
        }
        // The great star launches 10 ticks after the last regular meteor.
        if (!this.greatStarLaunched && this.starfallLaunched >= this.starfallCount
                && this.actionAge >= this.starfallLastLaunchAge + METEOR_FLIGHT_TICKS - 16) {
            if (target != null) {
                launchMeteor(level, target, true, 0);
                level.playSound(null, this.blockPosition(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 8.0F, 0.5F);
            }
            this.greatStarLaunched = true;
            this.starfallLastLaunchAge = this.actionAge;
        }
        // The action ends 14 ticks after the last launch, while the meteors still in flight keep
        // counting down in tickMeteors.
        if (this.starfallLaunched >= this.starfallCount && this.greatStarLaunched
                && this.actionAge >= this.starfallLastLaunchAge + 14) {
            this.endAction();
        }
    }

    /**
     * The impact point leads the target by its horizontal velocity times half the flight time.
     * Every third regular meteor spreads with a spread factor of 1.5, the others with 6.5, and the
     * great star lands on the lead point exactly. The sky point is used only as the start of the
     * visual.
     */
    private void launchMeteor(ServerLevel level, LivingEntity target, boolean great, int index) {
        int flight = great ? GREAT_STAR_FLIGHT_TICKS : METEOR_FLIGHT_TICKS;
        Vec3 lead = target.getDeltaMovement().multiply(1.0D, 0.0D, 1.0D).scale(flight * 0.5D);
        double spread = great ? 0.0D : (index % 3 == 0 ? 1.5D : 6.5D);
        double x = target.getX() + lead.x + this.getRandom().nextGaussian() * spread;
        double z = target.getZ() + lead.z + this.getRandom().nextGaussian() * spread;
        double y = groundY(level, x, z, target.getY());
        Vec3 impact = new Vec3(x, y, z);
        double angle = this.getRandom().nextDouble() * Math.PI * 2.0D;
        double offset = 18.0D + this.getRandom().nextDouble() * 12.0D;
        Vec3 sky = impact.add(Math.cos(angle) * offset, great ? 90.0D : 70.0D, Math.sin(angle) * offset);
        meteors.add(new Meteor(impact, flight, great));
        AncientEnderFx.meteor(level, sky, impact, flight, great ? 2.8F : 1.0F);
    }

    /**
     * Runs every aiStep whatever the current action. An impact in an unloaded chunk is dropped
     * without a blast.
     */
    private void tickMeteors(ServerLevel level) {
        Iterator<Meteor> iterator = this.meteors.iterator();
        while (iterator.hasNext()) {
            Meteor meteor = iterator.next();
            if (--meteor.ticks > 0) continue;
            iterator.remove();
            if (!level.isLoaded(BlockPos.containing(meteor.impact))) continue;
            Vec3 at = meteor.impact.add(0.0D, 0.5D, 0.0D);
            if (meteor.great) {
                // Great star: radius 13, 320 down to 90 damage, explosion power 6.5. Regular
                // meteor: radius 6, 130 down to 40, power 3.
                voidImplosion(level, at, 13.0D, 320.0F, 90.0F, 1.6D, 6.5F, 3.2F);
            } else {
                voidImplosion(level, at, 6.0D, 130.0F, 40.0F, 0.9D, 3.0F, 1.3F);
            }
        }
    }

    /**
     * Orbit mode is used only in phase 3. Lifted is cleared so victims from an earlier gravity
     * action are not carried over.
     */
    private boolean startGravity(ServerLevel level) {
        this.gravityCooldown = this.byPhase(440, 440, 340) + this.getRandom().nextInt(80);
        this.gravityOrbit = this.combatPhase >= 3;
        this.lifted.clear();
        this.startAction(ACTION_GRAVITY);
        level.playSound(null, this.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 6.0F, 0.5F);
        level.playSound(null, this.blockPosition(), SoundEvents.ENDERMAN_SCREAM, SoundSource.HOSTILE, 4.0F, 0.5F);
        return true;
    }

    private void tickGravity(ServerLevel level, LivingEntity target) {
        if (target != null) this.faceTowards(target.position(), 8.0F);

        if (this.actionAge == GRAVITY_LIFT_TICK - 10) {
            AncientEnderFx.gravityLift(level, this.position(), (float) GRAVITY_RADIUS, 50);
        }
        // Every hostile victim within 36 blocks horizontally and at most 8 tall is dismounted and
        // recorded, with a height of 12 to 17 blocks.
        if (this.actionAge == GRAVITY_LIFT_TICK) {
            AABB area = this.getBoundingBox().inflate(GRAVITY_RADIUS, 24.0D, GRAVITY_RADIUS);
            for (LivingEntity victim : this.hostileVictims(level, area)) {
                if (this.horizontalDistanceTo(victim) > GRAVITY_RADIUS || victim.getBbHeight() > 8.0F) continue;
                victim.stopRiding();
                this.lifted.add(new Lifted(victim, victim.getY(), 12.0D + this.getRandom().nextDouble() * 5.0D,
                        this.getRandom().nextBoolean() ? 1.0D : -1.0D,
                        Math.atan2(victim.getZ() - this.getZ(), victim.getX() - this.getX())));
            }
            level.playSound(null, this.blockPosition(), SoundEvents.PORTAL_TRIGGER, SoundSource.HOSTILE, 4.0F, 0.6F);
        }

        if (this.actionAge > GRAVITY_LIFT_TICK && this.actionAge < GRAVITY_CRUSH_TICK) {
            Iterator<Lifted> iterator = this.lifted.iterator();
            while (iterator.hasNext()) {
                Lifted l = iterator.next();
                LivingEntity victim = l.entity;
                // Victims that died, changed level or became allies or creative are released
                // during the lift.
                if (!victim.isAlive() || victim.isRemoved() || victim.level() != level || !this.isHostileVictim(victim)) {
                    iterator.remove();
                    continue;
                }

                // Example: a lift height of 14.5 gives an orbit radius of 6.3 + 2.5 * 0.12 = 6.6
                // and a height of 12.5 + 2.25 = 14.75 above the giant, with a small bob. The
                // victim is steered toward its moving slot at up to 1.3 blocks per tick.
                if (this.gravityOrbit) {
                    double angle = l.angle + (this.actionAge - GRAVITY_LIFT_TICK) * 0.085D * l.spin;
                    double radius = 6.3D + (l.height - 12.0D) * 0.12D;
                    double height = 12.5D + (l.height - 12.0D) * 0.9D
                            + Math.sin(this.actionAge * 0.15D + l.angle) * 0.6D;
                    Vec3 slot = new Vec3(this.getX() + Math.cos(angle) * radius,
                            this.getY() + height, this.getZ() + Math.sin(angle) * radius);
                    Vec3 toSlot = slot.subtract(victim.position());
                    double distance = toSlot.length();
                    holdInAir(victim, distance < 1.2D ? toSlot
                            : toSlot.normalize().scale(Math.min(1.3D, 0.30D + distance * 0.15D)));
                } else {
                    // Without orbit, victims rise at 0.06 + 0.09 per block still to climb, capped
                    // at 0.42. For example 5 blocks to go gives 0.42. Above the target height they
                    // sink back gently while drifting slowly around the giant.
                    double dy = l.startY + l.height - victim.getY();
                    double vy = dy > 0.0D ? Math.min(0.42D, 0.06D + dy * 0.09D) : dy * 0.12D;
                    Vec3 around = new Vec3(victim.getX() - this.getX(), 0.0D, victim.getZ() - this.getZ());
                    Vec3 tangent = around.lengthSqr() < 0.0001D ? Vec3.ZERO
                            : new Vec3(-around.z, 0.0D, around.x).normalize().scale(0.05D * l.spin);
                    Vec3 v = victim.getDeltaMovement();
                    holdInAir(victim, new Vec3(v.x * 0.8D + tangent.x, vy, v.z * 0.8D + tangent.z));
                }
            }
        }

        if (this.actionAge == GRAVITY_CRUSH_TICK) {
            AncientEnderFx.gravityCrush(level, this.position(), (float) GRAVITY_RADIUS);
            level.playSound(null, this.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 6.0F, 0.5F);
            level.playSound(null, this.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 6.0F, 0.5F);

            List<LivingEntity> slammed = new ArrayList<>();
            // In orbit mode, half of the crushes fling every lifted victim outward for 90 damage
            // instead of slamming them down. Lifted is then cleared, so the slam loop below does
            // nothing.
            if (this.gravityOrbit && this.getRandom().nextBoolean()) {
                for (Lifted l : this.lifted) {
                    LivingEntity victim = l.entity;
                    if (!victim.isAlive() || victim.isRemoved()) continue;
                    Vec3 away = new Vec3(victim.getX() - this.getX(), 0.0D, victim.getZ() - this.getZ());
                    away = away.lengthSqr() < 0.0001D ? forward(this.yBodyRot) : away.normalize();
                    strike(victim, this.damageSources().mobAttack(this), 90.0F);
                    victim.setDeltaMovement(away.x * 2.4D, 0.8D, away.z * 2.4D);
                    victim.hasImpulse = true;
                    victim.hurtMarked = true;
                    slammed.add(victim);
                }
                AncientEnderFx.shockwave(level, this.position().add(0.0D, 14.0D, 0.0D), 22.0F, 2.0F);
                this.lifted.clear();
            }

            // Slammed victims get -3.4 vertical velocity and go to tickCrushing, which deals the
            // landing damage.
            for (Lifted l : this.lifted) {
                LivingEntity victim = l.entity;
                if (!victim.isAlive() || victim.isRemoved()) continue;
                victim.setDeltaMovement(0.0D, -3.4D, 0.0D);
                victim.hasImpulse = true;
                victim.hurtMarked = true;
                this.crushing.add(new Crushing(victim, victim.getY()));
                slammed.add(victim);
            }
            this.lifted.clear();

            AncientEnderFx.shockwave(level, this.position(), 18.0F, 1.6F);
            // Victims on the ground within 16 blocks that were not lifted take 110 damage and are
            // knocked back.
            for (LivingEntity victim : this.hostileVictims(level, this.getBoundingBox().inflate(16.0D, 4.0D, 16.0D))) {
                if (slammed.contains(victim) || !victim.onGround()) continue;
                if (this.horizontalDistanceTo(victim) > 16.0D) continue;
                strike(victim, this.damageSources().mobAttack(this), 110.0F);
                this.launch(victim, this.position(), 1.4D, 0.7D);
            }
        }

        if (this.actionAge >= GRAVITY_TOTAL_TICKS) this.endAction();
    }

    /**
     * While a victim is airborne and not in water, it is forced downward for up to 40 ticks. On
     * landing it takes 18 damage per block dropped, capped at 260 and scaled by 0.4 in water, for
     * example 180 for a 10-block drop. Drops of 1.5 blocks or less only remove the entry.
     */
    private void tickCrushing(ServerLevel level) {
        Iterator<Crushing> iterator = this.crushing.iterator();
        while (iterator.hasNext()) {
            Crushing c = iterator.next();
            LivingEntity victim = c.entity;
            c.ticks++;
            if (!victim.isAlive() || victim.isRemoved() || victim.level() != level) {
                iterator.remove();
                continue;
            }
            boolean water = victim.isInWater();
            if (!victim.onGround() && !water && c.ticks <= 40) {
                Vec3 v = victim.getDeltaMovement();
                victim.setDeltaMovement(v.x * 0.5D, Math.min(v.y, -2.4D), v.z * 0.5D);
                victim.hasImpulse = true;
                victim.hurtMarked = true;
                continue;
            }
            double drop = c.startY - victim.getY();
            if (drop > 1.5D) {
                float damage = (float) Math.min(260.0D, 18.0D * drop) * (water ? 0.4F : 1.0F);
                strike(victim, this.damageSources().mobAttack(this), damage);
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1), this);
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, victim.getX(), victim.getY() + 0.2D,
                        victim.getZ(), 30, 1.0D, 0.2D, 1.0D, 0.2D);
                level.playSound(null, victim.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 2.0F, 0.6F);
            }
            iterator.remove();
        }
    }

    /**
     * Returns false at the cap so chooseAction moves on to other options, with a 60-tick cooldown
     * before summoning is tried again.
     */
    private boolean startSummon(ServerLevel level) {
        int active = this.countLivingMinions();
        int max = this.byPhase(PHASE_ONE_MAX_MINIONS, PHASE_TWO_MAX_MINIONS, PHASE_THREE_MAX_MINIONS);
        if (active >= max) {
            this.summonCooldown = 60;
            return false;
        }

        // Example: phase 2 with 22 of 26 minions alive and 8 wanted gives a queue of 4.
        int wanted = this.byPhase(4 + this.getRandom().nextInt(3), 6 + this.getRandom().nextInt(4), 8 + this.getRandom().nextInt(5));
        this.summonQueue = Math.min(wanted, max - active);
        this.summonCooldown = this.byPhase(320, 260, 200) + this.getRandom().nextInt(80);
        this.startAction(ACTION_SUMMON);
        level.playSound(null, this.blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 3.0F, 0.8F);
        this.playPhaseScream(level, 0.8F);
        return true;
    }

    /**
     * Spawns up to 2 minions on each even tick from age 8 to 30, at most 24 in all. A failed spawn
     * stops that tick's batch, but later ticks try again.
     */
    private void tickSummon(ServerLevel level, LivingEntity target) {
        if (target != null) this.faceTowards(target.position(), 6.0F);
        if (this.actionAge >= 8 && this.actionAge <= 30 && this.actionAge % 2 == 0) {
            for (int i = 0; i < 2 && this.summonQueue > 0; i++) {
                if (!spawnOneEnderMinion(level, target)) break;
                this.summonQueue--;
            }
        }
        if (this.actionAge >= SUMMON_TOTAL_TICKS) {
            this.summonQueue = 0;
            this.endAction();
        }
    }

    /**
     * Clearing the pending phase here keeps aiStep from starting the same awakening twice.
     */
    private void startAwaken(ServerLevel level, int phase) {
        this.awakenPhase = phase;
        this.pendingAwakenPhase = 0;
        this.startAction(ACTION_AWAKEN);
    }

    /**
     * Awakening length: 40 ticks for phase 1, 64 for phase 2, 80 for phase 3.
     */
    public static int awakenTicks(int phase) {
        return phase >= 3 ? 80 : phase == 2 ? 64 : 40;
    }

    /**
     * Scream at tick 8, damaging shockwave at tick 20. Phase 2 sets up crystals at tick 26 and
     * phase 3 frees dragon summoning at tick 50.
     */
    private void tickAwaken(ServerLevel level, LivingEntity target) {
        if (target != null) this.faceTowards(target.position(), 6.0F);
        Vec3 center = this.position().add(0.0D, 10.0D, 0.0D);

        if (this.actionAge == AWAKEN_SCREAM_TICK) {
            this.playPhaseScream(level, this.awakenPhase >= 3 ? 2.05F : this.awakenPhase == 2 ? 1.70F : 1.35F);
            AncientEnderFx.awaken(level, center, this.awakenPhase);
            if (this.awakenPhase >= 2) {
                AncientEnderFx.darken(level, this.position(), awakenTicks(this.awakenPhase) + 20,
                        this.awakenPhase >= 3 ? 0.7F : 0.45F);
            }
        }

        if (this.actionAge == AWAKEN_SHOCK_TICK) {
            double radius = this.awakenPhase >= 3 ? 40.0D : this.awakenPhase == 2 ? 32.0D : 24.0D;
            float damage = this.awakenPhase >= 3 ? 90.0F : this.awakenPhase == 2 ? 70.0F : 50.0F;
            AncientEnderFx.shockwave(level, this.position(), (float) radius, 2.2F);
            level.playSound(null, this.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 8.0F, 0.5F);
            for (LivingEntity victim : this.hostileVictims(level, this.getBoundingBox().inflate(radius, 16.0D, radius))) {
                double distance = this.horizontalDistanceTo(victim);
                if (distance > radius) continue;
                // Damage falls off to half at the edge. For example, in phase 2 a victim 16 blocks
                // out of 32 takes 70 * 0.75 = 52.5.
                strike(victim, this.damageSources().mobAttack(this), damage * (float) (1.0D - 0.5D * distance / radius));
                this.launch(victim, this.position(), 1.6D + 0.3D * this.awakenPhase, 0.6D + 0.15D * this.awakenPhase);
            }
        }

        if (this.awakenPhase == 2 && this.actionAge == 26) {
            this.initializeHealingCrystalsOnce(level);
        }
        if (this.awakenPhase >= 3 && this.actionAge == 50) {
            this.dragonSummonCooldown = 0;
            AncientEnderFx.skyRift(level, this.position().add(0.0D, 44.0D, 0.0D), 3.0F, 60);
            level.playSound(null, this.blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 6.0F, 0.5F);
        }

        if (this.actionAge >= awakenTicks(this.awakenPhase)) this.endAction();
    }

    /**
     * The core sits 8 blocks above the ground, shifted from the target toward the giant by 40% of
     * their horizontal distance, at most 7 blocks. For example 10 blocks apart gives a 4-block
     * shift and 20 apart gives 7.
     */
    private boolean startSingularity(ServerLevel level, LivingEntity target) {
        Vec3 toGiant = new Vec3(this.getX() - target.getX(), 0.0D, this.getZ() - target.getZ());
        Vec3 shift = toGiant.lengthSqr() < 0.0001D ? Vec3.ZERO
                : toGiant.normalize().scale(Math.min(7.0D, toGiant.length() * 0.4D));
        double groundY = groundY(level, target.getX() + shift.x, target.getZ() + shift.z, target.getY());
        this.singularityPos = new Vec3(target.getX() + shift.x, groundY + 8.0D, target.getZ() + shift.z);
        this.singularityDamageTaken = 0.0F;
        this.singularityBroken = false;
        this.singularityCooldown = 900 + this.getRandom().nextInt(200);
        this.debris.clear();
        this.startAction(ACTION_SINGULARITY);

        // Visual start point at the giant's hands, 28 blocks up. breakSingularity uses 26 for the
        // same spot.
        Vec3 hands = this.position().add(0.0D, 28.0D, 0.0D);
        AncientEnderFx.singularityForm(level, hands, this.singularityPos, SINGULARITY_GATHER_TICKS,
                SINGULARITY_THROW_TICKS);
        AncientEnderFx.darken(level, this.singularityPos, SINGULARITY_TOTAL_TICKS + 30, 0.75F);
        level.playSound(null, this.blockPosition(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 8.0F, 0.5F);
        level.playSound(null, this.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 8.0F, 0.5F);
        this.playPhaseScream(level, 1.2F);
        return true;
    }

    private void tickSingularity(ServerLevel level, LivingEntity target) {
        this.faceTowards(this.singularityPos, 8.0F);
        this.getLookControl().setLookAt(this.singularityPos.x, this.singularityPos.y, this.singularityPos.z, 30.0F, 60.0F);

        if (this.actionAge == SINGULARITY_GATHER_TICKS) {
            level.playSound(null, this.blockPosition(), SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.HOSTILE, 8.0F, 0.5F);
        }
        if (this.actionAge == SINGULARITY_PULL_START) {
            AncientEnderFx.singularity(level, this.singularityPos, 130, (float) SINGULARITY_RADIUS);
            level.playSound(null, BlockPos.containing(this.singularityPos), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 10.0F, 0.5F);
        }
        if (this.actionAge >= SINGULARITY_PULL_START && this.actionAge < SINGULARITY_BLAST_TICK) {
            boolean collapsing = this.actionAge >= SINGULARITY_COLLAPSE_TICK;
            // The pull is 2.6 times stronger once collapsing starts at 170. Core damage applies on
            // ticks divisible by 10.
            this.pullTowardSingularity(level, collapsing ? 2.6D : 1.0D, this.actionAge % 10 == 0);
            if (!collapsing) this.tearDebris(level);
            this.tickDebris(level);
            if (this.actionAge % 30 == 0) {
                level.playSound(null, BlockPos.containing(this.singularityPos), SoundEvents.PORTAL_AMBIENT, SoundSource.HOSTILE, 8.0F, 0.5F);
            }
        }
        if (this.actionAge == SINGULARITY_COLLAPSE_TICK) {
            level.playSound(null, BlockPos.containing(this.singularityPos), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 10.0F, 0.5F);
        }
        if (this.actionAge == SINGULARITY_BLAST_TICK) {
            this.collapseSingularity(level, this.singularityPos, 1.0F);
        }
        if (this.actionAge >= SINGULARITY_TOTAL_TICKS) this.endAction();
    }

    /**
     * Also pulls ships through SableCompat.fieldShips. For living victims, the pull is 0.022 +
     * 0.11 * closeness squared, for example 0.0495 at 24 of 48 blocks. Vertical pull applies only
     * within 14 blocks or while collapsing.
     */
    private void pullTowardSingularity(ServerLevel level, double multiplier, boolean coreDamage) {
        Vec3 core = this.singularityPos;
        SableCompat.fieldShips(level, core, SINGULARITY_RADIUS,
                0.022D * multiplier, 0.11D * multiplier, 1.1D, true);
        AABB area = new AABB(core, core).inflate(SINGULARITY_RADIUS);
        for (LivingEntity victim : this.hostileVictims(level, area)) {
            if (victim.getBbHeight() > 8.0F) continue;
            Vec3 center = victim.position().add(0.0D, victim.getBbHeight() * 0.5D, 0.0D);
            Vec3 toCore = core.subtract(center);
            double distance = toCore.length();
            if (distance > SINGULARITY_RADIUS || distance < 0.001D) continue;
            Vec3 direction = toCore.scale(1.0D / distance);
            double closeness = 1.0D - distance / SINGULARITY_RADIUS;
            double strength = (0.022D + 0.11D * closeness * closeness) * multiplier;

            Vec3 v = victim.getDeltaMovement();
            double vy = v.y;
            if (distance < 14.0D || multiplier > 1.5D) vy += direction.y * strength * 1.2D;
            Vec3 pulled = new Vec3(v.x + direction.x * strength, vy, v.z + direction.z * strength);
            // Inside the 4.5-block core, velocity is halved, fall distance cleared and periodic
            // damage dealt, so victims hang near the core instead of flying through it.
            if (distance < SINGULARITY_CORE) {
                pulled = pulled.scale(0.5D);
                victim.fallDistance = 0.0F;
                if (coreDamage) {
                    strike(victim, this.damageSources().indirectMagic(this, this), 24.0F);
                }
            }
            double speed = pulled.length();
            // Caps a victim's speed at 1.1 blocks per tick so the pull cannot build up into
            // extreme speeds.
            if (speed > 1.1D) pulled = pulled.scale(1.1D / speed);
            victim.stopRiding();
            victim.setDeltaMovement(pulled);
            victim.hasImpulse = true;
            victim.hurtMarked = true;
            if (pulled.y > 0.0D) victim.fallDistance = 0.0F;
        }
    }

    /**
     * Makes two tries per tick at a random point 5 to 22 blocks from the core. The surface search
     * starts 8 blocks below the core, at the ground level it was placed above. Only a tearable
     * block with air above becomes debris.
     */
    private void tearDebris(ServerLevel level) {
        if (this.debris.size() >= MAX_DEBRIS || !canGrief(level)) return;
        for (int attempt = 0; attempt < 2; attempt++) {
            double angle = this.getRandom().nextDouble() * Math.PI * 2.0D;
            double radius = 5.0D + this.getRandom().nextDouble() * (SINGULARITY_RADIUS - 31.0D);
            int x = Mth.floor(this.singularityPos.x + Math.cos(angle) * radius);
            int z = Mth.floor(this.singularityPos.z + Math.sin(angle) * radius);
            BlockPos pos = surfaceBlock(level, x, z, Mth.floor(this.singularityPos.y - 8.0D));
            if (pos == null) continue;
            BlockState state = level.getBlockState(pos);
            if (!isTearable(level, pos, state) || !level.getBlockState(pos.above()).isAir()) continue;
            FallingBlockEntity block = FallingBlockEntity.fall(level, pos, state);
            // The debris drops no item, ignores gravity and starts rising at 0.45, so tickDebris
            // can steer it.
            block.dropItem = false;
            block.setNoGravity(true);
            block.setDeltaMovement(0.0D, 0.45D, 0.0D);
            block.hasImpulse = true;
            block.hurtMarked = true;
            this.debris.add(block);
        }
    }

    /**
     * Each piece heads toward the core at 0.25 + 0.9 * closeness, capped at 1.4, for example 0.7
     * at 15 blocks, plus a sideways swirl that fades inside 8 blocks. Pieces within 2.2 blocks of
     * the core vanish.
     */
    private void tickDebris(ServerLevel level) {
        Iterator<FallingBlockEntity> iterator = this.debris.iterator();
        while (iterator.hasNext()) {
            FallingBlockEntity block = iterator.next();
            if (block.isRemoved()) {
                iterator.remove();
                continue;
            }
            Vec3 toCore = this.singularityPos.subtract(block.position());
            double distance = toCore.length();
            if (distance < 2.2D) {
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, block.getX(), block.getY() + 0.5D,
                        block.getZ(), 8, 0.3D, 0.3D, 0.3D, 0.1D);
                block.discard();
                iterator.remove();
                continue;
            }
            Vec3 direction = toCore.scale(1.0D / distance);
            Vec3 tangent = new Vec3(-direction.z, 0.0D, direction.x);
            double speed = Math.min(1.4D, 0.25D + (1.0D - Math.min(1.0D, distance / 30.0D)) * 0.9D);
            Vec3 velocity = direction.scale(speed)
                    .add(tangent.scale(0.35D * Math.min(1.0D, distance / 8.0D)));
            // Holding the falling block's age counter at 1 keeps it from reaching the age at which
            // the game removes falling blocks.
            block.time = 1;
            block.setDeltaMovement(velocity);
            block.hasImpulse = true;
            block.hurtMarked = true;
        }
    }

    /**
     * Removes every debris block still present with a small burst, so none are left floating when
     * the action ends early.
     */
    private void dissolveDebris(ServerLevel level) {
        for (FallingBlockEntity block : this.debris) {
            if (!block.isRemoved()) {
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, block.getX(), block.getY() + 0.5D,
                        block.getZ(), 6, 0.3D, 0.3D, 0.3D, 0.1D);
                block.discard();
            }
        }
        this.debris.clear();
    }

    /**
     * At scale 1 the radius is 32, damage runs from 480 at the centre to 90 at the edge, and
     * explosion power is 8. At the broken scale of 0.5 the radius is 16, damage 240 down to 45 and
     * power 4.
     */
    private void collapseSingularity(ServerLevel level, Vec3 at, float scale) {
        this.dissolveDebris(level);
        AncientEnderFx.collapse(level, at, 2.0F * scale);
        double radius = 32.0D * scale;
        SableCompat.burstShips(level, at, radius, 2.6D * scale, 0.6D * scale);
        AABB area = new AABB(at, at).inflate(radius);
        for (LivingEntity victim : this.hostileVictims(level, area)) {
            double distance = victim.position().add(0.0D, victim.getBbHeight() * 0.5D, 0.0D).distanceTo(at);
            if (distance > radius) continue;
            float damage = Mth.lerp((float) (distance / radius), 480.0F, 90.0F) * scale;
            strike(victim, this.damageSources().explosion(this, this), damage);
            this.launch(victim, at, 2.6D * scale, 1.2D * scale);
        }
        if (canGrief(level)) {
            level.explode(this, at.x, at.y, at.z, 8.0F * scale, Level.ExplosionInteraction.MOB);
        }
        level.playSound(null, BlockPos.containing(at), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 12.0F, 0.4F);
    }

    /**
     * Breaking before the throw detonates the core at the giant's hands, and the giant takes 5% of
     * max health as magic damage through super.hurt, which skips this class's hurt logic. Breaking
     * later detonates at the placed core.
     */
    private void breakSingularity(ServerLevel level) {
        this.singularityBroken = true;
        level.playSound(null, this.blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 8.0F, 0.4F);
        if (this.actionAge < SINGULARITY_PULL_START) {
            Vec3 hands = this.position().add(0.0D, 26.0D, 0.0D);
            collapseSingularity(level, hands, 0.5F);
            super.hurt(this.damageSources().magic(), this.getMaxHealth() * 0.05F);
        } else {
            collapseSingularity(level, this.singularityPos, 0.5F);
        }
        // endAction then startAction switches straight into a stagger. The global cooldown that
        // endAction sets still counts down during it.
        this.endAction();
        this.startAction(ACTION_STAGGER);
        level.playSound(null, this.blockPosition(), SoundEvents.ENDERMAN_HURT, SoundSource.HOSTILE, 8.0F, 0.5F);
    }

    /**
     * Drops lances from an earlier stasis that are still waiting to fire, so the new freeze starts
     * with only its own lances queued.
     */
    private boolean startStasis(ServerLevel level) {
        this.stasisCooldown = 700 + this.getRandom().nextInt(200);
        this.lances.removeIf(lance -> lance.delay > 0);
        this.lanceVictims.clear();
        this.startAction(ACTION_STASIS);
        level.playSound(null, this.blockPosition(), SoundEvents.ENDERMAN_STARE, SoundSource.HOSTILE, 6.0F, 0.5F);
        return true;
    }

    /**
     * The giant turns toward the target until the clap. After the freeze it blinks beside the
     * target at tick 22 and conjures lances from tick 26.
     */
    private void tickStasis(ServerLevel level, LivingEntity target) {
        if (this.actionAge < STASIS_CLAP_TICK && target != null) {
            this.faceTowards(target.position(), 12.0F);
        }

        if (this.actionAge == STASIS_CLAP_TICK) {
            freezeTime(level);
            AncientEnderFx.stasis(level, this.position(), STASIS_RESUME_TICK - STASIS_CLAP_TICK, (float) STASIS_RADIUS);
            level.playSound(null, this.blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.HOSTILE, 8.0F, 0.5F);
            level.playSound(null, this.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 6.0F, 0.5F);

            // Lance victims are the target, if frozen, plus up to two of the closest other frozen
            // players.
            if (target != null && isFrozenInTime(target)) this.lanceVictims.add(target);
            this.frozen.stream().map(f -> f.entity)
                    .filter(e -> e instanceof Player && e != target && isHostileVictim(e))
                    .sorted((a, b) -> Double.compare(this.distanceToSqr(a), this.distanceToSqr(b)))
                    .limit(2).forEach(this.lanceVictims::add);
        }

        if (this.actionAge > STASIS_CLAP_TICK && this.actionAge < STASIS_RESUME_TICK) {
            maintainStasis(level);

            if (this.actionAge == STASIS_CLAP_TICK + 8 && target != null) {
                Optional<Vec3> spot = findSafeGiantDestination(level, target.position(),
                        7.0D, 10.0D, 20);
                if (spot.isPresent()) {
                    Vec3 from = this.position();
                    Vec3 to = spot.get();
                    AncientEnderFx.blinkOut(level, from, this.yBodyRot);
                    this.teleportTo(to.x, to.y, to.z);
                    this.faceTowards(target.position(), 360.0F);
                    AncientEnderFx.blinkIn(level, to, false);
                    if (this.crystalSystemInitialized) this.updateHealingCrystals(level);
                }
            }

            // Lance index k / 4 advances every 4 ticks from age 26 to 54, giving one lance per
            // victim each time, 8 in all, evenly spread around them.
            int k = this.actionAge - (STASIS_CLAP_TICK + 12);
            if (k >= 0 && k % 4 == 0 && k / 4 < LANCES_PER_VICTIM) {
                int index = k / 4;
                for (LivingEntity victim : this.lanceVictims) {
                    if (!victim.isAlive() || victim.isRemoved()) continue;
                    conjureLance(level, victim, index);
                }
            }
        }

        if (this.actionAge == STASIS_RESUME_TICK) {
            releaseStasis(level);
            AncientEnderFx.stasisEnd(level, this.position());
            level.playSound(null, this.blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 6.0F, 0.5F);
        }
        if (this.actionAge >= STASIS_TOTAL_TICKS) this.endAction();
    }

    /**
     * Everything alive within a 64-block sphere is frozen except allies, dragons, and creative or
     * spectator players. The expiry is 65 ticks ahead, 5 more than the hold, so isFrozenInTime
     * stays true until the release.
     */
    private void freezeTime(ServerLevel level) {
        long until = level.getGameTime() + (STASIS_RESUME_TICK - STASIS_CLAP_TICK) + 5L;
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(STASIS_RADIUS),
                e -> e != this && e.isAlive() && !(e instanceof EnderDragon)
                        && !this.isEndAlly(e) && !(e instanceof Player p && (p.isCreative() || p.isSpectator())))) {
            if (entity.distanceToSqr(this) > STASIS_RADIUS * STASIS_RADIUS) continue;
            freezeEntity(entity, until);
        }
        freezeProjectiles(level);
    }

    /**
     * Stores the entity's previous no-AI flag before setting it, so unfreeze can restore it.
     */
    private void freezeEntity(LivingEntity entity, long until) {
        for (Holder<Attribute> attribute : STASIS_ATTRIBUTES) {
            AttributeInstance instance = entity.getAttribute(attribute);
            if (instance != null && !instance.hasModifier(STASIS_MODIFIER_ID)) {
                instance.addTransientModifier(new AttributeModifier(STASIS_MODIFIER_ID, -1.0D,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
        boolean wasNoAi = entity instanceof Mob mob && mob.isNoAi();
        if (entity instanceof Mob mob) mob.setNoAi(true);
        entity.stopRiding();
        entity.setDeltaMovement(Vec3.ZERO);
        entity.hurtMarked = true;
        STASIS_UNTIL.put(entity.getUUID(), until);
        this.frozen.add(new Frozen(entity, entity.position(), wasNoAi));
    }

    /**
     * Only moving projectiles are captured. Skipping known ones keeps the rescan in maintainStasis
     * from overwriting a stored velocity with zero.
     */
    private void freezeProjectiles(ServerLevel level) {
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class,
                this.getBoundingBox().inflate(STASIS_RADIUS), p -> p.isAlive() && p.getDeltaMovement().lengthSqr() > 1.0E-4D)) {
            boolean known = false;
            for (FrozenProjectile f : this.frozenProjectiles) {
                if (f.projectile == projectile) {
                    known = true;
                    break;
                }
            }
            if (known) continue;
            this.frozenProjectiles.add(new FrozenProjectile(projectile, projectile.getDeltaMovement(), projectile.isNoGravity()));
            projectile.setNoGravity(true);
            projectile.setDeltaMovement(Vec3.ZERO);
            projectile.hasImpulse = true;
            projectile.hurtMarked = true;
        }
    }

    /**
     * Entities that die or leave are released early. The rest are zeroed and pulled back if they
     * drift more than 0.3 blocks (0.09 squared). Every 4 ticks new projectiles entering the area
     * are frozen too.
     */
    private void maintainStasis(ServerLevel level) {
        Iterator<Frozen> iterator = this.frozen.iterator();
        while (iterator.hasNext()) {
            Frozen f = iterator.next();
            LivingEntity entity = f.entity;
            if (!entity.isAlive() || entity.isRemoved() || entity.level() != level) {
                unfreeze(f);
                iterator.remove();
                continue;
            }
            entity.setDeltaMovement(Vec3.ZERO);
            entity.fallDistance = 0.0F;
            if (entity.position().distanceToSqr(f.at) > 0.09D) {
                entity.teleportTo(f.at.x, f.at.y, f.at.z);
            }
            entity.hurtMarked = true;
        }
        if (this.actionAge % 4 == 0) freezeProjectiles(level);
        for (FrozenProjectile f : this.frozenProjectiles) {
            if (f.projectile.isAlive()) f.projectile.setDeltaMovement(Vec3.ZERO);
        }
    }

    /**
     * Restores each live projectile's saved gravity flag and velocity, so shots continue their
     * flight once time resumes.
     */
    private void releaseStasis(ServerLevel level) {
        for (Frozen f : this.frozen) unfreeze(f);
        this.frozen.clear();
        for (FrozenProjectile f : this.frozenProjectiles) {
            if (!f.projectile.isAlive()) continue;
            f.projectile.setNoGravity(f.noGravity);
            f.projectile.setDeltaMovement(f.velocity);
            f.projectile.hasImpulse = true;
            f.projectile.hurtMarked = true;
        }
        this.frozenProjectiles.clear();
    }

    /**
     * Removes the stasis modifiers, restores the saved no-AI flag and deletes the expiry entry.
     */
    private static void unfreeze(Frozen f) {
        LivingEntity entity = f.entity;
        for (Holder<Attribute> attribute : STASIS_ATTRIBUTES) {
            AttributeInstance instance = entity.getAttribute(attribute);
            if (instance != null) instance.removeModifier(STASIS_MODIFIER_ID);
        }
        if (entity instanceof Mob mob) mob.setNoAi(f.wasNoAi);
        STASIS_UNTIL.remove(entity.getUUID());
    }

    /**
     * Static cleanup for callers outside this class. It removes both the stasis and weightless
     * modifiers along with the stasis entry.
     */
    public static void clearStasisModifiers(LivingEntity entity) {
        for (Holder<Attribute> attribute : STASIS_ATTRIBUTES) {
            AttributeInstance instance = entity.getAttribute(attribute);
            if (instance != null) instance.removeModifier(STASIS_MODIFIER_ID);
        }
        removeFieldModifiers(entity);
        STASIS_UNTIL.remove(entity.getUUID());
    }

    /**
     * An entry past its game time is removed on read, so entries that unfreeze never cleared go
     * away the next time they are checked.
     */
    public static boolean isFrozenInTime(Entity entity) {
        if (entity == null) return false;
        Long until = STASIS_UNTIL.get(entity.getUUID());
        if (until == null) return false;
        if (entity.level().getGameTime() > until) {
            STASIS_UNTIL.remove(entity.getUUID());
            return false;
        }
        return true;
    }

    /**
     * Lances sit 45 degrees apart around the victim, plus up to about 29 degrees of random offset,
     * with a pitch of -0.15 to 0.45 radians. The delay is set so every lance starts moving at
     * STASIS_FIRE_TICK.
     */
    private void conjureLance(ServerLevel level, LivingEntity victim, int index) {
        Vec3 center = victim.position().add(0.0D, victim.getBbHeight() * 0.5D, 0.0D);
        double yaw = index * (Math.PI * 2.0D / LANCES_PER_VICTIM) + this.getRandom().nextDouble() * 0.5D;
        double pitch = -0.15D + this.getRandom().nextDouble() * 0.6D;
        Vec3 offset = new Vec3(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch), Math.sin(yaw) * Math.cos(pitch))
                .scale(LANCE_DISTANCE);
        Vec3 at = center.add(offset);
        Vec3 velocity = offset.normalize().scale(-LANCE_SPEED);
        int delay = STASIS_FIRE_TICK - this.actionAge;
        this.lances.add(new Lance(at, velocity, delay, LANCE_FLIGHT_TICKS));
        AncientEnderFx.lance(level, at, velocity, delay, LANCE_FLIGHT_TICKS);
        level.playSound(null, BlockPos.containing(at), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 3.0F, 0.5F + index * 0.08F);
    }

    /**
     * Each flying lance raycasts its next step against blocks, then hits the nearest victim along
     * that step, checked against boxes enlarged by 0.4. A hit removes the lance. A block or the
     * end of its life removes it with a burst.
     */
    private void tickLances(ServerLevel level) {
        Iterator<Lance> iterator = this.lances.iterator();
        boolean whoosh = false;
        while (iterator.hasNext()) {
            Lance lance = iterator.next();
            if (lance.delay > 0) {
                lance.delay--;
                if (lance.delay == 0) whoosh = true;
                continue;
            }
            Vec3 from = lance.pos;
            Vec3 to = from.add(lance.velocity);
            BlockHitResult block = SableCompat.clip(level,
                    new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            Vec3 end = block.getType() == HitResult.Type.MISS ? to : block.getLocation();

            LivingEntity hit = null;
            double best = Double.MAX_VALUE;
            for (LivingEntity victim : this.hostileVictims(level, new AABB(from, end).inflate(1.0D))) {
                Optional<Vec3> clip = victim.getBoundingBox().inflate(0.4D).clip(from, end);
                if (clip.isPresent()) {
                    double distance = clip.get().distanceToSqr(from);
                    if (distance < best) {
                        best = distance;
                        hit = victim;
                    }
                }
            }

            if (hit != null) {
                strike(hit, this.damageSources().indirectMagic(this, this), LANCE_DAMAGE);
                Vec3 push = lance.velocity.normalize();
                hit.setDeltaMovement(hit.getDeltaMovement().add(push.x * 0.5D, 0.2D, push.z * 0.5D));
                hit.hurtMarked = true;
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, hit.getX(),
                        hit.getY() + hit.getBbHeight() * 0.5D, hit.getZ(), 20, 0.3D, 0.3D, 0.3D, 0.2D);
                level.playSound(null, hit.blockPosition(), SoundEvents.TRIDENT_HIT, SoundSource.HOSTILE, 2.0F, 0.6F);
                iterator.remove();
                continue;
            }

            lance.pos = end;
            if (block.getType() != HitResult.Type.MISS || --lance.life <= 0) {
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, end.x, end.y, end.z, 10, 0.2D, 0.2D, 0.2D, 0.1D);
                iterator.remove();
            }
        }
        // The release sound plays once per tick, whatever number of lances start flying together.
        if (whoosh) {
            level.playSound(null, this.blockPosition(), SoundEvents.TRIDENT_RIPTIDE_3.value(), SoundSource.HOSTILE, 5.0F, 0.6F);
        }
    }

    /**
     * The giant must be on the ground with 10 clear blocks above its box.
     */
    private boolean hasHeadroom(ServerLevel level) {
        return this.onGround() && level.noCollision(this,
                this.getBoundingBox().expandTowards(0.0D, ASCEND_HEIGHT + 2.0D, 0.0D));
    }

    /**
     * Hovers 8 blocks above the starting height. Gravity is off until the impact or cleanupAction
     * turns it back on.
     */
    private boolean startAscend(ServerLevel level, LivingEntity target) {
        this.ascendCooldown = 520 + this.getRandom().nextInt(200);
        this.ascendY = this.getY() + ASCEND_HEIGHT;
        this.ascendLanding = null;
        this.startAction(ACTION_ASCEND);
        this.setNoGravity(true);
        AncientEnderFx.shockwave(level, this.position(), 16.0F, 1.6F);
        level.playSound(null, this.blockPosition(), SoundEvents.ENDER_DRAGON_FLAP, SoundSource.HOSTILE, 8.0F, 0.5F);
        level.playSound(null, this.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 6.0F, 0.5F);
        this.playPhaseScream(level, 0.9F);
        return true;
    }

    /**
     * While hovering, velocity moves toward ascendY at 0.18 per block of gap, clamped to
     * -0.5..0.6, plus a bob. For example 8 blocks below gives 0.6.
     */
    private void tickAscend(ServerLevel level, LivingEntity target) {
        this.fallDistance = 0.0F;
        if (this.actionAge < ASCEND_DIVE_TICK) {
            Vec3 drift = Vec3.ZERO;
            if (this.actionAge >= ASCEND_RISE_TICKS && this.actionAge < ASCEND_MARK_TICK && target != null) {
                Vec3 toTarget = new Vec3(target.getX() - this.getX(), 0.0D, target.getZ() - this.getZ());
                double distance = toTarget.length();
                // The giant drifts toward a target more than 10 blocks away at (distance - 9) *
                // 0.05, capped at 0.3. For example 12 blocks gives 0.15.
                if (distance > 10.0D) drift = toTarget.scale(Math.min(0.3D, (distance - 9.0D) * 0.05D) / distance);
            }
            double bob = Math.sin(this.actionAge * 0.12D) * 0.4D;
            double vy = Mth.clamp((this.ascendY + bob - this.getY()) * 0.18D, -0.5D, 0.6D);
            this.setDeltaMovement(drift.x, vy, drift.z);
            this.hasImpulse = true;

            if (target != null) {
                this.faceTowards(target.position(), 10.0F);
                this.getLookControl().setLookAt(target, 30.0F, 60.0F);
                for (int shot = 0; shot < ASCEND_SHOTS.length; shot++) {
                    if (this.actionAge == ASCEND_SHOTS[shot]) launchComet(level, target, shot);
                }
            }

            // The landing spot is searched within 4 blocks of the target, or else within 3 of the
            // giant's starting ground point. If neither is found ascendLanding stays null.
            if (this.actionAge == ASCEND_MARK_TICK) {
                Vec3 aim = target != null ? target.position() : new Vec3(this.getX(), this.ascendY - ASCEND_HEIGHT, this.getZ());
                this.ascendLanding = findSafeGiantDestination(level, aim, 0.0D, 4.0D, 20)
                        .or(() -> findSafeGiantDestination(level, new Vec3(this.getX(), this.ascendY - ASCEND_HEIGHT, this.getZ()), 0.0D, 3.0D, 16))
                        .orElse(null);
                if (this.ascendLanding != null) {
                    AncientEnderFx.blinkMark(level, this.ascendLanding, ASCEND_IMPACT_TICK - ASCEND_MARK_TICK);
                    level.playSound(null, BlockPos.containing(this.ascendLanding), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 5.0F, 0.5F);
                }
            }
            return;
        }

        // With no landing spot the giant simply drops under restored gravity and waits for the end
        // tick.
        if (this.ascendLanding == null) {
            this.setNoGravity(false);
            if (this.actionAge >= ASCEND_TOTAL_TICKS) this.endAction();
            return;
        }

        if (this.actionAge < ASCEND_IMPACT_TICK) {
            if (this.actionAge == ASCEND_DIVE_TICK) {
                AncientEnderFx.dive(level, this.getId(), this.position(), this.ascendLanding,
                        ASCEND_IMPACT_TICK - ASCEND_DIVE_TICK);
                level.playSound(null, this.blockPosition(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 8.0F, 0.5F);
                level.playSound(null, this.blockPosition(), SoundEvents.PHANTOM_SWOOP, SoundSource.HOSTILE, 8.0F, 0.5F);
            }
            // Each tick covers 1 / ticksLeft of the remaining distance, so the dive reaches the
            // mark at about tick 114.
            int left = ASCEND_IMPACT_TICK - this.actionAge;
            this.setDeltaMovement(this.ascendLanding.subtract(this.position()).scale(1.0D / Math.max(1, left)));
            this.hasImpulse = true;
            this.faceTowards(this.ascendLanding, 30.0F);
            return;
        }

        // The teleport at impact snaps onto the exact landing point whatever error built up during
        // the dive.
        if (this.actionAge == ASCEND_IMPACT_TICK) {
            this.teleportTo(this.ascendLanding.x, this.ascendLanding.y, this.ascendLanding.z);
            this.setDeltaMovement(Vec3.ZERO);
            this.setNoGravity(false);
            this.hurtMarked = true;
            this.fallDistance = 0.0F;
            if (this.crystalSystemInitialized) this.updateHealingCrystals(level);
            voidImplosion(level, this.ascendLanding.add(0.0D, 1.0D, 0.0D), 11.0D, 260.0F, 80.0F, 1.0D, 5.0F, 2.6F);
            AncientEnderFx.shockwave(level, this.ascendLanding, 26.0F, 2.0F);
            level.playSound(null, this.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 10.0F, 0.5F);
            level.playSound(null, this.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 8.0F, 0.5F);
        }

        if (this.actionAge >= ASCEND_TOTAL_TICKS) this.endAction();
    }

    /**
     * Comets alternate hands. The impact leads the target by its horizontal velocity times 7.2
     * ticks with a small random spread, and lands 18 ticks later through tickMeteors.
     */
    private void launchComet(ServerLevel level, LivingEntity target, int index) {
        float side = index % 2 == 0 ? 1.0F : -1.0F;
        Vec3 hand = this.shoulder(side).add(forward(this.yBodyRot).scale(6.0D)).add(0.0D, -3.0D, 0.0D);
        int flight = 18;
        Vec3 lead = target.getDeltaMovement().multiply(1.0D, 0.0D, 1.0D).scale(flight * 0.4D);
        double x = target.getX() + lead.x + this.getRandom().nextGaussian() * 1.5D;
        double z = target.getZ() + lead.z + this.getRandom().nextGaussian() * 1.5D;
        Vec3 impact = new Vec3(x, groundY(level, x, z, target.getY()), z);
        this.meteors.add(new Meteor(impact, flight, false));
        AncientEnderFx.meteor(level, hand, impact, flight, 0.9F);
        level.playSound(null, BlockPos.containing(hand), SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.HOSTILE, 5.0F, 0.6F);
    }

    /**
     * In phase 3 every hostile victim within 40 blocks horizontally gets the weightless modifiers.
     * Tracked UUIDs not found this pass lose them, and leaving phase 3 empties the set.
     */
    private void tickGravityField(ServerLevel level) {
        Set<UUID> inside = new HashSet<>();
        if (this.combatPhase >= 3 && this.isAlive()) {
            for (LivingEntity entity : this.hostileVictims(level,
                    this.getBoundingBox().inflate(FIELD_RADIUS, FIELD_RADIUS, FIELD_RADIUS))) {
                if (this.horizontalDistanceTo(entity) > FIELD_RADIUS) continue;
                inside.add(entity.getUUID());
                this.fieldAffected.add(entity.getUUID());
                applyFieldModifiers(entity);
            }
        }

        Iterator<UUID> iterator = this.fieldAffected.iterator();
        while (iterator.hasNext()) {
            UUID uuid = iterator.next();
            if (inside.contains(uuid)) continue;
            if (level.getEntity(uuid) instanceof LivingEntity entity) removeFieldModifiers(entity);
            iterator.remove();
        }
    }

    /**
     * Removal only reaches entities still loaded in this level.
     */
    private void clearGravityField(ServerLevel level) {
        for (UUID uuid : this.fieldAffected) {
            if (level.getEntity(uuid) instanceof LivingEntity entity) removeFieldModifiers(entity);
        }
        this.fieldAffected.clear();
    }

    /**
     * Gravity is multiplied by 0.45, jump strength by 1.45, and safe fall distance raised by 14
     * blocks.
     */
    private static void applyFieldModifiers(LivingEntity entity) {
        addModifier(entity, Attributes.GRAVITY, -0.55D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addModifier(entity, Attributes.JUMP_STRENGTH, 0.45D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addModifier(entity, Attributes.SAFE_FALL_DISTANCE, 14.0D, AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * Attributes that already carry the field modifier are skipped, so the refresh every five
     * ticks keeps a single copy.
     */
    private static void addModifier(LivingEntity entity, Holder<Attribute> attribute, double amount,
                                    AttributeModifier.Operation operation) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null && !instance.hasModifier(FIELD_MODIFIER_ID)) {
            instance.addTransientModifier(new AttributeModifier(FIELD_MODIFIER_ID, amount, operation));
        }
    }

    private static void removeFieldModifiers(LivingEntity entity) {
        for (Holder<Attribute> attribute : List.of(Attributes.GRAVITY, Attributes.JUMP_STRENGTH, Attributes.SAFE_FALL_DISTANCE)) {
            AttributeInstance instance = entity.getAttribute(attribute);
            if (instance != null) instance.removeModifier(FIELD_MODIFIER_ID);
        }
    }

    /**
     * Damage falls from maxDamage at the centre to minDamage at the edge, for example 85 halfway
     * through a 6-block, 130..40 blast. Block damage happens only with a positive power when
     * griefing is allowed; otherwise only the explosion sound plays.
     */
    private void voidImplosion(ServerLevel level, Vec3 center, double radius, float maxDamage, float minDamage,
                               double launchVertical, float terrainPower, float fxSize) {
        AncientEnderFx.voidBlast(level, center, fxSize);
        for (LivingEntity victim : this.hostileVictims(level, new AABB(center, center).inflate(radius))) {
            double distance = victim.position().add(0.0D, victim.getBbHeight() * 0.5D, 0.0D).distanceTo(center);
            if (distance > radius) continue;
            float damage = Mth.lerp((float) (distance / radius), maxDamage, minDamage);
            strike(victim, this.damageSources().explosion(this, this), damage);
            this.launch(victim, center, 1.0D, launchVertical);
        }
        if (terrainPower > 0.0F && canGrief(level)) {
            level.explode(this, center.x, center.y, center.z, terrainPower, Level.ExplosionInteraction.MOB);
        } else {
            level.playSound(null, BlockPos.containing(center), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.0F + fxSize, 0.5F);
        }
    }

    /**
     * Inside the weightless field, vertical launch is cut to 70% because lowered gravity would
     * otherwise throw victims much higher.
     */
    private void launch(LivingEntity victim, Vec3 origin, double horizontal, double vertical) {
        AncientGiantMotion.launch(victim, origin, horizontal,
                this.fieldAffected.contains(victim.getUUID()) ? vertical * 0.7D : vertical);
    }

    /**
     * Clearing invulnerableTime first lets several hits on the same victim in quick succession all
     * apply.
     */
    private static void strike(LivingEntity victim, DamageSource source, float damage) {
        victim.invulnerableTime = 0;
        victim.hurt(source, damage);
    }

    private List<LivingEntity> hostileVictims(ServerLevel level, AABB area) {
        return level.getEntitiesOfClass(LivingEntity.class, area, this::isHostileVictim);
    }

    /**
     * Excludes the giant itself, allies, dead entities, and creative or spectator players.
     */
    private boolean isHostileVictim(LivingEntity entity) {
        if (entity == null || !entity.isAlive() || entity == this || this.isEndAlly(entity)) return false;
        return !(entity instanceof Player player) || (!player.isCreative() && !player.isSpectator());
    }

    /**
     * Asks NeoForge's grief hook whether this mob may change blocks.
     */
    private boolean canGrief(ServerLevel level) {
        return EventHooks.canEntityGrief(level, this);
    }

    /**
     * Air, fluids, block entities, unbreakable blocks (negative hardness), blocks of hardness 50
     * or more, and blocks without collision are never torn.
     */
    private static boolean isTearable(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.isAir() || !state.getFluidState().isEmpty() || state.hasBlockEntity()) return false;
        float hardness = state.getDestroySpeed(level, pos);
        return hardness >= 0.0F && hardness < 50.0F && !state.getCollisionShape(level, pos).isEmpty();
    }

    private static boolean tearBlock(ServerLevel level, BlockPos pos, boolean effects) {
        BlockState state = level.getBlockState(pos);
        if (!isTearable(level, pos, state)) return false;
        if (effects) level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state));
        level.removeBlock(pos, false);
        return true;
    }

    /**
     * Scans from refY + 3 down to refY - 5 for the first solid block with air above it. Returns
     * null when the surface is outside that range.
     */
    private static BlockPos surfaceBlock(ServerLevel level, int x, int z, int refY) {
        for (int y = refY + 3; y >= refY - 5; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            if (!level.getBlockState(pos).isAir() && level.getBlockState(pos.above()).isAir()) return pos;
        }
        return null;
    }

    /**
     * Uses the heightmap top only if it lies within 12 blocks of the fallback height. This keeps
     * impacts under overhangs or above pits at the reference height.
     */
    private static double groundY(ServerLevel level, double x, double z, double fallback) {
        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
        return Math.abs(ground - fallback) <= 12.0D ? ground : fallback;
    }

    /**
     * Yaw 0 faces +Z and yaw 90 faces -X, matching the game's yaw convention.
     */
    private static Vec3 forward(float yaw) {
        float radians = yaw * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(radians), 0.0D, Mth.cos(radians));
    }

    /**
     * Point 2.2 blocks to one side (side is plus or minus 1) at height 16, where swipe and comet
     * effects start.
     */
    private Vec3 shoulder(float side) {
        Vec3 forward = forward(this.yBodyRot);
        Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);
        return new Vec3(this.getX() + right.x * 2.2D * side, this.getY() + 16.0D, this.getZ() + right.z * 2.2D * side);
    }

    /**
     * Turns body, head and yaw together by at most maxTurn degrees toward the point. A point
     * almost straight above or below is ignored, since it has no horizontal direction.
     */
    private void faceTowards(Vec3 point, float maxTurn) {
        double dx = point.x - this.getX();
        double dz = point.z - this.getZ();
        if (dx * dx + dz * dz < 1.0E-4D) return;
        float desired = (float)(Mth.atan2(dz, dx) * 57.2957763671875D) - 90.0F;
        float yaw = Mth.approachDegrees(this.getYRot(), desired, maxTurn);
        this.setYRot(yaw);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;
    }

    private double horizontalDistanceTo(Entity entity) {
        double dx = entity.getX() - this.getX();
        double dz = entity.getZ() - this.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Projects onto the segment in XZ, clamped to its ends, and keeps the start's Y. A degenerate
     * segment returns its start.
     */
    private static Vec3 closestOnSegmentXZ(Vec3 p, Vec3 a, Vec3 b) {
        double abx = b.x - a.x;
        double abz = b.z - a.z;
        double lengthSqr = abx * abx + abz * abz;
        double t = lengthSqr < 1.0E-6D ? 0.0D
                : Mth.clamp(((p.x - a.x) * abx + (p.z - a.z) * abz) / lengthSqr, 0.0D, 1.0D);
        return new Vec3(a.x + abx * t, a.y, a.z + abz * t);
    }

    private static double distanceToSegmentXZ(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 c = closestOnSegmentXZ(p, a, b);
        double dx = p.x - c.x;
        double dz = p.z - c.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Full 3D version, used for beam hits so that height counts as well.
     */
    private static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double lengthSqr = ab.lengthSqr();
        double t = lengthSqr < 1.0E-6D ? 0.0D : Mth.clamp(p.subtract(a).dot(ab) / lengthSqr, 0.0D, 1.0D);
        return p.distanceTo(a.add(ab.scale(t)));
    }

    /**
     * Heals every 20 ticks, but not during a stagger. For example, 3 living crystals give 150 +
     * 300 = 450 health per second.
     */
    private void tickRegeneration() {
        if (this.tickCount % 20 != 0 || this.getHealth() >= this.getMaxHealth() || this.action == ACTION_STAGGER) return;
        float heal = PASSIVE_REGEN_PER_SECOND;
        if (this.crystalSystemInitialized) heal += this.countLivingOwnedCrystals() * 100.0F;
        this.heal(heal);
    }

    /**
     * Uses its own filter rather than isHostileVictim: it skips allies and frozen entities, but
     * not by game mode. Damage uses the dragon-breath source.
     */
    private void tickAura(ServerLevel level) {
        if (this.tickCount % AURA_INTERVAL != 0) return;
        int phase = Mth.clamp(this.combatPhase, 0, AURA_RADIUS.length - 1);
        double radius = AURA_RADIUS[phase];
        double radiusSqr = radius * radius;
        AABB area = this.getBoundingBox().inflate(radius, radius * 0.7D, radius);
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, area,
                candidate -> candidate.isAlive() && candidate != this && !this.isEndAlly(candidate)
                        && !isFrozenInTime(candidate))) {
            if (this.distanceToSqr(living) <= radiusSqr) {
                living.hurt(level.damageSources().dragonBreath(), AURA_DAMAGE[phase]);
            }
        }
    }

    /**
     * Any Enderman, dragon, crystal, colossus or colossus part, mutant or royal Enderman, or any
     * entity carrying one of the three summon tags is an ally, whoever owns it.
     */
    private boolean isEndAlly(Entity entity) {
        if (entity == this || entity instanceof EnderMan || entity instanceof EnderDragon || entity instanceof EndCrystal
                || entity instanceof EnderColossusEntity || entity instanceof AncientGiantEndermanEntity
                || (entity instanceof ColossusPart part && part.getParent() instanceof EnderColossusEntity)
                || isMutantEnderman(entity) || RoyalVariationsCompat.isRoyalEnderman(entity)) return true;
        return entity.getTags().contains(ENDER_MINION_TAG)
                || entity.getTags().contains(ENDER_DRAGON_TAG)
                || entity.getTags().contains(ENDER_CRYSTAL_TAG);
    }

    /**
     * Screams every 280, 165 or 70 ticks for phases 1, 2 and 3.
     */
    private void tickDeepVoice(ServerLevel level) {
        if (this.combatPhase <= 0) return;
        int interval = this.combatPhase == 1 ? 280 : this.combatPhase == 2 ? 165 : 70;
        if (this.tickCount % interval == 0) {
            this.playPhaseScream(level, 1.0F);
        }
    }

    private float phaseVoicePitch() {
        return switch (this.getCombatPhase()) {
            case 0 -> 0.62F;
            case 1 -> 0.58F;
            case 2 -> 0.53F;
            default -> 0.50F;
        };
    }

    private float phaseVoiceVolume() {
        return switch (this.getCombatPhase()) {
            case 0 -> 1.6F;
            case 1 -> 6.0F;
            case 2 -> 10.0F;
            default -> 16.0F;
        };
    }

    /**
     * Phase 2 stacks two screams and phase 3 three, each 0.02 higher in pitch, clamped to
     * 0.50..0.68.
     */
    private void playPhaseScream(ServerLevel level, float intensity) {
        float volume = this.phaseVoiceVolume() * intensity;
        float basePitch = this.phaseVoicePitch();
        int layers = switch (this.getCombatPhase()) {
            case 2 -> 2;
            case 3 -> 3;
            default -> 1;
        };
        for (int layer = 0; layer < layers; layer++) {
            float pitch = Mth.clamp(basePitch + layer * 0.02F, 0.50F, 0.68F);
            level.playSound(null, this.blockPosition(), SoundEvents.ENDERMAN_SCREAM,
                    SoundSource.HOSTILE, volume, pitch);
        }
    }

    /**
     * With no target the phase drops to 0. With one, the phase only rises. At full health the
     * result stays 0 even with a target, so combat begins from damage escalation or callToFight.
     */
    private void syncPhaseForCurrentHealth(ServerLevel level) {
        int desired = this.combatTargetUuid == null && !this.isValidCombatTarget(this.getTarget())
                ? 0 : Math.max(this.combatPhase, this.phaseForHealth(this.getHealth()));
        this.transitionCombatPhase(level, desired);
    }

    private void escalatePhaseFromDamage(ServerLevel level) {
        this.transitionCombatPhase(level, Math.max(this.combatPhase, this.phaseForHealth(this.getHealth())));
    }

    /**
     * Both directions go through here so synced data and the side effects stay consistent. Rising
     * schedules an awakening and sets cooldowns; falling aborts actions and removes dragons.
     */
    private void transitionCombatPhase(ServerLevel level, int desired) {
        desired = Mth.clamp(desired, 0, 3);
        if (desired == this.combatPhase) return;

        int oldPhase = this.combatPhase;
        this.combatPhase = desired;
        this.syncPhase();
        if (desired > oldPhase) {
            this.onPhaseEscalated(desired);
        } else {
            this.onPhaseCalmed(level);
        }
    }

    /**
     * Example with 15000 max health: 14000 health (ratio 0.93) stays phase 0, 9000 (0.60) is phase
     * 2 and 4500 (0.30) is phase 3.
     */
    private int phaseForHealth(float health) {
        float maxHealth = this.getMaxHealth();
        if (maxHealth <= 0.0F) return 0;
        float ratio = health / maxHealth;
        if (ratio <= PHASE_THREE_HEALTH_RATIO) return 3;
        if (ratio <= PHASE_TWO_HEALTH_RATIO) return 2;
        if (ratio <= PHASE_ONE_HEALTH_RATIO) return 1;
        return 0;
    }

    /**
     * Only the block for the new phase runs, so jumping from 0 straight to 3 sets only the phase-3
     * cooldowns and queues one awakening for phase 3.
     */
    private void onPhaseEscalated(int newPhase) {
        this.pendingAwakenPhase = newPhase;
        if (newPhase == 1) {
            this.strikeCooldown = 50;
            this.summonCooldown = 70;
            this.swipeCooldown = 0;
        } else if (newPhase == 2) {
            this.summonCooldown = Math.min(this.summonCooldown, 90);
            this.starfallCooldown = 140;
            this.gravityCooldown = 260;
            this.dragonSummonCooldown = 90;
        } else if (newPhase == 3) {
            this.singularityCooldown = 200;
            this.stasisCooldown = 400;
            this.strikeCooldown = Math.min(this.strikeCooldown, 60);
            this.starfallCooldown = Math.min(this.starfallCooldown, 300);
            this.summonCooldown = Math.min(this.summonCooldown, 120);
        }
    }

    /**
     * Dragons are discarded but minions and crystals stay.
     */
    private void onPhaseCalmed(ServerLevel level) {
        if (this.action != ACTION_NONE) this.abortAction(level);
        this.pendingAwakenPhase = 0;
        this.strikeChainRemaining = 0;
        this.globalCooldown = 0;
        this.phaseOneEscapeTicks = 0;
        this.discardOwnedDragons(level);
        this.getNavigation().stop();
    }

    private void syncPhase() {
        this.entityData.set(DATA_COMBAT_PHASE, this.combatPhase);
    }

    /**
     * A royal variant is tried first when available and under its cap, then a mutant, then a plain
     * Enderman. Royal minions get their own scaling; the others get applyAncientEnderMinionStats.
     */
    private boolean spawnOneEnderMinion(ServerLevel level, LivingEntity target) {
        int mutantCap = this.byPhase(PHASE_ONE_MAX_MUTANT_MINIONS, PHASE_TWO_MAX_MUTANT_MINIONS, PHASE_THREE_MAX_MUTANT_MINIONS);
        float mutantChance = this.combatPhase >= 3 ? PHASE_THREE_MUTANT_CHANCE
                : this.combatPhase == 2 ? PHASE_TWO_MUTANT_CHANCE : PHASE_ONE_MUTANT_CHANCE;
        int royalCap = this.byPhase(PHASE_ONE_MAX_ROYAL_MINIONS, PHASE_TWO_MAX_ROYAL_MINIONS, PHASE_THREE_MAX_ROYAL_MINIONS);
        float royalChance = this.combatPhase >= 3 ? PHASE_THREE_ROYAL_CHANCE
                : this.combatPhase == 2 ? PHASE_TWO_ROYAL_CHANCE : PHASE_ONE_ROYAL_CHANCE;
        Entity entity = null;
        boolean royal = false;
        if (RoyalVariationsCompat.royalEndermanType() != null
                && this.countLivingRoyalMinions(level) < royalCap
                && this.getRandom().nextFloat() < royalChance) {
            entity = RoyalVariationsCompat.create(RoyalVariationsCompat.RoyalMinionKind.ENDERMAN, level);
            royal = entity != null;
        }
        if (entity == null && this.countLivingMutantMinions(level) < mutantCap && this.getRandom().nextFloat() < mutantChance) {
            EntityType<?> mutantType = this.resolveMutantEndermanType();
            if (mutantType != null) entity = mutantType.create(level);
        }
        if (entity == null) entity = EntityType.ENDERMAN.create(level);
        if (entity instanceof LivingEntity living) {
            if (royal && entity instanceof Mob royalMob) {
                RoyalVariationsCompat.applyAncientRoyalScale(royalMob);
                RoyalVariationsCompat.applyAncientRoyalStats(royalMob, RoyalVariationsCompat.RoyalMinionKind.ENDERMAN);
            } else {
                applyAncientEnderMinionStats(living, isMutantEnderman(entity));
            }
            // Returns false when no space nearby fits the minion's box, which stops the current
            // batch in tickSummon.
            Optional<Vec3> spawn = findSafeDestinationForEntity(level, entity, this.position(), 5.0D, 18.0D, 12);
            if (spawn.isEmpty()) return false;

            Vec3 pos = spawn.get();
            entity.moveTo(pos.x, pos.y, pos.z, this.getRandom().nextFloat() * 360.0F, 0.0F);
            entity.addTag(ENDER_MINION_TAG);
            entity.addTag(this.ownerTag());
            if (entity instanceof Mob mob) {
                mob.setPersistenceRequired();
                if (target != null) mob.setTarget(target);
            }
            // The UUID is recorded only after the level accepts the entity, so the minion count
            // never includes rejected spawns.
            if (!level.addFreshEntity(entity)) return false;

            this.minionUuids.add(entity.getUUID());
            AncientEnderFx.portal(level, pos);
            level.playSound(null, BlockPos.containing(pos), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 2.0F, 0.7F);
            if (royal) {
                level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, pos.x, pos.y + 1.8, pos.z,
                        45, 0.7, 1.6, 0.7, 0.22D);
                level.playSound(null, BlockPos.containing(pos), SoundEvents.BELL_RESONATE,
                        SoundSource.HOSTILE, 3.0F, 0.55F);
            }
            return true;
        }
        return false;
    }

    /**
     * Size grows by 1.2 times. Mutants scale their own health and damage up and gain armor. Plain
     * minions get fixed values of 150 health, 30 damage, 10 armor and 8 toughness. Health is then
     * refilled to the new maximum.
     */
    private static void applyAncientEnderMinionStats(LivingEntity minion, boolean mutant) {
        AttributeInstance scale = minion.getAttribute(Attributes.SCALE);
        if (scale != null) {
            scale.setBaseValue(scale.getBaseValue() * 1.20D);
        }
        AttributeInstance maxHealth = minion.getAttribute(Attributes.MAX_HEALTH);
        AttributeInstance attackDamage = minion.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance armor = minion.getAttribute(Attributes.ARMOR);
        AttributeInstance toughness = minion.getAttribute(Attributes.ARMOR_TOUGHNESS);
        if (mutant) {
            if (maxHealth != null) maxHealth.setBaseValue(maxHealth.getBaseValue() * 1.75D);
            if (attackDamage != null) attackDamage.setBaseValue(attackDamage.getBaseValue() * 1.50D);
            if (armor != null) armor.setBaseValue(armor.getBaseValue() + 6.0D);
            if (toughness != null) toughness.setBaseValue(toughness.getBaseValue() + 4.0D);
        } else {
            if (maxHealth != null) maxHealth.setBaseValue(150.0D);
            if (attackDamage != null) attackDamage.setBaseValue(30.0D);
            if (armor != null) armor.setBaseValue(10.0D);
            if (toughness != null) toughness.setBaseValue(8.0D);
        }
        minion.setHealth(minion.getMaxHealth());
    }

    /**
     * The first call fixes the result for every later call.
     */
    private EntityType<?> resolveMutantEndermanType() {
        if (mutantTypeResolved) return cachedMutantEndermanType;
        mutantTypeResolved = true;
        for (ResourceLocation id : MUTANT_ENDERMAN_IDS) {
            Optional<EntityType<?>> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id);
            if (type.isPresent()) {
                cachedMutantEndermanType = type.get();
                break;
            }
        }
        return cachedMutantEndermanType;
    }

    /**
     * Prunes dead or unloaded UUIDs first, so minions that died free up room under the cap.
     */
    private int countLivingMinions() {
        if (this.level() instanceof ServerLevel serverLevel) {
            this.pruneDeadUuids(serverLevel, this.minionUuids);
            return this.minionUuids.size();
        }
        return this.minionUuids.size();
    }

    private int countLivingMutantMinions(ServerLevel level) {
        this.pruneDeadUuids(level, this.minionUuids);
        int count = 0;
        for (UUID uuid : this.minionUuids) {
            Entity entity = level.getEntity(uuid);
            if (entity != null && entity.isAlive() && isMutantEnderman(entity)) {
                count++;
            }
        }
        return count;
    }

    private int countLivingRoyalMinions(ServerLevel level) {
        this.pruneDeadUuids(level, this.minionUuids);
        int count = 0;
        for (UUID uuid : this.minionUuids) {
            Entity entity = level.getEntity(uuid);
            if (entity != null && entity.isAlive() && RoyalVariationsCompat.isRoyalEnderman(entity)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Matches any registered type whose path contains that text, whatever its namespace.
     */
    private boolean isMutantEnderman(Entity entity) {
        if (entity == null) return false;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id != null && id.getPath().contains("mutant_enderman");
    }

    /**
     * Sends a target to minions only when it differs from the last broadcast, so the minions' own
     * target changes are not overwritten every tick.
     */
    private void broadcastTargetToMinions(ServerLevel level, LivingEntity target) {
        if (target == null) return;
        if (this.lastBroadcastTargetUuid != null && this.lastBroadcastTargetUuid.equals(target.getUUID())) return;
        this.lastBroadcastTargetUuid = target.getUUID();
        this.pruneDeadUuids(level, this.minionUuids);
        for (UUID uuid : this.minionUuids) {
            if (level.getEntity(uuid) instanceof Mob mob && mob.isAlive()) {
                mob.setTarget(target);
            }
        }
    }

    /**
     * Points a minion at the foe only if it targets nothing, the giant, or an ally, and leaves
     * minions fighting another foe alone.
     */
    private void enforceOwnedMinionLoyalty(ServerLevel level, LivingEntity target) {
        this.pruneDeadUuids(level, this.minionUuids);
        for (UUID uuid : this.minionUuids) {
            if (!(level.getEntity(uuid) instanceof Mob mob) || !mob.isAlive()) continue;
            LivingEntity currentTarget = mob.getTarget();
            if (currentTarget == this || currentTarget == null || this.isEndAlly(currentTarget)) {
                mob.setTarget(target != null && target.isAlive() ? target : null);
            }
        }
    }

    /**
     * Public check whether an entity carries this giant's owner tag.
     */
    public boolean ownsSummon(Entity entity) {
        return this.isOwnedSummon(entity);
    }

    /**
     * Not during an awakening. Next try after 400 ticks in phase 3, 600 in phase 2, or 80 after a
     * failed spawn.
     */
    private void handleDragonSummons(ServerLevel level) {
        int maxDragons = this.combatPhase >= 3 ? PHASE_THREE_MAX_DRAGONS : PHASE_TWO_MAX_DRAGONS;
        if (this.dragonSummonCooldown <= 0 && this.countLivingOwnedDragons() < maxDragons && this.action != ACTION_AWAKEN) {
            this.dragonSummonCooldown = this.spawnEnderDragon(level) ? this.combatPhase >= 3 ? 400 : 600 : 80;
        }
    }

    /**
     * Sets the flag before spawning so reentry cannot run it twice. It recovers tagged crystals
     * first, so it fills only the empty slots among 0..4.
     */
    private void initializeHealingCrystalsOnce(ServerLevel level) {
        if (this.crystalSystemInitialized) return;
        this.crystalSystemInitialized = true;
        this.crystalResummonCooldown = CRYSTAL_RESPAWN_INTERVAL;
        this.recoverSummonRegistryOnce(level);
        for (int slot = 0; slot < INITIAL_HEALING_CRYSTALS; slot++) {
            if (this.crystalSlotUuids[slot] == null) {
                this.spawnHealingCrystalInSlot(level, slot);
            }
        }
        this.updateHealingCrystals(level);
    }

    /**
     * If every slot is alive the timer is held at full. Otherwise it counts down and then spawns
     * into the lowest empty slot, retrying every 40 ticks if the spawn fails.
     */
    private void tickHealingCrystalRespawn(ServerLevel level) {
        if (!this.crystalSystemInitialized || this.combatPhase < 2) return;

        int missingSlot = this.firstMissingCrystalSlot(level);
        if (missingSlot < 0) {
            this.crystalResummonCooldown = CRYSTAL_RESPAWN_INTERVAL;
            return;
        }
        if (this.crystalResummonCooldown > 0) {
            this.crystalResummonCooldown--;
            return;
        }
        if (this.spawnHealingCrystalInSlot(level, missingSlot)) {
            this.crystalResummonCooldown = CRYSTAL_RESPAWN_INTERVAL;
            this.updateHealingCrystals(level);
        } else {
            this.crystalResummonCooldown = 40;
        }
    }

    /**
     * Slot index and liveness are checked before anything is created. The UUID is stored only once
     * the level accepts the crystal.
     */
    private boolean spawnHealingCrystalInSlot(ServerLevel level, int slot) {
        if (slot < 0 || slot >= MAX_HEALING_CRYSTALS || this.isCrystalSlotAlive(level, slot)) return false;

        EndCrystal crystal = EntityType.END_CRYSTAL.create(level);
        if (crystal == null) return false;

        crystal.setShowBottom(false);
        crystal.addTag(ENDER_CRYSTAL_TAG);
        crystal.addTag(this.ownerTag());
        crystal.addTag(this.crystalSlotTag(slot));
        Vec3 pos = this.crystalFormationPosition(slot);
        crystal.setPos(pos.x, pos.y, pos.z);
        crystal.setDeltaMovement(Vec3.ZERO);
        crystal.setBeamTarget(this.crystalBeamTarget());
        if (!level.addFreshEntity(crystal)) return false;

        this.crystalSlotUuids[slot] = crystal.getUUID();
        AncientEnderFx.skyRift(level, pos, 0.8F, 24);
        level.playSound(null, BlockPos.containing(pos), SoundEvents.END_PORTAL_FRAME_FILL, SoundSource.HOSTILE, 4.0F, 0.6F);
        return true;
    }

    /**
     * Dead or missing crystals free their slot and restart the respawn timer. Crystals more than
     * 0.02 blocks from their formation point are snapped back, and every beam is re-aimed at the
     * giant.
     */
    private void updateHealingCrystals(ServerLevel level) {
        BlockPos beamTarget = this.crystalBeamTarget();
        for (int slot = 0; slot < MAX_HEALING_CRYSTALS; slot++) {
            UUID trackedUuid = this.crystalSlotUuids[slot];
            Entity entity = this.entityInCrystalSlot(level, slot);
            if (!(entity instanceof EndCrystal crystal) || !crystal.isAlive()) {
                if (trackedUuid != null) this.crystalResummonCooldown = CRYSTAL_RESPAWN_INTERVAL;
                this.crystalSlotUuids[slot] = null;
                continue;
            }
            Vec3 desired = this.crystalFormationPosition(slot);
            if (crystal.position().distanceToSqr(desired) > 0.0004D) {
                crystal.setPos(desired.x, desired.y, desired.z);
                crystal.setDeltaMovement(Vec3.ZERO);
                crystal.hurtMarked = true;
            }
            crystal.setBeamTarget(beamTarget);
        }
    }

    /**
     * The beam points at 82% of the giant's height.
     */
    private BlockPos crystalBeamTarget() {
        return BlockPos.containing(this.getX(), this.getY() + this.getBbHeight() * 0.82D, this.getZ());
    }

    /**
     * Slots 0..4 sit 72 degrees apart starting at -90 degrees. Slots 5..9 sit 36 degrees further
     * round, between them. All are 19 blocks out and 6 blocks above the giant's head.
     */
    private Vec3 crystalFormationPosition(int slot) {
        int localSlot = slot < INITIAL_HEALING_CRYSTALS ? slot : slot - INITIAL_HEALING_CRYSTALS;
        double angle = (Math.PI * 2.0D * localSlot / INITIAL_HEALING_CRYSTALS) - Math.PI / 2.0D;
        if (slot >= INITIAL_HEALING_CRYSTALS) angle += Math.PI / INITIAL_HEALING_CRYSTALS;
        double radius = 19.0D;
        return new Vec3(this.getX() + Math.cos(angle) * radius,
                this.getY() + this.getBbHeight() + 6.0D,
                this.getZ() + Math.sin(angle) * radius);
    }

    /**
     * On the client, where the slot entities cannot be looked up, it only counts filled slots.
     */
    private int countLivingOwnedCrystals() {
        if (this.level() instanceof ServerLevel serverLevel) {
            int count = 0;
            for (int slot = 0; slot < MAX_HEALING_CRYSTALS; slot++) {
                if (this.isCrystalSlotAlive(serverLevel, slot)) count++;
            }
            return count;
        }
        int count = 0;
        for (UUID uuid : this.crystalSlotUuids) {
            if (uuid != null) count++;
        }
        return count;
    }

    private int firstMissingCrystalSlot(ServerLevel level) {
        for (int slot = 0; slot < MAX_HEALING_CRYSTALS; slot++) {
            if (!this.isCrystalSlotAlive(level, slot)) return slot;
        }
        return -1;
    }

    /**
     * Also clears the slot and restarts the respawn timer when a tracked crystal is found gone.
     */
    private boolean isCrystalSlotAlive(ServerLevel level, int slot) {
        UUID trackedUuid = this.crystalSlotUuids[slot];
        Entity entity = this.entityInCrystalSlot(level, slot);
        if (!(entity instanceof EndCrystal crystal) || !crystal.isAlive()) {
            if (trackedUuid != null) this.crystalResummonCooldown = CRYSTAL_RESPAWN_INTERVAL;
            this.crystalSlotUuids[slot] = null;
            return false;
        }
        return true;
    }

    private Entity entityInCrystalSlot(ServerLevel level, int slot) {
        UUID uuid = this.crystalSlotUuids[slot];
        return uuid == null ? null : level.getEntity(uuid);
    }

    private String crystalSlotTag(int slot) {
        return CRYSTAL_SLOT_TAG_PREFIX + slot;
    }

    /**
     * Returns -1 for a crystal that has no slot tag.
     */
    private int readCrystalSlot(Entity crystal) {
        for (int slot = 0; slot < MAX_HEALING_CRYSTALS; slot++) {
            if (crystal.getTags().contains(this.crystalSlotTag(slot))) return slot;
        }
        return -1;
    }

    /**
     * Spawns 26 to 44 blocks out and 22 to 34 blocks up. The dragon is made invulnerable, so it
     * leaves when the giant calms or dies, not through damage.
     */
    private boolean spawnEnderDragon(ServerLevel level) {
        EnderDragon dragon = EntityType.ENDER_DRAGON.create(level);
        if (dragon == null) return false;

        double angle = this.getRandom().nextDouble() * Math.PI * 2.0D;
        double radius = 26.0D + this.getRandom().nextDouble() * 18.0D;
        Vec3 pos = new Vec3(this.getX() + Math.cos(angle) * radius,
                this.getY() + 22.0D + this.getRandom().nextDouble() * 12.0D,
                this.getZ() + Math.sin(angle) * radius);
        dragon.moveTo(pos.x, pos.y, pos.z, this.getRandom().nextFloat() * 360.0F, 0.0F);
        dragon.addTag(ENDER_DRAGON_TAG);
        dragon.addTag(this.ownerTag());
        dragon.setInvulnerable(true);
        if (!level.addFreshEntity(dragon)) return false;

        this.dragonUuids.add(dragon.getUUID());
        AncientEnderFx.skyRift(level, pos, 2.2F, 50);
        level.playSound(null, BlockPos.containing(pos), SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 6.0F, 0.6F);
        this.playPhaseScream(level, this.combatPhase >= 3 ? 1.45F : 1.20F);
        return true;
    }

    private int countLivingOwnedDragons() {
        if (this.level() instanceof ServerLevel serverLevel) {
            this.pruneDeadUuids(serverLevel, this.dragonUuids);
            return this.dragonUuids.size();
        }
        return this.dragonUuids.size();
    }

    /**
     * Every 20 ticks each owned dragon is forced into the charge phase aimed at the target's box
     * centre.
     */
    private void commandOwnedDragons(ServerLevel level, LivingEntity target) {
        if (this.tickCount % 20 != 0 || target == null || !target.isAlive()) return;
        this.pruneDeadUuids(level, this.dragonUuids);
        for (UUID uuid : this.dragonUuids) {
            if (!(level.getEntity(uuid) instanceof EnderDragon dragon) || !dragon.isAlive()) continue;
            dragon.getPhaseManager().setPhase(EnderDragonPhase.CHARGING_PLAYER);
            DragonChargePlayerPhase charge = dragon.getPhaseManager()
                    .getPhase(EnderDragonPhase.CHARGING_PLAYER);
            charge.setTarget(target.getBoundingBox().getCenter());
        }
    }

    /**
     * The live target is preferred. Otherwise the stored UUID is looked up again, which lets the
     * giant recover its foe after setTarget was cleared elsewhere. Both paths tell the minions.
     */
    private LivingEntity resolveCombatTarget(ServerLevel level) {
        LivingEntity current = this.getTarget();
        if (this.isValidCombatTarget(current)) {
            this.combatTargetUuid = current.getUUID();
            this.broadcastTargetToMinions(level, current);
            return current;
        }
        if (this.combatTargetUuid != null && level.getEntity(this.combatTargetUuid) instanceof LivingEntity living
                && this.isValidCombatTarget(living)) {
            this.setTarget(living);
            this.broadcastTargetToMinions(level, living);
            return living;
        }
        return null;
    }

    /**
     * Public entry used to start a fight directly. It raises the phase to at least 1 and keeps the
     * range stop off for 100 ticks.
     */
    public void callToFight(ServerLevel level, LivingEntity target) {
        if (!this.isValidCombatTarget(target)) return;
        this.stayCalled(level);
        this.setCombatTarget(level, target);
        this.transitionCombatPhase(level, Math.max(1, this.combatPhase));
    }

    public void stayCalled(ServerLevel level) {
        this.calledUntil = level.getGameTime() + 100L;
    }

    private boolean called() {
        return this.level().getGameTime() < this.calledUntil;
    }

    /**
     * Allies, targets in another level, and creative or spectator players are rejected. The rest
     * depend on canAttack.
     */
    private boolean isValidCombatTarget(LivingEntity target) {
        if (target == null || !target.isAlive() || this.isEndAlly(target) || target.level() != this.level()) return false;
        if (target instanceof Player player) {
            return !player.isCreative() && !player.isSpectator() && this.canAttack(player);
        }
        return this.canAttack(target);
    }

    private void setCombatTarget(ServerLevel level, LivingEntity target) {
        this.setTarget(target);
        this.combatTargetUuid = target.getUUID();
        this.phaseOneEscapeTicks = 0;
        this.broadcastTargetToMinions(level, target);
    }

    /**
     * Clears all target state, calms the minions, and moves the phase to 0, which runs
     * onPhaseCalmed.
     */
    private void clearCombatTarget(ServerLevel level) {
        this.setTarget(null);
        this.combatTargetUuid = null;
        this.lastBroadcastTargetUuid = null;
        this.phaseOneEscapeTicks = 0;
        this.strikeChainRemaining = 0;
        this.getNavigation().stop();
        this.calmOwnedMinions(level);
        this.transitionCombatPhase(level, 0);
    }

    private void calmOwnedMinions(ServerLevel level) {
        this.pruneDeadUuids(level, this.minionUuids);
        for (UUID uuid : this.minionUuids) {
            if (level.getEntity(uuid) instanceof Mob mob && mob.isAlive()) {
                mob.setTarget(null);
                mob.getNavigation().stop();
            }
        }
        this.lastBroadcastTargetUuid = null;
    }

    /**
     * Damage from this giant or its own summons, and from attackers frozen in stasis, is refused.
     * Projectile damage is always refused; instead a calm giant evades, and an angry one strikes
     * the shooter every 100 ticks at most.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        Entity attackerEntity = source.getEntity();
        Entity direct = source.getDirectEntity();
        if (attackerEntity == this || direct == this || this.isOwnedSummon(attackerEntity) || this.isOwnedSummon(direct)) {
            return false;
        }
        if (isFrozenInTime(attackerEntity)) {
            return false;
        }
        LivingEntity attacker = attackerEntity instanceof LivingEntity living ? living : null;
        if (source.is(DamageTypeTags.IS_PROJECTILE)) {
            if (this.level() instanceof ServerLevel level
                    && attacker != null && !this.isEndAlly(attacker)) {
                if (this.combatPhase == 0) {
                    if (this.action == ACTION_NONE) this.startBlink(level, attacker, BLINK_EVADE);
                } else if (this.isValidCombatTarget(attacker)) {
                    this.setCombatTarget(level, attacker);
                    if (this.action == ACTION_NONE && this.projectileResponseCooldown <= 0) {
                        this.projectileResponseCooldown = 100;
                        this.strikeChainRemaining = this.byPhase(0, 1, 2);
                        this.startBlink(level, attacker, BLINK_STRIKE);
                    }
                }
            }
            return false;
        }

        // Staggered giants take 30% more damage.
        if (this.action == ACTION_STAGGER) amount *= 1.3F;
        boolean hurt = super.hurt(source, amount);
        if (hurt && this.level() instanceof ServerLevel level) {
            if (this.action == ACTION_GRASP && this.graspVictim != null) {
                this.graspDamageTaken += amount;
            }
            // Only damage actually taken between age 4 and 169 counts toward breaking the
            // singularity.
            if (this.action == ACTION_SINGULARITY && !this.singularityBroken
                    && this.actionAge >= 4 && this.actionAge < SINGULARITY_COLLAPSE_TICK) {
                this.singularityDamageTaken += amount;
                if (this.singularityDamageTaken >= SINGULARITY_BREAK_DAMAGE) {
                    this.breakSingularity(level);
                }
            }
            // Damage from a foe, or any damage while a target is known, can raise the phase.
            if ((attacker != null && !this.isEndAlly(attacker)) || this.combatTargetUuid != null) {
                this.escalatePhaseFromDamage(level);
            }
            if (attacker != null && !this.isEndAlly(attacker)) {
                // While calm the giant blinks away and drops its target instead of fighting back.
                // Escalation only begins once health falls to 90%.
                if (this.combatPhase == 0) {
                    if (this.action == ACTION_NONE) this.startBlink(level, attacker, BLINK_EVADE);
                    this.setTarget(null);
                } else if (this.isValidCombatTarget(attacker)) {
                    this.setCombatTarget(level, attacker);
                }
            }
        }
        return hurt;
    }

    private boolean isOwnedSummon(Entity entity) {
        return entity != null && entity.getTags().contains(this.ownerTag());
    }

    /**
     * The text is fixed for this entity's UUID, so tags survive saving and loading.
     */
    private String ownerTag() {
        return OWNER_TAG_PREFIX + this.getUUID();
    }

    /**
     * Scans a 160 by 96 by 160 box once for entities with this owner tag and puts each back in its
     * registry. Crystals without a slot tag are given the first free slot and tagged with it.
     */
    private void recoverSummonRegistryOnce(ServerLevel level) {
        if (this.summonRegistryRecovered) return;
        this.summonRegistryRecovered = true;

        AABB area = this.getBoundingBox().inflate(160.0D, 96.0D, 160.0D);
        String ownerTag = this.ownerTag();
        for (Entity entity : level.getEntities(this, area, candidate -> candidate.getTags().contains(ownerTag))) {
            if (entity.getTags().contains(ENDER_CRYSTAL_TAG)) {
                this.crystalSystemInitialized = true;
                int slot = this.readCrystalSlot(entity);
                if (slot < 0) {
                    for (int candidate = 0; candidate < MAX_HEALING_CRYSTALS; candidate++) {
                        if (this.crystalSlotUuids[candidate] == null) {
                            slot = candidate;
                            entity.addTag(this.crystalSlotTag(candidate));
                            break;
                        }
                    }
                }
                // When two crystals claim the same slot, only the first one found is tracked.
                if (slot >= 0 && slot < MAX_HEALING_CRYSTALS && this.crystalSlotUuids[slot] == null) {
                    this.crystalSlotUuids[slot] = entity.getUUID();
                }
            } else if (entity.getTags().contains(ENDER_DRAGON_TAG)) {
                this.dragonUuids.add(entity.getUUID());
            } else if (entity.getTags().contains(ENDER_MINION_TAG)) {
                this.minionUuids.add(entity.getUUID());
            }
        }
    }

    /**
     * Removes UUIDs whose entity is dead or not loaded in this level.
     */
    private void pruneDeadUuids(ServerLevel level, List<UUID> uuids) {
        Iterator<UUID> iterator = uuids.iterator();
        while (iterator.hasNext()) {
            Entity entity = level.getEntity(iterator.next());
            if (entity == null || !entity.isAlive()) iterator.remove();
        }
    }

    /**
     * Iterates over a copy of the list, then empties the registry.
     */
    private void discardOwnedDragons(ServerLevel level) {
        this.pruneDeadUuids(level, this.dragonUuids);
        for (UUID uuid : new ArrayList<>(this.dragonUuids)) {
            Entity entity = level.getEntity(uuid);
            if (entity != null) entity.discard();
        }
        this.dragonUuids.clear();
    }

    /**
     * Releases stasis, the weightless field and floating debris on any removal. Owned crystals and
     * dragons are discarded only when the reason destroys the entity, not when it is unloaded.
     */
    @Override
    public void remove(RemovalReason reason) {
        if (this.level() instanceof ServerLevel level) {
            releaseStasis(level);
            this.releaseGrasp();
            this.lifted.clear();
            this.dissolveDebris(level);
            this.clearGravityField(level);
            if (reason.shouldDestroy()) this.cleanupOwnedBossSummons(level);
        }
        super.remove(reason);
    }

    /**
     * Minions are left alive after death; only crystals and dragons are discarded.
     */
    @Override
    public void die(DamageSource source) {
        if (this.level() instanceof ServerLevel level) {
            releaseStasis(level);
            this.releaseGrasp();
            this.lifted.clear();
            this.dissolveDebris(level);
            this.clearGravityField(level);
            this.cleanupOwnedBossSummons(level);
            this.playPhaseScream(level, 1.8F);
            AncientEnderFx.death(level, this.position().add(0.0D, 10.0D, 0.0D));
            level.playSound(null, this.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 10.0F, 0.5F);
            level.playSound(null, this.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 10.0F, 0.5F);
        }
        super.die(source);
    }

    /**
     * Runs the one-time scan first, so summons not yet found again are also discarded.
     */
    private void cleanupOwnedBossSummons(ServerLevel level) {
        this.recoverSummonRegistryOnce(level);
        for (UUID uuid : this.crystalSlotUuids) {
            if (uuid != null) {
                Entity entity = level.getEntity(uuid);
                if (entity != null) entity.discard();
            }
        }
        for (UUID uuid : this.dragonUuids) {
            Entity entity = level.getEntity(uuid);
            if (entity != null) entity.discard();
        }
    }

    /**
     * Each try picks a random point in the ring and a height within 4 of the centre, then steps
     * down up to 12 blocks for a solid top face where the giant's whole box fits. For example, 20
     * tries fail only if every column fails.
     */
    private Optional<Vec3> findSafeGiantDestination(ServerLevel level, Vec3 center, double minRadius,
                                                    double maxRadius, int attempts) {
        for (int attempt = 0; attempt < attempts; attempt++) {
            double angle = this.getRandom().nextDouble() * Math.PI * 2.0D;
            double radius = minRadius + this.getRandom().nextDouble() * Math.max(0.01D, maxRadius - minRadius);
            int x = Mth.floor(center.x + Math.cos(angle) * radius);
            int z = Mth.floor(center.z + Math.sin(angle) * radius);
            int baseY = Mth.floor(center.y) + this.getRandom().nextInt(9) - 4;

            for (int vertical = 0; vertical <= 12; vertical++) {
                int y = baseY - vertical;
                BlockPos floor = new BlockPos(x, y - 1, z);
                if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) continue;
                double destX = x + 0.5D;
                double destZ = z + 0.5D;
                AABB moved = this.getBoundingBox().move(destX - this.getX(), y - this.getY(), destZ - this.getZ());
                if (level.noCollision(this, moved)) {
                    return Optional.of(new Vec3(destX, y, destZ));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Same search for another entity's box, within 8 blocks of height. The starting height comes
     * from the giant's own Y rather than the centre.
     */
    private Optional<Vec3> findSafeDestinationForEntity(ServerLevel level, Entity entity, Vec3 center, double minRadius,
                                                        double maxRadius, int attempts) {
        for (int attempt = 0; attempt < attempts; attempt++) {
            double angle = this.getRandom().nextDouble() * Math.PI * 2.0D;
            double radius = minRadius + this.getRandom().nextDouble() * (maxRadius - minRadius);
            int x = Mth.floor(center.x + Math.cos(angle) * radius);
            int z = Mth.floor(center.z + Math.sin(angle) * radius);
            int baseY = Mth.floor(this.getY()) + this.getRandom().nextInt(7) - 3;

            for (int vertical = 0; vertical <= 8; vertical++) {
                int y = baseY - vertical;
                BlockPos floor = new BlockPos(x, y - 1, z);
                if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) continue;
                double destX = x + 0.5D;
                double destZ = z + 0.5D;
                AABB moved = entity.getBoundingBox().move(destX - entity.getX(), y - entity.getY(), destZ - entity.getZ());
                if (level.noCollision(entity, moved)) {
                    return Optional.of(new Vec3(destX, y, destZ));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Calls become more frequent as the phase rises: 480, 300, 210, 120 ticks.
     */
    @Override
    public int getAmbientSoundInterval() {
        return switch (this.getCombatPhase()) {
            case 0 -> 480;
            case 1 -> 300;
            case 2 -> 210;
            default -> 120;
        };
    }

    @Override
    protected float getSoundVolume() {
        return this.phaseVoiceVolume();
    }

    public float getVoicePitch() {
        return this.phaseVoicePitch();
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.ENDERMAN_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.ENDERMAN_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.ENDERMAN_DEATH;
    }

    /**
     * On the client, a change to code 0 saves the previous action and its age for a fade. Any new
     * code cancels the fade and restarts the clock, and the serial ensures a repeated action still
     * triggers this.
     */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_ACTION_STATE.equals(key) && this.level().isClientSide) {
            int next = this.entityData.get(DATA_ACTION_STATE) & 0x0F;
            if (next == ACTION_NONE && this.clientAction != ACTION_NONE) {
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
     * Clears a client action left running 20 ticks past its expected length, in case the end
     * update never arrived.
     */
    private void tickClientAnimation() {
        if (this.clientAction != ACTION_NONE) {
            this.clientActionAge++;
            if (this.clientActionAge > actionDuration(this.clientAction) + 20) {
                this.clientAction = ACTION_NONE;
            }
        }
        if (this.clientFadeTicks > 0) this.clientFadeTicks--;
    }

    /**
     * Client-side estimate of action length, used only for that timeout. Awakening always uses the
     * longest length, for phase 3.
     */
    public static int actionDuration(int action) {
        return switch (action) {
            case ACTION_BLINK -> 24;
            case ACTION_SWIPE -> 60;
            case ACTION_GRASP -> GRASP_TOTAL_TICKS;
            case ACTION_RIFT -> RIFT_SLASH_TICK + RIFT_ERUPT_DELAY + 20 + 22;
            case ACTION_BEAM -> 134;
            case ACTION_STARFALL -> 140;
            case ACTION_GRAVITY -> GRAVITY_TOTAL_TICKS;
            case ACTION_SUMMON -> SUMMON_TOTAL_TICKS;
            case ACTION_AWAKEN -> awakenTicks(3);
            case ACTION_SINGULARITY -> SINGULARITY_TOTAL_TICKS;
            case ACTION_STASIS -> STASIS_TOTAL_TICKS;
            case ACTION_STAGGER -> STAGGER_TICKS;
            case ACTION_ASCEND -> ASCEND_TOTAL_TICKS;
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
     * Example: 3 fade ticks left at partial 0.5 gives 2.5 / 6, about 0.42.
     */
    public float getClientFadeWeight(float partialTick) {
        return this.clientFadeTicks <= 0 ? 0.0F
                : Mth.clamp((this.clientFadeTicks - partialTick) / (float) CLIENT_FADE_TICKS, 0.0F, 1.0F);
    }
}
