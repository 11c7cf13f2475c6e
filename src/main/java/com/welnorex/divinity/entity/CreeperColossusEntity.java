package com.welnorex.divinity.entity;

import com.welnorex.divinity.entity.colossus.ColossusRig;
import com.welnorex.divinity.entity.colossus.CreeperColossusMoves;
import com.welnorex.divinity.entity.colossus.CreeperColossusPose;
import com.welnorex.divinity.entity.colossus.CreeperColossusShape;
import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PowerableMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Ocelot;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/**
 * A giant creeper colossus. It fights with explosions, expanding shockwaves, mortar shells, an inhale
 * that swallows and spits foes, thrown and summoned giant creepers, and a final cataclysm once it drops
 * to half health.
 */
public class CreeperColossusEntity extends ColossusEntity implements PowerableMob {
    /** Maximum health. */
    public static final double HEALTH = 500_000;

    /** Damage of the hiss's blast front. */
    public static final float HISS_DAMAGE = 1_400;
    /** Damage of the mid-leap air blast. */
    public static final float AIR_BLAST_DAMAGE = 1_200;
    /** Damage of the landing shockwave. */
    public static final float LAND_DAMAGE = 1_000;
    /** Damage of a rolling ground wave. */
    public static final float WAVE_DAMAGE = 900;
    /** Damage of one mortar shell. */
    public static final float SHELL_DAMAGE = 900;
    /** Damage of the front that follows a spit. */
    public static final float EXHALE_DAMAGE = 600;
    /** Damage of the nova's blast front. */
    public static final float NOVA_DAMAGE = 1_500;
    /** Damage of the cataclysm's final blow. */
    public static final float CATACLYSM_BLOW_DAMAGE = 15_000;
    /** Cause name of the cataclysm's damage. */
    public static final String CATACLYSM_CAUSE = "cataclysme";

    /** Share of max health the hiss heals. */
    public static final float HISS_HEAL = 0.01f;
    /** Share of max health the landing heals. */
    public static final float LAND_HEAL = 0.005f;
    /** Share of max health the nova heals. */
    public static final float NOVA_HEAL = 0.03f;
    /** An explosion heals this share of its damage, at least 8. */
    public static final float EXPLOSION_HEAL = 0.65f;

    /** Damage taken is multiplied by this during the cataclysm. */
    public static final float CATACLYSM_VULNERABLE = 1.5f;

    /** How long a lightning charge lasts, in ticks. */
    public static final int CHARGED_TICKS = 20 * 60;
    /** Damage multiplier while charged. */
    public static final float CHARGED_POWER = 1.5f;
    /** Reach multiplier while charged. */
    public static final float CHARGED_REACH = 1.25f;
    /** Explosion power multiplier while charged. */
    public static final float CHARGED_EXPLOSION = 1.3f;

    /**
     * This flag is synced so the client can show the charge.
     */
    private static final EntityDataAccessor<Boolean> DATA_CHARGED =
            SynchedEntityData.defineId(CreeperColossusEntity.class, EntityDataSerializers.BOOLEAN);

    /*
     * the cooldowns.
     */

    private float hissCd = 20, leapCd = 100, barrageCd = 60, inhaleCd = 160, broodCd = 200, tossCd = 160, novaCd = 300, roarCd = 300;
    /* Time left before the brain may pick another move; until then it only approaches. */
    private float rest = 20;
    /** The furthest enrage stage reached. */
    private int roarStage;
    /** The last tick an explosion healed this creeper, so several hits in one tick heal once. */
    private int explosionHealed = -1;
    /** Ticks into the cataclysm. */
    private int cataclysmTicks;
    /** Grows while foes crowd it; a high value triggers the nova. */
    private int crowded;
    /** Ticks left on a lightning charge. */
    private int charged;

    /*
     * The leap follows a precomputed arc from leapFrom to leapTo, nudged along it every tick.
     */
    private Vec3 leapFrom = Vec3.ZERO;
    private Vec3 leapTo = Vec3.ZERO;
    /** Extra lift along the arc ({@link CreeperColossusMoves#leapArc}). */
    private double leapArc;
    private int leapTicks;
    /** The launch tick, or {@code -1} when not in a leap. */
    private long launched = -1;
    /** Whether it has started falling out of the arc. */
    private boolean falling;
    /** Whether the mid-leap air blast has already gone off. */
    private boolean airBlasted;

    /** The giant picked for the toss, or null. */
    @Nullable
    private Mob picked;

    /** A mortar shell in flight, bursting at {@code at} on tick {@code when}. */
    private record Shell(Vec3 at, long when, float damage, float radius, boolean big, boolean fiery) {}
    /** A delayed explosion. */
    private record Boom(Vec3 at, long when, float power, boolean fire) {}
    /**
     * An expanding blast front. {@code form} 0 runs along the ground, 2 is a cone toward {@code facing}.
     * {@code all} also takes non-foes and loose entities. {@code hit} keeps each entity to one hit.
     */
    private record Front(Vec3 at, long start, float radius, float speed, int form, Vec3 facing, float damage, float harm, double push, double lift, int grounds, boolean all, Set<UUID> hit) {}
    /** A growing ground shock ring. */
    private record Wave(Vec3 at, long start, float radius, float damage, Set<UUID> hit) {}

    private final List<Shell> shells = new ArrayList<>();
    private final List<Wave> waves = new ArrayList<>();
    private final List<Boom> booms = new ArrayList<>();
    private final List<Front> fronts = new ArrayList<>();
    private final List<LivingEntity> mouthful = new ArrayList<>();
    private final List<LivingEntity> drawn = new ArrayList<>();
    /** Foes that broke out of the inhale; they are not pulled or swallowed again this move. */
    private final Set<UUID> coughed = new HashSet<>();
    /**
     * This starts far from any tick so the first draw always scans.
     */
    private int drawnAt = -10;

    private final ColossusGiants.Horde horde = new ColossusGiants.Horde();
    private final CreeperColossusPose posed = new CreeperColossusPose();
    private final float[] tmp = new float[3];
    private final double[] tmpWorld = new double[3];
    private static final HitBone[] HIT_BONES = hitBones();
    /** Whether it was powered when it died. */
    private boolean diedCharged;

    /** The bones hits are tested against: head, body, and each leg's thigh and shin. */
    private static HitBone[] hitBones() {
        List<HitBone> b = new ArrayList<>();
        b.add(new HitBone(CreeperColossusShape.HEAD_PART, 0, -6, 0, 0, -6, 0, 9, 1));
        b.add(new HitBone(CreeperColossusShape.BODY_PART, 0, -13, 0, 0, -4, 0, 10.5f, 2));
        for (int i = 0; i < 4; i++) {
            b.add(new HitBone(CreeperColossusShape.THIGHS[i], 0, 1, 0, 0, 6, 0, 5, 1));
            b.add(new HitBone(CreeperColossusShape.SHINS[i], 0, 1, 0, 0, 6, 0, 4.5f, 1));
        }
        return b.toArray(new HitBone[0]);
    }

