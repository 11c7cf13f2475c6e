/*
 * Drives one boss mob: each time brain decides, it picks a weighted move for the current foe, and
 * act then runs that move tick by tick. The move handlers aim, face, play sounds and, at set ages,
 * fire arrows, strike foes, hold and throw victims, or lift and throw giants. Moves are gated by
 * float cooldowns that cool lowers together and that brain resets for the move it picks, and by a
 * short rest during which brain only keeps its distance. Hit tests and launch points read bone
 * positions from the rig, which pose fills on both sides and which the server re-poses before
 * reading. The carried giant, the harpoon, the vault flight, the scheduled arrow rain and the
 * raised horde persist across ticks and are cleared by end, remove, die and onRemovedFromLevel,
 * while the harpoon's progress arrives through the tendon callbacks.
 */
package com.welnorex.divinity.entity;

import com.welnorex.divinity.entity.colossus.ColossusRig;
import com.welnorex.divinity.entity.colossus.SkeletonColossusMoves;
import com.welnorex.divinity.entity.colossus.SkeletonColossusPose;
import com.welnorex.divinity.entity.colossus.SkeletonColossusShape;
import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/**
 * The Skeleton Colossus — archer and brute: bow shots, kick, sweep, heel, grab-and-launch, harpoon, vault, roar,
 * and raising and throwing giants. Posed through {@link com.welnorex.divinity.entity.colossus.ColossusRig}.
 */
public class SkeletonColossusEntity extends ColossusEntity implements TendonHolder {
    // ---- knobs ----
    public static final double HEALTH = 500_000;
    /**
     * Damage values for the moves; the vault's arcing arrows use a literal 700 rather than one of
     * these.
     */
    public static final float SHOT_DAMAGE = 1000;
    public static final float VOLLEY_DAMAGE = 800;
    public static final float FAN_DAMAGE = 700;
    public static final float RAIN_DAMAGE = 600;
    public static final float BURST_DAMAGE = 900;
    public static final float BURST_SHARDS = 300;
    public static final float SIEGE_DAMAGE = 2500;
    public static final float SIEGE_BLAST_DAMAGE = 1500;
    public static final float ARROW_SPLASH = 300;
    public static final float KICK_DAMAGE = 900;
    public static final float SWEEP_DAMAGE = 1200;
    public static final float HEEL_DAMAGE = 900;
    public static final float CRUSHED = 1500;
    public static final float SLAM = 1000;
    public static final float SPLASH = 600;
    public static final float LANDING = 800;
    public static final float THROWN_LANDING = 800;
    public static final float THROWN_INTO = 1200;
    public static final float HARPOON_HIT = 500;
    public static final float CRASH = 11_250;
    public static final float LAUNCH_PASSING = 900;

    /** Chance the harpoon is fired once its cooldown is up; it still needs a claimable visible target in range. */
    public static final float HARPOON_CHANCE = 0.34f;
    /**
     * Replaces HARPOON_CHANCE while enraged() is true, so the harpoon fires on half of its
     * eligible decisions instead of about a third.
     */
    public static final float HARPOON_CHANCE_ENRAGED = 0.5f;

    /**
     * Per-move cooldowns, lowered together by cool and treated as ready at zero or below; the
     * starting values hold each move back for a while after spawning, and brain writes a fresh
     * randomized value when it picks the move.
     */
    private float shotCd = 20, volleyCd = 60, fanCd = 100, burstCd = 120, rainCd = 200, siegeCd = 300, harpoonCd = 300;
    private float kickCd = 40, sweepCd = 40, heelCd = 60, grabCd = 80, vaultCd = 120;
    /**
     * rest blocks every move choice while above zero: start sets it to 12, end raises it to at
     * least 10, interrupted sets 30, and the kick follow-up clears it.
     */
    private float roarCd = 300, pickCd = 200, exhumeCd = 200, rest = 20;
    /**
     * Highest health quarter a roar has already answered, 0 to 3, compared with the stage brain
     * derives from the health ratio.
     */
    private int roarStage = 0;
    /**
     * Foes already hit by the current kick or sweep; start clears it, so each foe is hit at most
     * once per move even though three sub-poses are tested every tick.
     */
    private final Set<UUID> struckOnce = new HashSet<>();
    /**
     * Point the held victim will be thrown at, fixed at hold age 48 and cleared after the throw or
     * by start.
     */
    @Nullable
    private Vec3 throwAt;
    /**
     * Other colossus chosen as the throw's destination at hold age 48, or null when none lies far
     * enough away.
     */
    @Nullable
    private ColossusEntity throwInto;
    /**
     * Giant being lifted or carried by PICK or EXHUME; release, end and remove give its AI back
     * when the move stops early.
     */
    @Nullable
    private Mob picked;
    /**
     * Ground point chosen by digSpot when EXHUME starts; exhume ends at once if it is null.
     */
    @Nullable
    private Vec3 digAt;
    /** Where the held victim is launched toward. */
    @Nullable
    private Vec3 launchAt;
    /**
     * Ends of the scripted vault arc: vaultTo is written by startNear when the vault is chosen,
     * vaultFrom at take-off.
     */
    private Vec3 vaultFrom = Vec3.ZERO, vaultTo = Vec3.ZERO;
    /**
     * Game time of the vault take-off, or -1 while not airborne; the landing and an end during a
     * vault reset it and turn gravity back on.
     */
    private long launched = -1;
    /** The vault's scripted flight is over and gravity has taken over. */
    private boolean falling;
    /**
     * Pending arrow rain: its ground centre, first tick of falling arrows and arrows still to
     * drop. customServerAiStep keeps feeding it after the RAIN move itself has ended.
     */
    @Nullable
    private Vec3 rainAt;
    private long rainStart;
    private int rainLeft;

    /** The harpoon while it flies or holds a victim. */
    @Nullable
    private ColossusHarpoonEntity harpoon;

    // ---- evasion + reset ----
    /** Which side the volley dodges to, decided when the volley is chosen. */
    private int dodgeSide = 1;

    /** Last foe the kick clipped — fired at next, so the chain reads as one motion. */
    @Nullable
    private UUID kicked;

    // ---- foe tracking and henchmen ----
    @Nullable
    private UUID trackedId;
    /**
     * Ring buffer of the tracked foe's last eight positions, one per server tick, read by speedOf.
     */
    private final Vec3[] track = new Vec3[8];
    /**
     * Samples written since the current foe was first tracked; modulo 8 it is also the next slot
     * to write.
     */
    private int tracked;
    /**
     * Giants raised by the roar or dug up by exhume; advanced in customServerAiStep, and finish is
     * called on it at removal and death.
     */
    private final ColossusGiants.Horde horde = new ColossusGiants.Horde();

    // ---- pose ----
    private final SkeletonColossusPose posed = new SkeletonColossusPose();
    /**
     * Added to the move age when posing on the server, so sweepBones and kickFoot can evaluate the
     * rig a fraction of a tick earlier; zero at all other times.
     */
    private float subAge;
    /**
     * Scratch buffer for a model-space point; placed overwrites it on each call.
     */
    private final float[] tmp = new float[3];
    /**
     * Collision bones built once and handed to the base class by every instance.
     */
    private static final HitBone[] HIT_BONES = hitBones();

    /**
     * Builds thirteen hit bones: head, chest and body; then for the right side (i = 0) and left
     * side (i = 1) the upper arm, forearm, thigh and shin, each running from its joint along its
     * length; and finally the two halves of the bow, from near its middle out to each tip.
     */
    private static HitBone[] hitBones() {
        List<HitBone> b = new ArrayList<>();
        b.add(new HitBone(SkeletonColossusShape.HEAD_PART, 0, -5f, 0, 0, -5f, 0, 8.5f, 1));
        b.add(new HitBone(SkeletonColossusShape.CHEST, 0, -5f, -2f, 0, -5f, -2f, 8.5f, 1));
        b.add(new HitBone(SkeletonColossusShape.BODY_PART, 0, -3f, 1f, 0, -3f, 1f, 6.5f, 1));
        for (int i = 0; i < 2; i++) {
            boolean left = i == 1;
            b.add(new HitBone(SkeletonColossusShape.arm(left), 0, 0, 0, 0, SkeletonColossusShape.UPPER_ARM_LENGTH, 0, 4.5f, 2));
            b.add(new HitBone(SkeletonColossusShape.forearm(left), 0, 0, 0, 0, 12f, 0, 4.5f, 2));
            b.add(new HitBone(left ? SkeletonColossusShape.LEFT_THIGH : SkeletonColossusShape.RIGHT_THIGH, 0, 0, 0, 0, SkeletonColossusShape.THIGH_LENGTH, 0, 4.5f, 1));
            b.add(new HitBone(left ? SkeletonColossusShape.LEFT_SHIN : SkeletonColossusShape.RIGHT_SHIN, 0, 0, 0, 0, SkeletonColossusShape.SHIN_LENGTH, 0, 4.5f, 1));
        }
        float limb = 13.499999f;
        b.add(new HitBone(SkeletonColossusShape.BOW, 0, 0, -2.5f, 0, 0, -limb, 4f, 2));
        b.add(new HitBone(SkeletonColossusShape.BOW, 0, 0, 2.5f, 0, 0, limb, 4f, 2));
        return b.toArray(new HitBone[0]);
    }

    /**
     * Shape and hit bones are fixed for the class; only the entity type and level vary.
     */
    public SkeletonColossusEntity(EntityType<? extends SkeletonColossusEntity> type, Level level) {
        super(type, level, SkeletonColossusShape.SHAPE, HIT_BONES);
    }

    /**
     * Attributes come from the shared colossus helper, fed with this class's health and plain shot
     * damage.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return colossusAttributes(HEALTH, SHOT_DAMAGE);
    }

    // ---- ColossusEntity hooks ----
    @Override
    public float modelScale() {
        return SkeletonColossusShape.SCALE;
    }

    @Override
    protected boolean hunts(LivingEntity e) {
        // Only iron golems satisfy this hook.
        return e instanceof IronGolem;
    }

    // ---- moves and stride ----
    @Override
    protected int moveLength(int action) {
        return SkeletonColossusMoves.length(action);
    }

    @Override
    protected float strideLength() {
        return 30;
    }

    /**
     * Lowers every cooldown and the rest timer by the same amount; values may go negative, since
     * each test is against zero or below.
     */
    @Override
    protected void cool(float by) {
        shotCd -= by;
        volleyCd -= by;
        fanCd -= by;
        burstCd -= by;
        rainCd -= by;
        siegeCd -= by;
        harpoonCd -= by;
        kickCd -= by;
        sweepCd -= by;
        heelCd -= by;
        grabCd -= by;
        vaultCd -= by;
        roarCd -= by;
        pickCd -= by;
        exhumeCd -= by;
        rest -= by;
    }

    // ---- pose ----
    @Override
    public void pose(ColossusRig r, float partialTick) {
        // Fills the shared pose and applies it to the rig. On the client, action, age, walk, head
        // turn and position are interpolated by partialTick. On the server, the current action and
        // the age shifted by subAge (never below 0) are used, and walk and head are zeroed so bone
        // reads see only the move's pose. The aim point goes into model space with the same
        // position and body yaw that placed uses, so aim and bone positions agree.
        SkeletonColossusPose p = posed;
        boolean client = level().isClientSide;
        p.action = client ? clientAction() : action;
        p.age = client ? clientAge(partialTick) : Math.max(0, age() + subAge);
        p.fade = 1f;
        p.time = tickCount + (client ? partialTick : subAge);
        p.reach = clientReach();
        if (client) {
            p.walk = walkPhase(partialTick);
            p.stride = stride(partialTick);
            float body = Mth.rotLerp(partialTick, yBodyRotO, yBodyRot);
            p.headYaw = Mth.wrapDegrees(Mth.rotLerp(partialTick, yHeadRotO, yHeadRot) - body);
            p.headPitch = getViewXRot(partialTick);
        } else {
            p.walk = 0;
            p.stride = 0;
            p.headYaw = 0;
            p.headPitch = 0;
        }
        // The pose kit takes the aim point in model space.
        Vec3 aim = aim();
        Vec3 at = client ? getPosition(partialTick) : position();
        float yaw = client ? Mth.rotLerp(partialTick, yBodyRotO, yBodyRot) : yBodyRot;
        // Allocated on first use and reused afterwards.
        if (p.aim == null) p.aim = new float[3];
        ColossusRig.toModel(aim.x, aim.y, aim.z, at.x, at.y, at.z, yaw, modelScale(), p.aim);
        p.apply(r);
    }

