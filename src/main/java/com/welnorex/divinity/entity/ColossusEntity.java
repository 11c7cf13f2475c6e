package com.welnorex.divinity.entity;

import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.entity.colossus.ColossusRig;
import com.welnorex.divinity.entity.colossus.ColossusShape;
import com.welnorex.divinity.registry.ModTags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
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
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.EventHooks;

import org.joml.Vector3f;

/**
 * Shared skeleton of every colossus: rig, posing, brain, attacks, walking.
 * Each kind only answers <em>where things are</em> and <em>what it does</em>.
 *
 * <p>It takes no fall damage, is not pushed, does not use portals or leashes,
 * and only despawns when wild.
 */
public abstract class ColossusEntity extends Monster {

  /** Share of max health healed every second. */
  public static final float REGEN = 0.01F;

  /**
   * Share of its max health that, taken since the current move began, cuts an
   * interruptible move short.
   */
  public static final float INTERRUPT = 0.05F;

  public static final float BREAK_FREE = 0.05F;

  public static final double SIGHT = 160.0;
  public static final double LOSE = 220.0;
  public static final double PREY_SIGHT = 64.0;
  public static final double PREY_LOSE = 100.0;
  /** How far an unbonded one strays from its home. */
  public static final double ROAM = 100.0;
  /**
   * Multiplies MOVEMENT_SPEED while roaming.
   */
  public static final double ROAM_SPEED = 0.45;

  private static final EntityDataAccessor<Integer> DATA_ACTION =
      SynchedEntityData.defineId(ColossusEntity.class, EntityDataSerializers.INT);
  private static final EntityDataAccessor<Integer> DATA_START =
      SynchedEntityData.defineId(ColossusEntity.class, EntityDataSerializers.INT);
  private static final EntityDataAccessor<Vector3f> DATA_AIM =
      SynchedEntityData.defineId(ColossusEntity.class, EntityDataSerializers.VECTOR3);
  private static final EntityDataAccessor<Float> DATA_REACH =
      SynchedEntityData.defineId(ColossusEntity.class, EntityDataSerializers.FLOAT);
  /** Synced state bits. */
  private static final EntityDataAccessor<Byte> DATA_FLAGS =
      SynchedEntityData.defineId(ColossusEntity.class, EntityDataSerializers.BYTE);
  private static final byte FLAG_RAGE = 1;
  /** Game time it last landed, or Long.MIN_VALUE if never. */
  private static final EntityDataAccessor<Long> DATA_LANDED =
      SynchedEntityData.defineId(ColossusEntity.class, EntityDataSerializers.LONG);

  /** How long the landing plays, and the part of it down on the ground. */
  public static final int LYING_TICKS = 14;
  public static final int LANDING_TICKS = 70;

  /** How far a bonded one strays from its guard point. */
  public static final double GUARD_ROAM = 40.0;

  /** A bonded one with no player within this range for this many ticks is removed. */
  public static final double RECALL_RANGE = 2000.0;
  /**
   * 3600 ticks is three minutes.
   */
  public static final int RECALL_AFTER = 3600;

  // ---- the move in progress ----
  protected int action;
  protected boolean actionLeft;
  private long actionStart;
  private int serial;
  private int serialAtStart;

  private int rage;

  /** Hit since the action began: one big blow interrupts, chip damage does not. */
  protected float struck;

  private boolean wild;

  /**
   * A segment on rig part `part` from (x0, y0, z0) to (x1, y1, z1), covered by `pieces` hit pieces
   * of width `size`.
   */
  public record HitBone(int part, float x0, float y0, float z0,
      float x1, float y1, float z1, float size, int pieces) {}

  protected final ColossusRig rig;
  private final HitBone[] hitBones;
  private final ColossusPart[] parts;

  protected ColossusEntity(EntityType<? extends Monster> type, Level level, ColossusShape shape,
      HitBone[] bones) {
    super(type, level);
    this.rig = new ColossusRig(shape);
    this.moveControl = new Steering(this);
    this.xpReward = 5000;
    this.noCulling = true;

    this.hitBones = bones;
    List<ColossusPart> list = new ArrayList<>();
    for (int b = 0; b < bones.length; b++) {
      for (int i = 0; i < bones[b].pieces(); i++) {
        // Each piece sits at the centre of an equal share of its bone. With 4 pieces, along is
        // 0.125, 0.375, 0.625 and 0.875.
        list.add(new ColossusPart(this, b, (i + 0.5F) / bones[b].pieces(), bones[b].size()));
      }
    }
    this.parts = list.toArray(new ColossusPart[0]);
    // Reserve one id for the body and one for every piece.
    setId(ENTITY_COUNTER.getAndAdd(parts.length + 1) + 1);
  }

  @Override
  public void setId(int id) {
    super.setId(id);
    // parts is null until the constructor fills it. A setId that arrives earlier only sets the
    // body's id.
    if (parts != null) {
      // Piece ids follow the body's id, in the same order as parts, so both sides number the
      // pieces alike.
      for (int i = 0; i < parts.length; i++) parts[i].setId(id + i + 1);
    }
  }

  // ---- the pieces you hit ----

  @Override
  public boolean isMultipartEntity() {
    return true;
  }

  @Override
  public PartEntity<?>[] getParts() {
    return parts;
  }

  /** A hit that lands on a piece is dealt to the body. */
  public boolean hurtFromPart(ColossusPart part, DamageSource source, float amount) {
    return hurt(source, amount);
  }

  /** Put every piece where the rig says the thing is right now. */
  private void placeParts() {
    if (parts.length == 0) return;

    // The pieces are placed from the full-tick pose on both sides. Any pose() that reads
    // client-only state would place them differently on the server.
    pose(rig, 1.0F);
    Vec3 at = position();
    float yaw = yBodyRot;
    for (ColossusPart part : parts) {
      HitBone b = hitBones[part.bone];
      rig.point(b.part(), b.x0(), b.y0(), b.z0(), partTmp);
      ColossusRig.toWorld(partTmp, at.x, at.y, at.z, yaw, modelScale(), partWorld);
      rig.point(b.part(), b.x1(), b.y1(), b.z1(), partTmp);
      ColossusRig.toWorld(partTmp, at.x, at.y, at.z, yaw, modelScale(), partWorld2);

      float k = part.along;
      // Interpolate between the bone's two endpoints in world space by the piece's share.
      part.place(partWorld[0] + (partWorld2[0] - partWorld[0]) * k,
          partWorld[1] + (partWorld2[1] - partWorld[1]) * k,
          partWorld[2] + (partWorld2[2] - partWorld[2]) * k);
    }
  }

  /**
   * Scratch arrays reused by every placeParts call, so placing pieces allocates nothing per tick.
   */
  private final float[] partTmp = new float[3];
  private final double[] partWorld = new double[3];
  private final double[] partWorld2 = new double[3];

