/*
 * Runs a boss monster whose combat is driven almost entirely by the server tick in aiStep rather
 * than by its goal selector. Each tick heals, counts down ability cooldowns and resolves a target
 * through line of sight, wall sensing and a timed memory. It then either advances the running
 * action, holds and charges a three-phase detonation fuse, or breaks through walls, opens an
 * ability and paths toward the target. A completed fuse plays a final breath and then starts the
 * great cataclysm. Damage handling feeds back into this loop: explosions heal, and enough damage
 * while armed or during the nova windup forces a stagger. The current action is packed into one
 * synced integer that the client getters decode for animation.
 */
package com.welnorex.divinity.entity;

import com.welnorex.divinity.compat.royalvariations.RoyalVariationsCompat;
import com.welnorex.divinity.registry.ModSounds;
import com.welnorex.divinity.registry.ModTags;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PowerableMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * The Ancient Giant Creeper boss: a charging detonation fuse with ring explosions,
 * a set of scheduled abilities, and a final cataclysm when the fuse completes.
 */
public final class AncientGiantCreeperEntity extends Monster implements PowerableMob {
    /**
     * Synced copy of chargeTicks. While charging it is pushed every CHARGE_SYNC_INTERVAL ticks,
     * and syncChargeNow pushes it at once. Clients read it for isChargingCataclysm,
     * getChargeProgress and the late-fuse powered look; 0 means no charge.
     */
    private static final EntityDataAccessor<Integer> DATA_CHARGE_TICKS =
            SynchedEntityData.defineId(AncientGiantCreeperEntity.class, EntityDataSerializers.INT);
    /**
     * Synced armed flag, set true by arm and false by disarm and defuse; isCataclysmArmed and
     * isPowered read it on the client.
     */
    private static final EntityDataAccessor<Boolean> DATA_ARMED =
            SynchedEntityData.defineId(AncientGiantCreeperEntity.class, EntityDataSerializers.BOOLEAN);
    /** Packed action state synced to clients: the attack id in the low bits, and a
     *  counter that increments on every new action (so rapid identical repeats are
     *  still seen as changes). Clients derive the action age from their own tick
     *  counter. */
    private static final EntityDataAccessor<Integer> DATA_ACTION_STATE =
            SynchedEntityData.defineId(AncientGiantCreeperEntity.class, EntityDataSerializers.INT);
    /** Mirrors {@link #struck} so the thunder-boosted model visual syncs to clients. */
    private static final EntityDataAccessor<Boolean> DATA_STRUCK =
            SynchedEntityData.defineId(AncientGiantCreeperEntity.class, EntityDataSerializers.BOOLEAN);
    /** Length of the thunder-boost model effects after a lightning strike, in ticks. */
    public static final int STRUCK_TICKS = 1200;
    /** Server-side remaining lightning-boost ticks (persists across save/load). */
    private static final String STRUCK_NBT = "DivinityCreeperStruck";
    /**
     * Counted down by one per server tick in tick(); DATA_STRUCK is cleared on the tick it reaches
     * 0, and thunderHit sets it back to STRUCK_TICKS.
     */
    private int struck;
    /**
     * Save key for the fuse; on load the value is clamped to 0..TOTAL_CHARGE_TICKS - 1, so a
     * reloaded giant cannot begin with a finished fuse.
     */
    private static final String CHARGE_TICKS_NBT = "DivinityCreeperChargeTicks";
    /**
     * Shared marker added to every summon by enlist; ownership checks in this class use the
     * per-giant owner tag instead.
     */
    public static final String MINION_TAG = "divinity_agc_minion";
    /**
     * Followed by the giant's UUID to form the per-giant tag, e.g. "divinity_agc_owner_" + its
     * UUID, which isOwnMinion looks for.
     */
    private static final String OWNER_TAG_PREFIX = "divinity_agc_owner_";

    /**
     * Fuse length; at 20 ticks per second, 400 ticks is 20 seconds of uninterrupted charging,
     * split by the phase ends into 140, 140 and 120 ticks.
     */
    public static final int TOTAL_CHARGE_TICKS = 400;
    /**
     * Arming needs the target within 20 blocks, but only moving past CANCEL_CHARGE_DISTANCE (26)
     * cancels it, so drift inside that 6-block margin does not toggle the fuse.
     */
    public static final double START_CHARGE_DISTANCE = 20.0;
    public static final double CANCEL_CHARGE_DISTANCE = 26.0;
    public static final double SCREEN_SHAKE_RADIUS = 150.0;
    /**
     * Vortex pull radius per fuse phase, chosen in pullNearbyEntities from chargeTicks.
     */
    private static final double PHASE_ONE_VORTEX_RADIUS = 28.0;
    private static final double PHASE_TWO_VORTEX_RADIUS = 40.0;
    private static final double PHASE_THREE_VORTEX_RADIUS = 56.0;
    /**
     * Half-sizes of the box in which players are sensed without line of sight; the vertical limit
     * is also reused for siege breaking.
     */
    private static final double WALL_SENSE_HORIZONTAL = 24.0;
    private static final double WALL_SENSE_VERTICAL = 12.0;
    /**
     * Walls are only broken when the target is within 32 blocks horizontally and
     * WALL_SENSE_VERTICAL vertically.
     */
    private static final double SIEGE_BREAK_HORIZONTAL = 32.0;
    /**
     * Ticks a lost target is still pursued; the count only drops on ticks where the target is kept
     * by memory alone, so 900 is 45 seconds of that.
     */
    private static final int TARGET_MEMORY_TICKS = 900;
    /**
     * The wall-sense scan and the blocked-progress sample each run only on ticks divisible by 10,
     * to keep entity queries and movement sampling cheap.
     */
    private static final int WALL_SENSE_SCAN_INTERVAL = 10;
    private static final int BLOCKED_CHECK_INTERVAL = 10;
    /**
     * While charging, DATA_CHARGE_TICKS is written only every 4 ticks; state changes use
     * syncChargeNow instead.
     */
    private static final int CHARGE_SYNC_INTERVAL = 4;
    /**
     * The vortex push runs every 5 ticks while armed.
     */
    private static final int VORTEX_INTERVAL = 5;
    /**
     * Wall-break delay is BREAK_COOLDOWN_MIN + nextInt(BREAK_COOLDOWN_VARIATION), i.e. 100 to 200
     * ticks inclusive.
     */
    private static final int BREAK_COOLDOWN_MIN = 100;
    private static final int BREAK_COOLDOWN_VARIATION = 101;
    /**
     * Upper bound for breakable hardness; canGiantBreak uses a strict less-than, so blocks of
     * hardness 50 or more are left standing.
     */
    private static final float OBSIDIAN_HARDNESS = 50.0F;
    /**
     * Lowest Y offsets of the 3-tall slabs broken in turn: 0-2, 3-5, 6-8 and 7-9 above the giant's
     * feet.
     */
    private static final int[] BREAK_BAND_Y = {0, 3, 6, 7};
    /** Explosions switch to a faster, denser rhythm at each phase boundary. */
    public static final int PHASE_ONE_END = 140;
    /**
     * Fuse ticks 140..279 are phase two; 280 and above is phase three, which also turns on the
     * powered look.
     */
    public static final int PHASE_TWO_END = 280;
    /**
     * Ticks between salvos per phase: one salvo of 2 shells every 20 ticks in phase one, rising to
     * 8 shells every 6 ticks in phase three.
     */
    private static final int PHASE_ONE_EXPLOSION_INTERVAL = 20;
    private static final int PHASE_TWO_EXPLOSION_INTERVAL = 12;
    private static final int PHASE_THREE_EXPLOSION_INTERVAL = 6;
    /**
     * Shells per salvo per phase; they are spread evenly around the giant by triggerRingExplosion.
     */
    private static final int PHASE_ONE_SALVO_SIZE = 2;
    private static final int PHASE_TWO_SALVO_SIZE = 4;
    private static final int PHASE_THREE_SALVO_SIZE = 8;
    /**
     * Explosion power per phase; shell visuals scale by power / 5 and the scheduled blast receives
     * power / 4 as an extra argument.
     */
    private static final float PHASE_ONE_EXPLOSION_POWER = 4.0F;
    private static final float PHASE_TWO_EXPLOSION_POWER = 5.0F;
    private static final float PHASE_THREE_EXPLOSION_POWER = 6.0F;
    /** Tuning of the final cataclysm: visual scale, crater, depth, dome, front,
     * damage, lethal radius, reach and shock radius. */
    private static final float GREAT_SCALE = 0.65F;
    /**
     * Crater, depth and shock radius are also passed as floats to the visual layer in
     * greatCataclysmFx.
     */
    private static final double GREAT_CRATER = 64.0;
    private static final double GREAT_DEPTH = 24.0;
    private static final double GREAT_DOME = 40.0;
    private static final double GREAT_FRONT = 5.5;
    private static final float GREAT_DAMAGE = 2800.0F;
    private static final double GREAT_LETHAL = 24.0;
    private static final double GREAT_REACH = 220.0;
    private static final double GREAT_SHOCK = 240.0;
    /**
     * While disarmed, one charge tick is removed every 2 ticks, so a fuse at 399 needs about 798
     * ticks to cool to zero.
     */
    private static final int FUSE_COOL_INTERVAL = 2;
    /**
     * Health actually lost while armed that puts the fuse out; quarter marks at 250, 500 and 750
     * trigger fuseCracks.
     */
    private static final float DEFUSE_DAMAGE = 1000.0F;
    /** A staggered giant takes 1.5x damage from every source. */
    private static final float STAGGER_DAMAGE_MULTIPLIER = 1.5F;
    /**
     * Ticks after a defuse during which arming is refused; counted down in tickCooldowns.
     */
    private static final int REARM_LOCKOUT_TICKS = 200;

    // ----- Attack abilities -----
    public static final int ACTION_NONE = 0;
    /**
     * Action ids must stay below 16, because they share DATA_ACTION_STATE with a serial stored
     * above the low 4 bits.
     */
    public static final int ACTION_LEAP = 1;
    public static final int ACTION_LAND = 2;
    public static final int ACTION_BROOD = 3;
    public static final int ACTION_HISS = 4;
    public static final int ACTION_STAGGER = 5;
    public static final int ACTION_MORTAR = 6;
    public static final int ACTION_NOVA = 7;
    /** Final breath once the fuse completes, ending in the cataclysm. */
    public static final int ACTION_DETONATE = 8;