    @Override
    protected void afterBlend(ColossusRig r) {
        // Lets the pose kit adjust the rig once the base class has blended it.
        posed.finish(r);
    }

    // ---- geometry ----
    private Vec3 world(int part, float x, float y, float z, float partialTick) {
        // Re-poses the whole rig before reading one point, so each call costs a full evaluation;
        // after one pose, placed reads several joints more cheaply.
        pose(rig, partialTick);
        return placed(part, x, y, z, partialTick);
    }

    /** Same, but against the pose already set — for reading several joints off one evaluation. */
    private Vec3 placed(int part, float x, float y, float z, float partialTick) {
        // Maps a point from part space through the posed rig into model space, then into the world
        // using this entity's position and body yaw (interpolated on the client). Both scratch
        // buffers are shared, so the result is copied into a new Vec3 before the next call reuses
        // them.
        rig.point(part, x, y, z, tmp);
        boolean client = level().isClientSide;
        Vec3 at = client ? getPosition(partialTick) : position();
        float yaw = client ? Mth.rotLerp(partialTick, yBodyRotO, yBodyRot) : yBodyRot;
        ColossusRig.toWorld(tmp, at.x, at.y, at.z, yaw, modelScale(), tmpWorld);
        return new Vec3(tmpWorld[0], tmpWorld[1], tmpWorld[2]);
    }

    /**
     * Scratch buffer for the world-space result of placed.
     */
    private final double[] tmpWorld = new double[3];

    /** Right fist — where held and thrown things sit. */
    public Vec3 grip(float partialTick) {
        return world(SkeletonColossusShape.RIGHT_HAND, 0, SkeletonColossusShape.GRIP_Y, SkeletonColossusShape.GRIP_Z, partialTick);
    }

    /** On the bow, not the hand. */
    public Vec3 bowGrip(float partialTick) {
        return world(SkeletonColossusShape.BOW, 0, 0, 0, partialTick);
    }

    /**
     * Top of the quiver, used as the position of the quiver sounds.
     */
    public Vec3 quiverMouth(float partialTick) {
        return world(SkeletonColossusShape.QUIVER, 0, SkeletonColossusShape.QUIVER_TAKE_Y, 0, partialTick);
    }

    /** Left arm, forearm, hand and lower bow tip for the sweep, posed {@code before} ticks ago. */
    public Vec3[] sweepBones(float before) {
        // Shifts the pose back by before ticks; for example 2/3 poses the swing two thirds of a
        // tick earlier. The finally block restores subAge even if posing throws, and the four
        // points are then read off that single evaluation.
        subAge = -before;
        try {
            pose(rig, 1f);
        } finally {
            subAge = 0;
        }
        return new Vec3[]{placed(SkeletonColossusShape.LEFT_ARM, 0, 0, 0, 1f), placed(SkeletonColossusShape.LEFT_FOREARM, 0, 0, 0, 1f),
                placed(SkeletonColossusShape.LEFT_HAND, 0, 0, 0, 1f), placed(SkeletonColossusShape.BOW_LOWER[2], 0, 0, 4.2f, 1f)};
    }

    /** Two points across the right foot for the kick, posed {@code before} ticks ago. */
    public Vec3[] kickFoot(float before) {
        // Same sub-tick posing as sweepBones, then two points on the right shin, 6.7 along it and
        // 3.8 apart across its z axis, form the kicking segment.
        subAge = -before;
        try {
            pose(rig, 1f);
        } finally {
            subAge = 0;
        }
        return new Vec3[]{placed(SkeletonColossusShape.RIGHT_SHIN, 0, 6.7f, 0.8f, 1f),
                placed(SkeletonColossusShape.RIGHT_SHIN, 0, 6.7f, -3f, 1f)};
    }

    /**
     * Held victims are placed at the right fist.
     */
    @Override
    protected Vec3 holdPoint(float partialTick) {
        return grip(partialTick);
    }

    /**
     * Lower end of the chosen shin; used here for the heel stamp and the kick's swing sound.
     */
    @Override
    public Vec3 sole(boolean left, float partialTick) {
        return world(left ? SkeletonColossusShape.LEFT_SHIN : SkeletonColossusShape.RIGHT_SHIN, 0, SkeletonColossusShape.SHIN_LENGTH, 0, partialTick);
    }