  /** Base attributes shared by every colossus. */
  public static AttributeSupplier.Builder colossusAttributes(double health, double damage) {
    return Monster.createMonsterAttributes()
        .add(Attributes.MAX_HEALTH, health)
        .add(Attributes.ATTACK_DAMAGE, damage)
        .add(Attributes.ARMOR, 20.0)
        .add(Attributes.ARMOR_TOUGHNESS, 12.0)
        .add(Attributes.MOVEMENT_SPEED, 0.24)
        .add(Attributes.FOLLOW_RANGE, SIGHT)
        .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
        // walks up six blocks without jumping
        .add(Attributes.STEP_HEIGHT, 6.0)
        // falls never hurt it
        .add(Attributes.SAFE_FALL_DISTANCE, 1000.0)
        // its own melee adds no knockback
        .add(Attributes.ATTACK_KNOCKBACK, 0.0);
  }

  @Override
  protected void defineSynchedData(SynchedEntityData.Builder builder) {
    super.defineSynchedData(builder);
    builder.define(DATA_ACTION, 0);
    builder.define(DATA_START, 0);
    builder.define(DATA_AIM, new Vector3f());
    builder.define(DATA_REACH, 1.0F);
    builder.define(DATA_FLAGS, (byte) 0);
    builder.define(DATA_LANDED, Long.MIN_VALUE);
  }

  // ---- each kind answers these ----

  /** Scale of the model. */
  public abstract float modelScale();

  /**
   * Pick the next action. Called on the server only, only while no action is
   * in progress and there is a foe.
   */
  protected abstract void brain(ServerLevel level, LivingEntity target);

  /**
   * Do the current action. Called every tick the action runs; it ends once
   * its {@link #moveLength} has passed, or earlier through {@link #end()}.
   *
   * @param age ticks since the action began
   * @param foe the current foe, may be null
   */
  protected abstract void act(ServerLevel level, @Nullable LivingEntity foe, int age);

  /** How long, in ticks, the action lasts. Past it the action ends itself. */
  protected abstract int moveLength(int action);

  /**
   * Describe the current frame. Runs on the client for drawing and on both
   * sides to place the hit pieces.
   */
  public abstract void pose(ColossusRig rig, float partialTick);

  /** The pose used for drawing. Defaults to the current pose. */
  public void poseForDrawing(ColossusRig rig, float partialTick) {
    pose(rig, partialTick);
  }

  /** Called after blending and solving the rig for drawing. */
  protected void afterBlend(ColossusRig rig) {
  }

  /** The sound of a footstep. */
  public abstract SoundEvent stepSound();

  /** Where a sole sits right now. */
  public abstract Vec3 sole(boolean left, float partialTick);

  /** Where whatever the thing carries hangs, this frame. */
  protected abstract Vec3 holdPoint(float partialTick);

  /** Whether a sheet of {@link #INTERRUPT} health cuts the current move short. */
  protected boolean interruptible() {
    return false;
  }

  /** Whether it keeps walking while a move runs. */
  protected boolean stepsInMove() {
    return false;
  }

  /** What happens when the current move is interrupted. */
  protected void interrupted(ServerLevel level) {
  }

  /** Tick what the kind keeps between moves; faster while enraged. */
  protected abstract void cool(float amount);

  /** Which side the current action uses. */
  public boolean left() {
    return actionLeft;
  }

  /** Start an {@code action}. */
  protected void begin(int newAction, boolean left, @Nullable Vec3 aim) {
    begin(newAction, left, aim, 0);
  }

  /**
   * @param ageOffset starts the move this many ticks in — for moves that chain
   *     into each other, so the wind-up of the next does not replay what the
   *     last one just played
   */
  protected void begin(int newAction, boolean left, @Nullable Vec3 aim, int ageOffset) {
    this.action = newAction;
    this.actionLeft = left;
    // A negative offset counts as 0, so a move can never start in the future.
    this.actionStart = level().getGameTime() - Math.max(0, ageOffset);
    // The serial is kept to 26 bits so that serial << 6 fills all 32 bits at most. The client
    // reads it back with >>>, so a set top bit still compares correctly.
    this.serial = (serial + 1) & 0x3FFFFFF;
    this.struck = 0;

    // Game time is cut down to an int here. clientAge() cuts the client's time the same way, so
    // the difference stays right even across the wrap.
    entityData.set(DATA_START, (int) actionStart);
    // Packs the synced action word: the action id in bits 0–4, the side in bit 5, and the serial
    // in bits 6 and up. The action id must therefore stay below 32, or it spills into the side
    // bit. For example, action 3 on the left with serial 5 gives 3 | 0x20 | (5 << 6) = 355.
    entityData.set(DATA_ACTION, newAction | (left ? 0x20 : 0) | (serial << 6));
    // Every move starts at full reach.
    entityData.set(DATA_REACH, 1.0F);
    if (aim != null) {
      aimAt(aim);
    }

    // A move starts from standing.
    stand();
  }

  /** End the current action. */
  protected void end() {
    action = 0;
    struck = 0;
    serial = (serial + 1) & 0x3FFFFFF;
    entityData.set(DATA_ACTION, serial << 6);
    if (specialAgainst != null) {
      ColossusSpecials.release(this);
      specialAgainst = null;
    }
  }

  /** Ticks since the action began. */
  protected int age() {
    return (int) (level().getGameTime() - actionStart);
  }

  /** Point the current action at a world position, synced to the client. */
  protected void aimAt(Vec3 point) {
    entityData.set(DATA_AIM, new Vector3f((float) point.x, (float) point.y, (float) point.z));
  }

  protected Vec3 aim() {
    var v = entityData.get(DATA_AIM);
    return new Vec3(v.x, v.y, v.z);
  }

  /** How far the reaching limb stretches, synced for the pose. */
  protected void reach(float r) {
    entityData.set(DATA_REACH, r);
  }

  // ---- the same for whatever draws it ----

  public int clientAction() {
    return entityData.get(DATA_ACTION) & 0x1F;
  }

  public boolean clientLeft() {
    return (entityData.get(DATA_ACTION) & 0x20) != 0;
  }

  /** Changes with every begin and end. */
  public int clientSerial() {
    return entityData.get(DATA_ACTION) >>> 6;
  }

  /** Ticks into the action in progress as the client sees it, never below 0. */
  public float clientAge(float partialTick) {
    int start = entityData.get(DATA_START);
    int now = (int) level().getGameTime();
    // One tick is taken off because the synced start reaches the client a tick late. The result is
    // clamped so a fresh move never plays from a negative age.
    return Math.max(0, now - start - 1 + partialTick);
  }

  public Vec3 clientAim() {
    return aim();
  }

  public float clientReach() {
    return entityData.get(DATA_REACH);
  }

  /** Whether it is enraged right now. */
  public boolean enraged() {
    return (entityData.get(DATA_FLAGS) & FLAG_RAGE) != 0;
  }

  private void flag(byte flag, boolean on) {
    byte f = entityData.get(DATA_FLAGS);
    byte n = (byte) (on ? f | flag : f & ~flag);
    // Only writes when the bits change, so unchanged flags are not resent.
    if (n != f) entityData.set(DATA_FLAGS, n);
  }

  public void enrage(int ticks) {
    // A shorter rage never cuts a longer one short.
    rage = Math.max(rage, ticks);
    flag(FLAG_RAGE, true);
  }

  // ---- ticking ----

