/*
 * Runs a flying boss's server AI and supplies its client pose, on top of the ColossusEntity base
 * class whose hooks it overrides (cool, brain, act, idle, end, pose and others). Players become
 * valid targets only once they are threats, either by dealing enough damage within a window or by
 * hurting him while a fight is already on. While any threat exists, his phase rises as health
 * falls and gates which moves brain() may start. Each move is an action number with an age: act()
 * sends it to a per-move method that fires effects at fixed ages, and delayed effects (rifts,
 * stars, thrown clods) wait in lists until bursts() resolves them by game time. fly() runs after
 * the base step and steers velocity whenever he is airborne in a fight, over water or over void. A
 * static SPARED map, shared by every instance, records sky-grasp victims and who claims them;
 * end() undoes each move's leftover state.
 */
package com.welnorex.divinity.entity;

import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.entity.colossus.ColossusRig;
import com.welnorex.divinity.entity.colossus.EnderColossusMoves;
import com.welnorex.divinity.entity.colossus.EnderColossusPose;
import com.welnorex.divinity.entity.colossus.EnderColossusShape;
import com.welnorex.divinity.entity.colossus.EnderSkyPlan;
import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.registry.ModSounds;
import com.welnorex.divinity.worldgen.AbyssDimensions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** The Ender Colossus: a flying End giant with three phases of moves, built on the shared Colossus backbone. */
public class EnderColossusEntity extends ColossusEntity {

    /**
     * Passed as the max health in createAttributes. Phase thresholds compare current health to max
     * health as a ratio, so at this value phase three begins at 1000000 times PHASE_3 health.
     */
    public static final double HEALTH = 1000000.0D;

    /** Damage dealt inside the black hole's core. */
    public static final float CORE_DAMAGE = 2500.0F;
    /** The core bites every this many ticks. */
    public static final int CORE_EVERY = 10;

    // IMPLOSION_* feed the great black hole's final detonation.
    public static final float IMPLOSION_DAMAGE = 18000.0F;
    /**
     * Used as the spread speed of both cataclysms started by implode(), the blast at the hole and
     * the crater below it.
     */
    public static final double IMPLOSION_SPEED = 5.0D;
    /**
     * Crater radius, depth and dome height are used only by the second, ground-level cataclysm in
     * implode(), which passes zero damage.
     */
    public static final double IMPLOSION_CRATER = 40.0D;
    public static final double IMPLOSION_DEPTH = 18.0D;
    public static final double IMPLOSION_DOME = 30.0D;
    /**
     * Cause key handed to ColossusSpecialDamage both for the core's periodic bites in pull() and
     * for the implosion blast.
     */
    public static final String BLACK_HOLE_CAUSE = "trou_noir";

    /** Base cooldown of the black hole. */
    public static final int BLACK_HOLE_EVERY = 2400;

    /**
     * Horizontal distance in blocks beyond which cruises() is true from phase two, which makes
     * fly() take over movement. For example, a foe 80 blocks away on the flat in phase two makes
     * him fly instead of walk.
     */
    private static final double CRUISE = 70.0D;

    /** Minecraft's per-tick horizontal drag mid-air, undone each tick so the glide eases steadily. */
    private static final double AIR_DRAG = 0.91D;

    /** The matching vertical drag mid-air. */
    private static final double AIR_DRAG_Y = 0.98D;

    /** Damage of the hurl down from the sky grasp. */
    public static final float THROWN_DOWN = 800.0F;

    /** A slow bleed (fraction of max HP a second) in water, rain or bubbles. */
    public static final float WET_HURT = 0.002F;

    /** The bleed never takes him below this fraction of his health. */
    public static final float WET_FLOOR = 0.25F;

    /** Who has been released (or claimed) by a sky grasp, until when, and by whom. Shared across instances. */
    private record Spared(long until, @Nullable UUID by) {}
    /**
     * Static, so a claim made by one colossus is seen by every other in the same process. Entries
     * hold a game-time deadline and are dropped lazily by sparedNow, by spare's sweep, by unclaim
     * and by end().
     */
    private static final Map<UUID, Spared> SPARED = new HashMap<>();
    /**
     * True while the running GRASP was started by skyChase. It makes grasp() follow skyVictim by
     * UUID, makes fly() hold him in place, and turns the hurl into throwDown(). Cleared in end().
     */
    private boolean skyGrasp;
    /**
     * UUID of the sky-grasp victim, looked up again each tick in grasp() so the brain's current
     * target cannot change who is held.
     */
    @Nullable private UUID skyVictim;
    /** Last re-plan's verdict: whether the straight flight to the sky spot is blocked. */
    private boolean skyBlocked;
    /** A spot where the chase stalled, avoided by the next plans. */
    @Nullable private Vec3 skyAvoid;
    /** Ticks spent near the sky spot without reaching the foe. */
    private int skyStall;
    /**
     * Tick of the last sky re-plan. The far-past start and the reset to -1000 after a stall both
     * force skyChase to plan again on its next call.
     */
    private int skySpotAt = -1000;
    /** Rest between sky grasps. */
    private int skyCd;
    /**
     * Chosen hover point for the sky chase, or null when none fits. While it is set during a
     * fight, fly() steers to it instead of to the stand-off point.
     */
    @Nullable
    private Vec3 skySpot;

    /**
     * Per-move cooldowns in ticks, counted down by cool(). A move is ready once its value is at or
     * below zero. The starting values delay each move after spawn; holeCd starts at zero, so the
     * black hole is ready as soon as phase three is reached.
     */
    private float blinkCd = 40.0F, clawCd = 30.0F, graspCd = 160.0F, riftCd = 120.0F, gazeCd = 160.0F, ripCd = 200.0F, starCd = 300.0F,
        gravityCd = 360.0F, stasisCd = 400.0F, diveCd = 200.0F, holeCd = 0.0F;
    private float summonCd = 200.0F;
    private float roarCd = 300.0F;
    /** Beat after any move before the next is chosen. */
    private float rest = 20.0F;
    /**
     * Zero at peace and 1 to 3 during a fight. It is changed only through setPhase so the synced
     * byte always matches.
     */
    private int phase;
    /** Recent blows per player, before they count as a threat. */
    private final Map<UUID, List<float[]>> threat = new HashMap<>();
    /**
     * Player UUIDs that count as threats. A non-empty set is what fighting() means.
     */
    private final Set<UUID> threats = new HashSet<>();
    /**
     * Tick of the last provocation. forgetThreats reads it only while threats is non-empty, and
     * becomeThreat sets it whenever a threat is added, so this starting value is never compared.
     */
    private int lastThreatTick = -100000;

    /**
     * Destination of the current or next blink, read by blink(). A null value makes blink() end
     * the move at once.
     */
    @Nullable private Vec3 blinkTo;
    /**
     * Whether the blink may chain into a claw attack on arrival. It is set only by the brain's
     * pursuit blink and by answer().
     */
    private boolean blinkStrike;
    /**
     * Victim the grasp is drawing in and then crushing. It is tracked apart from the base class's
     * held(), which only becomes set once takeHold runs.
     */
    @Nullable private LivingEntity seized;
    /** The Gaze's beam: it sweeps from one point to the other. */
    private Vec3 beamFrom = Vec3.ZERO, beamTo = Vec3.ZERO;

    /** The Dive's landing spot. */
    private Vec3 marked = Vec3.ZERO;
    /**
     * Block state torn up at RIP_PLUNGE and thrown at RIP_THROW. It is null at all other times and
     * is also cleared by end().
     */
    @Nullable private BlockState clod;

    /**
     * Clods in flight. Each is tested every other tick in bursts() for passing hits and lands when
     * its tick count runs out.
     */
    private final List<Clod> clods = new ArrayList<>();
    /**
     * Stars waiting to land. Each is added by starfall() and resolved by bursts() at its game
     * time.
     */
    private final List<Star> stars = new ArrayList<>();

    /**
     * Rifts waiting to erupt. Each is added by rift() 22 ticks ahead and resolved by bursts().
     */
    private final List<Rift> rifts = new ArrayList<>();

    /** Gravity's lifted foes, Stasis's frozen foes, and where each frozen foe must stay. */
    private final List<LivingEntity> lifted = new ArrayList<>();
    /**
     * frozenFoes and frozenAt are parallel lists: frozenAt entry i is where frozenFoes entry i
     * stood at the clap. Both are filled together in stasis() and cleared together in thaw().
     */
    private final List<LivingEntity> frozenFoes = new ArrayList<>();
    /**
     * summonAt holds the spots picked at SUMMON_MARK and is used up at SUMMON_CALL; end() clears
     * it if the move stops between the two.
     */
    private final List<Vec3> frozenAt = new ArrayList<>(), summonAt = new ArrayList<>();

    /** Tag on every giant he summons. */
    public static final String SUMMONED_TAG = "divinity_ender_colossus_giant";

    /** Lifetime cap on summoned giants. */
    public static final int SUMMON_TOTAL = 9;

    /**
     * Lifetime count of summoned giants, saved and loaded under its own NBT key, so SUMMON_TOTAL
     * holds across reloads.
     */
    private int summoned;

    /**
     * Centre of the open black hole from BLACK_HOLE_SET until implode() or cancelHole() sets it
     * back to null.
     */
    @Nullable
    private Vec3 hole;

    /**
     * Set to 20 on every wet tick and counted down once dry, so wet() stays true for 20 ticks
     * after he leaves water or rain.
     */
    private int wetTicks;

    /**
     * Last position where he stood on ground outside water. It is the target for the below-world
     * rescue and for drifting home when he has no foe.
     */
    @Nullable
    private Vec3 dry;

    /**
     * Plain tick counters, each decremented once per server tick in customServerAiStep after the
     * base step.
     */
    private int evadeCd, answerCd;

    /** Per-instance tag, so one Colossus never rallies another's giants. */
    private String ownTag() {
        // Built from his UUID, so each colossus gets a distinct tag that giantsRoom and
        // rallyGiants filter on.
        return "divinity_ender_colossus_giant_" + getUUID();
    }

    /**
     * from and to are the straight path; start is the game time of the throw; ticks is the flight
     * time; hit collects UUIDs so each foe takes the passing damage at most once per clod.
     */
    private record Clod(Vec3 from, Vec3 to, long start, int ticks, BlockState state, Set<UUID> hit) {}

    /**
     * Landing point and the game time at which it lands.
     */
    private record Star(Vec3 at, long when) {}

    /**
     * The rift's line on the ground and the game time it erupts.
     */
    private record Rift(Vec3 from, Vec3 to, long when) {}

    /**
     * Phase as a synced byte, so clients can read it through clientPhase() for auraRadius().
     */
    private static final EntityDataAccessor<Byte> DATA_PHASE = SynchedEntityData.defineId(EnderColossusEntity.class,
        EntityDataSerializers.BYTE);

    /**
     * One pose object reused by every pose() call, which overwrites each field it uses before
     * applying it to the rig.
     */
    private final EnderColossusPose posed = new EnderColossusPose();
    /** Scratch points shared by every pose query. */
    private final float[] tmp = new float[3], tmp2 = new float[3];
    /**
     * Output buffer for ColossusRig.toWorld. toWorld copies it into a fresh Vec3 before returning.
     */
    private final double[] tmpWorld = new double[3];

    /**
     * Built once for the class and shared by every instance through the base constructor.
     */
    private static final HitBone[] HIT_BONES = hitBones();

    /**
     * Lists the head and body bones, then for each of the two sides an upper arm, forearm, thigh
     * and shin, giving ten hit bones in all.
     */
    private static HitBone[] hitBones() {
        List<HitBone> b = new ArrayList<>();
        b.add(new HitBone(EnderColossusShape.HEAD_PART, 0, -8, 0, 0, -4, 0, 8, 1));
        b.add(new HitBone(EnderColossusShape.BODY_PART, 0, -16, 0, 0, -2, 0, 10, 2));
        for (int i = 0; i < 2; i++) {
            b.add(new HitBone(EnderColossusShape.UPPER_ARMS[i], 0, 2, 0, 0, 24, 0, 4, 2));
            b.add(new HitBone(EnderColossusShape.FOREARMS[i], 0, 2, 0, 0, 26, 0, 4, 2));
            b.add(new HitBone(EnderColossusShape.THIGHS[i], 0, 2, 0, 0, 22, 0, 4, 2));
            b.add(new HitBone(EnderColossusShape.SHINS[i], 0, 2, 0, 0, 22, 0, 4, 2));
        }
        return b.toArray(new HitBone[0]);
    }

    /**
     * Hands the base class this creature's shape and hit bones. All other state starts from the
     * field initialisers.
     */
    public EnderColossusEntity(EntityType<? extends EnderColossusEntity> type, Level level) {
        super(type, level, EnderColossusShape.SHAPE, HIT_BONES);
    }

    /**
     * Base colossus attributes with HEALTH and the claw damage, plus full explosion knockback
     * resistance and a flying speed of 0.6.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return colossusAttributes(HEALTH, EnderColossusMoves.CLAW_DAMAGE)
            .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, 1.0D)
            .add(Attributes.FLYING_SPEED, 0.6D);
    }

    @Override
    public float modelScale() {
        // Also used by toWorld, so model-space points are scaled the same way the rig is drawn.
        return EnderColossusShape.SCALE;
    }

    /** Blocks per stride. */
    @Override
    protected float strideLength() {
        return EnderColossusPose.STRIDE_BLOCKS;
    }

    @Override
    protected int moveLength(int action) {
        // The base class asks this for each move's length; start() also uses it to set the rest
        // that follows.
        return EnderColossusMoves.length(action);
    }

    @Override
    protected void cool(float by) {
        // Every float cooldown, and rest, falls by the given amount and may go below zero;
        // readiness checks only test for zero or less.
        blinkCd -= by;
        clawCd -= by;
        graspCd -= by;
        riftCd -= by;
        gazeCd -= by;
        ripCd -= by;
        starCd -= by;
        gravityCd -= by;
        stasisCd -= by;
        diveCd -= by;
        holeCd -= by;
        summonCd -= by;
        roarCd -= by;
        rest -= by;
        // skyCd is an int that falls by exactly one per call, whatever amount is passed, and stops
        // at zero.
        if (skyCd > 0) skyCd--;
    }

    @Override
    public void pose(ColossusRig r, float partialTick) {
        // Fills the shared pose from client-interpolated values or from server state, then applies
        // it to the rig. maw, eyes, hand, between and sole each call this first, so the points
        // they read match this tick's pose.
        EnderColossusPose p = posed;
        boolean client = level().isClientSide;
        p.action = client ? clientAction() : action;
        // On the server the age is clamped at zero, so a negative age never reaches the pose.
        p.age = client ? clientAge(partialTick) : Math.max(0.0F, age());
        p.left = client ? clientLeft() : actionLeft;
        // Animation time in ticks; only the client adds the partial tick for smooth motion.
        p.time = tickCount + (client ? partialTick : 0.0F);
        p.grounded = onGround();
        // The server shows anger only while the phase is above zero. The client instead uses
        // enragedLook, built from the action, the target and enraged().
        p.angry = client ? enragedLook() : phase > 0;
        if (client) {
            p.walk = walkPhase(partialTick);
            p.stride = p.grounded ? stride(partialTick) : 0.0F;
            // His flight leans with how fast he covers ground.
            double dx = getX() - xo, dz = getZ() - zo;
            // Lean factor is the horizontal distance moved since the last tick divided by
            // FLY_SPEED, capped at 1. For example, a tick covering half of FLY_SPEED gives 0.5,
            // and zero when he is on the ground.
            p.flight = p.grounded ? 0.0F : (float) Math.min(1.0, Math.sqrt(dx * dx + dz * dz) / EnderColossusMoves.FLY_SPEED);
            float body = Mth.rotLerp(partialTick, yBodyRotO, yBodyRot);
            // Head yaw is stored relative to the interpolated body yaw and wrapped to the range
            // -180 to 180.
            p.headYaw = Mth.wrapDegrees(Mth.rotLerp(partialTick, yHeadRotO, yHeadRot) - body);
            p.headPitch = getViewXRot(partialTick);
            Vec3 aim = clientAim();
            // The client aims toward clientAim() with the interpolated body yaw, matching the head
            // values above.
            aimFrom(aim, body, p);
        } else {
            // The server zeroes walking, stride, lean and head angles, so server-side points such
            // as hand and eyes ignore them.
            p.walk = 0.0F;
            p.stride = 0.0F;
            p.flight = 0.0F;
            p.headYaw = 0.0F;
            p.headPitch = 0.0F;
            // The server aims toward the base class's aim() using the current body yaw.
            aimFrom(aim(), yBodyRot, p);
        }
        p.apply(r);
    }

    private boolean enragedLook() {
        return clientAction() != EnderColossusMoves.NONE || getTarget() != null || enraged();
    }

    /** Aim angles toward a world point; with no point he looks slightly down ahead. */
    private void aimFrom(@Nullable Vec3 aim, float bodyYaw, EnderColossusPose p) {
        // Vec3.ZERO is treated the same as null, so an aim that was never set gives the resting
        // look of yaw 0 and pitch 10.
        if (aim == null || aim.equals(Vec3.ZERO)) {
            p.aimYaw = 0;
            p.aimPitch = 10;
            return;
        }
        // Measured from the chest, 70% of his box height, the same height chest() uses.
        Vec3 chest = position().add(0, getBbHeight() * 0.7, 0);
        double dx = aim.x - chest.x, dz = aim.z - chest.z;
        double flat = Math.sqrt(dx * dx + dz * dz);
        // atan2 gives degrees from +X; subtracting 90 turns that into the game's yaw, where 0
        // faces +Z. For example, a point straight along +Z gives atan2(1, 0) = 90 and then yaw 0.
        float want = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
        p.aimYaw = Mth.wrapDegrees(want - bodyYaw);
        // Pitch is positive when the aim is below the chest. A point within one block horizontally
        // is treated as one block away, so a point 2 below and directly underneath gives about 63
        // degrees rather than 90.
        p.aimPitch = (float) (Mth.atan2(chest.y - aim.y, Math.max(1.0, flat)) * Mth.RAD_TO_DEG);
    }