    /**
     * The leap launches on the tick actionAge reaches 14; until then the giant crouches and faces
     * the target.
     */
    public static final int LEAP_CROUCH_TICKS = 14;
    /**
     * A leap still airborne at this age is forced to land; it is also the client timeout base for
     * ACTION_LEAP.
     */
    private static final int LEAP_MAX_TICKS = 90;
    /**
     * The landing pose lasts 12 ticks before the action ends.
     */
    public static final int LAND_TOTAL_TICKS = 12;
    /**
     * Brood creepers appear at age 16 and the action ends at 26.
     */
    public static final int BROOD_SPAWN_TICK = 16;
    public static final int BROOD_TOTAL_TICKS = 26;
    /**
     * The hiss blast fires at age 14 and the action ends at 24.
     */
    public static final int HISS_BLAST_TICK = 14;
    public static final int HISS_TOTAL_TICKS = 24;
    /**
     * Default stagger length, used after a defuse; a fizzled nova uses NOVA_FIZZLE_STAGGER_TICKS
     * instead.
     */
    public static final int STAGGER_TICKS = 60;
    /** Interrupting the nova with 350 damage leaves a short self-imposed stagger. */
    private static final int NOVA_FIZZLE_STAGGER_TICKS = 40;
    /**
     * Mortar shells fire at ages 14, 17, 20, 23 and 26 (5 shots, 3 ticks apart), and the action
     * ends at 34.
     */
    public static final int MORTAR_FIRST_SHOT = 14;
    public static final int MORTAR_SHOTS = 5;
    public static final int MORTAR_SHOT_INTERVAL = 3;
    public static final int MORTAR_TOTAL_TICKS = 34;
    /**
     * The nova detonates at age 34; damage before that counts toward the interrupt, and the action
     * ends at 46.
     */
    public static final int NOVA_BLAST_TICK = 34;
    public static final int NOVA_TOTAL_TICKS = 46;
    /**
     * The cataclysm fires when the final breath reaches age 60; the vortex pull only runs for the
     * first 32 ticks of it.
     */
    public static final int FINAL_BREATH_TICKS = 60;
    private static final int FINAL_PULL_TICKS = 32;

    /**
     * Leap band on horizontal distance, 22 to 48 blocks; closer targets qualify only when at least
     * 5 blocks higher.
     */
    private static final double LEAP_MIN_DISTANCE = 22.0;
    private static final double LEAP_MAX_DISTANCE = 48.0;
    /**
     * The leap lands this many blocks short of the target along the horizontal approach line.
     */
    private static final double LEAP_LANDING_SHORT = 6.0;
    private static final double LEAP_IMPACT_RADIUS = 7.0;
    private static final float LEAP_EXPLOSION_POWER = 5.0F;
    /**
     * Hiss opens when the hitbox gap (not the centre distance) to the target is 5 blocks or less.
     */
    private static final double HISS_TRIGGER_GAP = 5.0;
    private static final double HISS_RADIUS = 8.0;
    private static final float HISS_EXPLOSION_POWER = 3.5F;
    /**
     * Mortar band on horizontal distance, with a vertical limit of 16 blocks applied in
     * chooseAbility.
     */
    private static final double MORTAR_MIN_DISTANCE = 14.0;
    private static final double MORTAR_MAX_DISTANCE = 56.0;
    /**
     * Standard deviation in blocks of the Gaussian scatter of each shell around the target.
     */
    private static final double MORTAR_SPREAD = 2.6;
    private static final float MORTAR_EXPLOSION_POWER = 4.5F;
    private static final float NOVA_EXPLOSION_POWER = 8.0F;
    private static final double NOVA_RADIUS = 28.0;
    /**
     * The nova heals 8% of max health, 400 at the base 5000.
     */
    private static final float NOVA_HEAL_FRACTION = 0.08F;
    /** Damage taken during the nova windup that interrupts it. */
    private static final float NOVA_INTERRUPT_DAMAGE = 350.0F;

    /**
     * The cap is counted over own-tagged mobs in a box 48 blocks out horizontally and 16
     * vertically, so minions farther away do not count.
     */
    private static final int MAX_OWN_MINIONS = 8;
    /** At most this many elite royals may stand at once. */
    private static final int MAX_OWN_ROYALS = 3;
    /**
     * Creepers per ability brood, on top of at most one royal that spawnBrood may add first.
     */
    private static final int BROOD_SIZE = 3;
    /** Minions summoned when the fuse enters phase two or three. */
    private static final int PHASE_BROOD_SIZE = 2;
    /**
     * Every 40 ticks all nearby own minions are pointed at the current target.
     */
    private static final int MINION_RETARGET_INTERVAL = 40;
    /** Held pose linger after an action ends, so impact moments do not snap shut. */
    private static final int CLIENT_FADE_TICKS = 6;

    /**
     * Authoritative server fuse count: 0 is idle, 400 is complete. It survives disarm and cools
     * gradually, and it is saved.
     */
    private int chargeTicks;
    /**
     * Ticks left until the next salvo while armed; refreshed from the current phase after each
     * salvo.
     */
    private int nextRingExplosionTick;
    /**
     * Server-only armed state; it is not saved, so a reloaded giant begins disarmed with its saved
     * charge cooling.
     */
    private boolean armed;
    /**
     * Health lost since arming, counted toward DEFUSE_DAMAGE; reset on defuse or when the fuse
     * cools to zero.
     */
    private float fuseDamage;
    /**
     * Highest fuse phase already handled, so each phase brood spawns once per fuse; a disarm and
     * re-arm without full cooling does not repeat them.
     */
    private int fuseBroodPhase;
    private int chargeLockout;

    // --- Attack scheduling ---
    private int action = ACTION_NONE;
    /**
     * Incremented at the start of tickAction, so the first tick after startAction sees 1.
     */
    private int actionAge;
    /**
     * Bumped on every startAction and masked to 27 bits, so shifting it left by 4 still fits a
     * positive int.
     */
    private int actionSerial;
    /**
     * Kept so a leap can continue toward the original target after getTarget() no longer returns
     * it.
     */
    private UUID actionTargetUuid;
    /**
     * Starting cooldowns delay each ability after spawn, e.g. no leap for 100 ticks and no nova
     * for 300.
     */
    private int leapCooldown = 100;
    private int broodCooldown = 160;
    private int hissCooldown = 60;
    private int mortarCooldown = 120;
    private int novaCooldown = 300;
    /**
     * Health lost during the current nova windup; reset when a nova starts or fizzles.
     */
    private float novaDamage;
    /**
     * Length used by tickStagger; set by startStagger before the action begins.
     */
    private int staggerLength = STAGGER_TICKS;
    /**
     * Landing point fixed in startLeap and used to aim the launch at LEAP_CROUCH_TICKS.
     */
    private Vec3 leapLanding;

    // --- Client-side animation state (fed by DATA_ACTION_STATE) ---
    private int clientAction = ACTION_NONE;
    /**
     * Client-only: ticks since the current client action began, advanced in tick().
     */
    private int clientActionAge;
    /**
     * Client-only snapshot of the action that just ended, its age at that moment and the ticks
     * left to blend it out.
     */
    private int clientFadeAction = ACTION_NONE;
    private int clientFadeAge;
    private int clientFadeTicks;
    /** Terrain breaking: counts down while blocked, resets when no longer blocked. */
    private int obstacleBreakTimer = -1;
    /** Cycles through {@link #BREAK_BAND_Y} so a wall is torn open band by band. */
    private int breakBandIndex;
    /** Whether the giant is actually blocked (low forward progress while trying). */
    private boolean terrainBlocked;
    /** Horizontal position at the last block check, to measure forward progress. */
    private boolean progressSampleInitialized;
    /**
     * Together with progressSampleInitialized, the horizontal position at the previous
     * blocked-state sample.
     */
    private double lastProgressX;
    private double lastProgressZ;
    /** Last confirmed target; expires after a short memory window. */
    private UUID rememberedTargetUuid;
    /**
     * Ticks of memory left for rememberedTargetUuid; at 0 the memory is cleared.
     */
    private int targetMemoryTicks;

    /**
     * Killing the giant yields 550 experience.
     */
    public AncientGiantCreeperEntity(EntityType<? extends Monster> entityType, Level level) {
        super(entityType, level);
        this.xpReward = 550;
    }