    public CreeperColossusEntity(EntityType<? extends CreeperColossusEntity> type, Level level) {
        super(type, level, CreeperColossusShape.SHAPE, HIT_BONES);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return colossusAttributes(HEALTH, HISS_DAMAGE)
                .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_CHARGED, false);
    }

    @Override
    public float modelScale() {
        return CreeperColossusShape.SCALE;
    }

    @Override
    protected float strideLength() {
        return CreeperColossusPose.STRIDE_BLOCKS;
    }

    @Override
    protected int moveLength(int move) {
        return CreeperColossusMoves.length(move);
    }

    @Override
    protected void cool(float dt) {
        hissCd -= dt;
        leapCd -= dt;
        barrageCd -= dt;
        inhaleCd -= dt;
        broodCd -= dt;
        tossCd -= dt;
        novaCd -= dt;
        roarCd -= dt;
        rest -= dt;
    }

    /** Powered while charged, and late in the cataclysm. */
    @Override
    public boolean isPowered() {
        if (entityData.get(DATA_CHARGED)) return true;
        int a = level().isClientSide ? clientAction() : action;
        float age = level().isClientSide ? clientAge(1) : age();
        // It is powered from tick 387 of the cataclysm onward. The client reads its own synced
        // action and age, so the powered look needs no extra flag.
        return a == CreeperColossusMoves.CATACLYSM && age >= CreeperColossusMoves.CATACLYSM_PHASE_3;
    }

    public boolean diedCharged() {
        return diedCharged;
    }

    /** Records on the server whether it was powered at death. */
    @Override
    public void die(DamageSource source) {
        if (!level().isClientSide) diedCharged = isPowered();
        super.die(source);
    }

    /** A lightning strike charges it for {@link #CHARGED_TICKS}. */
    public void thunderHit(ServerLevel server, LightningBolt bolt) {
        charged = CHARGED_TICKS;
        entityData.set(DATA_CHARGED, true);
        sound(ModSounds.CREEPER_COLOSSUS_SWELL.get(), middle(), 10, 0.7f);
    }

    /** Damage multiplier, raised while charged. */
    private float power() {
        return entityData.get(DATA_CHARGED) ? CHARGED_POWER : 1f;
    }

    private float reachMul() {
        return entityData.get(DATA_CHARGED) ? CHARGED_REACH : 1f;
    }

    /** How swollen the body is in the current move. */
    public float swell(float partialTicks) {
        int a = level().isClientSide ? clientAction() : action;
        float age = level().isClientSide ? clientAge(partialTicks) : age();
        return CreeperColossusMoves.swell(a, age);
    }

    /** How bright the detonation flash is in the current move. */
    public float flash(float partialTicks) {
        int a = level().isClientSide ? clientAction() : action;
        float age = level().isClientSide ? clientAge(partialTicks) : age();
        return CreeperColossusMoves.flash(a, age);
    }

    /*
     * Pose + geometry.
     */

    @Override
    public void pose(ColossusRig r, float dt) {
        CreeperColossusPose p = posed;
        boolean client = level().isClientSide;
        p.action = client ? clientAction() : action;
        // On the server, the pose age is never negative.
        p.age = client ? clientAge(dt) : Math.max(0, age());
        p.left = client ? clientLeft() : actionLeft;
        p.time = tickCount + (client ? dt : 0);
        // It counts as grounded in every move except a leap off the ground.
        p.grounded = onGround() || p.action != CreeperColossusMoves.LEAP;
        if (client) {
            p.walk = walkPhase(dt);
            p.stride = stride(dt);
            float body = Mth.rotLerp(dt, yBodyRotO, yBodyRot);
            p.headYaw = Mth.wrapDegrees(Mth.rotLerp(dt, yHeadRotO, yHeadRot) - body);
            p.headPitch = getViewXRot(dt);
        } else {
            p.walk = 0;
            p.stride = 0;
            p.headYaw = 0;
            p.headPitch = 0;
        }
        p.apply(r);
    }

    /** A model-space point carried into the world. */
    private Vec3 toWorld(float[] model, float dt) {
        boolean client = level().isClientSide;
        Vec3 at = client ? getPosition(dt) : position();
        float yaw = client ? Mth.rotLerp(dt, yBodyRotO, yBodyRot) : yBodyRot;
        ColossusRig.toWorld(model, at.x, at.y, at.z, yaw, modelScale(), tmpWorld);
        return new Vec3(tmpWorld[0], tmpWorld[1], tmpWorld[2]);
    }

    /** The mouth, in the world. */
    public Vec3 maw(float dt) {
        // The rig and tmp are shared, so each call reposes the rig first. The point is copied into
        // a new Vec3 before the next call can overwrite tmp.
        pose(rig, dt);
        CreeperColossusPose.maw(rig, tmp);
        return toWorld(tmp, dt);
    }

    /** A vent's mouth, in the world. */
    public Vec3 vent(int i, float dt) {
        pose(rig, dt);
        CreeperColossusPose.vent(rig, i, tmp);
        return toWorld(tmp, dt);
    }

    public Vec3 middle() {
        return position().add(0, getBbHeight() * 0.45, 0);
    }

    public Vec3 belly() {
        return position().add(0, 9, 0);
    }

    @Override
    protected Vec3 holdPoint(float dt) {
        return maw(dt);
    }

    @Override
    public Vec3 sole(boolean left, float dt) {
        pose(rig, dt);
        CreeperColossusPose.sole(rig, left ? 1 : 0, tmp);
        return toWorld(tmp, dt);
    }

    private Vec3 eyes() {
        return position().add(0, getBbHeight() * 0.9, 0);
    }

    /** The aim point. */
    private static Vec3 centre(LivingEntity e) {
        return e.position().add(0, e.getBbHeight() * 0.5, 0);
    }

    /*
     * The brain.
     */

    @Override
    protected void customServerAiStep() {
        // This check runs before the base step, so the cataclysm starts on the first tick health
        // is at or below half, which is 250,000 of 500,000. Because of action != 10, it starts
        // only once.
        if (level() instanceof ServerLevel server
                && action != CreeperColossusMoves.CATACLYSM
                && isAlive() && getHealth() <= getMaxHealth() * 0.5f) {
            startCataclysm(server);
        }
        super.customServerAiStep();
        if (!(level() instanceof ServerLevel level) || isRemoved()) return;
        // The charge counts down only on the server, and the synced flag is cleared on the tick it
        // reaches 0. A new strike resets it to the full 1200 ticks.
        if (charged > 0 && --charged == 0) entityData.set(DATA_CHARGED, false);
        if (horde.rising()) horde.tick(level, getTarget(), 30);
        bursts(level);
    }

    /** Position of a nearby cat or ocelot, which it backs away from while idle. */
    @Nullable
    private Vec3 catNear;

    @Override
    protected void idle(ServerLevel level) {
        // The scan runs every 10 ticks, but runs every tick while a cat was seen, so the backing
        // off stops as soon as the cat is gone.
        if (tickCount % 10 == 0 || catNear != null) {
            catNear = null;
            for (Mob m : level.getEntitiesOfClass(Mob.class, getBoundingBox().inflate(16),
                    e -> e instanceof Cat || e instanceof Ocelot)) {
                catNear = m.position();
                break;
            }
        }
        if (catNear != null && canBackAway()) {
            backFrom(catNear, 0.6);
            return;
        }
        super.idle(level);
    }

    @Override
    protected void brain(ServerLevel level, LivingEntity foe) {
        Vec3 centre = centre(foe);
        double dx = foe.getX() - getX(), dz = foe.getZ() - getZ();
        double flat = Math.sqrt(dx * dx + dz * dz);
        int near = foesNear(position(), 26).size();
        // The counter falls by 2 a tick, never below 0, only while fewer than 3 foes are within 26
        // and the target is at least 10 away flat. Otherwise it rises by 1. After 61 crowded ticks
        // the nova may fire if it is off cooldown.
        crowded = near < 3 && flat >= 10 ? Math.max(0, crowded - 2) : crowded + 1;
        double heightTarget = heightAboveGround(foe);
        boolean seen = sees(foe);

        if (rest > 0) {
            approach(foe, flat);
            return;
        }

        float ratio = getHealth() / getMaxHealth();
        float d = random.nextFloat();

        /* Roar on reaching a new enrage stage, or now and then once off cooldown. */
        int stage = ratio <= 0.75f ? 1 : 0;
        // Stage 1 is reached at 75% health or below. Raising roarStage makes that roar happen once
        // per stage. Separately, a roar off cooldown fires on 3% of the brain ticks that reach
        // this point.
        if (stage > roarStage || (roarCd <= 0 && d < 0.03f)) {
            roarStage = Math.max(roarStage, stage);
            roarCd = 640 + random.nextInt(200);
            start(CreeperColossusMoves.ROAR, false, centre);
            return;
        }

        // Healing back above 90% resets the stage, so dropping under 75% again triggers a fresh
        // roar.
        if (ratio > 0.9f) roarStage = 0;

        if (novaCd <= 0 && ((ratio < 0.65f && d < 0.2f) || crowded > 60)) {
            novaCd = 500 + random.nextInt(100);
            crowded = 0;
            start(CreeperColossusMoves.NOVA, false, centre);
            sound(ModSounds.CREEPER_COLOSSUS_HISS.get(), eyes(), 12, 0.7f);
            return;
        }

        if (hissCd <= 0 && flat <= CreeperColossusMoves.HISS_NEAR && heightTarget <= CreeperColossusMoves.HISS_HIGH
                && nearest(foe.getBoundingBox(), belly()).distanceTo(belly()) <= CreeperColossusMoves.HISS_RADIUS * reachMul() * 0.95) {
            hissCd = 50 + random.nextInt(24);
            start(CreeperColossusMoves.HISS, false, centre);
            sound(ModSounds.CREEPER_COLOSSUS_HISS.get(), eyes(), 10, 0.9f);
            return;
        }

        // The foe's centre must be within 81 of the mouth, and the foe must be either at least 12
        // above ground or at least 40 away flat.
        if (inhaleCd <= 0 && seen && maw(1f).distanceTo(centre) <= 9 * 9
                && (heightTarget >= 12 || flat >= 40)) {
            inhaleCd = 300 + random.nextInt(80);
            start(CreeperColossusMoves.INHALE, false, centre);
            sound(ModSounds.CREEPER_COLOSSUS_INHALE.get(), eyes(), 12, 1f);
            return;
        }
        if (barrageCd <= 0 && seen && flat >= CreeperColossusMoves.BARRAGE_NEAR && flat <= CreeperColossusMoves.BARRAGE_RANGE) {
            barrageCd = 140 + random.nextInt(60);
            start(CreeperColossusMoves.BARRAGE, false, centre);
            return;
        }

        if (leapCd <= 0 && onGround() && flat <= CreeperColossusMoves.LEAP_RANGE
                && ((heightTarget >= 12 && heightTarget <= CreeperColossusMoves.LEAP_HEIGHT)
                    || (heightTarget < 6 && flat >= 40))) {
            leapCd = 220 + random.nextInt(80);
            start(CreeperColossusMoves.LEAP, false, centre);
            return;
        }
        if (tossCd <= 0 && seen && flat >= 30 && flat <= CreeperColossusMoves.TOSS_RANGE) {
            Mob giant = throwable(level);
            if (giant != null) {
                tossCd = 300 + random.nextInt(100);
                picked = giant;
                ColossusCarrierEntity.freeze(giant);
                start(CreeperColossusMoves.TOSS, false, giant.position());
                return;
            }
            // Nothing can be thrown, so the toss is retried in 40 ticks instead of waiting the
            // full cooldown.
            tossCd = 40; /* nothing to throw; check again shortly. */
        }
        if (broodCd <= 0) {
            if (room(level) > 0) {
                broodCd = 480 + random.nextInt(160);
                boolean left = random.nextBoolean();
                start(CreeperColossusMoves.BROOD, left, centre);
                return;
            }
            // The horde has no room, so brood is retried in 100 ticks.
            broodCd = 100; /* no room for more giants; check again later. */
        }

        approach(foe, flat);
    }

    /** Begin a move and rest a little before the brain picks the next one. */
    private void start(int move, boolean left, @Nullable Vec3 at) {
        start(move, left, at, 0);
    }

    private void start(int move, boolean left, @Nullable Vec3 at, int from) {
        begin(move, left, at, from);
        // Every move start sets a 12-tick rest. During that time the brain only approaches.
        rest = 12;
        falling = false;
        airBlasted = false;
    }

    private void approach(LivingEntity foe, double flat) {
        if (flat > 12) walkTo(new Vec3(foe.getX(), getY(), foe.getZ()), 1.0);
        else {
            stand();
            faceToward(foe.position(), 4);
        }
    }

    /** The nearest free ancient giant in front of it that it can pick up and throw, or null. */
    @Nullable
    private Mob throwable(ServerLevel level) {
        // Giants are searched around a point 10 ahead, 26 wide and 12 tall, and must lie within
        // 80° of its facing.
        Vec3 front = position().add(Vec3.directionFromRotation(0, getYRot()).scale(10));
        Mob best = null;
        double bestD = Double.MAX_VALUE;
        for (Mob m : level.getEntitiesOfClass(Mob.class, new AABB(front, front).inflate(CreeperColossusMoves.TOSS_REACH, 12, CreeperColossusMoves.TOSS_REACH),
                e -> e.isAlive() && !e.isPassenger() && !e.isVehicle()
                        && ColossusGiants.ancient(e) && !e.isNoAi()
                        && !e.getTags().contains("divinity_colossus_frozen")
                        && !ColossusGiants.rising(e))) {
            double d = m.distanceToSqr(front);
            if (d < bestD && angleTo(m.position()) < 80) {
                bestD = d;
                best = m;
            }
        }
        return best;
    }

    /** How many more giants it may summon. */
    private int room(ServerLevel level) {
        return horde.room(level, this, CreeperColossusMoves.GIANTS_AT_ONCE, CreeperColossusMoves.GIANTS_AROUND, CreeperColossusMoves.GIANTS_AROUND_RADIUS);
    }

    /** Where to aim a projectile of the given speed so it meets the moving foe. */
    private Vec3 lead(LivingEntity foe, Vec3 from, double speed) {
        Vec3 c = centre(foe);
        double t = c.distanceTo(from) / speed;
        Vec3 v = foe.getDeltaMovement();
        if (foe instanceof ServerPlayer) v = new Vec3(foe.getX() - foe.xOld, foe.getY() - foe.yOld, foe.getZ() - foe.zOld);
        // The aim leads the foe by 60% of the travel predicted over the flight time. At 32 away
        // with speed 3.2, the flight is 10 ticks, so a foe moving 0.3 a tick is led by 1.8. For
        // players, motion is taken from the position change since the last tick.
        return c.add(v.scale(t * 0.6));
    }

    @Override
    protected void act(ServerLevel level, @Nullable LivingEntity foe, int age) {
        switch (action) {
            case CreeperColossusMoves.HISS -> hiss(level, foe, age);
            case CreeperColossusMoves.LEAP -> leap(level, foe, age);
            case CreeperColossusMoves.LAND -> {
                if (age == 1) landed(level);
            }
            case CreeperColossusMoves.BARRAGE -> barrage(level, foe, age);
            case CreeperColossusMoves.INHALE -> inhale(level, foe, age);
            case CreeperColossusMoves.BROOD -> brood(level, foe, age);
            case CreeperColossusMoves.TOSS -> toss(level, foe, age);
            case CreeperColossusMoves.NOVA -> nova(level, foe, age);
            case CreeperColossusMoves.ROAR -> roar(level, foe, age);
            case CreeperColossusMoves.CATACLYSM -> cataclysm(level, foe, age);
            default -> {
            }
        }
    }

    /** The ground underfoot. */
    private Vec3 feet(ServerLevel level) {
        double g = groundBelow(level, getX(), getY() + 2, getZ(), 12);
        // Ground is searched from 2 above the feet, down 12. If none is found, its own height is
        // used.
        return new Vec3(getX(), Double.isNaN(g) ? getY() : g, getZ());
    }

    /*
     * the blasts.
     */

    private void boom(ServerLevel level, Vec3 at, float power, boolean fire) {
        // A charge multiplies explosion power by 1.3, so power 6 becomes 7.8.
        CreeperBlasts.explode(level, this, at, power * (entityData.get(DATA_CHARGED) ? CHARGED_EXPLOSION : 1f), fire);
    }

    /** An explosion now, or {@code delay} ticks from now. */
    private void boomLater(ServerLevel level, Vec3 at, int delay, float power, boolean fire) {
        if (delay <= 0) {
            // Effect scale grows with power: power 4 gives 1.4.
            AncientCreeperFx.blast(level, at, 0.8f + power * 0.15f);
            boom(level, at, power, fire);
        } else {
            booms.add(new Boom(at, level.getGameTime() + delay, power, fire));
        }
    }

    /** A ring of {@code n} explosions on the ground about {@code centre}, each {@code every} ticks after the last. */
    private void ringOfBooms(ServerLevel level, Vec3 centre, int n, double radius, float power, int delay, int every) {
        double a0 = random.nextDouble() * Math.PI * 2;
        for (int i = 0; i < n; i++) {
            // The explosions are spaced evenly from a random start angle, each with up to ±0.2 rad
            // of jitter and 85–115% of the radius.
            double a = a0 + i * Math.PI * 2 / n + (random.nextDouble() - 0.5) * 0.4;
            double r = radius * (0.85 + random.nextDouble() * 0.3) * reachMul();
            double x = centre.x + Math.cos(a) * r, z = centre.z + Math.sin(a) * r;
            // Ground is searched from 8 above the centre, down 24. If none is found, the centre's
            // height is used.
            double g = groundBelow(level, x, centre.y + 8, z, 24);
            boomLater(level, new Vec3(x, (Double.isNaN(g) ? centre.y : g) + 0.5, z), delay + i * every, power, false);
        }
    }

    /**
     * Sends out an expanding blast front. Foes within {@code harm} take {@code damage}; everything else
     * it touches is only pushed.
     */
    private Front shock(ServerLevel level, Vec3 at, float maxR, float speed, float step, int form, float damage, float harm, double push, double lift, int grounds, boolean airborne, boolean withFx) {
        float yaw = getYRot();
        // Radius and harm scale with reach, and damage with power. Push and lift are not scaled.
        float r = maxR * reachMul();
        if (withFx) AncientCreeperFx.shockwave(level, at, r, speed, step, form, yaw);
        Front f = new Front(at, level.getGameTime(), r, speed, form,
                Vec3.directionFromRotation(0, yaw), damage * power(), harm * reachMul(), push, lift, grounds, airborne, new HashSet<>());
        fronts.add(f);
        return f;
    }

    /** Strikes every foe around an impact point, weaker toward the edge. */
    private void strikeRound(Vec3 at, float maxR, float damage, double push, double lift) {
        maxR *= reachMul();
        float d = damage * power();
        for (LivingEntity e : foesNear(at, maxR)) {
            // Impact falloff goes from 1 to 0.5 at the edge. With radius 7, a foe 3.5 away gets
            // 0.75 of the damage and push.
            double k = 1 - 0.5 * Math.min(1, nearest(e.getBoundingBox(), at).distanceTo(at) / maxR);
            strike(e, d, at, push * k, lift * k);
        }
    }

    /** Starts a ground shock ring. */
    private void wave(ServerLevel level, Vec3 at, float maxR, float rate, float band) {
        waves.add(new Wave(at, level.getGameTime(), maxR * reachMul(), rate * power(), new HashSet<>()));
        AncientCreeperFx.shockwave(level, at, maxR * reachMul(), CreeperColossusMoves.WAVE_SPEED, band, 0, getYRot());
    }

    /** Whether a front may touch this entity; with {@code airborne}, non-foes and loose entities too. */
    private boolean shockable(Entity e, boolean airborne) {
        if (e == this || !e.isAlive() || e instanceof ColossusPart || e instanceof ColossusEntity
                || e instanceof BehemothEntity || e instanceof BehemothWeakPointEntity
                || hasPassenger(e)
                || (e instanceof Player p && (p.isCreative() || p.isSpectator()))) return false;
        if (e instanceof LivingEntity le)
            return isFoe(le) || airborne && (!(le instanceof Mob m) || !ColossusGiants.ancient(m));
        return airborne
                && (e instanceof ItemEntity || e instanceof PrimedTnt || e instanceof FallingBlockEntity || e instanceof ExperienceOrb);
    }

    /** Heals a share of max health, except during the cataclysm. */
    private void heal(ServerLevel level, float share) {
        if (action == CreeperColossusMoves.CATACLYSM || !isAlive()) return;
        heal(getMaxHealth() * share);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, getX(), getY() + getBbHeight() * 0.5,
                getZ(), 12, getBbWidth() * 0.4, getBbHeight() * 0.3, getBbWidth() * 0.4, 0);
    }

    /*
     * ✦ Hiss: swells, then bursts from the belly with a blast front, a ground wave and a ring of explosions.
     */
    private void hiss(ServerLevel level, @Nullable LivingEntity foe, int age) {
        if (foe != null && age < 20) faceToward(foe.position(), 4);
        if (age == 6) sound(ModSounds.CREEPER_COLOSSUS_SWELL.get(), middle(), 8, 0.9f);
        if (age == CreeperColossusMoves.HISS_BLAST) {
            Vec3 at = belly();
            Vec3 feet = feet(level);
            sound(ModSounds.CREEPER_COLOSSUS_BLAST.get(), at, 12, 1f);
            AncientCreeperFx.blast(level, at, 2.6f * reachMul());
            shock(level, at, CreeperColossusMoves.HISS_SHOCK, CreeperColossusMoves.HISS_SHOCK_SPEED, 1f, 1, HISS_DAMAGE, CreeperColossusMoves.HISS_RADIUS, 4.2, 1.6, 20, false, false);
            // The shock above was made without effects, so the ground ring is drawn separately
            // here.
            AncientCreeperFx.shockwave(level, feet, CreeperColossusMoves.HISS_SHOCK * reachMul(), CreeperColossusMoves.HISS_SHOCK_SPEED, 1.2f, 0, getYRot());
            boom(level, feet.add(0, 0.5, 0), CreeperColossusMoves.HISS_POWER, false);
            ringOfBooms(level, feet, CreeperColossusMoves.HISS_RING, CreeperColossusMoves.HISS_RING_RADIUS, CreeperColossusMoves.HISS_RING_POWER, 2, 1);
            heal(level, HISS_HEAL);
        }
    }

    /*
     * ✦ Leap: jumps at the foe along a precomputed arc and lands with a shockwave.
     */
    private void leap(ServerLevel level, @Nullable LivingEntity foe, int age) {
        if (launched < 0) {
            if (foe != null && age <= CreeperColossusMoves.LEAP_LOCK) {
                faceToward(foe.position(), 5);
                aimAt(centre(foe));
            }
            if (age == 10) sound(ModSounds.CREEPER_COLOSSUS_SWELL.get(), middle(), 6, 1.1f);
            if (age >= CreeperColossusMoves.LEAP_LAUNCH) launch(level);
            return;
        }
        long flight = level.getGameTime() - launched;

        /* Once per leap, blast airborne foes close to it mid-flight. */
        if (!airBlasted && !falling) for (LivingEntity e : foesNear(middle(), CreeperColossusMoves.AIR_BLAST_NEAR * reachMul())) {
            if (heightAboveGround(e) > 6) {
                airBlasted = true;
                sound(ModSounds.CREEPER_COLOSSUS_BLAST.get(), middle(), 12, 1.1f);
                AncientCreeperFx.blast(level, middle(), 2.4f * reachMul());
                // Unlike the other fronts, this one is given a negative lift.
                shock(level, middle(), CreeperColossusMoves.AIR_BLAST_RADIUS, 3, 1.2f, 1, AIR_BLAST_DAMAGE, CreeperColossusMoves.AIR_BLAST_RADIUS, 1.8, -1.6, 30, false, true);
                boom(level, middle(), CreeperColossusMoves.AIR_BLAST_POWER, false);
                break;
            }
        }

        if (!falling) {
            // The arc parameter is one tick ahead and is clamped to 1. The velocity is set to the
            // gap between the next arc point and the current position, so the creeper steps onto
            // the arc each tick.
            double s = Math.min(1, (flight + 1) / (double) leapTicks);
            double[] p = new double[3];
            CreeperColossusMoves.leapAt(new double[]{leapFrom.x, leapFrom.y, leapFrom.z},
                    new double[]{leapTo.x, leapTo.y, leapTo.z}, leapArc, s, p);
            Vec3 step = new Vec3(p[0] - getX(), p[1] - getY(), p[2] - getZ());
            setDeltaMovement(step);
            hasImpulse = true;
            /* blocked by a wall or ceiling: drop out of the arc. */
            if (flight > 2 && (horizontalCollision || (verticalCollision && step.y > 0))) {
                falling = true;
                setNoGravity(false);
            }
            /* the arc is done: fall the rest of the way. */
            if (s >= 1) {
                falling = true;
                setNoGravity(false);
            }
        }
        // Fall distance is reset on every leap tick, including while falling out of the arc.
        fallDistance = 0;

        // A leap that has not landed after 120 ticks is still ended as a landing, so it never
        // stays in the leap move forever.
        if (falling && (onGround() || flight > 120)) {
            setNoGravity(false);
            launched = -1;
            setDeltaMovement(Vec3.ZERO);
            start(CreeperColossusMoves.LAND, false, null);
        }
    }

    private void launch(ServerLevel level) {
        Vec3 target = aim();
        Vec3 from = position();
        Vec3 flatDir = new Vec3(target.x - from.x, 0, target.z - from.z);
        double flat = flatDir.length();
        // For a target straight above or below, the current facing is used as the direction, which
        // avoids dividing by a near-zero length.
        flatDir = flat < 1e-3 ? Vec3.directionFromRotation(0, getYRot()) : flatDir.scale(1 / flat);

        double ground = groundBelow(level, target.x, target.y, target.z, 300);
        // With no ground within 300 below the target, the leap is cancelled before any velocity or
        // gravity change.
        if (Double.isNaN(ground)) {
            end();
            return;
        }

        /*
         * A target well above the ground is overshot and landed below; otherwise it lands just short of it.
         */
        Vec3 to;
        // A target more than 8 above its ground is overshot by 12 and landed up to 16 below it,
        // never under the ground. For example, a target at y 100 over ground at 70 gives a landing
        // at y 84. Otherwise it lands 8 short at ground level.
        if (target.y - ground > 8) to = new Vec3(
                target.x + flatDir.x * 12,
                Math.max(ground, target.y - 16),
                target.z + flatDir.z * 12);
        else to = new Vec3(target.x - flatDir.x * 8, ground, target.z - flatDir.z * 8);
        leapFrom = from;
        leapTo = to;
        leapArc = CreeperColossusMoves.leapArc(Math.sqrt(Mth.square(to.x - from.x) + Mth.square(to.z - from.z)));
        leapTicks = CreeperColossusMoves.leapFlight(from.distanceTo(to));
        launched = level.getGameTime();
        falling = false;
        // This converts the flat direction to yaw. Direction (0, 0, 1) gives atan2 of 90° minus
        // 90, which is yaw 0, matching directionFromRotation.
        setYRot((float) (Mth.atan2(flatDir.z, flatDir.x) * Mth.RAD_TO_DEG) - 90);
        yBodyRot = getYRot();
        // Gravity stays off for the whole arc. Every path out of the leap turns it back on: the
        // fall, end(), and startCataclysm.
        setNoGravity(true);
        setOnGround(false);
        sound(ModSounds.CREEPER_COLOSSUS_LEAP.get(), position(), 10, 1f);
        AncientCreeperFx.blast(level, position().add(0, 1, 0), 1.8f);
        // Zero damage and zero harm make this launch front push only.
        shock(level, position(), 20, 2.4f, 0.8f, 0, 0, 0, 2.6, 1, 0, false, true);
        boom(level, position().add(0, 0.5, 0), CreeperColossusMoves.LAUNCH_POWER, false);
    }

    private void landed(ServerLevel level) {
        Vec3 at = position();
        sound(ModSounds.CREEPER_COLOSSUS_LAND.get(), at, 12, 1f);
        AncientCreeperFx.blast(level, at.add(0, 1, 0), 2.4f * reachMul());
        shock(level, at, CreeperColossusMoves.LAND_RADIUS, 2.8f, 1.3f, 0, LAND_DAMAGE, CreeperColossusMoves.LAND_RADIUS, 3.8, 1.5, 0, false, false);
        wave(level, at, CreeperColossusMoves.LAND_WAVE, WAVE_DAMAGE, 1.3f);
        boom(level, at.add(0, 0.5, 0), CreeperColossusMoves.LAND_POWER, false);
        ringOfBooms(level, at, CreeperColossusMoves.LAND_RING, CreeperColossusMoves.LAND_RING_RADIUS, CreeperColossusMoves.LAND_RING_POWER, 1, 1);
        heal(level, LAND_HEAL);
    }

    /*
     * ✦ Barrage: fiery mortar shells from the vents, led at the foe.
     */

    private void barrage(ServerLevel level, @Nullable LivingEntity foe, int age) {
        if (foe != null) {
            faceToward(foe.position(), 3);
            aimAt(centre(foe));
        }
        int n = enraged() ? CreeperColossusMoves.BARRAGE_SHELLS_ENRAGED : CreeperColossusMoves.BARRAGE_SHELLS;
        for (int i = 0; i < n; i++) {
            // A shell fires only on the tick listed for it, and shells cycle through the vents by
            // index. There are 10 shells when enraged and 7 otherwise.
            if (age != CreeperColossusMoves.barrageShot(i)) continue;
            Vec3 from = vent(i % CreeperColossusShape.VENTS.length, 1);
            boolean air = foe != null && heightAboveGround(foe) > 10;
            Vec3 to;
            if (foe == null) to = position().add(Vec3.directionFromRotation(0, getYRot()).scale(60));
            /* airborne foes are shot at directly, grounded ones on the ground near them */
            else if (air) to = lead(foe, from, CreeperColossusMoves.SHELL_SPEED).add(
                    (random.nextDouble() - 0.5) * 6, (random.nextDouble() - 0.5) * 4, (random.nextDouble() - 0.5) * 6);
            else {
                Vec3 p = lead(foe, from, CreeperColossusMoves.SHELL_SPEED).add(
                        (random.nextDouble() - 0.5) * 10, 0, (random.nextDouble() - 0.5) * 10);
                double g = groundBelow(level, p.x, p.y + 8, p.z, 40);
                to = new Vec3(p.x, Double.isNaN(g) ? foe.getY() : g, p.z);
            }
            shell(level, from, to, SHELL_DAMAGE, CreeperColossusMoves.SHELL_RADIUS, false, true);
        }
    }

    /** Fires one shell from {@code from} to {@code to}, where it bursts when it lands. */
    private void shell(ServerLevel level, Vec3 from, Vec3 to, float damage, float radius, boolean big, boolean fiery) {
        // Flight ticks are the distance over 3.2, rounded up, and never fewer than 10. 64 away
        // gives 20 ticks, and 20 away gives 10, not 7.
        int ticks = Math.max(10, (int) Math.ceil(from.distanceTo(to) / CreeperColossusMoves.SHELL_SPEED));
        AncientCreeperFx.shell(level, from, to, ticks, big ? 1.6f : 1.2f);
        sound(ModSounds.CREEPER_COLOSSUS_MORTAR.get(), from, 6, 0.85f + random.nextFloat() * 0.25f);
        shells.add(new Shell(to, level.getGameTime() + ticks, damage, radius, big, fiery));
    }

    /** Bursts landed shells and delayed explosions, and advances fronts and waves. */
    private void bursts(ServerLevel level) {
        long now = level.getGameTime();
        Iterator<Shell> it = shells.iterator();
        while (it.hasNext()) {
            Shell s = it.next();
            if (now < s.when()) continue;
            it.remove();
            // A shell or delayed boom landing in an unloaded chunk is dropped without bursting.
            if (!level.isLoaded(BlockPos.containing(s.at()))) continue;
            sound(ModSounds.CREEPER_COLOSSUS_SHELL.get(), s.at(), s.big() ? 8 : 6, 0.9f + random.nextFloat() * 0.2f);
            if (s.fiery()) AncientCreeperFx.fireBlast(level, s.at(), (s.big() ? 2.2f : 1.7f) * reachMul());
            else AncientCreeperFx.blast(level, s.at(), (s.big() ? 1.8f : 1.4f) * reachMul());
            strikeRound(s.at(), s.radius(), s.damage(), 1.6, 0.9);
            if (s.fiery()) for (LivingEntity e : foesNear(s.at(), s.radius() * reachMul())) e.igniteForSeconds(6);
            boom(level, s.at(), s.big() ? CreeperColossusMoves.BIG_SHELL_POWER : CreeperColossusMoves.SHELL_POWER, s.fiery());
        }

        Iterator<Boom> bi = booms.iterator();
        while (bi.hasNext()) {
            Boom bo = bi.next();
            if (now < bo.when()) continue;
            bi.remove();
            if (!level.isLoaded(BlockPos.containing(bo.at()))) continue;
            AncientCreeperFx.blast(level, bo.at(), 0.8f + bo.power() * 0.15f);
            boom(level, bo.at(), bo.power(), bo.fire());
        }

        Iterator<Front> fi = fronts.iterator();
        while (fi.hasNext()) {
            Front f = fi.next();
            // The front grows by speed each tick, starting one step out. With speed 2.6 and radius
            // 30, the radius is 31.2 at tick 11, which is still applied clamped to 30. At tick 12
            // it is 33.8, which is past 32.6, and the front is dropped. This guarantees one pass
            // at full radius.
            float r = (now - f.start() + 1) * f.speed();
            if (r > f.radius() + f.speed()) { fi.remove(); continue; }
            runFront(level, f, Math.min(r, f.radius()));
        }

        /* a wave hits each grounded foe once as it passes */
        Iterator<Wave> it2 = waves.iterator();
        while (it2.hasNext()) {
            Wave w = it2.next();
            float r = CreeperColossusMoves.wave(0, w.radius(), now - w.start());
            // The wave is removed once the ring function returns a negative radius, but only after
            // the first 2 ticks.
            if (r < 0 && now - w.start() > 2) { it2.remove(); continue; }
            Vec3 at = w.at();
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(at, at).inflate(w.radius() + CreeperColossusMoves.WAVE_THICKNESS, 8, w.radius() + CreeperColossusMoves.WAVE_THICKNESS), this::isFoe)) {
                double flat = Math.sqrt(Mth.square(e.getX() - at.x) + Mth.square(e.getZ() - at.z));
                // Only foes within 2.5 of the ground and within 12 vertically of the wave centre
                // are hit.
                if (!CreeperColossusMoves.inWave(r, (float) flat, w.radius()) || heightAboveGround(e) > CreeperColossusMoves.WAVE_HIGH
                        || Math.abs(e.getY() - at.y) >= 12) continue;
                if (w.hit().add(e.getUUID())) strike(e, w.damage(), at, 0.9, 1.4);
            }
        }
    }

    /**
     * Applies a front at radius {@code r} to the entities in its shell: ground fronts measure flat
     * distance and skip anything high above the ground, cone fronts only reach 50 degrees either side
     * of their facing.
     */
    private void runFront(ServerLevel level, Front f, float r) {
        boolean ground = f.form() == 0, cone = f.form() == 2;
        double coneCos = Math.cos(Math.toRadians(CreeperColossusMoves.EXHALE_CONE));
        AABB area = new AABB(f.at(), f.at()).inflate(r + 3, ground ? 12 : r + 3, r + 3);
        for (Entity e : level.getEntities(this, area, x -> shockable(x, f.all()))) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(f.at());
            double d = ground ? Math.sqrt(to.x * to.x + to.z * to.z) : to.length();
            if (d > r) continue;
            // Only entities in a band from speed + 2 inside the current radius out to the radius
            // are tested. Ground fronts also skip anything more than 8 above the ground.
            if (d < r - f.speed() - 2 || (ground && heightAboveGround(e) > 8)) continue;
            if (cone) {
                double flat = Math.sqrt(to.x * to.x + to.z * to.z);
                // cos 50° is about 0.643. Anything almost straight above or below the origin, with
                // flat distance of 0.001 or less, is not filtered by the cone.
                if (flat > 0.001 && (to.x * f.facing().x + to.z * f.facing().z) / flat < coneCos) continue;
            }
            // The hit set keeps each entity to one touch per front, even if it stays inside the
            // moving band.
            if (!f.hit().add(e.getUUID())) continue;
            // Falloff uses the front's full radius, not the current one. It runs from 1 at the
            // origin to 0.5 at the edge, so at 15 of 30 it is 0.75.
            double k = 1 - 0.5 * Math.min(1, d / f.radius());
            if (e instanceof LivingEntity le && isFoe(le)) {
                /* foes within harm are struck; the rest, and fronts without damage, only push */
                if (f.damage() > 0 && d <= f.harm()) strike(le, f.damage() * (float) k, f.at(), f.push() * k, f.lift() * k);
                else throwAway(le, f.at(), f.push() * k, f.lift() * k);
            } else throwAway(e, f.at(), f.push() * k, f.lift() * k);
        }
    }

    /*
     * ✦ Inhale: pulls foes toward the mouth, swallows those that reach it, then spits them out with a blast.
     */
    private void inhale(ServerLevel level, @Nullable LivingEntity foe, int age) {
        if (foe != null && age < CreeperColossusMoves.INHALE_EXHALE) faceToward(foe.position(), 3);
        Vec3 mouth = maw(1);
        if (age >= CreeperColossusMoves.INHALE_OPEN && age < CreeperColossusMoves.INHALE_EXHALE) {
            draw(level, mouth, CreeperColossusMoves.INHALE_RANGE, CreeperColossusMoves.INHALE_PULL_FAR, CreeperColossusMoves.INHALE_PULL_NEAR, CreeperColossusMoves.INHALE_PULL_MOST);
            swallow(level, mouth);
        }
        if (age == CreeperColossusMoves.INHALE_EXHALE) spitOut(level, mouth);
    }

    /** Seizes foes that have reached the mouth and keeps the mouthful pulled to it. */
    private void swallow(ServerLevel level, Vec3 mouth) {
        for (LivingEntity e : drawn) {
            // The first foe reaching within 6 of the mouth is held if nothing is held yet. Later
            // ones join the mouthful, up to 6.
            if (!e.isAlive() || e.isRemoved() || e.level() != level || !isFoe(e) || e.isPassenger()) continue;
            if (mouthful.contains(e)) continue;
            // Bosses are never swallowed.
            if (e.getType().is(Tags.EntityTypes.BOSSES)) continue;
            if (coughed.contains(e.getUUID())) continue;
            if (nearest(e.getBoundingBox(), mouth).distanceTo(mouth) > CreeperColossusMoves.MOUTH_CATCH) continue;
            if (held() == null && takeHold(e)) {
                sound(ModSounds.CREEPER_COLOSSUS_INHALE.get(), mouth, 6, 0.6f);
            } else if (mouthful.size() < CreeperColossusMoves.MOUTH_MOST) mouthful.add(e);
        }
        Iterator<LivingEntity> it = mouthful.iterator();
        while (it.hasNext()) {
            LivingEntity e = it.next();
            if (!e.isAlive() || e.isRemoved() || e.level() != level || e.isPassenger()) {
                it.remove();
                continue;
            }
            // Each mouthful member is moved 45% of the way from its centre to the mouth every
            // tick.
            e.setDeltaMovement(mouth.subtract(centre(e)).scale(0.45));
            e.hasImpulse = true;
            e.hurtMarked = true;
            e.fallDistance = 0;
            if (e instanceof ServerPlayer p && tickCount % 5 == 0) ColossusGrounding.ground(p, 12);
        }
    }

    @Override
    protected boolean grips(LivingEntity e) {
        return action == CreeperColossusMoves.INHALE && mouthful.contains(e);
    }

    /** Lets a victim break out of the mouth during the inhale. */
    @Override
    protected void burstOut(ServerLevel level, LivingEntity victim) {
        if (action != CreeperColossusMoves.INHALE) return;
        Vec3 mouth = maw(1);
        Vec3 out = Vec3.directionFromRotation(-10, getYRot()).scale(1.4);
        // Marking the victim before releasing it keeps both draw and swallow from taking it again
        // during this inhale.
        coughed.add(victim.getUUID());
        if (held() == victim) letGo(out, 0);
        else if (mouthful.remove(victim)) {
            victim.setDeltaMovement(out);
            victim.hasImpulse = true;
            victim.hurtMarked = true;
            victim.fallDistance = 0;
            if (victim instanceof ServerPlayer p) ColossusGrounding.free(p);
        } else return;
        sound(ModSounds.CREEPER_COLOSSUS_EXHALE.get(), mouth, 5, 0.6f);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, mouth.x, mouth.y, mouth.z, 24, 1.5, 1, 1.5, 0.02);
    }

    /** Spits out everything in the mouth with a blast and a cone front ahead. */
    private void spitOut(ServerLevel level, Vec3 mouth) {
        List<LivingEntity> spat = new ArrayList<>();
        LivingEntity held = held();
        if (held != null) spat.add(held);
        // Only mouthful members still within 12 of the mouth are spat. The held foe, if any, comes
        // first and flies straight ahead. The others spread by up to ±15°.
        for (LivingEntity e : mouthful)
            if (e.isAlive() && !e.isRemoved() && e.level() == level && !e.isPassenger() && centre(e).distanceTo(mouth) <= 12)
                spat.add(e);
        mouthful.clear();
        if (spat.isEmpty()) {
            sound(ModSounds.CREEPER_COLOSSUS_EXHALE.get(), mouth, 5, 0.6f);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, mouth.x, mouth.y, mouth.z, 24, 1.5, 1, 1.5, 0.02);
            return;
        }

        Vec3 forward = Vec3.directionFromRotation(0, getYRot());
        Vec3 at = mouth.add(forward.scale(3));
        sound(ModSounds.CREEPER_COLOSSUS_EXHALE.get(), mouth, 14, 1f);
        sound(ModSounds.CREEPER_COLOSSUS_BLAST.get(), at, 12, 0.9f);
        AncientCreeperFx.blast(level, at, 2.2f * reachMul());
        boom(level, at, CreeperColossusMoves.SPIT_POWER, false);
        /* the spat foes are marked as hit so the front doesn't strike them again */
        Front f = shock(level, mouth, CreeperColossusMoves.EXHALE_RANGE, CreeperColossusMoves.EXHALE_SPEED, 1.6f, 2, EXHALE_DAMAGE, CreeperColossusMoves.EXHALE_RANGE, 4.5, 1.2, 30, false, true);
        for (int i = 0; i < spat.size(); i++) {
            LivingEntity e = spat.get(i);
            // The spat foes are already marked as hit, so the cone front does not strike them.
            f.hit().add(e.getUUID());
            float yaw = getYRot() + (i == 0 ? 0 : (random.nextFloat() - 0.5f) * 30);
            Vec3 v = Vec3.directionFromRotation(-12 + (random.nextFloat() - 0.5f) * 8, yaw).scale(CreeperColossusMoves.SPIT_SPEED);
            if (e == held) letGo(v, 40);
            else {
                e.setDeltaMovement(v);
                e.hasImpulse = true;
                e.hurtMarked = true;
                e.fallDistance = 0;
                if (e instanceof ServerPlayer p) ColossusGrounding.free(p);
                ColossusHurled.hurl(e, this, v);
            }
            CreeperBlasts.spit(level, e, this, AIR_BLAST_DAMAGE * power(), CreeperColossusMoves.SPIT_IMPACT_POWER);
        }
    }

    /**
     * Pulls foes within {@code range} toward {@code to}, stronger when near, capping the speed
     * toward it at {@code most}.
     */
    private void draw(ServerLevel level, Vec3 to, double range, double far, double near, double most) {
        // The foe list is rebuilt every fifth tick. It is also rebuilt on any tick after a gap,
        // because drawnAt is then not the previous tick. A draw that resumes after a pause
        // therefore never reuses a stale list. The starting value of -10 forces a scan on the
        // first call.
        if (tickCount % 5 == 0 || drawnAt != tickCount - 1) {
            drawn.clear();
            drawn.addAll(level.getEntitiesOfClass(LivingEntity.class, new AABB(to, to).inflate(range), this::isFoe));
        }
        drawnAt = tickCount;
        for (LivingEntity e : drawn) {
            if (!e.isAlive() || e.isRemoved() || e.level() != level || !isFoe(e)) continue;
            if (ColossusCarrierEntity.carried(e) || e.isPassenger()) continue;
            // Bosses are never pulled.
            if (e.getType().is(Tags.EntityTypes.BOSSES)) continue;
            if (coughed.contains(e.getUUID())) continue;
            Vec3 d = to.subtract(centre(e));
            double l = d.length();
            // Foes closer than 1 are skipped so the direction never comes from a near-zero vector.
            if (l > range || l < 1) continue;
            Vec3 dir = d.scale(1 / l);
            // The pull falls linearly from near at the mouth to far at the range edge. At 45 of
            // 90, with 0.32 and 0.12, it is 0.22.
            double pull = Mth.lerp(l / range, near, far);
            Vec3 v = e.getDeltaMovement().add(dir.scale(pull));
            double along = v.dot(dir);
            // Only the speed toward the target is capped at most. Sideways motion is kept.
            if (along > most) v = v.subtract(dir.scale(along - most));
            e.setDeltaMovement(v);
            e.hasImpulse = true;
            e.hurtMarked = true;
            e.fallDistance = 0;
        }
    }

    /*
     * ✦ Brood: casts a new giant creeper out of a vent toward the foe.
     */
    private void brood(ServerLevel level, @Nullable LivingEntity foe, int age) {
        if (age == 6) sound(ModSounds.CREEPER_COLOSSUS_SWELL.get(), middle(), 8, 0.8f);
        if (age == CreeperColossusMoves.BROOD_SWELL) castOut(level, foe, actionLeft ? 1 : 0);
    }

    /** Summons one giant at a vent and hurls it toward the foe. */
    private void castOut(ServerLevel level, @Nullable LivingEntity foe, int vent) {
        // Room is checked again here because the roar's castOut never passes through the brain's
        // check.
        if (room(level) <= 0) return;
        Vec3 from = vent(vent, 1).add(0, 2, 0);
        Vec3 to;
        if (foe != null) {
            to = lead(foe, from, 3.0);
            double g = groundBelow(level, to.x, to.y + 8, to.z, 80);
            to = new Vec3(to.x, Double.isNaN(g) ? to.y : g, to.z);
        } else to = position().add(Vec3.directionFromRotation(0, getYRot()).scale(40));

        sound(ModSounds.CREEPER_COLOSSUS_POD.get(), from, 10, 1f);
        AncientCreeperFx.blast(level, from, 1.4f);
        boom(level, from, CreeperColossusMoves.BROOD_POWER, false);
        Mob giant = ColossusGiants.summon(level, ModEntities.ANCIENT_GIANT_CREEPER.get(),
                from.x, from.y, from.z, getYRot(), false);
        if (giant == null) return;
        horde.add(giant.getUUID());
        // The throw distance is the flat distance to the target clamped to 20–140. 85% of it is
        // passed to the hurl.
        double dist = Math.max(20, Math.min(140, Math.sqrt(Mth.square(to.x - from.x) + Mth.square(to.z - from.z))));
        Vec3 dir = new Vec3(to.x - from.x, 0, to.z - from.z);
        dir = dir.lengthSqr() < 1e-4 ? Vec3.directionFromRotation(0, getYRot()) : dir.normalize();
        Vec3 velocity = dir.scale(3).add(0, 0.9, 0);
        // If no carrier takes the giant, a giant frozen for the throw gets its AI back.
        if (ColossusCarrierEntity.hurl(level, this, giant, from, velocity, dist * 0.85) == null
                && ColossusCarrierEntity.wasFrozen(giant)) giant.setNoAi(false);
        if (foe != null) giant.setTarget(foe);
    }

    /*
     * ✦ Toss: throws the picked giant at the foe.
     */
    private void toss(ServerLevel level, @Nullable LivingEntity foe, int age) {
        Mob giant = picked;
        if (giant == null || !giant.isAlive()) {
            picked = null;
            // If the giant is lost before the throw, the move ends. If it is lost after tick 20,
            // the move just runs out.
            if (age < CreeperColossusMoves.TOSS_BLAST) end();
            return;
        }
        if (age < CreeperColossusMoves.TOSS_BLAST) faceToward(giant.position(), 4);
        if (age == 12) sound(ModSounds.CREEPER_COLOSSUS_SWELL.get(), giant.position(), 6, 1.2f);
        if (age == CreeperColossusMoves.TOSS_BLAST) {
            Vec3 under = giant.position().add(0, giant.getBbHeight() * 0.5 + 2, 0);
            Vec3 aim = foe != null ? lead(foe, under, CreeperColossusMoves.TOSS_SPEED) : under.add(Vec3.directionFromRotation(-10, getYRot()).scale(80));
            Vec3 flatTo = new Vec3(aim.x - under.x, 0, aim.z - under.z);
            flatTo = flatTo.lengthSqr() < 1e-4 ? Vec3.directionFromRotation(0, getYRot()) : flatTo.normalize();
            // The climb is the height gained over the distance, clamped to −0.2..0.6, plus 0.18
            // with a floor of 0.18. A level target therefore gets a slight upward throw.
            double rise = Mth.clamp((aim.y - under.y) / Math.max(1, aim.distanceTo(under)), -0.2, 0.6);
            Vec3 dir = flatTo.add(0, Math.max(0.18, rise + 0.18), 0).normalize();
            sound(ModSounds.CREEPER_COLOSSUS_TOSS.get(), giant.position(), 10, 1f);
            AncientCreeperFx.blast(level, giant.position(), 1.8f);
            boom(level, giant.position().add(0, 0.3, 0), CreeperColossusMoves.TOSS_POWER, false);
            picked = null;
            // The giant is checked again after the blast at its own position, before it is hurled.
            if (!giant.isAlive()) return;
            if (ColossusCarrierEntity.hurl(level, this, giant, under, dir.scale(CreeperColossusMoves.TOSS_SPEED), CreeperColossusMoves.TOSS_RANGE) == null
                    && ColossusCarrierEntity.wasFrozen(giant)) giant.setNoAi(false);
        }
    }

    /** Drops the picked giant, waking it unless a carrier has it. */
    private void release(Mob giant) {
        if (!(giant.getVehicle() instanceof ColossusCarrierEntity) && ColossusCarrierEntity.wasFrozen(giant)) {
            giant.setNoAi(false);
        }
        picked = null;
    }

    /*
     * ✦ Nova: a large blast from the belly, followed by rolling ground waves and rings of explosions.
     */
    private void nova(ServerLevel level, @Nullable LivingEntity foe, int age) {
        if (age == 8) sound(ModSounds.CREEPER_COLOSSUS_SWELL.get(), middle(), 10, 0.75f);
        if (age == CreeperColossusMoves.NOVA_BLAST) {
            Vec3 at = belly();
            Vec3 feet = feet(level);
            sound(ModSounds.CREEPER_COLOSSUS_BLAST.get(), at, 16, 0.8f);
            AncientCreeperFx.blast(level, at, 3.4f * reachMul());
            // With all set, the nova also pushes non-foes and loose entities.
            shock(level, at, CreeperColossusMoves.NOVA_SHOCK, CreeperColossusMoves.NOVA_SHOCK_SPEED, 3, 1, NOVA_DAMAGE, 36, 6.5, 2.2, 40, true, false);
            AncientCreeperFx.shockwave(level, feet, CreeperColossusMoves.NOVA_SHOCK * reachMul(), CreeperColossusMoves.NOVA_SHOCK_SPEED, 3, 0, getYRot());
            AncientCreeperFx.shockwave(level, at, 38.4f * reachMul(), CreeperColossusMoves.NOVA_SHOCK_SPEED, 2, 1, getYRot());
            boom(level, feet.add(0, 0.5, 0), CreeperColossusMoves.NOVA_POWER, false);
            ringOfBooms(level, feet, 10, 12, CreeperColossusMoves.NOVA_RING_POWER, 1, 1);
            ringOfBooms(level, feet, 14, 22, CreeperColossusMoves.NOVA_RING_POWER, 5, 1);
            heal(level, NOVA_HEAL);
        }
        for (int i = 0; i < CreeperColossusMoves.NOVA_WAVES.length; i++) {
            if (age != CreeperColossusMoves.NOVA_WAVES[i]) continue;
            Vec3 ground = feet(level);
            wave(level, ground, CreeperColossusMoves.NOVA_RADII[i], WAVE_DAMAGE, 1.8f + 0.5f * i);
            /* a ring of explosions timed to follow the wave outward */
            float along = CreeperColossusMoves.NOVA_RADII[i] * 0.75f;
            // Explosion delay is the ring distance over 2.2 a tick. For radius 40 the ring is at
            // 30 with a 14-tick delay. An every of 0 makes the whole ring go off together.
            ringOfBooms(level, ground, 8 + 4 * i, along, CreeperColossusMoves.NOVA_WAVE_POWER, Math.round(along / CreeperColossusMoves.WAVE_SPEED), 0);
        }
    }

    /*
     * ✦ Roar: enrages every colossus nearby, pushes foes back, and casts out a giant.
     */
    private void roar(ServerLevel level, @Nullable LivingEntity foe, int age) {
        if (foe != null && age < CreeperColossusMoves.ROAR_CRY) faceToward(foe.position(), 3);
        if (age == CreeperColossusMoves.ROAR_CRY) {
            Vec3 at = feet(level);
            sound(ModSounds.CREEPER_COLOSSUS_ROAR.get(), eyes(), 16, 1f);
            for (ColossusEntity c : level.getEntitiesOfClass(ColossusEntity.class,
                    getBoundingBox().inflate(CreeperColossusMoves.ROAR_RAGE), LivingEntity::isAlive)) {
                c.enrage(CreeperColossusMoves.RAGE_TICKS);
            }
            shock(level, at, CreeperColossusMoves.ROAR_GROUND, 2.5f, 0.8f, 0, 0, 0, 1.6, 0.5, 0, false, true);
            ringOfBooms(level, at, CreeperColossusMoves.ROAR_RING, 15, CreeperColossusMoves.ROAR_RING_POWER, 2, 2);
        }
        if (age == 30) {
            castOut(level, foe, random.nextInt(CreeperColossusShape.VENTS.length));
        }
    }

    /*
     * ✦ Cataclysm: the death move. It stands, fires salvos of shells, draws foes in, and finally detonates.
     */

    /** Drops whatever it is doing and begins the cataclysm. */
    private void startCataclysm(ServerLevel level) {
        // The current move is ended first so its cleanup runs: the held foe is let go, the picked
        // giant is released, and leap gravity is restored.
        if (action != CreeperColossusMoves.NONE) {
            letGo(Vec3.ZERO, 0);
            end();
        }
        if (picked != null) release(picked);
        setNoGravity(false);
        launched = -1;
        begin(CreeperColossusMoves.CATACLYSM, false, null);
        cataclysmTicks = 0;
        // rest is set to 0 because the cataclysm is driven by act, not the brain.
        rest = 0;
        sound(ModSounds.CREEPER_COLOSSUS_HISS.get(), eyes(), 20, 0.6f);
        sound(ModSounds.CREEPER_COLOSSUS_ROAR.get(), eyes(), 20, 0.8f);
    }

    private void cataclysm(ServerLevel level, @Nullable LivingEntity foe, int mainAge) {
        /* the cataclysm keeps its own clock and restarts the move at it when the two drift apart */
        int age = cataclysmTicks++;
        // The cataclysm counts its own ticks in cataclysmTicks. When the base move age no longer
        // matches, the move is begun again at that tick, so the pose, swell and flash stay in step
        // with the sequence that is actually running.
        if (mainAge != age) begin(CreeperColossusMoves.CATACLYSM, false, null, age);
        stand();
        // If it is airborne during the first 40 ticks, gravity is turned back on.
        if (!onGround() && age < CreeperColossusMoves.CATACLYSM_ANCHOR) setNoGravity(false);

        // The charge sound plays every 160 ticks from tick 40 to 520.
        if (age >= CreeperColossusMoves.CATACLYSM_ANCHOR && age < CreeperColossusMoves.CATACLYSM_CHARGE && (age - CreeperColossusMoves.CATACLYSM_ANCHOR) % 160 == 0)
            sound(ModSounds.CREEPER_COLOSSUS_CHARGE.get(), middle(), 14, 0.9f + 0.08f * CreeperColossusMoves.phase(age));
        if (age >= CreeperColossusMoves.CATACLYSM_ANCHOR && age < CreeperColossusMoves.CATACLYSM_CHARGE) {
            // The pulse interval comes from the current tick and is rounded before the modulo.
            float every = CreeperColossusMoves.pulseEvery(age);
            if ((age - CreeperColossusMoves.CATACLYSM_ANCHOR) % Math.round(every) == 0)
                sound(ModSounds.CREEPER_COLOSSUS_PULSE.get(), middle(), 10, 0.9f + 0.1f * CreeperColossusMoves.phase(age));
        }

        /* the salvo: the first shell at the foe if it is in range, the rest on a ring around the creeper */
        if (CreeperColossusMoves.salvo(age)) {
            int p = CreeperColossusMoves.phase(age);
            double g = groundBelow(level, getX(), getY() + 2, getZ(), 10);
            double ground = Double.isNaN(g) ? getY() : g;
            for (int i = 0; i < CreeperColossusMoves.SALVO_SIZE[p]; i++) {
                Vec3 from = vent(random.nextInt(CreeperColossusShape.VENTS.length), 1);
                Vec3 to;
                // The first shell targets the foe only within the phase's ring radius plus 40.
                // Otherwise every shell lands on the ring.
                if (i == 0 && foe != null && foe.distanceTo(this) < CreeperColossusMoves.SALVO_RING[p] + 40) {
                    Vec3 l = lead(foe, from, CreeperColossusMoves.SHELL_SPEED);
                    double fg = groundBelow(level, l.x, l.y + 4, l.z, 60);
                    to = heightAboveGround(foe) > 10 ? l : new Vec3(l.x, Double.isNaN(fg) ? foe.getY() : fg, l.z);
                } else {
                    double a = random.nextDouble() * Math.PI * 2;
                    double r = CreeperColossusMoves.SALVO_RING[p] + (random.nextDouble() - 0.5) * 16;
                    double x = getX() + Math.cos(a) * r, z = getZ() + Math.sin(a) * r;
                    // Ring ground is searched from 20 above the creeper's own ground, down 50.
                    double sg = groundBelow(level, x, ground + 20, z, 50);
                    to = new Vec3(x, Double.isNaN(sg) ? ground : sg, z);
                }
                shell(level, from, to, SHELL_DAMAGE, CreeperColossusMoves.SHELL_RADIUS, true, false);
            }
        }

        if (age == CreeperColossusMoves.CATACLYSM_CHARGE) {
            Vec3 mouth = maw(1);
            AncientCreeperFx.finalBreath(level, mouth, 60);
            sound(ModSounds.CREEPER_COLOSSUS_BREATH.get(), mouth, 24, 1f);
        }
        if (age >= CreeperColossusMoves.CATACLYSM_CHARGE && age < CreeperColossusMoves.CATACLYSM_BLOW)
            draw(level, maw(1), CreeperColossusMoves.BREATH_RANGE, 0.10, 0.30, 1.4);
        if (age >= CreeperColossusMoves.CATACLYSM_BLOW) detonate(level);
    }

    /** The settings of the great cataclysm it leaves behind. */
    public static GreatCataclysm.Settings cataclysm() {
        return new GreatCataclysm.Settings(CreeperColossusMoves.CATACLYSM_CRATER, CreeperColossusMoves.CATACLYSM_DEPTH, CreeperColossusMoves.CATACLYSM_DOME, CreeperColossusMoves.CATACLYSM_FRONT, CATACLYSM_BLOW_DAMAGE,
                CreeperColossusMoves.CATACLYSM_LETHAL, CreeperColossusMoves.CATACLYSM_REACH, CreeperColossusMoves.CATACLYSM_SHOCK, 5, 2.2);
    }

    public static void cataclysmFx(ServerLevel level, Vec3 ground) {
        AncientCreeperFx.greatCataclysm(level, ground, 1f, CreeperColossusMoves.CATACLYSM_CRATER, CreeperColossusMoves.CATACLYSM_LETHAL, CreeperColossusMoves.CATACLYSM_SHOCK);
    }

    /** Starts the great cataclysm at its feet, sparing colossi and behemoths, and removes itself. */
    private void detonate(ServerLevel level) {
        Vec3 ground = feet(level);
        cataclysmFx(level, ground);
        DamageSource special = ColossusSpecialDamage.of(this, this, CATACLYSM_CAUSE);
        // Colossi, behemoths and their weak points are spared by the great cataclysm.
        GreatCataclysm.start(level, this, ground, cataclysm(), special, e -> e == this || e instanceof ColossusEntity
                || e instanceof BehemothEntity || e instanceof BehemothWeakPointEntity);
        horde.finish(level);
        // The creeper removes itself once the great cataclysm is started.
        discard();
    }

    @Override
    public void heal(float amount) {
        // This blocks every heal during the cataclysm, including the explosion heal, and not only
        // the move heals.
        if (action == CreeperColossusMoves.CATACLYSM) return; // no healing during the cataclysm
        super.heal(amount);
    }

    /** Explosions heal it instead of hurting it. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Any damage tagged as an explosion heals it instead. Returning false means the hit never
        // reaches the normal damage path.
        if (source.is(DamageTypeTags.IS_EXPLOSION)) {
            healedByExplosion(amount);
            return false;
        }
        // During the cataclysm incoming damage is multiplied by 1.5, so a 1000 hit counts as 1500.
        if (action == CreeperColossusMoves.CATACLYSM)
            amount *= CATACLYSM_VULNERABLE;
        return super.hurt(source, amount);
    }

    @Override
    public boolean hurtFromPart(ColossusPart part, DamageSource source, float amount) {
        if (source.is(DamageTypeTags.IS_EXPLOSION)) {
            healedByExplosion(amount);
            return false;
        }
        return super.hurtFromPart(part, source, amount);
    }

    /** Heals from an explosion, at most once per tick. */
    private void healedByExplosion(float amount) {
        // Several explosion hits in one tick heal only once. For example, 100 damage heals 65, and
        // 5 damage still heals the minimum of 8.
        if (level().isClientSide() || explosionHealed == tickCount) return;
        explosionHealed = tickCount;
        heal(Math.max(8, amount * EXPLOSION_HEAL));
    }

    @Override
    public boolean causeFallDamage(float fall, float mult, DamageSource source) {
        return false;
    }

    @Override
    protected void end() {
        drawn.clear();
        mouthful.clear();
        coughed.clear();
        // Ending a move mid-way lets go of an inhaled foe, drops the picked giant, and restores
        // gravity mid-leap.
        if (action == CreeperColossusMoves.INHALE && held() != null) letGo(Vec3.ZERO, 0);
        if (action == CreeperColossusMoves.TOSS && picked != null) release(picked);
        if (launched >= 0 && action == CreeperColossusMoves.LEAP) {
            setNoGravity(false);
            launched = -1;
        }
        super.end();
    }

    @Override
    public SoundEvent stepSound() {
        return ModSounds.CREEPER_COLOSSUS_STEP.get();
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return ModSounds.CREEPER_COLOSSUS_AMBIENT.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return ModSounds.CREEPER_COLOSSUS_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return ModSounds.CREEPER_COLOSSUS_DEATH.get();
    }

    /** Releases the picked giant and finishes the horde when removed. */
    @Override
    public void remove(RemovalReason reason) {
        if (level() instanceof ServerLevel level) {
            if (picked != null) release(picked);
            // The horde is finished on both removal paths.
            horde.finish(level);
        }
        super.remove(reason);
    }

    @Override
    public void onRemovedFromLevel() {
        if (level() instanceof ServerLevel level) {
            horde.finish(level);
            Mob held = picked;
            // The giant's AI is restored unless it is riding a carrier.
            if (held != null && !(held.getVehicle() instanceof ColossusCarrierEntity) && ColossusCarrierEntity.wasFrozen(held))
                held.setNoAi(false);
        }
        super.onRemovedFromLevel();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("CreeperColossusCharged", charged);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // The synced flag is derived from the saved ticks, so 0 loads as uncharged.
        charged = tag.getInt("CreeperColossusCharged");
        entityData.set(DATA_CHARGED, charged > 0);
    }
}