  @Override
  protected void customServerAiStep() {
    super.customServerAiStep();
    if (!(level() instanceof ServerLevel level)) return;

    // Slow regeneration.
    if (tickCount % 20 == 0 && getHealth() < getMaxHealth() && isAlive()) {
      heal(getMaxHealth() * REGEN);
    }

    // Rage wears off.
    if (rage > 0 && --rage == 0) {
      flag(FLAG_RAGE, false);
    }

    // Keep a carried player grounded.
    if (getFirstPassenger() instanceof ServerPlayer heldPlayer) {
      ColossusGrounding.ground(heldPlayer, 3);
    }

    // A bonded one checks in with its behemoth once a second.
    if (behemoth != null && (tickCount + getId()) % 20 == 0
        && !checkIn(level)) return;

    // Down with the landing: stand still until it is over.
    if (lying(level)) {
      stand();
      return;
    }

    cool(rage > 0 ? 1.5F : 1.0F);

    LivingEntity foe = foe(level);
    // Remember the serial before act() runs, so the check below can tell whether act() itself
    // ended or restarted the move.
    serialAtStart = serial;
    if (action != 0) {
      int was = action;
      int length = moveLength(action);
      int age = age();
      act(level, foe, age);
      // Guard on the serial too: a move may end()-then-begin() the next move inside
      // one tick, landing on the same id.
      if (action == was && serialAtStart == serial && length > 0 && age >= length) {
        end();
      }
    } else {
      // Nothing in progress: let go of anything still held.
      if (isVehicle()) letGo(Vec3.ZERO, 0);
      if (foe != null) {
        roamTo = null; // something to chase is business enough
        getLookControl().setLookAt(foe, 10.0F, 10.0F);
        brain(level, foe);
      } else {
        idle(level);
      }
    }

    // Only a plain walk checks for being stuck.
    if (wanted != null && action == 0 && !backing) {
      unstick(level, foe);
    } else {
      stuckTicks = 0;
    }

    // Give up backing away when stuck against something or with no safe ground behind.
    if (backing && (action == 0 || stepsInMove())) {
      // Collisions raise the count by one and free ticks lower it by one, so only steady blocking
      // reaches 40.
      backStuck = horizontalCollision ? backStuck + 1 : Math.max(0, backStuck - 1);
      if (backStuck > 40
          || (tickCount % 10 == 0 && !safeBehind())) {
        backStuck = 0;
        // noBackUntil is what canBackAway() checks.
        noBackUntil = tickCount + 200; // ten seconds of something else to do
        stand();
      }
    }
  }

  // ---- movement ----

  private float walkPhase;
  private float walkPhaseO;
  private float strideNow;
  private float strideO;

  /** How far the thing strides: one step cycle per this many blocks moved. */
  protected float strideLength() {
    return 28.0F;
  }

  @Override
  public void tick() {
    super.tick();
    if (level().isClientSide) {
      double dx = getX() - xo;
      double dz = getZ() - zo;
      float moved = (float) Math.sqrt(dx * dx + dz * dz);
      walkPhaseO = walkPhase;
      strideO = strideNow;

      // Walking backward must count legs backward, or the step slides.
      Vec3 facing = Vec3.directionFromRotation(0, getYRot());
      // Movement more than slightly against its facing counts as backward.
      float forward = dx * facing.x + dz * facing.z < -0.01 ? -1.0F : 1.0F;
      // One full step cycle per strideLength blocks. At 0.35 blocks per tick and the default 28,
      // that is a cycle every 80 ticks.
      walkPhase += forward * moved / strideLength() * Mth.TWO_PI;

      // Ease the stride toward how fast it is moving; none in the air when barely moving.
      float target = (onGround() || moved > 0.02F) ? Math.min(1.0F, moved / 0.35F) : 0.0F;
      // Closes 15% of the gap each tick.
      strideNow += (target - strideNow) * 0.15F;
    }
    beforeParts();
    placeParts();
  }

  /** Runs right before the pieces are placed — read what was decided this tick. */
  protected void beforeParts() {}

  /** The serial the blend last saw. */
  private int blendSerial = Integer.MIN_VALUE;
  private float blendStart;
  @Nullable private float[][] blendFrom; // xRot, yRot, zRot, dx, dy, dz
  @Nullable private float[][] lastDrawn;

  /** Ticks to ease from the last drawn frame into a new move. */
  private static final float BLEND = 5.0F;

