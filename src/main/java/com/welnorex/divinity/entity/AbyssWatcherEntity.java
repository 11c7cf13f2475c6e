/*
 * Drives a hostile tower guardian through a server-side action state machine and mirrors that
 * state on clients for animation and particles. Each server tick aiStep counts down the per-move
 * cooldowns, then either advances the running action through tickAction, which fires its effect on
 * a fixed tick and ends it when actionLength() is reached, or lets chooseAction start the first
 * eligible move. startAction broadcasts an entity event that handleEntityEvent turns into a client
 * animation and busy countdown. Synced data carries the elite and illusion flags, the tendril
 * tether, the Sentence sigil, the beam aim point and the judgement phase. A static UUID map shared
 * by every watcher records entities marked by a judgement, who are then spared slowness and pulls
 * until the mark expires.
 */
package com.welnorex.divinity.entity;

import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.registry.ModDamageTypes;
import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.registry.ModSounds;
import com.welnorex.divinity.worldgen.AbyssalWardEvents;
import com.welnorex.divinity.worldgen.build.Canvas;
import com.welnorex.divinity.worldgen.build.StructureMob;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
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
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Vector3f;

/**
 * Abyss Watcher — a guardian of the Abyssal Tower with an eleven-move action set.
 *
 * <p>Plain watchers signal, stare, mirror, lash tendrils and blink; the elite keeper
 * adds the slam, the desperation call and the two judgement moves (Sentence and
 * Panoptes Judgement). The first watcher that sees a player {@link #signal signals}
 * the other watchers nearby.</p>
 */
@SuppressWarnings("null")
public class AbyssWatcherEntity extends Monster implements StructureMob {

    /**
     * Base plain-watcher values; createAttributes registers them, and applyStats writes them back
     * as base values whenever the elite flag is off.
     */
    public static final double HEALTH = 60000;
    public static final double DAMAGE = 1800;
    /**
     * Elite counterparts, applied only through applyStats once DATA_ELITE is true; at ELITE_DAMAGE
     * the slam's 0.6 factor gives 3600 shock damage per victim.
     */
    public static final double ELITE_HEALTH = 500000;
    public static final double ELITE_DAMAGE = 6000;

    /** Sentence damage inside its detonation circle. */
    public static final float SENTENCE_DAMAGE = 12000;
    /** Panoptes Judgement beam damage. */
    public static final float GAZE_DAMAGE = 9000;
    /** Sentence's horizontal strike radius. */
    public static final float SENTENCE_RADIUS = 3.2F;
    /** Panoptes Judgement beam reach. */
    public static final float GAZE_RANGE = 40;
    public static final float GAZE_WIDTH = 1F;

    /** Save-data version; older saves get their stats reapplied on load. */
    private static final int TIER = 2;
    /**
     * NBT keys used by addAdditionalSaveData and readAdditionalSaveData; the hall key is a prefix,
     * stored as three doubles with X, Y and Z appended.
     */
    private static final String TAG_TIER = "DivinityJailerTier";
    private static final String TAG_ELITE = "DivinityElite";
    private static final String TAG_HALL = "DivinityJailerHall";
    private static final String TAG_CALLED = "DivinityJailerCalled";

    /**
     * Entity event ids sent by startAction and unfold and consumed in handleEntityEvent; that
     * switch handles these ids before delegating to super, so an id here that a base class also
     * uses would no longer reach the base class.
     */
    private static final byte EVENT_ATTACK = 101;
    private static final byte EVENT_TENDRIL = 102;
    private static final byte EVENT_SLAM = 103;
    private static final byte EVENT_CALL = 104;
    private static final byte EVENT_SIGNAL = 105;
    private static final byte EVENT_GUARD = 106;
    private static final byte EVENT_BLINK = 107;
    private static final byte EVENT_UNFOLD = 108;
    private static final byte EVENT_STARE = 109;
    private static final byte EVENT_MIRROR = 110;
    private static final byte EVENT_SENTENCE = 111;
    private static final byte EVENT_GAZE = 112;

    /**
     * Move lengths and trigger ticks count server ticks of tickAction, which increments
     * actionTicks before checking, so the first tick of a move sees 1 and a trigger at 9 fires on
     * the ninth tick; the same lengths also set the client's busy countdown.
     */
    public static final int ATTACK_TICKS = 20;
    /** Rake lands here. */
    public static final int ATTACK_HIT = 9;
    public static final int TENDRIL_TICKS = 24;
    /** Tendril lashes out here. */
    public static final int TENDRIL_BITE = 9;
    public static final int SLAM_TICKS = 32;
    /** Slam lands here. */
    public static final int SLAM_HIT = 16;
    public static final int CALL_TICKS = 40;
    /** Watchers materialise here. */
    public static final int CALL_AT = 14;
    /**
     * Signal's two chimes land on ticks 8 and 18; only the first one recruits nearby watchers.
     */
    public static final int SIGNAL_TICKS = 30;
    public static final int SIGNAL_PULSE = 8;
    public static final int SIGNAL_PULSE_2 = 18;
    /**
     * Guard lasts 36 ticks, during which frontal hits take a quarter of their damage; the client
     * mirrors the window in clientGuard.
     */
    public static final int GUARD_TICKS = 36;
    /**
     * The blink teleports on tick 8; unfold starts a watcher at this tick so only the remaining
     * half plays.
     */
    public static final int BLINK_TICKS = 16;
    public static final int BLINK_JUMP = 8;
    /** Stare: captivate players looking at the watcher, {@link #STARE_TICKS} long. */
    public static final int STARE_TICKS = 30;
    /** The stare takes hold here. */
    public static final int STARE_AT = 16;
    public static final int MIRROR_TICKS = 24;
    /** Mirror images materialise here. */
    public static final int MIRROR_AT = 12;
    /** Sentence: white circle, then a lock window before the strike. */
    public static final int SENTENCE_TICKS = 80;
    /**
     * The sigil chases the quarry until tick 42, stays fixed after that, and detonates on tick 66,
     * leaving 24 ticks between lock and strike.
     */
    public static final int SENTENCE_LOCK = 42;
    public static final int SENTENCE_STRIKE = 66;
    /** Panoptes Judgement: aiming line, then white lance. */
    public static final int GAZE_TICKS = 62;
    /**
     * The aim tracks until tick 34 and then holds; the beam damages on ticks 50 through 56
     * inclusive, seven ticks, and each victim at most once per cast through the struck set.
     */
    public static final int GAZE_LOCK = 34;
    public static final int GAZE_FIRE = 50;
    public static final int GAZE_END = 56;

    /** How far a signal reaches other watchers. */
    private static final double SIGNAL_RADIUS = 32;
    /**
     * Vertical half-extent of the box signal() searches; horizontally it uses SIGNAL_RADIUS, so
     * the search area is a box, not a sphere.
     */
    private static final double SIGNAL_HEIGHT = 16;
    /** Mirror images vanish after this long, if nothing breaks them first. */
    private static final int ILLUSION_LIFE = 220;

    /**
     * Synced so clients see the elite name from getTypeName and the elite particles in tick();
     * also persisted under TAG_ELITE.
     */
    private static final EntityDataAccessor<Boolean> DATA_ELITE =
            SynchedEntityData.defineId(AbyssWatcherEntity.class, EntityDataSerializers.BOOLEAN);
    /** The entity the tendril is attached to, or -1. */
    private static final EntityDataAccessor<Integer> DATA_TETHER =
            SynchedEntityData.defineId(AbyssWatcherEntity.class, EntityDataSerializers.INT);
    /** Mirror images are not the thing you came for. */
    private static final EntityDataAccessor<Boolean> DATA_ILLUSION =
            SynchedEntityData.defineId(AbyssWatcherEntity.class, EntityDataSerializers.BOOLEAN);
    /** Sentence's target sigil. Synced continuously so particles/effects can follow the hunt. */
    private static final EntityDataAccessor<Vector3f> DATA_SIGIL =
            SynchedEntityData.defineId(AbyssWatcherEntity.class, EntityDataSerializers.VECTOR3);
    /** Panoptes Judgement's pursuing aim point. Synced continuously so the white beam can sweep smoothly. */
    private static final EntityDataAccessor<Vector3f> DATA_AIM =
            SynchedEntityData.defineId(AbyssWatcherEntity.class, EntityDataSerializers.VECTOR3);
    /** Shared world-effect status for the two long judgement moves. */
    private static final EntityDataAccessor<Byte> DATA_JUDGEMENT =
            SynchedEntityData.defineId(AbyssWatcherEntity.class, EntityDataSerializers.BYTE);
    /** Server game time when the current judgement began. */
    private static final EntityDataAccessor<Integer> DATA_JUDGEMENT_START =
            SynchedEntityData.defineId(AbyssWatcherEntity.class, EntityDataSerializers.INT);

    /**
     * Values of DATA_JUDGEMENT, where 0 means no judgement is running; startAction sets it and
     * tickAction clears it when the move ends.
     */
    public static final byte JUDGEMENT_SENTENCE = 1;
    public static final byte JUDGEMENT_GAZE = 2;

    /** Entities shielded from slowness and pulls, by UUID, until the given game time. */
    private static final Map<UUID, Long> UNDER_JUDGEMENT = new ConcurrentHashMap<>();

    /**
     * Client animation states; start() stops every move state before starting one, so at most one
     * move animation plays at a time, while idleState is driven from tick() and deathState from
     * tickDeath().
     */
    public final AnimationState idleState = new AnimationState();
    public final AnimationState attackState = new AnimationState();
    public final AnimationState tendrilState = new AnimationState();
    public final AnimationState slamState = new AnimationState();
    public final AnimationState callState = new AnimationState();
    public final AnimationState signalState = new AnimationState();
    public final AnimationState guardState = new AnimationState();
    public final AnimationState blinkState = new AnimationState();
    public final AnimationState stareState = new AnimationState();
    public final AnimationState mirrorState = new AnimationState();
    public final AnimationState sentenceState = new AnimationState();
    public final AnimationState gazeState = new AnimationState();
    public final AnimationState deathState = new AnimationState();

    /** Where a structure placed this elite; saved with it. */
    @Nullable
    private Vec3 hall;
    /** The desperation call for reinforcements happens once. */
    private boolean called;