    /**
     * Base attributes; shockwave and mortar damage are fractions of ATTACK_DAMAGE (160), and
     * FOLLOW_RANGE 96 bounds every target-range check in this class.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 5_000.0D)
                .add(Attributes.ATTACK_DAMAGE, 160.0D)
                .add(Attributes.ARMOR, 36.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 24.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.31D)
                .add(Attributes.FOLLOW_RANGE, 96.0D)
                // Boss: highly knockback resistant, immune to explosion knockback,
                // and steps up two blocks.
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.9D)
                .add(Attributes.ATTACK_KNOCKBACK, 2.0D)
                .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.STEP_HEIGHT, 2.0D);
    }

    /**
     * Registers the four synced values with their defaults; the accessors above cannot be read or
     * set before this.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_CHARGE_TICKS, 0);
        builder.define(DATA_ARMED, false);
        builder.define(DATA_ACTION_STATE, ACTION_NONE);
        builder.define(DATA_STRUCK, false);
    }

    /**
     * Goals only cover floating, wandering and looking around, plus acquiring the nearest player
     * as target; all combat runs in aiStep.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new FloatGoal(this));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.75D));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 80.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    /**
     * With a target or a running action, movement and look goals are switched off so aiStep alone
     * steers the body; jump is blocked only during actions.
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
     * Spawning resets the fuse and syncs it so clients start with no charge shown; loot pickup is
     * turned off.
     */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType spawnType, @Nullable SpawnGroupData spawnGroupData) {
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData);
        // Always spawn with an empty fuse.
        chargeTicks = 0;
        syncChargeNow();
        this.setCanPickUpLoot(false);
        return result;
    }

    /**
     * Only the fuse count and lightning timer are saved; actions, cooldowns and target memory
     * restart on load.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt(CHARGE_TICKS_NBT, chargeTicks);
        tag.putInt(STRUCK_NBT, struck);
    }

    /**
     * Clamping guards against edited or corrupt values; DATA_STRUCK is restored from the loaded
     * timer so the boosted look survives a reload.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        chargeTicks = Mth.clamp(tag.getInt(CHARGE_TICKS_NBT), 0, TOTAL_CHARGE_TICKS - 1);
        syncChargeNow();
        struck = Mth.clamp(tag.getInt(STRUCK_NBT), 0, STRUCK_TICKS);
        this.entityData.set(DATA_STRUCK, struck > 0);
    }

    // --- Audio: a deeper, heavier creeper. ---

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        // The vanilla creeper sounds are made deeper by the low voice pitch and louder by
        // getSoundVolume.
        return SoundEvents.CREEPER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.CREEPER_DEATH;
    }

    @Override
    protected float getSoundVolume() {
        return 2.5F;
    }

    /**
     * Pitch varies randomly within 0.55 ± 0.04.
     */
    @Override
    public float getVoicePitch() {
        return 0.55F + (this.getRandom().nextFloat() - 0.5F) * 0.08F;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        this.playSound(SoundEvents.RAVAGER_STEP, 0.6F, 0.55F);
    }

    /**
     * Reads synced data, so it works on the client as well; true as soon as any charge remains,
     * even while disarmed and cooling.
     */
    public boolean isChargingCataclysm() {
        return this.entityData.get(DATA_CHARGE_TICKS) > 0;
    }

    public boolean isCataclysmArmed() {
        return this.entityData.get(DATA_ARMED);
    }

    public int getSyncedChargeTicks() {
        return this.entityData.get(DATA_CHARGE_TICKS);
    }

    /**
     * Fraction of the fuse, e.g. 200 synced ticks gives 0.5; clamped to 0..1.
     */
    public float getChargeProgress() {
        return Mth.clamp(getSyncedChargeTicks() / (float) TOTAL_CHARGE_TICKS, 0.0F, 1.0F);
    }

    // --- Powered look: after a lightning strike, or late in an armed fuse. ---

    @Override
    public boolean isPowered() {
        // && binds tighter than ||, so the look shows after lightning or when armed at charge 280
        // or more.
        return this.entityData.get(DATA_STRUCK) || isCataclysmArmed() && getSyncedChargeTicks() >= PHASE_TWO_END;
    }

    /**
     * Every strike refreshes the timer to STRUCK_TICKS, but the swell sound and sparks play only
     * when not already boosted.
     */
    public void thunderHit(ServerLevel level, LightningBolt lightning) {
        boolean already = struck > 0;
        struck = STRUCK_TICKS;
        this.entityData.set(DATA_STRUCK, true);
        if (!already) {
            level.playSound(null, this.getX(), this.getY(), this.getZ(),
                    ModSounds.CREEPER_COLOSSUS_SWELL.get(), SoundSource.HOSTILE, 6.0F, 0.9F);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    this.getX(), this.getY() + 0.5 * this.getBbHeight(), this.getZ(),
                    60, 0.5 * this.getBbWidth(), 0.4 * this.getBbHeight(), 0.5 * this.getBbWidth(), 0.4);
        }
    }

    /**
     * Server-only combat loop; each early return ends the tick, so the order of the checks below
     * sets priority.
     */
    @Override
    public void aiStep() {
        super.aiStep();
        if (!(this.level() instanceof ServerLevel level) || this.isDeadOrDying()) {
            return;
        }
        ColossusGiants.watch(this);
        // While carried by a Colossus Carrier, skip all combat logic.
        if (ColossusCarrierEntity.carried(this)) {
            return;
        }

        // Natural regeneration, paused while staggered.
        if (tickCount % 20 == 0 && getHealth() < getMaxHealth()
                && action != ACTION_STAGGER) {
            heal(40.0F);
        }

        // Cooldowns tick down even during actions, so time spent in one ability counts against the
        // others.
        tickCooldowns();
        // May change getTarget() and returns the target for this tick, or null.
        LivingEntity target = updateTargetAwareness(level);

        // Leap, landing and the final breath keep playing whether or not a target remains.
        if (action == ACTION_LEAP || action == ACTION_LAND || action == ACTION_DETONATE) {
            tickAction(level, target);
            coolFuse();
            return;
        }

        // No target: the fuse disarms silently and cools, a stagger plays out, any other action is
        // cut short, and blocked tracking is reset so a new chase starts clean.
        if (target == null) {
            disarm(false);
            coolFuse();
            if (action == ACTION_STAGGER) {
                tickAction(level, null);
            } else if (action != ACTION_NONE) {
                endAction();
            }
            resetObstacleTracking();
            return;
        }

        // A running action takes the whole tick; new abilities and the fuse wait until it ends.
        if (action != ACTION_NONE) {
            tickAction(level, target);
            coolFuse();
            return;
        }

        this.getLookControl().setLookAt(target, 25.0F, 25.0F);
        double distance = this.distanceTo(target);

        // Fuse management: hold or cancel the fuse as distance allows.
        if (armed) {
            if (distance > CANCEL_CHARGE_DISTANCE) {
                disarm(true);
            } else {
                getNavigation().stop();
                tickExplosionCharge(level, target);
                return;
            }
        }
        // Only has an effect when the fuse is disarmed with charge left, because coolFuse returns
        // early while armed.
        coolFuse();

        // Track whether the giant is stuck and break through walls if so.
        boolean hasLineOfSight = hasLineOfSight(target);
        // Sampled every 10 ticks, so the movement threshold in updateBlockedState is over a
        // 10-tick window.
        if (tickCount % BLOCKED_CHECK_INTERVAL == 0) {
            updateBlockedState(target, hasLineOfSight);
        }
        handleObstacleBreaking(level, target);

        if (tickCount % MINION_RETARGET_INTERVAL == 0) {
            retargetOwnMinions(level, target);
        }

        // Panic nova when wounded or swarmed.
        if (novaCooldown <= 0 && onGround()
                && distance <= 18.0
                && (getHealth() < getMaxHealth() * 0.65F || countFoes(level, 12.0) >= 2)) {
            startNova(level, target);
            return;
        }

        // Closing in to arm the fuse.
        if (distance <= START_CHARGE_DISTANCE && chargeLockout <= 0 && onGround()) {
            arm(level);
            return;
        }

        // Otherwise, open an ability when its timing and geometry line up.
        if (chooseAbility(level, target, hasLineOfSight)) {
            return;
        }

        // Re-paths every 5 ticks, or at once when navigation has stopped, so a moving target is
        // followed.
        if (tickCount % 5 == 0 || !getNavigation().isInProgress()) {
            getNavigation().moveTo(target, 1.0D);
        }
    }

    /**
     * Each counter stops at 0; a value of 0 means the ability or arming is available.
     */
    private void tickCooldowns() {
        if (leapCooldown > 0) leapCooldown--;
        if (broodCooldown > 0) broodCooldown--;
        if (hissCooldown > 0) hissCooldown--;
        if (mortarCooldown > 0) mortarCooldown--;
        if (novaCooldown > 0) novaCooldown--;
        if (chargeLockout > 0) chargeLockout--;
    }

    /** Picks the first usable ability in priority order; opens at most one per tick. */
    private boolean chooseAbility(ServerLevel level, LivingEntity target, boolean hasLineOfSight) {
        // Abilities are only opened from solid ground and out of water; priority is hiss, then
        // brood, then leap or mortar.
        if (!onGround() || isInWater()) {
            return false;
        }
        if (hissCooldown <= 0 && gapTo(target) <= HISS_TRIGGER_GAP) {
            startHiss(level, target);
            return true;
        }
        // Brood also needs room under the minion cap and the target within 48 blocks in three
        // dimensions.
        if (broodCooldown <= 0 && countOwnMinions(level) < MAX_OWN_MINIONS
                && distanceToSqr(target) <= 48.0 * 48.0) {
            startBrood(level, target);
            return true;
        }
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        double dy = target.getY() - getY();
        // Leap needs sight of the target, e.g. 30 blocks away on the flat, or 10 away and at least
        // 5 blocks higher.
        boolean leapReady = leapCooldown <= 0 && hasLineOfSight
                && ((horizontal >= LEAP_MIN_DISTANCE && horizontal <= LEAP_MAX_DISTANCE)
                || (dy >= 5.0 && horizontal <= LEAP_MIN_DISTANCE));
        boolean mortarReady = mortarCooldown <= 0
                && horizontal >= MORTAR_MIN_DISTANCE && horizontal <= MORTAR_MAX_DISTANCE
                && Math.abs(dy) <= 16.0;
        // When both ranged options fit, a coin flip picks one, so neither always wins the shared
        // 22 to 48 block band.
        if (leapReady && mortarReady) {
            if (getRandom().nextBoolean()) {
                startLeap(level, target);
            } else {
                startMortar(level, target);
            }
            return true;
        }
        if (mortarReady) {
            startMortar(level, target);
            return true;
        }
        if (leapReady) {
            startLeap(level, target);
            return true;
        }
        return false;
    }

    /** Closest distance between this giant's hitbox and another living entity. */
    private double gapTo(LivingEntity target) {
        // Per-axis separation between the two boxes, 0 on axes where they overlap; e.g. 3 blocks
        // apart on x with y and z overlapping gives 3.
        AABB self = getBoundingBox();
        AABB other = target.getBoundingBox();
        double gx = Math.max(0.0, Math.max(self.minX - other.maxX, other.minX - self.maxX));
        double gy = Math.max(0.0, Math.max(self.minY - other.maxY, other.minY - self.maxY));
        double gz = Math.max(0.0, Math.max(self.minZ - other.maxZ, other.minZ - self.maxZ));
        return Math.sqrt(gx * gx + gy * gy + gz * gz);
    }

    /**
     * Counts foes in the hitbox inflated by radius horizontally and 4 vertically, with no circular
     * distance check.
     */
    private int countFoes(ServerLevel level, double radius) {
        return level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(radius, 4.0, radius), this::isFoe).size();
    }

    /** Anything alive except kin, its own minions, and creative or spectator players. */
    private boolean isFoe(LivingEntity entity) {
        // The giant itself, dead entities, any Ancient Giant Creeper, its own minions and creative
        // or spectator players are excluded; all other living things count.
        if (entity == this || !entity.isAlive()) {
            return false;
        }
        if (entity instanceof AncientGiantCreeperEntity) {
            return false;
        }
        if (isOwnMinion(entity)) {
            return false;
        }
        if (entity instanceof Player player) {
            return !player.isCreative() && !player.isSpectator();
        }
        return true;
    }

    // ----- Detonation fuse -----

    private void arm(ServerLevel level) {
        // Safe to call repeatedly. It resumes from any charge left over and sets chargeTicks to at
        // least 1, so the fuse shows as charging at once; the first salvo interval follows the
        // current phase.
        if (armed) {
            return;
        }
        armed = true;
        if (chargeTicks <= 0) {
            chargeTicks = 1;
        }
        nextRingExplosionTick = getExplosionInterval(chargeTicks);
        this.entityData.set(DATA_ARMED, true);
        syncChargeNow();
        getNavigation().stop();
        level.playSound(null, blockPosition(), SoundEvents.CREEPER_PRIMED,
                SoundSource.HOSTILE, 4.0F, 0.35F);
    }

    /**
     * Keeps chargeTicks, so the fuse cools gradually instead of resetting; announce adds a quieter
     * hiss when the target left the cancel range.
     */
    private void disarm(boolean announce) {
        if (!armed) {
            return;
        }
        armed = false;
        nextRingExplosionTick = 0;
        this.entityData.set(DATA_ARMED, false);
        syncChargeNow();
        if (announce) {
            level().playSound(null, blockPosition(), SoundEvents.CREEPER_PRIMED,
                    SoundSource.HOSTILE, 1.6F, 0.45F);
        }
    }

    /** While disarmed the fuse slowly cools down; at 0 it is fully reset. */
    private void coolFuse() {
        // Skips while armed or empty, and runs only on even ticks.
        if (armed || chargeTicks <= 0) {
            return;
        }
        if (tickCount % FUSE_COOL_INTERVAL != 0) {
            return;
        }
        chargeTicks--;
        // Reaching zero also clears the phase brood record and the defuse damage, so the next fuse
        // starts fresh.
        if (chargeTicks == 0) {
            fuseBroodPhase = 0;
            fuseDamage = 0.0F;
            syncChargeNow();
        } else if (tickCount % CHARGE_SYNC_INTERVAL == 0) {
            syncChargeNow();
        }
    }

    /**
     * Runs once per armed tick: advances the charge, spawns each phase brood once, pulls nearby
     * entities, shows particles, fires salvos and rumbles, and starts the final breath at 400.
     */
    private void tickExplosionCharge(ServerLevel level, LivingEntity target) {
        chargeTicks++;
        double progress = Math.min(1.0, chargeTicks / (double) TOTAL_CHARGE_TICKS);
        if (tickCount % CHARGE_SYNC_INTERVAL == 0) {
            this.entityData.set(DATA_CHARGE_TICKS, chargeTicks);
        }

        // Phase-change brood: a pack joins at the start of phases 2
        // and 3 only — phase 1 is the boss alone with the fuse.
        int phase = chargeTicks < PHASE_ONE_END ? 1 : (chargeTicks < PHASE_TWO_END ? 2 : 3);
        // Phase 1 is only recorded; phases 2 and 3 each add PHASE_BROOD_SIZE creepers, charged in
        // phase 3.
        if (phase > fuseBroodPhase) {
            if (phase >= 2) {
                spawnBrood(level, target, PHASE_BROOD_SIZE, phase == 3);
                syncChargeNow();
            }
            fuseBroodPhase = phase;
        }

        if (tickCount % VORTEX_INTERVAL == 0) {
            pullNearbyEntities(level, progress);
        }
        spawnChargeParticles(level, progress);

        // A salvo fires when the countdown reaches zero; the next interval is read from the phase
        // at that moment.
        nextRingExplosionTick--;
        if (nextRingExplosionTick <= 0) {
            triggerRingExplosion(level, progress);
            nextRingExplosionTick = getExplosionInterval(chargeTicks);
        }

        // The rumble repeats every 40, 24 or 12 charge ticks by phase, getting louder and higher
        // as progress rises.
        int rumbleInterval = chargeTicks < PHASE_ONE_END ? 40 : (chargeTicks < PHASE_TWO_END ? 24 : 12);
        if (chargeTicks % rumbleInterval == 0) {
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 1.8F + (float) progress * 2.8F, 0.3F + (float) progress * 0.25F);
        }

        // The final breath replaces the armed state, so the next aiStep routes to the
        // ACTION_DETONATE branch.
        if (chargeTicks >= TOTAL_CHARGE_TICKS) {
            startFinalBreath(level, target);
        }
    }

    /**
     * Same phase boundaries as tickExplosionCharge; ticks equal to an end value belong to the next
     * phase.
     */
    private int getExplosionInterval(int ticks) {
        if (ticks < PHASE_ONE_END) {
            return PHASE_ONE_EXPLOSION_INTERVAL;
        }
        if (ticks < PHASE_TWO_END) {
            return PHASE_TWO_EXPLOSION_INTERVAL;
        }
        return PHASE_THREE_EXPLOSION_INTERVAL;
    }

    /** Lobs a salvo of shells to random points in a ring around the giant. Salvo
     * size, ring range and explosion power all scale with the charge phase. */
    private void triggerRingExplosion(ServerLevel level, double progress) {
        // Ring range grows with the phase: 8-18, 12-28, then 16-40 blocks from the giant.
        int salvoSize;
        float power;
        double minRadius;
        double maxRadius;
        if (chargeTicks < PHASE_ONE_END) {
            salvoSize = PHASE_ONE_SALVO_SIZE;
            power = PHASE_ONE_EXPLOSION_POWER;
            minRadius = 8.0;
            maxRadius = 18.0;
        } else if (chargeTicks < PHASE_TWO_END) {
            salvoSize = PHASE_TWO_SALVO_SIZE;
            power = PHASE_TWO_EXPLOSION_POWER;
            minRadius = 12.0;
            maxRadius = 28.0;
        } else {
            salvoSize = PHASE_THREE_SALVO_SIZE;
            power = PHASE_THREE_EXPLOSION_POWER;
            minRadius = 16.0;
            maxRadius = 40.0;
        }

        // Shells are evenly spaced from a random start angle with up to ±14% of a step of jitter;
        // e.g. 4 shells are 90° apart, each shifted by at most about 12.6°.
        double rotation = getRandom().nextDouble() * Math.PI * 2.0;
        double angularStep = (Math.PI * 2.0) / salvoSize;
        // Shells start from a point 9.5 blocks above the giant's feet.
        Vec3 crater = new Vec3(getX(), getY() + 9.5, getZ());
        for (int i = 0; i < salvoSize; i++) {
            double angle = rotation + i * angularStep
                    + (getRandom().nextDouble() - 0.5) * angularStep * 0.28;
            double radius = minRadius + getRandom().nextDouble() * (maxRadius - minRadius);
            double x = getX() + Math.cos(angle) * radius;
            double z = getZ() + Math.sin(angle) * radius;
            // Land on the surface below the chosen point.
            Vec3 landing = new Vec3(x, groundYAt(level, x, z, getY()) + 0.5, z);
            // Flight time grows with distance, e.g. radius 18 gives 16 ticks and radius 8 gives
            // 12, clamped to 12..26.
            int flight = (int) Mth.clamp(10.0 + radius * 0.35, 12.0, 26.0);
            // The shell visual and the scheduled blast get the same flight time, so the blast
            // happens as the shell lands.
            AncientCreeperFx.shell(level, crater, landing, flight, power / 5.0F);
            AncientBlastScheduler.explosion(level, landing, flight, power,
                    Level.ExplosionInteraction.MOB, power / 4.0F);
        }

        level.playSound(null, blockPosition(), SoundEvents.FIRECHARGE_USE,
                SoundSource.HOSTILE, 3.0F, 0.45F + (float) progress * 0.2F);
    }

    /** Surface height at a landing spot, ignoring leaves. Falls back to the given
     * height when the surface is more than 10 blocks away from it. */
    private static double groundYAt(ServerLevel level, double x, double z, double fallbackY) {
        // E.g. surface 70 with fallback 64 differs by 6, so 70 is used; surface 80 differs by 16,
        // so 64 is used.
        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mth.floor(x), Mth.floor(z));
        return Math.abs(ground - fallbackY) <= 10.0 ? ground : fallbackY;
    }

    /** Vortex that pulls nearby entities toward the giant; stronger with charge
     * progress and closer to the center. */
    private void pullNearbyEntities(ServerLevel level, double progress) {
        // The radius grows with the phase; entities above the giant's own box can still be pulled
        // up to 18 blocks vertically.
        double vortexRadius;
        if (chargeTicks < PHASE_ONE_END) {
            vortexRadius = PHASE_ONE_VORTEX_RADIUS;
        } else if (chargeTicks < PHASE_TWO_END) {
            vortexRadius = PHASE_TWO_VORTEX_RADIUS;
        } else {
            vortexRadius = PHASE_THREE_VORTEX_RADIUS;
        }
        AABB area = getBoundingBox().inflate(vortexRadius, 18.0, vortexRadius);
        // Pulls everything alive except other giants, its own minions and creative or spectator
        // players.
        for (Entity entity : level.getEntities(this, area, candidate -> candidate.isAlive()
                && !(candidate instanceof AncientGiantCreeperEntity)
                && !isOwnMinion(candidate)
                && !(candidate instanceof Player player && (player.isCreative() || player.isSpectator())))) {
            double distance = entity.distanceTo(this);
            // Entities almost at the centre are skipped to avoid normalizing a near-zero vector,
            // and box corners beyond the radius are skipped.
            if (distance <= 0.1 || distance > vortexRadius) {
                continue;
            }
            // Pulls toward a point 3 blocks above the giant's feet.
            Vec3 direction = position().add(0.0, 3.0, 0.0).subtract(entity.position()).normalize();
            double closeness = 1.0 - Math.min(1.0, distance / vortexRadius);
            // E.g. progress 0.5 at half the radius: (0.08 + 0.14) × (0.55 + 0.625) ≈ 0.26 per
            // push.
            double strength = (0.08 + progress * 0.28) * (0.55 + closeness * 1.25);
            // Vertical push is clamped to -0.08..0.18 so the pull cannot fling entities high or
            // slam them down.
            entity.push(direction.x * strength,
                    Mth.clamp(direction.y * strength * 0.38, -0.08, 0.18),
                    direction.z * strength);
            // Marks the velocity as changed so the push is sent to the client.
            entity.hurtMarked = true;
        }
    }

    /**
     * Runs on even ticks only; particle count and spread grow with progress, e.g. progress 1 gives
     * 12 points within 6.5 blocks.
     */
    private void spawnChargeParticles(ServerLevel level, double progress) {
        if (tickCount % 2 != 0) {
            return;
        }
        int count = 4 + (int) (progress * 8.0);
        double radius = 2.5 + progress * 4.0;
        for (int i = 0; i < count; i++) {
            double angle = getRandom().nextDouble() * Math.PI * 2.0;
            double localRadius = getRandom().nextDouble() * radius;
            double x = getX() + Math.cos(angle) * localRadius;
            double y = getY() + 1.0 + getRandom().nextDouble() * 8.5;
            double z = getZ() + Math.sin(angle) * localRadius;
            level.sendParticles(ParticleTypes.LARGE_SMOKE, x, y, z, 1, 0.08, 0.08, 0.08, 0.02);
            // Flame chance rises from 20% with no progress to 75% at full progress.
            if (getRandom().nextDouble() < 0.2 + progress * 0.55) {
                level.sendParticles(ParticleTypes.FLAME, x, y, z, 1, 0.04, 0.04, 0.04, 0.01);
            }
        }
    }

    /**
     * Pins the charge at 400 and clears armed, so hurt() no longer counts fuse damage during the
     * breath.
     */
    private void startFinalBreath(ServerLevel level, LivingEntity target) {
        armed = false;
        chargeTicks = TOTAL_CHARGE_TICKS;
        syncChargeNow();
        startAction(ACTION_DETONATE, target);
        AncientCreeperFx.finalBreath(level, position(), FINAL_BREATH_TICKS);
        level.playSound(null, blockPosition(), SoundEvents.CREEPER_PRIMED,
                SoundSource.HOSTILE, 8.0F, 0.3F);
    }

    /**
     * For the first 32 ticks the vortex runs every 3 ticks at an overdriven progress of 1.4, then
     * the cataclysm fires at age 60.
     */
    private void tickFinalBreath(ServerLevel level) {
        if (actionAge <= FINAL_PULL_TICKS) {
            if (actionAge % 3 == 0) {
                pullNearbyEntities(level, 1.4);
            }
            spawnChargeParticles(level, 1.0);
        }
        if (actionAge >= FINAL_BREATH_TICKS) {
            performFinalCataclysm(level);
        }
    }

    /** Settings for the boss's final {@link GreatCataclysm}. */
    public static GreatCataclysm.Settings greatCataclysm() {
        // Public and static so other code can reuse the same settings; built from the GREAT_*
        // constants in constructor order.
        return new GreatCataclysm.Settings(GREAT_CRATER, GREAT_DEPTH, GREAT_DOME,
                GREAT_FRONT, GREAT_DAMAGE, GREAT_LETHAL, GREAT_REACH, GREAT_SHOCK,
                3.5, 1.6);
    }

    /** The cataclysm's purely visual layer, scaled to its size. */
    public static void greatCataclysmFx(ServerLevel level, Vec3 center) {
        // Visual layer only; the physical effect comes from GreatCataclysm.start.
        AncientCreeperFx.greatCataclysm(level, center, GREAT_SCALE, (float) GREAT_CRATER,
                (float) GREAT_DEPTH, (float) GREAT_SHOCK);
    }

    /**
     * The centre is captured before discard, and the giant itself is passed in for the explosion
     * source. discard removes it without running death handling.
     */
    private void performFinalCataclysm(ServerLevel level) {
        Vec3 center = position();
        greatCataclysmFx(level, center);
        GreatCataclysm.start(level, this, center, greatCataclysm(),
                level.damageSources().explosion(this, this), e -> e == this);
        discard();
    }

    // ----- Detonation fuse — damage interactions -----

    /** Quarter-fuse milestones: cracks appear gradually as damage accumulates. */
    private void fuseCracks(ServerLevel level, int quarter) {
        // Effects grow with the quarter reached, e.g. quarter 3 sends 75 smoke and 50 sparks and
        // plays a higher-pitched hiss.
        level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 5.0, getZ(),
                30 + quarter * 15, 1.4, 2.5, 1.4, 0.04);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 6.0, getZ(),
                20 + quarter * 10, 1.4, 2.5, 1.4, 0.3);
        level.playSound(null, blockPosition(), SoundEvents.FIRE_EXTINGUISH,
                SoundSource.HOSTILE, 2.5F, 0.5F + quarter * 0.15F);
    }

    /** Enough damage while armed puts the fuse out: the charge resets, the giant
     * staggers for {@value #STAGGER_TICKS} ticks and cannot re-arm for a while. */
    private void defuse(ServerLevel level) {
        // Unlike disarm, this empties the fuse outright, clears the phase brood record and starts
        // the re-arm lockout.
        armed = false;
        chargeTicks = 0;
        fuseDamage = 0.0F;
        fuseBroodPhase = 0;
        nextRingExplosionTick = 0;
        chargeLockout = REARM_LOCKOUT_TICKS;
        this.entityData.set(DATA_ARMED, false);
        syncChargeNow();
        // Starting the stagger replaces whatever action was running.
        startStagger(STAGGER_TICKS);
        // A thick smoke cloud marks the defuse.
        level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 5.0, getZ(),
                140, 2.0, 3.5, 2.0, 0.06);
        level.sendParticles(ParticleTypes.POOF, getX(), getY() + 5.0, getZ(),
                60, 2.0, 3.0, 2.0, 0.1);
        level.playSound(null, blockPosition(), SoundEvents.FIRE_EXTINGUISH,
                SoundSource.HOSTILE, 4.0F, 0.45F);
        level.playSound(null, blockPosition(), SoundEvents.CREEPER_HURT,
                SoundSource.HOSTILE, 4.0F, 0.4F);
    }

    // ----- Action scheduling -----

    private void startAction(int newAction, LivingEntity target) {
        // Each start resets the age, records the target, bumps the serial and publishes the packed
        // state. Movement stops and the control flags are recomputed at once.
        action = newAction;
        actionAge = 0;
        actionTargetUuid = target == null ? null : target.getUUID();
        // Mask to 27 bits so serial << 4 cannot overflow into the sign bit; e.g. serial 5 with
        // ACTION_NOVA (7) publishes 87.
        actionSerial = (actionSerial + 1) & 0x7FFFFFF;
        this.entityData.set(DATA_ACTION_STATE, (actionSerial << 4) | newAction);
        getNavigation().stop();
        updateControlFlags();
    }

    /**
     * Publishes the current serial with action bits 0, which clients read as the end of an action
     * and start the fade.
     */
    private void endAction() {
        action = ACTION_NONE;
        actionAge = 0;
        actionTargetUuid = null;
        this.entityData.set(DATA_ACTION_STATE, actionSerial << 4);
        updateControlFlags();
    }

    /**
     * Returns null if the stored target is gone, not a living entity or dead.
     */
    private LivingEntity actionTarget(ServerLevel level) {
        if (actionTargetUuid == null) {
            return null;
        }
        return level.getEntity(actionTargetUuid) instanceof LivingEntity living && living.isAlive()
                ? living : null;
    }

    /**
     * Navigation is stopped on every action tick so pathing cannot fight the action's movement.
     */
    private void tickAction(ServerLevel level, @Nullable LivingEntity target) {
        actionAge++;
        getNavigation().stop();
        switch (action) {
            // A leap uses the stored target when the current one is lost, so it can still face it
            // during the crouch.
            case ACTION_LEAP -> tickLeap(level, target != null ? target : actionTarget(level));
            case ACTION_LAND -> {
                if (actionAge >= LAND_TOTAL_TICKS) {
                    endAction();
                }
            }
            case ACTION_BROOD -> tickBrood(level, target);
            case ACTION_HISS -> tickHiss(level, target);
            case ACTION_STAGGER -> tickStagger(level);
            case ACTION_MORTAR -> tickMortar(level, target);
            case ACTION_NOVA -> tickNova(level, target);
            case ACTION_DETONATE -> tickFinalBreath(level);
            // An unknown action id ends immediately.
            default -> endAction();
        }
    }

    // --- Leap and slam ---

    private void startLeap(ServerLevel level, LivingEntity target) {
        // E.g. target 30 blocks east: landing 24 blocks east; within 8 blocks the landing is the
        // target's own position.
        Vec3 toTarget = target.position().subtract(position());
        Vec3 flat = new Vec3(toTarget.x, 0.0, toTarget.z);
        double length = flat.length();
        leapLanding = length > LEAP_LANDING_SHORT + 2.0
                ? target.position().subtract(flat.scale(LEAP_LANDING_SHORT / length))
                : target.position();
        startAction(ACTION_LEAP, target);
        // Leap cooldown is 220 to 299 ticks.
        leapCooldown = 220 + getRandom().nextInt(80);
        level.playSound(null, blockPosition(), SoundEvents.CREEPER_PRIMED,
                SoundSource.HOSTILE, 4.0F, 0.5F);
    }

    private void tickLeap(ServerLevel level, @Nullable LivingEntity target) {
        if (actionAge < LEAP_CROUCH_TICKS) {
            if (target != null) {
                getLookControl().setLookAt(target, 30.0F, 30.0F);
            }
            return;
        }
        // Flight ticks follow distance, e.g. 24 blocks gives 29 ticks, clamped to 18..34. Leaving
        // the ground and clearing fallDistance lets the airborne checks below start fresh.
        if (actionAge == LEAP_CROUCH_TICKS) {
            double dx = leapLanding.x - getX();
            double dz = leapLanding.z - getZ();
            int ticks = (int) Mth.clamp(Math.sqrt(dx * dx + dz * dz) * 0.8 + 10.0, 18.0, 34.0);
            setDeltaMovement(AncientGiantMotion.leapVelocity(position(), leapLanding, ticks, 2.8, 0.6));
            setOnGround(false);
            this.hasImpulse = true;
            this.fallDistance = 0.0F;
            groundBurst(level, position(), 3.5, 18);
            level.playSound(null, blockPosition(), SoundEvents.RAVAGER_STEP,
                    SoundSource.HOSTILE, 4.0F, 0.5F);
            return;
        }
        // Landing is only checked from 3 ticks after launch, so ground contact on the launch tick
        // does not end the leap at once; water, lava or age 90 also count as landing.
        if (actionAge > LEAP_CROUCH_TICKS + 3
                && (onGround() || isInWater() || isInLava() || actionAge >= LEAP_MAX_TICKS)) {
            this.fallDistance = 0.0F;
            level.explode(this, getX(), getY() + 0.5, getZ(), LEAP_EXPLOSION_POWER,
                    Level.ExplosionInteraction.MOB);
            AncientCreeperFx.blast(level, position(), 2.2F);
            AncientCreeperFx.ring(level, position(), 18.0F, 1.6F);
            groundBurst(level, position(), LEAP_IMPACT_RADIUS, 36);
            shockwave(level, position(), LEAP_IMPACT_RADIUS, 0.5F, 1.0, 0.8);
            // Switching to ACTION_LAND keeps fall damage suppressed and gives the landing pose its
            // own 12 ticks.
            startAction(ACTION_LAND, target);
        }
    }

    /** No fall damage during a leap or its landing. Everything else keeps vanilla
     * fall behavior. */
    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        // Covers the leap and the landing pose, so the impact of the jump does not hurt the giant.
        if (action == ACTION_LEAP || action == ACTION_LAND) {
            return false;
        }
        return super.causeFallDamage(fallDistance, multiplier, source);
    }

    // --- Creeper hiss ---

    private void startHiss(ServerLevel level, LivingEntity target) {
        // Hiss cooldown is 100 to 159 ticks.
        startAction(ACTION_HISS, target);
        hissCooldown = 100 + getRandom().nextInt(60);
        level.playSound(null, blockPosition(), SoundEvents.CREEPER_PRIMED,
                SoundSource.HOSTILE, 3.0F, 0.7F);
    }

    private void tickHiss(ServerLevel level, @Nullable LivingEntity target) {
        if (target != null) {
            getLookControl().setLookAt(target, 30.0F, 30.0F);
        }
        // The blast is centred 2 blocks ahead of the body's facing and 1 block up.
        if (actionAge == HISS_BLAST_TICK) {
            Vec3 forward = Vec3.directionFromRotation(0.0F, this.yBodyRot);
            Vec3 center = position().add(forward.scale(2.0));
            level.explode(this, center.x, getY() + 1.0, center.z, HISS_EXPLOSION_POWER,
                    Level.ExplosionInteraction.MOB);
            AncientCreeperFx.blast(level, new Vec3(center.x, getY() + 1.0, center.z), 1.4F);
            shockwave(level, center, HISS_RADIUS, 0.4F, 1.4, 0.6);
        }
        if (actionAge >= HISS_TOTAL_TICKS) {
            endAction();
        }
    }

    /** Shared damage+knockback ring used by the hiss and the leap landing. */
    private void shockwave(ServerLevel level, Vec3 center, double radius,
                           float damageFactor, double launchHorizontal, double launchVertical) {
        // Damage scales with ATTACK_DAMAGE, e.g. 64 for the hiss (0.4) and 80 for the leap landing
        // (0.5) at base 160. The box has a 4-block vertical reach and is then trimmed to a
        // horizontal circle.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * damageFactor;
        AABB area = new AABB(center, center).inflate(radius, 4.0, radius);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, area, this::isFoe)) {
            double dx = victim.getX() - center.x;
            double dz = victim.getZ() - center.z;
            if (dx * dx + dz * dz > radius * radius) {
                continue;
            }
            // Clears hurt immunity so the hit lands even right after the explosion that preceded
            // it.
            victim.invulnerableTime = 0;
            // Knockback is applied only when the hit actually dealt damage.
            if (victim.hurt(damageSources().mobAttack(this), damage)) {
                AncientGiantMotion.launch(victim, center, launchHorizontal, launchVertical);
            }
        }
    }

    /** Ring of block dust and clouds around a point on the ground. */
    private void groundBurst(ServerLevel level, Vec3 center, double radius, int points) {
        // Points are spread evenly by angle at 35% to 100% of the radius; block dust is drawn only
        // over non-air ground.
        for (int i = 0; i < points; i++) {
            double angle = (Math.PI * 2.0 * i) / points;
            double r = radius * (0.35 + getRandom().nextDouble() * 0.65);
            double x = center.x + Math.cos(angle) * r;
            double z = center.z + Math.sin(angle) * r;
            BlockState ground = level.getBlockState(BlockPos.containing(x, center.y - 0.5, z));
            if (!ground.isAir()) {
                level.sendParticles(new BlockParticleOption(
                        ParticleTypes.BLOCK, ground), x, center.y + 0.2, z, 4, 0.3, 0.2, 0.3, 0.25);
            }
            level.sendParticles(ParticleTypes.CLOUD, x, center.y + 0.3, z, 1, 0.1, 0.05, 0.1, 0.05);
        }
    }

    // --- Stagger ---

    private void tickStagger(ServerLevel level) {
        // Smoke every 4 ticks; ends once staggerLength ticks have passed.
        if (actionAge % 4 == 0) {
            level.sendParticles(ParticleTypes.SMOKE, getX(), getY() + 7.0, getZ(),
                    12, 1.0, 1.5, 1.0, 0.02);
        }
        if (actionAge >= staggerLength) {
            endAction();
        }
    }

    /**
     * Length is set before startAction so tickStagger reads the new value; a stagger has no
     * target.
     */
    private void startStagger(int ticks) {
        staggerLength = ticks;
        startAction(ACTION_STAGGER, null);
    }

    // --- Mortar shells ---

    private void startMortar(ServerLevel level, LivingEntity target) {
        // Mortar cooldown is 200 to 259 ticks.
        startAction(ACTION_MORTAR, target);
        mortarCooldown = 200 + getRandom().nextInt(60);
        level.playSound(null, blockPosition(), SoundEvents.CREEPER_PRIMED,
                SoundSource.HOSTILE, 3.0F, 0.6F);
    }

    private void tickMortar(ServerLevel level, @Nullable LivingEntity target) {
        if (target != null) {
            getLookControl().setLookAt(target, 30.0F, 30.0F);
        }
        // If the target is lost the shots stop, but the action still runs to age 34.
        int sinceFirst = actionAge - MORTAR_FIRST_SHOT;
        if (target != null && sinceFirst >= 0 && sinceFirst % MORTAR_SHOT_INTERVAL == 0
                && sinceFirst / MORTAR_SHOT_INTERVAL < MORTAR_SHOTS) {
            fireMortarShell(level, target);
        }
        if (actionAge >= MORTAR_TOTAL_TICKS) {
            endAction();
        }
    }

    private void fireMortarShell(ServerLevel level, LivingEntity target) {
        // Each shell lands at a Gaussian offset (σ 2.6) around the target, on the surface near the
        // target's height.
        double x = target.getX() + getRandom().nextGaussian() * MORTAR_SPREAD;
        double z = target.getZ() + getRandom().nextGaussian() * MORTAR_SPREAD;
        // Land on the surface near the target.
        Vec3 landing = new Vec3(x, groundYAt(level, x, z, target.getY()) + 0.5, z);
        Vec3 forward = Vec3.directionFromRotation(0.0F, this.yBodyRot);
        // Shells leave from 1.5 blocks ahead of the body and 8.5 up.
        Vec3 muzzle = new Vec3(getX() + forward.x * 1.5, getY() + 8.5,
                getZ() + forward.z * 1.5);
        double dx = landing.x - muzzle.x;
        double dz = landing.z - muzzle.z;
        // E.g. 30 blocks from the muzzle gives 23 flight ticks, clamped to 14..30, and the visual
        // and blast share it.
        int flight = (int) Mth.clamp(Math.sqrt(dx * dx + dz * dz) * 0.45 + 10.0, 14.0, 30.0);
        AncientCreeperFx.shell(level, muzzle, landing, flight, 1.0F);
        // Passes 6.0 and 35% of ATTACK_DAMAGE (56 at base) as the extra blast arguments.
        AncientBlastScheduler.explosion(level, landing, flight, MORTAR_EXPLOSION_POWER,
                Level.ExplosionInteraction.MOB, MORTAR_EXPLOSION_POWER / 3.0F,
                6.0, (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.35F);
        level.playSound(null, blockPosition(), SoundEvents.FIRECHARGE_USE,
                SoundSource.HOSTILE, 3.0F, 0.5F);
        level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 1.2F, 1.6F);
    }

    // --- Compressed nova ---

    private void startNova(ServerLevel level, LivingEntity target) {
        // Nova cooldown is 500 to 619 ticks and is set here, so a fizzled nova still uses it up.
        startAction(ACTION_NOVA, target);
        novaCooldown = 500 + getRandom().nextInt(120);
        novaDamage = 0.0F;
        level.playSound(null, blockPosition(), SoundEvents.CREEPER_PRIMED,
                SoundSource.HOSTILE, 4.0F, 0.4F);
        level.playSound(null, blockPosition(), SoundEvents.WARDEN_SONIC_CHARGE,
                SoundSource.HOSTILE, 3.0F, 0.7F);
    }

    private void tickNova(ServerLevel level, @Nullable LivingEntity target) {
        // Smoke every 4 ticks during the windup, before the blast at age 34.
        if (actionAge < NOVA_BLAST_TICK && actionAge % 4 == 0) {
            level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 4.0, getZ(),
                    10, 2.0, 2.5, 2.0, 0.03);
        }
        if (actionAge == NOVA_BLAST_TICK) {
            Vec3 center = position();
            level.explode(this, getX(), getY() + 1.0, getZ(), NOVA_EXPLOSION_POWER,
                    Level.ExplosionInteraction.MOB);
            // Heals 400 of 5000 at the moment of the blast.
            heal(getMaxHealth() * NOVA_HEAL_FRACTION);
            AncientCreeperFx.blast(level, center.add(0.0, 2.0, 0.0), 3.2F);
            AncientCreeperFx.ring(level, center, (float) NOVA_RADIUS, 2.5F);
            float attack = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
            // The ring shockwave covers NOVA_RADIUS, 28 blocks, with values taken from
            // ATTACK_DAMAGE (96 and 32 at base).
            AncientBlastScheduler.shockwave(level, center, NOVA_RADIUS, 2.5,
                    attack * 0.6F, attack * 0.2F, 1.8, 0.9);
            level.sendParticles(ParticleTypes.HEART, getX(), getY() + 9.0, getZ(),
                    12, 2.0, 1.0, 2.0, 0.1);
        }
        if (actionAge >= NOVA_TOTAL_TICKS) {
            endAction();
        }
    }

    /** Enough damage interrupted the nova windup: smoke, sounds and a short
     * stagger. The cooldown set when the nova opened stays. */
    private void fizzleNova(ServerLevel level) {
        // Called from hurt() during the windup; the stagger replaces the nova, so the blast never
        // fires.
        novaDamage = 0.0F;
        level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 5.0, getZ(),
                90, 2.0, 3.0, 2.0, 0.05);
        level.playSound(null, blockPosition(), SoundEvents.FIRE_EXTINGUISH,
                SoundSource.HOSTILE, 4.0F, 0.5F);
        level.playSound(null, blockPosition(), SoundEvents.CREEPER_HURT,
                SoundSource.HOSTILE, 4.0F, 0.45F);
        startStagger(NOVA_FIZZLE_STAGGER_TICKS);
    }

    // --- Brood: summoned creeper minions ---

    private void startBrood(ServerLevel level, LivingEntity target) {
        // Brood cooldown is 400 to 519 ticks.
        startAction(ACTION_BROOD, target);
        broodCooldown = 400 + getRandom().nextInt(120);
        level.playSound(null, blockPosition(), SoundEvents.CREEPER_HURT,
                SoundSource.HOSTILE, 3.0F, 0.4F);
    }

    private void tickBrood(ServerLevel level, LivingEntity target) {
        // Smoke every 3 ticks until the spawn at age 16.
        if (actionAge % 3 == 0 && actionAge < BROOD_SPAWN_TICK) {
            level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 2.0, getZ(),
                    6, 1.6, 1.0, 1.6, 0.02);
        }
        if (actionAge == BROOD_SPAWN_TICK) {
            spawnBrood(level, target, BROOD_SIZE, false);
        }
        if (actionAge >= BROOD_TOTAL_TICKS) {
            endAction();
        }
    }

    /**
     * Summons a brood: a royal creeper if the royal cap allows, then up to
     * {@code count} creepers, all within the minion cap. Charged when asked.
     */
    private void spawnBrood(ServerLevel level, LivingEntity target, int count, boolean charged) {
        // E.g. 6 own minions leaves room for 2: a royal takes one, so only one creeper follows.
        int room = MAX_OWN_MINIONS - countOwnMinions(level);
        int spawned = 0;
        // Royals are capped so elites never flood a fight.
        if (room > 0 && countOwnRoyals(level) < MAX_OWN_ROYALS && spawnRoyalCreeper(level, target, charged)) {
            spawned++;
            room--;
        }
        // Failed spawns do not use up room, but they do use up one of the count attempts.
        for (int i = 0; i < count && room > 0; i++) {
            if (spawnBroodCreeper(level, target, charged)) {
                spawned++;
                room--;
            }
        }
        // Summon effects play only when at least one minion appeared.
        if (spawned > 0) {
            AncientCreeperFx.blast(level, position().add(0.0, 1.0, 0.0), 0.7F);
            level.playSound(null, blockPosition(), SoundEvents.CREEPER_PRIMED, SoundSource.HOSTILE, 3.0F, 1.3F);
            level.playSound(null, blockPosition(), SoundEvents.SLIME_SQUISH, SoundSource.HOSTILE, 3.0F, 0.5F);
        }
    }

    /** One brood creeper: scale 1.25, 60 health, 6 armor, +35% speed, with a
     * larger blast and shorter fuse; charged when asked. */
    private boolean spawnBroodCreeper(ServerLevel level, LivingEntity target, boolean forceCharged) {
        // create can return null, in which case nothing is summoned.
        Creeper creeper = EntityType.CREEPER.create(level);
        if (creeper == null) {
            return false;
        }
        // Placed at the giant before finalizing so the spawn event sees a position; the base
        // values below are set after it.
        creeper.moveTo(getX(), getY(), getZ(), getRandom().nextFloat() * 360.0F, 0.0F);
        EventHooks.finalizeMobSpawn(creeper, level, level.getCurrentDifficultyAt(blockPosition()),
                MobSpawnType.REINFORCEMENT, null);
        setBase(creeper, Attributes.SCALE, 1.25);
        setBase(creeper, Attributes.MAX_HEALTH, 60.0);
        setBase(creeper, Attributes.ARMOR, 6.0);
        AttributeInstance speed = creeper.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.setBaseValue(speed.getBaseValue() * 1.35);
        }
        // The hitbox is refreshed for the 1.25 scale before the spawn-position collision checks,
        // and health is filled to the raised maximum of 60.
        creeper.refreshDimensions();
        creeper.setHealth(creeper.getMaxHealth());

        BlockPos spawnPos = findNearbySpawnPos(level, creeper);
        if (spawnPos == null) {
            // No free spot: the unused creeper is discarded and the summon counts as failed.
            creeper.discard();
            return false;
        }
        creeper.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5,
                getRandom().nextFloat() * 360.0F, 0.0F);
        // The blast radius is raised to at least 4 and the fuse capped at 24 ticks.
        tuneCreeper(creeper, forceCharged, 4, 24);
        return enlist(level, creeper, target);
    }

    /** An elite royal creeper from Royal Variations, scaled and buffed for the
     * Ancient. Its owner tag keeps it from hurting the Ancient. */
    private boolean spawnRoyalCreeper(ServerLevel level, LivingEntity target, boolean forceCharged) {
        // create can return null; then no royal is added and spawnBrood moves on to plain
        // creepers.
        Mob royal = RoyalVariationsCompat.create(RoyalVariationsCompat.RoyalMinionKind.CREEPER, level);
        if (royal == null) {
            return false;
        }
        royal.moveTo(getX(), getY(), getZ(), getRandom().nextFloat() * 360.0F, 0.0F);
        // Scale first, so the spawn position check uses the final hitbox.
        RoyalVariationsCompat.applyAncientRoyalScale(royal);

        BlockPos spawnPos = findNearbySpawnPos(level, royal);
        if (spawnPos == null) {
            royal.discard();
            return false;
        }
        royal.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5,
                getRandom().nextFloat() * 360.0F, 0.0F);
        // Finalized after placement, so difficulty is taken at the spawn spot, and before the stat
        // buff so the buff is applied last.
        EventHooks.finalizeMobSpawn(royal, level, level.getCurrentDifficultyAt(spawnPos),
                MobSpawnType.REINFORCEMENT, null);
        RoyalVariationsCompat.applyAncientRoyalStats(royal, RoyalVariationsCompat.RoyalMinionKind.CREEPER);
        // Zero limits mean only the charged flag can change.
        tuneCreeper(royal, forceCharged, 0, 0);
        if (!enlist(level, royal, target)) {
            return false;
        }

        level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, royal.getX(), royal.getY() + 1.4, royal.getZ(),
                40, 0.6, 1.1, 0.6, 0.25);
        level.playSound(null, royal.blockPosition(), SoundEvents.BELL_RESONATE, SoundSource.HOSTILE, 2.2F, 0.6F);
        return true;
    }

    /** Tags a summon as the Ancient's, aims it at the target and adds it to the world. */
    private boolean enlist(ServerLevel level, Mob minion, LivingEntity target) {
        // Tags are added before the minion enters the world, so isOwnMinion already recognizes it;
        // a failed add returns false and skips the puff.
        minion.addTag(MINION_TAG);
        minion.addTag(ownerTag());
        if (target != null) {
            minion.setTarget(target);
        }
        if (!level.addFreshEntity(minion)) {
            return false;
        }
        level.sendParticles(ParticleTypes.POOF, minion.getX(), minion.getY() + 0.8, minion.getZ(),
                12, 0.4, 0.5, 0.4, 0.05);
        return true;
    }

    /**
     * Attributes the mob does not have are silently skipped.
     */
    private static void setBase(Mob mob, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = mob.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /**
     * Tunes a creeper through its own save data: optionally charged, with a
     * blast radius floor and a fuse ceiling. The modified data is read right
     * back through {@code readAdditionalSaveData}.
     */
    private static void tuneCreeper(Mob creeper, boolean charged, int minRadius, int maxFuse) {
        // Goes through the mob's own save keys, so it also works on non-vanilla creeper types that
        // keep the same keys. Mobs lacking a key are left as they are, and the tag is only read
        // back when something changed.
        CompoundTag tag = new CompoundTag();
        creeper.addAdditionalSaveData(tag);
        boolean changed = false;
        // A plain Creeper is charged even if its data lacks the key; other mobs only when they
        // already store "powered".
        if (charged && (creeper instanceof Creeper || tag.contains("powered"))) {
            tag.putBoolean("powered", true);
            changed = true;
        }
        if (minRadius > 0 && tag.contains("ExplosionRadius", Tag.TAG_ANY_NUMERIC)) {
            // Raises the radius to the floor, e.g. 3 becomes 4, while larger values are kept.
            tag.putByte("ExplosionRadius", (byte) Math.max(tag.getByte("ExplosionRadius"), minRadius));
            changed = true;
        }
        if (maxFuse > 0 && tag.contains("Fuse", Tag.TAG_ANY_NUMERIC)) {
            // Lowers the fuse to the ceiling, e.g. 30 becomes 24, while shorter fuses are kept.
            tag.putShort("Fuse", (short) Math.min(tag.getShort("Fuse"), maxFuse));
            changed = true;
        }
        if (changed) {
            creeper.readAdditionalSaveData(tag);
        }
    }

    /**
     * Tries 16 random points 5 to 10 blocks away, each at heights 0, +1, -1 up to ±3. A spot needs
     * a sturdy top face below and no collision for the minion's box. The minion is moved while
     * testing, so callers re-place it or discard it when null comes back.
     */
    private BlockPos findNearbySpawnPos(ServerLevel level, Mob minion) {
        BlockPos origin = blockPosition();
        int[] yOffsets = {0, 1, -1, 2, -2, 3, -3};
        for (int attempt = 0; attempt < 16; attempt++) {
            double angle = getRandom().nextDouble() * Math.PI * 2.0;
            double radius = 5.0 + getRandom().nextDouble() * 5.0;
            int x = Mth.floor(getX() + Math.cos(angle) * radius);
            int z = Mth.floor(getZ() + Math.sin(angle) * radius);
            for (int yOffset : yOffsets) {
                BlockPos candidate = new BlockPos(x, origin.getY() + yOffset, z);
                BlockPos floor = candidate.below();
                if (level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) {
                    minion.moveTo(candidate.getX() + 0.5, candidate.getY(), candidate.getZ() + 0.5, 0.0F, 0.0F);
                    if (level.noCollision(minion, minion.getBoundingBox())) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Counts own-tagged mobs in a box 48 blocks out horizontally and 16 vertically.
     */
    private int countOwnMinions(ServerLevel level) {
        AABB area = getBoundingBox().inflate(48.0, 16.0, 48.0);
        return level.getEntitiesOfClass(Mob.class, area, this::isOwnMinion).size();
    }

    /** How many of the nearby kin are elite royals (capped so they stay rare). */
    private int countOwnRoyals(ServerLevel level) {
        // Only own minions that RoyalVariationsCompat reports as royal creepers are counted.
        AABB area = getBoundingBox().inflate(48.0, 16.0, 48.0);
        return level.getEntitiesOfClass(Mob.class, area,
                mob -> isOwnMinion(mob) && RoyalVariationsCompat.isRoyalCreeper(mob)).size();
    }

    /**
     * Only minions aimed elsewhere are changed, so those already on the target keep their state.
     */
    private void retargetOwnMinions(ServerLevel level, LivingEntity target) {
        AABB area = getBoundingBox().inflate(48.0, 16.0, 48.0);
        for (Mob minion : level.getEntitiesOfClass(Mob.class, area, this::isOwnMinion)) {
            if (minion.getTarget() != target) {
                minion.setTarget(target);
            }
        }
    }

    /** Whether this entity was summoned by this specific Ancient Giant. */
    private boolean isOwnMinion(Entity entity) {
        // A null entity (e.g. a damage source with no attacker) counts as not owned.
        return entity != null && entity.getTags().contains(ownerTag());
    }

    /**
     * Built from this giant's UUID, so minions of another giant are not treated as its own.
     */
    private String ownerTag() {
        return OWNER_TAG_PREFIX + getUUID();
    }

    // --- Damage handling: explosions heal it; damage while armed fuels the defuse ---

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Explosion damage never hurts: it heals 65% of the amount, at least 8, e.g. 20 heals 13
        // and 5 heals 8.
        if (source.is(DamageTypeTags.IS_EXPLOSION)) {
            if (!level().isClientSide()) {
                heal(Math.max(8.0F, amount * 0.65F));
            }
            return false;
        }
        // Hits whose attacker or direct source is one of its own minions are ignored.
        if (isOwnMinion(source.getEntity()) || isOwnMinion(source.getDirectEntity())) {
            return false;
        }
        // A staggered giant takes extra damage from every source.
        if (action == ACTION_STAGGER) {
            amount *= STAGGER_DAMAGE_MULTIPLIER;
        }
        // Health before and after super.hurt gives the damage actually taken after armour; only
        // that counts toward the nova and fuse thresholds.
        float before = getHealth();
        boolean hurt = super.hurt(source, amount);
        // Only damage during the windup counts; 350 lost before the blast fizzles the nova.
        if (hurt && action == ACTION_NOVA && actionAge < NOVA_BLAST_TICK && isAlive()
                && level() instanceof ServerLevel novaLevel) {
            novaDamage += Math.max(0.0F, before - getHealth());
            if (novaDamage >= NOVA_INTERRUPT_DAMAGE) {
                fizzleNova(novaLevel);
            }
        }
        // Fuse damage counts only while armed; crossing 1000 defuses, otherwise each new quarter
        // plays cracks.
        if (hurt && armed && isAlive() && level() instanceof ServerLevel serverLevel) {
            float previous = fuseDamage;
            fuseDamage += Math.max(0.0F, before - getHealth());
            if (fuseDamage >= DEFUSE_DAMAGE) {
                defuse(serverLevel);
            } else {
                // Quarters are 250 each, e.g. 240 to 260 moves from quarter 0 to 1 and plays
                // cracks(1); a 0 to 600 jump plays only cracks(2).
                int quarterBefore = (int) (previous / (DEFUSE_DAMAGE / 4.0F));
                int quarterAfter = (int) (fuseDamage / (DEFUSE_DAMAGE / 4.0F));
                if (quarterAfter > quarterBefore) {
                    fuseCracks(serverLevel, quarterAfter);
                }
            }
        }
        return hurt;
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Effects that RoyalVariationsCompat marks as dazed are refused.
        if (RoyalVariationsCompat.isDazedEffect(effect.getEffect())) {
            return false;
        }
        return super.canBeAffected(effect);
    }

    /** Pushes the current charge to clients immediately. */
    private void syncChargeNow() {
        // Used at state changes (spawn, load, arm, disarm, defuse, phase brood, final breath, full
        // cooldown) so clients see them at once.
        this.entityData.set(DATA_CHARGE_TICKS, chargeTicks);
    }

    // --- Client-side animation state ---

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        // Only the action state is decoded, and only on the client.
        super.onSyncedDataUpdated(key);
        if (DATA_ACTION_STATE.equals(key) && level().isClientSide) {
            // The low 4 bits are the action id; the serial above them only makes repeats of the
            // same id register as a change.
            int next = (int) this.entityData.get(DATA_ACTION_STATE) & 0xF;
            // An action ending keeps its last pose and age for a CLIENT_FADE_TICKS blend; a new
            // action cancels any fade.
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
     * Server side counts the lightning boost down; client side ages the action pose and the fade.
     */
    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && struck > 0 && --struck == 0) {
            this.entityData.set(DATA_STRUCK, false);
        }
        if (level().isClientSide) {
            if (clientAction != ACTION_NONE) {
                clientActionAge++;
                // If the end-of-action update is missed, the pose is dropped 10 ticks after its
                // expected length.
                if (clientActionAge > actionDuration(clientAction) + 10) {
                    clientAction = ACTION_NONE; // safety: never freeze a pose
                }
            }
            if (clientFadeTicks > 0) {
                clientFadeTicks--;
            }
        }
    }

    /** Client-side action length in ticks (shared with the animation layer). */
    public static int actionDuration(int action) {
        // Upper bounds for the client timeout; the stagger uses the 60-tick default and leap its
        // 90-tick maximum, so actions that end earlier are closed by the NONE update instead.
        return switch (action) {
            case ACTION_LEAP -> LEAP_MAX_TICKS;
            case ACTION_LAND -> LAND_TOTAL_TICKS;
            case ACTION_BROOD -> BROOD_TOTAL_TICKS;
            case ACTION_HISS -> HISS_TOTAL_TICKS;
            case ACTION_STAGGER -> STAGGER_TICKS;
            case ACTION_MORTAR -> MORTAR_TOTAL_TICKS;
            case ACTION_NOVA -> NOVA_TOTAL_TICKS;
            case ACTION_DETONATE -> FINAL_BREATH_TICKS;
            default -> 0;
        };
    }

    public int getClientAction() {
        return clientAction;
    }

    public float getClientActionAge(float partialTick) {
        return clientActionAge + partialTick;
    }

    /** The fading previous action (for post-action reset smoothing), or NONE. */
    public int getClientFadeAction() {
        // The faded action is reported only while fade ticks remain.
        return clientFadeTicks > 0 ? clientFadeAction : ACTION_NONE;
    }

    public float getClientFadeAge() {
        return clientFadeAge;
    }

    /** 1.0 → 0.0 over the fade window after an action ends. */
    public float getClientFadeWeight(float partialTick) {
        // E.g. 3 ticks left with partial tick 0.5 gives 2.5 / 6 ≈ 0.42.
        if (clientFadeTicks <= 0) {
            return 0.0F;
        }
        return Mth.clamp((clientFadeTicks - partialTick) / (float) CLIENT_FADE_TICKS, 0.0F, 1.0F);
    }

    /** 0→1 pulse at each action's impact moment, for camera punches. */
    public float getClientImpact(float partialTick) {
        // The landing pulses 1 down to 0 over 10 ticks; the nova ramps up to 0.15 through the
        // windup, then spikes to 1.2 and decays over 10 ticks.
        float age = getClientActionAge(partialTick);
        return switch (clientAction) {
            case ACTION_LAND -> age < 10.0F ? 1.0F - age / 10.0F : 0.0F;
            case ACTION_BROOD -> {
                float since = age - BROOD_SPAWN_TICK;
                yield since >= 0.0F && since < 6.0F ? 0.25F * (1.0F - since / 6.0F) : 0.0F;
            }
            case ACTION_HISS -> {
                float since = age - HISS_BLAST_TICK;
                yield since >= 0.0F && since < 8.0F ? 0.6F * (1.0F - since / 8.0F) : 0.0F;
            }
            case ACTION_STAGGER -> age < 10.0F ? 0.5F * (1.0F - age / 10.0F) : 0.0F;
            case ACTION_MORTAR -> {
                float since = age - MORTAR_FIRST_SHOT;
                yield since >= 0.0F && since < MORTAR_SHOTS * MORTAR_SHOT_INTERVAL ? 0.15F : 0.0F;
            }
            case ACTION_NOVA -> {
                float since = age - NOVA_BLAST_TICK;
                yield since < 0.0F ? 0.15F * (age / NOVA_BLAST_TICK) : since < 10.0F ? 1.2F * (1.0F - since / 10.0F) : 0.0F;
            }
            default -> 0.0F;
        };
    }

    // --- Target memory, wall-sensed pursuit, and obstacle breaking ---

    private LivingEntity updateTargetAwareness(ServerLevel level) {
        // Order matters: a visible or sensed current target refreshes memory; a remembered current
        // target is kept while memory lasts; then a periodic wall scan may pick a player; then a
        // remembered target is restored; otherwise an invalid current target is dropped.
        LivingEntity current = getTarget();
        if (isValidRememberedTarget(current)) {
            if (canRefreshTargetMemory(current)) {
                rememberTarget(current);
                return current;
            }
            // Without sight or wall sensing, the current target is kept only while it is the
            // remembered one and memory remains; each such tick spends one memory tick.
            if (isRemembered(current) && targetMemoryTicks > 0 && isWithinFollowRange(current)) {
                targetMemoryTicks--;
                return current;
            }
        }

        // Only every 10 ticks, and it replaces the current target with the closest sensed player.
        if (tickCount % WALL_SENSE_SCAN_INTERVAL == 0) {
            Player sensed = findWallSensedPlayer(level);
            if (sensed != null) {
                setTarget(sensed);
                rememberTarget(sensed);
                return sensed;
            }
        }

        // Brings a remembered target back even after the target goal cleared it, while memory
        // lasts and it is within follow range.
        LivingEntity remembered = resolveRememberedTarget(level);
        if (remembered != null && targetMemoryTicks > 0 && isWithinFollowRange(remembered)) {
            targetMemoryTicks--;
            setTarget(remembered);
            return remembered;
        }

        // Drops a dead or out-of-range target; an invalid target that is still alive and in range
        // is left to the goal system.
        if (current != null && (!current.isAlive() || !isWithinFollowRange(current))) {
            setTarget(null);
        }
        clearExpiredTargetMemory();
        return getTarget();
    }

    /**
     * Picks the closest player by squared distance in the sense box; null if none qualifies.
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
     * The query box is extended by the giant's own size, so the horizontal circle and vertical
     * limit are checked again from its centre and feet.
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
     * Memory is refreshed only with the target in follow range and either visible or inside the
     * wall-sense zone.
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

    /**
     * Squared comparison avoids a square root, e.g. range 96 compares against 9216.
     */
    private boolean isWithinFollowRange(LivingEntity target) {
        double followRange = getAttributeValue(Attributes.FOLLOW_RANGE);
        return distanceToSqr(target) <= followRange * followRange;
    }

    /**
     * Dead targets, creative or spectator players and anything canAttack refuses are invalid.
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

    /**
     * Each sighting resets the full 900-tick memory.
     */
    private void rememberTarget(LivingEntity target) {
        rememberedTargetUuid = target.getUUID();
        targetMemoryTicks = TARGET_MEMORY_TICKS;
    }

    private boolean isRemembered(LivingEntity target) {
        return rememberedTargetUuid != null && rememberedTargetUuid.equals(target.getUUID());
    }

    /**
     * The memory resolves only while ticks remain and the entity is loaded, alive and valid.
     */
    private LivingEntity resolveRememberedTarget(ServerLevel level) {
        if (rememberedTargetUuid == null || targetMemoryTicks <= 0) {
            return null;
        }
        Entity entity = level.getEntity(rememberedTargetUuid);
        return entity instanceof LivingEntity living && isValidRememberedTarget(living) ? living : null;
    }

    /**
     * Clears the memory once it has run out.
     */
    private void clearExpiredTargetMemory() {
        if (targetMemoryTicks <= 0) {
            targetMemoryTicks = 0;
            rememberedTargetUuid = null;
        }
    }

    /**
     * The first call after a reset only records the position. Later calls flag the giant as
     * blocked on a horizontal collision, or when it moved under 0.1 blocks in 10 ticks while
     * pathing or without sight of the target.
     */
    private void updateBlockedState(LivingEntity target, boolean hasLineOfSight) {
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
        boolean shouldBeTryingToReachTarget = getNavigation().isInProgress() || !hasLineOfSight;
        terrainBlocked = horizontalCollision || (shouldBeTryingToReachTarget && movedSqr < 0.01);
        lastProgressX = getX();
        lastProgressZ = getZ();
    }

    /**
     * Breaking needs the mob griefing rule, a blocked giant and a target within siege range; any
     * failure resets the timer and band.
     */
    private void handleObstacleBreaking(ServerLevel level, LivingEntity target) {
        if (!level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)
                || !terrainBlocked || !canUseSiegeBreaking(target)) {
            resetObstacleBreaking();
            return;
        }

        // The first blocked tick only starts the countdown, so a wall is broken only after 100 to
        // 200 blocked ticks.
        if (obstacleBreakTimer < 0) {
            obstacleBreakTimer = nextBreakCooldown();
            return;
        }
        obstacleBreakTimer--;
        if (obstacleBreakTimer > 0) {
            return;
        }

        Direction direction = horizontalDirectionToward(target);
        // Each break clears one band and advances to the next, wrapping after the fourth; the
        // sound plays only if a block was destroyed.
        boolean brokeAnything = breakThreeByThreeByThree(level, direction, BREAK_BAND_Y[breakBandIndex]);
        breakBandIndex = (breakBandIndex + 1) % BREAK_BAND_Y.length;
        if (brokeAnything) {
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 1.6F, 0.5F);
        }
        obstacleBreakTimer = nextBreakCooldown();
    }

    /**
     * 32 blocks horizontally and 12 vertically; the vertical limit keeps it from digging toward
     * targets far above or below.
     */
    private boolean canUseSiegeBreaking(LivingEntity target) {
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        double horizontalSqr = dx * dx + dz * dz;
        return horizontalSqr <= SIEGE_BREAK_HORIZONTAL * SIEGE_BREAK_HORIZONTAL
                && Math.abs(target.getY() - getY()) <= WALL_SENSE_VERTICAL;
    }

    private void resetObstacleBreaking() {
        obstacleBreakTimer = -1;
        breakBandIndex = 0;
        terrainBlocked = false;
    }

    /**
     * Also forgets the progress sample, so the next blocked check starts from a fresh position.
     */
    private void resetObstacleTracking() {
        resetObstacleBreaking();
        progressSampleInitialized = false;
    }

    private int nextBreakCooldown() {
        return BREAK_COOLDOWN_MIN + getRandom().nextInt(BREAK_COOLDOWN_VARIATION);
    }

    /**
     * Picks the dominant axis, e.g. dx 5 and dz -8 gives NORTH; ties go to the z axis.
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
     * Breaks a 3×3×3 volume 2 to 4 blocks ahead, one block to either side and 3 tall from yOffset;
     * up to 27 blocks, with no drops.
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
     * Air and tagged blocks are skipped; negative hardness (unbreakable blocks) and hardness of 50
     * or more are refused.
     */
    private boolean canGiantBreak(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.isAir() || state.is(ModTags.Blocks.ANCIENT_GIANT_UNBREAKABLE)) {
            return false;
        }
        float hardness = state.getDestroySpeed(level, pos);
        return hardness >= 0.0F && hardness < OBSIDIAN_HARDNESS;
    }
}