    /** Model-space point to world, through the rig's transform. */
    private Vec3 toWorld(float[] model, float partialTick) {
        // The client uses the interpolated position and body yaw so points move smoothly between
        // ticks; the server uses the current values.
        boolean client = level().isClientSide;
        Vec3 at = client ? getPosition(partialTick) : position();
        float yaw = client ? Mth.rotLerp(partialTick, yBodyRotO, yBodyRot) : yBodyRot;
        ColossusRig.toWorld(model, at.x, at.y, at.z, yaw, modelScale(), tmpWorld);
        return new Vec3(tmpWorld[0], tmpWorld[1], tmpWorld[2]);
    }

    public Vec3 maw(float partialTick) {
        // Re-poses before reading, so each call reflects the given partial tick.
        pose(rig, partialTick);
        EnderColossusPose.maw(rig, tmp);
        return toWorld(tmp, partialTick);
    }

    /** Where his eyes are -- the gaze beams from here. */
    public Vec3 eyes(float partialTick) {
        pose(rig, partialTick);
        // Fixed point on the head bone, carried to world space through the current pose.
        rig.point(EnderColossusShape.HEAD_PART, 0, -7.5F, -6.2F, tmp);
        return toWorld(tmp, partialTick);
    }

    /** Where his hand is -- what the grasp closes with. */
    public Vec3 hand(int i, float partialTick) {
        pose(rig, partialTick);
        EnderColossusPose.hand(rig, i, tmp);
        return toWorld(tmp, partialTick);
    }

    /** The point between his hands -- where the ripped ground and the black hole are held. */
    public Vec3 between(float partialTick) {
        pose(rig, partialTick);
        EnderColossusPose.between(rig, tmp, tmp2);
        return toWorld(tmp, partialTick);
    }

    /**
     * Unposed shortcut at 70% of box height, used for distances and effect origins where the rig's
     * exact head or hand is not needed.
     */
    public Vec3 chest() {
        return position().add(0, getBbHeight() * 0.7, 0);
    }

    @Override
    protected Vec3 holdPoint(float partialTick) {
        // Entities the base class holds are carried at hand 0, the same hand the grasp draws
        // victims toward.
        return hand(0, partialTick);
    }

    @Override
    public Vec3 sole(boolean left, float partialTick) {
        // The left foot is sole index 1 and the right is index 0.
        pose(rig, partialTick);
        EnderColossusPose.sole(rig, left ? 1 : 0, tmp);
        return toWorld(tmp, partialTick);
    }

    /** Hurts and knocks back a victim; returns whether the hit landed. */
    private boolean pierce(LivingEntity victim, float amount, String cause, Vec3 from, double push, double lift) {
        // Clearing invulnerableTime lets repeated hits land on consecutive ticks. The knockback is
        // applied even when hurt() refuses the damage.
        victim.invulnerableTime = 0;
        boolean hurt = victim.hurt(ColossusSpecialDamage.of(this, this, cause), amount);
        throwAway(victim, from, push, lift);
        return hurt;
    }

    /**
     * Middle of the entity's box, used as the aim and distance point for most moves.
     */
    private static Vec3 centre(LivingEntity e) {
        return e.position().add(0, e.getBbHeight() * 0.5, 0);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Client only: six portal particles per tick, none while dying or while he is vanished
        // mid-blink.
        if (level().isClientSide && deathTime == 0 && !vanished(0.0F)) {
            for (int i = 0; i < 6; i++)
                level().addParticle(ParticleTypes.PORTAL, getRandomX(0.5),
                    getRandomY() - 0.25, getRandomZ(0.5),
                    (random.nextDouble() - 0.5) * 2.0, -random.nextDouble(), (random.nextDouble() - 0.5) * 2.0);
        }
    }

    @Override
    protected boolean valid(@Nullable LivingEntity e) {
        // Keeps the base class's checks first, then narrows them with this class's threat rules.
        if (!super.valid(e)) return false;
        // Players only once they are a threat; anything else only while he is fighting.
        return e instanceof Player ? threats.contains(e.getUUID()) : fighting();
    }

    /**
     * True while at least one player is a threat. Most fight behaviour hangs on this one test.
     */
    public boolean fighting() {
        return !threats.isEmpty();
    }

    @Override
    protected void takeUp(ServerLevel level, LivingEntity e) {
        // Only non-creative, non-spectator players are considered; any other entity is ignored
        // here.
        if (!(e instanceof Player p) || p.isCreative() || p.isSpectator()) return;
        // A known threat only refreshes the two-minute timer; any other player becomes a threat at
        // once.
        if (threats.contains(p.getUUID())) {
            lastThreatTick = tickCount;
        } else {
            becomeThreat(level, p);
        }
    }

    /**
     * A known threat refreshes the timer. During a fight any damaging player joins at once.
     * Otherwise blows are summed per player, and only blows inside the THREAT_TICKS window count.
     */
    private void threatened(ServerLevel level, Player p, float amount) {
        if (threats.contains(p.getUUID())) {
            lastThreatTick = tickCount;
            return;
        }
        if (fighting()) {
            becomeThreat(level, p);
            return;
        }
        // A hit that removed no health leaves no record, so it cannot build toward a threat.
        if (amount <= 0.0F) return;
        // Twenty thousand damage within ten seconds starts the fight.
        List<float[]> blows = threat.computeIfAbsent(p.getUUID(), k -> new ArrayList<>());
        // Blows older than the window are pruned before the new one is added. For example, with a
        // 200-tick window, a blow from tick 100 is gone by tick 301.
        blows.removeIf(b -> tickCount - b[0] > EnderColossusMoves.THREAT_TICKS);
        blows.add(new float[] { tickCount, amount });
        float sum = 0.0F;
        for (float[] b : blows) sum += b[1];
        // The player's record is removed in becomeThreat, so the sum starts fresh if that player
        // is ever forgotten later.
        if (sum >= EnderColossusMoves.THREAT_DAMAGE) becomeThreat(level, p);
    }

    /**
     * Every new threat is targeted. Only the first threat of a fight sets the phase from health,
     * interrupts the current move and starts the scream.
     */
    private void becomeThreat(ServerLevel level, Player p) {
        boolean first = threats.isEmpty();
        threats.add(p.getUUID());
        threat.remove(p.getUUID());
        lastThreatTick = tickCount;
        setTarget(p);
        if (first) {
            // phaseForLife never returns zero, so the max only matters as a floor of one.
            setPhase(Math.max(1, phaseForLife()));
            // A blink is not interrupted, so a teleport in progress finishes before the scream
            // begins.
            if (action != EnderColossusMoves.NONE && action != EnderColossusMoves.BLINK) { end(); }
            start(EnderColossusMoves.SCREAM, false, centre(p));
        }
    }

    private void forgetThreats(ServerLevel level) {
        // Runs once every 20 ticks.
        if (tickCount % 20 != 0) return;
        // Prunes each player's old blows and drops players whose record is left empty.
        threat.values().removeIf(blows -> {
            blows.removeIf(b -> tickCount - b[0] > EnderColossusMoves.THREAT_TICKS);
            return blows.isEmpty();
        });
        if (threats.isEmpty()) return;
        Iterator<UUID> it = threats.iterator();
        while (it.hasNext()) {
            Entity e = level.getEntity(it.next());
            // A threat stays only while alive, in survival or adventure, and within 220 blocks; a
            // bonded colossus keeps threats at any distance.
            if (e instanceof Player p && p.isAlive() && !p.isCreative() && !p.isSpectator()
                    && (bonded() || !(p.distanceTo(this) > 220.0D))) continue;
            it.remove();
        }
        // Two minutes without a provocation ends the fight.
        if (!threats.isEmpty() && tickCount - lastThreatTick > 2400) threats.clear();
        // An empty set returns him to phase zero with no target, which also stops fly() from
        // holding combat flight.
        if (threats.isEmpty()) {
            setPhase(0);
            setTarget(null);
        }
    }

    private void setPhase(int p) {
        // The field drives server logic and the synced byte feeds clients; both are set together.
        phase = p;
        entityData.set(DATA_PHASE, (byte) p);
    }

    public int clientPhase() {
        // Works on both sides, because the server writes the same byte it keeps in phase.
        return entityData.get(DATA_PHASE);
    }

    /** Phase drives the radius. */
    public float auraRadius() {
        // The phase is clamped to the table, so phase zero reads the first radius.
        return EnderColossusMoves.AURA_RADIUS[Mth.clamp(clientPhase(), 0,
                EnderColossusMoves.AURA_RADIUS.length - 1)];
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Registers the synced phase byte, starting at zero.
        builder.define(DATA_PHASE, (byte) 0);
    }

    private int phaseForLife() {
        // For example, at 400000 of 1000000 health the ratio is 0.4; it is tested against PHASE_3
        // first, then PHASE_2, and otherwise gives phase 1.
        float ratio = getHealth() / getMaxHealth();
        return ratio <= EnderColossusMoves.PHASE_3 ? 3 : ratio <= EnderColossusMoves.PHASE_2 ? 2 : 1;
    }

    @Override
    protected void customServerAiStep() {
        // Off the server only the base step runs.
        if (!(level() instanceof ServerLevel level)) {
            super.customServerAiStep();
            return;
        }
        // Threat bookkeeping runs first, so the rest of the tick sees the current fight state.
        forgetThreats(level);
        wet(level);
        aura(level);
        // Every 40 ticks during a fight, his own living giants are pointed at his target.
        if (fighting() && tickCount % 40 == 0 && getTarget() != null) {
            rallyGiants(level, getTarget());
        }
        // Phases only go up while fighting.
        if (fighting()) {
            // The phase only rises here; it falls back to zero only when forgetThreats ends the
            // fight.
            int want = phaseForLife();
            if (want > phase) {
                setPhase(want);
                // A black hole in progress is not interrupted by the phase scream.
                if (action != EnderColossusMoves.BLACK_HOLE) {
                    // letGo before end() releases anything held, so the phase scream never starts
                    // while he is holding someone.
                    if (action != EnderColossusMoves.NONE) { letGo(Vec3.ZERO, 0); end(); }
                    start(EnderColossusMoves.SCREAM, false, null);
                }
                // Reaching phase three makes the black hole ready at once.
                if (phase == 3) holeCd = 0.0F;
            }
        }
        super.customServerAiStep();
        // The base step may have removed him, so nothing after it runs on a removed entity.
        if (isRemoved()) return;
        if (evadeCd > 0) evadeCd--;
        if (answerCd > 0) answerCd--;
        // Queued effects resolve after the base step, then fly() sets velocity from the action the
        // step left running.
        bursts(level);
        fly(level);
    }

