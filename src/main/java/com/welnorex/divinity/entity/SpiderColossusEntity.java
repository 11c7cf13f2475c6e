/*
 * A giant spider mob whose server side picks and runs attack moves, while both sides pose a rig
 * whose eight feet are placed on the terrain. Each server tick aiStep clears leaves ahead, decays
 * recent damage, moves web shots in flight, smooths the target's velocity for leading shots and
 * looks for incoming projectiles and hurled foes. brain then tries, in order, a dodge, a feast, a
 * bite, backing away, a weighted random move, or stalking. act runs the current move's per-tick
 * work by action id, and end undoes shared state such as gravity, held prey and the silk rope.
 * Leaps follow a precomputed arc with gravity off, then fall and land through landed.
 */
package com.welnorex.divinity.entity;

import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.entity.colossus.ColossusRig;
import com.welnorex.divinity.entity.colossus.SpiderColossusMoves;
import com.welnorex.divinity.entity.colossus.SpiderColossusPose;
import com.welnorex.divinity.entity.colossus.SpiderColossusShape;
import com.welnorex.divinity.entity.colossus.SpiderJumps;
import com.welnorex.divinity.entity.colossus.SpiderLegs;
import com.welnorex.divinity.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Implementing TendonHolder lets the silk rope ask where to anchor (the fangs), how far it reaches
 * and how fast it reels and returns, and lets it report a catch, an arrival or its return back to
 * this body.
 */
public class SpiderColossusEntity extends ColossusEntity implements TendonHolder {

    // numbers
    public static final double HEALTH = 500_000.0;
    public static final float BITE_DAMAGE = 1400.0F;

    /**
     * Each landing pair works in impact: the HIT damage lands within the HIT radius horizontally,
     * and the SHOCK damage reaches anything else out to the SHOCK radius that stands close to the
     * ground. A pounce deals 1600 within 9 blocks and 700 out to 16.
     */
    public static final float POUNCE_HIT = 1600.0F, POUNCE_SHOCK = 700.0F, DIVE_HIT = 2400.0F, DIVE_SHOCK = 1000.0F;
    public static final double POUNCE_HIT_RADIUS = 9.0, POUNCE_SHOCK_RADIUS = 16.0;
    public static final double DIVE_HIT_RADIUS = 10.0, DIVE_SHOCK_RADIUS = 22.0;

    public static final float STAB_DAMAGE = 1200.0F, SWEEP_DAMAGE = 900.0F;
    public static final float SPRAY_HIT = 150.0F;
    public static final float WEB_HIT = 300.0F;
    /**
     * WEB_HOLD is the slowness length in ticks after an ensnare, WEB_LIFE is the lifetime handed
     * to SpiderWebs.zone, and the two zone radii apply when a shot strikes a foe or a block.
     */
    public static final int WEB_HOLD = 80;
    public static final int WEB_LIFE = 300;
    public static final double WEB_ZONE = 3.5, WEB_ZONE_MISS = 3.0;
    public static final float FEAST_BITE = 125.0F;
    /** Half-angle of the spray cone, in degrees. */
    public static final double SPRAY_CONE = 12.0;
    /** Sideways offsets of the venom spills. */
    private static final double[] SPRAY_SPILLS = {0.0, -5.0, 5.0};
    /** Sideways offset of each web shot in a volley. */
    private static final double[] WEB_ACROSS = {0.0, -6.0, 6.0, 0.0};
    /** Per-tick gravity on web shots. */
    public static final double WEB_GRAVITY = 0.05;
    /**
     * A web shot still flying after more than this many ticks is dropped in tickWebShots.
     */
    private static final int WEB_MOST = 80;

    /**
     * Name passed to ColossusSpecialDamage.of for each chewing bite during a feast.
     */
    public static final String FEASTING = "festin";

    // cooldowns
    public static final int POUNCE_CD = 120, HOP_CD = 260, DODGE_CD = 60;
    public static final int DIVE_CD = 500;
    public static final int THREAT_CD = 180, SWEEP_CD = 120, BITE_CD = 50;
    public static final int SPRAY_CD = 300, SPIT_CD = 220, WEBS_CD = 240;
    public static final int EGGS_CD = 700;
    public static final int FEAST_CD = 500, TETHER_CD = 400, SNATCH_CD = 600;
    /**
     * end draws the rest pause as REST_MIN + nextInt(21), so from 12 to 32 ticks inclusive, during
     * which brain picks no new move.
     */
    public static final int REST_MIN = 12, REST_MAX = 32;
    /**
     * Fraction of max health that recent damage must reach to ask for a dodge: with 500000 health
     * that is 3000 damage.
     */
    public static final float DODGE_HURT = 0.006F;
    /**
     * Sentinel aim far below the world; pose forwards an aim to the model only when its y is more
     * than one block above this.
     */
    public static final Vec3 NO_AIM = new Vec3(0.0, -4096.0, 0.0);

    /**
     * Foot placement for all eight legs, fed by the terrain adapter below and read by pose, foot
     * and takeLanded.
     */
    private final SpiderLegs legs = new SpiderLegs();
    /**
     * crouch eases toward the synced low flag each tick; crouchO keeps last tick's value so the
     * client can interpolate.
     */
    private float crouch, crouchO;
    /** Tick the landed count was last taken in. */
    private int landedTaken = -1;
    private boolean wasFlying;
    private final SpiderColossusPose posed = new SpiderColossusPose();
    /**
     * Scratch buffers shared by pose, world and the point helpers; world poses the rig before
     * reading a point, and helpers that read a second point reuse that pose.
     */
    private final double[] footTmp = new double[3], tmpWorld = new double[3];
    private final float[] tmp = new float[3];

    /**
     * Terrain queries for the legs, answered from block collision shapes in the entity's level;
     * leaves count as empty so feet pass through canopies.
     */
    private final SpiderLegs.Terrain terrain = new SpiderLegs.Terrain() {
        private final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

        /** Top of the solid collision at this column. */
        private double top(double x, int by, double z) {
            at.set(Mth.floor(x), by, Mth.floor(z));
            BlockState state = level().getBlockState(at);
            if (state.isAir() || state.is(BlockTags.LEAVES)) {
                return Double.NaN;
            }
            VoxelShape shape
                    = state.getCollisionShape(level(), at);
            return shape.isEmpty() ? Double.NaN : by + shape.max(Direction.Axis.Y);
        }

        @Override
        public double ground(double x, double y, double z, double depth) {
            if (!level().hasChunkAt(BlockPos.containing(x, y, z))) {
                return Double.NaN;
            }
            int from = Mth.floor(y);
            double first = top(x, from, z);
            if (!Double.isNaN(first) && first > y) {
                // Solid above this height: report it as infinitely high.
                return Double.POSITIVE_INFINITY;
            }
            for (int by = from; by >= Mth.floor(y - depth); by--) {
                double t = by == from ? first : top(x, by, z);
                if (!Double.isNaN(t)) {
                    return t;
                }
            }
            return Double.NaN;
        }

        @Override
        public double room(double x, double y, double z, double dx, double dz, double max) {
            if (!level().hasChunkAt(BlockPos.containing(x + dx * max, y, z + dz * max))) {
                return max;
            }
            int by = Mth.floor(y);
            for (double d = 0.0; d < max; d += 0.5) {
                double t = top(x + dx * d, by, z + dz * d);
                if (!Double.isNaN(t) && t > y) {
                    return d;
                }
            }
            return max;
        }
    };

    // -- state
    @Nullable
    private SpiderJumps.Way way;
    /**
     * Game time of takeoff, or -1 when not in flight; end and leap restore gravity when it is
     * cleared.
     */
    private long launched = -1;
    private boolean falling;
    private final double[] wayAt = new double[3];
    /** Landing spot for hops and dodges. */
    private Vec3 leapTo = Vec3.ZERO;
    private int hopsLeft;
    private int hopSide = 1;
    /**
     * Web shots simulated here rather than as entities; each tick of aiStep moves them.
     */
    private final List<WebShot> webShots = new ArrayList<>();
    /**
     * The silk rope while a tether is out; null otherwise, and freeToSnatch and tetherAt need it
     * null.
     */
    @Nullable
    private ColossusTendonEntity silk;
    @Nullable
    private UUID snatched;
    /** Scuttle bursts and pauses. */
    private int burst, pause;
    /** Tick the foe was last seen. */
    private int lastSeen = -1_000;
    @Nullable
    private Vec3 flank;
    private int flankAt;
    private int flankSide = 1;
    /** Target tracking for leading shots. */
    @Nullable
    private UUID tracked;
    /**
     * trackedVel is a smoothed per-tick displacement of the target, used by ahead to lead shots
     * and leaps.
     */
    private Vec3 trackedAt = Vec3.ZERO, trackedVel = Vec3.ZERO;
    /**
     * Health lost recently, decaying 5% per tick; hurt compares it with DODGE_HURT.
     */
    private float recent;
    private boolean wantDodge;
    @Nullable
    private Vec3 dodgeFrom;
    /** Cooldowns, in ticks. */
    private float biteCd = 20, pounceCd = 60, hopCd = 100, dodgeCd;
    private float diveCd = 240;
    private float threatCd = 60, sweepCd = 40, sprayCd = 80;
    private float spitCd = 60, websCd = 100;
    private float eggsCd = 300;
    private float feastCd = 200;
    private float restCd;
    private float tetherCd = 160, snatchCd = 100;
    /**
     * UUIDs already struck by the current bite, sweep or leap, cleared when one starts, so each
     * entity takes at most one hit from it.
     */
    private final Set<UUID> hit = new HashSet<>();
    @Nullable
    private Vec3 lastTip;

    public SpiderColossusEntity(EntityType<? extends SpiderColossusEntity> type, Level level) {
        super(type, level, SpiderColossusShape.SHAPE, HIT_BONES);
    }

    /**
     * Builds the hitbox bones: body, head, abdomen, then a femur and tibia for each of the eight
     * legs, 19 in all.
     */
    private static HitBone[] hitBones() {
        List<HitBone> b = new ArrayList<>();
        b.add(new HitBone(SpiderColossusShape.BODY, 0, 0, 0, 0, 0, 0, 12F, 1));
        b.add(new HitBone(SpiderColossusShape.HEAD, 0, -1, -5, 0, -1, -5, 9F, 1));
        b.add(new HitBone(SpiderColossusShape.ABDOMEN, 0, -3, 3, 0, -3, 15, 12F, 2));
        for (int l = 0; l < 8; l++) {
            b.add(new HitBone(SpiderColossusShape.FEMURS[l], 0, 8.5F, 0, 0, 8.5F, 0, 4F, 1));
            b.add(new HitBone(SpiderColossusShape.TIBIAS[l], 0, 8.5F, 0, 0, 8.5F, 0, 4F, 1));
        }
        return b.toArray(new HitBone[0]);
    }

    /**
     * Static, so it is built once at class initialisation, before any constructor runs, even
     * though it is declared below the constructor.
     */
    private static final HitBone[] HIT_BONES = hitBones();

