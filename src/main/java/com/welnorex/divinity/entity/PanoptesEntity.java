package com.welnorex.divinity.entity;

import com.welnorex.divinity.advancement.DivinityAdvancements;
import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.entity.archetype.Archetypes;
import com.welnorex.divinity.registry.ModDamageTypes;
import com.welnorex.divinity.registry.ModItems;
import com.welnorex.divinity.registry.ModSoundsThrone;
import com.welnorex.divinity.worldgen.HypercubeBeacon;
import com.welnorex.divinity.worldgen.HypercubeState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Panoptes. A boss that holds its perch above a fixed home point and
 * fights everyone inside the zone around it.
 *
 * <p>Its essence is split into acts by fixed floors. Reaching a floor changes
 * its form and starts the next act; after the last act it speaks its name and
 * makes a final stand. While its eye is closed only a small fraction of each
 * hit lands. If the zone stays empty for long enough, the fight rewinds and
 * the god falls asleep again with full essence.</p>
 */
public class PanoptesEntity extends Mob implements PanoptesView {

    /** Total essence. */
    public static final double ESSENCE = 1.0e9D;
    /** Act floors, as fractions of the maximum essence. */
    static final double[] ACT_FLOOR = { 3.0 / 4, 1.0 / 2, 1.0 / 4, 0.0 };
    /** Fraction of a hit that lands while the eye is closed. */
    public static final double CLOSED_FACTOR = 0.03;
    /** Fraction of the maximum essence left as the floor of the last act until the name is spoken. */
    public static final double NAME_FRACTION = 0.03;
    /** No single hit can remove more than this. */
    public static final float CAP_PER_HIT = 1.5e6F;
    /** Ticks between two accepted hits from the same player. */
    public static final int HIT_THROTTLE = 3;
    /** Damage tiers of its attacks. */
    public static final float LIGHT = 2_500F, MEDIUM = 3_500F, HEAVY = 4_500F, JUDGEMENT = 6_000F, LETHAL = 20_000F;
    /** Damage of the hazards raised while it speaks its name. */
    public static final float NAME_DAMAGE = 9_000F;
    /** Ticks the eye stays open at the low point, by act. */
    private static final int[] OPENING_TICKS = { 220, 200, 200, 180 };
    /** The base pause between attacks, by act. */
    private static final int[] GAP = { 30, 26, 24, 18 };
    /** Ticks with no fighter in the zone before the fight rewinds. */
    private static final int RESET_GRACE = 100;

    /** Range at which it takes notice of a player. */
    private static final double AWAKEN_RADIUS = 26;
    /** How high it floats above the ground at its perch. */
    public static final double HOME_RISE = 20;
    /** Horizontal radius of the zone around home. */
    public static final double ZONE_RADIUS = 80;
    /** How far below the floor the zone reaches. */
    public static final double ZONE_BELOW = 56;
    /** How far above the floor the zone reaches. */
    public static final double ZONE_ABOVE = 96;
    /** How far from home a player still hears and sees the fight. */
    public static final double WATCH_RADIUS = 128;

    private static final ResourceLocation ALT_FONT = ResourceLocation.withDefaultNamespace("alt");

    // Entity events, server to client.
    public static final byte EVENT_WOUND = 101;
    public static final byte EVENT_IMMUNE = 102;
    public static final byte EVENT_SCRATCH = 103;

    static final EntityDataAccessor<Byte> DATA_FORM = SynchedEntityData.defineId(PanoptesEntity.class, EntityDataSerializers.BYTE);
    static final EntityDataAccessor<Byte> DATA_PREV_FORM = SynchedEntityData.defineId(PanoptesEntity.class, EntityDataSerializers.BYTE);
    static final EntityDataAccessor<Long> DATA_MORPH_START = SynchedEntityData.defineId(PanoptesEntity.class, EntityDataSerializers.LONG);
    static final EntityDataAccessor<Integer> DATA_MORPH_TICKS = SynchedEntityData.defineId(PanoptesEntity.class, EntityDataSerializers.INT);
    static final EntityDataAccessor<Byte> DATA_POSE = SynchedEntityData.defineId(PanoptesEntity.class, EntityDataSerializers.BYTE);
    static final EntityDataAccessor<Long> DATA_POSE_START = SynchedEntityData.defineId(PanoptesEntity.class, EntityDataSerializers.LONG);
    static final EntityDataAccessor<Integer> DATA_ACTION_PARAM = SynchedEntityData.defineId(PanoptesEntity.class, EntityDataSerializers.INT);
    static final EntityDataAccessor<Byte> DATA_ACTION = SynchedEntityData.defineId(PanoptesEntity.class, EntityDataSerializers.BYTE);
    static final EntityDataAccessor<Long> DATA_ACTION_START = SynchedEntityData.defineId(PanoptesEntity.class, EntityDataSerializers.LONG);
    static final EntityDataAccessor<Byte> DATA_ACT = SynchedEntityData.defineId(PanoptesEntity.class, EntityDataSerializers.BYTE);
    static final EntityDataAccessor<Vector3f> DATA_LOOK = SynchedEntityData.defineId(PanoptesEntity.class, EntityDataSerializers.VECTOR3);
    static final EntityDataAccessor<Byte> DATA_FLAGS = SynchedEntityData.defineId(PanoptesEntity.class, EntityDataSerializers.BYTE);
    /** Essence as the client sees it, kept apart from vanilla health. */
    static final EntityDataAccessor<Float> DATA_ESSENCE = SynchedEntityData.defineId(PanoptesEntity.class, EntityDataSerializers.FLOAT);
    static final EntityDataAccessor<Float> DATA_ESSENCE_MAX = SynchedEntityData.defineId(PanoptesEntity.class, EntityDataSerializers.FLOAT);
    /** Where it perches, and the ground level beneath it. */
    static final EntityDataAccessor<Vector3f> DATA_HOME = SynchedEntityData.defineId(PanoptesEntity.class, EntityDataSerializers.VECTOR3);
    static final EntityDataAccessor<Float> DATA_FLOOR = SynchedEntityData.defineId(PanoptesEntity.class, EntityDataSerializers.FLOAT);
    /** Home has been set. */
    private boolean anchored;
    /** It was saved while dying; the death is finished on the next tick. */
    private boolean unmade;
    /** The name has been spoken in this fight. */
    private boolean nameSpoken;
    private boolean finalStand;
    private boolean dying;

    /** Where the god is heading. */
    private Vec3 goal;

    /**
     * Bits of DATA_FLAGS, set and cleared through setFlag.
     */
    static final byte FLAG_VULNERABLE = 0b001;
    static final byte FLAG_EYE_CLOSED = 0b010;
    static final byte FLAG_FINAL = 0b100;
    /** The Void Guardian is up and screening it. */
    static final byte FLAG_GUARDED = 0b1000;

    // Client-side smoothing. Server values arrive once a tick as steps.
    private final Vector3f lookO = new Vector3f(0, 0, 1);
    private final Vector3f lookN = new Vector3f(0, 0, 1);
    private float openO, openN;
    private float glitchO, glitchN, glitchTarget;

    /**
     * Hazards and locks belong to this god and run only while the fight is active.
     */
    private final PanoptesHazards hazards = new PanoptesHazards(this);
    private final PanoptesLocks locks = new PanoptesLocks(this);

    /** The last game-tick each player's hit was accepted. */
    private final Map<UUID, Long> lastHit = new HashMap<>();
    /** The last game-tick each true deity struck it from inside the zone. */
    private final Map<UUID, Long> engaged = new HashMap<>();
    /** Everyone credited with the kill. */
    private final Set<UUID> rewarded = new LinkedHashSet<>();
    /** Attacks already used this act. */
    private final Set<Integer> triedThisAct = new HashSet<>();

    /** Everyone in the zone who can fight it, refreshed at the top of every server tick. */
    private List<ServerPlayer> fighters = new ArrayList<>();

    /**
     * Server-side essence as a double; DATA_ESSENCE mirrors it as a float for clients.
     */
    private double essence = ESSENCE;
    private double essenceMax = ESSENCE;
    private int previousAction;
    private long actionEnds;
    private long nextActionAt;
    private long lowEnds;
    private int nextAct;
    private int emptyTicks;
    /** When it last gave immune feedback, in ticks. */
    private long lastImmuneFeedback;