    /** Every half second while fighting, the aura hurts foes within its phase's radius of his body. */
    private void aura(ServerLevel level) {
        // Fires every AURA_EVERY ticks during a fight while he is alive.
        if (!fighting() || tickCount % EnderColossusMoves.AURA_EVERY != 0 || !isAlive()) return;
        // Phase is clamped to at least 1 and to the damage table's last index, and the same index
        // then reads the radius table.
        int p = Mth.clamp(phase, 1, EnderColossusMoves.AURA_DAMAGE.length - 1);
        double radius = EnderColossusMoves.AURA_RADIUS[p];
        AABB body = getBoundingBox();
        // The box grown by the radius is a coarse filter; the nearest-point check below decides
        // each hit.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                body.inflate(radius), this::auraHits)) {
            // Measured to the nearest point of his box.
            if (nearest(body, e.getBoundingBox().getCenter()).distanceTo(
                    e.getBoundingBox().getCenter()) > radius) continue;
            // Reset so every aura pulse lands whatever invulnerability the foe has left.
            e.invulnerableTime = 0;
            e.hurt(ColossusSpecialDamage.of(this, this, "aura"), EnderColossusMoves.AURA_DAMAGE[p]);
        }
    }

    private boolean auraHits(LivingEntity e) {
        // Only entities the base class treats as foes can be hit at all.
        if (!isFoe(e)) return false;
        // A player counts only while listed as a threat.
        if (e instanceof Player p) return threats.contains(p.getUUID());
        // Other entities count when they are his target, when a mob targets him, or when they are
        // tamed animals owned by a threat player.
        return e == getTarget()
                || (e instanceof Mob m && m.getTarget() == this)
                || (e instanceof TamableAnimal t && t.getOwner() instanceof Player owner
                        && threats.contains(owner.getUUID()));
    }

    /** Water, rain and bubbles bleed him while fighting. */
    private void wet(ServerLevel level) {
        // Any wet tick refreshes the 20-tick wet window, in or out of a fight.
        if (isInWaterRainOrBubble()) {
            wetTicks = 20;
            // The bleed runs once a second and only while fighting. For example, at 1000000 max
            // health it takes 2000 a second and stops at 250000.
            if (tickCount % 20 == 0 && isAlive() && fighting()
                    && getHealth() > getMaxHealth() * WET_FLOOR) {
                // Health is set directly rather than through hurt(), so the bleed is not counted
                // as a hit.
                setHealth(Math.max(getMaxHealth() * WET_FLOOR,
                        getHealth() - getMaxHealth() * WET_HURT));
                level.sendParticles(ParticleTypes.PORTAL, getX(), getY() + getBbHeight() * 0.5, getZ(),
                        30, getBbWidth() * 0.4, getBbHeight() * 0.3, getBbWidth() * 0.4, 0.5);
            }
        } else if (wetTicks > 0) {
            wetTicks--;
        }
    }

    /**
     * True during water, rain or bubbles and for up to 20 ticks after. Blinking and several other
     * choices are refused while it holds.
     */
    public boolean wet() {
        return wetTicks > 0;
    }

    /** No healing while wet, nor while the black hole is charging or open. */
    @Override
    public void heal(float amount) {
        // During the black hole, healing is blocked only from BLACK_HOLE_RISE on; before that age
        // it still passes through.
        if (wetTicks > 0 || (action == EnderColossusMoves.BLACK_HOLE && age() >= EnderColossusMoves.BLACK_HOLE_RISE)) return;
        super.heal(amount);
    }

    @Override
    protected void idle(ServerLevel level) {
        // Now and then he blinks somewhere nearby.
        if (blinkCd <= 0.0F && random.nextFloat() < 0.002F && !wet()) {
            // The cooldown is set before the search, so a failed search still waits 400 ticks. At
            // a 0.002 chance per tick, a ready blink comes on average every 500 ticks.
            blinkCd = 400.0F;
            Vec3 to = groundNear(level, position(), 20.0D, 50.0D);
            if (to != null) {
                blinkTo = to;
                blinkStrike = false;
                start(EnderColossusMoves.BLINK, false, to);
                return;
            }
        }
        // When no blink starts, the base class's idle runs.
        super.idle(level);
    }

    // ---------------- Brain ----------------

    @Override
    protected void brain(ServerLevel level, LivingEntity foe) {
        // Priority chain: the first move whose conditions hold starts, and the rest are skipped. A
        // single roll is shared, so a roll under 0.2 also passes every later roll test with a
        // higher limit.
        Vec3 centre = centre(foe);
        double d = chest().distanceTo(centre);
        double flat = Math.sqrt(Mth.square(foe.getX() - getX()) + Mth.square(foe.getZ() - getZ()));
        // Foe height above ground, used below to pick between ground moves and air moves.
        double high = heightAboveGround(foe);
        boolean sees = sees(foe);
        BehemothEntity owner = skyOwner(level);
        // The sky chase applies only to a bonded colossus whose Behemoth is active and whose foe
        // counts as aloft.
        boolean up = owner != null && aloft(level, foe, owner, high);
        // When skyChase takes the tick, nothing else in the brain runs.
        if (up && skyChase(level, foe, owner, d, sees)) return;
        // Once the chase stops, its spot, avoided spot and stall count are cleared, so the next
        // chase plans from scratch.
        skySpot = null;
        skyAvoid = null;
        skyStall = 0;
        // While resting after a move, he only closes distance or turns.
        if (rest > 0) { approach(level, foe, flat, high); return; }
        float roll = random.nextFloat();
        // The black hole needs ColossusSpecials.claim to succeed for this foe. The claim is
        // released at age 512, and also in end(), die() and remove().
        if (phase >= 3 && holeCd <= 0.0F && ColossusSpecials.claim(this, foe)) {
            // Next black hole comes 2400 to 3199 ticks after this one starts.
            holeCd = BLACK_HOLE_EVERY + random.nextInt(800);
            start(EnderColossusMoves.BLACK_HOLE, false, centre);
            sound(ModSounds.ENDER_COLOSSUS_SCREAM.get(), eyes(1.0F), 24.0F, 0.6F);
            return;
        }
        if (blinkCd <= 0.0F && !wet()
                && (d > 120.0D || (high > 20.0D && d > 70.0D && roll < 0.5F))) {
            Vec3 to = beside(level, foe);
            if (to != null) {
                // Cooldown of 70 to 109 ticks, set only once a spot is found.
                blinkCd = 70 + random.nextInt(40);
                blinkTo = to;
                // A strike follows on arrival only if the foe was within 200 blocks when the blink
                // began.
                blinkStrike = d < 200.0D;
                start(EnderColossusMoves.BLINK, false, centre);
                return;
            }
        }
        // Summoning gates on phaseForLife rather than phase, so it depends on current health.
        if (summonCd <= 0.0F && roll < 0.6F && phaseForLife() >= 2
                && summoned < SUMMON_TOTAL) {
            if (giantsRoom(level) > 0) {
                summonCd = 1100 + random.nextInt(300);
                start(EnderColossusMoves.SUMMON, false, centre);
                return;
            }
            // With no room for a giant, summoning is tried again in 200 ticks instead of paying
            // the full cooldown.
            summonCd = 200.0F;
        }
        // Any hostile mob nearby that is not already targeting him makes the roar start whenever
        // it is ready.
        if (roarCd <= 0.0F && (roll < 0.2F || kinNear(level) > 0)) {
            roarCd = 900 + random.nextInt(300);
            start(EnderColossusMoves.ROAR, false, centre);
            return;
        }
        if (phase >= 3 && stasisCd <= 0.0F && d <= 64.0D && roll < 0.3F) {
            stasisCd = 700 + random.nextInt(200);
            start(EnderColossusMoves.STASIS, false, centre);
            return;
        }
        // Needs a foe within GRAVITY_RADIUS of his chest, and the target itself within that range.
        if (phase >= 2 && gravityCd <= 0.0F && foesNear(chest(), EnderColossusMoves.GRAVITY_RADIUS).size() >= 1 && d <= EnderColossusMoves.GRAVITY_RADIUS && roll < 0.35F) {
            gravityCd = 500 + random.nextInt(160);
            start(EnderColossusMoves.GRAVITY, false, centre);
            return;
        }
        if (phase >= 2 && starCd <= 0.0F && sees && roll < 0.4F) {
            starCd = 460 + random.nextInt(160);
            start(EnderColossusMoves.STARFALL, false, centre);
            AncientEnderFx.darken(level, position(), 164, 0.75F);
            return;
        }
        // The dive needs him airborne, the foe within 6 blocks of the ground and within 140 flat,
        // and a valid landing under the foe.
        if (phase >= 3 && diveCd <= 0.0F && !onGround() && high < 6.0D && flat < 140.0D) {
            Vec3 spot = landing(level, foe);
            if (spot != null) {
                diveCd = 260 + random.nextInt(120);
                marked = spot;
                start(EnderColossusMoves.DIVE, false, marked);
                return;
            }
        }
        // Claws reach about 35.7 blocks from the chest, or 31.5 flat when he is airborne.
        if (clawCd <= 0.0F && (d <= 35.699999999999996D
                || (!onGround() && flat <= 31.5D))) {
            clawCd = 50 + random.nextInt(30);
            // A random side picks which arm sweeps first.
            start(EnderColossusMoves.CLAWS, random.nextBoolean(), centre);
            return;
        }
        if (graspCd <= 0.0F && sees && d <= EnderColossusMoves.GRASP_RANGE && d > 30.0D && (high > 8.0D || roll < 0.35F)
                && (!bonded() || (!up && !spared(level, foe)))) {
            graspCd = 300 + random.nextInt(120);
            start(EnderColossusMoves.GRASP, false, centre);
            return;
        }
        // The gaze needs sight and a distance between 25 blocks and GAZE_RANGE.
        if (gazeCd <= 0.0F && sees && d <= EnderColossusMoves.GAZE_RANGE && d > 25.0D) {
            gazeCd = 260 + random.nextInt(100);
            start(EnderColossusMoves.GAZE, false, centre);
            sound(ModSounds.ENDER_COLOSSUS_GAZE_CHARGE.get(), eyes(1.0F), 14.0F, 1.0F);
            return;
        }
        // A rift needs the foe near the ground and between 20 blocks and the rift length away on
        // the flat.
        if (riftCd <= 0.0F && high < 6.0D && flat <= EnderColossusMoves.RIFT_LENGTH_BLOCKS && flat > 20.0D) {
            riftCd = 220 + random.nextInt(80);
            start(EnderColossusMoves.RIFT, false, centre);
            return;
        }
        // Rip is used only while standing on the ground, at 30 to 150 blocks flat.
        if (ripCd <= 0.0F && onGround() && sees && flat > 30.0D && flat < 150.0D) {
            ripCd = 320 + random.nextInt(120);
            start(EnderColossusMoves.RIP, false, centre);
            return;
        }
        // If no move starts, he keeps closing distance.
        approach(level, foe, flat, high);
    }

    /** Starts a move and rests until ten ticks after it ends. */
    private void start(int move, boolean left, @Nullable Vec3 aim) {
        // The last argument to begin is always zero from this class.
        begin(move, left, aim, 0);
        // rest counts down through cool() from the move's length plus ten. For example, a 60-tick
        // move sets rest to 70.
        rest = EnderColossusMoves.length(move) + 10;
    }

    /** Walks up to a grounded foe; when airborne or cruising he only stands and turns (fly() moves him). */
    private void approach(ServerLevel level, LivingEntity foe, double flat, double high) {
        // He walks only in phases one and two, with the foe no more than 10 up (no more than 4 up
        // if he is airborne), and only if not cruising.
        if (phase < 3 && !(high > 10.0D) && (onGround() || !(high > 4.0D)) && !cruises(foe)) {
            if (flat > 30.0D) {
                // Walks to the foe's column at his own height and stops within 30 blocks.
                walkTo(new Vec3(foe.getX(), getY(), foe.getZ()), 1.0D);
            } else {
                stand();
                faceToward(foe.position(), 5.0F);
            }
            return;
        }
        // In the other cases he stands and turns, and fly() supplies any movement.
        stand();
        faceToward(foe.position(), 6.0F);
    }

    // ---------------- flight ----------------

    private void fly(ServerLevel level) {
        LivingEntity foe = getTarget();
        // Only footing on the ground outside water is remembered.
        if (onGround() && !isInWaterOrBubble()) dry = position();
        // Fell below the world: back to the last dry footing, or home.
        if (getY() < level.getMinBuildHeight() - 24.0D && action != EnderColossusMoves.BLINK) {
            Vec3 back = dry != null ? dry : home();
            if (back != null) {
                letGo(Vec3.ZERO, 0);
                teleportTo(back.x, back.y, back.z);
                setDeltaMovement(Vec3.ZERO);
                // letGo first so nothing held is dragged through the teleport.
                AncientEnderFx.colossusBlinkIn(level, back.add(0, getBbHeight() * 0.5, 0), false);
                return;
            }
        }
        double water = waterSurface(level);
        // In water where the scan found no surface, the surface is taken to be 2 blocks above his
        // feet.
        if (Double.isNaN(water) && isInWaterOrBubble()) water = getY() + 2.0D;
        boolean overWater = !Double.isNaN(water);
        // Looks for ground from 4 blocks above his feet, up to 160 blocks down.
        double ground = groundBelow(level, getX(), getY() + 4.0D, getZ(), 160.0D);
        boolean noGround = Double.isNaN(ground) && !onGround();
        // Combat flight needs a fight and a target, plus phase three, a high or far foe, a sky
        // spot or a sky grasp. The black hole, the dive, water and void make him fly with or
        // without a fight.
        boolean flying = fighting() && foe != null && (phase >= 3 || heightAboveGround(foe) > 10.0D || cruises(foe)
                || skySpot != null || action == EnderColossusMoves.GRASP && skyGrasp) || action == EnderColossusMoves.BLACK_HOLE || action == EnderColossusMoves.DIVE || overWater || noGround;
        if (action == EnderColossusMoves.BLINK) {
            // During a blink he hangs motionless, with gravity back on only if he is standing.
            setNoGravity(!onGround());
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        // The dive sets its own velocity each tick, so fly() leaves it alone.
        if (action == EnderColossusMoves.DIVE) return; // the dive owns him
        if (!flying) {
            // Out of flight, gravity is turned back on.
            if (isNoGravity()) setNoGravity(false);
            return;
        }
        // In flight, gravity is off and fall distance is reset each tick, so landing later does no
        // fall damage.
        setNoGravity(true);
        resetFallDistance();
        // With no ground found, the floor is taken as 40 blocks below him.
        double floor = Double.isNaN(ground) ? getY() - 40.0D : ground;
        Vec3 want;
        if (action == EnderColossusMoves.BLACK_HOLE) {
            // The black hole is cast from high above the ground.
            want = new Vec3(getX(), Math.max(getY(), floor + 24.0D + 16.0D), getZ());
        } else if (action == EnderColossusMoves.STASIS || action == EnderColossusMoves.GRAVITY || action == EnderColossusMoves.SCREAM || (action == EnderColossusMoves.GRASP && skyGrasp)) {
            // Stasis, gravity, the scream and the sky grasp hold him in place.
            want = position();
        } else if (skySpot != null && foe != null && fighting()) {
            // When the straight path is blocked he holds still; skyChase blinks him there instead.
            want = skyBlocked ? position() : skySpot;
            faceToward(foe.position(), 8.0F);
        } else if (foe != null && fighting()) {
            // Stand off at a distance from the foe, a bit above it.
            double low = floor + (phase >= 3 && action != EnderColossusMoves.CLAWS ? EnderColossusMoves.AIR_PHASE_HEIGHT : 2.0D);
            Vec3 off = new Vec3(getX() - foe.getX(), 0, getZ() - foe.getZ());
            double l = off.length();
            // Straight above the foe the offset has no direction, so the point behind his facing
            // is used instead.
            off = l < 1.0E-3D ? Vec3.directionFromRotation(0, getYRot() + 180.0F) : off.scale(1.0D / l);
            // Stand-off radius is 20 blocks while clawing and 28 otherwise.
            double keep = action == EnderColossusMoves.CLAWS ? 20.0D : 28.0D;
            Vec3 spot = foe.position().add(off.scale(keep));
            // Puts his chest 1.2 above the foe's centre. For example, with a foe at y 64 and 1.8
            // tall, and his box 20 tall, y = 64.9 - 14 + 1.2 = 52.1, then raised to the floor
            // limit if lower.
            double y = Math.max(low, foe.getY() + foe.getBbHeight() * 0.5 - getBbHeight() * 0.7 + 1.2000000000000002D);
            want = new Vec3(spot.x, y, spot.z);
            faceToward(foe.position(), 8.0F);
            // Never inside the Behemoth's body: push the waypoint away from him.
            if (bonded() && inBehemoth(level, want, 2.0D)) {
                double[] out = away(skyOwner(level), want);
                // Pushes out in 25-block steps, at most 8 times, or 200 blocks in all.
                for (int i = 0; i < 8 && inBehemoth(level, want, 2.0D); i++) {
                    want = want.add(out[0] * 25.0D, 0, out[1] * 25.0D);
                }
            }
        } else {
            // No foe: drift back toward the last dry footing or home.
            Vec3 to = dry != null ? dry : home();
            Vec3 back = to == null ? Vec3.ZERO : new Vec3(to.x - getX(), 0, to.z - getZ());
            double l = back.length();
            // Steps up to 8 blocks toward home per tick of planning; within 1 block he stays put.
            want = position().add(l > 1.0D ? back.scale(Math.min(l, 8.0D) / l) : Vec3.ZERO);
            // Over void he keeps at least 4 blocks above the home point's height.
            if (to != null && noGround) want = new Vec3(want.x, Math.max(want.y, to.y + 4.0D), want.z);
        }
        // Over water he flies no lower than the surface.
        if (overWater) want = new Vec3(want.x, Math.max(want.y, water + 2.0D), want.z);
        Vec3 to = want.subtract(position());
        double dist = to.length();
        // Wanted speed is a fifth of the remaining distance, capped at FLY_SPEED. For example, 3
        // blocks away wants 0.6 per tick.
        double speed = Math.min(EnderColossusMoves.FLY_SPEED, dist * 0.2D);
        // Under 0.05 blocks away he aims for a standstill.
        Vec3 v = dist < 0.05D ? Vec3.ZERO : to.scale(speed / dist);
        // Undo the air drag on the current motion, then ease toward the wanted velocity.
        Vec3 cur = getDeltaMovement();
        // Dividing by the drag cancels the engine's slowdown in advance. For example, x 1.0
        // becomes about 1.099; toward a wanted 2.0 the next x is 1.099 + 0.3 × 0.901, about 1.37.
        cur = new Vec3(cur.x / AIR_DRAG, cur.y / AIR_DRAG_Y, cur.z / AIR_DRAG);
        Vec3 next = cur.add(v.subtract(cur).scale(0.3D));
        // Against a wall he climbs at least 1.2 blocks per tick.
        if (horizontalCollision) next = new Vec3(next.x, Math.max(next.y, 1.2D), next.z);
        setDeltaMovement(next);
        hasImpulse = true;
        stand();
        // Wing sound every 30 ticks while moving faster than 1 block per tick.
        if (tickCount % 30 == 0 && getDeltaMovement().length() > 1.0D)
            sound(ModSounds.ENDER_COLOSSUS_FLY.get(), chest(), 10.0F, 0.9F + random.nextFloat() * 0.2F);
    }

    /** From phase two he flies toward a foe farther than CRUISE blocks away. */
    private boolean cruises(LivingEntity foe) {
        // Measured flat on X and Z, so height has no effect.
        return phase >= 2
                && Math.sqrt(Mth.square(foe.getX() - getX()) + Mth.square(foe.getZ() - getZ())) > CRUISE;
    }

    /** Surface Y of the water column under him, or NaN if solid ground is hit first. */
    private double waterSurface(ServerLevel level) {
        // Scans nine blocks, from 3 above his feet down to 5 below, for the first water.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int x = Mth.floor(getX());
        int z = Mth.floor(getZ());
        int top = Mth.floor(getY()) + 3;
        for (int y = top; y >= top - 8; y--) {
            m.set(x, y, z);
            FluidState f = level.getFluidState(m);
            // Returns the block's Y plus the fluid's height inside it.
            if (f.is(FluidTags.WATER)) return y + f.getHeight(level, m);
            // Only solid blocks at his feet or lower end the scan. For example, with feet at 70,
            // blocks at 71 to 73 are ignored.
            if (y < top - 2 && !level.getBlockState(m).getCollisionShape(level, m).isEmpty()) return Double.NaN;
        }
        return Double.NaN;
    }

    /** A spot some distance from the foe where he fits: on the ground, or in the air for a high foe. */
    @Nullable
    private Vec3 beside(ServerLevel level, LivingEntity foe) {
        // Twelve random tries on a ring 24 to 36 blocks around the foe; null when none fits.
        double high = heightAboveGround(foe);
        for (int i = 0; i < 12; i++) {
            double a = random.nextDouble() * Math.PI * 2.0D;
            double r = 24.0D + random.nextDouble() * 12.0D;
            double x = foe.getX() + Math.cos(a) * r;
            double z = foe.getZ() + Math.sin(a) * r;
            if (!level.isLoaded(BlockPos.containing(x, foe.getY(), z))) continue;
            // In phases one and two with a foe at most 10 up, he wants dry ground clear of the
            // Behemoth.
            if (!(high > 10.0D) && phase < 3) {
                // Looks for ground from 20 above the foe's feet, up to 60 down.
                double g = groundBelow(level, x, foe.getY() + 20.0D, z, 60.0D);
                if (Double.isNaN(g)) continue;
                Vec3 at = new Vec3(x, g, z);
                if (roomAt(level, at) && level.getFluidState(BlockPos.containing(at)).isEmpty()
                        && !inBehemoth(level, at, 2.0D)) return at;
            } else {
                // Otherwise his chest is placed level with the foe's centre, and at least 2 blocks
                // over any ground below.
                double y = foe.getY() + foe.getBbHeight() * 0.5 - getBbHeight() * 0.7;
                double g = groundBelow(level, x, foe.getY() + 4.0D, z, 200.0D);
                if (!Double.isNaN(g)) y = Math.max(y, g + 2.0D);
                Vec3 at = new Vec3(x, y, z);
                if (roomAt(level, at) && !inBehemoth(level, at, 2.0D)) return at;
            }
        }
        return null;
    }

    /** A dry ground spot between min and max blocks from a point, where he fits. */
    @Nullable
    private Vec3 groundNear(ServerLevel level, Vec3 from, double min, double max) {
        // Twelve random tries on the ring between min and max.
        for (int i = 0; i < 12; i++) {
            double a = random.nextDouble() * Math.PI * 2.0D;
            double r = min + random.nextDouble() * (max - min);
            double x = from.x + Math.cos(a) * r;
            double z = from.z + Math.sin(a) * r;
            if (!level.isLoaded(BlockPos.containing(x, from.y, z))) continue;
            // Looks for ground from 30 above the point, up to 80 down.
            double g = groundBelow(level, x, from.y + 30.0D, z, 80.0D);
            if (Double.isNaN(g)) continue;
            Vec3 at = new Vec3(x, g, z);
            if (roomAt(level, at) && level.getFluidState(BlockPos.containing(at)).isEmpty()) return at;
        }
        return null;
    }

    private boolean roomAt(ServerLevel level, Vec3 at) {
        // Points below the world and columns whose chunk isn't loaded have no room.
        if (at.y < level.getMinBuildHeight()
                || !level.isLoaded(BlockPos.containing(at.x, Math.min(at.y, level.getMaxBuildHeight() - 1.0D), at.z)))
            return false;
        // The box is shrunk by half a block each way, so a spot that just touches walls still
        // fits.
        AABB box = getDimensions(getPose()).makeBoundingBox(at).deflate(0.5D);
        return level.noCollision(this, box);
    }

    /** Where the dive lands for a foe: the dry surface under it. */
    @Nullable
    private Vec3 landing(ServerLevel level, LivingEntity foe) {
        // Used by the brain to pick a dive target and by dive() to follow a moving foe.
        return landing(level, foe.position());
    }

    /** The dry surface under a point, if the point is not more than three blocks below it. */
    @Nullable
    private Vec3 landing(ServerLevel level, Vec3 at) {
        BlockPos pos = BlockPos.containing(at);
        if (!level.isLoaded(pos)) return null;
        // Heightmap top ignoring leaves. top - 1 is the surface block.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
        BlockPos surface = new BlockPos(pos.getX(), top - 1, pos.getZ());
        // A point more than 3 below the top is rejected. For example, with top 70 and the point at
        // 66, 66 < 67 gives null.
        if (top <= level.getMinBuildHeight() || at.y < top - 3.0) return null;
        // A fluid surface cannot be landed on.
        if (!level.getFluidState(surface).isEmpty()) return null;
        return new Vec3(at.x, top, at.z);
    }

    // ---------------- act ----------------

    @Override
    protected void act(ServerLevel level, @Nullable LivingEntity foe, int age) {
        // Each tick the aim tracks the foe's centre, except during the dive and blink, which aim
        // at their own points.
        if (foe != null && action != EnderColossusMoves.DIVE && action != EnderColossusMoves.BLINK) aimAt(centre(foe));
        switch (action) {
            case EnderColossusMoves.BLINK -> blink(level, foe, age);
            case EnderColossusMoves.CLAWS -> claws(level, foe, age);
            case EnderColossusMoves.GRASP -> grasp(level, foe, age);
            case EnderColossusMoves.RIFT -> rift(level, foe, age);
            case EnderColossusMoves.GAZE -> gaze(level, foe, age);
            case EnderColossusMoves.RIP -> rip(level, foe, age);
            case EnderColossusMoves.STARFALL -> starfall(level, foe, age);
            case EnderColossusMoves.GRAVITY -> gravity(level, foe, age);
            case EnderColossusMoves.STASIS -> stasis(level, foe, age);
            case EnderColossusMoves.DIVE -> dive(level, foe, age);
            case EnderColossusMoves.SCREAM -> scream(level, age);
            case EnderColossusMoves.BLACK_HOLE -> blackHole(level, foe, age);
            case EnderColossusMoves.SUMMON -> summon(level, foe, age);
            case EnderColossusMoves.ROAR -> roar(level, age);
            default -> {
            }
        }
    }

    private void blink(ServerLevel level, @Nullable LivingEntity foe, int age) {
        // Read once, so the teleport uses the destination set when the blink was chosen.
        Vec3 to = blinkTo;
        // Becoming wet at any age cancels the blink.
        if (to == null || wet()) { end(); return; }
        if (age == 0) {
            // The arrival mark shows for BLINK_IN ticks, the wait until he reappears.
            AncientEnderFx.colossusBlinkMark(level, to, EnderColossusMoves.BLINK_IN);
            sound(ModSounds.ENDER_COLOSSUS_BLINK.get(), chest(), 10.0F, 0.7F);
        }
        // From BLINK_OUT until BLINK_IN he counts as vanished and refuses most damage.
        if (age == EnderColossusMoves.BLINK_OUT) {
            AncientEnderFx.colossusBlinkOut(level, getId(), position(), yBodyRot);
        }
        if (age == EnderColossusMoves.BLINK_IN) {
            // Anything held is released before the teleport.
            letGo(Vec3.ZERO, 0);
            teleportTo(to.x, to.y, to.z);
            setDeltaMovement(Vec3.ZERO);
            // A 180-degree turn step means he faces the foe at once.
            if (foe != null) faceToward(foe.position(), 180.0F);
            AncientEnderFx.colossusBlinkIn(level, position().add(0, getBbHeight() * 0.5, 0), blinkStrike);
            sound(ModSounds.ENDER_COLOSSUS_BLINK.get(), chest(), 12.0F, 0.9F);
            // The arrival throws back whoever is close.
            for (LivingEntity e : foesNear(chest(), 18.0D)) {
                // Everyone within 18 blocks of the chest is knocked back on arrival.
                throwAway(e, position(), 2.0D, 0.8D);
            }
            // A striking blink ends in a claw attack when the foe is in reach.
            if (blinkStrike && foe != null && chest().distanceTo(centre(foe)) <= EnderColossusMoves.CLAW_REACH) {
                // Clearing the blink state before start() keeps the chained claws from repeating
                // it.
                blinkStrike = false;
                blinkTo = null;
                start(EnderColossusMoves.CLAWS, random.nextBoolean(), centre(foe));
                // Claws get a short 40-tick cooldown after a striking blink.
                clawCd = 40.0F;
            }
        }
    }

    /** He blinks next to a player who shot him, and strikes. */
    private void answer(ServerLevel level, Player shooter) {
        // Answers only when idle, dry, off its 100-tick cooldown, and facing a valid shooter.
        if (answerCd > 0 || wet() || action != EnderColossusMoves.NONE || !valid(shooter)) return;
        Vec3 to = beside(level, shooter);
        if (to == null) return;
        answerCd = 100;
        setTarget(shooter);
        blinkTo = to;
        blinkStrike = true;
        // A striking blink, so if he arrives within claw reach he attacks at once.
        start(EnderColossusMoves.BLINK, false, centre(shooter));
    }

    /** Out of a fight he blinks away from whatever hurt him. */
    private void evade(ServerLevel level, @Nullable Entity from) {
        // Only one evade per 60 ticks; the cooldown is spent even if no spot is found.
        if (evadeCd > 0 || wet() || action != EnderColossusMoves.NONE) return;
        evadeCd = 60;
        Vec3 away = from == null ? position()
                : position().add(position().subtract(from.position()).normalize().scale(40.0D));
        // A dry ground spot 10 to 40 blocks from that point.
        Vec3 to = groundNear(level, away, 10.0D, 40.0D);
        if (to != null) {
            blinkTo = to;
            blinkStrike = false;
            start(EnderColossusMoves.BLINK, false, null);
        }
    }

    // ---------------- moves ----------------

    private void claws(ServerLevel level, @Nullable LivingEntity foe, int age) {
        // He turns toward the foe until the last sweep's age.
        if (foe != null && age < EnderColossusMoves.CLAW_SWEEPS[EnderColossusMoves.CLAW_SWEEPS.length - 1]) {
            faceToward(foe.position(), 6.0F);
        }
        for (int i = 0; i < EnderColossusMoves.CLAW_SWEEPS.length; i++) {
            // Swipe sound 8 ticks before each sweep, rising in pitch with each one.
            if (age == EnderColossusMoves.CLAW_SWEEPS[i] - 8) {
                sound(ModSounds.ENDER_COLOSSUS_SWIPE.get(), chest(), 10.0F, 0.85F + 0.1F * i);
            }
            if (age == EnderColossusMoves.CLAW_SWEEPS[i]) {
                // Arms alternate per sweep. For example, with actionLeft true, sweeps 0, 1 and 2
                // use arms 1, 0 and 1.
                int arm = ((i & 1) == 0) == actionLeft ? 1 : 0;
                Vec3 shoulder = position().add(0, getBbHeight() * 0.68, 0);
                AncientEnderFx.colossusSwipe(level, shoulder, yBodyRot, arm == 0 ? 1.0F : -1.0F, EnderColossusMoves.CLAW_REACH);
                sweep(level, shoulder);
            }
        }
    }

    /** Hits foes in a 140 degree arc ahead of the shoulder. */
    private void sweep(ServerLevel level, Vec3 shoulder) {
        Vec3 forward = Vec3.directionFromRotation(0, getYRot());
        double cos = Math.cos(Math.toRadians(EnderColossusMoves.CLAW_ARC));
        for (LivingEntity e : foesNear(shoulder, EnderColossusMoves.CLAW_REACH)) {
            Vec3 to = centre(e).subtract(shoulder);
            Vec3 flatTo = new Vec3(to.x, 0, to.z);
            double l = flatTo.length();
            // Foes within 4 blocks flat skip the angle test; farther ones need the cosine of their
            // angle from his facing to be at least cos(CLAW_ARC).
            if (l > 4.0D && flatTo.dot(forward) / l < cos) continue;
            // Foes more than claw reach above or below the shoulder are missed.
            if (Math.abs(to.y) > EnderColossusMoves.CLAW_REACH) continue;
            pierce(e, EnderColossusMoves.CLAW_DAMAGE, "griffes",
                    shoulder, 3.2D, 1.0D);
        }
    }

    // ---------------- the sky grasp ----------------

    /** The Behemoth he is bonded to, if any. */
    @Nullable
    private BehemothEntity skyOwner(ServerLevel level) {
        // Null unless bonded; otherwise the active Behemoth of this level, which can also be null.
        return bonded() ? BehemothEntity.active(level) : null;
    }

    /** Whether a foe counts as up in the sky, to be chased and grasped there. */
    private boolean aloft(ServerLevel level, LivingEntity foe, BehemothEntity owner, double high) {
        // Riding, thrown, spared or inside-the-Behemoth foes never count as aloft.
        if (foe.isPassenger() || ColossusHurled.flying(foe)
                || spared(level, foe) || BehemothEntity.within(foe)) return false;
        // A foe the Behemoth bears counts as aloft at any height.
        if (BehemothEntity.bears(foe)) return true;
        if (high <= EnderSkyPlan.HIGH) return false;
        Vec3 c = centre(foe);
        // Otherwise the height must exceed HIGH, and EnderSkyPlan decides from the height and how
        // near the foe is to the Behemoth's body.
        return EnderSkyPlan.aloft(false, high, owner.nearBody(c.x, c.y, c.z, EnderSkyPlan.NEAR));
    }

    /**
     * True while a live entry exists, whoever owns it.
     */
    private static boolean spared(ServerLevel level, LivingEntity e) { return sparedNow(level, e) != null; }

    @Nullable
    private static Spared sparedNow(ServerLevel level, LivingEntity e) {
        // For example, an entry ending at 1000 is live at game time 990 and removed at 1000.
        Spared s = SPARED.get(e.getUUID());
        if (s == null) return null;
        long now = level.getGameTime();
        // Expired entries, and entries too far in the future to be genuine, are dropped.
        if (now < s.until() && s.until() - now <= stale()) return s;
        SPARED.remove(e.getUUID());
        return null;
    }

    /** Another colossus's grasp has claimed this victim. */
    private boolean takenElsewhere(ServerLevel level, LivingEntity e) {
        Spared s = sparedNow(level, e);
        // An unclaimed spare has a null owner, so it also counts as taken elsewhere.
        return s != null && !getUUID().equals(s.by());
    }

    /** Drops our own claim on a victim. */
    private void unclaim(ServerLevel level, LivingEntity e) {
        // Only removes an entry this colossus owns; others' claims and unclaimed spares stay.
        Spared s0 = SPARED.get(e.getUUID());
        if (s0 != null && getUUID().equals(s0.by())) SPARED.remove(e.getUUID());
    }

    private static void spare(ServerLevel level, LivingEntity e, int ticks, @Nullable UUID by) {
        // Deadline is the current game time plus ticks.
        long now = level.getGameTime();
        long until = now + ticks;
        // Sweep dead entries once the map grows.
        if (SPARED.size() > 64) {
            SPARED.values().removeIf(s -> s.until() <= now || s.until() - now > stale());
        }
        // Never shorten a live claim.
        Spared was = SPARED.get(e.getUUID());
        // The entry is written when none exists, when the old one has run out or is too far ahead,
        // or when the new deadline is later. For example, an old deadline of 500 at time 400 keeps
        // the entry against a new 450 but is replaced by 600, owner and all.
        if (was == null || was.until() <= now || was.until() < until
                || was.until() - now > stale())
            SPARED.put(e.getUUID(), new Spared(until, by));
    }

    /** An unclaimed spare. */
    private static void spare(ServerLevel level, LivingEntity e, int ticks) {
        // An unclaimed spare keeps every colossus, this one included, from grasping the entity.
        spare(level, e, ticks, null);
    }

    /** How far in the future an entry may lie before it is treated as stale. */
    private static long stale() { return 890L; }

    /**
     * Returns true when the chase owns this brain tick, false to let the normal brain run.
     */
    private boolean skyChase(ServerLevel level, LivingEntity foe, BehemothEntity owner,
                             double d, boolean sees) {
        // Re-plan the sky spot every ten ticks.
        if (tickCount - skySpotAt >= 10) {
            skySpot = skySpot(level, foe, owner);
            skySpotAt = tickCount;
            // Blocked means the straight line from his chest to the spot's chest height, as wide
            // as half his box, passes through the Behemoth.
            skyBlocked = skySpot != null && !EnderSkyPlan.clear(
                    new double[] { getX(), chest().y, getZ() },
                    new double[] { skySpot.x, skySpot.y + getBbHeight() * 0.7, skySpot.z },
                    getBbWidth() * 0.5, owner::nearBody);
        }
        // Open needs line of sight and a hand-to-foe line clear of the Behemoth.
        boolean open = sees && openTo(owner, hand(0, 1.0F), foe, 1.0D);
        // In reach means open and between 8 and 126 blocks from the chest.
        boolean reach = open && d <= 126.0D && d > 8.0D;
        // Stalled near the spot without reach for three seconds: avoid it and re-plan.
        if (skySpot != null && !reach && skySpot.distanceToSqr(position()) < 144.0D) {
            // After 60 such ticks the spot is avoided and the next call re-plans at once.
            if (++skyStall > 60) {
                skyAvoid = skySpot;
                skyStall = 0;
                skySpotAt = -1000;
            }
        } else skyStall = 0;
        // No spot and no reach hands control back to the normal brain.
        if (skySpot == null && !reach) return false;
        faceToward(foe.position(), 8.0F);
        stand();
        // While resting or waiting out skyCd after a failed grasp, he only hovers and faces the
        // foe.
        if (rest > 0 || skyCd > 0) return true;
        if (reach) {
            graspCd = 300 + random.nextInt(120);
            start(EnderColossusMoves.GRASP, false, centre(foe));
            skyGrasp = true;
            skyVictim = foe.getUUID();
            // Claims the foe for 90 ticks under his UUID, so other colossi see it as taken
            // elsewhere.
            spare(level, foe, 90, getUUID());
            return true;
        }
        // Blink to a far spot, or when the way there or the line to the foe is blocked.
        if (blinkCd <= 0.0F && !wet() && skySpot != null
                && skySpot.distanceToSqr(position()) > 100.0D
                && (d > 90.0D || skyBlocked || !open)) {
            blinkCd = 50 + random.nextInt(30);
            blinkTo = skySpot;
            blinkStrike = false;
            start(EnderColossusMoves.BLINK, false, centre(foe));
        }
        return true;
    }

    /** Whether the line from a point to the foe stays clear of the Behemoth's body, short of the foe itself. */
    private static boolean openTo(BehemothEntity owner, Vec3 from, LivingEntity foe, double room) {
        // Stops the line foe height plus 3 short of the centre. For example, a 1.8-tall foe is
        // checked up to 4.8 blocks away; from any closer point the result is true.
        Vec3 c = centre(foe);
        Vec3 d = c.subtract(from);
        double l = d.length();
        double short_ = foe.getBbHeight() + 3.0D;
        if (l <= short_) return true;
        Vec3 end = from.add(d.scale((l - short_) / l));
        // The check's width is half the foe's width plus room.
        return EnderSkyPlan.clear(new double[] { from.x, from.y, from.z },
                new double[] { end.x, end.y, end.z }, foe.getBbWidth() * 0.5 + room,
                owner::nearBody);
    }

    /** A spot around the foe from which his hand has a clear line to it; straight-reachable spots win, then the nearest. */
    @Nullable
    private Vec3 skySpot(ServerLevel level, LivingEntity foe, BehemothEntity owner) {
        // Samples twelve directions around the foe at four heights each and returns the best spot,
        // or null.
        Vec3 c = centre(foe);
        Vec3 mid = owner.bodyCentre();
        // Base direction points from the Behemoth's body outward through the foe, or, with no body
        // centre, from the foe toward him.
        double ox = mid == null ? getX() - c.x : c.x - mid.x, oz = mid == null ? getZ() - c.z : c.z - mid.z;
        double base = (Math.abs(ox) + Math.abs(oz)) < 1.0E-3D ? 0.0D : Math.atan2(oz, ox);
        double lift = getBbHeight() * 0.7D;
        Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        boolean bestStraight = false;
        double[] here = { getX(), chest().y, getZ() };
        // The hand's offset from his feet, relative to his facing.
        Vec3 f0 = Vec3.directionFromRotation(0, getYRot());
        Vec3 off = hand(0, 1.0F).subtract(position());
        // Splits the hand's offset into parts along and across his facing, so it can be re-applied
        // at each candidate facing the foe.
        double ahead = off.x * f0.x + off.z * f0.z, aside = off.x * f0.z - off.z * f0.x;
        double[] ups = { 0.0D, 25.0D, 55.0D, -20.0D };
        for (int i = 0; i < 12; i++) {
            // Angles alternate around the base in 30-degree steps: i=0 at the base, then -30, +30,
            // -60 up to i=11 at -180, covering the whole circle.
            double a = base + (i % 2 == 0 ? 1 : -1) * ((i + 1) / 2) * (Math.PI / 6.0D);
            for (double up : ups) {
                // Each height offset is measured so his chest, not his feet, sits at the foe's
                // centre plus up.
                Vec3 at = new Vec3(c.x + Math.cos(a) * EnderSkyPlan.KEEP, c.y + up - lift, c.z + Math.sin(a) * EnderSkyPlan.KEEP);
                double dist = at.distanceToSqr(position());
                // Once a straight spot is found, farther candidates are skipped before the costly
                // checks.
                if (bestStraight && dist >= bestD) continue;
                if (at.y < level.getMinBuildHeight() + 2) continue;
                // Candidates within 15 blocks of the stalled spot are skipped.
                if (skyAvoid != null && at.distanceToSqr(skyAvoid) < 225.0D) continue;
                double fx = c.x - at.x, fz = c.z - at.z;
                double fl = Math.sqrt(fx * fx + fz * fz);
                fx /= Math.max(1.0E-6D, fl);
                fz /= Math.max(1.0E-6D, fl);
                // Where his hand would be, facing the foe from this spot.
                Vec3 handAt = new Vec3(at.x + fx * ahead + fz * aside,
                        at.y + off.y, at.z + fz * ahead - fx * aside);
                if (inBehemoth(owner, at, 4.0D) || !openTo(owner, handAt, foe, 1.0D)) continue;
                boolean straight = EnderSkyPlan.clear(here,
                        new double[] { at.x, at.y + lift, at.z }, getBbWidth() * 0.5, owner::nearBody);
                // Wet he cannot blink, so only straight-reachable spots count.
                if (!straight && wet()) continue;
                if (!roomAt(level, at)) continue;
                // Straight spots beat others; within the same kind the nearer one wins.
                if ((straight && (!bestStraight || dist < bestD))
                        || (!bestStraight && !straight && dist < bestD)) {
                    best = at;
                    bestD = dist;
                    bestStraight = straight;
                }
            }
        }
        return best;
    }

    // ---------------- grasp ----------------

    private void grasp(ServerLevel level, @Nullable LivingEntity foe, int age) {
        // A sky grasp looks its victim up by UUID, ignoring the brain's current foe; an unloaded
        // or non-living one gives null.
        if (skyGrasp) foe = skyVictim != null && level.getEntity(skyVictim) instanceof LivingEntity l ? l : null;
        if (foe != null && age < EnderColossusMoves.GRASP_SEIZE) faceToward(foe.position(), 6.0F);
        if (age == 6) {
            sound(ModSounds.ENDER_COLOSSUS_GRASP.get(), chest(), 12.0F, 1.0F);
        }
        if (age == EnderColossusMoves.GRASP_SEIZE) {
            seized = null;
            BehemothEntity owner = skyGrasp ? skyOwner(level) : null;
            // The seize fails if the foe is gone, over 140 away, unseen, riding or just burst
            // free. A sky grasp also fails with no Behemoth, a blocked line, another's claim or
            // the foe in flight.
            if (foe == null || !foe.isAlive() || chest().distanceTo(centre(foe)) > 140.0D
                    || !sees(foe) || foe.isPassenger()
                    || justBurst(foe)
                    || (skyGrasp && (owner == null
                            || !openTo(owner, hand(0, 1.0F), foe, 1.0D)
                            || takenElsewhere(level, foe)
                            || ColossusHurled.flying(foe)))) {
                if (skyGrasp) {
                    // A failed sky grasp sets skyCd to RETRY and drops his claim.
                    skyCd = EnderSkyPlan.RETRY;
                    if (foe != null) unclaim(level, foe);
                }
                end();
                return;
            }
            seized = foe;
            AncientEnderFx.telekinesis(level, getId(), hand(0, 1.0F), foe.getId(), 54);
            // A successful seize renews the claim for 74 ticks.
            if (skyGrasp) spare(level, foe, 74, getUUID());
        }
        // Enough damage taken during the grasp breaks it.
        if (age > EnderColossusMoves.GRASP_SEIZE && age < EnderColossusMoves.GRASP_HURL && struck >= getMaxHealth() * 0.05F) {
            graspBroken(level);
            return;
        }
        LivingEntity victim = seized;
        // A dead, removed or departed victim is dropped; the move ends only if nothing is held
        // either.
        if (victim != null && (!victim.isAlive() || victim.isRemoved() || victim.level() != level)) {
            seized = null;
            victim = null;
            if (held() == null) { end(); return; }
        }
        // While drawing a sky victim in, let go once the line to it is no longer clear.
        if (skyGrasp && age > EnderColossusMoves.GRASP_SEIZE && age < EnderColossusMoves.GRASP_HELD && victim != null && held() == null && tickCount % 4 == 0) {
            BehemothEntity owner = skyOwner(level);
            if (owner == null || !openTo(owner, hand(0, 1.0F), victim, 1.0D)) {
                seized = null;
                // The released victim gets an unclaimed spare, so no colossus grabs it at once.
                spare(level, victim, EnderSkyPlan.SPARE);
                if (victim instanceof ServerPlayer drawn && !drawn.isPassenger())
                    ColossusGrounding.free(drawn);
                end();
                return;
            }
        }
        // Draw the victim toward his hand, and take hold once it is close.
        if (age > EnderColossusMoves.GRASP_SEIZE && age < EnderColossusMoves.GRASP_HELD && victim != null) {
            // Draws the victim in, taking hold once it is within 6 blocks.
            Vec3 hand = hand(0, 1.0F);
            Vec3 d = hand.subtract(centre(victim));
            double l = d.length();
            if (l < 6.0D && held() == null) {
                takeHold(victim);
            } else if (victim.isAlive()) {
                // Speed is the remaining distance over the remaining ticks, clamped to 1.2 to 4
                // blocks per tick. For example, 60 blocks with 20 ticks left gives 3.
                Vec3 v = d.scale(Math.min(4.0D, Math.max(1.2D, l / Math.max(1, EnderColossusMoves.GRASP_HELD - age)))
                        / Math.max(0.001D, l));
                victim.setDeltaMovement(v);
                victim.hasImpulse = true;
                victim.hurtMarked = true;
                victim.fallDistance = 0;
                if (victim instanceof ServerPlayer p) ColossusGrounding.ground(p, 20);
            }
        }
        // At GRASP_HELD he takes hold whatever the distance, if the victim still lives.
        if (age == EnderColossusMoves.GRASP_HELD && victim != null && held() == null && victim.isAlive()) {
            takeHold(victim);
        }
        LivingEntity holding = held();
        // A sky victim carried into the Behemoth's body is pushed out and let go.
        if (skyGrasp && holding != null && age >= EnderColossusMoves.GRASP_HELD && age < EnderColossusMoves.GRASP_HURL && tickCount % 4 == 0) {
            BehemothEntity owner = skyOwner(level);
            Vec3 c = centre(holding);
            if (owner != null && owner.nearBody(c.x, c.y, c.z, holding.getBbWidth() * 0.5 + 1.0)) {
                seized = null;
                double[] out = away(owner, c);
                // Pushes it out at 2.4 blocks per tick, slightly downward.
                letGo(new Vec3(out[0] * 2.4D, -0.3D, out[1] * 2.4D), 10);
                spare(level, holding, EnderSkyPlan.SPARE);
                end();
                return;
            }
        }
        // The crush.
        if (age >= EnderColossusMoves.GRASP_HELD && age < EnderColossusMoves.GRASP_HURL && holding != null && (age - EnderColossusMoves.GRASP_HELD) % EnderColossusMoves.GRASP_CRUSH_EVERY == 0) {
            holding.invulnerableTime = 0;
            holding.hurt(ColossusSpecialDamage.of(this, this, "saisie"), EnderColossusMoves.CRUSH_DAMAGE);
            sound(ModSounds.ENDER_COLOSSUS_CRUSH.get(), hand(0, 1.0F), 6.0F, 0.9F + random.nextFloat() * 0.2F);
        }
        if (age == EnderColossusMoves.GRASP_HURL) {
            seized = null;
            // A sky victim is thrown by throwDown; others are slammed or hurled by direction.
            if (holding != null && skyGrasp) {
                holding.invulnerableTime = 0;
                holding.hurt(ColossusSpecialDamage.of(this, this, "saisie"), EnderColossusMoves.HURL_DAMAGE);
                throwDown(level, holding);
                sound(ModSounds.ENDER_COLOSSUS_HURL.get(), hand(0, 1.0F), 12.0F, 0.8F);
            } else if (holding != null) {
                // Slam down when aloft or the victim is high, otherwise hurl it away.
                boolean down = !onGround() || heightAboveGround(holding) > 20.0D;
                // Pitch 55 aims down and -15 slightly up; yaw is jittered by up to 20 degrees each
                // way.
                Vec3 dir = Vec3.directionFromRotation(down ? 55.0F : -15.0F,
                        getYRot() + (random.nextFloat() - 0.5F) * 40.0F);
                Vec3 v = dir.scale(down ? 4.0D : 3.6D);
                holding.invulnerableTime = 0;
                holding.hurt(ColossusSpecialDamage.of(this, this, "saisie"), EnderColossusMoves.HURL_DAMAGE);
                // The velocity is 4 blocks per tick for a slam and 3.6 for a hurl.
                letGo(v, 60);
                sound(ModSounds.ENDER_COLOSSUS_HURL.get(), hand(0, 1.0F), 12.0F, 0.9F);
            }
        }
    }

    /** The grasp breaks: the victim is set down gently and the move ends. */
    private void graspBroken(ServerLevel level) {
        // A sky victim gets an unclaimed spare before being set down.
        if (skyGrasp && seized != null) spare(level, seized, EnderSkyPlan.SPARE);
        // A riding victim is left alone; others are set to sink slowly with no fall damage.
        if (seized != null && !seized.isPassenger()) {
            seized.setDeltaMovement(new Vec3(0, -0.2D, 0));
            seized.hasImpulse = true;
            seized.hurtMarked = true;
            seized.fallDistance = 0;
            if (seized instanceof ServerPlayer drawn) ColossusGrounding.free(drawn);
        }
        seized = null;
        letGo(new Vec3(0, -0.2D, 0), 0);
        sound(ModSounds.ENDER_COLOSSUS_HURT.get(), chest(), 10.0F, 0.8F);
        end();
    }

    @Override
    protected boolean grips(LivingEntity e) {
        // True only for the seized entity, not riding, between seize and hurl.
        return action == EnderColossusMoves.GRASP && seized == e && !e.isPassenger() && age() >= EnderColossusMoves.GRASP_SEIZE && age() < EnderColossusMoves.GRASP_HURL;
    }

    @Override
    protected void burstOut(ServerLevel level, LivingEntity victim) {
        // The victim bursting out breaks the grasp only inside the seize-to-hurl window.
        if (action == EnderColossusMoves.GRASP && (seized == victim || held() == victim) && age() >= EnderColossusMoves.GRASP_SEIZE && age() < EnderColossusMoves.GRASP_HURL) {
            graspBroken(level);
        }
    }

    /** Hurls a sky victim down along a planned path to the ground, or simply away from the Behemoth. */
    private void throwDown(ServerLevel level, LivingEntity victim) {
        // Releases the victim first, then hurls it along a planned path or, failing that, straight
        // out.
        Vec3 from = centre(victim);
        BehemothEntity owner = skyOwner(level);
        letGo(Vec3.ZERO, 0);
        if (!victim.isAlive() || victim.isRemoved()) return;
        double[] away = away(owner, from);
        // With no Behemoth no path is planned and the fallback push is used.
        double[][] way = owner == null ? null : skyWay(level, victim, owner, from, away);
        if (way != null) {
            // Flight ticks come from the length of the planned start-bend-end path.
            int ticks = EnderSkyPlan.ticks(EnderSkyPlan.length(way[0], way[1], way[2]));
            if (ColossusFlingEntity.hurlDown(level, this, victim, from, new Vec3(way[1][0], way[1][1], way[1][2]),
                    new Vec3(way[2][0], way[2][1], way[2][2]), ticks, THROWN_DOWN) != null) {
                // A successful fling spares the victim for its flight plus SPARE.
                spare(level, victim, ticks + EnderSkyPlan.SPARE);
                return;
            }
        }
        // Fallback: pushed outward at 3.2 blocks per tick and 0.6 down.
        Vec3 v = new Vec3(away[0] * 3.2D, -0.6D, away[1] * 3.2D);
        victim.setDeltaMovement(v);
        victim.hasImpulse = true;
        victim.hurtMarked = true;
        victim.fallDistance = 0.0F;
        ColossusHurled.hurl(victim, this, v);
        spare(level, victim, EnderSkyPlan.SPARE);
    }

    /** A path (start, bend, end) from the victim to a landing spot, clear of the Behemoth and of unloaded ground. */
    @Nullable
    private double[][] skyWay(ServerLevel level, LivingEntity victim, BehemothEntity owner, Vec3 from, double[] away) {
        // Tries landing spots beside other colossi first, then spots below; for each list it tries
        // every spot straight, then every spot with a bend. The first path found wins.
        double half = victim.getBbHeight() * 0.5;
        double margin = victim.getBbWidth() * 0.5 + EnderSkyPlan.CLEAR;
        double[] f = { from.x, from.y, from.z };
        // Columns that are not entity-ticking count as solid, so no path ends over unloaded
        // ground.
        EnderSkyPlan.Solid solid = (x, y, z, m) -> owner.nearBody(x, y, z, m)
                || !level.isPositionEntityTicking(BlockPos.containing(x, 0.0D, z));
        for (List<Vec3> spots : List.of(besideOwn(level, victim, owner), below(level, victim, owner, away))) {
            for (int pass = 0; pass < 2; pass++) {
                for (Vec3 spot : spots) {
                    // Path targets the victim's centre standing at the landing spot.
                    double[] t = { spot.x, spot.y + half, spot.z };
                    double[] bend = pass == 0 ? EnderSkyPlan.straight(f, t, margin, solid)
                            : EnderSkyPlan.bend(f, t, away, margin, solid);
                    if (bend != null) return new double[][] { f, bend, t };
                }
            }
        }
        return null;
    }

    /**
     * Always false when not bonded.
     */
    private boolean inBehemoth(ServerLevel level, Vec3 at, double room) {
        BehemothEntity owner = skyOwner(level);
        return owner != null && inBehemoth(owner, at, room);
    }

    private boolean inBehemoth(BehemothEntity owner, Vec3 at, double room) {
        double margin = getBbWidth() * 0.5 + room;
        // Tests at 10%, 45% and 80% of his height, widened by half his width plus room.
        for (double k : new double[] { 0.1D, 0.45D, 0.8D }) {
            if (owner.nearBody(at.x, at.y + getBbHeight() * k, at.z, margin)) return true;
        }
        return false;
    }

    /** Flat unit direction from the Behemoth's body (or from him) toward a point. */
    private double[] away(@Nullable BehemothEntity owner, Vec3 at) {
        // With no Behemoth or no body centre, the direction is measured from him.
        Vec3 mid = owner == null ? null : owner.bodyCentre();
        double x = mid == null ? at.x - getX() : at.x - mid.x;
        double z = mid == null ? at.z - getZ() : at.z - mid.z;
        double l = Math.sqrt(x * x + z * z);
        // A point almost at the centre falls back to his facing direction.
        if (l < 0.001D) {
            Vec3 f = Vec3.directionFromRotation(0, getYRot());
            return new double[] { f.x, f.z };
        }
        return new double[] { x / l, z / l };
    }

    /** Landing spots beside the other bonded colossi near the victim, the most crowded first. */
    private List<Vec3> besideOwn(ServerLevel level, LivingEntity victim, BehemothEntity owner) {
        List<Vec3> out = new ArrayList<>();
        List<ColossusEntity> own = new ArrayList<>();
        // Collects other living, bonded colossi that are not Ender colossi, within THROW_FAR of
        // the victim on the flat.
        for (UUID id : BehemothColossi.get(level).members(level)) {
            if (level.getEntity(id) instanceof ColossusEntity c
                    && c != this && !(c instanceof EnderColossusEntity) && c.isAlive() && c.bonded()) {
                double dx = c.getX() - victim.getX();
                double dz = c.getZ() - victim.getZ();
                if (dx * dx + dz * dz <= EnderSkyPlan.THROW_FAR * EnderSkyPlan.THROW_FAR) own.add(c);
            }
        }
        Map<ColossusEntity, Integer> crowd = new HashMap<>();
        for (ColossusEntity c : own) {
            int n = 0;
            for (ColossusEntity o : own) {
                // Crowd is how many of the others stand within 120 blocks (14400 squared) of each.
                if (o != c && o.distanceToSqr(c) <= 14400.0D) n++;
            }
            crowd.put(c, n);
        }
        // Most crowded first; ties go to the one nearer the victim.
        own.sort((p, q) -> {
            int byCrowd = Integer.compare(crowd.get(q), crowd.get(p));
            return byCrowd != 0 ? byCrowd : Double.compare(p.distanceToSqr(victim), q.distanceToSqr(victim));
        });
        for (ColossusEntity c : own) {
            Vec3 spot = besideOne(level, owner, c, victim);
            if (spot == null) continue;
            out.add(spot);
            // Stops at three spots.
            if (out.size() >= 3) break;
        }
        return out;
    }

    /** Landing spots under the victim and further away from the Behemoth. */
    private List<Vec3> below(ServerLevel level, LivingEntity victim, BehemothEntity owner, double[] away) {
        List<Vec3> out = new ArrayList<>();
        // Spots straight under the victim and 70, 150 and 260 blocks farther from the Behemoth.
        for (double far : new double[] { 0.0D, 70.0D, 150.0D, 260.0D }) {
            Vec3 spot = skyGround(level, owner, victim.getX() + away[0] * far, victim.getY(),
                    victim.getZ() + away[1] * far);
            if (spot != null) out.add(spot);
        }
        return out;
    }

    @Nullable
    private Vec3 besideOne(ServerLevel level, BehemothEntity owner, ColossusEntity c, LivingEntity victim) {
        double dx = victim.getX() - c.getX();
        double dz = victim.getZ() - c.getZ();
        // Directly above the colossus, a random base angle is used.
        double base = Math.abs(dx) + Math.abs(dz) < 0.001D ? random.nextDouble() * Math.PI * 2.0D
                : Math.atan2(dz, dx);
        for (int i = 0; i < 8; i++) {
            // Eight angles in 36-degree steps around the direction from the colossus to the
            // victim.
            double a = base + (i % 2 == 0 ? 1 : -1) * ((i + 1) / 2) * (Math.PI / 5.0D);
            // Distance from the colossus is half its width plus a random amount from BESIDE_MIN to
            // BESIDE_MAX.
            double r = c.getBbWidth() * 0.5 + EnderSkyPlan.BESIDE_MIN + random.nextDouble() * (EnderSkyPlan.BESIDE_MAX - EnderSkyPlan.BESIDE_MIN);
            // Searches from 40 above the colossus or from the victim's height, whichever is
            // higher.
            Vec3 spot = skyGround(level, owner, c.getX() + Math.cos(a) * r, Math.max(c.getY() + 40.0D, victim.getY()),
                    c.getZ() + Math.sin(a) * r);
            if (spot != null) return spot;
        }
        return null;
    }

    /** Dry ground below a point, on the Behemoth's layer and clear of his body. */
    @Nullable
    private static Vec3 skyGround(ServerLevel level, BehemothEntity owner, double x, double from, double z) {
        BlockPos column = BlockPos.containing(x, from, z);
        // Columns that are not entity-ticking are refused.
        if (!level.isPositionEntityTicking(column)) return null;
        // Without a ceiling, the search starts at most 2 above the heightmap top, so the first
        // ground found is the surface.
        if (!level.dimensionType().hasCeiling()) {
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
            from = Math.min(from, top + 2.0D);
        }
        // Searches at least 8 blocks down, or down to the world floor.
        double g = groundBelow(level, x, from, z, Math.max(8.0D, from - level.getMinBuildHeight()));
        // The ground must be on the same layer as the Behemoth.
        if (Double.isNaN(g) || !AbyssDimensions.sameLayer(level, owner.getY(), g)) return null;
        BlockPos at = BlockPos.containing(x, g + 0.5D, z);
        // Fluid at the spot or just below it is refused.
        if (!level.getFluidState(at).isEmpty() || !level.getFluidState(at.below()).isEmpty()) return null;
        // The Behemoth's body may not be near at 1 or 14 blocks above the ground.
        if (owner.nearBody(x, g + 1.0D, z, EnderSkyPlan.CLEAR) || owner.nearBody(x, g + 14.0D, z, EnderSkyPlan.CLEAR)) return null;
        return new Vec3(x, g, z);
    }

    // ---------------- rift ----------------

    private void rift(ServerLevel level, @Nullable LivingEntity foe, int age) {
        if (foe != null && age < EnderColossusMoves.RIFT_SLASH) faceToward(foe.position(), 5.0F);
        if (age == EnderColossusMoves.RIFT_SLASH) {
            sound(ModSounds.ENDER_COLOSSUS_RIFT.get(), position(), 14.0F, 1.0F);
            // Rifts start 10 blocks ahead of his feet.
            Vec3 from = position().add(Vec3.directionFromRotation(0, getYRot()).scale(10.0D));
            Vec3 aim = foe != null ? foe.position() : from.add(Vec3.directionFromRotation(0, getYRot()).scale(60.0D));
            double base = Math.atan2(aim.z - from.z, aim.x - from.x);
            // Five rifts fanned toward the foe.
            for (int i = -2; i <= 2; i++) {
                // Fanned 0.22 radians apart, about 12.6 degrees, so the five span -0.44 to +0.44
                // around the foe.
                double a = base + i * 0.22D;
                Vec3 end = new Vec3(from.x + Math.cos(a) * EnderColossusMoves.RIFT_LENGTH_BLOCKS, from.y, from.z + Math.sin(a) * EnderColossusMoves.RIFT_LENGTH_BLOCKS);
                // A rift with either end in an unloaded chunk is skipped.
                if (!level.isLoaded(BlockPos.containing(end)) || !level.isLoaded(BlockPos.containing(from))) continue;
                double g = groundBelow(level, end.x, end.y + 20.0D, end.z, 60.0D);
                // The far end drops to the ground; without ground it keeps the start's height.
                end = new Vec3(end.x, Double.isNaN(g) ? from.y : g, end.z);
                AncientEnderFx.rift(level, from, end, 22, 22);
                // Erupts 22 ticks later, when the warning effect ends.
                rifts.add(new Rift(from, end, level.getGameTime() + 22L));
            }
        }
    }

    private void erupt(ServerLevel level, Rift r) {
        AncientEnderFx.riftErupt(level, r.from(), r.to());
        sound(ModSounds.ENDER_COLOSSUS_ERUPT.get(), r.from().lerp(r.to(), 0.5D), 14.0F, 0.9F);
        Vec3 d = r.to().subtract(r.from());
        double len = d.length();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(r.from(), r.to()).inflate(6.0D, 12.0D, 6.0D), this::isFoe)) {
            // t is the foe's projection onto the line, clamped to the segment.
            double t = Mth.clamp(e.position().subtract(r.from()).dot(d) / (len * len), 0.0D, 1.0D);
            Vec3 on = r.from().add(d.scale(t));
            // Hits foes within 5 blocks of the line on the flat and no more than 6 above ground.
            if (on.distanceTo(new Vec3(e.getX(), on.y, e.getZ())) <= 5.0D && heightAboveGround(e) <= 6.0D) {
                pierce(e, EnderColossusMoves.RIFT_DAMAGE, "faille", on, 0.6D, 2.2D);
            }
        }
        // Four small explosions at the quarter points and the far end, none at the start.
        for (int i = 1; i <= 4; i++) {
            Vec3 at = r.from().lerp(r.to(), i / 4.0D);
            CreeperBlasts.explode(level, this, at.add(0, 0.5D, 0), 3.5F, false);
        }
    }

    // ---------------- gaze ----------------

    private void gaze(ServerLevel level, @Nullable LivingEntity foe, int age) {
        if (foe != null && age < EnderColossusMoves.GAZE_FIRE) faceToward(foe.position(), 5.0F);
        if (age == EnderColossusMoves.GAZE_FIRE) {
            // The beam's sweep is centred on the foe, or 80 blocks ahead and slightly down with no
            // foe.
            Vec3 target = foe != null ? centre(foe)
                    : chest().add(Vec3.directionFromRotation(20.0F, getYRot()).scale(80.0D));
            Vec3 side = Vec3.directionFromRotation(0, getYRot() + 90.0F).scale(24.0D);
            boolean flip = random.nextBoolean();
            // Sweeps 48 blocks across, from one side to the other, in a random direction.
            beamFrom = target.add(flip ? side : side.reverse());
            beamTo = target.add(flip ? side.reverse() : side);
            AncientEnderFx.colossusBeam(level, getId(), beamFrom, beamTo, 46);
            sound(ModSounds.ENDER_COLOSSUS_BEAM.get(), eyes(1.0F), 16.0F, 1.0F);
        }
        if (age > EnderColossusMoves.GAZE_FIRE && age <= EnderColossusMoves.GAZE_END) {
            // Sweep fraction from 0 to 1 over the 46 ticks after firing.
            float f = (age - EnderColossusMoves.GAZE_FIRE) / 46.0F;
            Vec3 eye = eyes(1.0F);
            Vec3 sweep = beamFrom.lerp(beamTo, f);
            Vec3 dir = sweep.subtract(eye).normalize();
            Vec3 far = eye.add(dir.scale(EnderColossusMoves.GAZE_RANGE));
            // Shorten the beam until its end lies in a loaded chunk.
            double reach = EnderColossusMoves.GAZE_RANGE;
            // Steps back 32 blocks at a time until the far end's chunk exists. For example, if
            // GAZE_RANGE were 100, ends at 100, 68, 36 and 4 would be tried.
            while (reach > 16.0D && !level.hasChunk(Mth.floor(far.x) >> 4, Mth.floor(far.z) >> 4)) {
                far = eye.add(dir.scale(reach - 32.0D));
                reach -= 32.0D;
            }
            BlockHitResult hit = SableCompat.clip(level,
                    new ClipContext(eye, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            // The beam ends at the first block hit, or at its full length when nothing is hit.
            Vec3 impact = hit.getType() == HitResult.Type.MISS ? far : hit.getLocation();
            // Damage every 4 ticks to foes whose centre lies within 3.5 plus their width of the
            // beam.
            if (age % 4 == 0) {
                Vec3 seg = impact.subtract(eye);
                double len = seg.length();
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(eye, impact).inflate(4.0D), this::isFoe)) {
                    Vec3 c = centre(e);
                    double t = Mth.clamp(c.subtract(eye).dot(seg) / (len * len), 0.0D, 1.0D);
                    if (eye.add(seg.scale(t)).distanceTo(c) <= 3.5D + e.getBbWidth()) {
                        pierce(e, EnderColossusMoves.BEAM_DAMAGE, "regard", eye, 0.8D, 0.3D);
                    }
                }
            }
            // Where the beam meets a block, an explosion every 3 ticks.
            if (hit.getType() != HitResult.Type.MISS && age % 3 == 0) {
                CreeperBlasts.explode(level, this, impact, 3.0F, true);
            }
        }
    }

    // ---------------- rip ----------------

    private void rip(ServerLevel level, @Nullable LivingEntity foe, int age) {
        if (foe != null && age < EnderColossusMoves.RIP_THROW) faceToward(foe.position(), 4.0F);
        if (age == EnderColossusMoves.RIP_PLUNGE) {
            // Tears up ground 16 blocks ahead.
            Vec3 front = position().add(Vec3.directionFromRotation(0, getYRot()).scale(16.0D));
            double g = groundBelow(level, front.x, front.y + 10.0D, front.z, 30.0D);
            Vec3 at = new Vec3(front.x, Double.isNaN(g) ? getY() : g, front.z);
            BlockPos under = BlockPos.containing(at.x, at.y - 1.0D, at.z);
            BlockState surface = level.getBlockState(under);
            // Only plain ground is kept as the clod's block; anything else is thrown as dirt.
            clod = plainGround(surface) ? surface : Blocks.DIRT.defaultBlockState();
            sound(ModSounds.ENDER_COLOSSUS_RIP.get(), at, 14.0F, 0.9F);
            // The crater is dug only when terrain damage is allowed; the clod is thrown either
            // way.
            if (ColossusTerrain.grief(level, this)) {
                ColossusTerrain.crater(level, this, at, EnderColossusMoves.RIP_RADIUS, 5.6000000000000005D, false, random, 1500);
            }
            AncientEnderFx.clodHeld(level, getId(), at, 28, EnderColossusMoves.RIP_RADIUS, Block.getId(clod));
        }
        if (age == EnderColossusMoves.RIP_THROW && clod != null) {
            Vec3 from = between(1.0F);
            Vec3 to = foe != null ? foe.position()
                    : position().add(Vec3.directionFromRotation(0, getYRot()).scale(90.0D));
            // Lead the throw by the foe's motion.
            if (foe != null) {
                Vec3 v = foe.getDeltaMovement();
                // For server players, the position change since last tick is used, with the
                // vertical part dropped.
                if (foe instanceof ServerPlayer) v = new Vec3(foe.getX() - foe.xOld, 0, foe.getZ() - foe.zOld);
                // Leads by the foe's velocity over 60% of the flight time. For example, 90 blocks
                // at RIP_SPEED 3 is 30 ticks, so the lead is 18 ticks of motion.
                to = to.add(v.scale(from.distanceTo(to) / EnderColossusMoves.RIP_SPEED * 0.6D));
            }
            // At least 8 ticks in flight.
            int ticks = Math.max(8, (int) Math.ceil(from.distanceTo(to) / EnderColossusMoves.RIP_SPEED));
            clods.add(new Clod(from, to, level.getGameTime(), ticks, clod, new HashSet<>()));
            AncientEnderFx.clodThrown(level, from, to, ticks, EnderColossusMoves.RIP_RADIUS, Block.getId(clod));
            sound(ModSounds.ENDER_COLOSSUS_THROW.get(), from, 12.0F, 0.9F);
            // Cleared so a second throw cannot reuse it.
            clod = null;
        }
    }

    private static boolean plainGround(BlockState state) {
        // Dirt, stone bases, sand, gravel, end stone, snow, clay and terracotta count as plain.
        return state.is(BlockTags.DIRT) || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.BASE_STONE_NETHER) || state.is(BlockTags.SAND) || state.is(Blocks.GRAVEL)
                || state.is(Blocks.END_STONE) || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.CLAY)
                || state.is(Blocks.TERRACOTTA);
    }

    private void clodLands(ServerLevel level, Clod c) {
        Vec3 at = c.to();
        sound(ModSounds.ENDER_COLOSSUS_IMPACT.get(), at, 16.0F, 0.9F);
        AncientEnderFx.voidBlast(level, at.add(0, 1.0D, 0), 2.5F);
        for (LivingEntity e : foesNear(at, 14.0D)) {
            // Damage and knockback fall from full at the centre to half at 14 blocks. For example,
            // at 7 blocks k is 0.75.
            double k = 1.0D - 0.5D * Math.min(1.0D, centre(e).distanceTo(at) / 14.0D);
            pierce(e, EnderColossusMoves.CLOD_DAMAGE * (float) k, "motte", at, 2.8D * k, 1.2D * k);
        }
        // Blast at the landing point, whether or not anyone was hit.
        CreeperBlasts.explode(level, this, at.add(0, 0.5D, 0), 6.0F, false);
    }

    // ---------------- starfall ----------------

    private void starfall(ServerLevel level, @Nullable LivingEntity foe, int age) {
        // Sound and sky rift at age 4, before the first volley.
        if (age == 4) {
            sound(ModSounds.ENDER_COLOSSUS_STARFALL.get(), eyes(1.0F), 20.0F, 1.0F);
            AncientEnderFx.skyRift(level, position().add(0, 90.0D, 0), 3.0F, EnderColossusMoves.STARFALL_LENGTH);
        }
        // Volleys every STARFALL_EVERY ticks from STARFALL_FROM to STARFALL_TO.
        if (age >= EnderColossusMoves.STARFALL_FROM && age <= EnderColossusMoves.STARFALL_TO && (age - EnderColossusMoves.STARFALL_FROM) % EnderColossusMoves.STARFALL_EVERY == 0) {
            List<LivingEntity> foes = foesNear(position(), 140.0D);
            // Two stars a volley: one aimed ahead of a foe, one at random.
            for (int k = 0; k < 2; k++) {
                Vec3 at;
                if (!foes.isEmpty() && k == 0) {
                    LivingEntity target = foes.get(random.nextInt(foes.size()));
                    Vec3 v = target instanceof ServerPlayer
                            ? new Vec3(target.getX() - target.xOld, 0, target.getZ() - target.zOld)
                            : target.getDeltaMovement();
                    // Leads the target by 18 ticks of motion, plus up to 5 blocks of random offset
                    // each way.
                    at = target.position().add(v.scale(18.0D))
                            .add((random.nextDouble() - 0.5D) * 10.0D, 0, (random.nextDouble() - 0.5D) * 10.0D);
                } else {
                    double a = random.nextDouble() * Math.PI * 2.0D;
                    // The random star falls 20 to 110 blocks from him.
                    double r = 20.0D + random.nextDouble() * 90.0D;
                    at = position().add(Math.cos(a) * r, 0, Math.sin(a) * r);
                }
                // Stars over unloaded ground are skipped.
                if (!level.isLoaded(BlockPos.containing(at))) continue;
                double g = groundBelow(level, at.x, at.y + 40.0D, at.z, 120.0D);
                Vec3 ground = new Vec3(at.x, Double.isNaN(g) ? at.y : g, at.z);
                // Falls from 160 blocks up, offset up to 30 blocks each way, and lands 20 ticks
                // later.
                Vec3 sky = ground.add((random.nextDouble() - 0.5D) * 60.0D, 160.0D, (random.nextDouble() - 0.5D) * 60.0D);
                AncientEnderFx.meteor(level, sky, ground, 20, 2.2F);
                stars.add(new Star(ground, level.getGameTime() + 20L));
            }
        }
    }

    private void starLands(ServerLevel level, Star s) {
        AncientEnderFx.voidBlast(level, s.at().add(0, 1.0D, 0), 1.8F);
        // Every foe within 9 blocks takes full damage.
        for (LivingEntity e : foesNear(s.at(), 9.0D)) {
            pierce(e, EnderColossusMoves.STAR_DAMAGE, "etoile", s.at(), 1.6D, 1.0D);
        }
        CreeperBlasts.explode(level, this, s.at().add(0, 0.5D, 0), 4.5F, false);
    }

    // ---------------- gravity ----------------

    private void gravity(ServerLevel level, @Nullable LivingEntity foe, int age) {
        // Chest point for sounds; lifting and crushing are measured from his feet.
        Vec3 at = chest();
        if (age == EnderColossusMoves.GRAVITY_LIFT) {
            sound(ModSounds.ENDER_COLOSSUS_GRAVITY_LIFT.get(), at, 16.0F, 1.0F);
            AncientEnderFx.gravityLift(level, position(), EnderColossusMoves.GRAVITY_RADIUS, 60);
            // Foes within the radius at the lift are the only ones affected until the crush.
            lifted.clear();
            lifted.addAll(foesNear(position(), EnderColossusMoves.GRAVITY_RADIUS));
        }
        // Lift foes under open sky.
        if (age > EnderColossusMoves.GRAVITY_LIFT && age < EnderColossusMoves.GRAVITY_CRUSH) {
            for (LivingEntity e : lifted) {
                if (e.isAlive() && !e.isRemoved() && e.level() == level
                        && level.canSeeSky(BlockPos.containing(e.getX(), e.getEyeY() + 1.0D, e.getZ()))) {
                    Vec3 v = e.getDeltaMovement();
                    // Horizontal motion is damped to 80%; upward speed grows by 0.12 per tick up
                    // to 0.55.
                    e.setDeltaMovement(v.x * 0.8D, Math.min(0.55D, v.y + 0.12D), v.z * 0.8D);
                    e.hasImpulse = true;
                    e.hurtMarked = true;
                    e.fallDistance = 0.0F;
                }
            }
        }
        // Then slam them down, harder the higher they are.
        if (age == EnderColossusMoves.GRAVITY_CRUSH) {
            sound(ModSounds.ENDER_COLOSSUS_GRAVITY_CRUSH.get(), at, 20.0F, 1.0F);
            AncientEnderFx.gravityCrush(level, position(), EnderColossusMoves.GRAVITY_RADIUS);
            for (LivingEntity e : lifted) {
                if (e.isAlive() && !e.isRemoved() && e.level() == level) {
                    double up = heightAboveGround(e);
                    // Extra damage is 60 per block above ground, capped at GRAVITY_HEIGHT_DAMAGE.
                    // For example, 10 blocks up adds 600 before the cap.
                    pierce(e, EnderColossusMoves.GRAVITY_DAMAGE + (float) Math.min(EnderColossusMoves.GRAVITY_HEIGHT_DAMAGE, up * 60.0D), "gravite", e.position().add(0, 4.0D, 0),
                            0.0D, 0.0D);
                    // Then they are driven down at 5 blocks per tick.
                    e.setDeltaMovement(0.0D, -5.0D, 0.0D);
                    e.hurtMarked = true;
                }
            }
            lifted.clear();
        }
    }

    // ---------------- stasis ----------------

    private void stasis(ServerLevel level, @Nullable LivingEntity foe, int age) {
        if (age == EnderColossusMoves.STASIS_CLAP) {
            sound(ModSounds.ENDER_COLOSSUS_STASIS.get(), chest(), 20.0F, 1.0F);
            AncientEnderFx.stasis(level, chest(), 70, EnderColossusMoves.STASIS_RADIUS);
            // Any earlier freeze is undone before the new one.
            thaw();
            // Foes within STASIS_RADIUS of the chest at the clap are the only ones frozen.
            frozenFoes.addAll(foesNear(chest(), EnderColossusMoves.STASIS_RADIUS));
            for (LivingEntity e : frozenFoes) {
                frozenAt.add(e.position());
                freezeAttribute(e, Attributes.MOVEMENT_SPEED);
                freezeAttribute(e, Attributes.JUMP_STRENGTH);
                freezeAttribute(e, Attributes.FLYING_SPEED);
                for (int i = 0; i < 4; i++) {
                    double a = i * Math.PI / 2.0D + random.nextDouble() * 0.5D;
                    Vec3 at = centre(e).add(Math.cos(a) * 10.0D, 4.0D + random.nextDouble() * 6.0D, Math.sin(a) * 10.0D);
                    Vec3 v = centre(e).subtract(at).normalize().scale(2.5D);
                    // Four lances per foe, converging from 10 blocks out and 4 to 10 blocks up.
                    AncientEnderFx.lance(level, at, v, 70, 5);
                }
            }
        }
        // Hold every frozen foe where it stood.
        if (age > EnderColossusMoves.STASIS_CLAP && age < EnderColossusMoves.STASIS_RESUME) {
            for (int i = 0; i < frozenFoes.size(); i++) {
                LivingEntity e = frozenFoes.get(i);
                Vec3 at = frozenAt.get(i);
                if (!e.isAlive() || e.level() != level) continue;
                e.setDeltaMovement(Vec3.ZERO);
                e.fallDistance = 0.0F;
                // Moved means more than 0.2 blocks away (0.04 squared).
                boolean moved = e.position().distanceToSqr(at) > 0.04D;
                if (e instanceof ServerPlayer p) {
                    // Players are put back through their connection; other mobs are teleported and
                    // their pathing stopped.
                    if (moved) p.connection.teleport(at.x, at.y, at.z, p.getYRot(), p.getXRot());
                } else {
                    if (moved) e.teleportTo(at.x, at.y, at.z);
                    if (e instanceof Mob m) m.getNavigation().stop();
                }
                e.hurtMarked = true;
            }
        }
        // The lances strike whoever is still near where they were frozen.
        if (age == EnderColossusMoves.STASIS_RESUME) {
            sound(ModSounds.ENDER_COLOSSUS_STASIS_END.get(), chest(), 20.0F, 1.0F);
            AncientEnderFx.stasisEnd(level, chest());
            for (int k = 0; k < frozenFoes.size(); k++) {
                LivingEntity e = frozenFoes.get(k);
                // Within 4 blocks of the frozen spot, the foe takes four lance hits with
                // invulnerability cleared before each.
                if (e.isAlive() && e.level() == level && e.position().distanceTo(frozenAt.get(k)) < 4.0D) {
                    for (int i = 0; i < 4; i++) {
                        e.invulnerableTime = 0;
                        e.hurt(ColossusSpecialDamage.of(this, this, "lances"), EnderColossusMoves.LANCE_DAMAGE);
                    }
                    throwAway(e, chest(), 1.2D, 0.6D);
                }
            }
            // Thawed as the lances land, so speed returns after the hits.
            thaw();
        }
    }

    /**
     * Shared modifier id, so thaw() removes exactly what freezeAttribute added.
     */
    private static final ResourceLocation STASIS_FREEZE = ResourceLocation.fromNamespaceAndPath("divinity",
            "ender_colossus_stasis");

    /**
     * -1 with ADD_MULTIPLIED_TOTAL multiplies the final value by zero. The id check avoids adding
     * it twice.
     */
    private static void freezeAttribute(LivingEntity e, Holder<Attribute> attribute) {
        AttributeInstance a = e.getAttribute(attribute);
        if (a != null && !a.hasModifier(STASIS_FREEZE)) {
            a.addTransientModifier(new AttributeModifier(STASIS_FREEZE, -1.0D,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * Removes the freeze from all three attributes of every frozen foe, then empties both lists.
     */
    private void thaw() {
        for (LivingEntity e : frozenFoes) {
            for (Holder<Attribute> attribute : List.of(Attributes.MOVEMENT_SPEED, Attributes.JUMP_STRENGTH,
                    Attributes.FLYING_SPEED)) {
                AttributeInstance a = e.getAttribute(attribute);
                if (a != null) a.removeModifier(STASIS_FREEZE);
            }
        }
        frozenFoes.clear();
        frozenAt.clear();
    }

    // ---------------- dive ----------------

    private void dive(ServerLevel level, @Nullable LivingEntity foe, int age) {
        // Rise while tracking the landing spot.
        if (age < EnderColossusMoves.DIVE_RISE) {
            // Rises at 1.4 blocks per tick with gravity off.
            setNoGravity(true);
            setDeltaMovement(0.0D, 1.4D, 0.0D);
            hasImpulse = true;
            if (foe != null) {
                faceToward(foe.position(), 8.0F);
                // The landing spot follows the foe only for the first 14 ticks, then is fixed and
                // marked for 30 ticks.
                if (age < 14) {
                    Vec3 spot = landing(level, foe);
                    if (spot != null) marked = spot;
                }
            }
            if (age == 14) AncientEnderFx.colossusBlinkMark(level, marked, 30);
        }
        if (age == EnderColossusMoves.DIVE_RISE) {
            sound(ModSounds.ENDER_COLOSSUS_DIVE.get(), chest(), 20.0F, 1.0F);
            AncientEnderFx.colossusDive(level, getId(), position(), marked, 20);
        }
        if (age > EnderColossusMoves.DIVE_RISE && age < EnderColossusMoves.DIVE_STRIKE) {
            Vec3 to = marked.subtract(position());
            int left = EnderColossusMoves.DIVE_STRIKE - age;
            // Velocity is the remaining offset divided by the ticks left, so he reaches the mark
            // at DIVE_STRIKE. For example, 90 blocks with 6 ticks left is 15 per tick.
            setDeltaMovement(to.scale(1.0D / Math.max(1, left)));
            hasImpulse = true;
        }
        if (age == EnderColossusMoves.DIVE_STRIKE) {
            // Snaps to the mark only if it is still a valid landing.
            if (landing(level, marked) != null) teleportTo(marked.x, marked.y, marked.z);
            setDeltaMovement(Vec3.ZERO);
            setNoGravity(false);
            sound(ModSounds.ENDER_COLOSSUS_IMPACT.get(), marked, 22.0F, 0.7F);
            AncientEnderFx.voidBlast(level, marked.add(0, 2.0D, 0), 4.0F);
            AncientEnderFx.shockwave(level, marked, 50.0F, 2.5F);
            for (LivingEntity e : foesNear(marked, 30.0D)) {
                // Damage falls from full at the mark to half at 30 blocks.
                double k = 1.0D - 0.5D * Math.min(1.0D, centre(e).distanceTo(marked) / 30.0D);
                pierce(e, EnderColossusMoves.DIVE_DAMAGE * (float) k, "comete", marked, 3.5D * k, 1.6D * k);
            }
            CreeperBlasts.explode(level, this, marked.add(0, 0.5D, 0), 8.0F, false);
            if (ColossusTerrain.grief(level, this)) {
                // The crater is dug only when terrain damage is allowed.
                ColossusTerrain.crater(level, this, marked, 14.0D, 7.0D, true, random, 4000);
            }
        }
    }

    private void scream(ServerLevel level, int age) {
        // One cry at SCREAM_CRY; its effect scales with the phase.
        if (age == EnderColossusMoves.SCREAM_CRY) {
            sound(ModSounds.ENDER_COLOSSUS_SCREAM.get(), eyes(1.0F), 28.0F, 1.0F);
            AncientEnderFx.colossusScream(level, chest(), Math.max(1, phase));
            for (LivingEntity e : foesNear(chest(), 80.0D)) {
                // Knockback falls to 40% at 80 blocks.
                double k = 1.0D - 0.6D * Math.min(1.0D, centre(e).distanceTo(chest()) / 80.0D);
                throwAway(e, position(), 3.0D * k, 1.0D * k);
            }
        }
    }

    // ---------------- summon ----------------

    /** How many more giants he may summon: at most three alive at once, SUMMON_TOTAL over his life. */
    private int giantsRoom(ServerLevel level) {
        String own = ownTag();
        // Counts his own living giants within 256 blocks by his own tag.
        int alive = level.getEntitiesOfClass(AncientGiantEndermanEntity.class, getBoundingBox().inflate(256.0D),
                g -> g.isAlive() && g.getTags().contains(own)).size();
        // For example, with SUMMON_MOST 3, 1 alive and 8 of 9 summoned, min(2, 1) gives 1.
        return Math.max(0, Math.min(EnderColossusMoves.SUMMON_MOST - alive, SUMMON_TOTAL - summoned));
    }

    private void rallyGiants(ServerLevel level, LivingEntity foe) {
        String own = ownTag();
        // Only living giants with his own tag within 256 blocks.
        for (AncientGiantEndermanEntity g : level.getEntitiesOfClass(AncientGiantEndermanEntity.class,
                getBoundingBox().inflate(256.0D), giant -> giant.isAlive() && giant.getTags().contains(own))) {
            g.stayCalled(level);
            // Retargets only giants not already on this foe.
            if (g.getTarget() != foe) g.callToFight(level, foe);
        }
    }

    private void summon(ServerLevel level, @Nullable LivingEntity foe, int age) {
        if (age == 4) {
            sound(ModSounds.ENDER_COLOSSUS_SUMMON.get(), chest(), 24.0F, 1.0F);
        }
        if (age == EnderColossusMoves.SUMMON_MARK) {
            summonAt.clear();
            // Up to two giants in phase three, otherwise one, never more than the room allows.
            int n = Math.min(giantsRoom(level), phase >= 3 ? 2 : 1);
            Vec3 round = foe != null ? foe.position()
                    : position().add(Vec3.directionFromRotation(0, getYRot()).scale(40.0D));
            for (int i = 0; i < n; i++) {
                Vec3 spot = giantSpot(level, round);
                if (spot != null) {
                    summonAt.add(spot);
                    AncientEnderFx.colossusSummon(level, getId(), spot, 20);
                }
            }
            // With no spot found the move ends early.
            if (summonAt.isEmpty()) end();
        }
        if (age == EnderColossusMoves.SUMMON_CALL) {
            for (Vec3 spot : summonAt) {
                // Room is checked again before each summon, since giants may have appeared since
                // the mark.
                if (giantsRoom(level) <= 0) break;
                float yaw = foe != null
                        ? (float) (Mth.atan2(foe.getZ() - spot.z, foe.getX() - spot.x) * Mth.RAD_TO_DEG) - 90.0F
                        : getYRot();
                Mob giant = ColossusGiants.summon(level, ModEntities.ANCIENT_GIANT_ENDERMAN.get(), spot.x,
                        spot.y, spot.z, yaw, false);
                if (giant instanceof AncientGiantEndermanEntity g) {
                    // Both tags are added: the shared one and his own, which rallying and counting
                    // use.
                    g.addTag(SUMMONED_TAG);
                    g.addTag(ownTag());
                    g.setPersistenceRequired();
                    // Counted only when a giant was actually made.
                    summoned++;
                    AncientEnderFx.blinkIn(level, g.position().add(0, g.getBbHeight() * 0.5D, 0), true);
                    if (foe != null && foe.isAlive()) g.callToFight(level, foe);
                }
            }
            summonAt.clear();
        }
    }

    /** A free landing spot around a point for a giant, apart from the other chosen spots. */
    @Nullable
    private Vec3 giantSpot(ServerLevel level, Vec3 round) {
        EntityType<AncientGiantEndermanEntity> type = ModEntities.ANCIENT_GIANT_ENDERMAN.get();
        for (int i = 0; i < 12; i++) {
            double a = random.nextDouble() * Math.PI * 2.0D;
            // Spots 18 to 34 blocks around the point.
            double r = 18.0D + random.nextDouble() * 16.0D;
            double x = round.x + Math.cos(a) * r;
            double z = round.z + Math.sin(a) * r;
            if (!level.hasChunk(Mth.floor(x) >> 4, Mth.floor(z) >> 4)) continue;
            // Landing is searched from 30 above, and the giant's box, shrunk by 0.3, must be free.
            Vec3 ground = landing(level, new Vec3(x, round.y + 30.0D, z));
            if (ground == null || !level.noCollision(type.getDimensions().makeBoundingBox(ground).deflate(0.3D))) continue;
            for (Vec3 other : summonAt) {
                // Spots closer than 12 blocks to an already chosen one are rejected.
                if (other.distanceTo(ground) < 12.0D) {
                    ground = null;
                    break;
                }
            }
            if (ground != null) return ground;
        }
        return null;
    }

    // ---------------- roar ----------------

    /** Hostile mobs nearby that could be rallied by the roar. */
    private int kinNear(ServerLevel level) {
        // Counts hostile non-colossus mobs within the roar radius that are not targeting him.
        return level.getEntitiesOfClass(Mob.class, getBoundingBox().inflate(EnderColossusMoves.ROAR_RADIUS),
                m -> m != this && m.isAlive() && m instanceof Enemy && !(m instanceof ColossusEntity)
                && m.getTarget() != this).size();
    }

    private void roar(ServerLevel level, int age) {
        // Sound at age 12; the effects fire only at ROAR_CRY.
        if (age == 12) {
            sound(ModSounds.ENDER_COLOSSUS_ROAR.get(), eyes(1.0F), 32.0F, 1.0F);
        }
        if (age != EnderColossusMoves.ROAR_CRY) return;
        Vec3 at = chest();
        AncientEnderFx.colossusRoar(level, getId(), at, EnderColossusMoves.ROAR_RADIUS);
        AABB area = getBoundingBox().inflate(EnderColossusMoves.ROAR_RADIUS);
        // Colossi are enraged, hostile mobs are buffed.
        for (Mob m : level.getEntitiesOfClass(Mob.class, area,
                other -> other != this && other.isAlive() && other.distanceTo(this) <= EnderColossusMoves.ROAR_RADIUS + getBbHeight())) {
            if (m instanceof ColossusEntity c) {
                // Other colossi are enraged for 600 ticks instead of buffed.
                c.enrage(600);
                continue;
            }
            if (m instanceof Enemy && m.getTarget() != this && !(m instanceof BehemothEntity)) {
                // Amplifier 2 is level III strength; the others are level II.
                m.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, EnderColossusMoves.ROAR_BUFF_TICKS, 2), this);
                m.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, EnderColossusMoves.ROAR_BUFF_TICKS, 1), this);
                m.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, EnderColossusMoves.ROAR_BUFF_TICKS, 1), this);
                m.addEffect(new MobEffectInstance(MobEffects.REGENERATION, EnderColossusMoves.ROAR_BUFF_TICKS, 1), this);
            }
        }
        for (LivingEntity e : foesNear(at, EnderColossusMoves.ROAR_RADIUS)) {
            // Armor stands and weak points are never thrown; others must pass the aura's test.
            if (!(e instanceof ArmorStand) && !(e instanceof BehemothWeakPointEntity) && auraHits(e)) {
                // Knockback falls to 40% at the roar's edge.
                double k = 1.0D - 0.6D * Math.min(1.0D, centre(e).distanceTo(at) / EnderColossusMoves.ROAR_RADIUS);
                throwAway(e, position(), 4.5D * k, 1.4D * k);
            }
        }
    }

    // ---------------- black hole ----------------

    private void blackHole(ServerLevel level, @Nullable LivingEntity foe, int age) {
        // Faces the foe until the hole is set.
        if (age < EnderColossusMoves.BLACK_HOLE_SET && foe != null) faceToward(foe.position(), 4.0F);
        if (age == EnderColossusMoves.BLACK_HOLE_RISE) {
            // The struck counter is reset when the channel begins.
            struck = 0.0F;
            sound(ModSounds.ENDER_COLOSSUS_HOLE_GATHER.get(), chest(), 24.0F, 1.0F);
            AncientEnderFx.greatHoleGather(level, getId(), between(1.0F), 120);
            AncientEnderFx.darken(level, position(), 570, 0.85F);
        }
        // The hole opens forty blocks above the ground over the foe.
        if (age == EnderColossusMoves.BLACK_HOLE_SET) {
            Vec3 over = foe != null ? foe.position()
                    : position().add(Vec3.directionFromRotation(0, getYRot()).scale(60.0D));
            // Looks for ground from 10 above the point, up to 200 blocks down; with none, the
            // point's own height is used.
            double g = groundBelow(level, over.x, over.y + 10.0D, over.z, 200.0D);
            double ground = Double.isNaN(g) ? over.y : g;
            // The hole sits BLACK_HOLE_HEIGHT over that ground.
            hole = new Vec3(over.x, ground + EnderColossusMoves.BLACK_HOLE_HEIGHT, over.z);
            AncientEnderFx.greatHole(level, hole, 360, EnderColossusMoves.BLACK_HOLE_PULL);
            sound(ModSounds.ENDER_COLOSSUS_HOLE.get(), hole, 32.0F, 1.0F);
        }
        Vec3 h = hole;
        // Pulls every tick between set and implosion.
        if (h != null && age > EnderColossusMoves.BLACK_HOLE_SET && age < EnderColossusMoves.BLACK_HOLE_IMPLODE) {
            pull(level, h, age);
            if ((age - EnderColossusMoves.BLACK_HOLE_SET) % 60 == 0) {
                // Hum every 60 ticks, rising 0.2 in pitch over 360 ticks.
                sound(ModSounds.ENDER_COLOSSUS_HOLE.get(), h, 32.0F, 0.9F + 0.2F * (age - EnderColossusMoves.BLACK_HOLE_SET) / 360.0F);
            }
        }
        if (age == EnderColossusMoves.BLACK_HOLE_IMPLODE && h != null) implode(level, h);
        // The special claim is released at age 512.
        if (age == 512) ColossusSpecials.release(this);
    }

    /** Draws entities and torn-up ground toward the hole; the pull doubles as it collapses. */
    private void pull(ServerLevel level, Vec3 h, int age) {
        // Strength ramps from 0.2 to 1 over the 80 ticks after set. For example, 40 ticks in gives
        // 0.5.
        float grown = Mth.clamp((age - EnderColossusMoves.BLACK_HOLE_SET) / 80.0F, 0.2F, 1.0F);
        // From age 470 the pull doubles.
        boolean collapsing = age >= 470;
        double k = grown * (collapsing ? 2.0D : 1.0D);
        SableCompat.fieldShips(level, h, EnderColossusMoves.BLACK_HOLE_PULL, 0.02D * k, 0.12D * k, EnderColossusMoves.BLACK_HOLE_MOST, true);
        for (Entity e : level.getEntities(this, new AABB(h, h).inflate(EnderColossusMoves.BLACK_HOLE_PULL), this::pulled)) {
            Vec3 c = e.getBoundingBox().getCenter();
            Vec3 d = h.subtract(c);
            double l = d.length();
            if (l > EnderColossusMoves.BLACK_HOLE_PULL || l < 0.001D) continue;
            Vec3 dir = d.scale(1.0D / l);
            double strength = EnderColossusMoves.holePull(l, grown, collapsing);
            Vec3 v = e.getDeltaMovement();
            double vy = v.y;
            // Grounded living entities far from the hole are pulled only sideways; near ones,
            // non-living ones and airborne ones are also lifted.
            boolean lifted = l < EnderColossusMoves.BLACK_HOLE_LIFT || collapsing && l < EnderColossusMoves.BLACK_HOLE_COLLAPSE_LIFT || !(e instanceof LivingEntity) || !e.onGround();
            if (lifted) vy += dir.y * strength * 1.2D;
            Vec3 pulled = new Vec3(v.x + dir.x * strength, vy, v.z + dir.z * strength);
            // Inside the core, speed is damped to 60%.
            if (l < EnderColossusMoves.BLACK_HOLE_CORE) pulled = pulled.scale(0.6D);
            double speed = pulled.length();
            // Speed is capped at BLACK_HOLE_MOST.
            if (speed > EnderColossusMoves.BLACK_HOLE_MOST) pulled = pulled.scale(EnderColossusMoves.BLACK_HOLE_MOST / speed);
            e.setDeltaMovement(pulled);
            e.hasImpulse = true;
            // Players get hurtMarked so the new velocity reaches their client.
            if (e instanceof Player) e.hurtMarked = true;
            if (lifted) e.fallDistance = 0.0F;
            // Falling blocks within 8.4 blocks are swallowed.
            if (e instanceof FallingBlockEntity block && l < 8.4D) block.discard();
            // Foes inside the core take CORE_DAMAGE every CORE_EVERY ticks.
            if (e instanceof LivingEntity living && l <= EnderColossusMoves.BLACK_HOLE_CORE && age % CORE_EVERY == 0 && isFoe(living)) {
                living.invulnerableTime = 0;
                living.hurt(ColossusSpecialDamage.of(this, this, BLACK_HOLE_CAUSE), CORE_DAMAGE);
            }
        }
        // Tear up the ground around it.
        if (age % 3 == 0 && ColossusTerrain.grief(level, this)) {
            for (int i = 0; i < 3; i++) {
                double a = random.nextDouble() * Math.PI * 2.0D;
                // Ring from 8 blocks out to 8 plus 45% of the pull radius.
                double r = 8.0D + random.nextDouble() * EnderColossusMoves.BLACK_HOLE_PULL * 0.45D;
                double x = h.x + Math.cos(a) * r;
                double z = h.z + Math.sin(a) * r;
                if (!level.isLoaded(BlockPos.containing(x, h.y, z))) continue;
                double g = groundBelow(level, x, h.y, z, 120.0D);
                if (Double.isNaN(g)) continue;
                BlockPos pos = BlockPos.containing(x, g - 0.5D, z);
                if (ColossusTerrain.debris(level, this, pos, h, 0.0D, random)) {
                    for (FallingBlockEntity block : level.getEntitiesOfClass(FallingBlockEntity.class,
                            new AABB(pos).inflate(0.6D))) {
                        // Fresh debris is flung toward the hole at 0.6, plus 0.6 up.
                        block.setDeltaMovement(h.subtract(block.position()).normalize().scale(0.6D).add(0, 0.6D, 0));
                    }
                }
            }
        }
    }

    /** Endermen, giants, the dragon and the Age's minions are his kin and are spared. */
    private static boolean kin(Entity e) {
        // Also spares entities carrying either of the two age tags.
        return e instanceof AncientGiantEndermanEntity || e instanceof EnderMan
                || e instanceof EnderDragon
                || e.getTags().contains("divinity_age_minion")
                || e.getTags().contains("divinity_age_dragon");
    }

    private boolean pulled(Entity e) {
        // Never pulls colossi, their parts, the Behemoth and its weak points, his passengers, kin,
        // or creative and spectator players.
        if (!e.isAlive() || e instanceof ColossusPart || e instanceof ColossusEntity
                || e instanceof BehemothEntity || e instanceof BehemothWeakPointEntity || hasPassenger(e)
                || kin(e) || (e instanceof Player p && (p.isCreative() || p.isSpectator()))) return false;
        // Only living entities and falling blocks are pulled.
        return e instanceof LivingEntity || e instanceof FallingBlockEntity;
    }

    private void implode(ServerLevel level, Vec3 h) {
        // Looks up to 200 blocks below the hole; with no ground, the crater is placed
        // BLACK_HOLE_HEIGHT lower.
        double g = groundBelow(level, h.x, h.y, h.z, 200.0D);
        Vec3 ground = new Vec3(h.x, Double.isNaN(g) ? h.y - EnderColossusMoves.BLACK_HOLE_HEIGHT : g, h.z);
        AncientEnderFx.greatHoleImplode(level, h, EnderColossusMoves.BLACK_HOLE_LETHAL, EnderColossusMoves.BLACK_HOLE_REACH);
        SableCompat.burstShips(level, h, EnderColossusMoves.BLACK_HOLE_REACH, 2.6D, 0.4D);
        sound(ModSounds.ENDER_COLOSSUS_HOLE_IMPLODE.get(), h, 40.0F, 1.0F);
        DamageSource special = ColossusSpecialDamage.of(this, this, BLACK_HOLE_CAUSE);
        // The blast at the hole, then the crater below it.
        GreatCataclysm.start(level, this, h.subtract(0, 4.0D, 0),
                new GreatCataclysm.Settings(0.0D, 0.0D, 0.0D, IMPLOSION_SPEED, IMPLOSION_DAMAGE, EnderColossusMoves.BLACK_HOLE_LETHAL, EnderColossusMoves.BLACK_HOLE_REACH, 154.0D,
                        3.0D, 1.2D), special,
                e -> e == this || e instanceof ColossusEntity || e instanceof BehemothEntity
                || e instanceof BehemothWeakPointEntity || e instanceof ItemEntity || kin(e), true);
        // The crater cataclysm passes zero damage and a filter matching every entity, so it only
        // shapes terrain.
        GreatCataclysm.start(level, this, ground,
                new GreatCataclysm.Settings(IMPLOSION_CRATER, IMPLOSION_DEPTH, IMPLOSION_DOME, IMPLOSION_SPEED, 0.0F,
                        0.0D, 0.0D, 0.0D, 0.0D, 0.0D), special, e -> true,
                true);
        // Cleared so a later cancel finds no hole.
        hole = null;
    }

    @Override
    protected boolean interruptible() {
        // Interruptible only from the rise up to the implosion.
        return action == EnderColossusMoves.BLACK_HOLE && age() >= EnderColossusMoves.BLACK_HOLE_RISE && age() < EnderColossusMoves.BLACK_HOLE_IMPLODE;
    }

    @Override
    protected void interrupted(ServerLevel level) {
        // The break sound plays at the hole, or between his hands before it opens.
        Vec3 at = hole != null ? hole : between(1.0F);
        sound(ModSounds.ENDER_COLOSSUS_HOLE_BREAK.get(), at, 30.0F, 1.0F);
        holeCd = 1200.0F;
        // rest is set after end(), so the 60-tick pause is what remains.
        end();
        rest = 60.0F;
    }

    private void cancelHole() {
        // The break effect plays only if the channel was in its interruptible window.
        if (action == EnderColossusMoves.BLACK_HOLE && age() >= EnderColossusMoves.BLACK_HOLE_RISE && age() < EnderColossusMoves.BLACK_HOLE_IMPLODE && level() instanceof ServerLevel level) {
            AncientEnderFx.greatHoleBreak(level, hole != null ? hole : between(1.0F));
        }
        hole = null;
    }

    /** Lands the rifts, stars and clods whose time has come; flying clods hit what they pass. */
    private void bursts(ServerLevel level) {
        // Game time decides, so each delay runs whether or not he moves.
        long now = level.getGameTime();
        Iterator<Rift> riftIt = rifts.iterator();
        while (riftIt.hasNext()) {
            Rift r = riftIt.next();
            if (now >= r.when()) {
                // Each entry is removed before its effect.
                riftIt.remove();
                erupt(level, r);
            }
        }
        Iterator<Star> starIt = stars.iterator();
        while (starIt.hasNext()) {
            Star s = starIt.next();
            if (now >= s.when()) {
                starIt.remove();
                // A star over an unloaded chunk is dropped without effect.
                if (level.isLoaded(BlockPos.containing(s.at()))) starLands(level, s);
            }
        }
        Iterator<Clod> clodIt = clods.iterator();
        while (clodIt.hasNext()) {
            Clod c = clodIt.next();
            // A clod lands once its flight ticks have passed.
            if (now >= c.start() + c.ticks()) {
                clodIt.remove();
                if (level.isLoaded(BlockPos.containing(c.to()))) clodLands(level, c);
                continue;
            }
            if ((now - c.start()) % 2L == 0L) {
                double f = (double) (now - c.start()) / c.ticks();
                // Arc height is 2 × ticks × f × (1 − f), peaking at the midpoint. For example, a
                // 20-tick throw peaks 10 blocks above the line.
                Vec3 at = c.from().lerp(c.to(), f).add(0, 4.0D * c.ticks() * f * (1.0D - f) * 0.5D, 0);
                for (LivingEntity e : foesNear(at, EnderColossusMoves.RIP_RADIUS)) {
                    // The set's add returns false for a repeat, so each foe is hit once per clod.
                    if (c.hit().add(e.getUUID())) pierce(e, EnderColossusMoves.CLOD_PASS_DAMAGE, "motte", at, 2.0D, 0.8D);
                }
            }
        }
    }

    /** Between leaving and arriving, a blinking colossus is nowhere. */
    public boolean vanished(float partialTick) {
        // Client and server both read the same blink window.
        int a = level().isClientSide ? clientAction() : action;
        float t = level().isClientSide ? clientAge(partialTick) : age();
        return a == EnderColossusMoves.BLINK && t >= EnderColossusMoves.BLINK_OUT && t < EnderColossusMoves.BLINK_IN;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Mid-blink only damage that bypasses invulnerability lands.
        if (vanished(1.0F) && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        // Damage from kin is ignored.
        if (source.getEntity() != null && kin(source.getEntity())) return false;
        if (level() instanceof ServerLevel level) {
            // Projectiles never hurt him: he evades, or blinks at the shooter.
            if (source.is(DamageTypeTags.IS_PROJECTILE)) {
                // Projectiles are noted as attacks but do no damage.
                noteAttacker(source);
                if (!fighting()) {
                    evade(level, source.getEntity());
                } else if (source.getEntity() instanceof Player p && !p.isCreative() && !p.isSpectator()) {
                    // A shooter becomes a threat before being answered.
                    if (!threats.contains(p.getUUID())) becomeThreat(level, p);
                    answer(level, p);
                }
                return false;
            }
            if (source.getEntity() instanceof Player p && !p.isCreative() && !p.isSpectator()) {
                // Health is compared before and after, so only health actually lost counts toward
                // a threat.
                float before = getHealth();
                boolean hurt = super.hurt(source, amount);
                if (hurt) {
                    boolean was = fighting();
                    threatened(level, p, Math.max(0.0F, before - getHealth()));
                    // If the hit did not start a fight, he blinks away.
                    if (!was && !fighting()) evade(level, p);
                }
                return hurt;
            }
        }
        return super.hurt(source, amount);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // He never takes fall damage.
        return false;
    }

    @Override
    protected void end() {
        // Per-move cleanup runs before super.end(), while action still names the ending move.
        if (action == EnderColossusMoves.GRASP && held() != null) letGo(Vec3.ZERO, 0);
        if (action == EnderColossusMoves.GRASP && seized instanceof ServerPlayer drawn && !drawn.isPassenger()) ColossusGrounding.free(drawn);
        if (action == EnderColossusMoves.GRAVITY) lifted.clear();
        if (action == EnderColossusMoves.STASIS) thaw();
        if (action == EnderColossusMoves.BLACK_HOLE) {
            cancelHole();
            ColossusSpecials.release(this);
        }
        if (action == EnderColossusMoves.DIVE) setNoGravity(false);
        // His own sky claim is dropped when the move ends.
        if (skyGrasp && skyVictim != null) {
            Spared sp = SPARED.get(skyVictim);
            if (sp != null && getUUID().equals(sp.by())) SPARED.remove(skyVictim);
        }
        seized = null;
        skyGrasp = false;
        skyVictim = null;
        clod = null;
        summonAt.clear();
        super.end();
    }

    @Override
    public void die(DamageSource source) {
        if (level() instanceof ServerLevel level) {
            // Death effect and claim release happen on the server before the base death.
            AncientEnderFx.colossusDeath(level, getId(), chest());
            ColossusSpecials.release(this);
        }
        super.die(source);
    }

    @Override
    public SoundEvent stepSound() {
        return ModSounds.ENDER_COLOSSUS_STEP.get();
    }

    protected SoundEvent getAmbientSound() {
        return ModSounds.ENDER_COLOSSUS_AMBIENT.get();
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        return ModSounds.ENDER_COLOSSUS_HURT.get();
    }

    protected SoundEvent getDeathSound() {
        return ModSounds.ENDER_COLOSSUS_DEATH.get();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the summon count is saved; threats and cooldowns start fresh after loading.
        tag.putInt("EnderColossusSummoned", summoned);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing key reads as zero.
        summoned = tag.getInt("EnderColossusSummoned");
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // On the server, an open hole, a freeze, a lift and the special claim are all undone
        // before removal.
        if (level() instanceof ServerLevel) {
            cancelHole();
            thaw();
            lifted.clear();
            ColossusSpecials.release(this);
        }
        super.remove(reason);
    }
}
