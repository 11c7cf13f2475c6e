package com.welnorex.divinity.entity;
import com.welnorex.divinity.ritual.altar.RitualEncounterEntity;
import com.welnorex.divinity.worldgen.build.StructureMob;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Boss entity driven entirely by the action state machine in aiStep rather than by goals. It
 * serves either as a posted guardian with a home and a relic, or as a servant bound to a
 * PanoptesEntity.
 */
public final class VoidGuardianEntity extends Monster implements RitualEncounterEntity, StructureMob {

    private static final class Constellation {
        final Vec3 center;
        final Vec3[] stars;
        /**
         * Last known position per player UUID, kept for the lifetime of this constellation.
         */
        final Map<UUID, Vec3> last = new HashMap<>();
        final Set<Long> burned = new HashSet<>();
        int age;

        Constellation(Vec3 center, Vec3[] stars) {
            this.center = center;
            this.stars = stars;
        }
    }

    /**
     * A lance that has been scheduled but not launched yet. It is meant to be fired once the game
     * reaches fireTick.
     */
    private record PendingLance(int id, Vec3 at, int fireTick) {}

    private static final class Lance {
        private final int id;
        private final Vec3 velocity;
        /**
         * Per-lance lifetime in ticks. At LANCE_SPEED 2.2 blocks per tick, LANCE_MAX_LIFE of 30
         * ticks spans 66 blocks, which is past LANCE_RANGE of 48.
         */
        private final int life;
        private Vec3 pos;
        private int age;

        private Lance(int id, Vec3 pos, Vec3 velocity, int life) {
            this.id = id;
            this.pos = pos;
            this.velocity = velocity;
            this.life = life;
        }
    }

    public static final float EFFECTIVE_MAX_HEALTH = 1_000_000.0F;
    public static final float MELEE_DAMAGE = 5_000.0F;

    // === Combat states.
    public static final int STATE_GUARD = 0;
    public static final int STATE_CHARGE = 2;
    public static final int STATE_STUN = 3;

    // === Actions.
    public static final int ACTION_NONE = 0;
    public static final int ACTION_STRIKE = 1;
    public static final int ACTION_LANCES = 2;
    public static final int ACTION_EXILE = 3;
    public static final int ACTION_SEAL = 4;
    public static final int ACTION_NOVA = 5;
    public static final int ACTION_NEANT = 6;
    public static final int ACTION_AWAKEN = 7;
    public static final int ACTION_REFLECT = 8;
    public static final int ACTION_CONSTELLATION = 9;
    public static final int ACTION_HORIZON = 10;
    public static final int ACTION_RIPOSTE = 11;

    public static final float RENDER_SCALE = 3.6F;

    // === Timings (ticks).
    public static final int STRIKE_CHAIN_WINDUP = 6;
    public static final int STRIKE_DASH_TICKS = 7;
    public static final int STRIKE_RECOVER_TICKS = 10;
    public static final int LANCE_SUMMON_TICKS = 18;
    public static final int LANCE_INTERVAL = 3;
    public static final int LANCE_RECOVER_TICKS = 10;
    public static final int EXILE_RECOVER_TICKS = 14;
    public static final int SEAL_RISE_TICKS = 10;
    public static final int SEAL_HOLD_TICKS = 50;
    /**
     * 10 rise + 50 hold + 12 trailing = 72 ticks.
     */
    public static final int SEAL_TOTAL_TICKS = SEAL_RISE_TICKS + SEAL_HOLD_TICKS + 12;
    public static final int NOVA_RELEASE_TICK = 14;
    public static final int NOVA_TOTAL_TICKS = 32;
    public static final int NEANT_RELEASE_TICK = 50;
    /**
     * 50 ticks of charge plus 36 after release = 86 ticks in total.
     */
    public static final int NEANT_TOTAL_TICKS = NEANT_RELEASE_TICK + 36;
    public static final int AWAKEN_ROAR_TICK = 16;
    public static final int AWAKEN_TOTAL_TICKS = 36;
    public static final int STUN_TICKS = 50;
    public static final int AEGIS_REFORM_TICKS = 16;
    public static final int REFLECT_RECOVER_TICKS = 12;
    public static final double REFLECT_SPEED = 2.6;
    public static final int CONSTELLATION_CAST_TICKS = 16;
    public static final int STAR_FIRST_TICK = 8;
    public static final int STAR_STEP_TICKS = 4;
    public static final int HORIZON_SLAM_TICK = 20;
    public static final int HORIZON_INTERVAL = 14;
    public static final float HORIZON_SPEED = 0.9F;
    public static final float HORIZON_START = 1.5F;
    public static final float HORIZON_RADIUS = 24.0F;
    public static final double HORIZON_HEIGHT = 0.8;
    public static final int RIPOSTE_RELEASE_TICK = 14;
    public static final int RIPOSTE_TOTAL_TICKS = 26;
    public static final float RIPOSTE_RADIUS = 6.5F;
    public static final float SANCTUARY_RADIUS = 2.6F;

