package com.welnorex.divinity.entity.archetype;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The archetype Zombie: a Zombie on the shared {@link ArchetypeRules rules}, with a fixed damage
 * value and movement speed, flight and specials driven through {@link ArchetypeCore}, no loot or
 * experience, and the gold {@link ArchetypeRules#shatter shatter} on death.
 *
 * Its special is the <strong>Rush</strong>: a telegraphed straight lunge at the target's chest,
 * followed by a short stun if it misses.
 */
public class ArchetypeZombie extends Zombie implements Archetype {

    /** Fixed movement speed. */
    public static final double SPEED = 0.30;
    /** Damage of a melee swing. */
    public static final float MELEE = 3000.0F;

    /** Ticks between melee swings. */
    public static final int MELEE_INTERVAL = 20;

    /** Rush: ticks of wind-up before the lunge. */
    public static final int RUSH_TELEGRAPH = 18;
    /** Rush: ticks during which the aim still tracks the target. */
    public static final int RUSH_LOCK = 11;
    /** Rush: minimum distance to the target. */
    public static final double RUSH_MIN = 4.5;
    /** Rush: maximum distance to the target. */
    public static final double RUSH_MAX = 14.0;

    /** Rush: lunge speed in blocks per tick. */
    public static final double RUSH_SPEED = 0.85;
    /** Rush: lunge this far past the target, so it is crossed rather than clipped at the front. */
    public static final double RUSH_OVERSHOOT = 2.5;
    /** Rush: ticks left reeling after a missed lunge. */
    public static final int RUSH_STUN = 24;
    /** Rush: base cooldown after a lunge. */
    public static final int RUSH_COOLDOWN = 220;

    /**
     * The synced act word. spawn seeds it through ArchetypeAct.encode, and
     * getBoundingBoxForCulling reads the phase back out with ArchetypeAct.phase.
     */
    private static final EntityDataAccessor<Integer> DATA_ACT =
            SynchedEntityData.defineId(ArchetypeZombie.class, EntityDataSerializers.INT);
    /** The synced lunge aim point. */
    private static final EntityDataAccessor<Vector3f> DATA_MARK =
            SynchedEntityData.defineId(ArchetypeZombie.class, EntityDataSerializers.VECTOR3);

    /**
     * This has no initializer and is created lazily in archetypeCore(). A core built by a call
     * made while the superclass constructor runs is therefore not replaced when this class's field
     * initializers run.
     */
    @Nullable private ArchetypeCore core;
    /** The uniform melee cadence goal, built in {@link #registerGoals}; null until then. */
    @Nullable private ArchetypeGoals.Hunt hunt;
    /**
     * Built on first use. Only the client branch of tick() advances it.
     */
    @Nullable private ArchetypeAnim anim;

    public ArchetypeZombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        // The first Rush delay set below falls between 110 and 189 ticks, since nextInt(80) yields
        // 0 to 79.
        ArchetypeRules.init(this);
        // Delay before the first Rush.
        archetypeCore().specialCooldown = 110 + random.nextInt(80);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Speed and melee damage are applied through ArchetypeRules.attributes on top of the
        // vanilla zombie attributes.
        return ArchetypeRules.attributes(Zombie.createAttributes(), SPEED, MELEE)
                // Vanilla zombies can summon extra undead; an archetype never multiplies.
                .add(Attributes.SPAWN_REINFORCEMENTS_CHANCE, 0.0D);
    }

    @Override
    public ArchetypeKind kind() {
        return ArchetypeKind.ZOMBIE;
    }

    @Override
    public ArchetypeCore archetypeCore() {
        if (core == null) {
            core = new ArchetypeCore();
        }
        return core;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ACT, 0);
        // The default mark is the origin. The culling box reads it only in phases 2 and 3, and
        // aimAt fills it as phase 2 is entered.
        builder.define(DATA_MARK, new Vector3f());
    }

    @Override
    public int archetypeAct() {
        return entityData.get(DATA_ACT);
    }

    @Override
    public void setArchetypeAct(int act) {
        entityData.set(DATA_ACT, act);
    }

    @Override
    public org.joml.Vector3f archetypeMark() {
        return entityData.get(DATA_MARK);
    }

    @Override
    public void setArchetypeMark(org.joml.Vector3f mark) {
        entityData.set(DATA_MARK, mark);
    }

    @Override
    public ArchetypeAnim archetypeAnim() {
        if (anim == null) {
            anim = new ArchetypeAnim();
        }
        return anim;
    }

    /**
     * This assigns hunt, which dive uses to charge a Rush hit against the melee cadence. Until
     * this runs, hunt is null and dive skips that step.
     */
    protected void registerGoals() {
        // Top priority: the unfold rite.
        this.goalSelector.addGoal(0, new ArchetypeGoals.Unfold(this));
        this.goalSelector.addGoal(1, new FloatGoal(this));
        // The hunt: seek the foe and swing at a fixed interval; vanilla's door-break is dropped.
        this.hunt = new ArchetypeGoals.ZombieHunt(this, 1.0, MELEE_INTERVAL);
        this.goalSelector.addGoal(2, hunt);
        this.goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // Targeting follows the archetype prey rules.
        this.targetSelector.addGoal(1, new ArchetypeGoals.Prey(this));
    }

    /**
     * Screens every target assignment through {@link ArchetypeRules#admissible}, including direct
     * assignments that bypass the {@link ArchetypeGoals.Prey} goal.
     */
    @Override
    public void setTarget(@Nullable LivingEntity target) {
        super.setTarget(ArchetypeRules.admissible(this, target));
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        return ArchetypeRules.strike(this, target, MELEE, 0.5);
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) {
            // The server runs the shared rules; the client only advances the animation state.
            ArchetypeRules.serverTick(this);
        } else {
            archetypeAnim().tick(this);
        }
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Flight is ticked before specials on every AI step, so rushTick runs after this step's
        // flight update.
        ArchetypeFlight.tick(this);
        ArchetypeSpecials.tick(this);
    }

    // ===================== The Rush — the special =====================

    void rushTick(ServerLevel level, ArchetypeCore core) {
        LivingEntity prey = getTarget();
        // Phases handled here: 0 idle, 2 wind-up, 3 lunge, 4 stun. Any other phase value is left
        // untouched.
        switch (core.phase) {
            // Idle: wait for a target in range.
            case ArchetypeAct.IDLE -> {
                // Even when ready, the Rush starts only on a 1-in-3 roll per tick, so its start
                // time varies.
                if (ArchetypeSpecials.ready(this, core, prey, RUSH_MIN, RUSH_MAX)
                        && random.nextInt(3) == 0) {
                    ArchetypeSpecials.enter(core, ArchetypeAct.TELEGRAPH);
                    aimAt(ArchetypeSpecials.chest(prey), core);
                    level.playSound(null, getX(), getY(), getZ(), SoundEvents.PHANTOM_SWOOP,
                            getSoundSource(), 0.9F, 0.55F);
                    level.playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                            getSoundSource(), 1.4F, 1.25F);
                }
            }
            // Wind-up: track the target until the lock, then launch.
            case ArchetypeAct.TELEGRAPH -> {
                // The aim follows the target while phaseTicks is under 11, and the chime marks the
                // lock at exactly 11. The launch comes at 18, leaving about 7 ticks of fixed aim
                // in which to sidestep.
                if (core.phaseTicks < RUSH_LOCK) {
                    // Losing the target while tracking cancels the Rush with a 110-tick cooldown.
                    // After the lock there is no such check, so the lunge still fires at the
                    // frozen aim.
                    if (!ArchetypeRules.canHunt(this, prey)) {
                        ArchetypeSpecials.finish(core, 110);
                        return;
                    }
                    aimAt(ArchetypeSpecials.chest(prey), core);
                } else if (core.phaseTicks == RUSH_LOCK) {
                    level.playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_CHIME,
                            getSoundSource(), 2.0F, 1.7F);
                }
                ArchetypeSpecials.hold(this, core);
                ArchetypeSpecials.face(this, core.aim);
                Vec3 eyes = position().add(0.0, getBbHeight() * 0.85, 0.0);
                if (core.phaseTicks % 3 == 0) {
                    level.sendParticles(ArchetypeRules.WHITE_GOLD, eyes.x, eyes.y, eyes.z,
                            2, 0.15, 0.05, 0.15, 0.0);
                }
                if (core.phaseTicks >= RUSH_TELEGRAPH) {
                    launch(level, core);
                }
            }
            // The lunge itself.
            case ArchetypeAct.STRIKE -> dive(level, core, prey);
            case ArchetypeAct.RECOVER -> {
                // Stunned after a missed lunge.
                ArchetypeSpecials.hold(this, core);
                if (core.phaseTicks >= RUSH_STUN) {
                    ArchetypeSpecials.finish(core, 0);
                }
            }
            default -> { }
        }
    }

    /** Records the lunge aim and stamps it into the mark so clients draw the line. */
    private void aimAt(Vec3 at, ArchetypeCore core) {
        core.aim = at;
        // A new vector is made on every call. Mutating the one archetypeMark() returns in place
        // would change the stored value without flagging it for sync.
        setArchetypeMark(new Vector3f((float) at.x, (float) at.y, (float) at.z));
    }

    /** Snapshots a straight dash along the locked line and starts riding it. */
    private void launch(ServerLevel level, ArchetypeCore core) {
        // An airborne recruit lunges straight at the mark in three dimensions.
        Vec3 from = position().add(0.0, getBbHeight() * 0.5, 0.0);
        // The line runs from the zombie's mid-height to the aim, which is the target's chest.
        Vec3 line = core.aim.subtract(from);
        double length = line.length();
        // Under half a block there is no direction worth dashing along, so the Rush is cancelled
        // with a 110-tick cooldown.
        if (length < 0.5) {
            // Too close to lunge.
            ArchetypeSpecials.finish(core, 110);
            return;
        }
        Vec3 dir = line.scale(1.0 / length);
        // Flattening also applies when the aim lies below (line.y negative), so a grounded zombie
        // never dives downward.
        if (!core.airborne && line.y < 1.5) {
            // A grounded zombie aiming not far above lunges along the horizontal plane.
            Vec3 flat = new Vec3(line.x, 0.0, line.z);
            // A lengthSqr under 0.25 means less than 0.5 blocks horizontally, the same floor as
            // the full-length check.
            if (flat.lengthSqr() < 0.25) {
                ArchetypeSpecials.finish(core, 110);
                return;
            }
            length = flat.length();
            dir = flat.scale(1.0 / length);
        }
        // Overshoot past the aim, capped, and bounded by the realm.
        double reach = ArchetypeSpecials.withinRealm(this, core, from, dir,
                Math.min(length + RUSH_OVERSHOOT, RUSH_MAX + RUSH_OVERSHOOT));
        // Reach is the aim distance plus 2.5, capped at 16.5, then clipped by withinRealm. For a
        // target 10 blocks away that gives 12.5 blocks.
        ArchetypeSpecials.enter(core, ArchetypeAct.STRIKE);
        core.heading = dir;
        // Ticks are the reach divided by 0.85 per tick, minus one. For example, 12.5 / 0.85 =
        // 14.7, floored to 14, giving 13. The max keeps a reach under 0.85 from going negative.
        core.dashTicks = Math.max(0, (int) Math.floor(reach / RUSH_SPEED) - 1);
        core.selfMotion = 2;
        // Gravity is held off so the dash rides dead straight.
        getNavigation().stop();
        // A grounded zombie gets gravity back in endDive or rushBroken; an airborne one keeps it
        // off.
        setNoGravity(true);
        setDeltaMovement(dir.scale(RUSH_SPEED));
        ArchetypeSpecials.face(this, core.aim);
        level.playSound(null, getX(), getY(), getZ(),
                SoundEvents.TRIDENT_RIPTIDE_1.value(),
                getSoundSource(), 1.0F, 0.75F);
        level.sendParticles(ArchetypeRules.GOLD_DUST, from.x, from.y, from.z,
                14, 0.3, 0.4, 0.3, 0.0);
    }

    /** Rides the dash until the target is struck, a wall stops it, or the run runs out. */
    private void dive(ServerLevel level, ArchetypeCore core, @Nullable LivingEntity prey) {
        // The heading was fixed at launch, so the dash does not steer after a moving target.
        Vec3 v = core.heading.scale(RUSH_SPEED);
        core.selfMotion = 2;

        // The box is stretched along this tick's move and grown by 0.3, so a 0.85-block step
        // cannot skip past the target between ticks.
        var swept = getBoundingBox().expandTowards(v).inflate(0.3);
        // The hit test runs before the wall test, so a target pinned against a wall is still
        // struck.
        if (prey != null && ArchetypeRules.canHunt(this, prey)
                && swept.intersects(prey.getBoundingBox()) && hasLineOfSight(prey)) {
            swing(InteractionHand.MAIN_HAND);
            ArchetypeRules.strike(this, prey, MELEE, 0.5);
            // The strike spends a uniform swing — the dash pays the clock.
            if (hunt != null) {
                // A Rush hit counts as the next swing: the hunt waits a full melee interval before
                // swinging again.
                hunt.readyIn(MELEE_INTERVAL);
            }
            endDive(level, core, true);
            return;
        }

        // After the first tick, a wall ends the run; floor or ceiling contact only does so when
        // airborne or climbing, so a grounded dash can slide along the floor.
        boolean blocked = core.phaseTicks > 1
                && (horizontalCollision || (verticalCollision
                    && (core.airborne || core.heading.y > 0.0)));
        // The phaseTicks > 1 test ignores collision flags from the launch tick. dashTicks is
        // decremented only when the dash is not blocked, and the run ends once it drops below
        // zero.
        if (blocked || --core.dashTicks < 0) {
            endDive(level, core, false);
            return;
        }

        // The velocity is set again every tick so drag never bleeds off the dash speed.
        setDeltaMovement(v);
        getNavigation().stop();
        if (core.phaseTicks % 2 == 0) {
            Vec3 c = position().add(0.0, getBbHeight() * 0.5, 0.0);
            level.sendParticles(ArchetypeRules.GOLD_DUST, c.x, c.y, c.z, 3, 0.25, 0.35, 0.25, 0.0);
            level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 1, 0.1, 0.2, 0.1, 0.01);
        }
    }

    /** Settles the run: a missed lunge strands the zombie reeling; a hit ends it at once. */
    private void endDive(ServerLevel level, ArchetypeCore core, boolean struck) {
        // This leaves a slight drift along the heading instead of a dead stop.
        setDeltaMovement(core.heading.scale(0.08));
        if (!core.airborne) {
            // The lunge is spent: gravity returns and the walker meets the ground again.
            setNoGravity(false);
        }
        // The cooldown is 220 to 300 ticks.
        int cooldown = RUSH_COOLDOWN + random.nextInt(81);
        if (struck) {
            ArchetypeSpecials.finish(core, cooldown);
        } else {
            // On a miss the cooldown is set first and then the stun phase is entered, so the
            // zombie reels for 24 ticks before going idle.
            ArchetypeSpecials.finish(core, cooldown);
            ArchetypeSpecials.enter(core, ArchetypeAct.RECOVER);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.DECORATED_POT_HIT,
                    getSoundSource(), 1.2F, 0.6F);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_HIT,
                    getSoundSource(), 1.0F, 0.5F);
            Vec3 c = position().add(0.0, getBbHeight() * 0.9, 0.0);
            level.sendParticles(ArchetypeRules.GOLD_DUST, c.x, c.y, c.z, 10, 0.4, 0.2, 0.4, 0.0);
        }
    }

    @Override
    public net.minecraft.world.phys.AABB getBoundingBoxForCulling() {
        // The mark can lie well outside the body's box. Widening the box keeps the zombie from
        // being culled while the aim line is still on screen.
        int phase = ArchetypeAct.phase(archetypeAct());
        var box = super.getBoundingBoxForCulling();
        // During wind-up and lunge, the box also covers the aim mark.
        if (phase == ArchetypeAct.TELEGRAPH || phase == ArchetypeAct.STRIKE) {
            return ArchetypeSpecials.cullingWith(box, archetypeMark());
        }
        return box;
    }

    /**
     * Only a grounded lunge in phase 3 had its gravity switched off by launch, so only that case
     * is restored.
     */
    void rushBroken(ArchetypeCore core) {
        // An interrupted grounded lunge gets its gravity back.
        if (core.phase == ArchetypeAct.STRIKE && !core.airborne) {
            setNoGravity(false);
        }
    }

    @Override
    protected void updateWalkAnimation(float distance) {
        // A floating zombie's walk animation must idle: the pose owns its motion, not the legs.
        super.updateWalkAnimation(isNoGravity() ? 0.0F : distance);
    }

    // ===================== the uniform and its inviolable behaviors =====================

    @Nullable
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType spawnType, @Nullable SpawnGroupData spawnGroupData) {
        // Vanilla zombie spawn setup is skipped entirely. Only Archetypes.prepare runs, and the
        // group data passes through unchanged.
        Archetypes.prepare(this);
        return spawnGroupData;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // A rejected source returns false before super.hurt, so it deals no damage and runs none
        // of the hurt handling.
        return !ArchetypeRules.rejects(source) && super.hurt(source, amount);
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    public int getMaxFallDistance() {
        // This is how far pathfinding will let it drop; fall damage is off anyway.
        return ArchetypeRules.MAX_FALL;
    }

    protected boolean isSunSensitive() {
        return false;
    }

    protected boolean isSunBurnTick() {
        return false;
    }

    protected boolean convertsInWater() {
        return false;
    }

    protected boolean supportsBreakDoorGoal() {
        return false;
    }

    @Override
    public void setBaby(boolean baby) {
        // Any request, true included, leaves it an adult.
        super.setBaby(false);
    }

    @Override
    public boolean killedEntity(ServerLevel level, LivingEntity entity) {
        // Zombie's own kill handling is skipped, so slain villagers are not turned into zombie
        // villagers.
        return true;
    }

    public boolean canTrample(BlockState state, BlockPos pos, float fallDistance) {
        return false;
    }

    @Override
    public float getVoicePitch() {
        return super.getVoicePitch() * 0.8F;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // It never despawns with distance and always counts as persistent.
        return false;
    }

    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    @Override
    public boolean shouldDropExperience() {
        return false;
    }

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        // Nothing — an archetype leaves no loot in any death.
    }

    @Override
    protected void tickDeath() {
        // Once the body is removed, the recruit bursts in gold.
        super.tickDeath();
        // The shatter is keyed on removal so it fires on the tick super.tickDeath removes the
        // body.
        if (isRemoved() && level() instanceof ServerLevel server) {
            ArchetypeRules.shatter(server, this);
        }
    }
}
