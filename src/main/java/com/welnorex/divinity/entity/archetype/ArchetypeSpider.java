/*
 * A spider-based archetype mob that hunts through shared ArchetypeRules and ArchetypeGoals helpers
 * and adds a mouth-thread special. The special is a per-tick state machine over the core's phase:
 * IDLE may start a TELEGRAPH that aims at the prey's chest, which spits into STRIKE, where the
 * thread tip travels outward, which may catch the prey into TETHER, and every path ends through
 * ArchetypeSpecials.finish with a cooldown. Server state lives in ArchetypeCore and the held
 * field, while the act, the aim mark and the tethered id are synced so clients can animate and
 * widen the culling box. It drops no experience or loot, takes no fall damage and never despawns.
 */
package com.welnorex.divinity.entity.archetype;

import com.welnorex.divinity.compat.sable.SableCompat;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class ArchetypeSpider extends Spider implements Archetype {

    /**
     * SPEED and MELEE feed the attribute builder; MELEE also sets strike damage, and
     * MELEE_INTERVAL is the Hunt goal's attack interval in ticks.
     */
    public static final double SPEED = 0.36D;
    public static final float MELEE = 2500.0F;
    public static final int MELEE_INTERVAL = 20;

    /** Mouth thread tuning. */
    public static final int THREAD_TELEGRAPH = 16;
    /**
     * The aim follows the prey while phaseTicks is below 9, chimes on tick 9, and then stays
     * frozen until the spit at tick 16, giving seven ticks of committed aim.
     */
    public static final int THREAD_LOCK = 9;
    /**
     * Lower and upper distance bounds handed to ArchetypeSpecials.ready when deciding whether a
     * cast may start.
     */
    public static final double THREAD_MIN = 4.0D;
    public static final double THREAD_MAX = 14.0D;
    /**
     * The tip advances 1.4 blocks per tick and is capped at 16, so a full-length cast reaches its
     * end on the twelfth STRIKE tick (11 × 1.4 = 15.4, then min(16, 16.8) = 16).
     */
    public static final double THREAD_SPEED = 1.4D;
    public static final double THREAD_RANGE = 16.0D;
    /**
     * Used both as the slowness duration on the caught entity and as the tick cap on the TETHER
     * phase.
     */
    public static final int THREAD_HOLD = 60;
    /**
     * The tether breaks once the spider is more than this many blocks from the held entity.
     */
    public static final double THREAD_BREAK = 20.0D;
    public static final double THREAD_DRAG = 0.93D;
    /**
     * Lost casts and releases wait this plus 0 to 80 extra ticks; a cast aimed too close to the
     * mouth waits only half of it.
     */
    public static final int THREAD_COOLDOWN = 220;

    private static final float LEAP = 0.4F;
    /**
     * Written into the core's selfMotion when a leap starts.
     */
    static final int LEAP_TICKS = 14;

    /**
     * Synced act value; culling reads its phase through ArchetypeAct.phase.
     */
    private static final EntityDataAccessor<Integer> DATA_ACT =
            SynchedEntityData.defineId(ArchetypeSpider.class, EntityDataSerializers.INT);
    /**
     * Synced aim point, so clients know where the thread is going for culling.
     */
    private static final EntityDataAccessor<Vector3f> DATA_MARK =
            SynchedEntityData.defineId(ArchetypeSpider.class, EntityDataSerializers.VECTOR3);
    /** Tethered entity as entity id + 1 (0 = none). */
    private static final EntityDataAccessor<Integer> DATA_TETHER =
            SynchedEntityData.defineId(ArchetypeSpider.class, EntityDataSerializers.INT);

    /**
     * Created on first access by archetypeCore, so callers that reach it during or after
     * construction never see null.
     */
    @Nullable
    private ArchetypeCore core;
    @Nullable
    private ArchetypeAnim anim;
    /** Server-only: the entity caught on the thread. */
    @Nullable
    private LivingEntity held;

    /**
     * The first special becomes available after a random 110 to 189 ticks, and no experience is
     * awarded.
     */
    public ArchetypeSpider(EntityType<? extends Spider> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        ArchetypeRules.init(this);
        this.archetypeCore().specialCooldown = 110 + this.random.nextInt(80);
    }

    /**
     * Starts from vanilla spider attributes and applies this archetype's speed and melee values.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return ArchetypeRules.attributes(Spider.createAttributes(), SPEED, MELEE);
    }

    @Override
    public ArchetypeKind kind() { return ArchetypeKind.SPIDER; }

    @Override
    public ArchetypeCore archetypeCore() {
        if (this.core == null) this.core = new ArchetypeCore();
        return this.core;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ACT, 0);
        builder.define(DATA_MARK, new Vector3f());
        builder.define(DATA_TETHER, 0);
    }

    @Override
    public int archetypeAct() { return this.entityData.get(DATA_ACT); }

    @Override
    public void setArchetypeAct(int act) { this.entityData.set(DATA_ACT, act); }

    @Override
    public Vector3f archetypeMark() { return this.entityData.get(DATA_MARK); }

    @Override
    public void setArchetypeMark(Vector3f mark) { this.entityData.set(DATA_MARK, mark); }

    @Override
    public ArchetypeAnim archetypeAnim() {
        if (this.anim == null) this.anim = new ArchetypeAnim();
        return this.anim;
    }

    /**
     * Decodes the synced id, where 0 means none; it also returns null when the level cannot find
     * the entity, and it works on clients because it reads synced data.
     */
    @Nullable
    public net.minecraft.world.entity.Entity tethered() {
        int id = this.entityData.get(DATA_TETHER);
        return id == 0 ? null : this.level().getEntity(id - 1);
    }

    /**
     * Unfold takes top priority, and Leap sits above Hunt so a leap can fire before the chase
     * claims the movement flags.
     */
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new ArchetypeGoals.Unfold(this));
        this.goalSelector.addGoal(1, new FloatGoal(this));
        this.goalSelector.addGoal(3, new Leap(this));
        this.goalSelector.addGoal(4, new ArchetypeGoals.Hunt(this, 1.0D, MELEE_INTERVAL, true));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(6, new RandomLookAroundGoal(this));

        this.targetSelector.addGoal(1, new ArchetypeGoals.Prey(this));
    }

    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // Every target passes through ArchetypeRules.admissible, which may substitute or drop it
        // before vanilla stores it.
        super.setTarget(ArchetypeRules.admissible(this, target));
    }

    @Override
    public boolean doHurtTarget(net.minecraft.world.entity.Entity target) {
        // Melee damage comes from MELEE, and 0.3 is passed as the strike's extra parameter.
        return ArchetypeRules.strike(this, target, MELEE, 0.3D);
    }

    // ---- tick ----

    @Override
    public void tick() {
        // Server-side rules run only on the server; the client only advances the animation state.
        super.tick();
        if (!this.level().isClientSide) {
            ArchetypeRules.serverTick(this);
        } else {
            this.archetypeAnim().tick(this);
        }
    }

    @Override
    protected void customServerAiStep() {
        // Flight runs before specials each AI step, so specials see the motion that flight has
        // already set.
        super.customServerAiStep();
        ArchetypeFlight.tick(this);
        ArchetypeSpecials.tick(this);
    }

    /** Where the mouth is: forward of the body, raised by half its scale. */
    Vec3 mouth() {
        // Pitch 0 gives a horizontal unit vector along the body yaw; at scale 1 the mouth sits
        // 0.75 forward and 0.5 up from the feet.
        Vec3 forward = Vec3.directionFromRotation(0.0F, this.yBodyRot);
        return this.position().add(forward.scale(0.75 * this.getScale())).add(0.0D, 0.5 * this.getScale(), 0.0D);
    }

    /**
     * Advances the thread special one tick according to the core's phase; the target is read fresh
     * each tick and may be null.
     */
    void threadTick(ServerLevel level, ArchetypeCore c) {
        LivingEntity prey = this.getTarget();

        switch (c.phase) {
            case ArchetypeAct.IDLE -> {
                // Once ready, a cast starts on roughly one tick in three, so the start time is
                // jittered.
                if (ArchetypeSpecials.ready(this, c, prey, THREAD_MIN, THREAD_MAX)
                        && this.random.nextInt(3) == 0) {
                    ArchetypeSpecials.enter(c, ArchetypeAct.TELEGRAPH);
                    // The first aim is set right away so the synced mark is valid from the first
                    // telegraph tick.
                    aimAt(ArchetypeSpecials.chest(prey), c);
                    level.playSound(null, this.getX(), this.getY(), this.getZ(),
                            SoundEvents.SPIDER_AMBIENT, this.getSoundSource(), 1.2F, 0.50F);
                    level.playSound(null, this.getX(), this.getY(), this.getZ(),
                            SoundEvents.AMETHYST_BLOCK_RESONATE, this.getSoundSource(), 1.2F, 1.10F);
                }
            }
            case ArchetypeAct.TELEGRAPH -> {
                // Before the lock the aim is refreshed every tick; an unhuntable target cancels
                // with a 110-tick cooldown.
                if (c.phaseTicks < THREAD_LOCK) {
                    // Track the prey until the lock; drop the cast if it can no longer be hunted.
                    if (!ArchetypeRules.canHunt(this, prey)) {
                        ArchetypeSpecials.finish(c, 110);
                        return;
                    }
                    aimAt(ArchetypeSpecials.chest(prey), c);
                } else if (c.phaseTicks == THREAD_LOCK) {
                    level.playSound(null, this.getX(), this.getY(), this.getZ(),
                            SoundEvents.AMETHYST_BLOCK_CHIME, this.getSoundSource(), 2.0F, 1.60F);
                }
                // Every telegraph tick holds the spider in place and turns it toward the current
                // aim.
                ArchetypeSpecials.hold(this, c);
                ArchetypeSpecials.face(this, c.aim);
                // At tick 16 the spit either moves to STRIKE or cancels.
                if (c.phaseTicks >= THREAD_TELEGRAPH) spit(level, c);
            }
            case ArchetypeAct.STRIKE -> {
                ArchetypeSpecials.hold(this, c);
                fly(level, c, prey);
            }
            // The tethered entity comes from held rather than the current target, so changing
            // targets does not move the thread.
            case ArchetypeAct.TETHER -> holdFast(level, c);
            default -> { }
        }
    }

    private void aimAt(Vec3 at, ArchetypeCore c) {
        // Keeps the server-side aim and the client-visible mark in step.
        c.aim = at;
        this.setArchetypeMark(new Vector3f((float) at.x, (float) at.y, (float) at.z));
    }

    private void spit(ServerLevel level, ArchetypeCore c) {
        Vec3 from = mouth();
        Vec3 line = c.aim.subtract(from);
        // 0.25 is 0.5 squared, so an aim within half a block of the mouth cancels with a 110-tick
        // cooldown instead of normalizing a near-zero vector.
        if (line.lengthSqr() < 0.25) {
            ArchetypeSpecials.finish(c, THREAD_COOLDOWN / 2);
            return;
        }
        ArchetypeSpecials.enter(c, ArchetypeAct.STRIKE);
        // Origin and heading stay fixed for the whole strike, and only reach grows.
        c.origin = from;
        c.heading = line.normalize();
        c.reach = 0.0D;
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.LLAMA_SPIT, this.getSoundSource(), 1.4F, 0.55F);
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.TRIPWIRE_CLICK_ON, this.getSoundSource(), 1.0F, 0.60F);
    }

    private void fly(ServerLevel level, ArchetypeCore c, @Nullable LivingEntity prey) {
        // Each tick covers only the segment from the old tip to the new one; for example, the
        // first tick runs from reach 0 to 1.4.
        Vec3 was = c.origin.add(c.heading.scale(c.reach));
        c.reach = Math.min(THREAD_RANGE, c.reach + THREAD_SPEED);
        Vec3 tip = c.origin.add(c.heading.scale(c.reach));

        HitResult wall = SableCompat.clip(level, new ClipContext(
                was, tip, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // A block hit shortens the segment, so the prey test below cannot pass through walls.
        Vec3 end = wall.getType() == HitResult.Type.MISS ? tip : wall.getLocation();

        // The prey test runs before the wall test, so touching the prey on the same tick the
        // thread meets a block still counts as a catch.
        if (prey != null && ArchetypeRules.canHunt(this, prey)
                && prey.getBoundingBox().inflate(0.3).clip(was, end).isPresent()) {
            catchPrey(level, c, prey);
            return;
        }
        // Without a catch, the cast ends on a block hit or on the tick the reach reaches 16.
        if (wall.getType() != HitResult.Type.MISS || c.reach >= THREAD_RANGE) {
            // Hit a wall or ran out of range: a lost cast.
            level.sendParticles(ArchetypeRules.GOLD_DUST, end.x, end.y, end.z,
                    6, 0.10D, 0.10D, 0.10D, 0.0D);
            ArchetypeSpecials.finish(c, THREAD_COOLDOWN + this.random.nextInt(81));
        }
    }

    /**
     * Moves to TETHER, stores the entity server-side and syncs id + 1, then applies Slowness II
     * for 60 ticks.
     */
    private void catchPrey(ServerLevel level, ArchetypeCore c, LivingEntity prey) {
        ArchetypeSpecials.enter(c, ArchetypeAct.TETHER);
        this.held = prey;
        this.entityData.set(DATA_TETHER, prey.getId() + 1);
        prey.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, THREAD_HOLD, 1, false, true), this);
        Vec3 at = ArchetypeSpecials.chest(prey);
        level.sendParticles(ArchetypeRules.GOLD_DUST, at.x, at.y, at.z, 12, 0.25D, 0.30D, 0.25D, 0.0D);
        level.playSound(null, prey.getX(), prey.getY(), prey.getZ(),
                SoundEvents.TRIPWIRE_ATTACH, this.getSoundSource(), 1.4F, 0.70F);
    }

    private void holdFast(ServerLevel level, ArchetypeCore c) {
        LivingEntity prey = this.held;
        // Each of these must hold every tick; the phase cap of 60 means a tether ends after 60
        // ticks even if nothing else breaks it.
        boolean holds = prey != null && prey.isAlive()
                && c.phaseTicks < THREAD_HOLD
                && ArchetypeRules.canHunt(this, prey)
                && this.distanceTo(prey) <= THREAD_BREAK;
        if (!holds) {
            release(level, c);
            return;
        }
    }

    private void release(ServerLevel level, ArchetypeCore c) {
        // The detach sound plays only when an entity is actually held; clearing and cooldown
        // happen either way.
        if (this.held != null) {
            level.playSound(null, this.held.getX(), this.held.getY(), this.held.getZ(),
                    SoundEvents.TRIPWIRE_DETACH, this.getSoundSource(), 1.0F, 0.80F);
        }
        threadBroken();
        // Release waits 220 to 300 ticks before the next cast.
        ArchetypeSpecials.finish(c, THREAD_COOLDOWN + this.random.nextInt(81));
    }

    /** Cuts the thread: forgets the held entity and clears the synced tether. */
    void threadBroken() {
        this.held = null;
        this.entityData.set(DATA_TETHER, 0);
    }

    /** Leap that waits for specials to be idle and marks its arc as self-driven motion. */
    private static final class Leap extends LeapAtTargetGoal {
        /**
         * Kept typed as ArchetypeSpider so the goal can reach its core.
         */
        private final ArchetypeSpider spider;

        Leap(ArchetypeSpider spider) {
            super(spider, LEAP);
            this.spider = spider;
        }

        @Override
        public boolean canUse() {
            // The busy check comes first, so vanilla's random leap roll is skipped while a special
            // runs.
            return !ArchetypeSpecials.busy(this.spider) && super.canUse();
        }

        @Override
        public void start() {
            super.start();
            ArchetypeCore c = this.spider.archetypeCore();
            // Records the leap's launch velocity and marks the next 14 ticks as self-driven
            // motion.
            c.selfMotion = LEAP_TICKS;
            c.lastVelocity = this.spider.getDeltaMovement();
        }
    }

    @Override
    protected void updateWalkAnimation(float limbSwingAmount) {
        // Limb swing is zeroed while gravity is off, so the legs stay still in that state.
        super.updateWalkAnimation(this.isNoGravity() ? 0.0F : limbSwingAmount);
    }

    // ---- drops ----

    public boolean shouldDropExperience() { return false; }
    /**
     * Loot and custom death drops are disabled along with experience.
     */
    protected boolean shouldDropLoot() { return false; }
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) { }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType spawnType, @Nullable SpawnGroupData spawnGroupData) {
        // Skips the vanilla spawn setup, hands preparation to Archetypes.prepare, and passes the
        // group data through unchanged.
        Archetypes.prepare(this);
        return spawnGroupData;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // A rejected source returns false before vanilla damage handling runs.
        return !ArchetypeRules.rejects(source) && super.hurt(source, amount);
    }

    /**
     * Returns false with no damage applied.
     */
    public boolean causeFallDamage(float fallDistance, float damageMultiplier, DamageSource source) {
        return false;
    }

    /**
     * Pathfinding's tolerated drop height comes from ArchetypeRules.MAX_FALL.
     */
    public int getMaxFallDistance() { return ArchetypeRules.MAX_FALL; }
    public boolean canTrample(BlockState state, BlockPos pos, float fallDistance) { return false; }

    @Override public float getVoicePitch() { return super.getVoicePitch() * 0.8F; }

    /**
     * Together these keep the mob loaded: never despawned by distance, marked persistent, and kept
     * in peaceful.
     */
    public boolean removeWhenFarAway(double distanceToClosestPlayer) { return false; }
    public boolean requiresCustomPersistence() { return true; }
    protected boolean shouldDespawnInPeaceful() { return false; }

    // ---- culling: the thread's mark and the tethered entity count toward the bounds ----

    @Override
    public net.minecraft.world.phys.AABB getBoundingBoxForCulling() {
        // Only the phase part of the synced act decides how the box grows.
        int act = ArchetypeAct.phase(this.archetypeAct());
        net.minecraft.world.phys.AABB box = super.getBoundingBoxForCulling();
        // During telegraph and strike the box stretches to the mark, with 2 extra blocks while the
        // thread is in flight.
        if (act == ArchetypeAct.TELEGRAPH || act == ArchetypeAct.STRIKE) {
            return ArchetypeSpecials.cullingWith(box, this.archetypeMark())
                    .inflate(act == ArchetypeAct.STRIKE ? 2.0D : 0.0D);
        }
        // During a tether the box covers the tethered entity's box when the client can resolve it.
        if (act == ArchetypeAct.TETHER) {
            net.minecraft.world.entity.Entity e = this.tethered();
            if (e != null) box = box.minmax(e.getBoundingBox());
        }
        return box;
    }

    @Override
    protected void tickDeath() {
        super.tickDeath();
        // Shatter runs once vanilla death handling has removed the entity, and only on the server.
        if (this.isRemoved() && this.level() instanceof ServerLevel server) {
            ArchetypeRules.shatter(server, this);
        }
    }
}