    public static final int CLIENT_FADE_TICKS = 8;

    // === Damage.
    private static final float LANCE_DAMAGE = 2_000.0F;
    private static final float EXILE_DAMAGE = 1_500.0F;
    private static final float SEAL_DAMAGE = 500.0F;
    private static final float NOVA_DAMAGE = 1_500.0F;
    private static final float NEANT_DAMAGE = 4_000.0F;
    private static final float REFLECT_DAMAGE = 4_000.0F;
    private static final float CONSTELLATION_DAMAGE = 4_500.0F;
    private static final float CONSTELLATION_FENCE_DAMAGE = 800.0F;
    private static final float HORIZON_DAMAGE = 3_500.0F;
    private static final float RIPOSTE_DAMAGE = 1_500.0F;
    /**
     * Damage buffered during a charge before the guardian is stunned. 10,000 is 1% of
     * EFFECTIVE_MAX_HEALTH.
     */
    private static final float STUN_DAMAGE_THRESHOLD = 10_000.0F;

    // === Regeneration, per second. Resting regenerates harder.
    private static final float COMBAT_REGEN_PER_SECOND = 15_000.0F;
    /**
     * Three times combat regeneration, so 45,000 per second while resting.
     */
    private static final float REST_REGEN_PER_SECOND = 3.0F * COMBAT_REGEN_PER_SECOND;

    // === Arena rules.
    private static final double DOMAIN_RADIUS = 24.0;
    private static final double LEASH_RADIUS = 17.0;
    private static final double RELIC_CLOSE = 7.0;
    private static final double INTERPOSE_MIN_RELIC = 5.5;
    private static final double INTERPOSE_MIN_NO_RELIC = 2.5;
    private static final double INTERPOSE_MAX = 14.0;
    private static final int TARGET_MEMORY_TICKS = 100;
    private static final int DORMANT_AFTER_TICKS = 200;

    // === Action physics.
    private static final double STRIKE_RANGE = 17.0;
    private static final double STRIKE_SPEED = 2.4;
    private static final double LANCE_SPEED = 2.2;
    private static final double LANCE_RANGE = 48.0;
    private static final int LANCE_MAX_LIFE = 30;
    private static final double SEAL_TRIGGER = 8.0;
    public static final float SEAL_RADIUS = 8.5F;
    public static final float NOVA_RADIUS = 16.0F;
    public static final float NOVA_SPEED = 1.6F;
    public static final float NEANT_RADIUS = 26.0F;
    public static final float NEANT_SPEED = 1.1F;