    /**
     * Places the core directly while an attack carries it or while it falls to
     * the low point. Returns whether the core was placed this tick.
     */
    private boolean pinned(long now) {
        int pose = pose();
        float phase = poseAge(0);
        // Only pose 3 (the descent) and the first LAST_FALL_TICKS of pose 4 during the final stand
        // are falls. Every other pose takes the branch below, and only pose 2 with a running
        // action can be pinned there.
        if (pose != 3 && (pose != 4 || !finalStand || !(phase <= LAST_FALL_TICKS))) {
            fallFrom = null;
            if (pose == 2 && action() != 0) {
                for (PanoptesHazard h : hazards.all()) {
                    long age = now - h.start;
                    if (age < 0) continue;
                    // A charge: held while it winds up, then carried along its path.
                    if (h.kind == 12 && age <= h.p[4] + h.p[5] + 2.0F) {
                        if (pinId != h.id) {
                            pinId = h.id;
                            pinFrom = core();
                            // A charge that takes over more than five ticks into an action
                            // restarts the synced action as 1 with the same param. Only action 1
                            // makes updateLook follow the charge's aim.
                            if (actionAge(0) > 5.0F) setAction(1, actionParam());
                        }
                        Vec3 at;
                        if (age < h.p[4]) at = h.locked ? new Vec3(h.p[0], h.p[1], h.p[2]) : pinFrom;
                        else at = PanoptesHazard.chargeCore(h, age);
                        placeCore(at);
                        goal = at;
                        return true;
                    }
                    // Held where the core was when the hazard began.
                    if (h.kind == 6 && age <= h.p[1] + h.p[2]) {
                        // The core's position is recorded into p[5..7] only on the hazard's first
                        // tick. Every later tick reads it back, so the core stays put even if it
                        // drifts.
                        if (age == 0) {
                            Vec3 c = core();
                            h.param(5, c.x).param(6, c.y).param(7, c.z);
                            hazards.markDirty();
                        }
                        Vec3 at = new Vec3(h.p[5], h.p[6], h.p[7]);
                        placeCore(at);
                        goal = at;
                        return true;
                    }
                    // Eased toward the hazard's point.
                    if (h.kind == 1 && age < h.p[2] + h.p[4]) {
                        if (pinId != h.id) {
                            pinId = h.id;
                            pinFrom = core();
                        }
                        // The ease completes six ticks before p[2], and the divisor is at least 1.
                        // For example, with p[2] = 26 the core arrives at age 20. The next line is
                        // a smoothstep, so it starts and stops gently.
                        float k = Mth.clamp(age / Math.max(1.0F, h.p[2] - 6.0F), 0.0F, 1.0F);
                        k = k * k * (3.0F - 2.0F * k);
                        Vec3 at = pinFrom.lerp(new Vec3(h.x, h.y, h.z), k);
                        placeCore(at);
                        goal = at;
                        return true;
                    }
                }
                // No hazard claims the core any more, so the next pin captures a fresh start
                // point.
                if (pinId >= 0) {
                    pinId = -1;
                    pinFrom = null;
                }
                return false;
            }
            pinFrom = null;
            pinId = -1;
            return false;
        }

        // A descent, or the fall into the final stand: drop from wherever the
        // core was when it began.
        if (fallFrom == null) fallFrom = core();
        // The spans match the 30 ticks tickDescend waits and the LAST_FALL_TICKS of the final
        // fall. k squared accelerates the fall: halfway through a descent (15 of 30 ticks) the
        // core has covered a quarter of the distance.
        float span = pose == 3 ? 30.0F : 24.0F;
        float k = Mth.clamp(phase / span, 0, 1);
        Vec3 aim = fallFrom.lerp(lowPoint(), k * k);
        placeCore(aim);
        goal = aim;
        return true;
    }
    private Vec3 pinFrom;
    private int pinId = -1;
    /** A second attack queued to follow the current one, from act three on. */
    private int chainAction;
    private int chainParam;
    private long chainAt;
    private boolean chainFirst;

    /** The core's centre when the fall began. */
    private Vec3 fallFrom;
    private static final int LAST_FALL_TICKS = 24;

    /** Guards have been called this act. */
    private boolean guardsCalled;
    /** An opening was asked for while guarded; it happens once the guards are gone. */
    private boolean openWhenFree;