  /** Ease the rig from the last drawn frame when the move changes, then solve it. */
  public void blend(ColossusRig rig, float partialTick) {
    float now = tickCount + partialTick;
    int serial = clientSerial();
    // These are the rig's own arrays, not copies. Writing into cur changes the rig directly.
    float[][] cur = {rig.xRot, rig.yRot, rig.zRot, rig.dx, rig.dy, rig.dz};
    // A new serial means begin() or end() ran. The first serial ever seen is only recorded, so a
    // freshly loaded entity does not blend from nothing.
    if (serial != blendSerial) {
      // A new move: blend from what was drawn last frame.
      if (blendSerial != Integer.MIN_VALUE && lastDrawn != null) {
        blendFrom = new float[6][];
        for (int i = 0; i < 6; i++) blendFrom[i] = lastDrawn[i].clone();
        blendStart = now;
      }
      blendSerial = serial;
    }
    if (blendFrom != null) {
      float k = (now - blendStart) / BLEND;
      // Blending stops once 5 ticks have passed. It also stops if the clock ran backwards.
      if (k >= 1 || k < 0) blendFrom = null;
      else {
        float e = k * k * (3 - 2 * k); // smoothstep
        for (int i = 0; i < 6; i++) {
          for (int p = 0; p < cur[i].length; p++) {
            float from = blendFrom[i][p];
            float d = cur[i][p] - from;
            // The first three arrays are rotations in radians. Their difference is wrapped to
            // ±180° so the blend turns the short way round.
            if (i < 3) d = Mth.wrapDegrees(d * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD;
            cur[i][p] = from + d * e;
          }
        }
      }
    }
    if (lastDrawn == null) lastDrawn = new float[6][];
    // This stores the blended result, not the raw pose. A move that changes mid-blend starts from
    // what was actually on screen.
    for (int i = 0; i < 6; i++) lastDrawn[i] = cur[i].clone();
    rig.solve();
    afterBlend(rig);
  }

  public float walkPhase(float partialTick) {
    return Mth.lerp(partialTick, walkPhaseO, walkPhase);
  }

  public float stride(float partialTick) {
    return Mth.lerp(partialTick, strideO, strideNow);
  }

  // ---- the brain ----

  private Vec3 progressFrom = Vec3.ZERO;
  private int breakTimer;

  @Nullable protected UUID specialAgainst; // who a special move is aimed at

  @Nullable
  private LivingEntity foe(ServerLevel level) {
    if (behemoth != null) return behemothFoe(level);

    LivingEntity current = getTarget();
    if (current != null && !valid(current)) {
      setTarget(null);
      current = null;
    }
    // Give up a target that got too far away.
    if (current != null && distanceTo(current) > (current instanceof Player ? LOSE : PREY_LOSE)) {
      setTarget(null);
      current = null;
    }

    // Rescan twice a second unless already after a player.
    if (tickCount % 10 == 0
        && (current == null || !(current instanceof Player))) {
      Player best = null;
      // Starting at SIGHT squared means only players within 160 blocks are considered.
      double bestD = SIGHT * SIGHT;
      for (Player p : level.players()) {
        if (!valid(p) || !notices(p)) continue;
        double d = distanceToSqr(p);
        if (d < bestD) {
          bestD = d;
          best = p;
        }
      }
      // A player who hurt it is chased up to LOSE even if notices() refused them or they are out
      // of the scan.
      if (best == null && getLastHurtByMob() instanceof Player p && valid(p)
          && distanceTo(p) < LOSE) {
        best = p;
      }
      if (best != null) {
        setTarget(best);
        current = best;
      } else if (current == null && getLastHurtByMob() != null
          && valid(getLastHurtByMob()) && !(getLastHurtByMob() instanceof ColossusEntity)
          && distanceTo(getLastHurtByMob())
              <= (getLastHurtByMob() instanceof Player ? LOSE : PREY_LOSE)) {
        // Otherwise turn on whatever hurt it last.
        setTarget(getLastHurtByMob());
        current = getLastHurtByMob();
      } else if (current == null && tickCount % 20 == 0) {
        // Otherwise look for prey.
        LivingEntity prey = prey(level);
        if (prey != null) {
          setTarget(prey);
          current = prey;
        }
      }
    }
    return current;
  }

  /**
   * While bonded, the foe is whatever the behemoth's fight counts as hostile,
   * the nearest valid one.
   */
  @Nullable
  private LivingEntity behemothFoe(ServerLevel level) {
    BehemothEntity owner = BehemothEntity.active(level);
    LivingEntity current = getTarget();
    // Drop a target the behemoth no longer counts as hostile.
    if (current != null && (owner == null || !owner.fight().hostile(current) || !valid(current))) {
      setTarget(null);
      current = null;
    }
    if (owner != null && tickCount % 10 == 0) {
      LivingEntity best = null;
      double bestD = Double.MAX_VALUE;
      for (LivingEntity e : owner.fight().hostiles(level)) {
        // takeUp sees each hostile before it is judged valid, so a kind can act on it regardless.
        if (e == this || e instanceof ColossusEntity) continue;
        takeUp(level, e);
        if (!valid(e)) continue;
        double d = distanceToSqr(e);
        if (d < bestD) {
          bestD = d;
          best = e;
        }
      }
      if (best != null) {
        if (getTarget() != best) setTarget(best);
        current = best;
      }
    }
    return current;
  }

  /** While bonded, report whoever hurt it to the behemoth's fight. */
  protected void noteAttacker(DamageSource source) {
    if (behemoth == null || !(level() instanceof ServerLevel level)) return;
    if (!(source.getEntity() instanceof LivingEntity attacker)) return;
    if (attacker instanceof ColossusEntity || ColossusGiants.ancient(attacker)) return;
    if (attacker instanceof Mob mob && hasPassenger(mob)) return; // held things don't get answered
    BehemothEntity owner = BehemothEntity.active(level);
    if (owner != null) owner.fight().markHostile(attacker, level.getGameTime());
  }

  /** Called for each hostile the behemoth reports, before it is judged valid. */
  protected void takeUp(ServerLevel level, LivingEntity e) {
  }

  /** Whether this kind will target this player. */
  protected boolean notices(Player p) {
    return true;
  }

  /** Whether something is prey for it. */
  protected boolean hunts(LivingEntity e) {
    return false;
  }

  @Nullable
  private LivingEntity prey(ServerLevel level) {
    LivingEntity best = null;
    double bestD = PREY_SIGHT * PREY_SIGHT;
    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
        getBoundingBox().inflate(PREY_SIGHT), other -> other != this && hunts(other) && valid(other))) {
      double d = distanceToSqr(e);
      if (d < bestD && getSensing().hasLineOfSight(e)) {
        bestD = d;
        best = e;
      }
    }
    return best;
  }

  // ---- staying put ----

  @Nullable private Vec3 home;
  @Nullable private Vec3 roamTo;
  private int roamRest = 40;
  @Nullable private UUID behemoth;
  private int lineage = -1;
  private int lonely;

  @Override
  public void onAddedToLevel() {
    super.onAddedToLevel();
    // Where it first appears is home.
    if (!level().isClientSide && home == null) {
      home = position();
    }
  }

  @Nullable
  protected Vec3 home() {
    return home;
  }

  public void setHome(Vec3 at) {
    this.home = at;
  }

  /** How far this kind strays from its home when it has nothing to do. */
  protected double roamRadius() {
    return behemoth != null ? GUARD_ROAM : ROAM;
  }

  /** Bind it to a behemoth; a bonded one never despawns. */
  public void bond(UUID owner, int lineage) {
    behemoth = owner;
    this.lineage = lineage;
    setPersistenceRequired();
  }

  public boolean bonded() {
    return behemoth != null;
  }

  /** Start the landing. */
  public void landed() {
    entityData.set(DATA_LANDED, level().getGameTime());
  }

  private boolean lying(ServerLevel level) {
    long at = entityData.get(DATA_LANDED);
    // Long.MIN_VALUE means it never landed.
    return at != Long.MIN_VALUE && level.getGameTime() - at < LANDING_TICKS;
  }

  /** Degrees it is tipped over by the landing: flat at first, then rising with a small overshoot. */
  public float landingTilt(float partialTick) {
    long at = entityData.get(DATA_LANDED);
    if (at == Long.MIN_VALUE) return 0.0F;
    // Lies flat at 90° for 14 ticks, then rises by smoothstep over 56 ticks. In the last 30% it
    // dips past upright by up to 6°, about −0.5° at k = 0.85, before settling at 0.
    float t = level().getGameTime() - at + partialTick;
    if (t < 0.0F || t >= LANDING_TICKS) return 0.0F;
    if (t < LYING_TICKS) return 90.0F;
    float k = (t - LYING_TICKS) / (float) (LANDING_TICKS - LYING_TICKS);
    float e = k * k * (3 - 2 * k);
    return 90.0F * (1.0F - e) - 6.0F * Mth.sin(Mth.PI * Math.max(0.0F, (k - 0.7F) / 0.3F));
  }

  /** Deaths of the behemoth are followed by its brood collapsing, spread over this many ticks. */
  private static final long COLLAPSE_SPREAD = 300L;

  /**
   * Keep the bond in step with the behemoth's record. Returns false when it was
   * removed or killed here.
   */
  private boolean checkIn(ServerLevel level) {
    BehemothState.Record r = BehemothState.get(level).record(level);
    BehemothColossi brood = BehemothColossi.get(level);
    if (r != null && r.uuid.equals(behemoth)) {
      // A bonded one its brood no longer lists is dropped at once.
      if (!brood.seen(level, getUUID())) {
        discard();
        return false;
      }
      if (r.diedAt != Long.MIN_VALUE && !collapsing) {
        long since = level.getGameTime() - r.diedAt;
        // Each one collapses between 270 and 569 ticks after the behemoth dies, set by its own
        // UUID. floorMod keeps a negative bit pattern in range.
        long when = 270L + Math.floorMod(getUUID().getLeastSignificantBits(), COLLAPSE_SPREAD);
        if (since >= when) {
          collapsing = true;
          brood.forget(level, getUUID());
          behemoth = null;
          lineage = -1;
          kill();
          return false;
        }
      }
      boolean near = false;
      for (Player p : level.players()) {
        double dx = p.getX() - getX();
        double dz = p.getZ() - getZ();
        if (!p.isSpectator() && dx * dx + dz * dz <= RECALL_RANGE * RECALL_RANGE) {
          near = true;
          break;
        }
      }
      // Adds 20 because this runs once every 20 ticks. RECALL_AFTER at 3600 means 180 checks with
      // no player near, which is three minutes. Only horizontal distance counts, and spectators
      // are ignored.
      lonely = near ? 0 : lonely + 20;
      if (lonely >= RECALL_AFTER) {
        brood.forget(level, getUUID());
        discard();
        return false;
      }
      // A NaN guardX means there is no guard point, so it guards the behemoth's own spot. Height
      // is always kept at its own Y.
      setHome(Double.isNaN(r.guardX) ? new Vec3(r.x, getY(), r.z) : new Vec3(r.guardX, getY(), r.guardZ));
      return true;
    }
    // Its behemoth is gone: it goes free.
    brood.forget(level, getUUID());
    behemoth = null;
    lineage = -1;
    return true;
  }

  /** What it does with no foe: roam by default. */
  protected void idle(ServerLevel level) {
    roam(level);
  }

  /** Walk about the patch around home, resting between walks. */
  private void roam(ServerLevel level) {
    if (home == null) home = position();

    if (roamTo != null) {
      double dx = roamTo.x - getX();
      double dz = roamTo.z - getZ();
      // Arrival means within 6 blocks, since 36 is 6 squared. Sixty stuck ticks also end the walk.
      if (dx * dx + dz * dz < 36.0 || stuckTicks >= 60) {
        // Got there, or gave up: stand and be still a while.
        roamTo = null;
        // Rests for 120 to 379 ticks.
        roamRest = 120 + random.nextInt(260);
        stand();
      } else {
        walkTo(roamTo, ROAM_SPEED);
      }
      return;
    }

    stand();
    if (roamRest > 0) {
      roamRest--;
      return;
    }

    double a = random.nextDouble() * Math.PI * 2;
    // Picks a point 25 to 60 blocks away in a random direction.
    double d = 25 + random.nextDouble() * 35;
    Vec3 to = position().add(Math.cos(a) * d, 0, Math.sin(a) * d);

    // Stay on the patch: turn back toward home when the dice would have walked off it.
    Vec3 off = new Vec3(to.x - home.x, 0, to.z - home.z);
    if (off.length() > roamRadius()) {
      Vec3 back = new Vec3(home.x - getX(), 0, home.z - getZ());
      double l = back.length();
      // Off the patch, it heads toward home by no more than the rolled distance. Within a block of
      // home it keeps the original pick.
      to = l < 1 ? to : position().add(back.scale(Math.min(d, l) / l));
    }

    if (roamable(level, to)) {
      roamTo = to;
    } else {
      // An unsuitable pick is retried after two seconds.
      roamRest = 40;
    }
  }

  /**
   * Whether the straight walk there stays on loaded, dry ground within ten
   * blocks of its own height.
   */
  private boolean roamable(ServerLevel level, Vec3 to) {
    // Samples five evenly spaced points along the way, ending at the target itself.
    for (int i = 1; i <= 5; i++) {
      Vec3 p = position().lerp(to, i / 5.0);
      if (!level.isLoaded(BlockPos.containing(p.x, getY(), p.z))) return false;
      // Look for the ground from above its own height.
      double g = groundBelow(level, p.x, getY() + 16, p.z, 40);
      if (Double.isNaN(g) || Math.abs(g - getY()) > 10) return false;
      // No water at or just under the ground.
      if (!level.getFluidState(BlockPos.containing(p.x, g + 0.5, p.z)).isEmpty()
          || !level.getFluidState(BlockPos.containing(p.x, g - 0.5, p.z)).isEmpty()) {
        return false;
      }
    }
    return true;
  }

  // ---- who counts ----

  protected boolean valid(@Nullable LivingEntity e) {
    // Invalid things are dead, removed, itself, elsewhere, or inside a behemoth. Creative and
    // spectator players are also invalid, as is another colossus.
    if (e == null || !e.isAlive() || e.isRemoved() || e == this) return false;
    if (e.level() != level()) return false;
    if (BehemothEntity.within(e)) return false;
    if (e instanceof Player p) return !p.isCreative() && !p.isSpectator();
    if (e instanceof ColossusEntity) return false; // a colossus does not eat a colossus
    return canAttack(e);
  }

  /** Whether an area attack should hit this. */
  public boolean isFoe(Entity e) {
    if (!(e instanceof LivingEntity living) || e == this || !living.isAlive()) return false;
    if (e instanceof ColossusEntity) return false;
    if (e == getVehicle() || hasPassenger(e)) return false; // never against its own rider
    if (ColossusCarrierEntity.carried(e)) return false;
    if (living instanceof Player p) return !p.isCreative() && !p.isSpectator();
    // Past players, the current target and anything targeting it are foes. Otherwise only
    // non-hostile mobs count, and the behemoth never does.
    if (living == getTarget()) return true;
    if (living instanceof Mob mob && mob.getTarget() == this) return true;
    return !(living instanceof Enemy) && !(living instanceof BehemothEntity);
  }

  /** Foes whose box lies within {@code radius} of a point. */
  public List<LivingEntity> foesNear(Vec3 at, double radius) {
    List<LivingEntity> out = new ArrayList<>();
    // A coarse box query, narrowed below by exact surface distance.
    AABB area = new AABB(at, at).inflate(radius + 4.0);
    for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, area, this::isFoe)) {
      // Distance is measured to the nearest point of the box, so large targets are hit at their
      // edge.
      if (nearest(e.getBoundingBox(), at).distanceTo(at) <= radius) out.add(e);
    }
    return out;
  }

  /** The nearest point of a box to a point — hit the surface, not the centre. */
  public static Vec3 nearest(AABB box, Vec3 p) {
    return new Vec3(
        Mth.clamp(p.x, box.minX, box.maxX),
        Mth.clamp(p.y, box.minY, box.maxY),
        Mth.clamp(p.z, box.minZ, box.maxZ));
  }

  /** Damage a thing, ignoring its hurt cooldown, and throw it away from where it was hit. */
  public boolean strike(LivingEntity victim, float amount, Vec3 from, double push, double lift) {
    // Clearing the hurt cooldown lets several blows in the same few ticks all land.
    victim.invulnerableTime = 0;
    boolean hurt = victim.hurt(damageSources().mobAttack(this), amount);
    throwAway(victim, from, push, lift);
    return hurt;
  }

  /**
   * Throw a victim away from a point; knockback resistance softens it by up
   * to half.
   */
  public static void throwAway(Entity victim, Vec3 from, double push, double lift) {
    if (push <= 0 && lift <= 0) return;
    double dx = victim.getX() - from.x;
    double dz = victim.getZ() - from.z;
    double d = Math.sqrt(dx * dx + dz * dz);
    // A victim exactly at the point is thrown toward +Z rather than dividing by zero.
    if (d < 1.0e-3) { dx = 0; dz = 1; d = 1; }
    double resist = victim instanceof LivingEntity l
        ? Mth.clamp(l.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0, 1) * 0.5 : 0;
    double k = 1.0 - resist;
    victim.setDeltaMovement(dx / d * push * k, lift * k, dz / d * push * k);
    victim.hasImpulse = true;
    victim.hurtMarked = true; // send it to the client
    victim.fallDistance = 0;
  }

  // ---- riding it ----

  /**
   * Pick someone up and carry them. Refuses someone who just broke free or
   * who rides something else of ours.
   */
  protected boolean takeHold(LivingEntity victim) {
    if (justBurst(victim)) return false; // just shaken off — let it clear before regripping
    Entity vehicle = victim.getVehicle();
    if (vehicle != null) {
      // A victim on one of its own tendons is passed over to the body. A victim riding anything
      // else of ours is refused.
      if (vehicle instanceof ColossusTendonEntity tendon && tendon.owner() == this) {
        tendon.letPass();
      } else if (ColossusEvents.ours(vehicle)) {
        return false; // someone else's rider — not ours to take
      }
      victim.stopRiding();
      // Dismounting can fail. If the victim still rides something, it is not taken.
      if (victim.isPassenger()) return false;
    }
    // Gripping someone resets the hurt tally, so blows from before the grip do not interrupt the
    // carry.
    struck = 0;
    return victim.startRiding(this, true);
  }

  /** Whatever the thing is carrying, if anything: the first passenger. */
  @Nullable
  public LivingEntity held() {
    Entity first = getFirstPassenger();
    return first instanceof LivingEntity l ? l : null;
  }

  /** Set whatever it is holding down with a velocity; a hard enough throw hurls it. */
  protected void letGo(Vec3 velocity, int noFlight) {
    LivingEntity held = held();
    // While letting is set, holds() is false for the passenger being ejected. The finally clears
    // it even if ejecting throws.
    letting = true;
    try {
      ejectPassengers();
    } finally {
      letting = false;
    }
    if (held != null) {
      held.setDeltaMovement(velocity);
      held.hasImpulse = true;
      held.hurtMarked = true; // and send it
      held.fallDistance = 0;  // a throw is not a fall
      if (held instanceof ServerPlayer p) ColossusGrounding.free(p);
      if (held instanceof Mob mob && ColossusCarrierEntity.wasFrozen(mob)) {
        mob.setNoAi(false); // a frozen carried mob gets its AI back
      }
      // Only a hard throw hurls.
      if (velocity.length() >= 2.0) {
        ColossusHurled.hurl(held, this, velocity);
      }
    }
  }

  private boolean letting;

  /** Until when each entity that just broke free may not be gripped again. */
  private final Map<UUID, Long> burstSpare = new HashMap<>();

  public boolean holds(Entity passenger) {
    // Only a real carry on the server, not one being let go of.
    return !level().isClientSide && !letting && isAlive() && !isRemoved()
        && hasPassenger(passenger);
  }

  /** Whether this kind holds this entity some other way. */
  protected boolean grips(LivingEntity e) {
    return false;
  }

  /** Whether the entity rides one of this colossus's tendons and is held there. */
  protected boolean onItsTendon(LivingEntity e) {
    return e.getVehicle() instanceof ColossusTendonEntity t
        && t.ownerEntity() == this && t.holds(e);
  }

  /**
   * Wrench free of it — the one shake-off every creature shares. Only works
   * for something it actually holds.
   */
  public boolean burst(ServerLevel level, LivingEntity victim) {
    if (!isAlive() || isRemoved() || !(holds(victim) || onItsTendon(victim) || grips(victim))) return false;
    long now = level.getGameTime();
    // Prune the spare map only when it has actually grown.
    if (burstSpare.size() > 8) burstSpare.values().removeIf(until -> until <= now);
    // 40 ticks, the same span as BURST_SPARE.
    burstSpare.put(victim.getUUID(), now + 40);
    burstOut(level, victim);
    // Breaking free interrupts an interruptible move, whatever damage was taken.
    if (interruptible()) interrupted(level);
    if (holds(victim)) {
      Vec3 away = new Vec3(victim.getX() - getX(), 0, victim.getZ() - getZ());
      // A victim directly above gets no sideways push, only the lift.
      away = away.lengthSqr() < 1.0e-4 ? Vec3.ZERO : away.normalize().scale(0.6);
      letGo(away.add(0, 0.2, 0), 0);
    }
    if (onItsTendon(victim) && victim.getVehicle() instanceof ColossusTendonEntity t) {
      t.loose();
    }
    return true;
  }

  /** Fired once something breaks free — let the kind react. */
  protected void burstOut(ServerLevel level, LivingEntity victim) {
  }

  /** True for a few ticks after a burst, so it cannot regrip you mid-shake. */
  public boolean justBurst(Entity e) {
    Long until = burstSpare.get(e.getUUID());
    return until != null && level().getGameTime() < until;
  }

  /** One passenger at a time. */
  protected boolean canAddPassenger(Entity passenger) {
    return getPassengers().isEmpty();
  }

  @Override @Nullable public LivingEntity getControllingPassenger() { return null; }

  @Override
  public Vec3 getPassengerRidingPosition(Entity passenger) {
    Vec3 grip = holdPoint(1.0F);
    Vec3 seat = passenger.getVehicleAttachmentPoint(this);
    // The passenger's centre, not its feet, hangs at the grip point.
    return grip.add(seat.x, seat.y - passenger.getBbHeight() * 0.5, seat.z);
  }

  @Override
  protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
    Vec3 p = getPassengerRidingPosition(passenger);
    Vec3 seat = passenger.getVehicleAttachmentPoint(this);
    // The callback places the entity by position, so the seat offset is taken off and the
    // attachment point lands on p.
    callback.accept(passenger, p.x - seat.x, p.y - seat.y, p.z - seat.z);
  }

  @Override
  public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
    // Dismounting leaves the passenger where it was held, not beside the body.
    return getPassengerRidingPosition(passenger).subtract(passenger.getVehicleAttachmentPoint(this));
  }

  /** Shared removePassenger bookkeeping: a drop is never a fall. */
  @Override
  protected void removePassenger(Entity passenger) {
    super.removePassenger(passenger);
    passenger.fallDistance = 0;
  }

  // ---- moving on the ground ----

  @Nullable private Vec3 wanted;
  private double wantedSpeed;
  private boolean backing;
  private int backStuck;
  private int noBackUntil;
  private int stuckTicks;

  private class Steering extends MoveControl {
    Steering(ColossusEntity colossus) {
      super(colossus);
    }

    @Override
    public void tick() {
      Vec3 to = wanted;
      // Do not walk during a move, unless the move itself walks.
      if (to == null || (action != 0 && !stepsInMove()) || wantedSpeed <= 0) {
        setZza(0);
        setSpeed(0);
        return;
      }

      if (backing) {
        // Step back while facing the point.
        faceToward(to, turnRate() > 6 ? turnRate() : 4);
        setSpeed((float) (getAttributeValue(Attributes.MOVEMENT_SPEED) * wantedSpeed));
        setZza(-1);
        return;
      }

      double dx = to.x - getX();
      double dz = to.z - getZ();
      // Within 2 blocks of the target it stops rather than circling it.
      if (dx * dx + dz * dz < 4) {
        setZza(0);
        setSpeed(0);
        return;
      }

      // Turn at the turn rate, then walk once roughly facing the way.
      boolean facing = faceToward(to, turnRate());
      float speed = (float) (getAttributeValue(Attributes.MOVEMENT_SPEED) * wantedSpeed);
      // While still turning, it moves at 35% speed.
      setSpeed(facing ? speed : speed * 0.35F);
      setZza(1);
    }
  }

  /** Walk toward a point, however slowly and whatever stands in the way. */
  protected void walkTo(Vec3 point, double speed) {
    wanted = point;
    // Rage speeds walking by 30% and backing by 20%.
    wantedSpeed = speed * (rage > 0 ? 1.3 : 1.0);
    backing = false;
  }

  /** Back away while facing a point. */
  protected void backFrom(Vec3 point, double speed) {
    wanted = point;
    wantedSpeed = speed * (rage > 0 ? 1.2 : 1.0);
    backing = true;
  }

  /** Degrees per tick it can turn under its own power. */
  protected float turnRate() {
    return rage > 0 ? 5f : 3.5f;
  }

  /** Whether backing away is allowed again after it last gave up. */
  protected boolean canBackAway() {
    return tickCount >= noBackUntil;
  }

  /** Whether there is dry ground not far below just behind it. */
  protected boolean safeBehind() {
    // Tests a point half the body width plus 6 blocks behind it.
    Vec3 back = position().subtract(Vec3.directionFromRotation(0, getYRot()).scale(getBbWidth() * 0.5 + 6.0));
    double g = groundBelow(level(), back.x, getY() + 4.0, back.z, 12.0);
    // The ground there must lie no more than 6 blocks below its feet.
    if (Double.isNaN(g) || g < getY() - 6.0) return false;
    return level().getFluidState(BlockPos.containing(back.x, g + 0.5, back.z)).isEmpty()
        && level().getFluidState(BlockPos.containing(back.x, g - 0.5, back.z)).isEmpty();
  }

  /** Stop walking. */
  protected void stand() {
    wanted = null;
    backing = false;
    setZza(0);
    setSpeed(0);
  }

  /** Turn the body toward a point at a bounded rate. True when it roughly faces it. */
  protected boolean faceToward(Vec3 point, float most) {
    double dx = point.x - getX();
    double dz = point.z - getZ();
    if (dx * dx + dz * dz < 1.0e-4) return true;
    // Converts to Minecraft yaw, where 0 faces +Z.
    float want = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
    float diff = Mth.wrapDegrees(want - getYRot());
    float turn = Mth.clamp(diff, -most, most);
    setYRot(getYRot() + turn);
    yBodyRot = getYRot();
    // True when less than 12° would remain after this tick's turn.
    return Math.abs(diff - turn) < 12.0F;
  }

  /** The smallest angle between the way it points and the way to a point. */
  protected float angleTo(Vec3 point) {
    double dx = point.x - getX();
    double dz = point.z - getZ();
    float want = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
    return Math.abs(Mth.wrapDegrees(want - getYRot()));
  }

  /**
   * Track whether the walk is making progress; when it has stalled with a foe
   * about, break the blocks ahead of it.
   */
  private void unstick(ServerLevel level, @Nullable LivingEntity foe) {
    if (tickCount % 20 == 0) {
      double moved = position().distanceTo(progressFrom);
      progressFrom = position();
      // A check counts as stalled when it moved under 1.5 blocks in a second while bumping into
      // something, or under 0.5 blocks at all. Each stalled check adds 20, and any real progress
      // resets it. Breaking starts after two stalled seconds.
      stuckTicks = (moved < 1.5 && (horizontalCollision || moved < 0.5))
          ? stuckTicks + 20 : 0;
    }
    if (stuckTicks >= 40 && foe != null
        && EventHooks.canEntityGrief(level, this)) {
      // One pass every eight ticks.
      if (--breakTimer > 0) return;
      breakTimer = 8;
      Vec3 forward = Vec3.directionFromRotation(0, getYRot());
      Vec3 side = new Vec3(-forward.z, 0, forward.x);
      double half = getBbWidth() * 0.5 + 1.0;
      int broken = 0;
      // A slab ahead of it, as wide and tall as the body, at most 260 blocks a pass.
      for (double depth = half; depth <= half + 3 && broken < 260; depth += 1) {
        for (double y = 0; y < getBbHeight() && broken < 260; y += 1) {
          for (double s = -half; s <= half && broken < 260; s += 1) {
            BlockPos pos = BlockPos.containing(
                getX() + forward.x * depth + side.x * s,
                getY() + y + 0.5,
                getZ() + forward.z * depth + side.z * s);
            BlockState state = level.getBlockState(pos);
            if (!state.isAir() && breakable(level, pos, state) && unstickBreaks(pos, state)
                && CommonHooks.canEntityDestroy(level, pos, this)) {
              // Particles appear on the 1st, 19th and 37th block broken, and so on.
              if (broken % 18 == 0) { // a handful of particles, not one per block
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 6, 0.6, 0.6, 0.6, 0.1);
              }
              level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
              broken++;
            }
          }
        }
      }
      if (broken > 0) {
        level.playSound(null, getX(), getY(), getZ(),
            SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.0F, 0.5F);
      }
    }
  }

  /** Lets a kind spare blocks {@link #breakable} would allow when breaking loose. */
  protected boolean unstickBreaks(BlockPos pos, BlockState state) {
    return true;
  }

  /** Ticks a victim that broke free cannot be gripped again. */
  public static final int BURST_SPARE = 40;

  /** May a colossus break this: not tagged unbreakable and softer than obsidian. */
  protected static boolean breakable(ServerLevel level, BlockPos pos, BlockState state) {
    if (state.is(ModTags.Blocks.ANCIENT_GIANT_UNBREAKABLE)) return false;
    float hardness = state.getDestroySpeed(level, pos);
    // A negative hardness marks an unbreakable block. Obsidian's 50 is the first value refused.
    return hardness >= 0 && hardness < 50f; // leaves and soil yes, obsidian and bedrock no
  }

  // ---- what it can see ----

  private int seenAt = -1;
  @Nullable private Entity seenWho;
  private boolean seen;

  /** Line of sight to an entity, cached for the tick. */
  public boolean sees(LivingEntity e) {
    // Only the last entity asked about is cached. Asking about two entities in turn within one
    // tick traces both every time.
    if (seenAt == tickCount && seenWho == e) return seen;
    seenAt = tickCount;
    seenWho = e;
    Vec3 from = getEyePosition();
    Vec3 to = e.getEyePosition();
    // Beyond 260 blocks it never sees. Within 120 it uses the usual mob sight check. In between it
    // uses a plain block clip.
    if (e.level() != level() || from.distanceTo(to) > 260.0) {
      seen = false;
    } else if (from.distanceTo(to) <= 120) {
      seen = hasLineOfSight(e);
    } else {
      // Far: a plain block clip between the eyes.
      seen = SableCompat.clip(level(),
              new ClipContext(from, to, ClipContext.Block.COLLIDER,
                  ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }
    return seen;
  }

  /** The colliding surface below (x,y,z) within {@code depth}, or NaN when there is none. */
  public static double groundBelow(Level level, double x, double y, double z, double depth) {
    // The trace starts half a block above y, so a surface lying exactly at y is still found.
    Vec3 from = new Vec3(x, y + 0.5, z);
    BlockHitResult hit = SableCompat.clip(level, new ClipContext(from,
        from.subtract(0, depth, 0), ClipContext.Block.COLLIDER,
        ClipContext.Fluid.NONE, CollisionContext.empty()));
    return hit.getType() == HitResult.Type.MISS ? Double.NaN : hit.getLocation().y;
  }

  /** How high it is above the ground; 256 when nothing is found below. */
  public static double heightAboveGround(Entity e) {
    if (e.onGround()) return 0;
    double g = groundBelow(e.level(), e.getX(), e.getY(), e.getZ(), 256);
    // Ground above its feet counts as height 0.
    return Double.isNaN(g) ? 256 : Math.max(0, e.getY() - g);
  }

  // ---- things a colossus does not suffer ----

  @Override
  public boolean hurt(DamageSource source, float amount) {
    // No harm from another colossus, nor from a mob it is carrying.
    if (source.getEntity() instanceof ColossusEntity
        || (hasPassenger(source.getEntity()) && source.getEntity() instanceof Mob)) return false;
    // Nor from the ancient giants.
    if (source.getEntity() != null && ColossusGiants.ancient(source.getEntity())) return false;
    float before = getHealth();
    boolean hurt = super.hurt(source, amount);
    if (hurt) {
      noteAttacker(source);
    }
    if (hurt && level() instanceof ServerLevel level) {
      // The larger of the raw amount and the health actually lost is counted. A 30-point blow that
      // armour cuts to 12 still adds 30 toward the interrupt.
      float dealt = Math.max(amount, before - getHealth());
      struck += dealt;
      // With a max health of 2000, the move is cut short once 100 has been taken since it began.
      if (interruptible() && struck >= getMaxHealth() * INTERRUPT) {
        interrupted(level);
      }
    }
    return hurt;
  }

  @Override public boolean causeFallDamage(float distance, float mult, DamageSource source) { return false; }
  @Override public boolean isPushable() { return false; }
  @Override protected void doPush(Entity entity) {}
  @Override public boolean isPushedByFluid() { return false; }

  /** Only wild ones despawn. */
  @Override
  public boolean removeWhenFarAway(double distance) {
    return wild && super.removeWhenFarAway(distance);
  }

  /** Anything not wild stays. */
  @Override
  public boolean requiresCustomPersistence() {
    return !wild || super.requiresCustomPersistence();
  }

  public boolean wild() {
    return wild;
  }

  /** Mark it as wild, so it may despawn. */
  public void bornOfTheMist() {
    wild = true;
  }
  @Override public boolean canBeLeashed() { return false; }
  @Override protected boolean canRide(Entity vehicle) { return false; }
  @Override public boolean canUsePortal(boolean allowPassengers) { return false; }

  @Override
  public void remove(Entity.RemovalReason reason) {
    // Only a kill or discard drops it from the brood. Unloading with the chunk keeps its place.
    if (level() instanceof ServerLevel level && behemoth != null
        && reason.shouldDestroy()) {
      // Gone for good: drop it from the behemoth's brood.
      BehemothColossi brood = BehemothColossi.get(level);
      brood.forget(level, getUUID());
    }
    if (!level().isClientSide) {
      // Drops any passenger and frees any special while the entity still exists.
      letGo(Vec3.ZERO, 0);
      if (specialAgainst != null) {
        ColossusSpecials.release(this);
        specialAgainst = null;
      }
    }
    super.remove(reason);
  }

  /** Set when a bonded one collapses after its behemoth died: no loot, no experience. */
  private boolean collapsing;

  @Override
  protected boolean shouldDropLoot() {
    return !collapsing && super.shouldDropLoot();
  }

  /** Whether it drops loot when it dies. */
  public boolean leavesLoot() {
    return shouldDropLoot();
  }

  @Override
  public boolean shouldDropExperience() {
    return !collapsing && super.shouldDropExperience();
  }

  @Override
  public void die(DamageSource source) {
    if (!level().isClientSide) {
      // Drop whatever it carries.
      letGo(new Vec3(0, 0.3, 0), 0);
      if (action != 0) end();
    }
    super.die(source);
  }

  /** The body always faces where it is turned. */
  @Override
  protected BodyRotationControl createBodyControl() {
    return new BodyRotationControl(this) {
      @Override
      public void clientTick() {
        // The body is locked to the yaw, with no lag.
        yBodyRot = getYRot();
      }
    };
  }

  @Override
  protected float tickHeadTurn(float yRot, float animStep) {
    // No independent head.
    this.yBodyRot = getYRot();
    return animStep;
  }

  @Override
  public int getMaxHeadYRot() {
    return 50;
  }

  /** Drawn well beyond its hitbox. */
  @Override
  public AABB getBoundingBoxForCulling() {
    return getBoundingBox().inflate(38, 28, 38);
  }

  @Override
  public boolean shouldRenderAtSqrDistance(double distance) {
    // 600 squared.
    return distance < 360_000; // six hundred blocks
  }

  // ---- persistence ----

  @Override
  public void addAdditionalSaveData(CompoundTag tag) {
    super.addAdditionalSaveData(tag);
    // Written only when true. A missing key reads back as false.
    if (wild) tag.putBoolean("ColossusWild", true);
    if (behemoth != null) {
      tag.putUUID("ColossusBehemoth", behemoth);
      tag.putInt("ColossusLineage", lineage);
    }
    if (home != null) {
      tag.putDouble("ColossusHomeX", home.x);
      tag.putDouble("ColossusHomeY", home.y);
      tag.putDouble("ColossusHomeZ", home.z);
    }
  }

  @Override
  public void readAdditionalSaveData(CompoundTag tag) {
    super.readAdditionalSaveData(tag);
    // Gravity is always on after loading, whatever was saved.
    setNoGravity(false);
    wild = tag.getBoolean("ColossusWild");
    // lineage is only kept alongside a behemoth.
    if (tag.hasUUID("ColossusBehemoth")) {
      behemoth = tag.getUUID("ColossusBehemoth");
      lineage = tag.getInt("ColossusLineage");
    }
    if (tag.contains("ColossusHomeX")) {
      home = new Vec3(tag.getDouble("ColossusHomeX"),
          tag.getDouble("ColossusHomeY"), tag.getDouble("ColossusHomeZ"));
    }
  }

  // ---- sounds ----

  /** Play a hostile sound at a point. */
  protected void sound(SoundEvent sound, Vec3 at, float volume, float pitch) {
    level().playSound(null, at.x, at.y, at.z, sound, SoundSource.HOSTILE, volume, pitch);
  }

  @Override
  protected float getSoundVolume() {
    return 6.0F;
  }

  @Override
  public float getVoicePitch() {
    return 0.85f + random.nextFloat() * 0.15f;
  }

  @Override
  public int getAmbientSoundInterval() {
    return 220;
  }

  @Override
  protected void playStepSound(BlockPos pos, BlockState state) {
    // No vanilla step sounds.
  }
}