    // === Scaling by phase, one entry per phase.
    private static final int[] GAP = {50, 38, 28, 20};
    private static final int[] LANCE_COOLDOWN = {110, 90, 75, 60};
    private static final int[] EXILE_COOLDOWN = {260, 220, 190, 160};
    private static final int[] SEAL_COOLDOWN = {220, 190, 170, 150};
    private static final int[] NOVA_COOLDOWN = {130, 110, 95, 80};
    private static final int[] STRIKE_WINDUP = {13, 11, 9, 8};
    private static final int[] LANCE_COUNT = {3, 4, 5, 7};
    private static final int[] EXILE_TICKS = {32, 28, 24, 22};
    private static final float[] EXILE_RADIUS = {3.2F, 3.5F, 3.8F, 4.2F};
    private static final double[] GUARD_SPEED = {0.85, 1.0, 1.2, 1.4};
    private static final int[] REFLECT_COOLDOWN = {300, 260, 220, 180};
    private static final int[] REFLECT_WINDUP = {30, 30, 24, 20};
    private static final int[] CONSTELLATION_COOLDOWN = {240, 210, 180, 150};
    private static final int[] CONSTELLATION_STARS = {6, 7, 8, 9};
    private static final int[] HORIZON_COOLDOWN = {320, 280, 240, 200};
    private static final int[] HORIZON_RINGS = {3, 3, 4, 5};

    // === Defense tempo.
    private static final int STUN_IMMUNITY_TICKS = 100;
    private static final int RIPOSTE_HITS = 5;
    private static final int RIPOSTE_WINDOW = 60;
    private static final Vec3 CASTLE_POST = new Vec3(21.924429, 35.801489, 16.512976);

    // === Servant of Panoptes. ===
    public static final float SERVANT_MAX_HEALTH = 8_000_000.0F;
    /**
     * 200,000 out of SERVANT_MAX_HEALTH 8,000,000 is 2.5%, a larger share than the posted
     * guardian's 1%.
     */
    private static final float SERVANT_STUN_THRESHOLD = 200_000.0F;
    public static final double SERVANT_STATION = 16.0;
    private static final double CHEST_HEIGHT = 4.4;
    private static final double SERVANT_MIN_HEART = 7.5;
    private static final double SERVANT_INTERPOSE_MAX = 24.0;
    private static final double SERVANT_LEASH = 30.0;
    private static final double SERVANT_LOST = 80.0;
    private static final double SERVANT_FLANK = 7.0;
    private static final double SERVANT_SECTOR_BIAS = 8.0;
    private static final double SERVANT_SEAL_TRIGGER = 12.0;
    public static final float SERVANT_SEAL_RADIUS = 13.0F;
    public static final float SERVANT_NEANT_RADIUS = 30.0F;
    public static final float SERVANT_NEANT_SPEED = 1.25F;
    private static final float SERVANT_NEANT_SIZE = 2.2F;
    public static final float SERVANT_SANCTUARY_RADIUS = 3.0F;
    public static final int ARRIVAL_RIFT_TICKS = 12;
    public static final int ARRIVAL_UNFOLD_TICKS = 14;
    public static final int DISSOLVE_TICKS = 16;
    private static final double SERVANT_GAP_SCALE = 1.5;
    private static final int SERVANT_STAGGER_TICKS = 12;
    private static final int SERVANT_NEANT_SPACING = 120;

    public static final double HORIZON_AIR_HALF = 0.45;

    private static final String TAG_SERVANT = "DivinityPanoptesServant";