    // ---- server-side state machine ----
    /** What the body is doing right now, or 0 when it is free. */
    private int action;
    /**
     * Ticks elapsed in the running action, counted up from 0 by tickAction.
     */
    private int actionTicks;
    /**
     * Gate for the rake, checked in SwingGoal; tickAction sets it after every action ends, not
     * only after a rake.
     */
    private int attackCooldown;
    /**
     * Nonzero starting values delay these moves after a watcher appears, e.g. no tendril for its
     * first 60 server ticks and no mirror for 200; all cooldowns keep counting down while an
     * action runs.
     */
    private int tendrilCooldown = 60;
    private int slamCooldown = 120;
    private int signalCooldown;
    private int guardCooldown;
    private int blinkCooldown = 100;
    private int stareCooldown = 160;
    private int mirrorCooldown = 200;
    private int sentenceCooldown = 100;
    private int gazeCooldown = 160;
    /** Who the tower has already been warned about. */
    @Nullable
    private UUID signalledAbout;
    /**
     * Target captured when the action started; tickAction keeps using it even if the mob's
     * getTarget() changes mid-move.
     */
    @Nullable
    private LivingEntity actionTarget;
    /** Sentence's white sigil, tracked across the ritual and finalised at impact. */
    private Vec3 sigil = Vec3.ZERO;
    /** Panoptes Judgement's smoothed pursuit direction. */
    private Vec3 aimDir = new Vec3(0, 0, 1);
    /** Entities already struck by Panoptes Judgement during this one activation. */
    private final Set<UUID> struck = new HashSet<>();
    /** The watcher that cast this mirror image. */
    @Nullable
    private UUID caster;
    /**
     * Ticks left before an illusion vanishes; aiStep decrements it only for illusions.
     */
    private int illusionLife;

    // ---- client-side ----
    private int clientBusy;
    /**
     * Client countdowns set from entity events: clientBusy and clientGuard tick down in tick(),
     * and clientAction holds the event id, not an ACTION_ value, of the move playing, reset to
     * ACTION_NONE when clientBusy reaches 0.
     */
    private int clientGuard;
    private int clientAction;
    /** Render-only spin state, unlike bodyYaw: it never changes AI sight or hitboxes. */
    private float spin;
    /**
     * Previous tick's spin, paired with spin for partial-tick interpolation in getSpin.
     */
    private float spinO;
    /** Client-only eased 0..1 boost while a judgement or stare is charging. */
    private float fury;
    /**
     * Wrap point for spin; it is subtracted from spin and spinO together, so the interpolated
     * value between them keeps a continuous step.
     */
    private static final float SPIN_WRAP = 6283.1855F;

    /**
     * Server-side action ids held in action; startAction maps them to the EVENT_ ids sent to
     * clients, and ACTION_CALL reaches EVENT_CALL through the default branch there.
     */
    private static final int ACTION_NONE = 0, ACTION_ATTACK = 1, ACTION_TENDRIL = 2,
            ACTION_SLAM = 3, ACTION_CALL = 4, ACTION_SIGNAL = 5, ACTION_GUARD = 6,
            ACTION_BLINK = 7, ACTION_STARE = 8, ACTION_MIRROR = 9, ACTION_SENTENCE = 10,
            ACTION_GAZE = 11;