    @Override
    public boolean canHold(LivingEntity e) {
        // Rejects anything dead, another colossus, a type tagged as a boss, a behemoth, anything
        // taller than 18 or wider than 9, and a giant still rising.
        if (!e.isAlive() || e instanceof ColossusEntity || e.getType().is(Tags.EntityTypes.BOSSES) || e instanceof BehemothEntity || e.getBbHeight() > 18
                || e.getBbWidth() > 9 || ColossusGiants.rising(e)) return false;
        // Creative and spectator players cannot be held.
        if (e instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        // A rider is holdable only if ColossusEvents.ours does not report its vehicle.
        return e.getVehicle() == null || !ColossusEvents.ours(e.getVehicle());
    }

    // ---- AI ----
    @Override
    protected void customServerAiStep() {
        // The base step runs first, and nothing below runs if the entity has been removed by then.
        super.customServerAiStep();
        if (isRemoved()) return;
        if (level() instanceof ServerLevel level) {
            LivingEntity target = getTarget();
            // Sampling each server tick keeps the position buffer at one entry per tick, which
            // speedOf relies on.
            if (target != null) follow(target);
            // Raised giants advance while the horde reports them rising, whatever move is running.
            if (horde.rising()) horde.tick(level, target, SkeletonColossusMoves.RISE_TICKS);
            // A scheduled rain keeps falling even after the RAIN move has ended or another move
            // has started.
            if (rainAt != null) rain(level);
        }
    }

    private void follow(LivingEntity foe) {
        // A new foe resets the sample count, so a speed is never computed between two different
        // entities.
        if (!foe.getUUID().equals(trackedId)) {
            trackedId = foe.getUUID();
            tracked = 0;
        }
        track[tracked % track.length] = foe.position();
        tracked++;
    }

    private Vec3 speedOf(LivingEntity foe) {
        // Average per-tick movement over up to the last six intervals. With tracked = 10, n = 6,
        // now is slot 9 % 8 = 1 and then is slot 3 % 8 = 3, six ticks earlier. With fewer than two
        // samples, or a foe other than the tracked one, it falls back to the foe's own delta
        // movement.
        if (!foe.getUUID().equals(trackedId) || tracked < 2) return foe.getDeltaMovement();
        // Capping n at 6 keeps both ends inside the eight-slot ring, which spans seven intervals
        // at most.
        int n = Math.min(tracked - 1, 6);
        Vec3 now = track[(tracked - 1) % track.length];
        Vec3 then = track[(tracked - 1 - n) % track.length];
        return now.subtract(then).scale(1.0 / n);
    }

    /**
     * Estimates where to aim so a projectile of the given speed meets the foe. Flight time is
     * distance over speed; the foe's centre is moved by velocity times time times lead, and the
     * time is recomputed from that point, three rounds in all. A lead of 0 aims at the current
     * centre, 1 at the full estimate and 0.5 at half of it.
     */
    private Vec3 predict(LivingEntity foe, Vec3 from, double speed, double lead) {
        Vec3 c = centre(foe), v = speedOf(foe);
        double t = c.distanceTo(from) / speed;
        Vec3 p = c;
        for (int i = 0; i < 3; i++) {
            p = c.add(v.scale(t * lead));
            t = p.distanceTo(from) / speed;
        }
        // A grounded foe is never aimed at below its current centre height, so a foe walking
        // downhill does not pull shots into the ground.
        if (foe.onGround() && p.y < c.y) p = new Vec3(p.x, c.y, p.z);
        return p;
    }

    // ---- moveset ----
    private record Choice(int move, float weight) {}

    /**
     * Weighted random choice. With weights 3, 4 and 2 the total is 9; a roll of 5.0 drops to 2.0
     * after the first weight and to -2.0 after the second, so the second move wins. An empty list,
     * or one whose weights sum to zero, gives NONE.
     */
    private int pick(List<Choice> choices) {
        float total = 0;
        for (Choice c : choices) total += c.weight;
        if (total <= 0) return SkeletonColossusMoves.NONE;
        float roll = random.nextFloat() * total;
        for (Choice c : choices) {
            roll -= c.weight;
            if (roll <= 0) return c.move;
        }
        // Reached only if float rounding leaves the roll just above zero after the last weight.
        return choices.get(choices.size() - 1).move;
    }

    @Override
    protected void brain(ServerLevel level, LivingEntity foe) {
        // Measures the foe once per decision: horizontal distance, height above ground, angle off
        // facing, and line of sight.
        Vec3 centre = centre(foe);
        double dx = foe.getX() - getX(), dz = foe.getZ() - getZ();
        double flat = Math.sqrt(dx * dx + dz * dz);
        double high = heightAboveGround(foe);
        float angle = angleTo(centre);
        boolean sees = sees(foe);

        // While resting after a move it only adjusts its distance.
        if (rest > 0) {
            keepAway(foe, flat);
            return;
        }
        float ratio = getHealth() / getMaxHealth();
        // Health quarter: a ratio of 0.6 gives stage 1, 0.3 gives 2 and 0.2 gives 3.
        int stage = ratio <= 0.25f ? 3 : ratio <= 0.5f ? 2 : ratio <= 0.75f ? 1 : 0;
        float roll = random.nextFloat();
        // Takes the move branch unless a roar is due. A roar is forced when the health stage has
        // passed roarStage, cooldown or not. Otherwise, once the roar cooldown is ready, a roll
        // under 0.04 roars, narrowed to under 0.015 when the horde has no room for more giants.
        if (stage <= roarStage && (roarCd > 0 || roll >= 0.04f || roll >= 0.015f && room(level) <= 0)) {
            // Healing above 90% resets the answered stages, so each quarter can trigger a roar
            // again.
            if (ratio > 0.9f) roarStage = 0;
            int move;
            // Near moves need the foe within reach of the shoulder, or close at its feet.
            Vec3 shoulder = position().add(0, 26, 0);
            // The shoulder is taken as a fixed 26 above the feet.
            double fromShoulder = shoulder.distanceTo(centre);
            List<Choice> near = new ArrayList<>();
            // Reach holds within 24 of the shoulder, or in a ring 4 to 13 out horizontally with
            // the foe at most 3 above the ground.
            boolean reach = fromShoulder <= 24 || (flat >= 4 && flat <= 13 && high <= 3);
            // Each near move joins the list only when its cooldown is ready and its own distance,
            // height, facing angle and sight checks pass; the weights make the kick the likeliest.
            if (grabCd <= 0 && canHold(foe) && reach && angle < 50 && sees)
                near.add(new Choice(SkeletonColossusMoves.GRAB, 3));
            if (kickCd <= 0 && onGround() && flat >= SkeletonColossusMoves.KICK_NEAR && flat <= SkeletonColossusMoves.KICK_FAR && high <= 4 && angle < 35)
                near.add(new Choice(SkeletonColossusMoves.KICK, 4));
            if (heelCd <= 0 && onGround() && flat <= 10 && high <= 4 && angle < 60)
                near.add(new Choice(SkeletonColossusMoves.HEEL, 3));
            if (sweepCd <= 0 && flat >= 8 && flat <= SkeletonColossusMoves.SWEEP_REACH && high <= SkeletonColossusMoves.SWEEP_HIGH && angle < 70)
                near.add(new Choice(SkeletonColossusMoves.SWEEP, 2));
            if (vaultCd <= 0 && onGround() && flat < 26)
                near.add(new Choice(SkeletonColossusMoves.VAULT, 2));
            // If the chosen near move cannot start (a vault without a landing spot), the decision
            // falls through to the harpoon and ranged moves in the same tick.
            move = pick(near);
            if (move != SkeletonColossusMoves.NONE && startNear(level, foe, move, centre)) return;

            // The harpoon needs a claimable target, and only a share of its chances actually fire it.
            if (harpoonCd <= 0 && sees && flat >= SkeletonColossusMoves.HARPOON_NEAR && flat <= 118.75 && canHold(foe)) {
                float chance = enraged() ? HARPOON_CHANCE_ENRAGED : HARPOON_CHANCE;
                // The && only calls claim after the chance roll succeeds.
                if (random.nextFloat() < chance && ColossusSpecials.claim(this, foe)) {
                    // A fired harpoon sets a cooldown of 700 to 899.
                    harpoonCd = 700 + random.nextInt(200);
                    start(SkeletonColossusMoves.HARPOON, centre);
                    sound(ModSounds.SKELETON_COLOSSUS_NOCK.get(), eyes(), 9, 1f);
                    return;
                }
                // A failed roll or refused claim retries after a short cooldown of 100.
                harpoonCd = 100;
            }

            // A quarter of decisions try the giants before any bow move; if neither giant move is
            // ready, the ranged list is built as usual.
            if (random.nextFloat() < 0.25f && giants(level, foe, flat, sees))
                return;
            // Ranged moves, each gated by its own range band.
            List<Choice> far = new ArrayList<>();
            // A foe more than 6 above ground raises the burst's weight from 2.5 to 4.
            boolean flying = high > 6;
            // Siege and rain are the moves for a foe out of sight; against a visible foe they join
            // only 35% and 40% of the time.
            if (siegeCd <= 0 && flat >= 50 && flat <= 153 && onGround() && (!sees || random.nextFloat() < 0.35f))
                far.add(new Choice(SkeletonColossusMoves.SIEGE, 2));
            if (rainCd <= 0 && flat >= 30 && flat <= 110 && (!sees || random.nextFloat() < 0.4f))
                far.add(new Choice(SkeletonColossusMoves.RAIN, 2));
            // The direct bow moves all need sight and a horizontal distance from 10 to SHOT_RANGE,
            // each narrowed further by its own minimum.
            if (sees && flat >= 10 && flat <= SkeletonColossusMoves.SHOT_RANGE) {
                if (burstCd <= 0 && flat >= 20) far.add(new Choice(SkeletonColossusMoves.BURST, flying ? 4 : 2.5f));
                if (fanCd <= 0 && flat >= 18 && flat <= 100) far.add(new Choice(SkeletonColossusMoves.FAN, 2));
                if (volleyCd <= 0 && flat >= 15) far.add(new Choice(SkeletonColossusMoves.VOLLEY, 3));
                if (shotCd <= 0) far.add(new Choice(SkeletonColossusMoves.SHOT, 3));
            }
            move = pick(far);
            if (move != SkeletonColossusMoves.NONE) {
                // Only the chosen move's cooldown is reset; the others stay ready for the next
                // decision.
                switch (move) {
                    case SkeletonColossusMoves.SHOT -> shotCd = 30 + random.nextInt(16);
                    case SkeletonColossusMoves.FAN -> fanCd = 110 + random.nextInt(50);
                    case SkeletonColossusMoves.RAIN -> rainCd = 260 + random.nextInt(120);
                    case SkeletonColossusMoves.SIEGE -> siegeCd = 420 + random.nextInt(160);
                    case SkeletonColossusMoves.VOLLEY -> {
                        volleyCd = 80 + random.nextInt(40);
                        // The side is chosen once per volley, so the third arrow's sideways offset
                        // is fixed as the volley starts.
                        dodgeSide = random.nextBoolean() ? 1 : -1;
                    }
                    case SkeletonColossusMoves.BURST -> burstCd = 100 + random.nextInt(60);
                }
                start(move, centre);
                return;
            }
            // With no ranged move available, the giants get a second try before it falls back to
            // keeping its distance.
            if (giants(level, foe, flat, sees))
                return;
            keepAway(foe, flat);
        } else {
            // Records the stage now answered and sets a roar cooldown of 640 to 839.
            roarStage = Math.max(roarStage, stage);
            roarCd = 640 + random.nextInt(200);
            start(SkeletonColossusMoves.ROAR, centre);
            sound(ModSounds.SKELETON_COLOSSUS_AMBIENT.get(), eyes(), 8, 0.8f);
        }
    }

    /** Exhume a giant or pick one up to throw, whichever is ready. */
    private boolean giants(ServerLevel level, LivingEntity foe, double flat, boolean sees) {
        // Exhuming is tried first; it needs ground underfoot, room in the horde and a ground spot,
        // and without a spot it retries after 100.
        if (exhumeCd <= 0 && onGround()) {
            Vec3 spot = room(level) > 0 ? digSpot(level) : null;
            if (spot != null) {
                exhumeCd = 520 + random.nextInt(160);
                digAt = spot;
                // The aim point sits 2 below the ground spot, into the earth being dug.
                start(SkeletonColossusMoves.EXHUME, spot.add(0, -2, 0));
                return true;
            }
            exhumeCd = 100;
        }
        // Picking up a giant needs the foe in sight 30 to PICK_RANGE away and a free ancient giant
        // in front; without one it retries after 40.
        if (pickCd <= 0 && sees && flat >= 30 && flat <= SkeletonColossusMoves.PICK_RANGE) {
            Mob giant = throwable(level);
            if (giant != null) {
                pickCd = 320 + random.nextInt(100);
                picked = giant;
                // Frozen as soon as it is chosen; release and the failed-throw paths check
                // wasFrozen to turn its AI back on.
                ColossusCarrierEntity.freeze(giant);
                start(SkeletonColossusMoves.PICK, giant.position().add(0, giant.getBbHeight() * 0.5, 0));
                return true;
            }
            pickCd = 40;
        }
        return false;
    }

    /**
     * Sets the chosen near move's cooldown and starts it. Only the vault can refuse: without a
     * landing spot it takes a short cooldown of 60 and reports false so brain can try something
     * else.
     */
    private boolean startNear(ServerLevel level, LivingEntity foe, int move, Vec3 centre) {
        switch (move) {
            case SkeletonColossusMoves.SWEEP -> sweepCd = 60 + random.nextInt(30);
            case SkeletonColossusMoves.HEEL -> heelCd = 90 + random.nextInt(40);
            case SkeletonColossusMoves.KICK -> kickCd = 90 + random.nextInt(40);
            case SkeletonColossusMoves.GRAB -> grabCd = 160 + random.nextInt(40);
            case SkeletonColossusMoves.VAULT -> {
                Vec3 to = vaultSpot(level, foe);
                if (to == null) {
                    vaultCd = 60;
                    return false;
                }
                vaultCd = 260 + random.nextInt(80);
                start(SkeletonColossusMoves.VAULT, centre);
                // Stored for vault(), which flies toward it once the wind-up ends.
                vaultTo = to;
                return true;
            }
            default -> {
                return false;
            }
        }
        start(move, centre);
        return true;
    }

    /** Closes on a distant foe, backs off a close one, otherwise holds and faces it. */
    private void keepAway(LivingEntity foe, double flat) {
        // Beyond KEEP_FAR it walks straight at the foe at its own height; inside KEEP_NEAR it
        // backs off if canBackAway allows; otherwise it stands and turns toward the foe.
        if (flat > SkeletonColossusMoves.KEEP_FAR) {
            walkTo(new Vec3(foe.getX(), getY(), foe.getZ()), 1.0);
        } else if (flat < SkeletonColossusMoves.KEEP_NEAR && canBackAway()) {
            backFrom(foe.position(), 0.75);
        } else {
            stand();
            faceToward(foe.position(), 4f);
        }
    }

    /** Backs off a close foe while shooting. */
    private void kite(LivingEntity foe) {
        // Used while a bow move aims: it backs away more slowly than keepAway and only from the
        // ground, otherwise it stands still to shoot.
        double flat = Math.sqrt(Mth.square(foe.getX() - getX()) + Mth.square(foe.getZ() - getZ()));
        if (flat < SkeletonColossusMoves.KEEP_NEAR && canBackAway() && onGround()) backFrom(foe.position(), 0.55);
        else stand();
    }

    @Override
    protected boolean stepsInMove() {
        // True only for the four direct bow moves, whose aiming calls kite; rain, siege and the
        // melee moves are excluded.
        return switch (action) {
            case SkeletonColossusMoves.SHOT, SkeletonColossusMoves.FAN, SkeletonColossusMoves.VOLLEY, SkeletonColossusMoves.BURST -> true;
            default -> false;
        };
    }

    private void start(int move, @Nullable Vec3 aim) {
        start(move, aim, 0);
    }

    /** Pass {@code ageOffset > 0} to begin past the wind-up (chaining a follow-up move). */
    private void start(int move, @Nullable Vec3 aim, int ageOffset) {
        // Beyond begin, start resets the per-move state: a rest of 12 for after the move, the
        // swing hit set, the throw targets, the vault fall flag and, for a kick, the remembered
        // foe.
        begin(move, false, aim, ageOffset);
        rest = 12;
        struckOnce.clear();
        throwAt = null;
        throwInto = null;
        falling = false;
        if (move == SkeletonColossusMoves.KICK) kicked = null;
        // The harpoon and reel leave reach alone, since tendonOut sets it while the harpoon is
        // out.
        if (move != SkeletonColossusMoves.HARPOON && move != SkeletonColossusMoves.REEL) reach(1f);
    }

    /** The nearest free ancient giant in front, to pick up and throw. */
    @Nullable
    private Mob throwable(ServerLevel level) {
        // Searches a box centred 10 ahead, reaching 26 to each side and 12 up and down, for free
        // ancient giants that are not carried, carrying, frozen or rising.
        Vec3 front = position().add(Vec3.directionFromRotation(0, getYRot()).scale(10));
        Mob best = null;
        double bestD = Double.MAX_VALUE;
        for (Mob m : level.getEntitiesOfClass(Mob.class, new AABB(front, front).inflate(26, 12, 26), m ->
                m.isAlive() && !m.isPassenger() && !m.isVehicle() && ColossusGiants.ancient(m)
                        && !m.isNoAi() && !m.getTags().contains("divinity_colossus_frozen") && !ColossusGiants.rising(m))) {
            double d = m.distanceToSqr(front);
            // Keeps the giant nearest that forward point among those within 75 degrees of facing.
            if (d < bestD && angleTo(m.position()) < 75) {
                bestD = d;
                best = m;
            }
        }
        return best;
    }

    @Override
    protected void act(ServerLevel level, @Nullable LivingEntity foe, int age) {
        // Runs the current move's handler once per tick with the move's age; any other action does
        // nothing.
        switch (action) {
            case SkeletonColossusMoves.SHOT, SkeletonColossusMoves.FAN, SkeletonColossusMoves.RAIN, SkeletonColossusMoves.VOLLEY, SkeletonColossusMoves.BURST -> archery(level, foe, age);
            case SkeletonColossusMoves.SIEGE -> siege(level, foe, age);
            case SkeletonColossusMoves.SWEEP -> sweep(level, foe, age);
            case SkeletonColossusMoves.HEEL -> heel(level, foe, age);
            case SkeletonColossusMoves.GRAB -> grab(level, foe, age);
            case SkeletonColossusMoves.HOLD -> hold(level, age);
            case SkeletonColossusMoves.VAULT -> vault(level, foe, age);
            // The landing blow happens on age 1 of LAND only.
            case SkeletonColossusMoves.LAND -> {
                if (age == 1) landed(level);
            }
            case SkeletonColossusMoves.ROAR -> roar(level, foe, age);
            case SkeletonColossusMoves.PICK -> pick(level, foe, age);
            case SkeletonColossusMoves.EXHUME -> exhume(level, foe, age);
            case SkeletonColossusMoves.NOCK -> nock(level, age);
            case SkeletonColossusMoves.KICK -> kick(level, foe, age);
            case SkeletonColossusMoves.HARPOON -> harpoonMove(level, foe, age);
            case SkeletonColossusMoves.REEL -> reel(level, age);
            default -> {
            }
        }
    }

    private Vec3 eyes() {
        // Approximate eye point at 86% of the body's height, used for the cry, nock and hurt
        // sounds.
        return position().add(0, getBbHeight() * 0.86, 0);
    }

    /**
     * Mid-height point of an entity, used as the default aim and hit point.
     */
    private static Vec3 centre(LivingEntity e) {
        return e.position().add(0, e.getBbHeight() * 0.5, 0);
    }

    /** Half-leads a moving target. */
    private Vec3 lead(LivingEntity foe, Vec3 from, double speed) {
        return predict(foe, from, speed, 0.5);
    }

    /* ---- archery ---- */
    private static Vec3 lob(Vec3 from, Vec3 at, double speed) {
        // Asks the moves table for a launch vector that lobs from one point to the other under
        // arrow gravity at the given speed; callers scale the result and use it as a direction.
        double[] d = new double[3];
        com.welnorex.divinity.entity.colossus.SkeletonColossusMoves.lob(from.x, from.y, from.z, at.x, at.y, at.z, speed, com.welnorex.divinity.entity.colossus.SkeletonColossusMoves.ARROW_GRAVITY, d);
        return new Vec3(d[0], d[1], d[2]);
    }

    /** Which arrow of the volley this age looses. */
    private static int volleyArrow(int age) {
        // Returns the index of the first loose age at or after age, so ages before the first loose
        // belong to arrow 0 and ages past the last loose belong to the last arrow.
        for (int i = 0; i < com.welnorex.divinity.entity.colossus.SkeletonColossusMoves.VOLLEY_LOOSES.length; i++)
            if (age <= com.welnorex.divinity.entity.colossus.SkeletonColossusMoves.VOLLEY_LOOSES[i]) return i;
        return com.welnorex.divinity.entity.colossus.SkeletonColossusMoves.VOLLEY_LOOSES.length - 1;
    }

    private Vec3 target(LivingEntity foe, Vec3 from, int age) {
        // Ordinary shots lead fully.
        double lead = 1.0;
        if (action == SkeletonColossusMoves.VOLLEY) {
            // Stagger the leads so one sidestep doesn't dodge the whole volley.
            int i = volleyArrow(age);
            // Volley arrows lead 0, 1 and 1.8 in turn, so a foe that dodges the first is still met
            // by the later ones.
            lead = i == 0 ? 0 : i == 1 ? 1.0 : 1.8;
            // Against a still target, the third arrow lands to one side of it.
            if (i == 2 && speedOf(foe).horizontalDistanceSqr() < 0.0025) {
                // A foe moving less than 0.05 per tick counts as still, and the third arrow then
                // lands VOLLEY_DODGE to one side of it.
                Vec3 c = centre(foe);
                // Horizontal perpendicular to the line from the bow to the foe, falling back to
                // the x axis when the foe is straight above or below.
                Vec3 across = new Vec3(c.z - from.z, 0, from.x - c.x);
                across = across.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : across.normalize();
                return c.add(across.scale(SkeletonColossusMoves.VOLLEY_DODGE * dodgeSide));
            }
        }
        return predict(foe, from, SkeletonColossusMoves.ARROW_SPEED, lead);
    }

    private void archery(ServerLevel level, @Nullable LivingEntity foe, int age) {
        // a holds the move's quiver and draw ages, used only for sound timing; last is the move's
        // final loose age.
        int[] a = com.welnorex.divinity.entity.colossus.SkeletonColossusMoves.archery(action);
        int last = com.welnorex.divinity.entity.colossus.SkeletonColossusMoves.loose(action);
        // Aiming follows the foe until one tick before the last loose, after which the aim point
        // stays where it was.
        if (foe != null && age <= last - 1) {
            faceToward(foe.position(), 5f);
            if (action == SkeletonColossusMoves.RAIN) {
                // Rain: aim high into the sky toward the foe and hold still.
                Vec3 flat = new Vec3(foe.getX() - getX(), 0, foe.getZ() - getZ());
                // Flattened direction to the foe, or the facing direction when the foe is directly
                // above.
                flat = flat.lengthSqr() < 1.0e-4 ? Vec3.directionFromRotation(0, getYRot()) : flat.normalize();
                // Rain aims 55 out and 95 up from the eyes, and clears any earlier pending rain so
                // the new one replaces it.
                aimAt(eyes().add(flat.scale(55)).add(0, 95, 0));
                rainAt = null;
                stand();
            } else {
                Vec3 from = bowGrip(1f);
                // The aim point is placed 100 along the lob direction from the bow, so at loose
                // time aim() minus the bow grip gives the launch direction back.
                aimAt(from.add(lob(from, target(foe, from, age), SkeletonColossusMoves.ARROW_SPEED).scale(100)));
                kite(foe);
            }
        } else
            stand();
        // Each sound plays one tick before its listed age.
        if (age == a[0] - 1)
            sound(ModSounds.SKELETON_COLOSSUS_QUIVER.get(), quiverMouth(1f), 3, 0.9f + random.nextFloat() * 0.2f);
        // Each volley arrow gets its own draw sound.
        if (action == SkeletonColossusMoves.VOLLEY) {
            // Every volley nock age gets its own draw sound, instead of the single draw age the
            // other bow moves use.
            for (int nock : com.welnorex.divinity.entity.colossus.SkeletonColossusMoves.VOLLEY_NOCKS)
                if (age == nock - 1) sound(ModSounds.SKELETON_COLOSSUS_DRAW.get(), bowGrip(1f), 4.5f, 1.2f);
        } else if (age == a[1] - 1)
            sound(ModSounds.SKELETON_COLOSSUS_DRAW.get(), bowGrip(1f), 5, action == SkeletonColossusMoves.RAIN ? 0.85f : 1.05f);
        // Shots fire only on the ages the moves table lists for this action; a volley fires once
        // on each of its loose ages.
        if (!com.welnorex.divinity.entity.colossus.SkeletonColossusMoves.loosesAt(action, age)) return;
        Vec3 from = bowGrip(1f);
        // Direction from the bow to the stored aim point.
        Vec3 dir = aim().subtract(from).normalize();
        switch (action) {
            case SkeletonColossusMoves.SHOT -> {
                ColossusArrowEntity.shoot(level, this, from, dir.scale(SkeletonColossusMoves.ARROW_SPEED), ColossusArrowEntity.SHOT, SHOT_DAMAGE);
                sound(ModSounds.SKELETON_COLOSSUS_LOOSE.get(), from, 7, 1f);
            }
            case SkeletonColossusMoves.FAN -> {
                // Fan: five arrows spread sideways, or upward against a foe in the air.
                boolean upright = foe != null && heightAboveGround(foe) > 6;
                // The horizontal right angle to dir, with the x axis as fallback when shooting
                // straight up or down.
                Vec3 side = new Vec3(-dir.z, 0, dir.x);
                side = side.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : side.normalize();
                Vec3 up = side.cross(dir).normalize(); // horizontal × forward = up
                for (int i = 0; i < SkeletonColossusMoves.FAN_ARROWS; i++) {
                    // Turns are centred on i = 2: with five arrows they are -2, -1, 0, 1 and 2
                    // spreads, each rotating dir toward side, or toward up against a foe in the
                    // air.
                    double turn = (i - 2.0) * SkeletonColossusMoves.FAN_SPREAD * Mth.DEG_TO_RAD;
                    Vec3 off = upright ? up : side;
                    Vec3 d = dir.scale(Math.cos(turn)).add(off.scale(Math.sin(turn)));
                    ColossusArrowEntity.shoot(level, this, from, d.scale(SkeletonColossusMoves.ARROW_SPEED), ColossusArrowEntity.SHOT, FAN_DAMAGE);
                }
                sound(ModSounds.SKELETON_COLOSSUS_VOLLEY.get(), from, 7, 1f);
            }
            case SkeletonColossusMoves.RAIN -> {
                // Six harmless sky arrows rise, each jittered by up to 0.125 on x and z before
                // normalising.
                for (int i = 0; i < 6; i++) {
                    Vec3 d = dir.add((random.nextDouble() - 0.5) * 0.25, 0, (random.nextDouble() - 0.5) * 0.25).normalize();
                    ColossusArrowEntity.shoot(level, this, from, d.scale(12), ColossusArrowEntity.SKY, 0);
                }
                sound(ModSounds.SKELETON_COLOSSUS_VOLLEY.get(), from, 7, 0.8f);
                // Rain falls where the foe stands now, not where it is predicted to be.
                Vec3 spot = foe != null ? foe.position() : position().add(Vec3.directionFromRotation(0, getYRot()).scale(60));
                // Ground is searched 64 down from 2 above the spot; if none is found, the spot's
                // own height is used.
                double g = groundBelow(level, spot.x, spot.y + 2, spot.z, 64);
                rainAt = new Vec3(spot.x, Double.isNaN(g) ? spot.y : g, spot.z);
                // Falling arrows begin RAIN_DELAY ticks after the loose and are counted down by
                // rain().
                rainStart = level.getGameTime() + SkeletonColossusMoves.RAIN_DELAY;
                rainLeft = SkeletonColossusMoves.RAIN_ARROWS;
            }
            case SkeletonColossusMoves.VOLLEY -> {
                ColossusArrowEntity.shoot(level, this, from, dir.scale(SkeletonColossusMoves.ARROW_SPEED), ColossusArrowEntity.SHOT, VOLLEY_DAMAGE);
                sound(ModSounds.SKELETON_COLOSSUS_LOOSE.get(), from, 6.5f, 1.15f);
            }
            case SkeletonColossusMoves.BURST -> {
                ColossusArrowEntity.shoot(level, this, from, dir.scale(SkeletonColossusMoves.ARROW_SPEED), ColossusArrowEntity.BURST, BURST_DAMAGE);
                sound(ModSounds.SKELETON_COLOSSUS_LOOSE.get(), from, 7, 0.85f);
            }
            default -> {
            }
        }
    }

    /**
     * Drops the scheduled rain, once per server tick. It waits for rainStart, and stops once every
     * arrow has fallen or 10 ticks past the planned window.
     */
    private void rain(ServerLevel level) {
        Vec3 at = rainAt;
        long now = level.getGameTime();
        if (at == null || now < rainStart) return;
        if (rainLeft <= 0 || now > rainStart + SkeletonColossusMoves.RAIN_TICKS + 10) {
            rainAt = null;
            return;
        }
        if (now == rainStart) sound(ModSounds.SKELETON_COLOSSUS_RAIN.get(), at.add(0, 20, 0), 8, 1f);
        // Arrows per tick is the total over the duration, rounded, at least 1; for example 90
        // arrows over 60 ticks gives round(1.5) = 2.
        int n = Math.max(1, Math.round(SkeletonColossusMoves.RAIN_ARROWS / (float) SkeletonColossusMoves.RAIN_TICKS));
        // Foes in the circle are looked up once per tick and shared by that tick's arrows.
        List<LivingEntity> inside = foesNear(at, SkeletonColossusMoves.RAIN_RADIUS);
        for (int i = 0; i < n && rainLeft > 0; i++) {
            double x, z;
            // One arrow in three falls within 1.5 of a random foe inside; the rest spread over the
            // disc, the square root making them even by area instead of bunched at the centre.
            if (!inside.isEmpty() && random.nextInt(3) == 0) {
                LivingEntity e = inside.get(random.nextInt(inside.size()));
                x = e.getX() + (random.nextDouble() - 0.5) * 3;
                z = e.getZ() + (random.nextDouble() - 0.5) * 3;
            } else {
                double an = random.nextDouble() * Math.PI * 2, r = SkeletonColossusMoves.RAIN_RADIUS * Math.sqrt(random.nextDouble());
                x = at.x + Math.cos(an) * r;
                z = at.z + Math.sin(an) * r;
            }
            // Each arrow falls at RAIN_SPEED with a little sideways drift.
            Vec3 drift = new Vec3((random.nextDouble() - 0.5) * 0.3, -SkeletonColossusMoves.RAIN_SPEED, (random.nextDouble() - 0.5) * 0.3);
            // The start is pulled back by drift times fall time so the arrow still lands on x, z;
            // with a height of 60, a speed of 3 and a drift of 0.1, that is 20 ticks and 2 blocks.
            Vec3 from = new Vec3(x - drift.x * (SkeletonColossusMoves.RAIN_HEIGHT / SkeletonColossusMoves.RAIN_SPEED), at.y + SkeletonColossusMoves.RAIN_HEIGHT, z - drift.z * (SkeletonColossusMoves.RAIN_HEIGHT / SkeletonColossusMoves.RAIN_SPEED));
            ColossusArrowEntity.shoot(level, this, from, drift, ColossusArrowEntity.RAIN, RAIN_DAMAGE);
            rainLeft--;
        }
    }

    private void siege(ServerLevel level, @Nullable LivingEntity foe, int age) {
        // Until SIEGE_LOCK it turns slowly and aims straight rather than lobbed, with a lead of
        // 0.6; the shot at SIEGE_LOOSE follows the held aim.
        if (foe != null && age <= SkeletonColossusMoves.SIEGE_LOCK) {
            faceToward(foe.position(), 3f); // turns slowly while drawing
            Vec3 from = bowGrip(1f);
            // The siege arrow leads less than an ordinary shot.
            aimAt(from.add(predict(foe, from, SkeletonColossusMoves.SIEGE_SPEED, 0.6).subtract(from).normalize().scale(100)));
        }
        // Stomp, quiver and heavy draw sounds mark the wind-up ages.
        if (age == 6) sound(ModSounds.SKELETON_COLOSSUS_STOMP.get(), position(), 6, 1.2f);
        if (age == 13) sound(ModSounds.SKELETON_COLOSSUS_QUIVER.get(), quiverMouth(1f), 3.5f, 0.8f);
        if (age == 20) sound(ModSounds.SKELETON_COLOSSUS_SIEGE_DRAW.get(), bowGrip(1f), 7, 1f);
        if (age == SkeletonColossusMoves.SIEGE_LOOSE) {
            Vec3 from = bowGrip(1f);
            Vec3 dir = aim().subtract(from).normalize();
            ColossusArrowEntity.shoot(level, this, from, dir.scale(SkeletonColossusMoves.SIEGE_SPEED), ColossusArrowEntity.SIEGE, SIEGE_DAMAGE);
            sound(ModSounds.SKELETON_COLOSSUS_SIEGE_LOOSE.get(), from, 11, 1f);
        }
    }

    /** Aims, draws and looses the harpoon, then watches it until it catches something or runs out of time. */
    private void harpoonMove(ServerLevel level, @Nullable LivingEntity foe, int age) {
        // Aims with full lead and stands still until HARPOON_LOCK.
        if (age <= SkeletonColossusMoves.HARPOON_LOCK) {
            if (foe != null) {
                faceToward(foe.position(), 4f);
                Vec3 from = bowGrip(1f);
                aimAt(from.add(predict(foe, from, SkeletonColossusMoves.HARPOON_SPEED, 1.0).subtract(from).normalize().scale(100)));
            }
            stand(); // holds still while loading
        }
        if (age == 7) sound(ModSounds.SKELETON_COLOSSUS_QUIVER.get(), quiverMouth(1f), 3.5f, 0.75f);
        if (age == 14) sound(ModSounds.SKELETON_COLOSSUS_SIEGE_DRAW.get(), bowGrip(1f), 6, 1.2f);
        if (age == SkeletonColossusMoves.HARPOON_LOOSE) {
            Vec3 from = bowGrip(1f);
            Vec3 dir = aim().subtract(from).normalize();
            // Keeping the harpoon lets the tendon callbacks, reel and end() find it.
            harpoon = ColossusHarpoonEntity.shoot(level, this, from, dir.scale(SkeletonColossusMoves.HARPOON_SPEED));
            // Reach is set full at the loose; tendonOut then updates it while the harpoon is out.
            reach(1f);
            sound(ModSounds.SKELETON_COLOSSUS_HARPOON.get(), from, 10, 1f);
        }
        if (age > SkeletonColossusMoves.HARPOON_LOOSE) {
            ColossusHarpoonEntity h = harpoon;
            // Once the harpoon has been removed, the move ends.
            if (h == null || h.isRemoved()) {
                // The harpoon is gone; the move ends.
                harpoon = null;
                end();
                return;
            }
            aimAt(h.position());
            // With no catch within HARPOON_WAIT ticks after the loose, the harpoon is discarded
            // and the move ends; a catch switches the action to REEL before that.
            if (age > SkeletonColossusMoves.HARPOON_LOOSE + SkeletonColossusMoves.HARPOON_WAIT) {
                h.discard();
                harpoon = null;
                end();
            }
        }
    }

    // ---- tendon ----

    /** Reels the harpooned victim in; enough damage taken meanwhile shakes it loose. */
    private void reel(ServerLevel level, int age) {
        // As in harpoonMove, the move ends as soon as the harpoon is gone.
        ColossusHarpoonEntity h = harpoon;
        if (h == null || h.isRemoved()) {
            harpoon = null;
            end();
            return;
        }
        aimAt(h.position());
        stand();
        // A reel sound every 20 ticks, starting on age 1.
        if (age % 20 == 1) sound(ModSounds.SKELETON_COLOSSUS_REEL.get(), grip(1f), 5, 0.9f + random.nextFloat() * 0.2f);
        // Damage taken since the catch, as a share of max health, breaks the hold.
        if (h.state() == ColossusTendonEntity.REELING && struck >= getMaxHealth() * 0.05f) {
            // While reeling, taking 5% of max health since the catch (25,000 with the default
            // 500,000) makes the harpoon let go; struck was zeroed in tendonCaught.
            h.loose();
            sound(ModSounds.SKELETON_COLOSSUS_HURT.get(), eyes(), 8, 0.8f);
        }
        // The reel lasts at most REEL_MOST ticks.
        if (age > SkeletonColossusMoves.REEL_MOST) {
            h.discard();
            harpoon = null;
            end();
        }
    }

    /**
     * The live harpoon, or null when none is out.
     */
    @Override
    @Nullable
    public ColossusTendonEntity tendon() {
        return harpoon;
    }

    /**
     * The tendon's hand end is the right fist.
     */
    @Override
    public Vec3 tendonHand() {
        return grip(1f);
    }

    /**
     * Range, reel speed, return speed and catch value all come from the moves table.
     */
    @Override
    public float tendonRange() {
        return SkeletonColossusMoves.HARPOON_RANGE;
    }

    @Override
    public float tendonReelSpeed() {
        return SkeletonColossusMoves.HARPOON_REEL_SPEED;
    }

    @Override
    public float tendonReturnSpeed() {
        return SkeletonColossusMoves.HARPOON_RETURN_SPEED;
    }

    @Override
    public float tendonCatch() {
        return SkeletonColossusMoves.HARPOON_CATCH;
    }

    @Override
    public void tendonCaught(LivingEntity victim) {
        // Only the server reacts to a catch.
        if (!(level() instanceof ServerLevel)) return;
        // A claim this colossus holds on a different entity is released before the new victim is
        // claimed.
        if (specialAgainst != null && !specialAgainst.equals(victim.getUUID())) {
            // A claim on someone else is released first.
            ColossusSpecials.release(this);
            specialAgainst = null;
        }
        ColossusHarpoonEntity h = harpoon;
        // If the claim fails, the harpoon lets go and the current move carries on.
        if (!ColossusSpecials.claim(this, victim)) { // can't claim the victim: the harpoon lets go
            if (h != null) h.loose();
            return;
        }
        // Switches to REEL aimed at the harpoon, or at the victim's centre if the field has been
        // cleared.
        start(SkeletonColossusMoves.REEL, h != null ? h.position() : centre(victim));
        // The reference taken before start is written back, so the reel works on the same harpoon.
        harpoon = h;
        // Zeroing struck starts the damage count that reel uses to break free.
        struck = 0;
    }

    @Override
    public void tendonArrived(LivingEntity victim) {
        // The harpoon's job ends on arrival; the field is cleared so end() will not discard it.
        harpoon = null;
        reach(1f);
        if (takeHold(victim)) {
            sound(ModSounds.SKELETON_COLOSSUS_GRAB.get(), grip(1f), 5, 1f);
            // A claimed victim gets launched; otherwise it is just held.
            if (!ColossusSpecials.claim(this, victim)) {
                // Without a claim the victim goes through HOLD: two slams and a throw.
                start(SkeletonColossusMoves.HOLD, grip(1f));
                return;
            }
            // With a claim it is launched through startNock.
            startNock();
        } else
            end();
    }

    @Override
    public void tendonBack() {
        // The harpoon came back without a victim.
        harpoon = null;
        // An empty return resets reach to 0, and ends the move only if it is still the harpoon or
        // the reel.
        reach(0f);
        if (action == SkeletonColossusMoves.HARPOON || action == SkeletonColossusMoves.REEL) end();
    }

    @Override
    public void tendonOut(float out) {
        // Passes the harpoon's extension straight through to reach.
        reach(out);
    }

    /** Kick: launches foes in front, then shoots a kicked foe out of the air. */
    private void kick(ServerLevel level, @Nullable LivingEntity foe, int age) {
        // Tracks the foe only during the wind-up, then commits to the swing.
        if (foe != null && age < SkeletonColossusMoves.KICK_WIND)
            faceToward(foe.position(), 5f);
        if (age == 10) {
            sound(ModSounds.SKELETON_COLOSSUS_SWEEP.get(), sole(false, 1f), 7, 1.3f);
        }
        // Between KICK_FROM and KICK_TO the foot is tested at 2/3, 1/3 and 0 ticks back, covering
        // the path it moves through each tick.
        if (age >= SkeletonColossusMoves.KICK_FROM && age <= SkeletonColossusMoves.KICK_TO) {
            Vec3 forward = Vec3.directionFromRotation(0, getYRot());
            // Checked at several points of the swing, since the foot moves farther per tick than its hit radius.
            // One hit per victim per kick.
            for (int k = 2; k >= 0; k--) {
                Vec3[] foot = kickFoot(k / 3f);
                // Broad search box spanning the two foot points, 5.2 larger on every side.
                AABB box = new AABB(foot[0], foot[1]).inflate(5.2f);
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, this::isFoe)) {
                    if (struckOnce.contains(e.getUUID())) continue;
                    Vec3 c = centre(e);
                    // Distance from the foe's centre to the segment across the foot.
                    double d = RottenColossusEntity.segment(c, foot[0], foot[1]);
                    // Counts only while the foot's point is ahead of the body along facing, so a
                    // backward swing cannot hit.
                    boolean before = foot[0].subtract(position()).dot(forward) > 0;
                    // The hit radius grows by half the foe's larger dimension, so big foes are
                    // easier to touch.
                    if (before && d <= SkeletonColossusMoves.KICK_RADIUS + Math.max(e.getBbWidth(), e.getBbHeight()) * 0.5) {
                        struckOnce.add(e.getUUID());
                        strike(e, KICK_DAMAGE, position(), 0, 0);
                        // Fling forward and up, less for knockback-resistant foes.
                        double resist = Mth.clamp(e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0, 1);
                        // A knockback resistance of 0.4 gives k2 = 0.8; even full resistance still
                        // takes half the push.
                        double k2 = 1 - resist * 0.5;
                        e.setDeltaMovement(forward.x * SkeletonColossusMoves.KICK_PUSH * k2, SkeletonColossusMoves.KICK_LIFT * k2, forward.z * SkeletonColossusMoves.KICK_PUSH * k2);
                        e.hasImpulse = true;
                        e.hurtMarked = true;
                        // Cleared so the launch starts from zero fall distance.
                        e.fallDistance = 0;
                        sound(ModSounds.SKELETON_COLOSSUS_KICK.get(), c, 7, 1f);
                        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.BONE)),
                                c.x, c.y, c.z, 12, 0.6, 0.6, 0.6, 0.15);
                        // Remember a kicked foe for the follow-up shot; the current target wins over others.
                        if (kicked == null || e == foe) kicked = e.getUUID();
                    }
                }
            }
        }
        // At age 26, the remembered foe, if still alive, a foe, valid and in sight, becomes the
        // target of a plain shot that begins 2 ticks into its move.
        if (age == 26 && kicked != null) {
            Entity e = level.getEntity(kicked);
            kicked = null;
            if (e instanceof LivingEntity flying && flying.isAlive() && isFoe(flying) && valid(flying) && sees(flying)) {
                setTarget(flying);
                // The shot bypasses brain, so its cooldown is set here by hand.
                shotCd = 30; // shoot it out of the air before it lands
                start(SkeletonColossusMoves.SHOT, centre(flying), 2);
                // rest is cleared after start, which had set it to 12, so the shot follows at
                // once.
                rest = 0;
            }
        }
    }

    /** Grab: closes the fist on the nearest holdable foe, preferring the current target. */
    private void grab(ServerLevel level, @Nullable LivingEntity foe, int age) {
        // Tracks and aims at the foe's centre until GRAB_LOCK.
        if (foe != null && age <= SkeletonColossusMoves.GRAB_LOCK) {
            faceToward(foe.position(), 4f);
            aimAt(centre(foe));
        }
        if (age == 8) sound(ModSounds.SKELETON_COLOSSUS_SWEEP.get(), grip(1f), 4, 1.3f);
        if (age == SkeletonColossusMoves.GRAB_CLOSE) {
            Vec3 fist = grip(1f);
            LivingEntity caught = null;
            double best = Double.MAX_VALUE;
            // Candidates lie within 15 of the fist; each must be holdable, with its centre within
            // GRAB_CATCH plus half its height of the fist.
            for (LivingEntity e : foesNear(fist, 15)) {
                double d = centre(e).distanceTo(fist);
                if (!canHold(e) || d > SkeletonColossusMoves.GRAB_CATCH + e.getBbHeight() * 0.5) continue;
                if (d < best || e == foe) {
                    // The current target sets best to -1, which no distance can beat, so it wins
                    // over any nearer foe.
                    best = e == foe ? -1 : d;
                    caught = e;
                }
            }
            // If nothing is caught or takeHold refuses, the grab plays out empty.
            if (caught == null || !takeHold(caught)) return;
            sound(ModSounds.SKELETON_COLOSSUS_GRAB.get(), fist, 5, 1f);
            // A successful catch switches straight to HOLD, aimed at the fist.
            start(SkeletonColossusMoves.HOLD, fist);
        }
    }

    /** Holds the caught foe: slams it twice, then throws it at another colossus or far away. */
    private void hold(ServerLevel level, int age) {
        LivingEntity victim = held();
        // A lost victim ends the move unless the throw age has already passed.
        if (victim == null || !victim.isAlive()) {
            if (age < SkeletonColossusMoves.HOLD_THROW) end();
            return;
        }
        // Taking 5% of max health while holding makes it drop the victim with a slight downward
        // push and end the move.
        if (struck >= getMaxHealth() * 0.05f) {
            // Hit hard enough while holding: it lets go.
            letGo(new Vec3(0, -0.2, 0), 0);
            sound(ModSounds.SKELETON_COLOSSUS_HURT.get(), eyes(), 8, 0.8f);
            end();
            return;
        }
        // Slams the held foe, ignoring its invulnerability frames, and splashes those nearby.
        if (age == 18 || age == 38) sound(ModSounds.SKELETON_COLOSSUS_SWEEP.get(), grip(1f), 4, 0.9f);
        // invulnerableTime is zeroed so the second slam is not swallowed by the first one's
        // immunity; other foes within 12 of the fist take splash damage.
        if (age == SkeletonColossusMoves.HOLD_SLAM_1 || age == SkeletonColossusMoves.HOLD_SLAM_2) {
            Vec3 fist = grip(1f);
            victim.invulnerableTime = 0;
            victim.hurt(damageSources().mobAttack(this), SLAM);
            sound(ModSounds.SKELETON_COLOSSUS_SLAM.get(), fist, 8, 0.9f);
            for (LivingEntity e : foesNear(fist, 12))
                if (e != victim) strike(e, SPLASH, fist, 1.6, 0.7);
        }
        // At age 48 the throw target is chosen: the nearest other living colossus within
        // THROW_SEEK but more than 20 away (400 squared), or else a far ground spot.
        if (age == 48) {
            throwInto = null;
            double best = SkeletonColossusMoves.THROW_SEEK * SkeletonColossusMoves.THROW_SEEK;
            for (ColossusEntity c : level.getEntitiesOfClass(ColossusEntity.class, getBoundingBox().inflate(SkeletonColossusMoves.THROW_SEEK), LivingEntity::isAlive)) {
                if (c == this) continue;
                double d = c.distanceToSqr(this);
                if (d < best && d > 400) {
                    best = d;
                    throwInto = c;
                }
            }
            throwAt = throwInto != null ? throwInto.position().add(0, throwInto.getBbHeight() * 0.55, 0) : farAway(level);
            aimAt(throwAt);
        }
        // Turns toward the throw target from age 49 to 65.
        if (throwAt != null && age > 48 && age < 66) faceToward(throwAt, 6f);
        if (age == SkeletonColossusMoves.HOLD_THROW) {
            Vec3 fist = grip(1f);
            // Aim at the near side of the colossus it is thrown into.
            ColossusEntity into = throwInto != null && throwInto.isAlive() ? throwInto : null;
            // If the chosen colossus has died by now, a fresh far spot is used instead of its old
            // position.
            Vec3 to;
            if (into != null) {
                // The target moves from the colossus's chest toward the fist by half its width
                // plus the victim's width, so the victim meets its near side.
                Vec3 chest = into.position().add(0, into.getBbHeight() * 0.55, 0);
                Vec3 back = new Vec3(fist.x - chest.x, 0, fist.z - chest.z);
                // With the fist directly over the chest, no offset is applied.
                back = back.lengthSqr() < 1.0e-4 ? Vec3.ZERO : back.normalize();
                to = chest.add(back.scale(into.getBbWidth() * 0.5 + victim.getBbWidth()));
            } else to = (throwInto == null && throwAt != null) ? throwAt : farAway(level);
            sound(ModSounds.SKELETON_COLOSSUS_THROW.get(), fist, 9, 1f);
            // The victim is released before the fling takes it.
            letGo(Vec3.ZERO, 0);
            // If no fling entity results, the victim is pushed at 4.5 along the direction tilted
            // up by 0.3 and handed to ColossusHurled.
            if (ColossusFlingEntity.fling(level, this, victim, fist, to, into) == null) {
                Vec3 dir = to.subtract(fist).normalize().add(0, 0.3, 0).normalize();
                victim.setDeltaMovement(dir.scale(4.5));
                victim.hurtMarked = true;
                ColossusHurled.hurl(victim, this, dir.scale(4.5));
            }
            throwAt = null;
            throwInto = null;
        }
    }

    /** A ground spot 60 to 120 blocks ahead to throw to. */
    private Vec3 farAway(ServerLevel level) {
        // Tries distances from THROW_FAR down to 60 in steps of 15, searching 160 down from 60
        // above its own height; the first ground found wins, 1 block above it. With no ground at
        // all it uses a point 60 ahead, 1 above its own feet.
        Vec3 dir = Vec3.directionFromRotation(0, getYRot());
        for (double d = SkeletonColossusMoves.THROW_FAR; d >= 60; d -= 15) {
            Vec3 at = position().add(dir.scale(d));
            double g = groundBelow(level, at.x, getY() + 60, at.z, 160);
            if (!Double.isNaN(g)) return new Vec3(at.x, g + 1, at.z);
        }
        return position().add(dir.scale(60)).add(0, 1, 0);
    }

    /** Begins launching a caught victim toward the ground 72 blocks ahead. */
    private void startNock() {
        // The launch target sits 2 below the ground NOCK_DISTANCE ahead, or 4 below its own feet
        // if no ground is found.
        Vec3 ahead = position().add(Vec3.directionFromRotation(0, getYRot()).scale(SkeletonColossusMoves.NOCK_DISTANCE));
        double g = level() instanceof ServerLevel level ? groundBelow(level, ahead.x, getY() + 30, ahead.z, 80) : Double.NaN;
        launchAt = new Vec3(ahead.x, Double.isNaN(g) ? getY() - 4 : g - 2, ahead.z);
        start(SkeletonColossusMoves.NOCK, launchAt);
        sound(ModSounds.SKELETON_COLOSSUS_NOCK.get(), eyes(), 9, 1f);
    }

    /** Holds the victim on the string, then launches it toward {@code launchAt}. */
    private void nock(ServerLevel level, int age) {
        LivingEntity victim = held();
        // A lost victim ends the move unless the launch age has already passed.
        if (victim == null || !victim.isAlive()) {
            if (age < SkeletonColossusMoves.NOCK_LOOSE) end();
            return;
        }
        // Turns slowly toward the launch point through the wind-up.
        if (launchAt != null && age < SkeletonColossusMoves.NOCK_LOOSE) faceToward(launchAt, 2f);
        if (age == 14) sound(ModSounds.SKELETON_COLOSSUS_SIEGE_DRAW.get(), bowGrip(1f), 8, 0.85f);
        if (age == SkeletonColossusMoves.NOCK_LOOSE) {
            Vec3 at = grip(1f);
            // Without a stored target it launches 70 ahead at 15 degrees below level, since a
            // positive pitch looks down.
            Vec3 to = launchAt != null ? launchAt : at.add(Vec3.directionFromRotation(15, getYRot()).scale(70.0));
            Vec3 dir = to.subtract(at).normalize();
            // The hold is dropped before ColossusLaunchEntity.launch takes the victim.
            letGo(Vec3.ZERO, 0);
            // The claim is released once the victim is launched.
            if (specialAgainst != null) {
                ColossusSpecials.release(this);
                specialAgainst = null;
            }
            ColossusLaunchEntity.launch(level, this, victim, at, dir.scale(SkeletonColossusMoves.LAUNCH_SPEED));
            sound(ModSounds.SKELETON_COLOSSUS_LAUNCH.get(), at, 12, 1f);
        }
    }

    @Override
    protected boolean interruptible() {
        // Only the NOCK wind-up can be interrupted; every other move, and the NOCK after its
        // loose, cannot.
        return action == SkeletonColossusMoves.NOCK && age() < SkeletonColossusMoves.NOCK_LOOSE; // only while the launch winds up
    }

    /**
     * While the wind-up is interruptible, or for an entity neither held nor on its harpoon, this
     * adds nothing; otherwise a struggling captive only draws a hurt sound.
     */
    @Override
    protected void burstOut(ServerLevel level, LivingEntity victim) {
        // Outside the interruptible wind-up, a captive struggling only draws a cry.
        if (interruptible() || (held() != victim && !onItsTendon(victim))) return;
        sound(ModSounds.SKELETON_COLOSSUS_HURT.get(), eyes(), 8, 0.8f);
    }

    @Override
    protected void interrupted(ServerLevel level) {
        // Drops the victim with a small upward push.
        letGo(new Vec3(0, 0.3, 0), 0);
        // Interrupted: it drops the victim and gives up its claim.
        if (specialAgainst != null) {
            ColossusSpecials.release(this);
            specialAgainst = null;
        }
        // A long harpoon cooldown after being interrupted.
        harpoonCd = Math.max(harpoonCd, 900 + random.nextInt(200));
        // The harpoon cooldown becomes 900 to 1099 unless the current one is longer, then the
        // stagger starts.
        sound(ModSounds.SKELETON_COLOSSUS_STAGGER.get(), eyes(), 10, 1f);
        start(SkeletonColossusMoves.STAGGER, null);
        // Set after start, which would otherwise leave rest at 12.
        rest = 30;
    }

    /** A landing spot 16 to 32 blocks away from the foe, near its own height. */
    @Nullable
    private Vec3 vaultSpot(ServerLevel level, LivingEntity foe) {
        // Direction away from the foe, or straight behind when standing on top of it.
        Vec3 away = new Vec3(getX() - foe.getX(), 0, getZ() - foe.getZ());
        away = away.lengthSqr() < 1.0e-4 ? Vec3.directionFromRotation(0, getYRot() + 180) : away.normalize();
        // Tries distances from VAULT_DISTANCE down to 16 in steps of 6, accepting the first ground
        // within 14 of its own height; null means no vault.
        for (double d = SkeletonColossusMoves.VAULT_DISTANCE; d >= 16; d -= 6) {
            Vec3 to = position().add(away.scale(d));
            double g = groundBelow(level, to.x, getY() + 16, to.z, 40);
            if (!Double.isNaN(g) && Math.abs(g - getY()) < 14) return new Vec3(to.x, g, to.z);
        }
        return null;
    }

    /** Leaps away from the foe and looses arrows from the arc, then lands. */
    private void vault(ServerLevel level, @Nullable LivingEntity foe, int age) {
        // Aims a lobbed shot at the foe on every tick of the vault, in flight too.
        if (foe != null) {
            faceToward(foe.position(), 6f);
            Vec3 from = bowGrip(1f);
            aimAt(from.add(lob(from, predict(foe, from, SkeletonColossusMoves.ARROW_SPEED, 1.0), SkeletonColossusMoves.ARROW_SPEED).scale(100)));
        }
        if (age == 7) sound(ModSounds.SKELETON_COLOSSUS_QUIVER.get(), quiverMouth(1f), 3, 1.1f);
        // Before take-off it waits for VAULT_LAUNCH, then records the start point and time and
        // turns gravity off so the scripted path controls height.
        if (launched < 0) {
            if (age >= SkeletonColossusMoves.VAULT_LAUNCH) {
                vaultFrom = position();
                launched = level.getGameTime();
                falling = false;
                setNoGravity(true);
                setOnGround(false);
                sound(ModSounds.SKELETON_COLOSSUS_LEAP.get(), position(), 8, 1f);
                level.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 0.5, getZ(), 6, 4, 0.5, 4, 0);
            }
            return;
        }
        // Ticks since take-off.
        long flight = level.getGameTime() - launched;
        // Arrows loosed from the arc.
        if (foe != null && com.welnorex.divinity.entity.colossus.SkeletonColossusMoves.loosesAt(com.welnorex.divinity.entity.colossus.SkeletonColossusMoves.VAULT, age)) {
            // Arrow index from age: with the first loose at VAULT_LOOSE and one every VAULT_EVERY,
            // the arrows get 0, 1 and 2, leading 0, 1 and 1.6.
            int i = (age - SkeletonColossusMoves.VAULT_LOOSE) / SkeletonColossusMoves.VAULT_EVERY; // 0, 1, 2 — the volley's lead rhythm
            Vec3 from = bowGrip(1f);
            Vec3 dir = lob(from, predict(foe, from, SkeletonColossusMoves.ARROW_SPEED, i == 0 ? 0 : i == 1 ? 1.0 : 1.6), SkeletonColossusMoves.ARROW_SPEED);
            ColossusArrowEntity.shoot(level, this, from, dir.scale(SkeletonColossusMoves.ARROW_SPEED), ColossusArrowEntity.SHOT, 700f);
            sound(ModSounds.SKELETON_COLOSSUS_LOOSE.get(), from, 7, 1.1f + 0.05f * i);
        }
        if (!falling) {
            // Path progress from 0 to 1 over VAULT_FLIGHT ticks; the +1 targets where the body
            // should be after this tick's movement.
            double s = Math.min(1.0, (flight + 1) / (double) SkeletonColossusMoves.VAULT_FLIGHT);
            double[] p = new double[3];
            com.welnorex.divinity.entity.colossus.SkeletonColossusMoves.vaultAt(
                    new double[]{vaultFrom.x, vaultFrom.y, vaultFrom.z}, new double[]{vaultTo.x, vaultTo.y, vaultTo.z},
                    SkeletonColossusMoves.VAULT_ARC, s, p);
            // Velocity is set to exactly the gap to the next path point, so one tick of motion
            // lands on it.
            Vec3 step = new Vec3(p[0] - getX(), p[1] - getY(), p[2] - getZ());
            setDeltaMovement(step);
            hasImpulse = true;
            // Blocked or at the end of the path: hand the rest of the fall to gravity.
            if (flight > 2 && (horizontalCollision || (verticalCollision && step.y > 0)) || s >= 1) {
                // After 2 flight ticks, hitting a wall, hitting a ceiling while rising, or
                // reaching the end of the path hands the rest to gravity.
                falling = true;
                setNoGravity(false);
            }
        }
        // Fall distance is cleared every tick, and causeFallDamage refuses damage anyway.
        fallDistance = 0;
        // It counts as landed when on the ground after falling, or after 72 flight ticks
        // regardless.
        if (falling && (onGround() || flight > 72)) {
            setNoGravity(false);
            // Flight state is cleared and motion stopped before the LAND move starts.
            launched = -1;
            setDeltaMovement(Vec3.ZERO);
            start(SkeletonColossusMoves.LAND, null); // land in the reload
        }
    }

    /** Landing blow to grounded foes nearby. */
    private void landed(ServerLevel level) {
        // Grounded foes within LAND_RADIUS, at most 4 above ground, take the landing blow.
        Vec3 at = position();
        sound(ModSounds.SKELETON_COLOSSUS_LAND.get(), at, 12, 1f);
        for (LivingEntity e : foesNear(at, SkeletonColossusMoves.LAND_RADIUS)) {
            if (heightAboveGround(e) > 4) continue;
            strike(e, LANDING, at, 1.8, 1.0);
        }
    }

    private void sweep(ServerLevel level, @Nullable LivingEntity foe, int age) {
        // Tracks the foe until age 12; the sweep sound plays at 13.
        if (foe != null && age <= 12) faceToward(foe.position(), 3.5f);
        if (age == 13) sound(ModSounds.SKELETON_COLOSSUS_SWEEP.get(), bowGrip(1f), 6, 1f);
        // Within the swing window, three sub-poses at 2/3, 1/3 and 0 ticks back are tested, as in
        // the kick.
        if (age >= SkeletonColossusMoves.SWEEP_FROM && age <= SkeletonColossusMoves.SWEEP_TO) {
            // Checked at several points of the swing like the kick, against the whole arm and bow, not just the tip.
            for (int k = 2; k >= 0; k--) {
                Vec3[] b = sweepBones(k / 3f); // [arm, forearm, hand, bow tip]
                // Search box covering all four points, 5.5 larger on each side.
                AABB box = new AABB(b[0], b[1]).minmax(new AABB(b[2], b[3])).inflate(5.5);
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, this::isFoe)) {
                    if (struckOnce.contains(e.getUUID())) continue;
                    Vec3 c = centre(e);
                    // Distance to the nearest of the three segments: arm to forearm, forearm to
                    // hand, hand to bow tip.
                    double d = Math.min(RottenColossusEntity.segment(c, b[0], b[1]),
                            Math.min(RottenColossusEntity.segment(c, b[1], b[2]), RottenColossusEntity.segment(c, b[2], b[3])));
                    // Hit radius is SWEEP_THICK plus half the foe's larger dimension.
                    if (d <= SkeletonColossusMoves.SWEEP_THICK + Math.max(e.getBbWidth(), e.getBbHeight()) * 0.5) {
                        struckOnce.add(e.getUUID());
                        // The shoulder point b[0] is passed as the strike's origin.
                        strike(e, SWEEP_DAMAGE, b[0], 2.6, 1.1);
                        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.BONE)),
                                c.x, c.y, c.z, 10, 0.6, 0.6, 0.6, 0.12);
                    }
                }
            }
        }
    }

    /** Heel stomp: heavy damage right under the foot, a lighter blast around it. */
    private void heel(ServerLevel level, @Nullable LivingEntity foe, int age) {
        // Faces the foe until the heel rises, then commits.
        if (foe != null && age < SkeletonColossusMoves.HEEL_RAISE) faceToward(foe.position(), 4f);
        // The stamp lands on ground found up to 12 down from 3 above the right sole, or at its own
        // feet height if none.
        if (age == SkeletonColossusMoves.HEEL_STAMP) {
            Vec3 sole = sole(false, 1f);
            // Stamp at the ground's height under the foot.
            double ground = groundBelow(level, sole.x, sole.y + 3, sole.z, 12);
            Vec3 at = new Vec3(sole.x, Double.isNaN(ground) ? getY() : ground, sole.z);
            sound(ModSounds.SKELETON_COLOSSUS_STOMP.get(), at, 9, 0.9f);
            for (LivingEntity e : foesNear(at, SkeletonColossusMoves.HEEL_SHOCK)) {
                // Foes more than 5 above ground are missed.
                if (heightAboveGround(e) > 5) continue;
                double d = Math.sqrt(Mth.square(e.getX() - at.x) + Mth.square(e.getZ() - at.z));
                // Within HEEL_CRUSH horizontally the crush damage applies; farther out within
                // HEEL_SHOCK, the lighter heel damage.
                if (d <= SkeletonColossusMoves.HEEL_CRUSH) strike(e, CRUSHED, at, 0.6, 1.4);
                else strike(e, HEEL_DAMAGE, at, 2.0, 0.9);
            }
            // The stamp also cuts a crater at its point.
            ColossusTerrain.crater(level, this, at, 3.2, 1.0, false, random, 300);
        }
    }

    /** Roar: enrages nearby colossi, throws back grounded foes and raises giants. */
    private void roar(ServerLevel level, @Nullable LivingEntity foe, int age) {
        // Faces the foe until the cry.
        if (foe != null && age < SkeletonColossusMoves.ROAR_CRY) faceToward(foe.position(), 3f);
        if (age == SkeletonColossusMoves.ROAR_CRY) {
            Vec3 at = position();
            sound(ModSounds.SKELETON_COLOSSUS_ROAR.get(), eyes(), 16, 1f);
            // The enrage box is its own bounding box grown by ROAR_RAGE, and the search includes
            // this colossus itself.
            for (ColossusEntity c : level.getEntitiesOfClass(ColossusEntity.class, getBoundingBox().inflate(SkeletonColossusMoves.ROAR_RAGE), LivingEntity::isAlive))
                c.enrage(SkeletonColossusMoves.RAGE_TICKS);
            // Grounded foes within ROAR_GROUND, at most 3 above ground, are thrown back.
            for (LivingEntity e : foesNear(at, SkeletonColossusMoves.ROAR_GROUND)) {
                if (heightAboveGround(e) > 3) continue;
                throwAway(e, at, 1.6, 0.5);
            }
        }
        if (age == 28) {
            // At age 28 it raises at most ROAR_GIANTS, capped further by the horde's free room;
            // the rise sound plays only if any came up.
            int n = horde.callUp(level, this, ModEntities.ANCIENT_GIANT_SKELETON.get(), Math.min(SkeletonColossusMoves.ROAR_GIANTS, room(level)), SkeletonColossusMoves.ROAR_GIANTS_NEAR, SkeletonColossusMoves.ROAR_GIANTS_FAR, 70);
            if (n > 0) sound(ModSounds.SKELETON_COLOSSUS_RISE.get(), position(), 12, 1f);
        }
    }

    /**
     * Free capacity for more giants, given the horde's limits on its own count and on giants
     * around.
     */
    private int room(ServerLevel level) {
        return horde.room(level, this, SkeletonColossusMoves.GIANTS_AT_ONCE, SkeletonColossusMoves.GIANTS_AROUND, SkeletonColossusMoves.GIANTS_AROUND_RADIUS);
    }

    @Nullable
    private Vec3 digSpot(ServerLevel level) {
        // Digs EXHUME_AHEAD in front and EXHUME_SIDE to the side, on ground found up to 16 down
        // from 6 above its own height; null when there is none.
        Vec3 forward = Vec3.directionFromRotation(0, getYRot());
        Vec3 right = new Vec3(-forward.z, 0, forward.x);
        Vec3 spot = position().add(forward.scale(SkeletonColossusMoves.EXHUME_AHEAD)).add(right.scale(SkeletonColossusMoves.EXHUME_SIDE)); // ahead and to the side
        double ground = groundBelow(level, spot.x, getY() + 6, spot.z, 16);
        return Double.isNaN(ground) ? null : new Vec3(spot.x, ground, spot.z);
    }

    /** Digs an ancient giant out of the ground and carries it, then throws it at the foe or sets it down. */
    private void exhume(ServerLevel level, @Nullable LivingEntity foe, int age) {
        // Runs on fixed ages: a sound at 15, a burst at the plunge, dust every third tick until
        // the pull, the giant pulled up and carried at EXHUME_PULL, then thrown or set down.
        Vec3 dig = digAt;
        if (dig == null) {
            end();
            return;
        }
        if (age == 15) sound(ModSounds.SKELETON_COLOSSUS_DIG.get(), dig, 10, 1f);
        if (age == SkeletonColossusMoves.EXHUME_PLUNGE) level.sendParticles(ParticleTypes.EXPLOSION, dig.x, dig.y + 1, dig.z, 3, 2, 0.5, 2, 0);
        if (age > SkeletonColossusMoves.EXHUME_PLUNGE && age < SkeletonColossusMoves.EXHUME_PULL && age % 3 == 0) {
            // Dust uses whatever block sits just under the dig spot; air gives none.
            BlockState under = level.getBlockState(BlockPos.containing(dig.x, dig.y - 0.5, dig.z));
            if (!under.isAir())
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under),
                        dig.x, dig.y + 0.3, dig.z, 25, 2.5, 0.3, 2.5, 0.25);
        }
        if (age == SkeletonColossusMoves.EXHUME_PULL) {
            // Summoned facing the opposite way to the colossus, then recorded in the horde.
            Mob giant = ColossusGiants.summon(level, ModEntities.ANCIENT_GIANT_SKELETON.get(), dig.x, dig.y, dig.z, getYRot() + 180, false);
            if (giant == null) {
                end();
                return;
            }
            horde.add(giant.getUUID());
            sound(ModSounds.SKELETON_COLOSSUS_EXHUME.get(), dig, 12, 1f);
            level.sendParticles(ParticleTypes.EXPLOSION, dig.x, dig.y + 1, dig.z, 5, 3, 1, 3, 0);
            // Frozen before it is picked up, so it doesn't act while carried.
            ColossusCarrierEntity.freeze(giant);
            // Frozen before riding so the new giant does not act while carried; if riding fails,
            // its AI is restored and the move ends.
            if (!giant.startRiding(this, true)) {
                // Couldn't pick it up: give its AI back.
                if (ColossusCarrierEntity.wasFrozen(giant)) giant.setNoAi(false);
                end();
                return;
            }
            // From here picked holds the carried giant for the rest of the move, and for PICK if
            // the move turns into a throw.
            picked = giant;
        }
        if (age == SkeletonColossusMoves.EXHUME_UP) {
            Mob giant = picked;
            // The giant must still be alive and riding this colossus.
            if (giant == null || !giant.isAlive() || giant.getVehicle() != this) {
                picked = null;
                end();
                return;
            }
            // A far or high foe in sight: go straight into the throw.
            double flat = foe == null ? 0 : Math.sqrt(Mth.square(foe.getX() - getX()) + Mth.square(foe.getZ() - getZ()));
            // A visible foe within PICK_RANGE that is more than 10 up or more than 40 away turns
            // this into PICK, starting at PICK_HELD so the already carried giant skips the reach
            // and grab.
            if (foe != null && sees(foe) && flat <= SkeletonColossusMoves.PICK_RANGE && (heightAboveGround(foe) > 10 || flat > 40)) {
                start(SkeletonColossusMoves.PICK, lead(foe, grip(1f), SkeletonColossusMoves.PICK_SPEED), SkeletonColossusMoves.PICK_HELD);
                return;
            }
            // Otherwise set the giant down beside the colossus.
            Vec3 forward = Vec3.directionFromRotation(0, getYRot());
            Vec3 right = new Vec3(-forward.z, 0, forward.x);
            // Otherwise the aim goes to a spot 9 ahead and 16 to the side, at ground height plus
            // half the giant's height, where it will be set down.
            Vec3 spot = position().add(forward.scale(9)).add(right.scale(16));
            double ground = groundBelow(level, spot.x, getY() + 10, spot.z, 24);
            aimAt(new Vec3(spot.x, (Double.isNaN(ground) ? getY() : ground) + giant.getBbHeight() * 0.5, spot.z));
        }
        // At EXHUME_SET the giant is dropped, its AI given back and pointed at the foe.
        if (age == SkeletonColossusMoves.EXHUME_SET) {
            Mob giant = picked;
            picked = null;
            letGo(Vec3.ZERO, 0);
            if (giant != null && giant.isAlive()) {
                if (ColossusCarrierEntity.wasFrozen(giant)) giant.setNoAi(false);
                if (foe != null) giant.setTarget(foe);
            }
        }
    }

    /** Picks up a nearby giant and throws it at the foe. */
    private void pick(ServerLevel level, @Nullable LivingEntity foe, int age) {
        Mob giant = picked;
        // A lost giant ends the move if the throw age has not yet come.
        if (giant == null || !giant.isAlive()) {
            picked = null;
            if (age < SkeletonColossusMoves.PICK_THROW) end();
            return;
        }
        // Before PICK_GRAB it turns toward the giant and reaches for its middle.
        if (age < SkeletonColossusMoves.PICK_GRAB) {
            faceToward(giant.position(), 4f);
            aimAt(giant.position().add(0, giant.getBbHeight() * 0.5, 0));
        }
        if (age == SkeletonColossusMoves.PICK_GRAB) {
            Vec3 fist = grip(1f);
            double d = fist.distanceTo(giant.position().add(0, giant.getBbHeight() * 0.5, 0));
            // The grab fails if the fist is more than 9 plus half the giant's height away, the
            // giant already rides something, or riding fails; the giant is then released and the
            // move ends.
            if (d > 9 + giant.getBbHeight() * 0.5 || giant.isPassenger() || !giant.startRiding(this, true)) {
                release(giant);
                end();
                return;
            }
            sound(ModSounds.SKELETON_COLOSSUS_GRAB.get(), fist, 5, 0.8f);
        }
        // From the grab to PICK_LOCK it aims at the foe with half lead at throw speed, or 80 ahead
        // and 10 degrees up with no foe.
        if (age > SkeletonColossusMoves.PICK_GRAB && age <= SkeletonColossusMoves.PICK_LOCK) {
            if (foe != null) {
                faceToward(foe.position(), 5f);
                aimAt(lead(foe, grip(1f), SkeletonColossusMoves.PICK_SPEED));
            } else
                aimAt(position().add(Vec3.directionFromRotation(-10.0f, getYRot()).scale(80)));
        }
        if (age == SkeletonColossusMoves.PICK_THROW) {
            Vec3 fist = grip(1f);
            Vec3 dir = aim().subtract(fist).normalize();
            sound(ModSounds.SKELETON_COLOSSUS_THROW.get(), fist, 9, 0.85f);
            // letGoQuietly dismounts the giant but keeps it frozen for the flight.
            letGoQuietly(giant);
            // If the hurl produces nothing, the giant's AI is given back here.
            if (ColossusCarrierEntity.hurl(level, this, giant, fist, dir.scale(SkeletonColossusMoves.PICK_SPEED), SkeletonColossusMoves.PICK_RANGE) == null && ColossusCarrierEntity.wasFrozen(giant))
                giant.setNoAi(false); // the throw failed: give its AI back
            picked = null;
        }
    }

    /**
     * Undoes a pickup: dismounts the giant if it rides this colossus, restores its AI if the
     * carrier froze it, and forgets it.
     */
    private void release(Mob giant) {
        if (giant.getVehicle() == this) letGoQuietly(giant);
        if (ColossusCarrierEntity.wasFrozen(giant)) giant.setNoAi(false);
        picked = null;
    }

    /**
     * Does nothing unless the giant rides this colossus; it freezes the giant again after letGo so
     * it stays inert once dismounted.
     */
    private void letGoQuietly(Mob giant) {
        if (giant.getVehicle() != this) return;
        letGo(Vec3.ZERO, 0);
        ColossusCarrierEntity.freeze(giant); // stays frozen after dismounting
    }

    @Override
    protected void end() {
        // Ending a PICK or EXHUME early frees the carried giant.
        if ((action == SkeletonColossusMoves.PICK || action == SkeletonColossusMoves.EXHUME) && picked != null) release(picked); // free a carried giant
        // A vault ended while airborne gets gravity back and forgets the take-off.
        if (launched >= 0 && action == SkeletonColossusMoves.VAULT) { // broken mid-vault — hand the body back to gravity
            setNoGravity(false);
            launched = -1;
        }
        // A harpoon or reel ending with the harpoon still in the world discards it.
        if ((action == SkeletonColossusMoves.HARPOON || action == SkeletonColossusMoves.REEL) && harpoon != null && !harpoon.isRemoved()) {
            harpoon.discard();
            harpoon = null;
        }
        super.end();
        reach(1f);
        // At least 10 of rest follows before the next choice, without shortening a longer rest.
        rest = Math.max(rest, 10);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // Never takes fall damage; the vault also clears fall distance on every tick.
        return false;
    }

    /**
     * Step, ambient, hurt and death sounds come from the mod's sound registry.
     */
    @Override
    public SoundEvent stepSound() {
        return ModSounds.SKELETON_COLOSSUS_STEP.get();
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return ModSounds.SKELETON_COLOSSUS_AMBIENT.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return ModSounds.SKELETON_COLOSSUS_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return ModSounds.SKELETON_COLOSSUS_DEATH.get();
    }

    @Override
    public void remove(RemovalReason reason) {
        // Removal can happen without dying, so the carried giant and the harpoon are freed here too.
        if (!(level() instanceof ServerLevel level)) {
            // On the client, removal passes straight to the base class.
            super.remove(reason);
            return;
        }
        if (picked != null) release(picked);
        if (harpoon != null) {
            harpoon.discard();
            harpoon = null;
        }
        // The horde is finished here as well as in die and onRemovedFromLevel.
        horde.finish(level);
        super.remove(reason);
    }

    @Override
    public void die(DamageSource source) {
        // The horde is finished before the base death logic runs.
        if (level() instanceof ServerLevel level)
            horde.finish(level);
        super.die(source);
    }

    @Override
    public void onRemovedFromLevel() {
        if (level() instanceof ServerLevel level) {
            horde.finish(level);
            // A giant no longer carried but still frozen gets its AI back.
            Mob giant = picked;
            // Only a giant no longer riding this colossus is touched here.
            if (giant != null && giant.getVehicle() != this && ColossusCarrierEntity.wasFrozen(giant)) giant.setNoAi(false);
        }
        super.onRemovedFromLevel();
    }
}