    private static final EntityDataAccessor<Integer> DATA_COMBAT_STATE =
        SynchedEntityData.defineId(VoidGuardianEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ACTION_PARAM =
        SynchedEntityData.defineId(VoidGuardianEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ACTION_STATE =
        SynchedEntityData.defineId(VoidGuardianEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_PHASE =
        SynchedEntityData.defineId(VoidGuardianEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Byte> DATA_FLAGS =
        SynchedEntityData.defineId(VoidGuardianEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Vector3f> DATA_RELIC =
        SynchedEntityData.defineId(VoidGuardianEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3f> DATA_WARD =
        SynchedEntityData.defineId(VoidGuardianEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3f> DATA_WARD_ANCHOR =
        SynchedEntityData.defineId(VoidGuardianEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Network id of the lord entity. -1 means no lord, matching the lordId default.
     */
    private static final EntityDataAccessor<Integer> DATA_LORD =
        SynchedEntityData.defineId(VoidGuardianEntity.class, EntityDataSerializers.INT);
    /**
     * Bit flags packed into DATA_FLAGS. Each value must stay a distinct single bit.
     */
    private static final byte FLAG_DORMANT = 1 << 0;
    private static final byte FLAG_HAS_RELIC = 1 << 1;
    private static final byte FLAG_WARDEN = 1 << 2;
    private static final byte FLAG_SERVANT = 1 << 3;
    private static final byte FLAG_DISSOLVING = 1 << 4;

    private static final String TAG_ALTAR_X = "DivinityAltarX";
    private static final String TAG_ALTAR_Y = "DivinityAltarY";
    private static final String TAG_ALTAR_Z = "DivinityAltarZ";
    private static final String TAG_RITUAL_INSTANCE = "DivinityRitualInstance";
    private static final String TAG_DIRECT_HEALTH_V1 = "DivinityDirectHealthV1";
    private static final String TAG_HOME = "DivinityPost";
    private static final String TAG_HOME_YAW = "DivinityPostYaw";
    private static final String TAG_OWNER = "DivinityPostOwner";
    private static final String TAG_RELIC = "DivinityRelic";
    private static final String TAG_RELIC_CHEST = "DivinityRelicChest";
    private static final String TAG_RELIC_PARTNER = "DivinityRelicPartner";
    private static final String TAG_PHASE = "DivinityPhase";
    private static final String TAG_DORMANT = "DivinityDormant";

    @Nullable private Vec3 home;
    private float homeYaw;
    @Nullable private UUID homeOwner;
    @Nullable private Vec3 relic;
    @Nullable private BlockPos relicChest;
    @Nullable private BlockPos relicPartner;
    private boolean relicResolved;
    /**
     * Counts relic lookups and is reset to 0 whenever the post is reassigned.
     */
    private int relicRetry;
    private boolean wardResolved;
    private double minFlyY;
    private double maxFlyY;
    private boolean boundsResolved;
    @Nullable private BlockPos altarPos;
    @Nullable private UUID ritualInstanceId;
    private int phase;

    // === Action runtime (authoritative) ===
    private int action = ACTION_NONE;
    private int actionAge;
    private int actionParam;
    private int actionSerial;
    private float actionYaw;
    @Nullable private UUID actionTargetUuid;
    private Vec3 actionPoint = Vec3.ZERO;
    private Vec3 dashDir = Vec3.ZERO;
    private int dashTicks;
    private boolean hitThisPass;
    private int passesRemaining;
    private float waveRadius;
    private float exileRadius;
    private final Set<UUID> struck = new HashSet<>();
    private final List<PendingLance> pendingLances = new ArrayList<>();
    private final List<Lance> lances = new ArrayList<>();
    private int lanceIds;
    private float chargeDamage;
    private int stunTicks;

    // === Guard rhythm ===
    private int abilityGap = 20;
    private int lanceCooldown;
    private int exileCooldown = 80;
    private int sealCooldown;
    private int novaCooldown = 60;
    private int neantCooldown;
    private boolean neantPending;
    private int blinkCooldown;

    // === Mirror of Hate ===
    private int reflectCooldown = 120;
    private int constellationCooldown = 60;
    private int horizonCooldown = 140;
    private int riposteCooldown;
    private boolean ripostePending;
    private int aegisReform;
    private int stunImmunity;
    private final ArrayDeque<Integer> deflects = new ArrayDeque<>();
    /**
     * reflectFrom, reflectDir and reflectLength are parallel arrays indexed together, so they must
     * always have the same length.
     */
    private Vec3[] reflectFrom = new Vec3[0];
    private Vec3[] reflectDir = new Vec3[0];
    private double[] reflectLength = new double[0];
    private Vec3 horizonCenter = Vec3.ZERO;
    private final Set<Long> ringHits = new HashSet<>();
    private final List<Constellation> constellations = new ArrayList<>();
    private final List<Vec3> sanctuaries = new ArrayList<>();
    private int constellationSeeds;

    // === Targeting ===
    private final List<ServerPlayer> intruders = new ArrayList<>();
    private int scanTimer;
    @Nullable private UUID targetUuid;
    private int targetLostTicks;
    private int idleTicks;
    @Nullable private UUID retaliateUuid;
    private int retaliateTicks;
    private Vec3 lastSample = Vec3.ZERO;
    private int stallTicks;
    private int lastDeflectTick = -100;
    private boolean deathBurstTriggered;

    // === Servant runtime ===
    @Nullable private UUID lordUuid;
    private int lordId = -1;
    @Nullable private PanoptesEntity lord;
    @Nullable private Vec3 lordHeart;
    private int station;
    private int arrivalTicks;
    private int dissolveTicks;
    private int lostTicks;
    private final List<VoidGuardianEntity> brethren = new ArrayList<>();
    /**
     * Equal to Long.MIN_VALUE / 2. It lies far in the past, yet subtracting it from a non-negative
     * game time still fits in a long without overflow.
     */
    private long lastCastAt = -4611686018427387904L;
    private long neantAt = -4611686018427387904L;
    private boolean horizonAir;
    private boolean discardOnLoad;
    // === Client animation state ===
    private int clientAction = ACTION_NONE;
    private int clientActionAge;
    private int clientFadeAction = ACTION_NONE;
    private int clientFadeAge;
    private int clientFadeTicks;
    private int clientFadeParam;
    private int clientParam;
    private int clientBlinkTicks;
    private int clientBlinkSpan = 5;
    private float clientDissolve;
    private float clientDissolveO;
    private float clientTether;
    private float clientTetherO;
    private float clientVigil = 1.0F;
    private float clientVigilO = 1.0F;
    private float clientStun;
    private float clientStunO;
    private float clientAegis;
    private float clientAegisO;
    private int clientRiposte;
    private int clientRiposteTicks;
    private final float[] clientWings = new float[3];
    private final float[] clientWingsO = new float[3];
    public Vec3 clientRightClaw = Vec3.ZERO;
    public Vec3 clientLeftClaw = Vec3.ZERO;
    public Vec3 clientCore = Vec3.ZERO;
    public Vec3 clientEyes = Vec3.ZERO;
    public long clientPartsFrame = -1L;
    public float clientHover;

    public VoidGuardianEntity(EntityType<? extends Monster> entityType, Level level) {
        super(entityType, level);
        // Turns by at most 30 degrees per step and hovers in place instead of falling when idle.
        this.moveControl = new FlyingMoveControl(this, 30, true);
        xpReward = 20_000;
        setNoGravity(true);
        // Keeps the guardian from despawning when players move away.
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, EFFECTIVE_MAX_HEALTH)
            .add(Attributes.ATTACK_DAMAGE, MELEE_DAMAGE)
            .add(Attributes.ARMOR, 0.0)
            .add(Attributes.ARMOR_TOUGHNESS, 0.0)
            .add(Attributes.MOVEMENT_SPEED, 0.8)
            .add(Attributes.FLYING_SPEED, 0.8)
            .add(Attributes.FOLLOW_RANGE, 96.0)
            .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
            .add(Attributes.ATTACK_KNOCKBACK, 2.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_COMBAT_STATE, STATE_GUARD);
        builder.define(DATA_ACTION_PARAM, 0);
        builder.define(DATA_ACTION_STATE, ACTION_NONE);
        builder.define(DATA_PHASE, 0);
        // New guardians start dormant. The first target seen triggers the awaken action rather
        // than normal guard behaviour.
        builder.define(DATA_FLAGS, FLAG_DORMANT);
        builder.define(DATA_RELIC, new Vector3f());
        builder.define(DATA_WARD, new Vector3f());
        builder.define(DATA_WARD_ANCHOR, new Vector3f());
        builder.define(DATA_LORD, -1);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        FlyingPathNavigation navigation = new FlyingPathNavigation(this, level);
        // Flying navigation that neither opens nor passes doors.
        navigation.setCanOpenDoors(false);
        navigation.setCanFloat(true);
        navigation.setCanPassDoors(false);
        return navigation;
    }

    @Override
    protected void registerGoals() {
        // No goals: the action state machine in aiStep drives the entity.
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            // Client-only animation state is advanced after the shared tick.
            tickClient();
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Flying entity: keep gravity and fall damage off every tick.
        setNoGravity(true);
        fallDistance = 0.0F;
        // Everything below is server-authoritative. Dead entities stop here as well.
        if (!(level() instanceof ServerLevel level) || !isAlive()) {
            return;
        }
        // A guardian flagged on load is removed before any behaviour runs.
        if (discardOnLoad) {
            discard();
            return;
        }

        boolean servant = servesPanoptes();
        if (servant) {
            // Servants are driven by their own routine and have no post or relic.
            if (!tickServant(level)) {
                return;
            }
        }
        // Checked once a second, and only after the first 40 ticks so the ritual link has time to
        // resolve after spawn or load. A guardian whose link is gone is removed.
        if (tickCount > 40 && tickCount % 20 == 0) {
            if (!hasValidRitualLink(level)) {
                discard();
                return;
            }
        }

        if (!servant) {
            // Post first, then relic, then ward. ensurePost clears relicResolved and
            // boundsResolved, so the relic and bounds are recomputed against the new home in the
            // same tick.
            ensurePost(level);
            ensureRelic(level);
            ensureWard();
        }

        // Cooldowns, lances and constellations advance before the stun check, so they keep running
        // while the guardian is stunned.
        tickCooldowns();
        tickLances(level);
        tickConstellations(level);

        // Counts down every tick, but the aegis only reforms on the tick it reaches zero while
        // charging. If the state has changed by then, it does not reform.
        if (aegisReform > 0 && --aegisReform == 0 && getCombatState() == STATE_CHARGE) {
            reformAegis(level);
        }

        // Intruders are rescanned every 4 ticks. Between scans the previous list is reused.
        if (--scanTimer <= 0) {
            scanTimer = 4;
            scanIntruders(level);
        }

        // Regeneration and phase changes also apply during stun, since both come before the stun
        // return.
        tickRegeneration();
        updatePhase(level);

        if (getCombatState() == STATE_STUN) {
            tickStun(level);
            return;
        }

        // Target selection runs even when an action is in progress. That action continues with a
        // null target instead of being dropped.
        ServerPlayer target = selectTarget(level);
        if (action != ACTION_NONE) {
            tickAction(level, target);
            return;
        }
        if (target == null) {
            tickRest(level);
            return;
        }
        idleTicks = 0;
        if (isDormant()) {
            setDormant(false);
            // Waking consumes this tick. Guard behaviour starts on a later tick, once the awaken
            // action ends.
            startAwaken(level, target);
            return;
        }
        tickGuard(level, target);
    }

    // === Cooldowns ===
    private void tickCooldowns() {
        if (abilityGap > 0) abilityGap--;
        if (lanceCooldown > 0) lanceCooldown--;
        if (exileCooldown > 0) exileCooldown--;
        if (sealCooldown > 0) sealCooldown--;
        if (novaCooldown > 0) novaCooldown--;
        if (neantCooldown > 0) neantCooldown--;
        if (blinkCooldown > 0) blinkCooldown--;
        // The retaliation target is cleared only on the tick its timer runs out. A timer already
        // at zero leaves retaliateUuid as it is.
        if (retaliateTicks > 0 && --retaliateTicks == 0) retaliateUuid = null;
        if (reflectCooldown > 0) reflectCooldown--;
        if (constellationCooldown > 0) constellationCooldown--;
        if (horizonCooldown > 0) horizonCooldown--;
        if (riposteCooldown > 0) riposteCooldown--;
        if (stunImmunity > 0) stunImmunity--;
    }

    // === Post ===
    private void ensurePost(ServerLevel level) {
        // The post is kept only if this entity claimed it. A post saved with another UUID as owner
        // is reassigned here.
        if (home != null && getUUID().equals(homeOwner)) {
            return;
        }
        // Use the castle post when there is one, otherwise the current position.
        Vec3 castle = castlePost(level);
        home = castle != null ? castle : position();
        homeYaw = getYRot();
        homeOwner = getUUID();
        // A new home invalidates the relic search and the flight bounds, so both are resolved
        // again from scratch.
        relicResolved = false;
        relicRetry = 0;
        boundsResolved = false;
    }

}