    public PanoptesEntity(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        // It has no physics or gravity and is moved only by setting its position.
        this.noPhysics = true;
        this.setNoGravity(true);
        this.noCulling = true;
        this.xpReward = 0;
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 1024.0D) // max allowed (MAX_HEALTH caps at 1024; use DATA_ESSENCE for display)
                .add(Attributes.ARMOR, 0.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.FOLLOW_RANGE, 96.0D);
    }

    @Override
    protected void registerGoals() {
        // No goals; the fight is driven from serverTick.
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_FORM, (byte) 0);
        builder.define(DATA_PREV_FORM, (byte) 0);
        builder.define(DATA_MORPH_START, 0L);
        // The morph length starts at 1 so morph() never divides by zero.
        builder.define(DATA_MORPH_TICKS, 1);
        builder.define(DATA_POSE, (byte) 0);
        builder.define(DATA_POSE_START, 0L);
        builder.define(DATA_ACTION_PARAM, 0);
        builder.define(DATA_ACTION, (byte) 0);
        builder.define(DATA_ACTION_START, 0L);
        builder.define(DATA_ACT, (byte) 0);
        builder.define(DATA_LOOK, new Vector3f(0, 0, 1));
        // A new god starts with its eye closed.
        builder.define(DATA_FLAGS, FLAG_EYE_CLOSED);
        builder.define(DATA_ESSENCE, (float) ESSENCE);
        builder.define(DATA_ESSENCE_MAX, (float) ESSENCE);
        builder.define(DATA_HOME, new Vector3f());
        builder.define(DATA_FLOOR, 0F);
    }

    /** Where it perches. Set once and persisted. */
    public Vec3 home() {
        Vector3f h = entityData.get(DATA_HOME);
        return new Vec3(h.x, h.y, h.z);
    }

    public double floorY() {
        return entityData.get(DATA_FLOOR);
    }

    public void anchor(Vec3 home, double floor) {
        entityData.set(DATA_HOME, new Vector3f((float) home.x, (float) home.y, (float) home.z));
        entityData.set(DATA_FLOOR, (float) floor);
        anchored = true;
        goal = home;
    }

    /** Anchor at its present position, measured once against the ground below. */
    private void anchorHere(ServerLevel level) {
        Vec3 c = core();
        int top = PanoptesGround.surface(level, c.x, getY() + 0.5, c.z, 160);
        // Floor is the block above the surface found, or 20 below the core if none is found within
        // the search.
        double floor = top == Integer.MIN_VALUE ? c.y - 20 : top + 1.0;
        double want = Math.max(c.y, floor + HOME_RISE);

        // Keep the perch between the floor and any roof above it.
        int roof = PanoptesGround.ceiling(level, c.x, floor, c.z, 28);
        if (roof != Integer.MIN_VALUE) {
            // The perch stays at least half a box plus 0.6 above the floor and a block and a
            // half-box under a roof. If both cannot hold, the floor bound wins.
            want = Math.max(floor + boxSize(0) * 0.5 + 0.6,
                    Math.min(want, roof - boxSize(0) * 0.5 - 1.0));
        }
        anchor(new Vec3(c.x, want, c.z), floor);
    }

    /** The box around the zone. */
    public AABB fightBox() {
        Vec3 h = home();
        double f = floorY();
        return new AABB(h.x - ZONE_RADIUS, f - ZONE_BELOW, h.z - ZONE_RADIUS, h.x + ZONE_RADIUS, f + ZONE_ABOVE, h.z + ZONE_RADIUS);
    }

    public boolean inZone(Entity entity) {
        Vec3 h = home();
        double dx = entity.getX() - h.x;
        double dz = entity.getZ() - h.z;
        double f = floorY();
        // The zone is a vertical cylinder, so the corners of fightBox reach beyond it.
        return dx * dx + dz * dz <= ZONE_RADIUS * ZONE_RADIUS
                && entity.getY() >= f - ZONE_BELOW && entity.getY() <= f + ZONE_ABOVE;
    }

    /** Whether a player is close enough to receive the fight's broadcasts. */
    boolean watches(ServerPlayer player) {
        // Distance is measured in three dimensions from home, not from the core.
        return player.level() == level() && player.position().distanceToSqr(home()) <= WATCH_RADIUS * WATCH_RADIUS;
    }

    // --- Essence ---

    @Override
    public float getHealth() {
        // Vanilla health is capped by MAX_HEALTH (1024), so health reads the synced essence
        // instead. As a float near 1e9 it moves in steps of 64, while the double essence field
        // keeps exact values.
        return entityData.get(DATA_ESSENCE);
    }

    @Override
    public void setHealth(float health) {
        entityData.set(DATA_ESSENCE, Math.max(0, health));
        // Keeps the server-side essence in step with vanilla writes such as setHealth(0) on death.
        essence = Math.max(0, health);
    }

    @Override
    public double getAttributeValue(Holder<Attribute> attribute) {
        // Vanilla's maximum-health checks see the essence maximum rather than the 1024 attribute.
        if (attribute == Attributes.MAX_HEALTH) return entityData.get(DATA_ESSENCE_MAX);
        return super.getAttributeValue(attribute);
    }

    private void syncEssence() {
        entityData.set(DATA_ESSENCE, (float) Math.max(0, essence));
        // The maximum is kept at 1 or more so client fractions never divide by zero.
        entityData.set(DATA_ESSENCE_MAX, (float) Math.max(1, essenceMax));
    }

    /** The current act's floor and ceiling, as essence. */
    public double[] actSpan() {
        int s = act();
        double max = entityData.get(DATA_ESSENCE_MAX);
        // Act 0 runs from the maximum down to three quarters; act s starts at the previous act's
        // floor. For example, act 1 spans 500,000,000 to 750,000,000. Act three shows a floor of
        // zero here even though damage stops at NAME_FRACTION until the name is spoken.
        double ceiling = s == 0 ? max : max * ACT_FLOOR[s - 1];
        double floor = max * ACT_FLOOR[Math.min(s, 3)];
        return new double[] { floor, ceiling };
    }

    /** How much of the current act's span is left. */
    public float actFraction() {
        double[] span = actSpan();
        double denominator = Math.max(1, span[1] - span[0]);
        return (float) Mth.clamp((getHealth() - span[0]) / denominator, 0, 1);
    }

    @Override public int form() { return entityData.get(DATA_FORM); }
    @Override public int previousForm() { return entityData.get(DATA_PREV_FORM); }
    /** Progress of the current morph from the previous form, 0 to 1. */
    @Override public float morph(float pt) {
        int ticks = Math.max(1, entityData.get(DATA_MORPH_TICKS));
        float t = sinceTick(entityData.get(DATA_MORPH_START), pt);
        return Mth.clamp(t / ticks, 0, 1);
    }
    @Override public int pose() { return entityData.get(DATA_POSE); }
    @Override public float poseAge(float pt) { return sinceTick(entityData.get(DATA_POSE_START), pt); }
    @Override public int action() { return entityData.get(DATA_ACTION); }
    @Override public float actionAge(float pt) { return sinceTick(entityData.get(DATA_ACTION_START), pt); }
    @Override public int actionParam() { return entityData.get(DATA_ACTION_PARAM); }
    @Override public int act() { return entityData.get(DATA_ACT); }

    @Override
    public float time(float pt) {
        // Wrapping keeps the tick count small enough for a float to hold the partial tick. Below
        // 2,400,000 the float spacing is at most 0.25. Animations driven by this jump once at each
        // wrap.
        return (level().getGameTime() % 2_400_000L) + pt;
    }

    @Override
    public Vector3f look(float pt) {
        Vector3f out = new Vector3f(lookO).lerp(lookN, pt);
        if (out.lengthSquared() < 1.0e-6F) out.set(0, 0, 1);
        return out.normalize();
    }

    @Override public float open(float pt) { return Mth.lerp(pt, openO, openN); }
    @Override public float glitch(float pt) { return Mth.lerp(pt, glitchO, glitchN); }

    @Override
    public boolean vulnerable() {
        return (entityData.get(DATA_FLAGS) & FLAG_VULNERABLE) != 0;
    }

    @Override
    public float wounds() {
        double max = entityData.get(DATA_ESSENCE_MAX);
        return max <= 0 ? 0 : (float) Mth.clamp(1.0 - getHealth() / max, 0, 1);
    }

    @Override
    public boolean guarded() {
        return (entityData.get(DATA_FLAGS) & FLAG_GUARDED) != 0;
    }

    /** Raises the client-side glitch to at least this amount. */
    public void clientGlitch(float amount) {
        glitchTarget = Math.max(glitchTarget, amount);
    }

    private float sinceTick(long start, float pt) {
        // A start of 0 is the default and reads as never set. Returning 1e4 makes such ages look
        // long finished; a start recorded at game time 0 reads the same way.
        if (start <= 0) return 1e4F;
        return Math.max(0, level().getGameTime() - start + pt);
    }

    // --- Geometry ---

    /** The centre of the body. */
    public Vec3 core() {
        return position().add(0, getBbHeight() * 0.5, 0);
    }

    public static float boxSize(int form) {
        return switch (form) {
            case 0 -> 9;
            case 1 -> 6;
            case 2 -> 5;
            case 3 -> 6;
            case 4 -> 8;
            default -> 2;
        };
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        float s = boxSize(form());
        // A cube sized by the current form.
        return EntityDimensions.fixed(s, s).withEyeHeight(s * 0.5F);
    }

    /** The last form seen on the client, to keep the body centred when its size changes. */
    private int clientForm = -1;

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (!DATA_FORM.equals(key)) return;
        refreshDimensions();
        if (level().isClientSide) {
            int now = form();
            // The first form seen (clientForm -1) only records it. Later changes shift the
            // position by half the size difference, for example 1.5 blocks up going from 9 to 6,
            // and yo and yOld move too so no interpolation streak appears.
            if (clientForm >= 0 && clientForm != now) {
                // Grow or shrink about the centre.
                double shift = (boxSize(clientForm) - boxSize(now)) * 0.5;
                setPos(getX(), getY() + shift, getZ());
                yo += shift;
                yOld += shift;
            }
            clientForm = now;
        }
    }

    /** Snap to the synced position instead of interpolating toward it. */
    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // Positions are set each tick on the server and must not be smoothed over several client
        // steps.
        super.lerpTo(x, y, z, yRot, xRot, 1);
    }

    /** Its visuals reach far beyond its box. */
    @Override
    public AABB getBoundingBoxForCulling() {
        return getBoundingBox().inflate(40);
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == EVENT_WOUND) { clientGlitch(0.75F); return; }
        if (id == EVENT_IMMUNE) { clientGlitch(0.3F); return; }
        if (id == EVENT_SCRATCH) { clientGlitch(0.15F); return; }
        super.handleEntityEvent(id);
    }

    // --- Tick ---

    private void clientTick() {
        // Ease the look toward the synced direction.
        lookO.set(lookN);
        Vector3f target = new Vector3f(entityData.get(DATA_LOOK));
        if (target.lengthSquared() > 1.0e-6F) {
            target.normalize();
            lookN.lerp(target, 0.25F);
            if (lookN.lengthSquared() < 1.0e-6F) lookN.set(target);
            lookN.normalize();
        }
        openO = openN;
        byte flags = entityData.get(DATA_FLAGS);
        boolean closing = (flags & FLAG_EYE_CLOSED) != 0;
        float wantOpen = closing ? 0 : 1;
        // The eye covers 18% of the remaining gap each tick, and the look covers 25% above.
        openN += (wantOpen - openN) * 0.18F;
        glitchO = glitchN;
        glitchN += (glitchTarget - glitchN) * 0.5F;
        // The target decays 18% a tick. A wound glitch of 0.75 falls to about 0.10 after ten
        // ticks.
        glitchTarget *= 0.82F;
    }

    @Override
    public void tick() {
        super.tick();
        // It is only ever moved by setting its position.
        setDeltaMovement(Vec3.ZERO);
        if (level().isClientSide) {
            clientTick();
            return;
        }
        if (!(level() instanceof ServerLevel level)) return;
        // A dying god is driven by tickDeath only.
        if (dying) return;
        serverTick(level);
    }

    /** The hazards of the fight, server side. */
    PanoptesHazards hazards() {
        return hazards;
    }

    /** Everyone in the zone who can fight it, as found this tick. */
    public List<ServerPlayer> fighters() {
        return fighters;
    }

    /** Not asleep, rewinding or dying. */
    public boolean fightActive() {
        int p = pose();
        return p != 0 && p != 9 && p != 8;
    }

    /** Everyone alive and not spectating counts, except a true deity. */
    static boolean canFight(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) return false;
        return AscensionState.getStage(player) != AscensionStage.TRUE_DEITY;
    }

    /** A true deity, alive and not spectating; it is never struck. */
    static boolean spared(Player player) {
        return player.isAlive() && !player.isSpectator()
                && AscensionState.getStage(player) == AscensionStage.TRUE_DEITY;
    }

    /** Whether a true deity in the zone struck it within the last 600 ticks. */
    private boolean trueDeityEngaged(ServerLevel level, long now) {
        for (ServerPlayer player : level.players()) {
            if (!spared(player) || !inZone(player)) continue;
            Long touched = engaged.get(player.getUUID());
            if (touched != null && now >= touched && now - touched <= 600L) return true;
        }
        return false;
    }

    private List<ServerPlayer> findFighters(ServerLevel level) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (canFight(player) && inZone(player)) out.add(player);
        }
        return out;
    }

    private void serverTick(ServerLevel level) {
        long now = level.getGameTime();
        // Runs only on the first server tick of a god with no saved home.
        if (!anchored) anchorHere(level);
        if (goal == null) goal = home();
        // The 400-tick death animation is skipped. Rewards go to the credits loaded from NBT, and
        // the god is removed at once.
        if (unmade) {
            // Saved while dying: finish the death now.
            victory(level);
            discard();
            return;
        }
        // Two gods at the same perch: keep one, preferring the one that is awake.
        if (tickCount % 20 == 1) {
            Vec3 h = home();
            for (PanoptesEntity clone : level.getEntitiesOfClass(PanoptesEntity.class,
                    new AABB(h, h).inflate(24), e -> e != this && !e.isRemoved()
                            && e.home().distanceToSqr(h) < 24 * 24)) {
                boolean mine = pose() == 0, theirs = clone.pose() == 0;
                if (mine && !theirs || (mine == theirs && getId() > clone.getId())) {
                    if (!mine) { clearTheField(level, true); PanoptesBar.hide(this); }
                    discard();
                    return;
                }
            }
        }
        // Refreshed before any pose logic so every handler, lock and hazard this tick sees the
        // same list.
        fighters = findFighters(level);

        // Echoes record where every fighter is while the fight runs.
        if (fightActive()) {
            for (ServerPlayer p : fighters) PanoptesEchoEntity.record(p, now);
        }

        // Guarded while called guards are still around, from act three on. An
        // opening held back by the guards happens once they are gone.
        boolean guardedNow = (guardsCalled || guarded() || openWhenFree)
                && act() >= 3 && fightActive()
                && VoidGuardianEntity.guarding(level, this) > 0;
        if (guardedNow != guarded()) setFlag(FLAG_GUARDED, guardedNow);
        if (!guardedNow && openWhenFree) {
            // The held request is cleared before the call. If the god is not in pose 2 at that
            // moment, requestOpening returns early and the opening does not happen.
            openWhenFree = false;
            requestOpening(level, now);
        }

        switch (pose()) {
            case 0 -> tickDormant(level, now);
            case 1 -> tickAwaken(level, now);
            case 2 -> tickHigh(level, now);
            case 3 -> tickDescend(level, now);
            case 4 -> tickLow(level, now);
            case 5 -> tickRise(level, now);
            case 6 -> tickTransition(level, now);
            case 7 -> tickName(level, now);
            case 9 -> tickRewind(level, now);
            default -> { }
        }
        // A pose handler may have discarded the god or begun its death, and nothing below should
        // then run.
        if (isRemoved() || dying) return;

        PanoptesBar.update(this, level, fightActive());
        if (!pinned(now)) move();
        // Every other tick, or every tick while action 1 runs.
        if (now % 2 == 0 || action() == 1) updateLook();

        if (fightActive()) {
            hazards.tick(level, fighters, now);
            int pose = pose();
            locks.tick(level, fighters, act(), now, pose == 2);
            if (pose == 2) checkThrownMonsters(level, now);

            // An empty zone, unless a true deity is still engaged, rewinds the fight.
            if (fighters.isEmpty() && !trueDeityEngaged(level, now)) {
                // RESET_GRACE is 100 ticks, five seconds at 20 ticks a second. The count only
                // grows while the fight is active and resets the moment anyone can fight again.
                if (++emptyTicks >= RESET_GRACE) startRewind(level);
            } else {
                emptyTicks = 0;
            }
        }
    }

    // --- Positioning ---

    private double highY() {
        double ground = floorY();
        return ground + switch (form()) {
            case 1 -> 14;
            case 2 -> 16;
            case 3 -> 20;
            case 4 -> 22;
            default -> 8;
        };
    }

    private double lowY() {
        // Half the box plus 0.6, so the body rests just above the floor.
        return floorY() + boxSize(form()) * 0.5 + 0.6;
    }

    private Vec3 hover(long now) {
        // Wanders 6 blocks around home (3 in form 4) and bobs 0.6 blocks.
        double w = form() == 4 ? 3.0 : 6.0;
        Vec3 h = home();
        return new Vec3(h.x + Math.sin(now * 0.011) * w, highY() + Math.sin(now * 0.05) * 0.6, h.z + Math.cos(now * 0.0137) * w);
    }

    private void move() {
        if (goal == null) return;
        Vec3 core = core();
        Vec3 d = goal.subtract(core);
        double len = d.length();
        if (len < 0.001) return;
        // Moves 8% of the remaining distance each tick, at most 0.9 blocks. From 5 blocks away it
        // steps 0.4; from 11.25 blocks or more it steps 0.9.
        Vec3 step = d.scale(Math.min(0.9, len * 0.08) / len);
        setPos(getX() + step.x, getY() + step.y, getZ() + step.z);
    }

    /** Puts the body's centre at this point at once; the feet go half the box below it. */
    private void placeCore(Vec3 at) {
        setPos(at.x, at.y - getBbHeight() * 0.5, at.z);
    }

    /** Track the nearest fighter, or during action 1 the aim of a running charge. */
    private void updateLook() {
        Vec3 core = core();

        if (action() == 1 && pose() == 2 && level() instanceof ServerLevel level) {
            long now = level.getGameTime();
            for (PanoptesHazard h : hazards.all()) {
                long age = now - h.start;
                if (h.kind != 12 || age < 0 || age > h.p[4] + h.p[5]) continue;
                Vec3 aim = null;
                // A locked charge aims from its start point p[0..2] toward its end at x, y, z. An
                // unlocked one follows its target entity.
                if (h.locked) aim = new Vec3(h.x - h.p[0], h.y - h.p[1], h.z - h.p[2]);
                else {
                    Entity anchor = h.target >= 0 ? level.getEntity(h.target) : null;
                    if (anchor != null) aim = anchor.getBoundingBox().getCenter().subtract(core);
                }
                if (aim != null && aim.lengthSqr() > 1.0E-6D) {
                    aim = aim.normalize();
                    entityData.set(DATA_LOOK, new Vector3f((float) aim.x, (float) aim.y, (float) aim.z));
                    return;
                }
            }
        }
        ServerPlayer nearest = null;
        double best = Double.MAX_VALUE;
        for (ServerPlayer p : fighters) {
            double d = p.distanceToSqr(core);
            if (d < best) { best = d; nearest = p; }
        }
        // With no fighter it looks forward and slightly down.
        Vec3 dir = nearest != null ? nearest.getEyePosition().subtract(core) : new Vec3(0, -0.2, 1);
        if (dir.lengthSqr() < 1.0e-6) return;
        dir = dir.normalize();
        entityData.set(DATA_LOOK, new Vector3f((float) dir.x, (float) dir.y, (float) dir.z));
    }

    // --- Synced state mutation ---

    private void setForm(int form, int ticks) {
        long now = level().getGameTime();
        float oldSize = boxSize(form());
        entityData.set(DATA_PREV_FORM, (byte) form());
        entityData.set(DATA_MORPH_TICKS, Math.max(1, ticks));
        entityData.set(DATA_MORPH_START, now);
        entityData.set(DATA_FORM, (byte) form);
        refreshDimensions();
        // Keep the centre in place as the box changes size.
        setPos(getX(), getY() + (oldSize - boxSize(form)) * 0.5, getZ());
    }

    private void setPose(int pose) {
        entityData.set(DATA_POSE_START, level().getGameTime());
        entityData.set(DATA_POSE, (byte) pose);
    }

    private void setAction(int action, int param) {
        entityData.set(DATA_ACTION_PARAM, param);
        entityData.set(DATA_ACTION_START, level().getGameTime());
        entityData.set(DATA_ACTION, (byte) action);
    }

    private void setFlag(byte bit, boolean on) {
        byte flags = entityData.get(DATA_FLAGS);
        entityData.set(DATA_FLAGS, (byte) (on ? flags | bit : flags & ~bit));
    }

    // --- Audio and players ---

    void playThrone(ModSoundsThrone.Ref sound, double x, double y, double z, float volume, float pitch) {
        level().playSound(null, x, y, z, sound.get(), SoundSource.HOSTILE, volume, pitch);
    }

    /** Hurts a fighter with the god's own damage, ignoring invulnerability frames. */
    void strike(ServerPlayer player, float raw, String cause) {
        if (!canFight(player)) return;
        // Clearing the frames lets every strike land, even several in one tick.
        player.invulnerableTime = 0;
        player.hurt(PanoptesDamage.of(this, cause), raw);
    }

    void shake(double x, double z, double radius, float strength) {
        if (!(level() instanceof ServerLevel level)) return;
        for (ServerPlayer player : level.players()) {
            double dx = player.getX() - x, dz = player.getZ() - z;
            // Reaches every player in the level within the horizontal radius, not only watchers.
            if (dx * dx + dz * dz <= radius * radius) PanoptesScreen.send(player, PanoptesScreen.SHAKE, 14, strength);
        }
    }

    private void voice(ServerLevel level, int line) {
        Component msg = Component.translatable("message.divinity.panoptes.voice." + line)
                .withStyle(new UnaryOperator<Style>() {
                    @Override public Style apply(Style s) {
                        return s.withFont(ALT_FONT).withColor(0xD9C7FF);
                    }
                });
        for (ServerPlayer player : level.players()) {
            if (watches(player)) player.sendSystemMessage(msg);
        }
    }

    List<ServerPlayer> watchers(ServerLevel level) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (watches(player)) out.add(player);
        }
        return out;
    }

    private void everyoneInside(ServerLevel level, int kind, int param, float value) {
        for (ServerPlayer player : watchers(level)) PanoptesScreen.send(player, kind, param, value);
    }

    // --- Damage ---

    private double actFloor(int act) {
        // In act three the floor is NAME_FRACTION of the maximum (30,000,000 of 1e9) until the
        // name is spoken. After that it is zero.
        if (act >= 3) return nameSpoken ? 0 : essenceMax * NAME_FRACTION;
        return essenceMax * ACT_FLOOR[act];
    }

    /**
     * The player who may wound it with this damage, or null: a godblade
     * wielder, or a player in creative or at Creativity or above.
     */
    static Player woundingAttacker(DamageSource source) {
        Player blade = godbladeAttacker(source);
        if (blade != null) return blade;
        if (!(source.getEntity() instanceof Player player) || player.isSpectator()) return null;
        if (!player.isCreative() && !AscensionState.getStage(player).isAtLeast(AscensionStage.CREATIVITY)) return null;
        return player;
    }

    /** A direct blow from a player holding the Astral Godblade, or null. */
    static Player godbladeAttacker(DamageSource source) {
        if (!(source.getEntity() instanceof Player player) || player.isSpectator()) return null;
        // Only a blow the player delivers directly counts. A projectile or other entity in between
        // disqualifies the hit.
        if (source.getDirectEntity() != null && source.getDirectEntity() != player) return null;
        boolean swing = source.is(DamageTypes.PLAYER_ATTACK) || source.is(ModDamageTypes.DIVINE_SWEEP);
        return swing && player.getMainHandItem().is(ModItems.ASTRAL_GODBLADE.get()) ? player : null;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || dying || isRemoved()) return false;

        // /kill ends it at once.
        if (source.is(DamageTypes.GENERIC_KILL)) {
            if (level() instanceof ServerLevel level) {
                essence = 0;
                syncEssence();
                beginDeath(level, source);
            }
            return true;
        }
        Player player = woundingAttacker(source);
        int pose = pose();

        // Striking it while it sleeps wakes it, but does no harm.
        if (pose == 0 && source.getEntity() instanceof ServerPlayer door
                && (canFight(door) || spared(door)) && level() instanceof ServerLevel level && inZone(door)) {
            long now = level.getGameTime();
            awaken(level, now);
            if (spared(door)) engaged.put(door.getUUID(), now);
            immuneFeedback(source);
            return false;
        }

        // A true deity striking it from the zone keeps the fight awake.
        if (source.getEntity() instanceof ServerPlayer entered) {
            if (spared(entered) && inZone(entered)) engaged.put(entered.getUUID(), level().getGameTime());
        }

        // Poses 2 to 5 accept hits, but full damage needs FLAG_VULNERABLE, which is set only at
        // the low point. In pose 2 a godblade hit still lands at CLOSED_FACTOR.
        boolean open = pose == 2 || pose == 3 || pose == 4 || pose == 5;

        if (player != null && open && !guarded()) {
            // One accepted hit per player every HIT_THROTTLE ticks.
            long now = level().getGameTime();
            Long last = lastHit.get(player.getUUID());
            // A hit inside the throttle window is rejected without immune feedback. With
            // HIT_THROTTLE 3, after a hit at tick 10, hits at ticks 11 and 12 are dropped and tick
            // 13 is accepted.
            if (last != null && now - last < HIT_THROTTLE) return false;
            lastHit.put(player.getUUID(), now);
            // Vanilla invulnerability frames would swallow hits from a second player. The
            // per-player throttle replaces them.
            invulnerableTime = 0;
            return super.hurt(source, amount);
        }

        immuneFeedback(source);
        return false;
    }

    /** A glitch and a sound when a player's hit does nothing, at most every five ticks. */
    private void immuneFeedback(DamageSource source) {
        if (!(source.getEntity() instanceof Player)) return;
        long now = level().getGameTime();
        if (now - lastImmuneFeedback < 5) return;
        lastImmuneFeedback = now;
        level().broadcastEntityEvent(this, EVENT_IMMUNE);
        Vec3 c = core();
        playThrone(ModSoundsThrone.GLITCH, c.x, c.y, c.z, 1.2F, 0.8F + random.nextFloat() * 0.4F);
    }

    @Override
    protected void actuallyHurt(DamageSource source, float amount) {
        if (!(level() instanceof ServerLevel level) || dying) return;
        boolean open = vulnerable();
        // Capped per hit, and only a fraction lands while the eye is closed.
        double take = Math.max(0, Math.min(amount, CAP_PER_HIT)) * (open ? 1 : CLOSED_FACTOR);
        if (take <= 0) return;
        essence -= take;

        Vec3 c = core();
        if (open) {
            level.broadcastEntityEvent(this, EVENT_WOUND);
            playThrone(ModSoundsThrone.WOUND, c.x, c.y, c.z, 1.6F, 0.85F + random.nextFloat() * 0.3F);
        } else {
            level.broadcastEntityEvent(this, EVENT_SCRATCH);
            playThrone(ModSoundsThrone.GLITCH, c.x, c.y, c.z, 0.9F, 1.4F + random.nextFloat() * 0.3F);
        }

        int act = act();
        double floor = actFloor(act);
        // In the final stand there is no floor left; it dies when essence reaches zero.
        if (finalStand) {
            if (essence <= 0) {
                essence = 0;
                syncEssence();
                beginDeath(level, source);
                return;
            }
            syncEssence();
            return;
        }
        // Damage past the floor is lost. For example, in act 0 with 751,000,000 left, a 1,500,000
        // hit stops at 750,000,000 and starts act 1. Pose 6 and pose 7 are outside the open poses,
        // so no second transition can start meanwhile.
        if (essence <= floor) {
            essence = floor;
            syncEssence();
            if (act < 3) startTransition(level, act + 1);
            else startName(level);
            return;
        }
        syncEssence();
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return dying || super.isInvulnerableTo(source);
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean shouldDespawnInPeaceful() {
        return false;
    }

    @Override
    public boolean shouldShowName() {
        return false;
    }

    /** Its reward is dropped by victory, not by vanilla loot. */
    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    @Override
    public boolean shouldDropExperience() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return !dying;
    }

    // --- Poses ---

    private void tickDormant(ServerLevel level, long now) {
        goal = home().add(0, Math.sin(now * 0.03) * 0.3, 0);
        setFlag(FLAG_VULNERABLE, false);
        setFlag(FLAG_EYE_CLOSED, true);
        if (form() != 0) setForm(0, 40);
        Vec3 c = core();
        for (ServerPlayer player : fighters) {
            // The same 26 blocks as AWAKEN_RADIUS, measured from a fighter's centre to the core.
            if (player.getBoundingBox().getCenter().distanceToSqr(c) <= 26 * 26) {
                awaken(level, now);
                return;
            }
        }
    }

    private void awaken(ServerLevel level, long now) {
        lastHit.clear();
        engaged.clear();
        triedThisAct.clear();
        guardsCalled = false;
        openWhenFree = false;
        essenceMax = essence = ESSENCE;
        syncEssence();
        locks.clear(level, false);
        // No locks until the rise has finished and some time has passed.
        locks.arm(now + 160 + 140);
        nameSpoken = false;
        finalStand = false;
        emptyTicks = 0;
        previousAction = 0;
        entityData.set(DATA_ACT, (byte) 0);
        setFlag(FLAG_FINAL, false);
        setPose(1);
        setForm(1, 160);
        Vec3 c = core();
        playThrone(ModSoundsThrone.AWAKEN, c.x, c.y, c.z, 10.0F, 1.0F);
        everyoneInside(level, PanoptesScreen.FIGHT, 1, 0);
        voice(level, 1);
        imposeNight(level);
    }

    /** Turns the overworld to midnight unless it is already night. */
    private static void imposeNight(ServerLevel level) {
        ServerLevel over = level.getServer().overworld();
        long t = over.getDayTime();
        long tod = Math.floorMod(t, 24000);
        // Times of day from 13000 to 23000 count as night. Otherwise the clock jumps to 18000 of
        // the current day. For example, a day time of 30000 becomes 42000, and one of 47500 also
        // becomes 42000, moving backward.
        if (tod >= 13000 && tod <= 23000) return;
        over.setDayTime(t - tod + 18000);
    }

    /** Skips the overworld to the next morning. */
    private static void giveBackTheDay(ServerLevel level) {
        ServerLevel over = level.getServer().overworld();
        long t = over.getDayTime();
        long tod = Math.floorMod(t, 24000);
        // Jumps to the start of the next day. For example, 42000 becomes 48000.
        over.setDayTime(t - tod + 24000);
    }

    private void tickAwaken(ServerLevel level, long now) {
        int age = (int) poseAge(0);
        goal = home().lerp(hover(now), Mth.clamp(age / 160.0F, 0, 1));
        // The eye opens at tick 115 of the 160-tick rise.
        if (age == 115) setFlag(FLAG_EYE_CLOSED, false);
        if (age >= 160) {
            setPose(2);
            nextActionAt = now + 30;
        }
    }

    private void tickHigh(ServerLevel level, long now) {
        goal = hover(now);
        int action = action();

        // Switch to the chained attack once its time has come.
        if (action != 0 && chainAction != 0 && now >= chainAt) {
            setAction(chainAction, chainParam);
            chainAction = 0;
            action = action();
        }

        if (action != 0) {
            PanoptesAttacks.tick(this, level, action, (int) actionAge(0), fighters, now);
            if (now >= actionEnds) {
                previousAction = action;
                setAction(0, 0);
                // In act 0 the pause is 30 to 39 ticks. While locks are active or it is guarded it
                // becomes half again plus 10, so 55 to 68.
                int gap = GAP[act()] + random.nextInt(10);
                // Slower while locks are active or it is guarded.
                nextActionAt = now + (!locks.active() && !guarded() ? gap : gap * 3 / 2 + 10);
            }
            return;
        }
        // No attack is chosen while the zone holds no fighter.
        if (now >= nextActionAt && !fighters.isEmpty()) {
            begin(level, choose(level, act()), now);
        }
    }

    /**
     * Break off the current attack and descend to open the eye. While guarded
     * the request is kept and carried out once the guards are gone.
     */
    void requestOpening(ServerLevel level, long now) {
        // Only an airborne, idle-or-attacking god in pose 2 can be opened. The final stand and
        // death ignore requests.
        if (dying || finalStand || pose() != 2) return;
        if (VoidGuardianEntity.guarding(level, this) > 0) {
            // A held request is announced once; repeats while it is pending are silent.
            if (openWhenFree) return;
            // Announce the held opening once.
            openWhenFree = true;
            Vec3 announce = core();
            playThrone(ModSoundsThrone.LOCK_BREAK, announce.x, announce.y, announce.z, 10.0F, 0.6F);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, announce.x, announce.y, announce.z, 120, 2.5, 2.5, 2.5, 0.3);
            level.broadcastEntityEvent(this, PanoptesEntity.EVENT_IMMUNE);
            return;
        }
        openWhenFree = false;
        PanoptesAttacks.abort(this, level, action(), watchers(level));
        setAction(0, 0);

        // A queued chain is dropped, and does not count as tried if it never ran.
        if (chainAction != 0 && chainFirst) triedThisAct.remove(chainAction);
        chainAction = 0;
        hazards.clear(level);
        locks.clear(level, true);

        for (PanoptesStarEntity star : level.getEntitiesOfClass(PanoptesStarEntity.class, fightBox().inflate(16))) star.discard();
        Archetypes.discardAll(level, fightBox().inflate(16), getUUID());
        Vec3 c = core();
        playThrone(ModSoundsThrone.LOCK_BREAK, c.x, c.y, c.z, 10.0F, 1.0F);
        level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 2, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 160, 2.5, 2.5, 2.5, 0.5);
        level.broadcastEntityEvent(this, EVENT_WOUND);
        startDescend(level, now);
    }

    /** A star struck it; while locks are active this asks for an opening. */
    void starStruck(PanoptesStarEntity star, ServerPlayer by) {
        if (!(level() instanceof ServerLevel level)) return;
        Vec3 c = core();
        playThrone(ModSoundsThrone.SUN_BURN, c.x, c.y, c.z, 6.0F, 0.6F);
        level.sendParticles(ParticleTypes.FLAME, star.getX(), star.getY(), star.getZ(), 60, 1, 1, 1, 0.2);
        if (locks.active()) requestOpening(level, level.getGameTime());
    }

    /**
     * While locks are active, an Archetype that is not self-propelled and is
     * thrown into the eye fast enough is destroyed and asks for an opening.
     */
    private void checkThrownMonsters(ServerLevel level, long now) {
        if (!locks.active()) return;
        AABB box = getBoundingBox().inflate(1.25);
        for (Entity entity : level.getEntities(this, box.inflate(14),
                candidate -> Archetypes.isArchetype(candidate) && !Archetypes.selfPropelled(candidate))) {
            Vec3 a = new Vec3(entity.xo, entity.yo, entity.zo);
            Vec3 b = entity.position();
            // The larger of its velocity and its displacement since last tick, so an entity moved
            // by setting its position still counts. It must exceed 0.45 blocks a tick.
            double speed = Math.max(entity.getDeltaMovement().length(), b.distanceTo(a));
            // Test the path of the body's centre as well as where it ended up.
            Vec3 center = new Vec3(0, entity.getBbHeight() * 0.5, 0);
            // The swept path catches a fast body that passed through the eye between two ticks.
            boolean into = box.intersects(entity.getBoundingBox()) || box.clip(a.add(center), b.add(center)).isPresent();
            if (!into || speed <= 0.45) continue;

            level.sendParticles(ParticleTypes.END_ROD, entity.getX(), entity.getY() + 1, entity.getZ(), 40, 0.5, 0.8, 0.5, 0.2);
            level.sendParticles(ParticleTypes.EXPLOSION, entity.getX(), entity.getY() + 1, entity.getZ(), 2, 0.3, 0.3, 0.3, 0);
            entity.discard();
            requestOpening(level, now);
            return;
        }
    }

    /** Weighted pick from the act's pool. */
    private int choose(ServerLevel level, int act) {
        int[] pool = PanoptesAttacks.pool(act);
        int total = 0;
        int[] w = new int[pool.length];
        for (int i = 0; i < pool.length; i++) {
            w[i] = PanoptesAttacks.weight(this, level, pool[i], act, previousAction, fighters);
            total += w[i];
        }
        // If every weight is zero the pick is uniform over the pool.
        if (total <= 0) return pool[random.nextInt(pool.length)];
        int roll = random.nextInt(total);
        for (int i = 0; i < pool.length; i++) {
            roll -= w[i];
            if (roll < 0) return pool[i];
        }
        return pool[0];
    }

    private void begin(ServerLevel level, int action, long now) {
        int param = random.nextInt(1024);
        int act = act();
        // The param takes 10 bits; the first-use flag rides above them.
        boolean first = action != 17 && triedThisAct.add(action);
        setAction(action, param | (first ? 1024 : 0));
        int lasts = PanoptesAttacks.duration(action, act, first, false, fighters.size());
        PanoptesAttacks.start(this, level, action, param, fighters, now, first, false);

        chainAction = 0;
        // Chains start only in act three and later. The follow-up reuses the same param and is
        // started now but scheduled to begin at chainAt.
        var next = act >= 3 ? PanoptesAttacks.chainAfter(action) : 0;
        // 35%, rising with each fighter past one, up to 70%.
        double chance = Math.min(0.7, 0.35 + 0.1 * (fighters.size() - 1));
        if (next != 0 && random.nextDouble() < chance) {
            int delay = Math.max(0, PanoptesAttacks.chainDelay(action, first, fighters.size()));
            // The follow-up is marked as tried now, even though it runs later. chainFirst
            // remembers whether this call was the one that marked it, so requestOpening can undo
            // it.
            boolean nextFirst = triedThisAct.add(next);
            PanoptesAttacks.start(this, level, next, param, fighters, now + delay, nextFirst, true);
            // actionEnds must cover the chained attack too. For example, with a delay of 20 and a
            // follow-up of 60, the action lasts at least 80 ticks.
            lasts = Math.max(lasts, delay + PanoptesAttacks.duration(next, act, nextFirst, true, fighters.size()));
            chainAction = next;
            chainParam = param | (nextFirst ? 1024 : 0);
            chainAt = now + delay;
            chainFirst = nextFirst;
        }
        actionEnds = now + lasts;
        // The next attack must capture its own pin start, not reuse the previous one.
        pinFrom = null;
        pinId = -1;
    }

    private void startDescend(ServerLevel level, long now) {
        setPose(3);
        setAction(0, 0);
    }

    private Vec3 lowPoint() {
        Vec3 h = home();
        return new Vec3(h.x, lowY(), h.z);
    }

    private void tickDescend(ServerLevel level, long now) {
        goal = lowPoint();
        // 30 ticks matches the fall span in pinned. Placing the core at the low point removes any
        // remaining gap before the eye opens.
        if (poseAge(0) >= 30) {
            placeCore(lowPoint());
            setPose(4);
            setFlag(FLAG_VULNERABLE, true);
            setFlag(FLAG_EYE_CLOSED, false);
            // The eye stays open for OPENING_TICKS of the current act, from 220 ticks in act 0
            // down to 180 in act three.
            lowEnds = now + OPENING_TICKS[act()];
            Vec3 c = core();
            playThrone(ModSoundsThrone.OPEN, c.x, c.y, c.z, 8.0F, 1.0F);
        }
    }

    private void tickLow(ServerLevel level, long now) {
        goal = lowPoint().add(0, Math.sin(now * 0.08) * 0.2, 0);
        if (finalStand) return;
        if (now >= lowEnds) {
            setFlag(FLAG_VULNERABLE, false);
            setPose(5);
            // The rise is started as action 17, so its attack logic runs while it climbs.
            begin(level, 17, now);
        }
    }

    private void tickRise(ServerLevel level, long now) {
        goal = hover(now);
        if (poseAge(0) >= 30) {
            setPose(2);
            setAction(0, 0);
            guardsCalled = false;
            // Locks may form again 120 ticks after the rise ends.
            nextActionAt = now + GAP[act()];
            locks.arm(now + 120);
        }
    }

    /**
     * Ends every running attack, hazard and summoned entity inside the zone.
     * Archetypes are only cleared when everything goes.
     */
    private void clearTheField(ServerLevel level, boolean fullRebuild) {
        PanoptesAttacks.abort(this, level, action(), watchers(level));
        setAction(0, 0);
        hazards.clear(level);
        AABB box = fightBox();
        for (PanoptesFragmentEntity fragment : level.getEntitiesOfClass(PanoptesFragmentEntity.class, box)) fragment.discard();
        for (PanoptesEchoEntity echo : level.getEntitiesOfClass(PanoptesEchoEntity.class, box)) echo.discard();
        locks.clear(level, false);

        // Oculi and stars are searched 16 blocks beyond the zone; fragments and echoes only inside
        // it.
        for (PanoptesOculusEntity eye : level.getEntitiesOfClass(PanoptesOculusEntity.class, box.inflate(16))) eye.discard();
        for (PanoptesStarEntity star : level.getEntitiesOfClass(PanoptesStarEntity.class, box.inflate(16))) star.discard();

        if (fullRebuild) {
            Archetypes.discardAll(level, box.inflate(16), getUUID());
        }
        VoidGuardianEntity.dismiss(level, this);
        openWhenFree = false;
        setFlag(FLAG_GUARDED, false);
    }

    /** Guards may be called once per act, from act three on, while none are guarding. */
    boolean mayCallGuards(ServerLevel level) {
        return !guardsCalled && act() >= 3
                && VoidGuardianEntity.guarding(level, this) == 0;
    }

    void guardsCalled() {
        guardsCalled = true;
        setFlag(FLAG_GUARDED, true);
    }

    /** Whether this attack has already been used this act. */
    boolean tried(int action) {
        return triedThisAct.contains(action);
    }

    private void startTransition(ServerLevel level, int next) {
        setFlag(FLAG_VULNERABLE, false);

        // Archetypes are only cleared on the way into the last act.
        clearTheField(level, next == 3);

        nextAct = next;
        setPose(6);
        // Acts 1, 2 and 3 take forms 2, 3 and 4.
        int form = switch (next) {
            case 1 -> 2;
            case 2 -> 3;
            default -> 4;
        };
        setForm(form, 200);
        Vec3 c = core();
        // The pitch rises 0.08 with each act.
        playThrone(ModSoundsThrone.AWAKEN, c.x, c.y, c.z, 10.0F, 0.8F + next * 0.08F);
        voice(level, next + 1);
        level.broadcastEntityEvent(this, EVENT_WOUND);
    }

    private void tickTransition(ServerLevel level, long now) {
        int age = (int) poseAge(0);
        goal = new Vec3(home().x, highY(), home().z);
        // The slam happens only on the way into act three, 84 ticks in.
        if (nextAct == 3 && age == 84) {
            everyoneInside(level, PanoptesScreen.FLASH, 0, 1);
            shake(home().x, home().z, 120, 1);
            playThrone(ModSoundsThrone.FACE_SLAM, home().x, floorY(), home().z, 10.0F, 0.5F);
        }
        if (age >= 200) {
            // The act changes only when the 200-tick morph ends. Until then act() still reports
            // the old act.
            entityData.set(DATA_ACT, (byte) nextAct);
            triedThisAct.clear();
            guardsCalled = false;
            setPose(2);
            previousAction = 0;
            nextActionAt = now + 40;
            locks.arm(now + 100);
        }
    }

    private void startName(ServerLevel level) {
        setFlag(FLAG_VULNERABLE, false);
        clearTheField(level, true);
        // Set before any more damage can land, so actFloor already returns zero for the rest of
        // the fight.
        nameSpoken = true;
        setPose(7);
        Vec3 c = core();
        playThrone(ModSoundsThrone.NAME, c.x, c.y, c.z, 16.0F, 1.0F);
        voice(level, 5);
    }

    private void tickName(ServerLevel level, long now) {
        int age = (int) poseAge(0);
        // Rises above its usual hover while it speaks.
        goal = new Vec3(home().x, highY() + 6, home().z);
        Vec3 c = core();
        double floor = floorY();

        if (age == NAME_SYLLABLES[0]) {
            playThrone(ModSoundsThrone.NAME, c.x, c.y, c.z, 12.0F, 0.8F);
            PanoptesHazard field = hazards.add(4, now + 12, 112);
            field.at(home().x, floor, home().z)
                .param(0, 0.8).param(1, 0.9).param(2, 1.0).param(3, 80).param(4, 3).param(5, 0.0).param(7, NAME_DAMAGE);
            hazards.markDirty();
        }
        if (age == NAME_SYLLABLES[1]) {
            playThrone(ModSoundsThrone.NAME, c.x, c.y, c.z, 12.0F, 1.0F);
            PanoptesHazard wave = hazards.add(15, now, 88);
            wave.at(c.x, c.y, c.z)
                .param(0, 1.2).param(1, 1.2).param(2, 72).param(3, 24).param(4, 0.38)
                .param(5, random.nextDouble() * Math.PI * 0.5).param(7, NAME_DAMAGE);
            hazards.markDirty();
        }
        if (age == NAME_SYLLABLES[2]) {
            playThrone(ModSoundsThrone.NAME, c.x, c.y, c.z, 12.0F, 1.2F);
            // The wall's gap sits near the height of a random fighter.
            double gap = floor + 2;
            if (!fighters.isEmpty()) {
                gap = fighters.get(random.nextInt(fighters.size())).getY() - 1 - random.nextInt(3);
            }
            PanoptesHazard wall = hazards.add(10, now, 60);
            wall.at(home().x, floor, home().z)
                .param(0, random.nextDouble() * Math.PI * 2).param(1, 30).param(2, 28).param(3, 2)
                .param(4, 80).param(5, gap).param(6, gap + 7).param(7, NAME_DAMAGE);
            hazards.markDirty();
        }
        // After 240 ticks it drops into the final stand. lowEnds is Long.MAX_VALUE and tickLow
        // returns early, so it never rises again. The first LAST_FALL_TICKS of this pose are the
        // fall handled by pinned.
        if (age >= 240) {
            finalStand = true;
            setFlag(FLAG_FINAL, true);
            setPose(4);
            setFlag(FLAG_VULNERABLE, true);
            setFlag(FLAG_EYE_CLOSED, false);
            lowEnds = Long.MAX_VALUE;
            voice(level, 6);
            playThrone(ModSoundsThrone.OPEN, c.x, c.y, c.z, 10.0F, 0.7F);
        }
    }

    private void startRewind(ServerLevel level) {
        emptyTicks = 0;
        setFlag(FLAG_VULNERABLE, false);
        setFlag(FLAG_FINAL, false);
        finalStand = false;
        clearTheField(level, true);
        setPose(9);
        setForm(0, 60);
        everyoneInside(level, PanoptesScreen.FIGHT, 0, getId());
        Vec3 c = core();
        playThrone(ModSoundsThrone.GLITCH, c.x, c.y, c.z, 8.0F, 0.5F);
        PanoptesBar.hide(this);
    }

    private void tickRewind(ServerLevel level, long now) {
        goal = home();
        // After 60 ticks it is asleep with full essence. The name, final stand and guard flags are
        // reset by awaken when the fight starts again.
        if (poseAge(0) >= 60) {
            essenceMax = essence = ESSENCE;
            syncEssence();
            triedThisAct.clear();
            lastHit.clear();
            engaged.clear();
            entityData.set(DATA_ACT, (byte) 0);
            setFlag(FLAG_EYE_CLOSED, true);
            setPose(0);
            PanoptesEchoEntity.forgetAll();
        }
    }

    // --- Death ---

    private void beginDeath(ServerLevel level, DamageSource source) {
        // Reentrancy guard. This method ends by calling die(), and die() sends a not-yet-dying god
        // back here. Setting dying before that call makes the second pass fall through to
        // vanilla's death instead of looping.
        if (dying) return;
        dying = true;
        clearTheField(level, true);
        setFlag(FLAG_VULNERABLE, false);
        setPose(8);
        setForm(5, 400);
        Vec3 c = core();
        playThrone(ModSoundsThrone.DEATH, c.x, c.y, c.z, 16.0F, 1.0F);
        voice(level, 7);

        // Credit the fighters in the zone, everyone who landed a hit, and
        // fighters watching from within 96 blocks.
        rewarded.clear();
        for (ServerPlayer player : findFighters(level)) rewarded.add(player.getUUID());
        rewarded.addAll(lastHit.keySet());
        for (ServerPlayer player : watchers(level)) {
            if (canFight(player) && player.distanceToSqr(core()) <= 96 * 96) rewarded.add(player.getUUID());
        }

        // A home within 4 blocks of the throne (16 is 4 squared) counts.
        if (ofTheThrone(level)) {
            HypercubeState.get(level).markDefeated(level.getGameTime());
        }

        // Health goes to zero before die() so vanilla's death handling sees a dead entity. This
        // also writes essence through setHealth.
        setHealth(0);
        die(source);
    }

    @Override
    public void die(DamageSource source) {
        // Once dying is set, or on the client, vanilla's death runs unchanged. Any other death,
        // from a source other than actuallyHurt, is routed into the god's own death sequence.
        if (dying || !(level() instanceof ServerLevel level)) {
            super.die(source);
            return;
        }
        beginDeath(level, source);
    }

    @Override
    protected void tickDeath() {
        deathTime++;
        if (level().isClientSide) {
            if (deathTime % 3 == 0) {
                Vec3 c = core();
                level().addParticle(ParticleTypes.END_ROD, c.x, c.y, c.z,
                        (random.nextDouble() - 0.5) * 0.8, (random.nextDouble() - 0.5) * 0.8, (random.nextDouble() - 0.5) * 0.8);
            }
            return;
        }
        if (!(level() instanceof ServerLevel level)) return;

        if (deathTime % 10 == 0) PanoptesBar.update(this, level, true);
        // 400 ticks matches the morph into form 5. The removal check keeps victory from running
        // twice.
        if (deathTime >= 400 && !isRemoved()) {
            victory(level);
            remove(Entity.RemovalReason.KILLED);
        }
    }

    private boolean ofTheThrone(ServerLevel level) {
        Vec3 throne = HypercubeBeacon.throne(level);
        // Squared distance, so 16 means within 4 blocks.
        return throne != null && home().distanceToSqr(throne) < 16;
    }

    private void victory(ServerLevel level) {
        PanoptesBar.hide(this);
        giveBackTheDay(level);
        Vec3 c = lowPoint();

        level.sendParticles(ParticleTypes.FLASH, c.x, c.y + 4, c.z, 3, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.END_ROD, c.x, c.y + 4, c.z, 400, 4, 4, 4, 0.4);

        ItemEntity gem = new ItemEntity(level, c.x, c.y, c.z, new ItemStack(ModItems.LIGHT_GEM.get()));
        // The gem never despawns and does not scatter.
        gem.setUnlimitedLifetime();
        gem.setDeltaMovement(Vec3.ZERO);
        level.addFreshEntity(gem);
        ExperienceOrb.award(level, c, 50000);

        for (ServerPlayer player : watchers(level)) {
            if (!player.isSpectator()) DivinityAdvancements.award(player, "panoptes");
            PanoptesScreen.send(player, PanoptesScreen.DAWN, 160);
            PanoptesScreen.send(player, PanoptesScreen.FIGHT, 0, getId());
        }
        for (UUID id : rewarded) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            if (player != null && !player.isSpectator()) DivinityAdvancements.award(player, "panoptes");
        }
        rewarded.clear();
    }

    /** Brings a joining player up to date with a running fight. */
    void welcome(ServerPlayer player) {
        if (!(level() instanceof ServerLevel)) return;
        if (!fightActive()) return;
        PanoptesScreen.send(player, PanoptesScreen.FIGHT, 1, getId());
        hazards.resend(player);
    }

    // --- NBT ---

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Without a saved home, the god anchors again at its loaded position on the first tick.
        if (anchored) {
            Vec3 h = home();
            tag.putDouble("HomeX", h.x);
            tag.putDouble("HomeY", h.y);
            tag.putDouble("HomeZ", h.z);
            tag.putDouble("Floor", floorY());
        }

        // Saved while dying: the death and its credits are finished after loading.
        if (dying) {
            tag.putBoolean("Unmade", true);
            ListTag who = new ListTag();
            for (UUID id : rewarded) who.add(NbtUtils.createUUID(id));
            tag.put("Rewarded", who);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("HomeX")) {
            anchor(new Vec3(tag.getDouble("HomeX"), tag.getDouble("HomeY"), tag.getDouble("HomeZ")), tag.getDouble("Floor"));
        }
        unmade = tag.getBoolean("Unmade");
        rewarded.clear();
        if (unmade) {
            // UUIDs are stored as int arrays by NbtUtils.createUUID, so that is the list type read
            // back.
            for (Tag t : tag.getList("Rewarded", Tag.TAG_INT_ARRAY)) rewarded.add(NbtUtils.loadUUID(t));
        }
        // Essence always starts full after loading.
        essenceMax = essence = ESSENCE;
        syncEssence();
    }
}