    public static AttributeSupplier.Builder createAttributes() {
        return colossusAttributes(HEALTH, BITE_DAMAGE);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_LOW, false);
    }

    /**
     * Synced flag for crouching or stalking, so clients drive the same crouch easing and leg
     * height as the server.
     */
    private static final EntityDataAccessor<Boolean> DATA_LOW
            = SynchedEntityData.defineId(SpiderColossusEntity.class, EntityDataSerializers.BOOLEAN);

    @Override
    public float modelScale() {
        return SpiderColossusShape.SCALE;
    }

    @Override
    protected int moveLength(int action) {
        // A hard landing lasts twice as long.
        if (action == SpiderColossusMoves.LAND) {
            // left() gives back the flag passed to begin; landed sets it for pounce and dive,
            // which get LAND_HARD instead of LAND_SOFT.
            return left() ? SpiderColossusMoves.LAND_HARD : SpiderColossusMoves.LAND_SOFT;
        }
        return SpiderColossusMoves.length(action);
    }

    @Override
    protected void cool(float by) {
        biteCd -= by;
        pounceCd -= by;
        hopCd -= by;
        dodgeCd -= by;
        diveCd -= by;
        threatCd -= by;
        sweepCd -= by;
        sprayCd -= by;
        spitCd -= by;
        websCd -= by;
        eggsCd -= by;
        feastCd -= by;
        tetherCd -= by;
        snatchCd -= by;
        restCd -= by;
    }

    @Override
    protected float turnRate() {
        return enraged() ? 10.4F : 8.0F;
    }

    @Override
    protected boolean notices(Player p) {
        // The last attacker and anything within NEAR_SENSE are noticed without sight; otherwise a
        // player must be within 160 blocks and in view. && binds tighter than ||, so the range
        // test only guards the sight check.
        double d = distanceTo(p);
        return (d <= SpiderColossusMoves.NEAR_SENSE || p == getLastHurtByMob())
                || d <= 160.0 && sees(p);
    }

    /** Crouched or stalking; drives the legs. */
    public boolean low() {
        return entityData.get(DATA_LOW);
    }

    private void low(boolean on) {
        // Writes the synced flag only when it changes.
        if (entityData.get(DATA_LOW) != on) {
            entityData.set(DATA_LOW, on);
        }
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Immune to poison.
        return !effect.is(MobEffects.POISON) && super.canBeAffected(effect);
    }

    @Override
    public void makeStuckInBlock(BlockState state, Vec3 motionMultiplier) {
        // Cobwebs do not slow it.
        if (!state.is(Blocks.COBWEB)) {
            super.makeStuckInBlock(state, motionMultiplier);
        }
    }

    /** Whether the current move has it in the air. */
    public boolean flying() {
        // Clients read the synced action and age, the server its own, so both agree on when the
        // body is airborne.
        boolean client = level().isClientSide;
        return SpiderColossusMoves.airborne(
                client ? clientAction() : action,
                client ? clientAge(1.0F) : age());
    }

    @Override
    protected void beforeParts() {
        crouchO = crouch;
        float want = low() ? 1.0F : 0.0F;
        // Crouch moves at most 0.08 per tick, so going fully low or fully up takes 13 ticks.
        crouch += Mth.clamp(want - crouch, -0.08F, 0.08F);
        if (flying()) {
            // In the air the feet hold where they are.
            legs.hold();
            wasFlying = true;
            return;
        }
        // The feet are replanted after a flight, a horizontal move of more than 8 blocks in one
        // tick (64 is 8 squared) or a body turn of more than 60 degrees in one tick, since
        // stepping from old footholds would stretch the legs.
        double vx = getX() - xo, vz = getZ() - zo;
        if (wasFlying
                || vx * vx + vz * vz > 64.0
                || Math.abs(Mth.wrapDegrees(yBodyRot - yBodyRotO)) > 60.0F) {
            legs.reset();
            wasFlying = false;
        }
        legs.tick(terrain, getX(), getY(), getZ(), yBodyRot, vx, vz, crouch * 0.5F);
    }

    /** Taken at most once per tick. */
    public int takeLanded() {
        // A second call in the same tick returns 0, so the landed count from the legs is consumed
        // only once per tick.
        if (landedTaken == tickCount) {
            return 0;
        }
        landedTaken = tickCount;
        return legs.landed();
    }

    /** A foot's world position, or our own before the legs are placed. */
    public Vec3 foot(int l, float partialTick) {
        if (!legs.placed()) {
            return position();
        }
        legs.foot(l, partialTick, footTmp);
        return new Vec3(footTmp[0], footTmp[1], footTmp[2]);
    }

    @Override
    public void pose(ColossusRig r, float partialTick) {
        // Fills the shared pose object and applies it to the rig. Clients interpolate with
        // partialTick; the server uses current values, with 1 for lerps and 0 for time. Feet come
        // from the legs in model space, or a rest pose before placement.
        SpiderColossusPose p = posed;
        boolean client = level().isClientSide;
        p.action = client ? clientAction() : action;
        p.age = client ? clientAge(partialTick) : age();
        p.time = tickCount + (client ? partialTick : 0.0F);
        p.crouch = Mth.lerp(client ? partialTick : 1.0F, crouchO, crouch);
        Vec3 at = client ? getPosition(partialTick) : position();
        float yaw = client ? Mth.rotLerp(partialTick, yBodyRotO, yBodyRot) : yBodyRot;
        for (int l = 0; l < 8; l++) {
            if (legs.placed()) {
                legs.foot(l, client ? partialTick : 1.0F, footTmp);
                ColossusRig.toModel(footTmp[0], footTmp[1], footTmp[2],
                        at.x, at.y, at.z, yaw, modelScale(), p.feet[l]);
            } else {
                SpiderLegs.restFoot(l, p.feet[l]);
            }
        }
        // Death progress runs from 0 to 1 over 20 ticks, so deathTime 10 with partialTick 0.5
        // gives 0.525.
        p.dying = deathTime > 0 ? Math.min(1.0F, (deathTime + (client ? partialTick : 0.0F)) / 20.0F) : 0.0F;
        p.rise = (float) (getY() - yo);
        boolean l = client ? clientLeft() : left();
        p.hard = p.action == SpiderColossusMoves.LAND && l;
        p.left = p.action == SpiderColossusMoves.SWEEP && l;
        Vec3 aim = aim();
        // Idle and landing drop the aim so the head relaxes; every other move forwards a real aim
        // in model space.
        if (p.action != 0 && p.action != SpiderColossusMoves.LAND
                && aim.y > NO_AIM.y + 1.0) {
            if (p.aim == null) {
                p.aim = new float[3];
            }
            ColossusRig.toModel(aim.x, aim.y, aim.z, at.x, at.y, at.z, yaw, modelScale(), p.aim);
        } else {
            p.aim = null;
        }
        p.apply(r);
    }

    /** A model point, wherever the legs have put it, in the world this frame. */
    private Vec3 world(int part, float x, float y, float z, float partialTick) {
        // Poses the rig first, so the point reflects the legs and move this frame, then maps it
        // from model to world space using the same interpolated position and yaw as pose.
        pose(rig, partialTick);
        rig.point(part, x, y, z, tmp);
        boolean client = level().isClientSide;
        Vec3 at = client ? getPosition(partialTick) : position();
        float yaw = client ? Mth.rotLerp(partialTick, yBodyRotO, yBodyRot) : yBodyRot;
        ColossusRig.toWorld(tmp, at.x, at.y, at.z, yaw, modelScale(), tmpWorld);
        return new Vec3(tmpWorld[0], tmpWorld[1], tmpWorld[2]);
    }

    /** Between the jaws. */
    public Vec3 fangs(float partialTick) {
        // The first jaw point goes through world, which poses the rig; the second reuses that pose
        // and is mapped the same way, and the two are averaged.
        Vec3 a = world(SpiderColossusShape.FANGS[0], 0, 3.6F, 0, partialTick);
        rig.point(SpiderColossusShape.FANGS[1], 0, 3.6F, 0, tmp);
        boolean client = level().isClientSide;
        Vec3 at = client ? getPosition(partialTick) : position();
        float yaw = client ? Mth.rotLerp(partialTick, yBodyRotO, yBodyRot) : yBodyRot;
        ColossusRig.toWorld(tmp, at.x, at.y, at.z, yaw, modelScale(), tmpWorld);
        return a.add(tmpWorld[0], tmpWorld[1], tmpWorld[2]).scale(0.5);
    }

    /** The silk gland. */
    public Vec3 spinnerets(float partialTick) {
        return world(SpiderColossusShape.SPINNERETS, 0, 2, 1, partialTick);
    }

    /** The tip of a leg. */
    public Vec3 legTip(int l, float partialTick) {
        return world(SpiderColossusShape.TARSI[l], 0, 13, 0, partialTick);
    }

    /** The knee of a leg. */
    public Vec3 legKnee(int l, float partialTick) {
        return world(SpiderColossusShape.TIBIAS[l], 0, 0, 0, partialTick);
    }

    @Override
    public Vec3 sole(boolean left, float partialTick) {
        // Feet 5 and 1 stand in as the left and right soles.
        return foot(left ? 5 : 1, partialTick);
    }

    @Override
    protected Vec3 holdPoint(float partialTick) {
        // During a snatch prey is held between the foreleg tips; every other hold uses the jaws.
        int a = level().isClientSide ? clientAction() : action;
        return a == SpiderColossusMoves.SNATCH ? claws(partialTick) : fangs(partialTick);
    }

    /** Between the two foreleg tips; where the snatch closes. */
    public Vec3 claws(float partialTick) {
        Vec3 a = world(SpiderColossusShape.TARSI[0], 0, 13, 0, partialTick);
        rig.point(SpiderColossusShape.TARSI[4], 0, 13, 0, tmp);
        boolean client = level().isClientSide;
        Vec3 at = client ? getPosition(partialTick) : position();
        float yaw = client ? Mth.rotLerp(partialTick, yBodyRotO, yBodyRot) : yBodyRot;
        ColossusRig.toWorld(tmp, at.x, at.y, at.z, yaw, modelScale(), tmpWorld);
        return a.add(tmpWorld[0], tmpWorld[1], tmpWorld[2]).scale(0.5);
    }

    /** Horizontal direction the head faces. */
    public Vec3 headLook(float partialTick) {
        // Direction from the head's origin to a point 10 model units ahead of it, flattened to the
        // ground plane; when that collapses to almost nothing it falls back to the body yaw.
        Vec3 a = world(SpiderColossusShape.HEAD, 0, 0, 0, partialTick);
        rig.point(SpiderColossusShape.HEAD, 0, 0, -10, tmp);
        boolean client = level().isClientSide;
        Vec3 at = client ? getPosition(partialTick) : position();
        float yaw = client ? Mth.rotLerp(partialTick, yBodyRotO, yBodyRot) : yBodyRot;
        ColossusRig.toWorld(tmp, at.x, at.y, at.z, yaw, modelScale(), tmpWorld);
        Vec3 d = new Vec3(tmpWorld[0] - a.x, 0.0, tmpWorld[2] - a.z);
        return d.lengthSqr() < 1.0E-6 ? Vec3.directionFromRotation(0.0F, yBodyRot) : d.normalize();
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Everything below runs only on the server.
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        // Leaf clearing runs every fourth tick.
        if (tickCount % 4 == 0) {
            crush(level);
        }
        // Recent damage decays.
        recent *= 0.95F;
        if (!webShots.isEmpty()) {
            tickWebShots(level);
        }
        // Track the target's velocity for leading shots.
        LivingEntity t = getTarget();
        if (t != null) {
            // A new target restarts tracking from rest, so its speed is not mixed with the old
            // target's.
            if (!t.getUUID().equals(tracked)) {
                tracked = t.getUUID();
                trackedAt = t.position();
                trackedVel = Vec3.ZERO;
            }
            Vec3 v = t.position().subtract(trackedAt);
            // A jump of more than 8 blocks in one tick counts as zero speed, so teleports do not
            // skew the lead.
            if (v.lengthSqr() > 64.0) {
                v = Vec3.ZERO;
            }
            // Exponential smoothing: a target moving steadily 0.3 per tick reads 0.12, then 0.192,
            // then 0.235 and so on toward 0.3.
            trackedVel = trackedVel.scale(0.6).add(v.scale(0.4));
            trackedAt = t.position();
        } else {
            tracked = null;
        }
        // Projectile checks run every other tick, only when idle, on the ground and able to dodge.
        if (tickCount % 2 == 0 && action == 0 && dodgeCd <= 0.0F && onGround()) {
            watchShots(level);
        }
        // Hurled foes are looked for only while the snatch is off cooldown and the current state
        // allows cutting in.
        if (snatchCd <= 0.0F && freeToSnatch()) {
            watchHurled(level);
        }
    }

    @Override
    protected void idle(ServerLevel level) {
        low(false);
        // In the air it just stands until it touches ground or water.
        if (onGround() || isInWater()) {
            super.idle(level);
        } else {
            stand();
        }
    }

    @Override
    protected void brain(ServerLevel level, LivingEntity foe) {
        // In the air there is nothing to decide with.
        if (!onGround() && !isInWater()) {
            stand();
            low(false);
            return;
        }
        Vec3 fp = foe.position();
        double d = horizontal(fp);
        boolean seen = sees(foe);
        if (seen) {
            lastSeen = tickCount;
        }
        // Dodge when asked to or when the foe is too close.
        if (dodgeCd <= 0.0F && (wantDodge || d < SpiderColossusMoves.UNDER) && onGround()) {
            // A foe underneath or a dodge with no recorded source dodges away from the foe;
            // otherwise away from the attacker or projectile recorded by hurt or watchShots.
            Vec3 from = d < SpiderColossusMoves.UNDER || dodgeFrom == null
                    ? fp : dodgeFrom;
            wantDodge = false;
            if (dodge(level, foe, from)) {
                return;
            }
        }
        // A dodge request that could not be served this tick is dropped rather than kept.
        wantDodge = false;
        if (tryFeast(level, foe)) {
            return;
        }
        if (tryBite(level, foe)) {
            return;
        }
        if (d < SpiderColossusMoves.UNDER) {
            low(false);
            if (canBackAway()) {
                backFrom(fp, 0.9);
            } else {
                stand();
                faceToward(fp, SpiderColossusMoves.TURN);
            }
            return;
        }
        if (restCd <= 0.0F && tickCount % 4 == 0 && seen && onGround() && choose(level, foe, d)) {
            return;
        }
        stalk(foe, d, seen);
    }

    /**
     * Weighted random pick among the moves available now; falls through to the rest if one cannot start.
     */
    private boolean choose(ServerLevel level, LivingEntity foe, double d) {
        Vec3 fp = foe.position();
        double dy = Math.abs(foe.getY() - getY());
        float angle = angleTo(fp);

        int[] moves = new int[10];
        float[] weights = new float[10];
        int n = 0;

        if (sweepCd <= 0.0F && d >= SpiderColossusMoves.SWEEP_NEAR && d <= SpiderColossusMoves.SWEEP_FAR
                && dy < 10.0
                && angle < 60.0F && heightAboveGround(foe) < 8.0) {
            moves[n] = SpiderColossusMoves.SWEEP;
            weights[n++] = 3.0F;
        }
        if (threatCd <= 0.0F && d >= SpiderColossusMoves.THREAT_NEAR && d <= SpiderColossusMoves.THREAT_FAR && dy < 16.0 && angle < 45.0F) {
            moves[n] = SpiderColossusMoves.THREAT;
            weights[n++] = 3.0F;
        }
        if (sprayCd <= 0.0F && d >= SpiderColossusMoves.SPRAY_NEAR && d <= SpiderColossusMoves.SPRAY_FAR && dy < 20.0 && angle < 45.0F) {
            moves[n] = SpiderColossusMoves.SPRAY;
            weights[n++] = 3.0F;
        }
        if (spitCd <= 0.0F && d >= SpiderColossusMoves.SPIT_NEAR && d <= SpiderColossusMoves.SPIT_FAR
                && angle < 60.0F) {
            moves[n] = SpiderColossusMoves.SPIT;
            weights[n++] = 2.0F;
        }
        if (websCd <= 0.0F && d >= SpiderColossusMoves.WEBS_NEAR && d <= SpiderColossusMoves.WEBS_FAR
                && angle < 60.0F) {
            moves[n] = SpiderColossusMoves.WEBS;
            weights[n++] = 2.0F;
        }
        if (eggsCd <= 0.0F && d >= SpiderColossusMoves.EGGS_NEAR && d <= SpiderColossusMoves.EGGS_FAR
                && SpiderHive.free(level, this) >= 2) {
            moves[n] = SpiderColossusMoves.EGGS;
            weights[n++] = 1.5F;
        }
        if (pounceCd <= 0.0F && d >= SpiderColossusMoves.POUNCE_MIN
                && d <= SpiderColossusMoves.POUNCE_RANGE && angle < 35.0F) {
            moves[n] = SpiderColossusMoves.POUNCE;
            weights[n++] = 3.0F;
        }

        if (diveCd <= 0.0F && d >= SpiderColossusMoves.DIVE_MIN && d <= SpiderColossusMoves.DIVE_RANGE) {
            moves[n] = SpiderColossusMoves.DIVE;
            weights[n++] = 1.0F;
        }

        if (hopCd <= 0.0F && d >= 18.0 && d <= 54.0) {
            moves[n] = SpiderColossusMoves.HOP;
            weights[n++] = 1.5F;
        }

        if (tetherCd <= 0.0F && d >= SpiderColossusMoves.TETHER_NEAR && d <= SpiderColossusMoves.TETHER_FAR
                && angle < 60.0F && silk == null && canHold(foe)) {
            moves[n] = SpiderColossusMoves.TETHER;
            weights[n++] = 2.0F;
        }

        while (n > 0) {
            float sum = 0;
            for (int i = 0; i < n; i++) {
                sum += weights[i];
            }
            float r = random.nextFloat() * sum;
            int i = 0;
            // Stopping at n - 1 makes the last candidate take whatever is left of r after
            // rounding.
            while (i < n - 1 && r >= weights[i]) {
                r -= weights[i];
                i++;
            }
            if (start(level, foe, moves[i])) {
                return true;
            }
            // This one would not do: out of the running, try the rest.
            moves[i] = moves[n - 1];
            weights[i] = weights[n - 1];
            n--;
        }
        return false;
    }

    /**
     * Sweep, threat, spray, spit and webs always start; the other moves can refuse when no
     * landing, clear air or hold is found, and any unknown id returns false.
     */
    private boolean start(ServerLevel level, LivingEntity foe, int move) {
        return switch (move) {
            case SpiderColossusMoves.SWEEP -> {
                sweepAt(foe);
                yield true;
            }
            case SpiderColossusMoves.THREAT -> {
                threatAt(level, foe);
                yield true;
            }
            case SpiderColossusMoves.SPRAY -> {
                sprayAt(foe);
                yield true;
            }
            case SpiderColossusMoves.SPIT -> {
                spitAt(foe);
                yield true;
            }
            case SpiderColossusMoves.WEBS -> {
                websAt(foe);
                yield true;
            }
            case SpiderColossusMoves.EGGS -> eggsAt(level, foe);
            case SpiderColossusMoves.POUNCE -> pounce(level, foe);
            case SpiderColossusMoves.DIVE -> dive(level, foe);
            case SpiderColossusMoves.HOP -> hops(level, foe);
            case SpiderColossusMoves.TETHER -> tetherAt(foe);
            default -> false;
        };
    }

    @Override
    protected void act(ServerLevel level, @Nullable LivingEntity foe, int age) {
        switch (action) {
            case SpiderColossusMoves.BITE ->
                bite(level, age);
            case SpiderColossusMoves.POUNCE, SpiderColossusMoves.HOP, SpiderColossusMoves.DODGE, SpiderColossusMoves.DIVE ->
                leap(level, foe, age);
            case SpiderColossusMoves.LAND -> {
                // After a landing it turns slowly toward the foe from the third tick on.
                if (foe != null && age > 2) {
                    faceToward(foe.position(), 4.0F);
                }
            }
            case SpiderColossusMoves.THREAT ->
                threat(level, foe, age);
            case SpiderColossusMoves.SWEEP ->
                sweep(level, foe, age);
            case SpiderColossusMoves.SPRAY ->
                spray(level, foe, age);
            case SpiderColossusMoves.SPIT ->
                spit(level, foe, age);
            case SpiderColossusMoves.WEBS ->
                webs(level, foe, age);
            case SpiderColossusMoves.EGGS ->
                eggs(level, foe, age);
            case SpiderColossusMoves.FEAST ->
                feast(level, age);
            case SpiderColossusMoves.TETHER ->
                tether(level, foe, age);
            case SpiderColossusMoves.SNATCH ->
                snatch(level, age);
            default -> {
            }
        }
    }

    @Override
    protected void burstOut(ServerLevel level, LivingEntity victim) {
        sound(ModSounds.SPIDER_COLOSSUS_HURT.get(), fangs(1.0F), 5.0F, 1.1F);
    }

    @Override
    protected boolean interruptible() {
        return action == SpiderColossusMoves.FEAST
                || action == SpiderColossusMoves.TETHER && silk != null
                && silk.state() == ColossusTendonEntity.REELING
                || action == SpiderColossusMoves.THREAT
                && age() < SpiderColossusMoves.STABS[0] - SpiderColossusMoves.STAB_DOWN
                || action == SpiderColossusMoves.SWEEP && age() < SpiderColossusMoves.SWEEP_FROM
                || action == SpiderColossusMoves.SPRAY && age() < SpiderColossusMoves.SPRAY_FROM
                || action == SpiderColossusMoves.SNATCH && age() > SpiderColossusMoves.SNATCH_TAKE && held() != null;
    }

    @Override
    protected void interrupted(ServerLevel level) {
        // Ends the move and forces a dodge on the next brain tick by clearing the dodge cooldown.
        end();
        wantDodge = true;
        dodgeCd = 0.0F;
    }

    @Override
    protected void end() {
        if (launched >= 0) {
            setNoGravity(false);
            launched = -1;
            falling = false;
        }
        if (action == SpiderColossusMoves.FEAST || action == SpiderColossusMoves.SNATCH) {
            release();
        }
        if (action == SpiderColossusMoves.SNATCH) {
            snatched = null;
        }
        if (silk != null) {
            if (!silk.isRemoved() && silk.state() == ColossusTendonEntity.REELING) {
                sound(ModSounds.SPIDER_COLOSSUS_SILK_SNAP.get(), silk.position(), 5.0F,
                        0.9F + random.nextFloat() * 0.15F);
            }
            silk.loose();
            silk.discard();
            silk = null;
        }
        if (action != 0 && action != SpiderColossusMoves.BITE
                && action != SpiderColossusMoves.FEAST && action != SpiderColossusMoves.DODGE) {
            // max keeps a longer rest pause that is already running.
            restCd = Math.max(restCd, REST_MIN + random.nextInt(REST_MAX - REST_MIN + 1));
        }
        super.end();
    }

    private boolean griefs(ServerLevel level) {
        return EventHooks.canEntityGrief(level, this);
    }

    /** Clears leaves in the path ahead. */
    private void crush(ServerLevel level) {
        Vec3 v = new Vec3(getX() - xo, 0, getZ() - zo);
        if (v.lengthSqr() < 0.002 || !griefs(level)) {
            return;
        }
        AABB box = getBoundingBox().inflate(1.5, 0.0, 1.5).move(v.scale(flying() ? 2.0 : 6.0));
        int y0 = Mth.floor(box.minY + 0.5);
        int y1 = Mth.floor(box.maxY);
        int broken = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX); x++) {
            for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ); z++) {
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                // Leaves sit between the no-leaves surface and the motion blocking surface.
                int under = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                for (int y = Math.max(y0, under); y <= Math.min(y1, top - 1); y++) {
                    pos.set(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (!state.is(BlockTags.LEAVES)
                            || !CommonHooks.canEntityDestroy(level, pos, this)) {
                        continue;
                    }
                    // Only every fourth broken block sends its effect event.
                    if (broken % 4 == 0) {
                        level.levelEvent(2001, pos, Block.getId(state));
                    }
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    if (++broken >= 96) {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        float before = getHealth();
        boolean hurt = super.hurt(source, amount);
        if (hurt && !level().isClientSide) {
            recent += Math.max(0.0F, before - getHealth());
            if (recent >= getMaxHealth() * DODGE_HURT) {
                wantDodge = true;
                Entity by = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
                dodgeFrom = by != null ? by.position() : null;
            }
            // Retaliate against the attacker when it has no target.
            if (getTarget() == null && source.getEntity() instanceof LivingEntity by
                    && valid(by) && !(by instanceof ColossusEntity) && !SpiderHive.worker(by)) {
                setTarget(by);
            }
        }
        return hurt;
    }

    /** Asks for a dodge when a foe's projectile is on course to hit us. */
    private void watchShots(ServerLevel level) {
        Vec3 c = getBoundingBox().getCenter();
        for (Projectile p : level.getEntitiesOfClass(Projectile.class, getBoundingBox().inflate(32.0),
                Entity::isAlive)) {
            Vec3 v = p.getDeltaMovement();
            if (v.lengthSqr() < 0.3 || !(p.getOwner() instanceof LivingEntity owner) || !isFoe(owner)) {
                continue;
            }
            Vec3 rel = c.subtract(p.position());
            double t = rel.dot(v) / v.lengthSqr();
            if (t < 0.0 || t > 20.0) {
                continue;
            }
            if (rel.subtract(v.scale(t)).length() < getBbWidth() * 0.5 + 8.0) {
                wantDodge = true;
                dodgeFrom = p.position();
                return;
            }
        }
    }

    /** Horizontal distance to a point. */
    private double horizontal(Vec3 p) {
        double dx = p.x - getX(), dz = p.z - getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Centre of the hitbox. */
    private static Vec3 centre(LivingEntity e) {
        return e.getBoundingBox().getCenter();
    }

    /** Flank when out of sight, run in from far off, hold still and watch when close. */
    private void stalk(LivingEntity foe, double d, boolean seen) {
        Vec3 fp = foe.position();
        if (!seen && tickCount - lastSeen > 30) {
            if (flank == null || tickCount - flankAt > 80
                    || horizontal(flank) < 6.0) {
                if (flank != null) {
                    flankSide = -flankSide;
                }
                Vec3 to = new Vec3(fp.x - getX(), 0, fp.z - getZ());
                double len = to.length();
                Vec3 dir = len < 1.0E-3 ? Vec3.directionFromRotation(0.0F, getYRot())
                        : to.scale(1.0 / len);
                Vec3 side = new Vec3(-dir.z, 0, dir.x).scale(flankSide);
                flank = fp.add(side.scale(28.0))
                        .subtract(dir.scale(Math.min(len * 0.4, 20.0)));
                flankAt = tickCount;
            }
            low(false);
            run(flank, foe);
            return;
        }
        flank = null;
        // In sight it runs in from beyond HUNT_FAR, backs off inside HUNT_NEAR when it can, and
        // otherwise crouches still and watches, resetting the run rhythm.
        if (d > SpiderColossusMoves.HUNT_FAR) {
            low(false);
            run(fp, foe);
        } else if (d < SpiderColossusMoves.HUNT_NEAR && canBackAway()) {
            low(false);
            backFrom(fp, 0.7);
        } else {
            // Hold still, crouched, and watch.
            stand();
            low(true);
            faceToward(fp, SpiderColossusMoves.TURN);
            burst = 0;
            pause = 0;
        }
    }

    /**
     * Alternates runs of 12 to 24 ticks at RUN speed with pauses of 8 to 18 ticks standing and
     * facing the foe; a new burst is drawn when a pause ends or none is pending.
     */
    private void run(Vec3 to, LivingEntity foe) {
        if (pause > 0) {
            walkTo(to, 0.0);
            faceToward(foe.position(), SpiderColossusMoves.TURN);
            pause--;
            if (pause == 0) {
                burst = 12 + random.nextInt(13);
            }
            return;
        }
        if (burst <= 0) {
            burst = 12 + random.nextInt(13);
        }
        walkTo(to, SpiderColossusMoves.RUN);
        burst--;
        if (burst == 0) {
            pause = 8 + random.nextInt(11);
        }
    }

    /**
     * Ground height to land on at (x, z), or NaN if it is not ticking, has no ground, or is wet.
     */
    private double landing(ServerLevel level, double x, double z, double above) {
        if (!level.isPositionEntityTicking(BlockPos.containing(x, getY(), z))) {
            return Double.NaN;
        }
        double g = groundBelow(level, x, getY() + above, z, above + 48.0);
        if (Double.isNaN(g)) {
            return Double.NaN;
        }
        BlockPos at = BlockPos.containing(x, g + 0.5, z);
        return level.getFluidState(at).isEmpty() && level.getFluidState(at.below()).isEmpty()
                ? g : Double.NaN;
    }

    /** Predicted foe position some ticks ahead, from its tracked velocity. */
    private Vec3 ahead(LivingEntity foe, double ticks) {
        Vec3 v = foe.getUUID().equals(tracked) ? trackedVel : Vec3.ZERO;
        Vec3 off = new Vec3(v.x, 0, v.z).scale(Math.min(ticks, 30.0));
        // Capped lead.
        if (off.length() > 24.0) {
            off = off.normalize().scale(24.0);
        }
        return foe.position().add(off);
    }

    // -- moves
    private boolean pounce(ServerLevel level, LivingEntity foe) {
        // Aim where it will be, not where it is: we have not landed yet.
        double flightTicks = horizontal(foe.position()) / SpiderColossusMoves.POUNCE_SPEED + SpiderColossusMoves.POUNCE_WIND;
        Vec3 at = ahead(foe, flightTicks);
        double g = landing(level, at.x, at.z, Math.max(14.0,
                foe.getY() - getY() + 8.0));
        if (Double.isNaN(g)) {
            return false;
        }
        pounceCd = POUNCE_CD;
        low(false);
        begin(SpiderColossusMoves.POUNCE, false, at);
        return true;
    }

    private boolean dive(ServerLevel level, LivingEntity foe) {
        // The dive leads by a fixed 34 ticks and also needs 44.8 blocks of open air above the
        // eyes.
        Vec3 at = ahead(foe, 34.0);
        double g = landing(level, at.x, at.z, Math.max(14.0,
                foe.getY() - getY() + 8.0));
        if (Double.isNaN(g)) {
            return false;
        }
        // Needs clear air above.
        Vec3 eyes = getEyePosition();
        if (SableCompat.clip(level, new ClipContext(eyes, eyes.add(0, 44.8, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType()
                != HitResult.Type.MISS) {
            return false;
        }
        diveCd = DIVE_CD;
        low(false);
        begin(SpiderColossusMoves.DIVE, false, centre(foe));
        sound(ModSounds.SPIDER_COLOSSUS_THREAT.get(), eyes, 6.0F, 0.7F);
        return true;
    }

    /**
     * Starts a chain of HOPS hops to a random side; if the first cannot find a landing, the chain
     * is cancelled and no cooldown is spent.
     */
    private boolean hops(ServerLevel level, LivingEntity foe) {
        hopsLeft = SpiderColossusMoves.HOPS;
        hopSide = random.nextBoolean() ? 1 : -1;
        if (!hop(level, foe)) {
            hopsLeft = 0;
            return false;
        }
        hopCd = HOP_CD;
        return true;
    }

    /**
     * One hop of a chain: earlier hops circle the foe, the last lands behind it.
     */
    private boolean hop(ServerLevel level, LivingEntity foe) {
        Vec3 c = foe.position();
        boolean last = hopsLeft <= 1;
        for (int tries = 0; tries < 2; tries++) {
            Vec3 to;
            if (last) {
                // Behind the way it is looking.
                Vec3 look = foe.getLookAngle();
                look = new Vec3(look.x, 0, look.z);
                if (look.lengthSqr() < 1.0E-4) {
                    look = new Vec3(c.x - getX(), 0, c.z - getZ());
                }
                look = look.normalize();
                double side = tries == 0 ? 0.0 : hopSide * 0.6;
                // (-look.z, look.x) is the horizontal perpendicular of the look, so side scales a
                // sideways shift of the point behind the foe.
                to = c.subtract(look.scale(SpiderColossusMoves.HOP_LAST)).add(-look.z * side * SpiderColossusMoves.HOP_LAST, 0, look.x * side * SpiderColossusMoves.HOP_LAST);
            } else {
                // Around it to one side.
                double a = Math.atan2(getZ() - c.z, getX() - c.x)
                        + hopSide * Math.toRadians(55 + random.nextDouble() * 20);
                to = c.add(Math.cos(a) * SpiderColossusMoves.HOP_ROUND, 0, Math.sin(a) * SpiderColossusMoves.HOP_ROUND);
            }
            Vec3 off = new Vec3(to.x - getX(), 0, to.z - getZ());
            if (off.length() > SpiderColossusMoves.HOP_MOST) {
                to = position().add(off.normalize().scale(SpiderColossusMoves.HOP_MOST));
            }
            double g = landing(level, to.x, to.z, 14.0);
            if (!Double.isNaN(g) && Math.abs(g - getY()) < 16.0) {
                hopsLeft--;
                leapTo = new Vec3(to.x, g, to.z);
                low(false);
                begin(SpiderColossusMoves.HOP, false, centre(foe));
                return true;
            }
            hopSide = -hopSide;
        }
        return false;
    }

    /**
     * Leaps away from a threat: angled to either side first, then straight back.
     */
    private boolean dodge(ServerLevel level, LivingEntity foe, Vec3 from) {
        Vec3 away = new Vec3(getX() - from.x, 0, getZ() - from.z);
        away = away.lengthSqr() < 1.0E-4
                ? Vec3.directionFromRotation(0.0F, getYRot() + 180.0F) : away.normalize();
        Vec3 side = new Vec3(-away.z, 0, away.x);
        int first = random.nextBoolean() ? 1 : -1;
        Vec3[] ways = {
            away.scale(0.45).add(side.scale(0.9 * first)),
            away.scale(0.45).add(side.scale(-0.9 * first)),
            away
        };
        for (Vec3 w : ways) {
            Vec3 to = position().add(w.normalize().scale(SpiderColossusMoves.DODGE_FAR));
            double g = landing(level, to.x, to.z, 12.0);
            if (!Double.isNaN(g) && Math.abs(g - getY()) < 12.0) {
                dodgeCd = DODGE_CD;
                leapTo = new Vec3(to.x, g, to.z);
                low(false);
                begin(SpiderColossusMoves.DODGE, false, centre(foe));
                return true;
            }
        }
        return false;
    }

    /**
     * Before takeoff it coils until the move's wind time, then launches or ends the move if no arc
     * can be built. In flight it steers along the arc by setting velocity to the gap to the next
     * arc point, and once falling it waits for ground, water, a missing arc or 100 ticks past the
     * arc's length before calling landed.
     */
    private void leap(ServerLevel level, @Nullable LivingEntity foe, int age) {
        if (launched < 0) {
            if (age < SpiderColossusMoves.wind(action)) {
                windUp(foe, age);
                return;
            }
            if (!launch(level)) {
                end();
            }
            return;
        }
        // Follow the precomputed arc with gravity off until it ends or is blocked.
        long flight = level.getGameTime() - launched;
        if (!falling && way != null) {
            // Arc progress: 5 ticks into a 20-tick arc samples s = 0.25.
            double s = Math.min(1.0, (double) flight / way.ticks);
            way.at(s, wayAt);
            Vec3 step = new Vec3(wayAt[0] - getX(), wayAt[1] - getY(), wayAt[2] - getZ());
            setDeltaMovement(step);
            hasImpulse = true;
            if (action == SpiderColossusMoves.POUNCE && step.x * step.x + step.z * step.z > 1.0E-2) {
                face(step.x, step.z);
            } else if (foe != null) {
                faceToward(foe.position(), 8.0F);
            }
            // Blocked or arc finished: fall the rest of the way.
            if (flight > 2 && (horizontalCollision || verticalCollision && step.y > 0.0) || s >= 1.0) {
                falling = true;
                setNoGravity(false);
            }
        }
        // Cleared every leap tick, so the fall from the arc's peak builds up no fall distance.
        fallDistance = 0.0F;
        if (falling && (onGround() || isInWater() || way == null || flight > way.ticks + 100)) {
            setNoGravity(false);
            launched = -1;
            falling = false;
            setDeltaMovement(Vec3.ZERO);
            landed(level, foe);
        }
    }

    private void face(double dx, double dz) {
        // Radians to degrees, minus 90 to turn atan2's angle into the entity's yaw.
        setYRot((float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90.0F);
        yBodyRot = getYRot();
        yHeadRot = getYRot();
    }

    /** Eyes on the foe while coiling. */
    private void windUp(@Nullable LivingEntity foe, int age) {
        if (foe == null) {
            return;
        }
        faceToward(foe.position(), 8.0F);
        if (action == SpiderColossusMoves.POUNCE && age < 11) {
            aimAt(ahead(foe, horizontal(foe.position()) / SpiderColossusMoves.POUNCE_SPEED
                    + SpiderColossusMoves.POUNCE_WIND - age));
        } else if (action == SpiderColossusMoves.DIVE && age < 20) {
            aimAt(centre(foe));
        }
    }

    /**
     * Computes the arc from where we are now, then takes off.
     */
    private boolean launch(ServerLevel level) {
        double[] from = {getX(), getY(), getZ()};
        switch (action) {
            case SpiderColossusMoves.POUNCE -> {
                Vec3 t = aim();
                double g = landing(level, t.x, t.z, Math.max(14.0,
                        t.y - getY() + 8.0));
                if (Double.isNaN(g)) {
                    return false;
                }
                way = SpiderJumps.leap(SpiderColossusMoves.POUNCE, from,
                        new double[]{t.x, g, t.z});
            }
            case SpiderColossusMoves.DIVE -> {
                LivingEntity foe = getTarget();
                Vec3 t = foe != null ? ahead(foe, 34.0) : aim();
                double g = landing(level, t.x, t.z, Math.max(14.0,
                        t.y - getY() + 8.0));
                if (Double.isNaN(g)) {
                    return false;
                }
                way = SpiderJumps.dive(from, new double[]{t.x, g, t.z});
                aimAt(new Vec3(t.x, g, t.z));
            }
            default -> way = SpiderJumps.leap(action, from,
                    new double[]{leapTo.x, leapTo.y, leapTo.z});
        }
        hit.clear();
        launched = level.getGameTime();
        falling = false;
        setNoGravity(true);
        setOnGround(false);
        boolean great = action == SpiderColossusMoves.POUNCE || action == SpiderColossusMoves.DIVE;
        sound(ModSounds.SPIDER_COLOSSUS_LEAP.get(), position(), great ? 8.0F : 4.0F,
                (great ? 0.8F : 1.1F) + random.nextFloat() * 0.15F);
        level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.5, getZ(),
                great ? 30 : 10, 6.0, 0.4, 6.0, 0.05);
        return true;
    }

    private void landed(ServerLevel level, @Nullable LivingEntity foe) {
        // The move is read before begin replaces it with LAND.
        int was = action;
        Vec3 at = position();
        switch (was) {
            case SpiderColossusMoves.POUNCE -> {
                impact(level, at, POUNCE_HIT, POUNCE_HIT_RADIUS, POUNCE_SHOCK, POUNCE_SHOCK_RADIUS);
                sound(ModSounds.SPIDER_COLOSSUS_LAND.get(), at, 10.0F, 0.8F);
            }
            case SpiderColossusMoves.DIVE -> {
                impact(level, at, DIVE_HIT, DIVE_HIT_RADIUS, DIVE_SHOCK, DIVE_SHOCK_RADIUS);
                ColossusTerrain.crater(level, this, at, 8.0,
                        3.0, true, random, 400);
                sound(ModSounds.SPIDER_COLOSSUS_LAND.get(), at, 14.0F, 0.6F);
            }
            case SpiderColossusMoves.HOP -> {
                // Mid-chain a hop goes straight into the next one without a LAND pause.
                if (hopsLeft > 0 && foe != null && hop(level, foe)) {
                    // Mid-chain: straight on to the next hop.
                    sound(ModSounds.SPIDER_COLOSSUS_LAND.get(), at, 3.0F, 1.4F);
                    return;
                }
                hopsLeft = 0;
                // The last hop readies the close-range moves.
                biteCd = Math.min(biteCd, 0.0F);
                threatCd = Math.min(threatCd, 0.0F);
                sweepCd = Math.min(sweepCd, 0.0F);
                sound(ModSounds.SPIDER_COLOSSUS_LAND.get(), at, 4.0F, 1.2F);
            }
            default ->
                sound(ModSounds.SPIDER_COLOSSUS_LAND.get(), at, 4.0F, 1.2F);
        }
        boolean hard = was == SpiderColossusMoves.POUNCE || was == SpiderColossusMoves.DIVE;
        begin(SpiderColossusMoves.LAND, hard, foe != null ? centre(foe) : null);
        if (foe != null) {
            faceToward(foe.position(), 60.0F);
        }
    }

    /**
     * Candidates come from around a point 2 blocks above the impact. Those within radius
     * horizontally and below 16 blocks above it take the full blow; the rest take the shock only
     * when within 4 blocks of the ground. Workers are skipped, and the return value reports
     * whether any full blow landed.
     */
    private boolean impact(ServerLevel level, Vec3 at, float blow, double radius, float shock,
            double shockRadius) {
        boolean any = false;
        for (LivingEntity e : foesNear(at.add(0, 2, 0), shockRadius)) {
            // Spare our own brood.
            if (SpiderHive.worker(e)) {
                continue;
            }
            double dx = e.getX() - at.x, dz = e.getZ() - at.z;
            if (Math.sqrt(dx * dx + dz * dz) <= radius
                    && e.getY() < at.y + 16.0) {
                strike(e, blow, at, 1.6, 0.9);
                any = true;
            } else if (heightAboveGround(e) <= 4.0) {
                strike(e, shock, at, 1.2, 0.6);
            }
        }
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 1.0, at.z,
                8, radius * 0.6, 0.6, radius * 0.6, 0.0);
        level.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 0.5, at.z,
                40, shockRadius * 0.5, 0.5, shockRadius * 0.5, 0.1);
        return any;
    }

    // -- the jaws
    /**
     * Measured from a point ahead of the fangs, within a frontal arc.
     */
    private boolean inReach(LivingEntity foe) {
        Vec3 at = fangs(1.0F).add(Vec3.directionFromRotation(0.0F, getYRot())
                .scale(SpiderColossusMoves.BITE_REACH));
        return nearest(foe.getBoundingBox(), at).distanceTo(at) <= 5.5
                && angleTo(foe.position()) < 50.0F;
    }

    private boolean tryBite(ServerLevel level, LivingEntity foe) {
        // The cheap cooldown and 34-block checks come first, so inReach, which poses the rig, runs
        // only for nearby foes.
        if (biteCd > 0.0F || horizontal(foe.position()) > 34.0 || !inReach(foe)) {
            return false;
        }
        hit.clear();
        biteCd = BITE_CD;
        low(false);
        begin(SpiderColossusMoves.BITE, false, centre(foe));
        sound(ModSounds.SPIDER_COLOSSUS_BITE.get(), fangs(1.0F), 4.0F, 0.8F + random.nextFloat() * 0.2F);
        return true;
    }

    /**
     * Hits only between BITE_FROM and BITE_TO; the hit set allows one strike per entity per bite,
     * and venom follows only when the strike reports success.
     */
    private void bite(ServerLevel level, int age) {
        if (age < SpiderColossusMoves.BITE_FROM || age > SpiderColossusMoves.BITE_TO) {
            return;
        }
        Vec3 at = fangs(1.0F);
        for (LivingEntity e : foesNear(at, SpiderColossusMoves.BITE_RADIUS)) {
            if (SpiderHive.worker(e) || !hit.add(e.getUUID())) {
                continue;
            }
            if (strike(e, BITE_DAMAGE, position(), 0.8, 0.4)) {
                SpiderVenom.strike(e, this, 0);
            }
        }
    }

    // -- the forelegs
    private void threatAt(ServerLevel level, LivingEntity foe) {
        threatCd = THREAT_CD;
        low(false);
        begin(SpiderColossusMoves.THREAT, false, groundUnder(level, foe.position()));
    }

    /** The floor under a spot, or the spot itself. */
    private static Vec3 groundUnder(Level level, Vec3 p) {
        // Searches from 1 block above the spot down 12 blocks; with no ground found the spot
        // itself is used.
        double g = groundBelow(level, p.x, p.y + 1.0, p.z, 12.0);
        return Double.isNaN(g) ? p : new Vec3(p.x, g, p.z);
    }

    /**
     * Alternating foreleg stabs at the ground under the foe.
     */
    private void threat(ServerLevel level, @Nullable LivingEntity foe, int age) {
        if (age == 10) {
            sound(ModSounds.SPIDER_COLOSSUS_THREAT.get(), fangs(1.0F), 8.0F, 0.6F + random.nextFloat() * 0.1F);
        }
        if (foe != null) {
            faceToward(foe.position(), 4.0F);
            // The aim is held just before each stab.
            boolean held = false;
            for (int s : SpiderColossusMoves.STABS) {
                if (age >= s - SpiderColossusMoves.STAB_DOWN - 2 && age <= s) {
                    held = true;
                }
            }
            if (!held && age < SpiderColossusMoves.STABS[SpiderColossusMoves.STABS.length - 1]) {
                aimAt(groundUnder(level, foe.position()));
            }
        }
        for (int i = 0; i < SpiderColossusMoves.STABS.length; i++) {
            if (age == SpiderColossusMoves.STABS[i]) {
                stab(level, (i & 1) == 0 ? 0 : 4);
            }
        }
    }

    /**
     * Damages foes near the leg tip, then digs a small crater and raises dust where the ground is
     * found within 8 blocks of the tip.
     */
    private void stab(ServerLevel level, int leg) {
        Vec3 tip = legTip(leg, 1.0F);
        for (LivingEntity e : foesNear(tip, SpiderColossusMoves.STAB_RADIUS)) {
            if (!SpiderHive.worker(e)) {
                strike(e, STAB_DAMAGE, tip, 0.6, 0.5);
            }
        }
        double g = groundBelow(level, tip.x, tip.y + 3.0, tip.z, 8.0);
        if (!Double.isNaN(g)) {
            Vec3 hole = new Vec3(tip.x, g, tip.z);
            ColossusTerrain.crater(level, this, hole, 2.6, 2.4, false, random, 60);
            level.sendParticles(ParticleTypes.CLOUD, hole.x, hole.y + 0.3, hole.z, 12, 1.2, 0.2, 1.2, 0.04);
        }
        sound(ModSounds.SPIDER_COLOSSUS_STAB.get(), tip, 6.0F, 0.7F + random.nextFloat() * 0.2F);
    }

    private void sweepAt(LivingEntity foe) {
        sweepCd = SWEEP_CD;
        low(false);
        // Which side the foe is on picks the sweeping leg.
        ColossusRig.toModel(foe.getX(), foe.getY(), foe.getZ(), getX(), getY(), getZ(),
                yBodyRot, modelScale(), tmp);
        hit.clear();
        lastTip = null;
        begin(SpiderColossusMoves.SWEEP, tmp[0] > 0.0F, centre(foe));
        sound(ModSounds.SPIDER_COLOSSUS_THREAT.get(), fangs(1.0F), 4.0F, 0.9F);
    }

    /**
     * A foreleg swept low from knee to tip.
     */
    private void sweep(ServerLevel level, @Nullable LivingEntity foe, int age) {
        if (age < SpiderColossusMoves.SWEEP_FROM) {
            if (foe != null) {
                faceToward(foe.position(), 4.0F);
            }
            return;
        }
        if (age > SpiderColossusMoves.SWEEP_TO) {
            return;
        }
        int l = left() ? 4 : 0;
        Vec3 knee = legKnee(l, 1.0F), tip = legTip(l, 1.0F);
        Vec3 from = lastTip != null ? lastTip : knee;
        for (LivingEntity e : foesNear(knee.lerp(tip, 0.5), knee.distanceTo(tip) * 0.5 + 6.0)) {
            if (SpiderHive.worker(e) || hit.contains(e.getUUID())) {
                continue;
            }
            if (segment(centre(e), knee, tip) > 4.5 + e.getBbWidth() * 0.5) {
                continue;
            }
            hit.add(e.getUUID());
            strike(e, SWEEP_DAMAGE, from, 1.8, 0.6);
        }
        if (age == 11) {
            sound(ModSounds.SPIDER_COLOSSUS_SWEEP.get(), tip, 4.0F, 0.85F + random.nextFloat() * 0.2F);
        }
        lastTip = tip;
    }

    /**
     * Distance from a point to a segment.
     */
    private static double segment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double len = ab.lengthSqr();
        double t = len < 1.0E-9 ? 0.0 : Mth.clamp(p.subtract(a).dot(ab) / len, 0.0, 1.0);
        return p.distanceTo(a.add(ab.scale(t)));
    }

    // -- what it will take
    /** Takeable, and not riding something of ours other than this or its own silk. */
    private boolean canFeast(LivingEntity e) {
        if (!takeable(e)) {
            return false;
        }
        Entity vehicle = e.getVehicle();
        return vehicle == null || vehicle == this
                || vehicle instanceof ColossusTendonEntity t && t.ownerEntity() == this
                || !ColossusEvents.ours(vehicle);
    }

    /** Takeable, and loose or riding a fling. */
    private boolean canSnatch(LivingEntity e) {
        Entity vehicle = e.getVehicle();
        return takeable(e) && (vehicle == null || vehicle instanceof ColossusFlingEntity);
    }

    /** Alive, small enough, and not a colossus, brood, boss, rising giant or creative player. */
    private boolean takeable(LivingEntity e) {
        if (!e.isAlive() || e instanceof ColossusEntity || SpiderHive.worker(e)
                || e instanceof BehemothEntity
                || e.getType().is(Tags.EntityTypes.BOSSES)) {
            return false;
        }
        if (e.getBbWidth() > 4.0F || e.getBbHeight() > 8.0F) {
            return false;
        }
        if (ColossusGiants.rising(e)) {
            return false;
        }
        return !(e instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    // -- feasting
    private boolean tryFeast(ServerLevel level, LivingEntity foe) {
        if (feastCd > 0.0F || horizontal(foe.position()) > 34.0
                || !inReach(foe) || !canFeast(foe)) {
            return false;
        }
        // Claiming the foe comes last, once every local test has passed.
        if (!ColossusSpecials.claim(this, foe)) {
            return false;
        }
        feastAt(foe);
        return true;
    }

    private void feastAt(LivingEntity foe) {
        feastCd = FEAST_CD;
        low(false);
        begin(SpiderColossusMoves.FEAST, false, centre(foe));
        sound(ModSounds.SPIDER_COLOSSUS_THREAT.get(), fangs(1.0F), 6.0F, 0.9F);
    }

    /**
     * Ticks 0 to 5 turn and aim at the prey, and tick 6 tries to grab it within 8.5 blocks of the
     * fangs, ending the move on a miss. Afterwards it ends when the prey is gone, dead, a creative
     * or spectator player, or FEAST_MOST is reached; otherwise it chews every FEAST_EVERY ticks
     * from FEAST_BITES, adding venom on the FEAST_VENOM beat.
     */
    private void feast(ServerLevel level, int age) {
        stand();
        LivingEntity prey = specialAgainst != null
                && level.getEntity(specialAgainst) instanceof LivingEntity l ? l : null;
        if (age < 6) {
            if (prey != null) {
                faceToward(prey.position(), 8.0F);
                aimAt(centre(prey));
            }
            return;
        }
        if (age == 6) {
            Vec3 at = fangs(1.0F);
            if (prey != null && canFeast(prey)
                    && nearest(prey.getBoundingBox(), at).distanceTo(at) <= 8.5
                    && takeHold(prey)) {
                sound(ModSounds.SPIDER_COLOSSUS_FEAST.get(), at, 6.0F, 0.8F);
            } else {
                sound(ModSounds.SPIDER_COLOSSUS_BITE.get(), at, 4.0F, 1.1F);
                end();
            }
            return;
        }
        LivingEntity held = held();
        if (held == null || !held.isAlive() || age >= SpiderColossusMoves.FEAST_MOST
                || held instanceof Player p && (p.isCreative() || p.isSpectator())) {
            end();
            return;
        }
        // Chew: repeated damage with periodic venom.
        aimAt(centre(held));
        if (age >= SpiderColossusMoves.FEAST_BITES
                && (age - SpiderColossusMoves.FEAST_BITES) % SpiderColossusMoves.FEAST_EVERY == 0) {
            Vec3 at = fangs(1.0F);
            // Resetting invulnerableTime lets each chew land even though the prey was hurt moments
            // before.
            held.invulnerableTime = 0;
            held.hurt(ColossusSpecialDamage.of(this, this, FEASTING), FEAST_BITE);
            if ((age - SpiderColossusMoves.FEAST_BITES) % SpiderColossusMoves.FEAST_VENOM == 0 && held.isAlive()) {
                SpiderVenom.strike(held, this, 0);
            }
            level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, at.x, at.y, at.z, 2, 0.6, 0.6, 0.6, 0.1);
            level.sendParticles(SpiderVenom.VENOM, at.x, at.y - 0.5, at.z, 3, 0.5, 0.3, 0.5, 0.0);
            if ((age - SpiderColossusMoves.FEAST_BITES) % SpiderColossusMoves.FEAST_HEARD == 0) {
                sound(ModSounds.SPIDER_COLOSSUS_FEAST.get(), at, 4.0F, 0.7F + random.nextFloat() * 0.2F);
            }
        }
    }

    /**
     * Lets go of whatever is held, tossing it forward unless it is a creative or spectator player.
     */
    private void release() {
        LivingEntity prey = held();
        if (prey == null) {
            return;
        }
        if (prey instanceof Player p && (p.isCreative() || p.isSpectator())) {
            letGo(Vec3.ZERO, 0);
            return;
        }
        letGo(Vec3.directionFromRotation(0.0F, getYRot()).scale(1.2).add(0, 0.5, 0),
                40);
    }

    // -- the venom spray
    private void sprayAt(LivingEntity foe) {
        sprayCd = SPRAY_CD;
        low(false);
        begin(SpiderColossusMoves.SPRAY, false, centre(foe));
        sound(ModSounds.SPIDER_COLOSSUS_THREAT.get(), fangs(1.0F), 6.0F, 0.8F);
    }

    /** A venom jet in a forward cone. */
    private void spray(ServerLevel level, @Nullable LivingEntity foe, int age) {
        if (foe != null && age < SpiderColossusMoves.SPRAY_FROM) {
            faceToward(foe.position(), 4.8F);
            aimAt(centre(foe));
        }
        if (age < SpiderColossusMoves.SPRAY_FROM || age > SpiderColossusMoves.SPRAY_TO) {
            return;
        }
        Vec3 mouth = fangs(1.0F);
        Vec3 look = headLook(1.0F);
        // The jet falls toward the ground under the mouth.
        double ground = groundBelow(level, mouth.x, mouth.y, mouth.z, 40.0);
        double drop = Double.isNaN(ground) ? 12.0 : Math.max(2.0, mouth.y - ground);

        if ((age - SpiderColossusMoves.SPRAY_FROM) % 8 == 0) {
            sound(ModSounds.SPIDER_COLOSSUS_SPRAY.get(), mouth, 8.0F, 0.7F + random.nextFloat() * 0.15F);
        }

        Vec3 side = new Vec3(-look.z, 0, look.x);
        // tan of the 12 degree half-angle is about 0.21, so 20 blocks out the jet spreads about
        // 4.25 blocks either way.
        double wide = Math.tan(Math.toRadians(SPRAY_CONE));
        for (int i = 0; i < 9; i++) {
            // Widens with distance from the mouth.
            double u = (i + random.nextDouble()) / 9.0;
            double along = u * SpiderColossusMoves.SPRAY_RANGE;
            double across = (random.nextDouble() * 2 - 1) * along * wide;
            Vec3 p = mouth.add(look.scale(along)).add(side.scale(across))
                    .add(0, -drop * u * u, 0);
            level.sendParticles(SpiderVenom.VENOM, p.x, p.y, p.z, 2, 0.5, 0.4, 0.5, 0);
        }
        for (int i = 0; i < 2; i++) {
            level.sendParticles(ParticleTypes.SNEEZE, mouth.x, mouth.y, mouth.z, 0,
                    look.x + side.x * (random.nextDouble() - 0.5) * 0.4, -0.2,
                    look.z + side.z * (random.nextDouble() - 0.5) * 0.4, 1.6);
        }

        if (age % 2 == 0) {
            // Candidates are gathered around a point 23 blocks along the look, within 27; inSpray
            // does the exact test.
            for (LivingEntity e : foesNear(mouth.add(look.scale(23.0)),
                    27.0)) {
                if (SpiderHive.worker(e) || !inSpray(level, e, mouth, look, drop)) {
                    continue;
                }
                strike(e, SPRAY_HIT, mouth, 0.25, 0.05);
                SpiderVenom.strike(e, this, SpiderVenom.SPRAY_PARALYSIS);
            }
        }
        // Spill venom on the ground toward the foe.
        if (age == 36) {
            Vec3 to = look;
            double far = 24.0;
            if (foe != null) {
                Vec3 d = new Vec3(foe.getX() - mouth.x, 0, foe.getZ() - mouth.z);
                if (d.lengthSqr() > 1.0E-4) {
                    to = d.normalize();
                }
                far = Mth.clamp(d.length(), 8.0, SpiderColossusMoves.SPRAY_RANGE * 0.8);
            }
            Vec3 across0 = new Vec3(-to.z, 0, to.x);
            for (double across : SPRAY_SPILLS) {
                // The middle spill lands at the foe's distance (clamped from 8 to 0.8 of the
                // range), and the side spills at 0.85 of it, 5 blocks either way.
                Vec3 at = mouth.add(to.scale(across == 0 ? far : far * 0.85)).add(across0.scale(across));
                double g = groundBelow(level, at.x, mouth.y, at.z, 48.0);
                if (!Double.isNaN(g)) {
                    SpiderVenomFluid.spill(level, this, BlockPos.containing(at.x, g + 0.01, at.z));
                }
            }
        }
    }

    /** Inside the falling cone from the mouth, with a clear line to it. */
    private boolean inSpray(ServerLevel level, LivingEntity e, Vec3 mouth, Vec3 look, double drop) {
        Vec3 c = centre(e);
        double dx = c.x - mouth.x, dz = c.z - mouth.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d > SpiderColossusMoves.SPRAY_RANGE + e.getBbWidth() * 0.5) {
            return false;
        }
        // Widened by the angle its body subtends.
        double half = Math.toRadians(SPRAY_CONE)
                + Math.atan2(e.getBbWidth() * 0.5 + 1.5, Math.max(d, 0.001));
        if (d >= 3.0 && (dx * look.x + dz * look.z) / d < Math.cos(half)) {
            return false;
        }
        // The jet falls with distance.
        double u = Math.min(1.0, d / SpiderColossusMoves.SPRAY_RANGE);
        double jet = mouth.y - drop * u * u;
        if (e.getBoundingBox().minY > jet + 3.0 || e.getBoundingBox().maxY < mouth.y - drop - 4.0) {
            return false;
        }
        return SableCompat.clip(level, new ClipContext(mouth, c,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    // -- spitting
    private void spitAt(LivingEntity foe) {
        spitCd = SPIT_CD;
        low(false);
        begin(SpiderColossusMoves.SPIT, false, centre(foe));
    }

    /**
     * Venom globs led to where the foe will be: the first at its body, the rest to either side on the ground.
     */
    private void spit(ServerLevel level, @Nullable LivingEntity foe, int age) {
        if (foe == null) {
            return;
        }
        faceToward(foe.position(), 4.0F);
        aimAt(centre(foe));
        for (int i = 0; i < SpiderColossusMoves.SPITS.length; i++) {
            if (age == SpiderColossusMoves.SPITS[i]) {
                Vec3 from = fangs(1.0F);
                int t = (int) Mth.clamp(from.distanceTo(centre(foe)) / 2.2, 14, 40);
                Vec3 at = ahead(foe, t);
                Vec3 dir = new Vec3(at.x - from.x, 0, at.z - from.z);
                dir = dir.lengthSqr() < 1.0E-4 ? headLook(1.0F) : dir.normalize();
                double across = i == 0 ? 0.0 : (i % 2 == 1 ? 6.0
                        : -6.0);
                Vec3 to = at.add(-dir.z * across, 0, dir.x * across);
                to = i == 0 ? new Vec3(to.x, foe.getY() + foe.getBbHeight() * 0.4, to.z)
                        : groundUnder(level, new Vec3(to.x, foe.getY() + 4.0, to.z));
                SpiderVenomEntity.spit(level, this, from, to, t);
                sound(ModSounds.SPIDER_COLOSSUS_SPIT.get(), from, 6.0F, 0.8F + random.nextFloat() * 0.2F);
                level.sendParticles(SpiderVenom.VENOM, from.x, from.y, from.z,
                        12, 0.8, 0.8, 0.8, 0);
            }
        }
    }

    // -- the silk
    /** A web shot in flight. */
    private static final class WebShot {

        private Vec3 at, v;
        private int age;

        private WebShot(Vec3 at, Vec3 v) {
            this.at = at;
            this.v = v;
        }
    }

    private void websAt(LivingEntity foe) {
        websCd = WEBS_CD;
        low(false);
        begin(SpiderColossusMoves.WEBS, false, centre(foe));
    }

    /**
     * Flight time is the distance over 2.4, clamped from 10 to 36 ticks. The vertical speed adds
     * 0.025·(t-1), half of WEB_GRAVITY per tick of fall, so summed over t moves the drop cancels:
     * with t = 10 and no rise, 0.225 per tick minus 0.05·45 lands level.
     */
    private void webs(ServerLevel level, @Nullable LivingEntity foe, int age) {
        if (foe == null) {
            return;
        }
        faceToward(foe.position(), 4.0F);
        aimAt(centre(foe));
        for (int i = 0; i < SpiderColossusMoves.WEB_SHOTS.length; i++) {
            if (age != SpiderColossusMoves.WEB_SHOTS[i]) {
                continue;
            }
            Vec3 from = spinnerets(1.0F);
            // Led by the flight time.
            Vec3 c = centre(foe);
            int t = (int) Mth.clamp(from.distanceTo(c) / 2.4, 10, 36);
            Vec3 at = ahead(foe, t);
            at = new Vec3(at.x, c.y, at.z);
            Vec3 dir = new Vec3(at.x - from.x, 0, at.z - from.z);
            dir = dir.lengthSqr() < 1.0E-4 ? headLook(1.0F) : dir.normalize();
            double across = WEB_ACROSS[i];
            at = at.add(-dir.z * across, 0, dir.x * across);
            Vec3 to = at;
            webShots.add(new WebShot(from, new Vec3(
                    (to.x - from.x) / t,
                    (to.y - from.y) / t + 0.025 * (t - 1),
                    (to.z - from.z) / t)));
            sound(ModSounds.SPIDER_COLOSSUS_SPIN.get(), from, 5.0F, 0.7F + random.nextFloat() * 0.2F);
            level.sendParticles(ParticleTypes.ITEM_COBWEB, from.x, from.y, from.z,
                    10, 0.6, 0.6, 0.6, 0.05);
        }
    }

    /**
     * Moves the web shots; each ensnares the first foe it meets or leaves webs where it hits a block.
     */
    private void tickWebShots(ServerLevel level) {
        Iterator<WebShot> it = webShots.iterator();
        while (it.hasNext()) {
            WebShot w = it.next();
            Vec3 next = w.at.add(w.v);
            BlockHitResult block = SableCompat.clip(level, new ClipContext(w.at, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            Vec3 end = block.getType() == HitResult.Type.MISS ? next : block.getLocation();
            LivingEntity struck = null;
            double best = Double.MAX_VALUE;
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(w.at, end).inflate(2.0),
                    e1 -> isFoe(e1) && !SpiderHive.worker(e1))) {
                Optional<Vec3> clip = e.getBoundingBox().inflate(1.0).clip(w.at, end);
                if (clip.isPresent() && clip.get().distanceToSqr(w.at) < best) {
                    best = clip.get().distanceToSqr(w.at);
                    struck = e;
                }
            }
            for (int i = 0; i < 3; i++) {
                Vec3 p = w.at.add(w.v.scale(i / 3.0));
                level.sendParticles(ParticleTypes.ITEM_COBWEB, p.x, p.y, p.z,
                        3, 0.3, 0.3, 0.3, 0);
            }
            if (struck != null) {
                ensnare(level, struck);
                it.remove();
                continue;
            }
            if (block.getType() != HitResult.Type.MISS) {
                webPatch(level, block.getBlockPos().relative(block.getDirection()));
                it.remove();
                continue;
            }
            if (++w.age > WEB_MOST || !level.isLoaded(BlockPos.containing(next))) {
                it.remove();
                continue;
            }
            w.at = next;
            w.v = w.v.add(0, -WEB_GRAVITY, 0);
        }
    }

    /**
     * Slows strongly for WEB_HOLD ticks and zeroes the victim's motion, with hurtMarked so the
     * stop reaches clients; webs are placed only when mob griefing allows.
     */
    private void ensnare(ServerLevel level, LivingEntity e) {
        strike(e, WEB_HIT, e.position(), 0.0, 0.0);
        e.addEffect(new MobEffectInstance(
                MobEffects.MOVEMENT_SLOWDOWN, WEB_HOLD, 6), this);
        // Pinned in place.
        e.setDeltaMovement(Vec3.ZERO);
        e.hurtMarked = true;
        if (griefs(level)) {
            SpiderWebs.zone(level, e.position().add(0, Math.min(1.0, e.getBbHeight() * 0.5), 0),
                    WEB_ZONE, WEB_LIFE, this, random);
        }
        level.sendParticles(ParticleTypes.ITEM_COBWEB, e.getX(), e.getY() + 1.0, e.getZ(),
                30, 0.6, 0.8, 0.6, 0.1);
        sound(ModSounds.SPIDER_COLOSSUS_WEB.get(), e.position(), 4.0F, 0.9F + random.nextFloat() * 0.15F);
    }

    /** A missed web leaves a patch where it hit. */
    private void webPatch(ServerLevel level, BlockPos at) {
        level.sendParticles(ParticleTypes.ITEM_COBWEB, at.getX() + 0.5, at.getY() + 0.5,
                at.getZ() + 0.5, 40, 2.0, 1.0, 2.0, 0.05);
        sound(ModSounds.SPIDER_COLOSSUS_WEB.get(), Vec3.atCenterOf(at), 3.0F,
                1.0F + random.nextFloat() * 0.15F);
        if (griefs(level)) {
            SpiderWebs.zone(level, Vec3.atCenterOf(at), WEB_ZONE_MISS, WEB_LIFE, this, random);
        }
    }

    // -- depositing
    private boolean eggsAt(ServerLevel level, LivingEntity foe) {
        if (SpiderHive.free(level, this) < 2) {
            return false;
        }
        eggsCd = EGGS_CD;
        low(false);
        begin(SpiderColossusMoves.EGGS, random.nextBoolean(), centre(foe));
        return true;
    }

    /**
     * Flings egg sacs to alternating sides just short of the foe.
     */
    private void eggs(ServerLevel level, @Nullable LivingEntity foe, int age) {
        if (foe == null) {
            return;
        }
        faceToward(foe.position(), 4.0F);
        aimAt(centre(foe));
        for (int i = 0; i < SpiderColossusMoves.EGG_THROWS.length; i++) {
            if (age != SpiderColossusMoves.EGG_THROWS[i]
                    || SpiderHive.free(level, this) < 2) {
                continue;
            }
            Vec3 from = spinnerets(1.0F);
            Vec3 fp = foe.position();
            Vec3 dir = new Vec3(fp.x - from.x, 0, fp.z - from.z);
            dir = dir.lengthSqr() < 1.0E-4 ? headLook(1.0F) : dir.normalize();
            double across = ((i & 1) == 0 == left() ? 1.0 : -1.0)
                    * (6.0 + random.nextDouble() * 4.0);
            Vec3 at = fp.add(-dir.z * across, 0, dir.x * across)
                    .subtract(dir.scale(4.0));
            Vec3 to = groundUnder(level, new Vec3(at.x, fp.y + 4.0, at.z));
            double flat = Math.sqrt(Mth.square(to.x - from.x) + Mth.square(to.z - from.z));
            int t = (int) Mth.clamp(16 + flat * 0.35, 20, 40);
            SpiderEggSacEntity.fling(level, this, from, to, t);
            sound(ModSounds.SPIDER_COLOSSUS_LAY.get(), from, 4.0F, 0.9F + random.nextFloat() * 0.1F);
            level.sendParticles(ParticleTypes.ITEM_COBWEB, from.x, from.y, from.z,
                    14, 0.8, 0.8, 0.8, 0.08);
        }
    }

    private boolean tetherAt(LivingEntity foe) {
        if (silk != null || !canHold(foe)) {
            return false;
        }
        tetherCd = TETHER_CD;
        low(false);
        begin(SpiderColossusMoves.TETHER, false, centre(foe));
        return true;
    }

    /**
     * Aims until TETHER_SHOT, then fires once, led by the flight time and aimed at mid-body,
     * ending if the foe can no longer be held. Afterwards it ends when the rope is gone or
     * TETHER_MOST is reached, lets go of creative or spectator catches, and plays a reel sound
     * every TETHER_PULL ticks while something is caught.
     */
    private void tether(ServerLevel level, @Nullable LivingEntity foe, int age) {
        if (age < SpiderColossusMoves.TETHER_SHOT) {
            if (foe != null) {
                faceToward(foe.position(), 8.0F);
                aimAt(centre(foe));
            }
            return;
        }
        if (age == SpiderColossusMoves.TETHER_SHOT) {
            if (foe == null || !canHold(foe)) {
                end();
                return;
            }
            Vec3 from = spinnerets(1.0F);
            // Led, and aimed at the middle of the body.
            Vec3 at = ahead(foe, from.distanceTo(centre(foe)) / SpiderColossusMoves.TETHER_SPEED)
                    .add(0, foe.getBbHeight() * 0.5, 0);
            silk = SpiderSilkEntity.shoot(level, this, from,
                    at.subtract(from).normalize().scale(SpiderColossusMoves.TETHER_SPEED));
            sound(ModSounds.SPIDER_COLOSSUS_SILK_SHOT.get(), from, 6.0F,
                    0.9F + random.nextFloat() * 0.1F);
            return;
        }
        if (silk == null || silk.isRemoved() || age >= SpiderColossusMoves.TETHER_MOST) {
            end();
            return;
        }
        LivingEntity caught = silk.caught();
        if (caught instanceof Player p && (p.isCreative() || p.isSpectator())) {
            silk.loose();
            caught = null;
        }
        if (caught != null) {
            faceToward(caught.position(), 8.0F);
            aimAt(centre(caught));
            caught.fallDistance = 0.0F;
        }
        if (caught != null && (age - SpiderColossusMoves.TETHER_SHOT) % SpiderColossusMoves.TETHER_PULL == 0) {
            sound(ModSounds.SPIDER_COLOSSUS_SILK_REEL.get(), fangs(1.0F), 4.0F,
                    0.85F + random.nextFloat() * 0.2F);
        }
    }

    // -- owning a rope
    @Override
    @Nullable
    public ColossusTendonEntity tendon() {
        return silk;
    }

    @Override
    public Vec3 tendonHand() {
        return fangs(1.0F);
    }

    @Override
    public void tendonCaught(LivingEntity victim) {
        aimAt(centre(victim));
        struck = 0.0F;
    }

    @Override
    public void tendonArrived(LivingEntity victim) {
        silk = null;
        if (action == SpiderColossusMoves.TETHER && level() instanceof ServerLevel level) {
            if (feastCd <= 0.0F && canFeast(victim)
                    && ColossusSpecials.claim(this, victim)) {
                feastCd = FEAST_CD;
                low(false);
                begin(SpiderColossusMoves.FEAST, false, centre(victim), 7);
                if (takeHold(victim)) {
                    sound(ModSounds.SPIDER_COLOSSUS_FEAST.get(), fangs(1.0F), 6.0F, 0.8F);
                } else {
                    end();
                }
            } else {
                // Cannot feast: bite instead.
                hit.clear();
                biteCd = BITE_CD;
                begin(SpiderColossusMoves.BITE, false, centre(victim));
                sound(ModSounds.SPIDER_COLOSSUS_BITE.get(), fangs(1.0F), 4.0F, 0.9F);
            }
        }
    }

    @Override
    public void tendonBack() {
        silk = null;
    }

    @Override
    public void tendonOut(float out) {
    }

    /**
     * A rope is never cast at something the body could not take.
     */
    @Override
    public boolean canHold(LivingEntity e) {
        // The same test the feast applies, so a rope is never wasted on something the body cannot take.
        return canFeast(e);
    }

    @Override
    public float tendonRange() {
        return (float) SpiderColossusMoves.TETHER_RANGE;
    }

    @Override
    public float tendonReelSpeed() {
        return (float) SpiderColossusMoves.TETHER_REEL;
    }

    @Override
    public float tendonReturnSpeed() {
        return (float) SpiderColossusMoves.TETHER_BACK;
    }

    @Override
    public float tendonCatch() {
        return 1.5F;
    }

    // -- catching what is hurled
    /**
     * Grounded, holding nothing, and in a move a snatch may cut short.
     */
    private boolean freeToSnatch() {
        return isAlive() && onGround() && launched < 0L && held() == null && silk == null
                && (action == 0 || action == SpiderColossusMoves.LAND
                || action == SpiderColossusMoves.BITE || action == SpiderColossusMoves.THREAT
                || action == SpiderColossusMoves.SWEEP || action == SpiderColossusMoves.SPRAY
                || action == SpiderColossusMoves.SPIT || action == SpiderColossusMoves.WEBS
                || action == SpiderColossusMoves.EGGS);
    }

    /** Centre of the snatch zone, in world space. */
    private Vec3 snatchFrom() {
        tmp[0] = 0.0F;
        tmp[1] = SpiderColossusMoves.SNATCH_FROM_Y;
        tmp[2] = SpiderColossusMoves.SNATCH_FROM_Z;
        ColossusRig.toWorld(tmp, getX(), getY(), getZ(), yBodyRot, modelScale(), tmpWorld);
        return new Vec3(tmpWorld[0], tmpWorld[1], tmpWorld[2]);
    }

    /** Whether a point lies in the snatch zone, measured along and across the body's facing. */
    private boolean withinSnatch(Vec3 from, Vec3 at) {
        Vec3 d = at.subtract(from);
        Vec3 ahead = Vec3.directionFromRotation(0.0F, yBodyRot);
        return SpiderColossusMoves.inSnatch(
                d.x * ahead.x + d.z * ahead.z,
                d.x * ahead.z - d.z * ahead.x,
                d.y);
    }

    /**
     * Picks the nearest hurled foe about to pass through the snatch zone.
     */
    private void watchHurled(ServerLevel level) {
        Vec3 from = snatchFrom();
        LivingEntity best = null;
        Vec3 bestAt = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : ColossusHurled.near(level, from, 98.0)) {
            if (getUUID().equals(ColossusHurled.by(e))
                    || !isFoe(e) || SpiderHive.worker(e)
                    || !canSnatch(e) || justBurst(e)) {
                continue;
            }
            Vec3 at = ColossusHurled.ahead(e, SpiderColossusMoves.SNATCH_TAKE);
            double d = at.distanceToSqr(from);
            if (d < bestD && withinSnatch(from, at) && sees(e)) {
                best = e;
                bestAt = at;
                bestD = d;
            }
        }
        if (best != null) {
            snatchAt(best, bestAt);
        }
    }

    /**
     * Ending first runs end's clean-up for the move being cut short before SNATCH begins.
     */
    private void snatchAt(LivingEntity victim, Vec3 at) {
        // Cuts short whatever move was running.
        if (action != 0) {
            end();
        }
        snatchCd = SNATCH_CD;
        snatched = victim.getUUID();
        low(false);
        begin(SpiderColossusMoves.SNATCH, false, at);
        faceToward(at, SpiderColossusMoves.SNATCH_TURN);
        sound(ModSounds.SPIDER_COLOSSUS_THREAT.get(), fangs(1.0F), 6.0F, 1.3F);
    }

    /**
     * Up to SNATCH_TAKE it turns to follow the prey's predicted spot, aiming only in the first 4
     * ticks; on SNATCH_TAKE it swipes and must find the prey still flying within SNATCH_CATCH of
     * the claws. While holding, it may become a feast on SNATCH_DRAWN, bites once on SNATCH_BITE
     * and lets go gently on SNATCH_DROP.
     */
    private void snatch(ServerLevel level, int age) {
        stand();
        if (age <= SpiderColossusMoves.SNATCH_TAKE) {
            LivingEntity prey = snatched != null
                    && level.getEntity(snatched) instanceof LivingEntity l ? l : null;
            // Wind-up: follow it, and lead it, so the swipe closes on where it will be.
            if (age < SpiderColossusMoves.SNATCH_TAKE) {
                if (prey != null && ColossusHurled.flying(prey)) {
                    Vec3 at = ColossusHurled.ahead(prey, SpiderColossusMoves.SNATCH_TAKE - age);
                    faceToward(at, SpiderColossusMoves.SNATCH_TURN);
                    if (age < 4) {
                        aimAt(at);
                    }
                }
                return;
            }
            // The swipe itself.
            Vec3 claws = claws(1.0F);
            if (prey != null
                    && ColossusHurled.flying(prey)
                    && canSnatch(prey) && isFoe(prey)
                    && nearest(prey.getBoundingBox(), claws).distanceTo(claws)
                            <= SpiderColossusMoves.SNATCH_CATCH
                    && snatchTake(prey)) {
                ColossusHurled.landed(prey);
                prey.fallDistance = 0.0F;
                sound(ModSounds.SPIDER_COLOSSUS_BITE.get(), claws, 6.0F, 0.75F);
                level.sendParticles(ParticleTypes.CLOUD, claws.x, claws.y, claws.z, 14, 1.2, 1.2, 1.2, 0.08);
                if (valid(prey)) {
                    setTarget(prey);
                }
            } else {
                // Missed.
                sound(ModSounds.SPIDER_COLOSSUS_BITE.get(), claws, 4.0F, 1.2F);
                end();
            }
            return;
        }
        // Held in the claws.
        LivingEntity held = held();
        if (held == null || !held.isAlive()
                || held instanceof Player p && (p.isCreative() || p.isSpectator())) {
            // Losing the prey before the drop ends the move; after the drop the snatch just runs
            // out.
            if (age < SpiderColossusMoves.SNATCH_DROP) {
                end();
            }
            return;
        }
        held.fallDistance = 0.0F;
        aimAt(centre(held));
        // Turn it into a feast when possible.
        if (age == SpiderColossusMoves.SNATCH_DRAWN && feastCd <= 0.0F && canFeast(held)
                && ColossusSpecials.claim(this, held)) {
            feastCd = FEAST_CD;
            begin(SpiderColossusMoves.FEAST, false, centre(held), 7);
            sound(ModSounds.SPIDER_COLOSSUS_FEAST.get(), fangs(1.0F), 6.0F, 0.8F);
            return;
        }
        // Otherwise one bite, then let go.
        if (age == SpiderColossusMoves.SNATCH_BITE) {
            Vec3 at = fangs(1.0F);
            if (strike(held, BITE_DAMAGE, position(), 0.0, 0.0) && held.isAlive()) {
                SpiderVenom.strike(held, this, 0);
            }
            sound(ModSounds.SPIDER_COLOSSUS_BITE.get(), at, 4.0F, 0.8F + random.nextFloat() * 0.2F);
            level.sendParticles(SpiderVenom.VENOM, at.x, at.y - 0.5, at.z, 6, 0.5, 0.3, 0.5, 0);
        }
        if (age == SpiderColossusMoves.SNATCH_DROP) {
            letGo(Vec3.directionFromRotation(0.0F, getYRot()).scale(0.3).add(0.0, 0.1, 0.0),
                    20);
        }
    }

    /**
     * A fling the prey rides is told it was snatched before the hold is taken.
     */
    private boolean snatchTake(LivingEntity prey) {
        if (justBurst(prey)) {
            return false;
        }
        // Stop the fling it was riding.
        if (prey.getVehicle() instanceof ColossusFlingEntity fling) {
            fling.snatched();
        }
        return takeHold(prey);
    }

    // -- sounds
    @Override
    public SoundEvent stepSound() {
        return ModSounds.SPIDER_COLOSSUS_STEP.get();
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return ModSounds.SPIDER_COLOSSUS_AMBIENT.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return ModSounds.SPIDER_COLOSSUS_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return ModSounds.SPIDER_COLOSSUS_DEATH.get();
    }
}