    public AbyssWatcherEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 250;
        // A random starting spin between 0 and 1000 keeps the render spin of separate watchers out
        // of step.
        this.spin = this.spinO = this.random.nextFloat() * 1000F;
    }

    /**
     * Defaults: not elite, no tether (-1), not an illusion, zero vectors and no judgement running.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ELITE, false);
        builder.define(DATA_TETHER, -1);
        builder.define(DATA_ILLUSION, false);
        builder.define(DATA_SIGIL, new Vector3f());
        builder.define(DATA_AIM, new Vector3f());
        builder.define(DATA_JUDGEMENT, (byte) 0);
        builder.define(DATA_JUDGEMENT_START, 0);
    }

    /**
     * Plain-watcher defaults; applyStats layers the elite values on top, including scale 2 and
     * follow range 40.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, HEALTH)
                .add(Attributes.ATTACK_DAMAGE, DAMAGE)
                .add(Attributes.ATTACK_KNOCKBACK, 1.0)
                .add(Attributes.ARMOR, 30.0)
                .add(Attributes.ARMOR_TOUGHNESS, 12.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.7)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    /**
     * The tower's own kinds are passed to HurtByTargetGoal as ignored, so a stray hit from another
     * watcher, an eye or a wither skeleton does not turn the watcher against it.
     */
    @Override
    protected void registerGoals() {
        // action owns the body: the melee goal stands down while a move is running.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Priority 2 puts chasing ahead of strolling and looking around, and SwingGoal itself
        // yields while an action runs.
        this.goalSelector.addGoal(2, new SwingGoal(this));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.6));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 12F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));

        this.targetSelector.addGoal(1, new HurtByTargetGoal(this,
                AbyssWatcherEntity.class, PanoptesEyeEntity.class, WitherSkeleton.class));
        // Players are the only targets picked unprompted; the true argument requires line of sight
        // to them.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * Plain melee chasing, but it stands down while the body is busy and starts the rake
     * action instead of hitting directly.
     */
    private static final class SwingGoal extends MeleeAttackGoal {
        private final AbyssWatcherEntity watcher;

        /**
         * Speed modifier 1.0; the true flag keeps chasing a target that is out of sight.
         */
        SwingGoal(AbyssWatcherEntity watcher) {
            super(watcher, 1.0, true);
            this.watcher = watcher;
        }

        @Override
        public boolean canUse() {
            // Refusing to start while busy keeps the goal from pathing during a move.
            return !this.watcher.isBusy() && super.canUse();
        }

        @Override
        public void tick() {
            // While busy the goal stays active but halts navigation every tick and only keeps the
            // head on the target, so moves are performed standing still.
            if (this.watcher.isBusy()) {
                this.watcher.getNavigation().stop();
                LivingEntity target = this.watcher.getTarget();
                if (target != null) {
                    this.watcher.getLookControl().setLookAt(target, 30.0F, 30.0F);
                }
                return;
            }
            super.tick();
        }

        @Override
        protected void checkAndPerformAttack(LivingEntity target) {
            // The swing is a wind-up action, so the quarry can step out of the rake.
            if (this.canPerformAttack(target) && this.watcher.attackCooldown <= 0) {
                // Only starts the wind-up; damage comes later from rake() on tick ATTACK_HIT,
                // against whatever stands in the arc then. It fires only when the base goal's
                // canPerformAttack test passes and the watcher's own attackCooldown has run out.
                this.watcher.startAction(ACTION_ATTACK, target);
            }
        }
    }

    public boolean isElite() {
        return this.entityData.get(DATA_ELITE);
    }

    public boolean isIllusion() {
        return this.entityData.get(DATA_ILLUSION);
    }

    @Override
    public void divinity$placedByStructure(int flags, float yaw) {
        // Only the ELITE bit is read here; yaw is ignored, and the spawn position is kept as the
        // hall.
        if ((flags & Canvas.ELITE) != 0) {
            makeElite();
            this.hall = this.position();
        }
    }

    /** Promotes this watcher to the tower's elite keeper. */
    public void makeElite() {
        // The flag must be set before applyStats, which reads it; setHealth comes after so the
        // watcher starts at the raised maximum, 500000 instead of 60000.
        this.entityData.set(DATA_ELITE, true);
        applyStats();
        this.setHealth(this.getMaxHealth());
        this.xpReward = 2500;
        // Persistence keeps the elite from despawning; removeWhenFarAway checks it too.
        this.setPersistenceRequired();
    }

    @Override
    protected Component getTypeName() {
        return this.isElite()
                ? Component.translatable("entity.divinity.abyss_watcher.elite")
                : super.getTypeName();
    }

    /** Sets the base attributes for the current elite state. */
    private void applyStats() {
        // Only the elite branch touches knockback resistance, scale and follow range; for a plain
        // watcher those stay at the createAttributes values.
        boolean elite = this.isElite();
        setBase(Attributes.MAX_HEALTH, elite ? ELITE_HEALTH : HEALTH);
        setBase(Attributes.ATTACK_DAMAGE, elite ? ELITE_DAMAGE : DAMAGE);
        setBase(Attributes.ARMOR, elite ? 40.0 : 30.0);
        setBase(Attributes.ARMOR_TOUGHNESS, elite ? 20.0 : 12.0);
        if (elite) {
            setBase(Attributes.KNOCKBACK_RESISTANCE, 1.0);
            setBase(Attributes.SCALE, 2.0);
            setBase(Attributes.FOLLOW_RANGE, 40);
        }
    }

    /**
     * A missing attribute instance is skipped rather than failing.
     */
    private void setBase(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = this.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    @Override
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType reason, @Nullable SpawnGroupData data) {
        SpawnGroupData groupData = super.finalizeSpawn(level, difficulty, reason, data);
        // Runs after the base spawn setup so the current elite flag decides the stats; watchers
        // made by callWatchers and unfoldNear pass through here as plain watchers.
        applyStats();
        return groupData;
    }

    // ---- the moveset ----------------------------------------------------------------

    public boolean isBusy() {
        // The server reads the action field directly; clients can only infer it from the countdown
        // started by the last entity event.
        return this.level().isClientSide ? this.clientBusy > 0 : this.action != ACTION_NONE;
    }

    /**
     * Callers set the move's cooldown first; this resets the per-move state, including the struck
     * set used by the beam, and halts navigation.
     */
    void startAction(int what, @Nullable LivingEntity target) {
        this.action = what;
        this.actionTicks = 0;
        this.actionTarget = target;
        this.struck.clear();
        this.getNavigation().stop();
        // The judgement phase is written for every action, so ordinary moves clear it to 0; the
        // start time is refreshed every time too, but clients read it only while the phase is
        // nonzero.
        this.entityData.set(DATA_JUDGEMENT, what == ACTION_SENTENCE ? JUDGEMENT_SENTENCE
                : what == ACTION_GAZE ? JUDGEMENT_GAZE : 0);
        this.entityData.set(DATA_JUDGEMENT_START, (int) this.level().getGameTime());
        byte event = what == ACTION_ATTACK ? EVENT_ATTACK
                : what == ACTION_TENDRIL ? EVENT_TENDRIL
                : what == ACTION_SLAM ? EVENT_SLAM
                : what == ACTION_SIGNAL ? EVENT_SIGNAL
                : what == ACTION_GUARD ? EVENT_GUARD
                : what == ACTION_BLINK ? EVENT_BLINK
                : what == ACTION_STARE ? EVENT_STARE
                : what == ACTION_MIRROR ? EVENT_MIRROR
                : what == ACTION_SENTENCE ? EVENT_SENTENCE
                : what == ACTION_GAZE ? EVENT_GAZE : EVENT_CALL;
        // One event per start tells every tracking client to begin the matching animation; the
        // sounds are played from the server so nearby players hear them.
        this.level().broadcastEntityEvent(this, event);
        switch (what) {
            case ACTION_ATTACK ->
                    this.playSound(SoundEvents.ENDERMAN_AMBIENT, 1.2F, 0.4F);
            case ACTION_TENDRIL ->
                    this.playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 1.8F, 0.5F);
            case ACTION_SLAM ->
                    this.playSound(SoundEvents.WARDEN_SONIC_CHARGE, 1.5F, 0.7F);
            case ACTION_SIGNAL ->
                    this.playSound(SoundEvents.ELDER_GUARDIAN_CURSE, 1.2F, 0.5F);
            case ACTION_GUARD ->
                    this.playSound(SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.4F, 0.6F);
            case ACTION_BLINK ->
                    this.playSound(SoundEvents.ENDERMAN_TELEPORT, 1.2F, 0.45F);
            case ACTION_STARE ->
                    this.playSound(SoundEvents.ENDERMAN_STARE, 1.6F, 0.6F);
            case ACTION_MIRROR ->
                    this.playSound(SoundEvents.ILLUSIONER_PREPARE_MIRROR, 1.6F, 0.6F);
            case ACTION_SENTENCE -> {
                this.playSound(SoundEvents.BEACON_POWER_SELECT, 3.0F, 0.5F);
                this.playSound(SoundEvents.ELDER_GUARDIAN_CURSE, 1.0F, 0.4F);
            }
            case ACTION_GAZE ->
                    this.playSound(SoundEvents.GUARDIAN_ATTACK, 3.0F, 0.5F);
            // Reached by ACTION_CALL, the only other action passed to this method.
            default -> {
                this.playSound(SoundEvents.ENDER_DRAGON_GROWL, 2.0F, 0.5F);
                this.playSound(SoundEvents.ELDER_GUARDIAN_CURSE, 2.0F, 0.4F);
            }
        }
    }

    /**
     * An unknown action has length 0, so tickAction ends it on its first tick.
     */
    private int actionLength() {
        return switch (this.action) {
            case ACTION_ATTACK -> ATTACK_TICKS;
            case ACTION_TENDRIL -> TENDRIL_TICKS;
            case ACTION_SLAM -> SLAM_TICKS;
            case ACTION_CALL -> CALL_TICKS;
            case ACTION_SIGNAL -> SIGNAL_TICKS;
            case ACTION_GUARD -> GUARD_TICKS;
            case ACTION_BLINK -> BLINK_TICKS;
            case ACTION_STARE -> STARE_TICKS;
            case ACTION_MIRROR -> MIRROR_TICKS;
            case ACTION_SENTENCE -> SENTENCE_TICKS;
            case ACTION_GAZE -> GAZE_TICKS;
            default -> 0;
        };
    }

    private void tickAction(ServerLevel level) {
        // Incrementing first makes the tick after startAction tick 1; each trigger compares with
        // ==, so it fires exactly once.
        this.actionTicks++;
        LivingEntity target = this.actionTarget;
        // A dead or missing target skips facing and the tendril, blink and stare effects; Sentence
        // and Gaze receive null instead and keep running on their last aim.
        boolean targetReady = target != null && target.isAlive();

        // Keep facing the quarry while winding up, so the hit lands where the body points.
        // A blink does not care where its target stands.
        if (targetReady && this.action != ACTION_BLINK) {
            this.getLookControl().setLookAt(target, 30, 30);
            // A rake turns the body only until tick ATTACK_HIT and other moves until TENDRIL_BITE
            // (both 9), except Stare and Sentence, which turn for the whole move, and Gaze, which
            // stops at GAZE_LOCK; after the cutoff the strike goes where the body already points,
            // so a target can sidestep it.
            if (this.actionTicks < (this.action == ACTION_ATTACK ? ATTACK_HIT : TENDRIL_BITE)
                    || this.action == ACTION_STARE || this.action == ACTION_SENTENCE
                    || (this.action == ACTION_GAZE && this.actionTicks < GAZE_LOCK)) {
                faceTowards(target, 20);
            }
        }

        // Each branch fires on a single tick, except the guard hum and the two judgements, which
        // do work across many ticks.
        switch (this.action) {
            case ACTION_ATTACK -> {
                if (this.actionTicks == ATTACK_HIT) {
                    rake(level);
                }
            }
            case ACTION_TENDRIL -> {
                if (this.actionTicks == TENDRIL_BITE) {
                    // Re-check at the lash: if the quarry moved out of reach or cover, the
                    // bite is spent and there is nothing to reel in.
                    if (targetReady && this.distanceTo(target) < tendrilRange() + 4
                            && clearPath(level, target)) {
                        this.entityData.set(DATA_TETHER, target.getId());
                        bite(level, target);
                    }
                } else if (this.actionTicks == TENDRIL_BITE * 2) {
                    this.entityData.set(DATA_TETHER, -1);
                }
            }
            case ACTION_SLAM -> {
                if (this.actionTicks == SLAM_HIT) {
                    slam(level);
                }
            }
            case ACTION_CALL -> {
                if (this.actionTicks == CALL_AT) {
                    callWatchers(level);
                }
            }
            case ACTION_SIGNAL -> {
                if (this.actionTicks == SIGNAL_PULSE || this.actionTicks == SIGNAL_PULSE_2) {
                    signal(level, target, this.actionTicks == SIGNAL_PULSE);
                }
            }
            case ACTION_GUARD -> {
                // The body hums while it holds its guard.
                if (this.actionTicks % 6 == 0) {
                    this.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.2F, 0.5F + this.random.nextFloat() * 0.2F);
                }
            }
            case ACTION_BLINK -> {
                if (this.actionTicks == BLINK_JUMP && targetReady) {
                    blinkTo(level, target);
                }
            }
            case ACTION_STARE -> {
                if (this.actionTicks == STARE_AT && targetReady) {
                    stare(level, target);
                }
            }
            case ACTION_MIRROR -> {
                if (this.actionTicks == MIRROR_AT) {
                    reflect(level);
                }
            }
            // Both judgements run every tick and receive null rather than a dead target.
            case ACTION_SENTENCE -> tickSentence(level, target == null || !target.isAlive() ? null : target);
            case ACTION_GAZE -> tickGaze(level, target == null || !target.isAlive() ? null : target);
            default -> {
            }
        }

        // Reaching the length ends the move and clears the tether and judgement phase on the same
        // tick; for example an elite's rake leaves 6 ticks before SwingGoal may start the next, a
        // blink 4, any other move 10.
        if (this.actionTicks >= actionLength()) {
            int done = this.action;
            this.action = ACTION_NONE;
            this.actionTarget = null;
            this.entityData.set(DATA_TETHER, -1);
            this.entityData.set(DATA_JUDGEMENT, (byte) 0);
            // Short recovery before the next swing; shorter after a rake or a blink.
            this.attackCooldown = done == ACTION_ATTACK
                    ? (this.isElite() ? 6 : 12)
                    : done == ACTION_BLINK ? 4 : 10;
        }
    }

    /** Rotates the body's facing towards a target. */
    private void faceTowards(Entity target, float maxTurn) {
        // Yaw is atan2 minus 90 in the game's convention where yaw 0 faces +z: a target straight
        // along +z gives atan2 of 90 and yaw 0.
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        float yTarget = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
        // approachDegrees turns at most maxTurn degrees the shorter way round; 360 snaps, 20 turns
        // gradually.
        this.setYRot(Mth.approachDegrees(this.getYRot(), yTarget, maxTurn));
        // Body rotation is set to match so the whole body turns, not only the head.
        this.yBodyRot = this.getYRot();
    }

    /** A close-range raking arc in front of the body. */
    private void rake(ServerLevel level) {
        // Reach grows with size: at scale 1 it is 3.2 blocks, with the box centred 1.92 blocks
        // ahead and 2.24 blocks of horizontal half width; at the elite's scale 2 it is 5.6,
        // centred 3.36 ahead.
        double reach = 2.4 * this.getScale() + 0.8;
        Vec3 forward = Vec3.directionFromRotation(0.0F, this.getYRot());
        Vec3 centre = this.position().add(forward.scale(reach * 0.6));
        // The box also reaches up by half the body height, so tall or airborne foes in front are
        // caught.
        AABB box = new AABB(centre, centre).inflate(reach * 0.7, 1.5 * this.getScale(), reach * 0.7)
                .expandTowards(0.0, this.getBbHeight() * 0.5, 0.0);
        boolean hit = false;
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, box, this::isFoe)) {
            if (victim instanceof Player && (((Player) victim).isCreative() || ((Player) victim).isSpectator())) {
                continue;
            }
            Vec3 toV = victim.position().subtract(this.position());
            // A victim at exactly the body's position skips the arc test and is always hit;
            // otherwise a dot below 0.1 means more than about 84 degrees off the facing.
            if (toV.horizontalDistanceSqr() > 0.0001) {
                // generous arc: roughly a quarter turn to either side.
                if (toV.normalize().dot(forward) < 0.1) {
                    continue;
                }
            }
            // Goes through doHurtTarget, so an illusion's rake deals nothing and a real hit adds
            // the slowness and weakness riders.
            if (this.doHurtTarget(victim)) {
                hit = true;
            }
        }
        level.playSound(null, centre.x, centre.y, centre.z,
                hit ? SoundEvents.PLAYER_ATTACK_SWEEP : SoundEvents.AMETHYST_BLOCK_BREAK,
                SoundSource.HOSTILE, hit ? 1.6F : 1.0F, hit ? 0.5F : 0.4F);
        level.sendParticles(ParticleTypes.SWEEP_ATTACK,
                centre.x, centre.y + 0.9 * this.getScale(), centre.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                centre.x, centre.y + 0.6, centre.z, 14, 0.5, 0.4, 0.5, 0.04);
    }

    /**
     * Excludes the watcher itself, dead entities and the tower's own kinds.
     */
    private boolean isFoe(LivingEntity entity) {
        return entity != this && entity.isAlive() && !isOfTheTower(entity);
    }

    /** The tower's own. Its area attacks pass over them. */
    public static boolean isOfTheTower(Entity entity) {
        // Used by isFoe for every area attack in this class; the same three classes are ignored by
        // HurtByTargetGoal.
        return entity instanceof AbyssWatcherEntity
                || entity instanceof PanoptesEyeEntity
                || entity instanceof WitherSkeleton;
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        if (this.isIllusion()) {
            return false; // a mirror has nothing behind it, only the shape of the fight.
        }
        boolean hit = super.doHurtTarget(target);
        if (hit && target instanceof LivingEntity living) {
            // Judged targets keep moving freely: slowness is skipped, but weakness and, for
            // elites, darkness still apply.
            if (!underJudgement(living)) {
                living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                        this.isElite() ? 60 : 40, 1), this);
            }
            living.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,
                    this.isElite() ? 80 : 60, this.isElite() ? 1 : 0), this);
            if (this.isElite()) {
                living.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0), this);
            }
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE, 1.2F, 0.5F);
        }
        return hit;
    }

    /**
     * Also the bound for choosing the tendril and for the blink's out-of-reach test; at the lash
     * the bite allows 4 extra blocks.
     */
    private double tendrilRange() {
        return this.isElite() ? 22.0 : 15.0;
    }

    /**
     * The bite itself: a particle line to the quarry, one hard yank toward the body and a
     * slowness snap. Illusions and judged targets only get the visuals.
     */
    private void bite(ServerLevel level, LivingEntity target) {
        // The line runs from a bit below the watcher's mid-height to the quarry's upper body.
        Vec3 muzzle = this.position().add(0, this.getBbHeight() * 0.45, 0);
        Vec3 quarry = target.position().add(0, target.getBbHeight() * 0.6, 0);
        Vec3 line = quarry.subtract(muzzle);
        // Particles sit on every second index, about 1.33 blocks apart: a 10-block line gives coil
        // 15 and points at indices 0 through 14, eight particles.
        int coil = (int) Math.ceil(line.length() * 1.5);
        for (int i = 0; i <= coil; i += 2) {
            Vec3 at = muzzle.add(line.scale((double) i / coil));
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, at.x, at.y, at.z, 1, 0.05, 0.05, 0.05, 0);
        }
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.CHORUS_FRUIT_TELEPORT, SoundSource.HOSTILE, 1.4F, 0.5F);
        // Visuals and sound come first, so illusions and judged targets still see and hear the
        // bite.
        if (this.isIllusion() || underJudgement(target)) {
            return;
        }
        // The pull aims at the watcher's feet, not the muzzle.
        Vec3 pull = this.position().subtract(target.position());
        double dist = pull.length();
        if (dist > 0.001) {
            Vec3 dir = pull.scale(1 / dist);
            // capped pull strength, growing with distance.
            double speed = Math.min(1.6, 0.5 + dist * 0.08) * (this.isElite() ? 1.2 : 1.0);
            // Example: at 10 blocks the speed is 0.5 + 0.8 = 1.3, or 1.56 for an elite; the 1.6
            // cap is reached from 13.75 blocks. Vertical speed is at least 0.35, more when the
            // watcher stands above the quarry.
            target.setDeltaMovement(dir.x * speed, 0.35 + Math.max(0.0, dir.y) * 0.5, dir.z * speed);
            // hurtMarked has the new motion synced; players also get an explicit motion packet so
            // the yank applies at once on their client.
            target.hurtMarked = true;
            if (target instanceof ServerPlayer player) {
                player.connection.send(new ClientboundSetEntityMotionPacket(player));
            }
        }
        // Slowness level III for 50 ticks, on top of the pull.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 2), this);
    }

    /**
     * The ground slam: a shockwave that hurts and knocks back every foe nearby.
     */
    private void slam(ServerLevel level) {
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.HOSTILE, 2.5F, 0.55F);
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 1.2F, 0.6F);
        level.sendParticles(ParticleTypes.SONIC_BOOM,
                this.getX(), this.getY() + 0.4, this.getZ(), 1, 0, 0, 0, 0);
        // the floor erupts: portal motes and debris of the block underfoot.
        level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                this.getX(), this.getY() + 0.3, this.getZ(), 80, 3.5, 0.2, 3.5, 0.08);
        // Debris uses the block under the feet; air underfoot skips it.
        BlockState floor = level.getBlockState(this.blockPosition().below());
        if (!floor.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, floor),
                    this.getX(), this.getY() + 0.1, this.getZ(), 60, 3.0, 0.1, 3.0, 0.3);
        }
        // Shock damage is attributed to this watcher as an ordinary mob attack.
        DamageSource shock = level.damageSources().mobAttack(this);
        // The search box reaches 7 blocks out horizontally and 2 up and down past the body's own
        // box, so it grows with the watcher's size.
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(7.0, 2.0, 7.0), this::isFoe)) {
            if (victim instanceof Player && (((Player) victim).isCreative() || ((Player) victim).isSpectator())) {
                continue;
            }
            // 0.6 of the attribute value: at the elite's base 6000 that is 3600 per victim; only
            // elites choose the slam.
            victim.hurt(shock, (float) (this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.6));
            // Knockback is horizontal plus a fixed 0.6 lift; a victim at the exact centre is
            // damaged but not thrown.
            Vec3 away = victim.position().subtract(this.position()).multiply(1, 0, 1);
            if (away.lengthSqr() > 0.0001) {
                away = away.normalize();
                victim.setDeltaMovement(away.x * 1.4, 0.6, away.z * 1.4);
                victim.hurtMarked = true;
            }
        }
    }

    /**
     * The desperation call: two new watchers unfold at the body's sides and take up its target.
     */
    private void callWatchers(ServerLevel level) {
        // i takes -1 and 1, one summon per side, and flips the candidate bearings with it.
        for (int i = -1; i <= 1; i += 2) {
            AbyssWatcherEntity summoned = ModEntities.ABYSS_WATCHER.get().create(level);
            // A failed create simply yields one fewer watcher.
            if (summoned == null) {
                continue;
            }
            // Candidate bearings are body-relative; the first clear, dry spot wins.
            Vec3 spawnAt = null;
            // Candidates in order: 4.5 blocks to the side, 3 blocks to the side, 4 blocks
            // diagonally behind on that side, then 4 blocks straight behind, all at the caller's
            // feet height.
            for (float[] c : new float[][]{{90F * i, 4.5F}, {90F * i, 3.0F},
                    {90F * i + 45F * i, 4.0F}, {180F, 4.0F}}) {
                Vec3 ground = this.position().add(Vec3.directionFromRotation(0, this.getYRot() + c[0]).scale(c[1]));
                summoned.moveTo(ground.x, this.getY(), ground.z, this.getYRot(), 0);
                // Each candidate is tested by moving the not-yet-added entity there and checking
                // its box for collisions and liquid.
                if (level.noCollision(summoned) && !level.containsAnyLiquid(summoned.getBoundingBox())) {
                    spawnAt = ground;
                    break;
                }
            }
            // If all four candidates fail, the entity is discarded without ever being added.
            if (spawnAt == null) {
                summoned.discard();
                continue;
            }
            // Difficulty is sampled at the chosen spot.
            BlockPos furthest = BlockPos.containing(spawnAt);
            summoned.finalizeSpawn(level, level.getCurrentDifficultyAt(furthest),
                    MobSpawnType.MOB_SUMMONED, null);
            // Summons are persistent, so they do not despawn with distance.
            summoned.setPersistenceRequired();
            // Inheriting the target and marking it as already signalled keeps the new watcher from
            // spending its first move on a signal; the 600-tick cooldown also blocks signalling
            // anyone else for that long.
            if (this.getTarget() != null) {
                summoned.setTarget(this.getTarget());
                summoned.signalledAbout = this.getTarget().getUUID();
                summoned.signalCooldown = 600;
            }
            // Added before unfold, whose entity event and particles need the watcher in the level.
            level.addFreshEntity(summoned);
            summoned.unfold(level);
        }
    }

    /**
     * Unfolds one watcher at a ring distance from the quarry: on solid ground with room to
     * stand, out of liquid, and with a clear line to the quarry. Null when no spot exists.
     */
    @Nullable
    public static AbyssWatcherEntity unfoldNear(ServerLevel level, LivingEntity quarry, double nearRing, double farRing) {
        // One entity is created up front and moved from spot to spot; it is only added once a spot
        // passes every test.
        AbyssWatcherEntity watcher = ModEntities.ABYSS_WATCHER.get().create(level);
        if (watcher == null) {
            return null;
        }
        // Up to 24 random bearings and ring distances, each tried at six heights from 2 above to 3
        // below the quarry's block level, top down, so at most 144 spots.
        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = level.random.nextDouble() * Math.PI * 2;
            // The distance is uniform between nearRing and farRing.
            double ring = nearRing + level.random.nextDouble() * (farRing - nearRing);
            double x = quarry.getX() + Math.cos(angle) * ring;
            double z = quarry.getZ() + Math.sin(angle) * ring;
            for (int dy = 2; dy >= -3; dy--) {
                double y = Math.floor(quarry.getY()) + dy;
                BlockPos floor = BlockPos.containing(x, y - 0.5, z);
                // An unloaded floor ends the height scan for this bearing and moves on to the
                // next.
                if (!level.isLoaded(floor)) {
                    break;
                }
                watcher.moveTo(x, y, z, 0, 0);
                // All four tests must pass: a free box, no liquid, a sturdy top face below, and a
                // block-collider ray from the watcher's eyes to the quarry's eyes that hits
                // nothing.
                if (level.noCollision(watcher)
                        && !level.containsAnyLiquid(watcher.getBoundingBox())
                        && level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)
                        && SableCompat.clip(level, new ClipContext(watcher.getEyePosition(), quarry.getEyePosition(),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, watcher)).getType()
                        == HitResult.Type.MISS) {
                    // Facing uses the same atan2-minus-90 formula as faceTowards.
                    float yaw = (float) (Mth.atan2(quarry.getZ() - z, quarry.getX() - x)
                            * Mth.RAD_TO_DEG) - 90.0F;
                    watcher.moveTo(x, y, z, yaw, 0);
                    watcher.setYHeadRot(yaw);
                    watcher.yBodyRot = yaw;
                    watcher.finalizeSpawn(level, level.getCurrentDifficultyAt(floor),
                            MobSpawnType.MOB_SUMMONED, null);
                    // A fresh watcher has no target, so alertTo always takes the quarry here and
                    // marks it as signalled.
                    watcher.alertTo(quarry);
                    level.addFreshEntity(watcher);
                    watcher.unfold(level);
                    return watcher;
                }
            }
        }
        // Never added, so discarding leaves nothing behind.
        watcher.discard();
        return null;
    }

    /** The unfolding flourish: sparkles and a blink sound, then the fight. */
    public void unfold(ServerLevel level) {
        // Starting at BLINK_JUMP means tickAction's first increment moves past the jump tick, so
        // no teleport happens; the watcher only holds still for the remaining 8 ticks and then
        // gets the 4-tick post-blink recovery.
        this.action = ACTION_BLINK; // holds still for the rest of the blink.
        this.actionTicks = BLINK_JUMP;
        // Clients play only the arrival half of the blink animation.
        level.broadcastEntityEvent(this, EVENT_UNFOLD);
        sparkle(level, this.position());
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.4F, 0.45F);
    }

    /**
     * Two bursts centred at half the body height, spread in proportion to that height.
     */
    private void sparkle(ServerLevel level, Vec3 at) {
        double h = this.getBbHeight();
        level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                at.x, at.y + h * 0.5, at.z, 50, 0.4, h * 0.35, 0.4, 0.06);
        level.sendParticles(ParticleTypes.END_ROD,
                at.x, at.y + h * 0.5, at.z, 6, 0.3, h * 0.3, 0.3, 0.02);
    }

    /** The signal: two chimes; the first one turns idle watchers nearby on the target. */
    private void signal(ServerLevel level, @Nullable LivingEntity target, boolean firstWave) {
        // Effects start near the top of the body.
        Vec3 mouth = this.position().add(0, this.getBbHeight() * 0.88, 0);
        level.sendParticles(ParticleTypes.END_ROD, mouth.x, mouth.y, mouth.z, 10, 0.15, 0.15, 0.15, 0.12);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, mouth.x, mouth.y, mouth.z, 20, 0.4, 0.4, 0.4, 0.08);
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 2.5F, firstWave ? 0.5F : 0.6F);
        // The second pulse, an illusion, or a missing or dead target only make sound and
        // particles.
        if (!firstWave || target == null || !target.isAlive() || this.isIllusion()) {
            return;
        }
        // only watchers within signal range that have no target yet answer.
        AABB ears = this.getBoundingBox().inflate(SIGNAL_RADIUS, SIGNAL_HEIGHT, SIGNAL_RADIUS);
        // Only idle watchers answer, so ones already fighting keep their target; each recruited
        // watcher is marked as told, with a 600-tick signal cooldown.
        for (AbyssWatcherEntity other : level.getEntitiesOfClass(AbyssWatcherEntity.class, ears,
                w -> w != this && w.isAlive() && w.getTarget() == null)) {
            other.setTarget(target);
            other.signalledAbout = target.getUUID();
            other.signalCooldown = 600; // already told — don't re-signal it.
        }
        // the Panoptes eyes are told too.
        if (target instanceof ServerPlayer player) {
            // Only server players are reported to the eyes.
            PanoptesEyeEntity.reportIntruder(level, this.position(), player);
        }
    }

    /**
     * Blink: reappear behind or beside the quarry. A spot reached only
     * {@link AbyssalWardEvents#throughWall through a wall} is refused.
     */
    private void blinkTo(ServerLevel level, LivingEntity target) {
        // The start position, kept for the wall test and the departure effects.
        Vec3 from = this.position();
        // Offsets are measured from the quarry's own facing, so behind means behind where the
        // quarry looks.
        float facing = target.getYRot();
        // offsets relative to the quarry's facing: behind, quarters, sides, in front, then close behind.
        for (float[] c : new float[][]{{180, 2.5F}, {135, 2.5F}, {-135, 2.5F}, {90, 2.5F}, {-90, 2.5F},
                {0, 3.0F}, {180, 1.5F}}) {
            // Half the watcher's width is added to each distance so its box clears the quarry.
            Vec3 ground = target.position().add(
                    Vec3.directionFromRotation(0, facing + c[0]).scale(c[1] + this.getBbWidth() * 0.5));
            // Heights from one above to three below the quarry's block level, top down, so the
            // highest valid floor wins.
            for (int dy = 1; dy >= -3; dy--) {
                double y = Math.floor(target.getY()) + dy;
                // The box is built at the candidate instead of moving the watcher, so failed tries
                // leave it in place.
                AABB box = this.getDimensions(this.getPose())
                        .makeBoundingBox(ground.x, y, ground.z);
                BlockPos floor = BlockPos.containing(ground.x, y - 0.5, ground.z);
                // Besides room, no liquid and a sturdy floor, the spot must not be one reached
                // only through a wall from the start point, and the arrival eyes must see the
                // quarry's eyes past block colliders.
                if (level.noCollision(this, box)
                        && !level.containsAnyLiquid(box)
                        && !AbyssalWardEvents.throughWall(level, from, new Vec3(ground.x, y, ground.z),
                        this.getBbHeight())
                        && level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)
                        && SableCompat.clip(level, new ClipContext(new Vec3(ground.x, y + this.getEyeHeight(), ground.z),
                        target.getEyePosition(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                        .getType() == HitResult.Type.MISS) {
                    sparkle(level, from);
                    this.teleportTo(ground.x, y, ground.z);
                    // 360 snaps to face the quarry at once, and the head is set to the same yaw.
                    faceTowards(target, 360);
                    this.setYHeadRot(this.getYRot());
                    sparkle(level, this.position());
                    level.playSound(null, from.x, from.y, from.z, SoundEvents.ENDERMAN_TELEPORT,
                            SoundSource.HOSTILE, 1.2F, 0.45F);
                    level.playSound(null, this.getX(), this.getY(), this.getZ(),
                            SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.2F, 0.45F);
                    return;
                }
            }
        }
        // no room near it this second — the move whiffs and the body keeps fighting.
    }

    /**
     * Stare: players within 20 blocks who look straight at the watcher are stopped and get
     * heavy slowness, mining fatigue and darkness. Illusions only make the show.
     */
    private void stare(ServerLevel level, LivingEntity target) {
        // Both the effects and the look test use the watcher's eye position.
        Vec3 gaze = this.getEyePosition();
        level.sendParticles(ParticleTypes.END_ROD, gaze.x, gaze.y, gaze.z, 16, 0.2, 0.2, 0.2, 0.15);
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 2.5F, 0.4F);
        if (this.isIllusion()) {
            return; // the mirror image has no eyes to fill.
        }
        // Every qualifying player in the 20-block box is affected, not only the action target,
        // which only decides whether the stare fires.
        for (Player player : level.getEntitiesOfClass(Player.class, this.getBoundingBox().inflate(20),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator())) {
            // Direction from each player's eyes to the watcher's eyes; the cone test then needs a
            // dot of at least 0.93, within about 22 degrees of where the player looks.
            Vec3 toWatcher = gaze.subtract(player.getEyePosition());
            double dist = toWatcher.length();
            if (dist < 0.001) {
                continue;
            }
            // the watcher must be genuinely in their view cone, not merely close.
            if (player.getViewVector(1.0F).dot(toWatcher.scale(1 / dist)) < 0.93) {
                continue;
            }
            // Blocks in between still break the stare, and judged players are spared.
            if (!player.hasLineOfSight(this) || underJudgement(player)) {
                continue;
            }
            // Amplifier 9 is slowness level X and 3 is mining fatigue level IV, both for 50 ticks;
            // darkness lasts 60 ticks with no particles or icon.
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 9, false, true, true), this);
            player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 50, 3, false, true, true), this);
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false, false), this);
            // Zeroing motion cancels any running momentum.
            player.setDeltaMovement(Vec3.ZERO);
            player.hurtMarked = true; // the stop takes on the client too.
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, player.getX(), player.getY() + 1, player.getZ(),
                    30, 0.4, 0.8, 0.4, 0.02);
        }
    }

    /**
     * Mirror: two illusions unfold at the body's sides. Illusions never strike, drop
     * anything or get saved, and vanish when hit or when their caster is gone.
     */
    private void reflect(ServerLevel level) {
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.HOSTILE, 2.0F, 0.6F);
        // One twin per side, i = -1 and 1.
        for (int i = -1; i <= 1; i += 2) {
            AbyssWatcherEntity twin = ModEntities.ABYSS_WATCHER.get().create(level);
            if (twin == null) {
                continue;
            }
            // Twins stand 2.5 blocks to either side; if that spot is blocked or wet the twin
            // appears at the caster's own position instead.
            Vec3 ground = this.position().add(Vec3.directionFromRotation(0, this.getYRot() + 90F * i).scale(2.5));
            twin.moveTo(ground.x, this.getY(), ground.z, this.getYRot(), 0);
            if (!level.noCollision(twin) || level.containsAnyLiquid(twin.getBoundingBox())) {
                twin.moveTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), 0);
            }
            // Flagged before it is added, so doHurtTarget, hurt, shouldBeSaved and
            // dropAllDeathLoot already treat it as an illusion.
            twin.entityData.set(DATA_ILLUSION, true);
            // aiStep looks the caster up by this UUID every tick and removes the twin once it is
            // not found.
            twin.caster = this.getUUID();
            twin.illusionLife = ILLUSION_LIFE;
            twin.xpReward = 0;
            twin.setYHeadRot(this.getYRot());
            twin.yBodyRot = this.getYRot();
            // Copying signalledAbout and the long cooldown keeps twins out of the signal branch;
            // chooseAction also skips mirror and stare for illusions.
            twin.signalledAbout = this.signalledAbout; // already knows what it sees
            twin.signalCooldown = 9999;                 // and can't signal
            if (this.getTarget() != null) {
                twin.setTarget(this.getTarget());
            }
            // Health 1; damage never lowers it because hurt() cancels all damage to illusions.
            twin.setHealth(1.0F);
            level.addFreshEntity(twin);
            // Twins show the arrival flourish and hold still for 8 ticks, like summoned watchers.
            twin.unfold(level);
        }
    }

    /**
     * Sentence: a white sigil follows the quarry on the ground, locks in place, then
     * detonates around that point.
     */
    private void tickSentence(ServerLevel level, @Nullable LivingEntity target) {
        // Tick 1 seeds the sigil on the ground under the quarry, or under the caster when there is
        // no target.
        if (this.actionTicks == 1) {
            this.sigil = target != null ? ground(level, target.position()) : ground(level, this.position());
        }
        // Before the lock the sigil moves at most 0.35 blocks per tick toward the ground under the
        // quarry: a quarry 7 blocks away needs 20 ticks to be caught, so a running quarry stays
        // ahead.
        if (this.actionTicks < SENTENCE_LOCK && target != null) {
            Vec3 next = ground(level, target.position());
            Vec3 delta = next.subtract(this.sigil);
            double dist = delta.length();
            this.sigil = dist > 0.35 ? this.sigil.add(delta.scale(0.35 / dist)) : next;
        }
        // Written every tick, including after the lock, so clients always draw the current sigil.
        this.entityData.set(DATA_SIGIL, new Vector3f((float) this.sigil.x, (float) this.sigil.y, (float) this.sigil.z));
        if (this.actionTicks == SENTENCE_LOCK) {
            // At the lock, players within 11.2 blocks (radius plus 8) are judged for 26 ticks,
            // until 2 ticks past the strike, so they can move out unslowed.
            judging(level, this.sigil, SENTENCE_RADIUS + 8.0, SENTENCE_STRIKE - SENTENCE_LOCK + 2);
            level.playSound(null, this.sigil.x, this.sigil.y, this.sigil.z,
                    SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 3.0F, 0.5F);
            level.playSound(null, this.sigil.x, this.sigil.y, this.sigil.z,
                    SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 3.0F, 0.6F);
        }
        // The strike scans a box from 1 below to 6 above the sigil, then judge() keeps only
        // victims within the horizontal radius.
        if (this.actionTicks == SENTENCE_STRIKE) {
            level.playSound(null, this.sigil.x, this.sigil.y, this.sigil.z,
                    SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 3.0F, 0.6F);
            level.playSound(null, this.sigil.x, this.sigil.y, this.sigil.z,
                    SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 3.0F, 0.5F);
            level.sendParticles(ParticleTypes.END_ROD, this.sigil.x, this.sigil.y + 1, this.sigil.z,
                    60, SENTENCE_RADIUS * 0.5, 1.5, SENTENCE_RADIUS * 0.5, 0.1);
            level.sendParticles(ParticleTypes.FLASH, this.sigil.x, this.sigil.y + 1, this.sigil.z, 1, 0, 0, 0, 0);
            // judge adds half the victim's width to the radius: for a 0.6-wide player the strike
            // reaches 3.5 blocks from the sigil.
            judge(level, new AABB(this.sigil.x - SENTENCE_RADIUS, this.sigil.y - 1, this.sigil.z - SENTENCE_RADIUS,
                    this.sigil.x + SENTENCE_RADIUS, this.sigil.y + 6, this.sigil.z + SENTENCE_RADIUS),
                    this.sigil, SENTENCE_RADIUS, SENTENCE_DAMAGE);
        }
    }

    /** Panoptes Judgement: turn the aim toward the quarry, lock it, then fire the beam. */
    private void tickGaze(ServerLevel level, @Nullable LivingEntity target) {
        // The eye is re-read every tick, so the beam origin follows the body even after the aim
        // locks.
        Vec3 eye = this.getEyePosition();
        if (this.actionTicks < GAZE_LOCK && target != null) {
            Vec3 toward = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(eye);
            // On the first two ticks the aim may turn up to 180 degrees, snapping onto the target;
            // after that it sweeps at 5 degrees per tick until GAZE_LOCK, so a target circling
            // quickly can stay ahead of it.
            this.aimDir = turn(this.aimDir, toward, this.actionTicks <= 2 ? 180F : 5F);
        }
        // The beam stops at the first block collider within 40 blocks; that end point is synced
        // every tick for rendering and culling.
        Vec3 end = cast(level, eye, this.aimDir, GAZE_RANGE);
        this.entityData.set(DATA_AIM, new Vector3f((float) end.x, (float) end.y, (float) end.z));
        if (this.actionTicks == GAZE_LOCK) {
            this.playSound(SoundEvents.BEACON_ACTIVATE, 3.0F, 0.7F);
            // Judged until 24 ticks after the lock (GAZE_END minus GAZE_LOCK plus 2), past the
            // last firing tick.
            long untilTick = level.getGameTime() + (GAZE_END - GAZE_LOCK + 2);
            // Only players whose box, inflated by 6, contains the eye or crosses the beam line are
            // judged, a band of about 6 blocks around the line.
            for (Player player : level.getEntitiesOfClass(Player.class, new AABB(eye, end).inflate(6), Entity::isAlive)) {
                AABB box = player.getBoundingBox().inflate(6);
                if (box.contains(eye) || box.clip(eye, end).isPresent()) {
                    judging(player, untilTick);
                }
            }
        }
        if (this.actionTicks == GAZE_FIRE) {
            this.playSound(ModSounds.LASER_SHOOT.get(), 4.0F, 0.6F);
        }
        if (this.actionTicks >= GAZE_FIRE && this.actionTicks <= GAZE_END) {
            DamageSource source = ModDamageTypes.panoptesJudgment(this);
            // A broad box around the beam picks candidates; the exact line test follows.
            AABB beam = new AABB(eye, end).inflate(1.5);
            for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, beam, this::isFoe)) {
                // struck.add returns false for anything already hit this cast, so each victim
                // takes GAZE_DAMAGE at most once over the seven firing ticks.
                if (victim instanceof Player p && (p.isCreative() || p.isSpectator()) || !this.struck.add(victim.getUUID())) {
                    continue;
                }
                // hit only what the beam line actually passes through (with a little padding).
                if (!victim.getBoundingBox().inflate(0.5).clip(eye, end).isPresent()
                        && !victim.getBoundingBox().inflate(0.5).contains(eye)) {
                    // Removing a missed entity lets it still be hit on a later firing tick if it
                    // steps into the line.
                    this.struck.remove(victim.getUUID());
                    continue;
                }
                // 9000 per victim per cast, using the same judgement damage type as Sentence.
                victim.hurt(source, GAZE_DAMAGE);
                level.sendParticles(ParticleTypes.END_ROD, victim.getX(), victim.getY() + victim.getBbHeight() * 0.5, victim.getZ(),
                        12, 0.3, 0.4, 0.3, 0.1);
            }
        }
    }

    /**
     * The scan box picks candidates; horizontal distance to the centre, padded by half the
     * victim's width, decides the hit, and height is limited only by the scan box.
     */
    private void judge(ServerLevel level, AABB scan, Vec3 centre, double radius, float damage) {
        DamageSource source = ModDamageTypes.panoptesJudgment(this);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, scan, this::isFoe)) {
            if (victim instanceof Player p && (p.isCreative() || p.isSpectator())) {
                continue;
            }
            double dx = victim.getX() - centre.x;
            double dz = victim.getZ() - centre.z;
            if (dx * dx + dz * dz <= (radius + victim.getBbWidth() * 0.5) * (radius + victim.getBbWidth() * 0.5)) {
                victim.hurt(source, damage);
            }
        }
    }

    /** Marks every player within the radius of a point as under judgement for the given ticks. */
    public static void judging(ServerLevel level, Vec3 centre, double radius, int durationTicks) {
        // The expiry is an absolute game time, so every player marked by one call shares the same
        // end tick.
        long untilTick = level.getGameTime() + durationTicks;
        for (Player player : level.getEntitiesOfClass(Player.class,
                new AABB(centre, centre).inflate(radius), Entity::isAlive)) {
            // A true distance check from the player's position to the centre follows the box
            // query, making the area a sphere.
            if (player.distanceToSqr(centre) <= radius * radius) {
                judging(player, untilTick);
            }
        }
    }

    /**
     * Works for any LivingEntity despite the parameter name.
     */
    public static void judging(LivingEntity player, long untilTick) {
        // Merging with max never shortens a mark: marking until 100 when 120 is stored keeps 120.
        // Slowness already on the entity is removed at once.
        UNDER_JUDGEMENT.merge(player.getUUID(), untilTick, Math::max);
        player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN); // judged targets are not slowed.
    }

    /**
     * Expiry is lazy: an entry is removed when read after its end, not on a timer.
     */
    public static boolean underJudgement(LivingEntity entity) {
        Long untilTick = UNDER_JUDGEMENT.get(entity.getUUID());
        if (untilTick == null) {
            return false;
        }
        long now = entity.level().getGameTime();
        // A stored end more than 1200 ticks ahead of the entity's current game time is also
        // discarded and not honoured.
        if (now >= untilTick || untilTick - now > 20 * 60) {
            // The two-argument remove deletes only if the stored value is still the one read, so a
            // mark extended concurrently survives.
            UNDER_JUDGEMENT.remove(entity.getUUID(), untilTick);
            return false;
        }
        return true;
    }

    /** The ground point up to six blocks below, or the given point if there is none. */
    static Vec3 ground(ServerLevel level, Vec3 around) {
        // The ray starts half a block above the point so a point resting on a surface still hits
        // it, and the hit location is returned.
        BlockHitResult clip = SableCompat.clip(level, new ClipContext(around.add(0, 0.5, 0),
                around.add(0, -6, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                CollisionContext.empty()));
        // With no collider within the 6.5-block ray, the original point is used, possibly in
        // mid-air.
        return clip.getType() == HitResult.Type.MISS ? around : clip.getLocation();
    }

    /** Where a ray of the given range first hits a block, or its end point. */
    static Vec3 cast(ServerLevel level, Vec3 eye, Vec3 dir, double range) {
        // The direction is normalised, so the length of the caller's vector does not matter.
        Vec3 far = eye.add(dir.normalize().scale(range));
        BlockHitResult clip = SableCompat.clip(level, new ClipContext(eye, far, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, CollisionContext.empty()));
        return clip.getType() == HitResult.Type.MISS ? far : clip.getLocation();
    }

    /** Turns a direction toward another by at most maxDegrees (spherical interpolation). */
    static Vec3 turn(Vec3 current, Vec3 desired, float maxDegrees) {
        // Degenerate inputs: a zero current takes the desired direction directly, and a zero
        // desired keeps the current one.
        if (current.lengthSqr() < 1.0e-8) return desired.normalize();
        current = current.normalize();
        if (desired.lengthSqr() < 1.0e-8) return current;
        desired = desired.normalize();
        // Clamping keeps acos defined when rounding pushes the dot slightly past plus or minus 1.
        double angle = Math.acos(Mth.clamp(current.dot(desired), -1.0, 1.0));
        double cap = Math.toRadians(maxDegrees);
        // Within the cap the desired direction is returned exactly, ending the turn.
        if (angle <= cap) return desired;
        double sine = Math.sin(angle);
        // Nearly opposite vectors leave no unique turning plane, so the turn heads toward current
        // crossed with up, or +x when current is vertical.
        if (sine < 1.0e-6) {
            Vec3 axis = current.cross(new Vec3(0, 1, 0));
            if (axis.lengthSqr() < 1.0e-6) axis = new Vec3(1, 0, 0);
            return current.scale(Math.cos(cap)).add(axis.normalize().scale(Math.sin(cap))).normalize();
        }
        // Spherical interpolation by the capped angle: from (0,0,1) toward (1,0,0) with a 5-degree
        // cap the result is sin 85 degrees times the first plus sin 5 degrees times the second,
        // about (0.087, 0, 0.996).
        return current.scale(Math.sin(angle - cap) / sine).add(desired.scale(Math.sin(cap) / sine)).normalize();
    }

    /**
     * Reads the synced copy, so it works on clients, where the server's sigil field is never
     * updated.
     */
    public Vec3 getSigil() {
        Vector3f sigil = this.entityData.get(DATA_SIGIL);
        return new Vec3(sigil.x, sigil.y, sigil.z);
    }

    /**
     * Reads the synced beam end point, not the server's aimDir direction.
     */
    public Vec3 getAim() {
        Vector3f aim = this.entityData.get(DATA_AIM);
        return new Vec3(aim.x, aim.y, aim.z);
    }

    // ---- guard --------------------------------------------------------------------------

    public boolean isGuarding() {
        // clientGuard comes from the guard event, so it is only as current as the last event
        // received.
        return this.level().isClientSide ? this.clientGuard > 0 : this.action == ACTION_GUARD;
    }

    /** Does the threat come from ahead of the body (within about 78 degrees of its facing)? */
    private boolean fromFront(@Nullable Vec3 threat) {
        if (threat == null) {
            return false;
        }
        // Height is ignored; only the horizontal bearing counts.
        Vec3 toThreat = threat.subtract(this.position()).multiply(1, 0, 1);
        if (toThreat.lengthSqr() < 0.0001) {
            return true; // point-blank counts as in front.
        }
        // A dot above 0.2 is the roughly 78-degree limit, measured from the body's yaw rather than
        // the head's.
        return toThreat.normalize().dot(Vec3.directionFromRotation(0, this.getYRot())) > 0.2;
    }

    @Override
    public ProjectileDeflection deflection(Projectile projectile) {
        // The projectile's origin is approximated as two ticks back along its motion; a frontal
        // shot during guard is reversed, and illusions never deflect.
        if (!this.isIllusion() && this.isGuarding()
                && fromFront(projectile.position().subtract(projectile.getDeltaMovement().scale(2)))) {
            return ProjectileDeflection.REVERSE;
        }
        return super.deflection(projectile);
    }

    /**
     * Only block colliders block the path; fluids do not.
     */
    private boolean clearPath(ServerLevel level, LivingEntity target) {
        return SableCompat.clip(level, new ClipContext(this.getEyePosition(), target.getEyePosition(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }

    /** Takes up a target found by someone else, unless already fighting a living one. */
    public void alertTo(LivingEntity target) {
        // The target is replaced only when empty or dead, and a replacement is also marked as
        // already signalled for 600 ticks.
        if (this.getTarget() == null || !this.getTarget().isAlive()) {
            this.setTarget(target);
            this.signalledAbout = target.getUUID();
            this.signalCooldown = 600;
        }
    }

    // ---- ticking ----------------------------------------------------------------------

    @Override
    public void aiStep() {
        // super runs first, so base movement and goals tick before the moves; the client side
        // leaves at the next check.
        super.aiStep();
        if (!(this.level() instanceof ServerLevel level) || !this.isAlive()) {
            return;
        }
        if (this.isIllusion()) {
            this.illusionLife--;
            // A twin vanishes when its time is up or when level.getEntity cannot find the caster
            // by UUID, for instance after it died or was unloaded.
            if (this.illusionLife <= 0 || this.caster == null
                    || level.getEntity(this.caster) == null) {
                vanish(level);
                return;
            }
        }
        // Every cooldown counts down even during an action, so a long move also serves as waiting
        // time.
        if (this.attackCooldown > 0) this.attackCooldown--;
        if (this.tendrilCooldown > 0) this.tendrilCooldown--;
        if (this.slamCooldown > 0) this.slamCooldown--;
        if (this.signalCooldown > 0) this.signalCooldown--;
        if (this.guardCooldown > 0) this.guardCooldown--;
        if (this.blinkCooldown > 0) this.blinkCooldown--;
        if (this.stareCooldown > 0) this.stareCooldown--;
        if (this.mirrorCooldown > 0) this.mirrorCooldown--;
        if (this.sentenceCooldown > 0) this.sentenceCooldown--;
        if (this.gazeCooldown > 0) this.gazeCooldown--;

        // While a move runs nothing new is chosen.
        if (this.action != ACTION_NONE) {
            tickAction(level);
            return;
        }
        LivingEntity target = this.getTarget();
        if (target == null || !target.isAlive()) {
            return;
        }
        chooseAction(level, target);
    }

    /**
     * Picks the first move, in priority order, that is off cooldown and fits the distance
     * and sight to the target.
     */
    private void chooseAction(ServerLevel level, LivingEntity target) {
        // distanceTo measures between positions, not between box edges.
        double range = this.distanceTo(target);
        // Only survival-mode players qualify for the signal, the judgements and the stare.
        boolean eligible = target instanceof Player player && !player.isCreative() && !player.isSpectator();
        boolean seen = this.getSensing().hasLineOfSight(target);

        // Real plain watchers signal once per target UUID: after signalling about one player,
        // meeting that player again does nothing here, while a new player triggers a fresh signal
        // once the 600-tick cooldown is gone.
        if (!this.isElite() && !this.isIllusion() && eligible
                && this.signalCooldown <= 0 && !target.getUUID().equals(this.signalledAbout)) {
            this.signalledAbout = target.getUUID();
            this.signalCooldown = 600;
            startAction(ACTION_SIGNAL, target); // the first sighting is always a warning shot.
            return;
        }
        // called is saved with the entity, so the call cannot repeat after a reload.
        if (this.isElite() && !this.called && this.getHealth() < this.getMaxHealth() * 0.5f) {
            this.called = true; // below half health: call two watchers to its side, once.
            startAction(ACTION_CALL, target);
            return;
        }
        // Each judgement pushes the other's cooldown to at least 60 ticks, so the two never start
        // back to back.
        if (this.isElite() && this.sentenceCooldown <= 0 && eligible && range < 32 && seen) {
            this.sentenceCooldown = 240 + this.random.nextInt(80);
            this.gazeCooldown = Math.max(this.gazeCooldown, 60);
            startAction(ACTION_SENTENCE, target);
            return;
        }
        // The beam also needs a clear eye line and more than 4 blocks of distance.
        if (this.isElite() && this.gazeCooldown <= 0 && eligible && range > 4 && range < 36 && seen
                && clearPath(level, target)) {
            this.gazeCooldown = 220 + this.random.nextInt(80);
            this.sentenceCooldown = Math.max(this.sentenceCooldown, 60);
            startAction(ACTION_GAZE, target);
            return;
        }
        // The threshold scales with size: at scale 2 it is 5.4 blocks.
        if (this.isElite() && this.slamCooldown <= 0
                && range < 4.5 * this.getScale() * 0.6) {
            this.slamCooldown = 160 + this.random.nextInt(60);
            startAction(ACTION_SLAM, target);
            return;
        }
        // mirror and stare belong to plain watchers only; illusions never use them.
        if (!this.isElite() && !this.isIllusion() && this.mirrorCooldown <= 0 && range < 10) {
            this.mirrorCooldown = 500 + this.random.nextInt(200);
            startAction(ACTION_MIRROR, target);
            return;
        }
        if (!this.isElite() && !this.isIllusion() && this.stareCooldown <= 0
                && eligible && range > 3 && range < 18 && seen) {
            this.stareCooldown = 260 + this.random.nextInt(120);
            startAction(ACTION_STARE, target);
            return;
        }
        // The tendril needs a distance between 5 and the tendril range (15, or 22 for an elite),
        // with sight and a clear path.
        if (this.tendrilCooldown <= 0 && range > 5 && range < tendrilRange()
                && seen && clearPath(level, target)) {
            this.tendrilCooldown = this.isElite() ? 80 + this.random.nextInt(40) : 140 + this.random.nextInt(80);
            startAction(ACTION_TENDRIL, target);
            return;
        }
        // Blink needs 6 to 40 blocks; if no branch fits, the watcher simply keeps chasing through
        // its goals.
        if (this.blinkCooldown <= 0 && range > 6 && range < 40
                && (range > tendrilRange() || this.getNavigation().isDone() || !seen)) {
            // close in when out of tendril reach, stuck, or out of sight.
            this.blinkCooldown = this.isElite() ? 140 + this.random.nextInt(60) : 200 + this.random.nextInt(100);
            startAction(ACTION_BLINK, target);
            return;
        }
    }

    /** Removes this watcher with its vanishing effect. */
    public void foldAway() {
        // Does nothing on clients or for a watcher that is no longer alive.
        if (this.level() instanceof ServerLevel level && this.isAlive()) {
            vanish(level);
        }
    }

    private void vanish(ServerLevel level) {
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, this.getX(), this.getY() + this.getBbHeight() * 0.5,
                this.getZ(), 40, 0.4, this.getBbHeight() * 0.3, 0.4, 0.08);
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.HOSTILE, 1.2F, 1.4F);
        // discard removes the entity without death handling, so no loot, experience or death
        // animation.
        this.discard();
    }

    // ---- client -----------------------------------------------------------------------

    @Override
    public void tick() {
        // Everything below is client-only; server AI runs from aiStep.
        super.tick();
        if (this.level().isClientSide) {
            // At 0 the move is treated as over and clientAction reset, which lets the idle
            // animation resume.
            if (this.clientBusy > 0) {
                this.clientBusy--;
                if (this.clientBusy == 0) {
                    this.clientAction = ACTION_NONE;
                }
            }
            if (this.clientGuard > 0) {
                this.clientGuard--;
            }
            // The synced judgement phase lets a client that missed the start event still show the
            // judgement.
            byte judgement = getJudgement();
            if (judgement != 0 && !this.isDeadOrDying()) {
                byte expectedEvent = judgement == JUDGEMENT_SENTENCE ? EVENT_SENTENCE : EVENT_GAZE;
                int length = judgement == JUDGEMENT_SENTENCE ? SENTENCE_TICKS : GAZE_TICKS;
                // Age is taken from the synced start time; the client joins only from 4 ticks in
                // to 5 ticks before the end, so a nearly finished judgement is not restarted.
                int joinedAt = (int) getJudgementAge(0.0F);
                // The judgement may have started before this client saw its event; join it mid-way.
                if (this.clientAction != expectedEvent && joinedAt > 3 && joinedAt < length - 4) {
                    AnimationState state = judgement == JUDGEMENT_SENTENCE ? this.sentenceState : this.gazeState;
                    // Example: joining a Sentence at age 20 gives 60 busy ticks, and the animation
                    // start is pushed 20 ticks back so it plays from its middle.
                    start(state, length - joinedAt, expectedEvent);
                    state.start(this.tickCount - joinedAt);
                }
            }
            // Fury rises only during the two judgements and the stare.
            boolean cinematic = this.clientBusy > 0
                    && (this.clientAction == EVENT_SENTENCE || this.clientAction == EVENT_GAZE
                    || this.clientAction == EVENT_STARE);
            // At 0.08 per tick fury takes about 13 ticks to ramp fully in or out.
            this.fury = Mth.approach(this.fury, cinematic ? 1F : 0F, 0.08F);
            this.spinO = this.spin;
            // Spin speed runs from 1 per tick at rest to 6 at full fury.
            this.spin += 1.0F + 5.0F * this.fury;
            if (this.spin > SPIN_WRAP) {
                this.spin -= SPIN_WRAP;
                this.spinO -= SPIN_WRAP;
            }
            // Idle plays only while standing still, not busy and alive.
            boolean walking = this.getDeltaMovement().horizontalDistanceSqr() > 1.0E-5;
            this.idleState.animateWhen(!walking && this.clientBusy <= 0 && !this.isDeadOrDying(),
                    this.tickCount);
            // Illusions never show the ambient floor particles; real watchers spawn one on about
            // one tick in eight.
            if (!this.isDeadOrDying() && !this.isIllusion() && this.tickCount % 4 == 0 && this.random.nextBoolean()) {
                this.level().addParticle(ParticleTypes.REVERSE_PORTAL,
                        this.getRandomX(0.35), this.getY() + 0.15 * this.getScale(),
                        this.getRandomZ(0.35), 0, -0.01, 0);
            }
            // Elites add a rising particle near the top on about one tick in six.
            if (this.isElite() && this.tickCount % 3 == 0 && this.random.nextBoolean()) {
                this.level().addParticle(ParticleTypes.END_ROD,
                        this.getRandomX(0.8), this.getY() + this.getBbHeight() * 0.95,
                        this.getRandomZ(0.8), 0, 0.01, 0);
            }
            // During Sentence, about every other tick a rising particle appears on the edge of the
            // strike circle around the synced sigil.
            if (this.clientAction == EVENT_SENTENCE && this.random.nextInt(2) == 0) {
                Vec3 sigil = this.getSigil();
                double ring = this.random.nextDouble() * Math.PI * 2;
                this.level().addParticle(ParticleTypes.END_ROD,
                        sigil.x + Math.cos(ring) * SENTENCE_RADIUS, sigil.y + 0.1,
                        sigil.z + Math.sin(ring) * SENTENCE_RADIUS, 0, 0.06, 0);
            }
        }
    }

    /**
     * Interpolates between the last two spins for smooth rendering between ticks.
     */
    public float getSpin(float partialTick) {
        return Mth.lerp(partialTick, this.spinO, this.spin);
    }

    public byte getJudgement() {
        return this.entityData.get(DATA_JUDGEMENT);
    }

    /** Ticks since the current judgement began, plus the partial tick. */
    public float getJudgementAge(float partialTick) {
        // Game time is cast to int to match the int start tick stored by startAction.
        return (int) this.level().getGameTime() - this.entityData.get(DATA_JUDGEMENT_START) + partialTick;
    }

    /**
     * Events are the only way clients learn a move started; ids not listed go to the base class.
     */
    @Override
    public void handleEntityEvent(byte eventId) {
        switch (eventId) {
            case EVENT_ATTACK -> start(this.attackState, ATTACK_TICKS, eventId);
            case EVENT_TENDRIL -> start(this.tendrilState, TENDRIL_TICKS, eventId);
            case EVENT_SLAM -> start(this.slamState, SLAM_TICKS, eventId);
            case EVENT_CALL -> start(this.callState, CALL_TICKS, eventId);
            case EVENT_SIGNAL -> start(this.signalState, SIGNAL_TICKS, eventId);
            // clientGuard is set after start(), which clears it.
            case EVENT_GUARD -> {
                start(this.guardState, GUARD_TICKS, eventId);
                this.clientGuard = GUARD_TICKS;
            }
            case EVENT_BLINK -> start(this.blinkState, BLINK_TICKS, eventId);
            case EVENT_UNFOLD -> {
                // the second half of a blink: start already at the arrival pose.
                start(this.blinkState, BLINK_JUMP, EVENT_BLINK);
                // Rewinding the start by 8 ticks makes the blink animation show only its arrival
                // half, matching the 8 busy ticks.
                this.blinkState.start(this.tickCount - BLINK_JUMP);
            }
            case EVENT_STARE -> start(this.stareState, STARE_TICKS, eventId);
            case EVENT_MIRROR -> start(this.mirrorState, MIRROR_TICKS, eventId);
            case EVENT_SENTENCE -> start(this.sentenceState, SENTENCE_TICKS, eventId);
            case EVENT_GAZE -> start(this.gazeState, GAZE_TICKS, eventId);
            default -> super.handleEntityEvent(eventId);
        }
    }

    /**
     * Stops every move animation first, so a new event cuts off a running one and also ends any
     * guard window.
     */
    private void start(AnimationState state, int ticks, byte what) {
        this.attackState.stop();
        this.tendrilState.stop();
        this.slamState.stop();
        this.callState.stop();
        this.signalState.stop();
        this.guardState.stop();
        this.blinkState.stop();
        this.stareState.stop();
        this.mirrorState.stop();
        this.sentenceState.stop();
        this.gazeState.stop();
        this.idleState.stop();
        this.clientGuard = 0;
        state.start(this.tickCount);
        // clientAction stores the event id, which tick() compares with EVENT_ constants.
        this.clientBusy = ticks;
        this.clientAction = what;
    }

    /**
     * Replaces the base death handling with a 38-tick sequence that keeps the body around for the
     * death animation.
     */
    @Override
    protected void tickDeath() {
        // deathTime is still 0 on the first call, so the death animation starts once.
        if (this.level().isClientSide && this.deathTime == 0) {
            this.deathState.start(this.tickCount);
        }
        this.deathTime++;
        if (this.level().isClientSide && this.deathTime > 8 && this.deathTime % 2 == 0) {
            this.level().addParticle(ParticleTypes.REVERSE_PORTAL,
                    this.getRandomX(0.8), this.getRandomY(), this.getRandomZ(0.8), 0, 0.04, 0);
        }
        // A sound at tick 34, then removal at 38 with a sparkle; the isRemoved check stops a
        // second removal.
        if (this.deathTime == 34 && !this.level().isClientSide()) {
            this.playSound(SoundEvents.ENDERMAN_TELEPORT, 1.2F, 0.4F);
        }
        if (this.deathTime >= 38 && !this.level().isClientSide() && !this.isRemoved()) {
            if (this.level() instanceof ServerLevel level) {
                sparkle(level, this.position());
            }
            this.level().broadcastEntityEvent(this, (byte) 60);
            this.remove(RemovalReason.KILLED);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Illusions take no damage at all; sources without a living attacker that do not bypass
        // invulnerability leave them standing.
        if (!this.level().isClientSide && this.isAlive() && this.isIllusion()) {
            // an illusion takes no damage; a blow from a living attacker (or a bypass source) breaks it.
            if ((source.getEntity() instanceof LivingEntity || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY))
                    && this.level() instanceof ServerLevel level) {
                vanish(level);
            }
            return false;
        }
        if (!this.level().isClientSide && this.isAlive()) {
            // A frontal hit while guarding takes a quarter, e.g. 8000 becomes 2000; fromFront uses
            // the source position, so hits with no position are taken in full.
            if (this.action == ACTION_GUARD
                    && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                    && fromFront(source.getSourcePosition())) {
                amount *= 0.25F;
                this.playSound(SoundEvents.AMETHYST_BLOCK_HIT, 1.2F, 0.6F);
                if (this.level() instanceof ServerLevel level) {
                    Vec3 plate = this.position()
                            .add(Vec3.directionFromRotation(0, this.getYRot()).scale(this.getBbWidth()))
                            .add(0, this.getBbHeight() * 0.6, 0);
                    level.sendParticles(ParticleTypes.END_ROD, plate.x, plate.y, plate.z, 6, 0.3, 0.3, 0.3, 0.08);
                }
            } else if (this.action == ACTION_NONE && this.guardCooldown <= 0 && !this.isDeadOrDying()) {
                // raise guard against projectiles, or sometimes when badly hurt.
                if (source.getEntity() instanceof LivingEntity attacker
                        && attacker != this
                        && (source.getDirectEntity() instanceof Projectile
                        || (this.getHealth() < this.getMaxHealth() * 0.6f
                        && this.random.nextFloat() < 0.25f))) {
                    // Guard opens only while idle and off cooldown: against any projectile from a
                    // living shooter, or with a 1-in-4 chance per hit below 60% health. The hit
                    // that raises it is not reduced, since the guard branch above was already
                    // passed.
                    this.guardCooldown = this.isElite() ? 140 : 200; // no per-hit opportunism.
                    startAction(ACTION_GUARD, attacker);
                }
            }
        }
        // The possibly reduced amount goes through normal damage handling.
        return super.hurt(source, amount);
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        AABB box = super.getBoundingBoxForCulling();
        // padding keeps the tether and judgement visuals from disappearing with normal entity culling.
        if (this.level().isClientSide && this.isAlive()) {
            // Merging the tethered entity's box keeps the tendril line drawn when the watcher
            // itself is offscreen.
            Entity tied = getTethered();
            if (tied != null) {
                box = box.minmax(tied.getBoundingBox());
            }
            byte judgement = getJudgement();
            if (judgement == JUDGEMENT_SENTENCE) {
                Vec3 sigil = getSigil();
                // The Sentence area reaches 1 block past its radius and 40 blocks up from the
                // sigil.
                box = box.minmax(new AABB(sigil, sigil).inflate(SENTENCE_RADIUS + 1.0, 0, SENTENCE_RADIUS + 1.0).expandTowards(0, 40, 0));
            } else if (judgement == JUDGEMENT_GAZE) {
                // The beam end point gets 2 blocks of padding.
                Vec3 aim = getAim();
                box = box.minmax(new AABB(aim, aim).inflate(2));
            }
            return box;
        }
        return box;
    }

    /** The entity the tendril is attached to, as named by synced data. */
    @Nullable
    public Entity getTethered() {
        // -1 means no tether; an id not found on this side also gives null.
        int id = this.entityData.get(DATA_TETHER);
        return id < 0 ? null : this.level().getEntity(id);
    }

    @Override
    public boolean causeFallDamage(float distance, float damageMultiplier, DamageSource source) {
        // Falls never deal damage to a watcher.
        return false;
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // immune to wither, blindness and darkness.
        return !effect.is(MobEffects.WITHER)
                && !effect.is(MobEffects.BLINDNESS)
                && !effect.is(MobEffects.DARKNESS)
                && super.canBeAffected(effect);
    }

    /**
     * Elites and watchers marked persistent never despawn by distance; others follow the base
     * rules.
     */
    @Override
    public boolean removeWhenFarAway(double distanceSquared) {
        return !this.isElite() && !this.isPersistenceRequired() && super.removeWhenFarAway(distanceSquared);
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        return !this.isElite(); // the elite keeper does not vanish in peaceful.
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    /**
     * Illusions are never written to disk, so they do not survive unloading.
     */
    @Override
    public boolean shouldBeSaved() {
        return !this.isIllusion() && super.shouldBeSaved();
    }

    @Override
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        // Only real watchers drop loot.
        if (!this.isIllusion()) {
            super.dropAllDeathLoot(level, source);
        }
    }

    // ---- save data ---------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The current tier is always written, so an old save is upgraded once and then loads
        // normally.
        tag.putInt(TAG_TIER, TIER);
        tag.putBoolean(TAG_ELITE, this.isElite());
        tag.putBoolean(TAG_CALLED, this.called);
        // The hall is optional; only structure-placed elites carry it.
        if (this.hall != null) {
            tag.putDouble(TAG_HALL + "X", this.hall.x);
            tag.putDouble(TAG_HALL + "Y", this.hall.y);
            tag.putDouble(TAG_HALL + "Z", this.hall.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing elite tag reads as false.
        this.entityData.set(DATA_ELITE, tag.getBoolean(TAG_ELITE));
        this.called = tag.getBoolean(TAG_CALLED);
        if (tag.contains(TAG_HALL + "X")) {
            this.hall = new Vec3(tag.getDouble(TAG_HALL + "X"),
                    tag.getDouble(TAG_HALL + "Y"), tag.getDouble(TAG_HALL + "Z"));
        }
        // The elite experience reward is not saved, so it is restored from the flag.
        if (this.isElite()) {
            this.xpReward = 2500;
            // A custom name that is exactly one of these elite translation keys is cleared so the
            // name comes from getTypeName again; other custom names are kept.
            if (this.getCustomName() != null
                    && this.getCustomName().getContents() instanceof TranslatableContents named
                    && (named.getKey().equals("entity.divinity.abyss_jailer.elite")
                    || named.getKey().equals("entity.divinity.abyss_watcher.elite"))) {
                this.setCustomName(null);
                this.setCustomNameVisible(false);
            }
        }
        // saves from before the current tier get the current stats.
        // Keep the entity's health fraction rather than its absolute health.
        if (tag.getInt(TAG_TIER) < TIER) {
            // A tag without a tier reads as 0 and counts as old. Example: 30000 of 60000 is 0.5,
            // so after elite stats the watcher has 250000 of 500000; a max health of 0 falls back
            // to full health.
            float health = this.getMaxHealth() > 0 ? this.getHealth() / this.getMaxHealth() : 1F;
            applyStats();
            // Health after the upgrade is never below 1.
            this.setHealth(Math.max(1F, health * this.getMaxHealth()));
        }
    }

    // ---- presentation ---------------------------------------------------------------------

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

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // an occasional quiet amethyst chime instead of a footstep.
        if (this.random.nextInt(4) == 0) {
            // Roughly one step in four chimes, quietly.
            this.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.25F, 0.5F + this.random.nextFloat() * 0.2F);
        }
    }

    /**
     * Plain voices fall between 0.45 and 0.55, elite ones between 0.30 and 0.40.
     */
    @Override
    public float getVoicePitch() {
        // low and dragged; the elite lower still.
        return (this.isElite() ? 0.3F : 0.45F) + this.random.nextFloat() * 0.1F;
    }

    @Override
    public int getAmbientSoundInterval() {
        // Ambient sounds are spaced by the 200-tick interval.
        return 200;
    }
}
