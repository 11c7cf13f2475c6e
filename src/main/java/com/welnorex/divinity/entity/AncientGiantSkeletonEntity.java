/*
 * Drives a giant boss skeleton that fights mainly with a bow. The fighting runs from aiStep on the
 * server rather than from vanilla goals. Each server tick aiStep heals and counts down cooldowns,
 * then advances any pending arrow rain and resolves a target through memory and through-wall
 * sensing. It then either advances the running special action (tsunami, rain, ballista, vault,
 * land) or picks among melee charge, retreat, strafing, special selection and plain shots. Actions
 * reach clients as a packed synced integer plus a stance byte, which the client-side getters turn
 * into ages and fade weights. The nested GiantArrow carries every projectile this class fires and
 * routes ballista impacts back to ballistaImpact on its owner.
 */
package com.welnorex.divinity.entity;

import com.welnorex.divinity.registry.ModTags;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RangedBowAttackGoal;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Extends the vanilla skeleton for its bow handling and sounds, but replaces its combat goals with
 * the manual state machine below.
 */
public class AncientGiantSkeletonEntity extends AbstractSkeleton {
    /**
     * NBT key for normalShotsSinceTsunami, the only field of this class that addAdditionalSaveData
     * writes; cooldowns, actions and target memory start from their initial values after a reload.
     */
    private static final String TSUNAMI_SHOT_COUNT_NBT = "DivinitySkeletonShotsSinceTsunami";
    /**
     * Half-width and half-height of the region in which players are sensed without line of sight;
     * findWallSensedPlayer, isWithinWallSense, rain geometry and siege breaking compare against
     * these.
     */
    private static final double WALL_SENSE_HORIZONTAL = 24.0;
    private static final double WALL_SENSE_VERTICAL = 12.0;
    /**
     * Horizontal radius within which a blocked giant may start breaking blocks; the vertical limit
     * reuses WALL_SENSE_VERTICAL.
     */
    private static final double SIEGE_BREAK_HORIZONTAL = 32.0;
    /**
     * Ticks a lost target stays remembered after it was last seen or sensed; at 20 ticks per
     * second this is 45 seconds.
     */
    private static final int TARGET_MEMORY_TICKS = 900;
    private static final int WALL_SENSE_SCAN_INTERVAL = 10;
    private static final int BLOCKED_CHECK_INTERVAL = 10;
    /**
     * The break delay is BREAK_COOLDOWN_MIN + nextInt(BREAK_COOLDOWN_VARIATION), so 100 to 200
     * ticks inclusive.
     */
    private static final int BREAK_COOLDOWN_MIN = 100;
    private static final int BREAK_COOLDOWN_VARIATION = 101;
    /**
     * Blocks whose destroy speed is at or above this value are never broken; canGiantBreak also
     * rejects a negative destroy speed.
     */
    private static final float OBSIDIAN_HARDNESS = 50.0F;
    /**
     * Vertical offsets of the 3-high bands broken in turn; 0, 3 and 6 cover heights 0 to 8, and 7
     * overlaps the top band to reach height 9.
     */
    private static final int[] BREAK_BAND_Y = {0, 3, 6, 7};
    /**
     * Retreat begins below 32 blocks and stops at 40 or more; the 8-block gap keeps the mode from
     * flickering at a single distance.
     */
    private static final double RETREAT_START_DISTANCE = 32.0;
    private static final double RETREAT_RELEASE_DISTANCE = 40.0;
    /**
     * Beyond this range the giant walks toward a visible target instead of holding ground.
     */
    private static final double APPROACH_START_DISTANCE = 48.0;
    /**
     * Melee charge starts at 15 blocks or closer and ends at 20 or more; the vertical limits of 3
     * and 4 below form the same kind of start/stop pair.
     */
    private static final double MELEE_CHARGE_START_DISTANCE = 15.0;
    private static final double MELEE_CHARGE_RELEASE_DISTANCE = 20.0;
    /**
     * Reach is measured as the empty gap between bounding boxes on each axis, not as centre
     * distance, so a wide giant reaches targets just past its box edge.
     */
    private static final double MELEE_REACH_HORIZONTAL = 2.5;
    private static final double MELEE_REACH_VERTICAL = 1.25;
    private static final int MELEE_ATTACK_INTERVAL = 10;
    private static final double MELEE_CHARGE_SPEED = 1.55;
    /**
     * Applied through push after normalising the horizontal direction, so a hit adds 7.5
     * horizontal and 1.35 upward to the target's velocity.
     */
    private static final double MELEE_HORIZONTAL_KNOCKBACK = 7.5;
    private static final double MELEE_VERTICAL_KNOCKBACK = 1.35;
    /**
     * Upper range shared by plain shots, rain, ballista and tsunami starts.
     */
    private static final double TSUNAMI_MAX_DISTANCE = 92.0;
    /**
     * Limits on the box-to-box vertical gap and on the gap-to-distance slope for ranged fire; the
     * tsunami uses the stricter pair (see isValidRangedGeometry).
     */
    private static final double NORMAL_MAX_VERTICAL_GAP = 24.0;
    private static final double TSUNAMI_MAX_VERTICAL_GAP = 18.0;
    private static final double NORMAL_MAX_VERTICAL_SLOPE = 0.75;
    private static final double TSUNAMI_MAX_VERTICAL_SLOPE = 0.45;
    private static final double MELEE_CHARGE_MAX_VERTICAL_GAP = 3.0;
    private static final double MELEE_CHARGE_RELEASE_VERTICAL_GAP = 4.0;
    /**
     * Ticks between maintainCombatDistance calls, so path requests are not rebuilt on every tick.
     */
    private static final int COMBAT_MOVE_INTERVAL = 5;
    private static final float STRAFE_SPEED = 0.6F;
    /**
     * Three consecutive 10-tick samples with almost no movement abort a retreat and block a new
     * one for RETREAT_SUPPRESS_TICKS.
     */
    private static final int RETREAT_STUCK_LIMIT = 3;
    private static final int RETREAT_SUPPRESS_TICKS = 100;
    /**
     * A plain shot is tried on every second tick; each shot that actually spawns raises
     * normalShotsSinceTsunami by one.
     */
    private static final int NORMAL_SHOT_INTERVAL = 2;
    private static final double NORMAL_ARROW_BASE_DAMAGE = 45.0;
    private static final float NORMAL_ARROW_VELOCITY = 2.5F;
    private static final float NORMAL_ARROW_INACCURACY = 0.2F;
    private static final int ARROW_GROUND_LIFE = 40;     // 2 s clavadas antes de desaparecer
    /**
     * Action ids must stay within 0 to 7, because DATA_ACTION_STATE keeps them in its low 3 bits.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_TSUNAMI = 1;
    public static final int ACTION_RAIN = 2;
    public static final int ACTION_BALLISTA = 3;
    /** Salto para alejarse del objetivo, con un abanico de flechas al empezar a caer. */
    public static final int ACTION_VAULT = 4;
    /** Aterrizaje tras el salto. */
    public static final int ACTION_LAND = 5;
    /**
     * Stance is synced separately as a byte and describes bow posture while no action runs.
     */
    public static final int STANCE_IDLE = 0;
    public static final int STANCE_AIM = 1;
    public static final int STANCE_FIRING = 2;
    public static final int STANCE_RETREAT = 3;
    public static final int STANCE_MELEE = 4;
    /**
     * Tsunami timeline in action ticks: ages 1 to 20 telegraph, then volleys fire every
     * TSUNAMI_ARROW_INTERVAL ticks until age 90 ends the action.
     */
    public static final int TSUNAMI_TELEGRAPH_TICKS = 20;
    public static final int TSUNAMI_BURST_TICKS = 70;
    public static final int TSUNAMI_TOTAL_TICKS = 90;
    public static final int TSUNAMI_ARROW_INTERVAL = 3;
    /**
     * Plain shots needed before a tsunami is allowed; the counter is clamped to this value both
     * when counting and when loading.
     */
    private static final int NORMAL_SHOTS_PER_TSUNAMI = 30;
    /**
     * Consecutive ticks without sight during a tsunami that cancel it.
     */
    private static final int TSUNAMI_LOST_SIGHT_CANCEL_TICKS = 20;
    private static final double TSUNAMI_ARROW_BASE_DAMAGE = 60.0;
    private static final float TSUNAMI_ARROW_VELOCITY = 2.8F;
    private static final float TSUNAMI_ARROW_INACCURACY = 0.35F;
    /**
     * The second arrow of each tsunami volley first aims this far to one side of the target, then
     * sweeps linearly to the same distance on the other side.
     */
    private static final double TSUNAMI_SWEEP_HALF_WIDTH = 8.0;
    /**
     * Rain volley timeline: ages 1 to 16 draw, ages 17 to 28 fire one sky arrow each, and age 36
     * ends the action.
     */
    public static final int RAIN_DRAW_TICKS = 16;
    public static final int RAIN_VOLLEY_TICKS = 12;
    public static final int RAIN_TOTAL_TICKS = 36;
    /**
     * After the volley the strike zone waits 26 ticks, then drops RAIN_ARROWS_PER_TICK random
     * arrows per tick for 40 ticks (80 in all), plus one aimed arrow per tick while the target
     * stands in the circle.
     */
    private static final int RAIN_WARNING_TICKS = 26;
    private static final int RAIN_FALL_TICKS = 40;
    private static final int RAIN_ARROWS_PER_TICK = 2;
    private static final double RAIN_FOCUS_SPREAD = 1.0;
    private static final double RAIN_RADIUS = 7.0;
    /**
     * Spawn height of falling arrows above the rain centre, and their base damage.
     */
    private static final double RAIN_HEIGHT = 26.0;
    private static final double RAIN_ARROW_BASE_DAMAGE = 50.0;
    /**
     * Rain is chosen only for targets at least this far away horizontally.
     */
    private static final double RAIN_MIN_DISTANCE = 16.0;
    /** Ticks sin ver al objetivo tras los que la lluvia se lanza sin tirada aleatoria. */
    private static final int RAIN_HIDDEN_TRIGGER_TICKS = 30;
    /**
     * The ballista draws until age 30, fires on that tick and ends at age 46.
     */
    public static final int BALLISTA_DRAW_TICKS = 30;
    public static final int BALLISTA_TOTAL_TICKS = 46;
    private static final double BALLISTA_MIN_DISTANCE = 30.0;
    private static final double BALLISTA_BASE_DAMAGE = 70.0;
    private static final float BALLISTA_VELOCITY = 4.0F;
    /**
     * Radius of the splash around a ballista impact point.
     */
    private static final double BALLISTA_BURST_RADIUS = 3.5;
    /**
     * A vault crouches until age 8, leaps on that tick and is forced to land by age 70.
     */
    public static final int VAULT_CROUCH_TICKS = 8;
    private static final int VAULT_MAX_TICKS = 70;
    public static final int LAND_TOTAL_TICKS = 10;
    /**
     * Straight-line distance of the first landing point tried before turning.
     */
    private static final double VAULT_DISTANCE = 18.0;
    private static final double VAULT_SLAM_RADIUS = 7.0;
    /**
     * Minimum ticks between the end of one action and the start of the next special.
     */
    private static final int SPECIAL_GAP_TICKS = 40;
    /**
     * Client ticks over which an ended action's animation fades out.
     */
    private static final int CLIENT_FADE_TICKS = 6;
    /**
     * Holds (actionSerial << 3) | action; the serial makes every start and end a new value, so
     * clients see a restart even when the same action begins twice in a row.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION_STATE = SynchedEntityData.defineId(
            AncientGiantSkeletonEntity.class,
            EntityDataSerializers.INT
    );
    /**
     * Current stance id, written only when it changes.
     */
    private static final EntityDataAccessor<Byte> DATA_STANCE = SynchedEntityData.defineId(
            AncientGiantSkeletonEntity.class,
            EntityDataSerializers.BYTE
    );

    /**
     * Plain shots since the last tsunami, capped at NORMAL_SHOTS_PER_TSUNAMI.
     */
    private int normalShotsSinceTsunami;
    private int tsunamiLostSightTicks;
    /**
     * Either +1 or -1, chosen randomly for each tsunami to set the sweep direction.
     */
    private int tsunamiSweepSign = 1;
    /**
     * Melee cooldown; a swing is allowed only once it has counted down to 0.
     */
    private int meleeAttackTicks;
    private boolean retreatingForSpace;
    private boolean meleeCharging;
    /**
     * True while the giant stands and strafes within APPROACH_START_DISTANCE.
     */
    private boolean holdingGround;
    /**
     * Holds -1, 0 or 1; 0 means standing still while strafing.
     */
    private int strafeDirection = 1;
    private int strafeSwitchTicks;
    /**
     * Consecutive ticks without line of sight, reset whenever the target is seen; drives the
     * hidden-target rain trigger.
     */
    private int noSightTicks;
    /**
     * Starts far in the past so the first stance is aim rather than firing.
     */
    private int lastShotTick = -100;
    private int retreatRepathTicks;
    private int retreatStuckChecks;
    private int retreatSuppressedTicks;
    /**
     * Position recorded at the previous retreat progress sample.
     */
    private double retreatSampleX;
    private double retreatSampleZ;

    private int action = ACTION_NONE;
    /**
     * Ticks since startAction; it is incremented at the top of tickAction, so the first action
     * tick is age 1.
     */
    private int actionAge;
    /**
     * Wraps within 28 bits so that shifting left by 3 keeps the packed value non-negative.
     */
    private int actionSerial;
    /**
     * Kept so a vault can still find its target by UUID when aiStep has none.
     */
    private UUID actionTargetUuid;
    /**
     * Initial cooldowns count from spawn or load: rain 160, ballista 200 and vault 60 ticks.
     */
    private int rainCooldown = 160;
    private int ballistaCooldown = 200;
    private int vaultCooldown = 60;
    private int specialGap;
    /**
     * Non-null while a rain strike is pending or falling; tickRainfall clears it when the fall
     * ends.
     */
    private Vec3 rainCenter;
    private int rainWarningTicks;
    private int rainFallTicks;
    /**
     * Landing point chosen by findVaultLanding and read at takeoff.
     */
    private Vec3 vaultLanding;
    /**
     * Ensures the mid-air fan fires only once per vault.
     */
    private boolean vaultFanFired;

    /**
     * Client-side copy of the decoded action and its age, advanced in tick.
     */
    private int clientAction = ACTION_NONE;
    private int clientActionAge;
    /**
     * The action that just ended and its age at that moment, kept for CLIENT_FADE_TICKS so
     * animations can blend out.
     */
    private int clientFadeAction = ACTION_NONE;
    private int clientFadeAge;
    private int clientFadeTicks;
    /**
     * A value of -1 means no break countdown is armed.
     */
    private int obstacleBreakTimer = -1;
    /**
     * Index into BREAK_BAND_Y for the next break.
     */
    private int breakBandIndex;
    /**
     * Set by updateBlockedState every BLOCKED_CHECK_INTERVAL ticks.
     */
    private boolean terrainBlocked;
    private boolean progressSampleInitialized;
    private double lastProgressX;
    private double lastProgressZ;
    /**
     * UUID of the last seen or sensed target, used while targetMemoryTicks is positive.
     */
    private UUID rememberedTargetUuid;
    private int targetMemoryTicks;

    public AncientGiantSkeletonEntity(EntityType<? extends AbstractSkeleton> entityType, Level level) {
        super(entityType, level);
        this.xpReward = 550;
        // The bow is equipped here and again after spawn and load, because ensureBowDrawn only
        // draws while the main hand holds a bow.
        this.equipPermanentBow();
    }

    /**
     * Base stats; ATTACK_DAMAGE also scales the splash damage of ballistaImpact and vaultSlam, and
     * FOLLOW_RANGE bounds targeting in isWithinFollowRange.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 5000.0D)
                .add(Attributes.ATTACK_DAMAGE, 140.0D)
                .add(Attributes.ARMOR, 26.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 18.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.30D)
                .add(Attributes.FOLLOW_RANGE, 96.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.80D)
                .add(Attributes.STEP_HEIGHT, 2.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Both values start idle; an action value of 0 decodes to ACTION_NONE with serial 0.
        builder.define(DATA_ACTION_STATE, ACTION_NONE);
        builder.define(DATA_STANCE, (byte) STANCE_IDLE);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // The vanilla skeleton setup adds bow or melee goals; removing them leaves all fighting to
        // aiStep.
        removeUnwantedVanillaGoals();
    }

    @Override
    public void reassessWeaponGoal() {
        // The parent re-adds a weapon goal whenever equipment is reassessed, so the removal is
        // repeated right after it.
        super.reassessWeaponGoal();
        removeUnwantedVanillaGoals();
    }

    private void removeUnwantedVanillaGoals() {
        // AvoidEntityGoal is removed as well, so the giant never flees the way a vanilla skeleton
        // does.
        goalSelector.removeAllGoals(goal -> goal instanceof RangedBowAttackGoal
                || goal instanceof MeleeAttackGoal
                || goal instanceof AvoidEntityGoal<?>);
    }

    @Override
    protected void updateControlFlags() {
        super.updateControlFlags();

        // With a target or an action, aiStep steers movement and head directly; clearing these
        // flags keeps the remaining goals from competing for the same controls.
        if (getTarget() != null || action != ACTION_NONE) {
            goalSelector.setControlFlag(Goal.Flag.MOVE, false);
            goalSelector.setControlFlag(Goal.Flag.LOOK, false);
        }
        // Jumping is also blocked while an action runs, so no goal makes the giant jump during an
        // action.
        if (action != ACTION_NONE) goalSelector.setControlFlag(Goal.Flag.JUMP, false);
    }

    @Override
    protected boolean isSunBurnTick() {
        // Never burns in sunlight, and canFreeze below keeps it from freezing.
        return false;
    }

    @Override
    public boolean canFreeze() {
        return false;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.SKELETON_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.SKELETON_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.SKELETON_DEATH;
    }

    @Override
    protected SoundEvent getStepSound() {
        return SoundEvents.SKELETON_STEP;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Plays the vanilla step sound louder and at half pitch.
        this.playSound(SoundEvents.SKELETON_STEP, 1.4F, 0.5F);
    }

    @Override
    protected float getSoundVolume() {
        return 2.5F;
    }

    @Override
    public float getVoicePitch() {
        // Pitch is 0.6 with a random spread of ±0.04.
        return 0.6F + (getRandom().nextFloat() - 0.5F) * 0.08F;
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData spawnGroupData) {
        // Clears any armour or off-hand item the parent may have rolled, forces the bow back into
        // the main hand and turns off loot pickup so the bow cannot be swapped out.
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData);
        this.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        this.equipPermanentBow();
        this.setCanPickUpLoot(false);
        return result;
    }

    private void equipPermanentBow() {
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
        // A drop chance of 0 means the bow never drops on death.
        this.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt(TSUNAMI_SHOT_COUNT_NBT, this.normalShotsSinceTsunami);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Clamped to 0..NORMAL_SHOTS_PER_TSUNAMI; a missing tag reads as 0.
        this.normalShotsSinceTsunami = Mth.clamp(tag.getInt(TSUNAMI_SHOT_COUNT_NBT), 0, NORMAL_SHOTS_PER_TSUNAMI);
        this.equipPermanentBow();
    }

    @Override
    public void aiStep() {
        // Parent AI runs first; everything below runs only on the server and stops once the giant
        // is dying.
        super.aiStep();
        Level level = level();
        if (!(level instanceof ServerLevel serverLevel) || this.isDeadOrDying()) return;
        ColossusGiants.watch(this);
        // Mientras lo transporta un colosal no hay IA propia ni regeneración.
        if (ColossusCarrierEntity.carried(this)) return;

        // Regenerates 35 health once per second (every 20 ticks) until full.
        if (this.tickCount % 20 == 0 && this.getHealth() < this.getMaxHealth()) {
            this.heal(35.0F);
        }
        if (this.meleeAttackTicks > 0) this.meleeAttackTicks--;
        tickCooldowns();
        // Rain fall runs before target handling, so a pending strike keeps falling even if the
        // target is lost or another action starts.
        tickRainfall(serverLevel);

        LivingEntity target = updateTargetAwareness(serverLevel);
        // Vault and land run even without a target, so a leap always finishes once started.
        if (action == ACTION_VAULT || action == ACTION_LAND) {
            tickAction(serverLevel, target);
            return;
        }
        // Losing the target cancels any other action and resets every combat mode, obstacle
        // tracking and the bow draw.
        if (target == null) {
            if (action != ACTION_NONE) endAction();
            resetObstacleTracking();
            this.retreatingForSpace = false;
            this.meleeCharging = false;
            this.holdingGround = false;
            this.noSightTicks = 0;
            setAggressive(false);
            stopBowDraw();
            setStance(STANCE_IDLE);
            return;
        }

        setAggressive(true);
        // A running action owns the tick; movement and shots resume only after it ends.
        if (action != ACTION_NONE) {
            tickAction(serverLevel, target);
            return;
        }
        this.getLookControl().setLookAt(target, 30.0F, 30.0F);

        boolean hasLineOfSight = hasLineOfSight(target);
        // Counts ticks without sight; chooseSpecial reads this for the hidden-target rain trigger.
        this.noSightTicks = hasLineOfSight ? 0 : this.noSightTicks + 1;
        // Movement progress is sampled every 10 ticks, so tiny per-tick movement does not read as
        // stuck.
        if (this.tickCount % BLOCKED_CHECK_INTERVAL == 0) {
            updateBlockedState(target, hasLineOfSight);
        }
        // Runs every tick, but acts only when terrainBlocked is set and its countdown has expired.
        handleObstacleBreaking(serverLevel, target);

        double horizontalDistance = horizontalDistanceTo(target);
        double verticalGap = verticalGapTo(target);
        // Without sight neither melee nor retreat can start, and both stop; control falls through
        // to maintainCombatDistance, which then walks toward the target.
        if (!hasLineOfSight) {
            this.meleeCharging = false;
            this.retreatingForSpace = false;
        } else {
            // Example: at 14 blocks with a 2-block vertical gap the charge starts, and it
            // continues until the distance reaches 20 or the gap exceeds 4.
            if (!this.meleeCharging
                    && horizontalDistance <= MELEE_CHARGE_START_DISTANCE
                    && verticalGap <= MELEE_CHARGE_MAX_VERTICAL_GAP) {
                this.meleeCharging = true;
                this.retreatingForSpace = false;
            } else if (this.meleeCharging
                    && (horizontalDistance >= MELEE_CHARGE_RELEASE_DISTANCE
                    || verticalGap > MELEE_CHARGE_RELEASE_VERTICAL_GAP)) {
                this.meleeCharging = false;
            }

            if (!this.meleeCharging) {
                // Retreat starts below 32 blocks only where shots would be allowed and no
                // suppression is active; it stops at 40 blocks or when the geometry fails.
                boolean validRangedHeight = isValidRangedGeometry(horizontalDistance, verticalGap, false);
                if (validRangedHeight && !this.retreatingForSpace && this.retreatSuppressedTicks <= 0
                        && horizontalDistance < RETREAT_START_DISTANCE) {
                    beginRetreat();
                } else if (this.retreatingForSpace && (!validRangedHeight || horizontalDistance >= RETREAT_RELEASE_DISTANCE)) {
                    this.retreatingForSpace = false;
                }
            }
        }

        // Melee and retreat each return early, so neither a shot nor a special is tried during
        // them.
        if (this.meleeCharging) {
            // Carga cuerpo a cuerpo: baja el arco y persigue al objetivo.
            this.holdingGround = false;
            stopBowDraw();
            setStance(STANCE_MELEE);
            tickMeleeCharge(target);
            return;
        }
        if (this.retreatingForSpace) {
            this.holdingGround = false;
            stopBowDraw();
            setStance(STANCE_RETREAT);
            // While retreating, a vault is tried first when its cooldown and the special gap
            // allow; a failed try sets a 40-tick vault cooldown inside tryStartVault.
            if (this.vaultCooldown <= 0 && this.specialGap <= 0
                    && tryStartVault(serverLevel, target)) {
                return;
            }
            // The retreat path is rebuilt every 5 ticks, away from the target's current position.
            if (--this.retreatRepathTicks <= 0) {
                retreatAwayFrom(target);
                this.retreatRepathTicks = 5;
            }
            checkRetreatProgress();
            return;
        }
        // Combat distance is rechecked every 5 ticks, while strafing and the bow draw run every
        // tick.
        if (this.tickCount % COMBAT_MOVE_INTERVAL == 0) {
            maintainCombatDistance(target, hasLineOfSight, horizontalDistance, verticalGap);
        }
        // Strafing happens only while holdingGround is set, which maintainCombatDistance decides.
        if (this.holdingGround) tickStrafe(target);
        ensureBowDrawn();

        // Specials take priority over plain shots, and starting one ends this tick.
        if (this.specialGap <= 0 && chooseSpecial(serverLevel, target, horizontalDistance, verticalGap, hasLineOfSight)) return;
        // Repeats shootGiantArrow's checks plus the 92-block range and the 2-tick rhythm; only a
        // shot that actually spawned counts toward the tsunami.
        if (horizontalDistance <= TSUNAMI_MAX_DISTANCE
                && isValidRangedGeometry(horizontalDistance, verticalGap, false)
                && hasLineOfSight && this.tickCount % NORMAL_SHOT_INTERVAL == 0
                && shootGiantArrow(serverLevel, target, false, 0.0D)) {
            this.normalShotsSinceTsunami = Math.min(NORMAL_SHOTS_PER_TSUNAMI, this.normalShotsSinceTsunami + 1);
        }
        // Shows the firing stance for 6 ticks after any arrow, and the aiming stance otherwise.
        setStance(this.tickCount - this.lastShotTick <= 6 ? STANCE_FIRING : STANCE_AIM);
    }

    @Override
    public void performRangedAttack(LivingEntity target, float distanceFactor) {
        // Los disparos los gestiona aiStep.
    }

    /**
     * Each cooldown counts down once per server tick while the giant is not carried, and stops at
     * 0.
     */
    private void tickCooldowns() {
        if (this.rainCooldown > 0) this.rainCooldown--;
        if (this.ballistaCooldown > 0) this.ballistaCooldown--;
        if (this.vaultCooldown > 0) this.vaultCooldown--;
        if (this.specialGap > 0) this.specialGap--;
        if (this.retreatSuppressedTicks > 0) this.retreatSuppressedTicks--;
    }

    private void maintainCombatDistance(LivingEntity target, boolean hasLineOfSight, double distance, double verticalGap) {
        // Checks run in order: without sight or with bad geometry, walk straight to the target at
        // speed 1.0; beyond 48 blocks, approach at 0.95; otherwise stop once and hold ground,
        // leaving movement to tickStrafe.
        if (!hasLineOfSight || !isValidRangedGeometry(distance, verticalGap, false)) {
            this.holdingGround = false;
            this.getNavigation().moveTo(target, 1.0D);
            return;
        }
        if (distance > APPROACH_START_DISTANCE) {
            this.holdingGround = false;
            this.getNavigation().moveTo(target, 0.95D);
            return;
        }
        // Navigation stops only on the switch into holding, and strafeSwitchTicks of 0 makes
        // tickStrafe pick a direction on its next call.
        if (!this.holdingGround) {
            this.holdingGround = true;
            this.strafeSwitchTicks = 0;
            this.getNavigation().stop();
        }
    }

    private void tickStrafe(LivingEntity target) {
        // A new direction is picked when the timer runs out or on wall contact; a wall reverses
        // the current direction, otherwise nextInt(3) - 1 gives -1, 0 or 1. The next switch comes
        // after 50 to 119 ticks.
        if (--this.strafeSwitchTicks <= 0 || this.horizontalCollision) {
            int roll = this.getRandom().nextInt(3);
            this.strafeDirection = this.horizontalCollision ? -this.strafeDirection : roll - 1;
            this.strafeSwitchTicks = 50 + this.getRandom().nextInt(70);
        }
        // Navigation is stopped every tick so pathing does not fight the strafe input.
        this.getNavigation().stop();
        if (this.strafeDirection != 0) this.getMoveControl().strafe(0.0F, this.strafeDirection * STRAFE_SPEED);
        lookAt(target, 30.0F, 30.0F);
    }

    private void beginRetreat() {
        this.retreatingForSpace = true;
        // A repath counter of 0 makes the first retreat tick issue a path at once, and the sample
        // position starts the progress checks from here.
        this.retreatRepathTicks = 0;
        this.retreatStuckChecks = 0;
        this.retreatSampleX = this.getX();
        this.retreatSampleZ = this.getZ();
    }

    private void retreatAwayFrom(LivingEntity target) {
        // The direction runs from the target to the giant, so moving along it increases the
        // distance; the point 20 blocks along it is sent to navigation at the current Y.
        Vec3 away = horizontalDirection(target.position(), this.position());
        double retreatDistance = 20.0D;
        double speed = 1.15D;
        this.getNavigation().moveTo(this.getX() + away.x * retreatDistance, this.getY(), this.getZ() + away.z * retreatDistance, speed);
    }

    private void checkRetreatProgress() {
        // Samples every 10 ticks; moving less than 0.6 blocks (0.36 squared) counts as stuck.
        // Example: three samples in a row of 0.4 blocks each reach the limit of 3 and end the
        // retreat for 100 ticks.
        if (this.tickCount % 10 != 0) return;
        double dx = this.getX() - this.retreatSampleX;
        double dz = this.getZ() - this.retreatSampleZ;
        this.retreatSampleX = this.getX();
        this.retreatSampleZ = this.getZ();
        this.retreatStuckChecks = dx * dx + dz * dz < 0.36D ? this.retreatStuckChecks + 1 : 0;
        if (this.retreatStuckChecks < RETREAT_STUCK_LIMIT) return;
        this.retreatingForSpace = false;
        this.retreatSuppressedTicks = RETREAT_SUPPRESS_TICKS;
        this.retreatStuckChecks = 0;
        this.getNavigation().stop();
    }

    private void tickMeleeCharge(LivingEntity target) {
        // The path is re-issued every tick at speed 1.55, so the chase follows a moving target.
        this.getNavigation().moveTo(target, MELEE_CHARGE_SPEED);
        this.getLookControl().setLookAt(target, 45.0F, 45.0F);
        // The cooldown is set even when doHurtTarget fails, so a failed hit also waits 10 ticks;
        // the swing and knockback follow only a successful hit.
        if (this.meleeAttackTicks > 0 || !isWithinMeleeAttackRange(target)) return;
        if (this.doHurtTarget(target)) {
            this.swing(InteractionHand.MAIN_HAND);
            applyGiantMeleeKnockback(target);
        }
        this.meleeAttackTicks = MELEE_ATTACK_INTERVAL;
    }

    /**
     * Empuje fuerte, sobre todo horizontal, tras un golpe cuerpo a cuerpo acertado, con sonido de impacto.
     */
    private void applyGiantMeleeKnockback(LivingEntity target) {
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        Vec3 push = new Vec3(dx, 0.0D, dz);
        // Overlapping centres give no direction, so a random horizontal one is used before
        // normalising.
        if (push.horizontalDistanceSqr() < 0.0001D) {
            push = new Vec3(this.getRandom().nextDouble() - 0.5D, 0.0D, this.getRandom().nextDouble() - 0.5D);
        }
        push = push.normalize();
        // hurtMarked hace que el servidor envíe la nueva velocidad al cliente.
        target.push(push.x * MELEE_HORIZONTAL_KNOCKBACK, MELEE_VERTICAL_KNOCKBACK, push.z * MELEE_HORIZONTAL_KNOCKBACK);
        target.hurtMarked = true;

        Level level = this.level();
        BlockPos at = this.blockPosition();
        level.playSound(null, at, SoundEvents.IRON_GOLEM_ATTACK, SoundSource.HOSTILE, 2.4F, 0.45F);
        level.playSound(null, at, SoundEvents.BONE_BLOCK_BREAK, SoundSource.HOSTILE, 2.4F, 0.5F);
    }

    @Override
    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        // Sight is required, so a target behind a wall is never hit even when the boxes touch.
        if (target == null || !target.isAlive() || !hasLineOfSight(target)) return false;

        AABB self = this.getBoundingBox();
        AABB foe = target.getBoundingBox();
        // Example: boxes 2 blocks apart on X that overlap on Y and Z give gaps of 2, 0 and 0,
        // which is within reach.
        double gapX = axisGap(self.minX, self.maxX, foe.minX, foe.maxX);
        double gapY = axisGap(self.minY, self.maxY, foe.minY, foe.maxY);
        double gapZ = axisGap(self.minZ, self.maxZ, foe.minZ, foe.maxZ);

        return gapX <= MELEE_REACH_HORIZONTAL
                && gapY <= MELEE_REACH_VERTICAL
                && gapZ <= MELEE_REACH_HORIZONTAL;
    }

    private double horizontalDistanceTo(LivingEntity target) {
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Zero when the boxes overlap vertically, which makes any horizontal distance valid in
     * isValidRangedGeometry.
     */
    private double verticalGapTo(LivingEntity target) {
        AABB self = this.getBoundingBox();
        AABB foe = target.getBoundingBox();
        return axisGap(self.minY, self.maxY, foe.minY, foe.maxY);
    }

    /**
     * A gap above maxGap always fails and a gap of 0 always passes; otherwise gap divided by
     * horizontal distance must stay within maxSlope. Example: a gap of 10 at 20 blocks is a slope
     * of 0.5, valid for normal shots (0.75) but not for the tsunami (0.45).
     */
    private boolean isValidRangedGeometry(double horizontalDistance, double verticalGap, boolean tsunami) {
        double maxGap = tsunami ? TSUNAMI_MAX_VERTICAL_GAP : NORMAL_MAX_VERTICAL_GAP;
        double maxSlope = tsunami ? TSUNAMI_MAX_VERTICAL_SLOPE : NORMAL_MAX_VERTICAL_SLOPE;
        if (verticalGap > maxGap) return false;
        if (verticalGap <= 0.0D) return true;
        // The floor of 0.001 avoids division by zero when the target is directly above or below.
        double safeHorizontal = Math.max(0.001D, horizontalDistance);
        return verticalGap / safeHorizontal <= maxSlope;
    }

    /**
     * Distance between two intervals on one axis, or 0 when they overlap.
     */
    private static double axisGap(double minA, double maxA, double minB, double maxB) {
        if (maxA < minB) return minB - maxA;
        if (maxB < minA) return minA - maxB;
        return 0.0D;
    }

    /**
     * Returns a unit horizontal vector from the first point to the second, or a random one when
     * the two share X and Z.
     */
    private Vec3 horizontalDirection(Vec3 from, Vec3 to) {
        Vec3 direction = new Vec3(to.x - from.x, 0.0D, to.z - from.z);
        if (direction.horizontalDistanceSqr() < 0.0001D) {
            direction = new Vec3(this.getRandom().nextDouble() - 0.5D, 0.0D, this.getRandom().nextDouble() - 0.5D);
        }
        return direction.normalize();
    }

    /**
     * Splash filter: excludes the giant itself, dead entities and other giants; accepts players
     * only outside creative and spectator; counts the current target and any mob targeting this
     * giant; spares any other Enemy but hits non-hostile mobs.
     */
    private boolean isFoe(LivingEntity entity) {
        if (entity == this || !entity.isAlive() || entity instanceof AncientGiantSkeletonEntity) return false;
        if (entity instanceof Player player) return !player.isCreative() && !player.isSpectator();
        if (entity == this.getTarget()) return true;
        if (entity instanceof Mob mob && mob.getTarget() == this) return true;
        return !(entity instanceof Enemy);
    }

    /**
     * Starts a draw only if none is running, so calling this every tick keeps one continuous draw.
     */
    private void ensureBowDrawn() {
        if (!this.isUsingItem() && this.getMainHandItem().is(Items.BOW)) {
            this.startUsingItem(InteractionHand.MAIN_HAND);
        }
    }

    /**
     * Cancels any draw in progress, so a special begins from a fresh pull.
     */
    private void restartBowDraw() {
        stopBowDraw();
        ensureBowDrawn();
    }

    private void stopBowDraw() {
        if (this.isUsingItem()) this.stopUsingItem();
    }

    private Vec3 bowMuzzle() {
        // Forward comes from head yaw only, ignoring pitch, so the muzzle stays 7 blocks up at a
        // fixed offset from the body.
        Vec3 forward = Vec3.directionFromRotation(0.0F, this.yHeadRot);
        // Boca del arco: por delante del cuerpo, desplazada a un lado y a la altura de las manos.
        double rightX = -forward.z;
        double rightZ = forward.x;
        Vec3 muzzle = new Vec3(
                this.getX() + forward.x * 2.8D + rightX * 1.2D,
                this.getY() + 7.0D,
                this.getZ() + forward.z * 2.8D + rightZ * 1.2D
        );
        BlockPos blocked = BlockPos.containing(muzzle);
        // Si la boca queda dentro de un bloque sólido, se dispara desde el eje del cuerpo.
        if (!this.level().getBlockState(blocked).getCollisionShape(this.level(), blocked).isEmpty()) {
            return new Vec3(this.getX(), this.getY() + 7.2D, this.getZ());
        }
        return muzzle;
    }

    private boolean shootGiantArrow(ServerLevel level, LivingEntity target, boolean tsunamiArrow, double lateralOffset) {
        // Returns false without spawning when the target is gone, unseen or outside the geometry
        // limits for this arrow type, so callers can tell whether a shot happened.
        if (target == null || !target.isAlive() || !hasLineOfSight(target)) return false;
        double horizontalDistance = horizontalDistanceTo(target);
        double verticalGap = verticalGapTo(target);
        if (!isValidRangedGeometry(horizontalDistance, verticalGap, tsunamiArrow)) return false;

        Vec3 muzzle = bowMuzzle();
        // Ground life of 40 ticks and no flight limit; because this giant owns the arrow, hurt
        // makes other giants ignore it.
        GiantArrow arrow = new GiantArrow(level, this, ARROW_GROUND_LIFE, 0, false);
        arrow.setBaseDamage(tsunamiArrow ? TSUNAMI_ARROW_BASE_DAMAGE : NORMAL_ARROW_BASE_DAMAGE);
        arrow.setCritArrow(tsunamiArrow);
        arrow.moveTo(muzzle.x, muzzle.y, muzzle.z, this.getYRot(), this.getXRot());

        double aimX = target.getX();
        double aimZ = target.getZ();
        // A non-zero offset shifts the aim point sideways, perpendicular to the line from the
        // giant to the target; an offset of 2.5 aims 2.5 blocks to one side at any range.
        if (lateralOffset != 0.0D && horizontalDistance > 0.001D) {
            double lineX = (target.getX() - this.getX()) / horizontalDistance;
            double lineZ = (target.getZ() - this.getZ()) / horizontalDistance;
            aimX += -lineZ * lateralOffset;
            aimZ += lineX * lateralOffset;
        }
        // dx and dz are measured from the arrow's spawn point rather than the body, because the
        // muzzle is offset.
        double dx = aimX - arrow.getX();
        double dz = aimZ - arrow.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        float velocity = tsunamiArrow ? TSUNAMI_ARROW_VELOCITY : NORMAL_ARROW_VELOCITY;
        // Aims at 55% of the target's height, raised by arrowDrop to offset gravity over the
        // horizontal distance.
        double aimY = target.getY(0.55D);
        double dy = aimY - muzzle.y + arrowDrop(horizontal, velocity);
        arrow.shoot(dx, dy, dz, velocity, tsunamiArrow ? TSUNAMI_ARROW_INACCURACY : NORMAL_ARROW_INACCURACY);
        level.addFreshEntity(arrow);
        this.lastShotTick = this.tickCount;

        level.playSound(null, this.blockPosition(), SoundEvents.SKELETON_SHOOT, SoundSource.HOSTILE,
                tsunamiArrow ? 1.35F : 1.15F, (tsunamiArrow ? 0.65F : 0.8F) + this.getRandom().nextFloat() * 0.2F);
        return true;
    }

    /**
     * Extra aim height for a given distance and speed: 0.0285·h²/v². Example: 40 blocks at speed
     * 2.5 gives 0.0285·1600/6.25 ≈ 7.3 blocks.
     */
    private static double arrowDrop(double horizontal, float velocity) {
        return 0.0285D * horizontal * horizontal / (velocity * velocity);
    }

    // ==== acciones =============================================================================

    private boolean chooseSpecial(ServerLevel level, LivingEntity target, double horizontal, double verticalGap, boolean hasLineOfSight) {
        // Specials start only on ground and out of water. Priority: rain after 30 ticks without
        // sight, then ballista when the target is visible at 30 to 92 blocks, then rain on a
        // 1-in-3 roll per tick when visible, then tsunami.
        if (!this.onGround() || this.isInWater()) return false;
        // Rain needs 16 to 92 blocks horizontally, at most 12 blocks of feet-height difference and
        // no strike already pending.
        boolean rainGeometry = horizontal >= RAIN_MIN_DISTANCE && horizontal <= TSUNAMI_MAX_DISTANCE
                && Math.abs(target.getY() - this.getY()) <= WALL_SENSE_VERTICAL;
        if (this.rainCooldown <= 0 && rainGeometry && !isRainActive()
                && this.noSightTicks >= RAIN_HIDDEN_TRIGGER_TICKS) {
            startRain(level, target);
            return true;
        }
        if (this.ballistaCooldown <= 0 && hasLineOfSight && horizontal >= BALLISTA_MIN_DISTANCE
                && horizontal <= TSUNAMI_MAX_DISTANCE && isValidRangedGeometry(horizontal, verticalGap, false)) {
            startBallista(level, target);
            return true;
        }
        if (this.rainCooldown <= 0 && rainGeometry && !isRainActive()
                && hasLineOfSight && this.getRandom().nextInt(3) == 0) {
            startRain(level, target);
            return true;
        }
        if (canStartArrowTsunami(target, horizontal, verticalGap, hasLineOfSight)) {
            startTsunami(level, target);
            return true;
        }
        return false;
    }

    private void startAction(int newAction, LivingEntity target) {
        // Each start bumps and syncs the serial, stops navigation, clears goal controls at once
        // and sets the aim stance; actionAge restarts at 0, including the switch from vault to
        // land.
        this.action = newAction;
        this.actionAge = 0;
        this.actionTargetUuid = target == null ? null : target.getUUID();
        this.actionSerial = (this.actionSerial + 1) & 0x0FFFFFFF;
        this.entityData.set(DATA_ACTION_STATE, (this.actionSerial << 3) | newAction);
        this.holdingGround = false;
        this.getNavigation().stop();
        setStance(STANCE_AIM);
        updateControlFlags();
    }

    private void endAction() {
        // Ending keeps the serial with action bits 0, so clients receive a new value and can start
        // their fade; specialGap becomes at least 40 ticks.
        this.action = ACTION_NONE;
        this.actionAge = 0;
        this.actionTargetUuid = null;
        this.specialGap = Math.max(this.specialGap, SPECIAL_GAP_TICKS);
        this.entityData.set(DATA_ACTION_STATE, this.actionSerial << 3);
        updateControlFlags();
    }

    private LivingEntity actionTarget(ServerLevel level) {
        // Resolves the stored UUID only in this level, and only if the entity is alive.
        if (this.actionTargetUuid == null) return null;
        Entity entity = level.getEntity(this.actionTargetUuid);
        return entity instanceof LivingEntity living && living.isAlive() ? living : null;
    }

    private void tickAction(ServerLevel level, LivingEntity target) {
        this.actionAge++;
        // Navigation is stopped on every action tick, so the giant moves only through the vault's
        // own velocity.
        this.getNavigation().stop();
        switch (this.action) {
            case ACTION_TSUNAMI -> {
                if (target == null) {
                    endAction();
                    return;
                }
                tickTsunami(level, target);
            }
            // The rain volley accepts a null target and then fires its sky arrows without fixing a
            // strike point.
            case ACTION_RAIN -> tickRainVolley(level, target);
            case ACTION_BALLISTA -> {
                if (target == null) {
                    endAction();
                    return;
                }
                tickBallista(level, target);
            }
            // A vault falls back to the stored target UUID so the mid-air fan can still aim.
            case ACTION_VAULT -> tickVault(level, target != null ? target : actionTarget(level));
            case ACTION_LAND -> {
                if (this.actionAge >= LAND_TOTAL_TICKS) endAction();
            }
            // Unknown action ids end immediately.
            default -> endAction();
        }
    }

    private void setStance(int stance) {
        // Writes only on change, so the synced byte is not marked dirty every tick.
        if (this.entityData.get(DATA_STANCE) != (byte) stance) {
            this.entityData.set(DATA_STANCE, (byte) stance);
        }
    }

    // ---- tsunami ----

    private boolean canStartArrowTsunami(LivingEntity target, double horizontalDistance, double verticalGap,
                                         boolean hasLineOfSight) {
        // Requires 30 plain shots, a distance of 40 to 92 blocks, the stricter tsunami geometry
        // and sight.
        return target != null && target.isAlive()
                && this.normalShotsSinceTsunami >= NORMAL_SHOTS_PER_TSUNAMI
                && horizontalDistance >= RETREAT_RELEASE_DISTANCE
                && horizontalDistance <= TSUNAMI_MAX_DISTANCE
                && isValidRangedGeometry(horizontalDistance, verticalGap, true)
                && hasLineOfSight;
    }

    private void startTsunami(ServerLevel level, LivingEntity target) {
        startAction(ACTION_TSUNAMI, target);
        // The counter resets here, so the next tsunami needs another 30 plain shots.
        this.normalShotsSinceTsunami = 0;
        this.tsunamiLostSightTicks = 0;
        this.tsunamiSweepSign = this.getRandom().nextBoolean() ? 1 : -1;
        restartBowDraw();
        level.playSound(null, this.blockPosition(), SoundEvents.SKELETON_AMBIENT, SoundSource.HOSTILE, 2.2F, 0.45F);
    }

    private void tickTsunami(ServerLevel level, LivingEntity target) {
        this.getLookControl().setLookAt(target, 45.0F, 45.0F);
        double horizontal = horizontalDistanceTo(target);
        double verticalGap = verticalGapTo(target);
        // A target beyond follow range, closer than 32 blocks, or outside the tsunami geometry
        // ends the tsunami at once.
        if (!isWithinFollowRange(target) || horizontal < RETREAT_START_DISTANCE
                || !isValidRangedGeometry(horizontal, verticalGap, true)) {
            endAction();
            return;
        }

        // A brief loss of sight pauses firing; 20 ticks without sight in a row cancel the action.
        boolean hasLineOfSight = hasLineOfSight(target);
        if (hasLineOfSight) {
            this.tsunamiLostSightTicks = 0;
        } else {
            this.tsunamiLostSightTicks++;
            if (this.tsunamiLostSightTicks >= TSUNAMI_LOST_SIGHT_CANCEL_TICKS) {
                endAction();
                return;
            }
        }

        // Telegraph phase, ages 1 to 20: crit particles every other tick and a loading sound at
        // age 20, with no arrows.
        if (this.actionAge <= TSUNAMI_TELEGRAPH_TICKS) {
            if (this.actionAge % 2 == 0) {
                Vec3 muzzle = bowMuzzle();
                level.sendParticles(ParticleTypes.CRIT, muzzle.x, muzzle.y, muzzle.z,
                        8, 1.0D, 0.9D, 1.0D, 0.08D);
            }
            if (this.actionAge == TSUNAMI_TELEGRAPH_TICKS) {
                level.playSound(null, this.blockPosition(), SoundEvents.CROSSBOW_LOADING_END.value(),
                        SoundSource.HOSTILE, 3.0F, 0.5F);
            }
            return;
        }

        // elapsed is 0 at age 21; volleys fire at elapsed 0, 3, …, 69, so 24 volleys of two arrows
        // when every shot passes its checks. Example: at elapsed 33 progress is 33/69 ≈ 0.48, so
        // the second arrow aims about -0.35 times tsunamiSweepSign blocks to the side.
        int elapsed = this.actionAge - TSUNAMI_TELEGRAPH_TICKS - 1;
        if (hasLineOfSight && elapsed % TSUNAMI_ARROW_INTERVAL == 0) {
            float progress = Mth.clamp(elapsed / (float) (TSUNAMI_BURST_TICKS - 1), 0.0F, 1.0F);
            double sweep = this.tsunamiSweepSign * Mth.lerp(progress, -TSUNAMI_SWEEP_HALF_WIDTH, TSUNAMI_SWEEP_HALF_WIDTH);
            shootGiantArrow(level, target, true, 0.0D);
            shootGiantArrow(level, target, true, sweep);
        }
        // Age 90 fires its volley first (elapsed 69) and then ends.
        if (this.actionAge >= TSUNAMI_TOTAL_TICKS) endAction();
    }

    // ---- lluvia de flechas ----

    private boolean isRainActive() {
        // A pending or falling strike blocks a new rain start.
        return this.rainCenter != null;
    }

    private void startRain(ServerLevel level, LivingEntity target) {
        startAction(ACTION_RAIN, target);
        // Rain cooldown of 320 to 439 ticks, set at start so an aborted draw still uses it up.
        this.rainCooldown = 320 + this.getRandom().nextInt(120);
        restartBowDraw();
        level.playSound(null, this.blockPosition(), SoundEvents.SKELETON_AMBIENT, SoundSource.HOSTILE, 3.0F, 0.5F);
    }

    private void tickRainVolley(ServerLevel level, LivingEntity target) {
        if (target != null) {
            // During the draw, a target within 15 blocks aborts the rain; after the draw the
            // volley continues regardless.
            if (this.actionAge <= RAIN_DRAW_TICKS && horizontalDistanceTo(target) < 15.0D) {
                endAction();
                return;
            }
            // Looks 30 blocks above eye level over the target, pointing the bow skyward.
            this.getLookControl().setLookAt(target.getX(), this.getEyeY() + 30.0D, target.getZ());
        }
        // At age 17 the strike point is fixed at the target's feet; later movement does not move
        // the circle, but the aimed arrow in tickRainfall still follows the target while it stays
        // inside.
        if (this.actionAge == RAIN_DRAW_TICKS + 1 && target != null) {
            this.rainCenter = target.position();
            this.rainWarningTicks = RAIN_WARNING_TICKS;
            this.rainFallTicks = 0;
            level.playSound(null, this.blockPosition(), SoundEvents.CROSSBOW_SHOOT, SoundSource.HOSTILE, 3.0F, 0.5F);
            level.playSound(null, BlockPos.containing(this.rainCenter), SoundEvents.SKELETON_AMBIENT,
                    SoundSource.HOSTILE, 2.0F, 0.4F);
        }
        // Ages 17 through 28 each fire one sky arrow, 12 in all.
        if (this.actionAge > RAIN_DRAW_TICKS && this.actionAge <= RAIN_DRAW_TICKS + RAIN_VOLLEY_TICKS) fireSkyArrow(level);
        if (this.actionAge >= RAIN_TOTAL_TICKS) endAction();
    }

    private void fireSkyArrow(ServerLevel level) {
        Vec3 muzzle = bowMuzzle();
        // Flecha decorativa hacia el cielo: desaparece en vuelo a los 22 ticks.
        GiantArrow arrow = new GiantArrow(level, this, 40, 22, false);
        arrow.setBaseDamage(RAIN_ARROW_BASE_DAMAGE);
        // The pitch of -80 only sets the initial orientation; shoot then sets a mostly upward
        // velocity with a small lean toward the rain centre.
        arrow.moveTo(muzzle.x, muzzle.y, muzzle.z, this.getYRot(), -80.0F);
        double towardX = 0.0D;
        double towardZ = 0.0D;
        if (this.rainCenter != null) {
            Vec3 toward = horizontalDirection(this.position(), this.rainCenter);
            towardX = toward.x * 0.25D;
            towardZ = toward.z * 0.25D;
        }
        // Speed 3.2 with wide scatter of 4.0; the lean is a quarter of the unit direction toward
        // the centre.
        arrow.shoot(towardX, 1.0D, towardZ, 3.2F, 4.0F);
        level.addFreshEntity(arrow);
        this.lastShotTick = this.tickCount;
        level.playSound(null, this.blockPosition(), SoundEvents.SKELETON_SHOOT, SoundSource.HOSTILE,
                1.4F, 0.6F + this.getRandom().nextFloat() * 0.2F);
    }

    private void tickRainfall(ServerLevel level) {
        if (this.rainCenter == null) return;
        // The warning phase counts down 26 ticks with no arrows; on the tick it reaches 0 it arms
        // 40 fall ticks and plays the launch sound at the centre.
        if (this.rainWarningTicks > 0) {
            this.rainWarningTicks--;
            if (this.rainWarningTicks == 0) {
                this.rainFallTicks = RAIN_FALL_TICKS;
                level.playSound(null, BlockPos.containing(this.rainCenter), SoundEvents.ARROW_SHOOT,
                        SoundSource.HOSTILE, 3.0F, 0.5F);
            }
            return;
        }
        // Handles a strike whose fall has already finished.
        if (this.rainFallTicks <= 0) {
            this.rainCenter = null;
            return;
        }
        this.rainFallTicks--;
        for (int i = 0; i < RAIN_ARROWS_PER_TICK; i++) spawnRainArrow(level, null);
        // The extra aimed arrow uses the current target, which need not be the one the rain was
        // aimed at.
        LivingEntity victim = this.getTarget();
        if (victim != null && victim.isAlive() && isInsideRainCircle(victim)) spawnRainArrow(level, victim);
        // Cleared on the last fall tick so isRainActive turns false right away.
        if (this.rainFallTicks == 0) this.rainCenter = null;
    }

    private boolean isInsideRainCircle(LivingEntity entity) {
        double dx = entity.getX() - this.rainCenter.x;
        double dz = entity.getZ() - this.rainCenter.z;
        // Inside means within 7 blocks horizontally and 6 blocks vertically of the centre.
        return dx * dx + dz * dz <= RAIN_RADIUS * RAIN_RADIUS && Math.abs(entity.getY() - this.rainCenter.y) <= 6.0D;
    }

    private void spawnRainArrow(ServerLevel level, LivingEntity focus) {
        double x;
        double z;
        if (focus != null) {
            // Aimed arrows land near the victim with a normal spread whose standard deviation is 1
            // block.
            x = focus.getX() + this.getRandom().nextGaussian() * RAIN_FOCUS_SPREAD;
            z = focus.getZ() + this.getRandom().nextGaussian() * RAIN_FOCUS_SPREAD;
        } else {
            // Taking the square root of a uniform sample spreads points evenly over the disc's
            // area instead of bunching them at the centre.
            double angle = this.getRandom().nextDouble() * Math.PI * 2.0D;
            double radius = RAIN_RADIUS * Math.sqrt(this.getRandom().nextDouble());
            x = this.rainCenter.x + Math.cos(angle) * radius;
            z = this.rainCenter.z + Math.sin(angle) * radius;
        }
        double y = this.rainCenter.y + RAIN_HEIGHT;
        BlockPos blocked = BlockPos.containing(x, y, z);
        // Spawn points 26 blocks up that are unloaded or inside a solid block are skipped, so
        // fewer arrows fall under a roof.
        if (!level.isLoaded(blocked) || !level.getBlockState(blocked).getCollisionShape(level, blocked).isEmpty()) return;

        GiantArrow arrow = new GiantArrow(level, this, 40, 0, false);
        arrow.setBaseDamage(RAIN_ARROW_BASE_DAMAGE);
        arrow.moveTo(x, y, z, 0.0F, 90.0F);
        // Nearly vertical fall at speed 2, with a horizontal jitter of at most 0.04 per axis
        // before normalising.
        arrow.shoot((this.getRandom().nextDouble() - 0.5D) * 0.08D, -1.0D,
                (this.getRandom().nextDouble() - 0.5D) * 0.08D, 2.0F, 1.0F);
        level.addFreshEntity(arrow);
    }

    // ---- ballista ----

    private void startBallista(ServerLevel level, LivingEntity target) {
        startAction(ACTION_BALLISTA, target);
        // Ballista cooldown of 220 to 299 ticks.
        this.ballistaCooldown = 220 + this.getRandom().nextInt(80);
        restartBowDraw();
        level.playSound(null, this.blockPosition(), SoundEvents.CROSSBOW_LOADING_MIDDLE.value(), SoundSource.HOSTILE,
                3.0F, 0.4F);
    }

    private void tickBallista(ServerLevel level, LivingEntity target) {
        this.getLookControl().setLookAt(target, 45.0F, 45.0F);
        // A target within 15 blocks aborts the ballista at any stage, even after firing.
        if (horizontalDistanceTo(target) < 15.0D) {
            endAction();
            return;
        }
        if (this.actionAge < BALLISTA_DRAW_TICKS) {
            if (this.actionAge % 2 == 0) {
                Vec3 muzzle = bowMuzzle();
                level.sendParticles(ParticleTypes.ENCHANTED_HIT, muzzle.x, muzzle.y, muzzle.z,
                        6, 0.6D, 0.6D, 0.6D, 0.02D);
            }
            // Two loading clicks rising in pitch: 0.47 at age 12 and 0.57 at age 22.
            if (this.actionAge == 12 || this.actionAge == 22) {
                level.playSound(null, this.blockPosition(), SoundEvents.CROSSBOW_LOADING_MIDDLE.value(),
                        SoundSource.HOSTILE, 3.0F, 0.35F + this.actionAge * 0.01F);
            }
            return;
        }
        // Only age 30 fires, and only if sight and normal geometry still hold; otherwise the shot
        // is skipped but the action runs on to age 46.
        if (this.actionAge == BALLISTA_DRAW_TICKS) {
            if (hasLineOfSight(target) && isValidRangedGeometry(horizontalDistanceTo(target), verticalGapTo(target), false)) {
                fireBallista(level, target);
            }
            stopBowDraw();
        }
        if (this.actionAge >= BALLISTA_TOTAL_TICKS) endAction();
    }

    private void fireBallista(ServerLevel level, LivingEntity target) {
        Vec3 muzzle = bowMuzzle();
        // Perno de ballesta: desaparece en cuanto se clava y estalla al impactar.
        GiantArrow bolt = new GiantArrow(level, this, 1, 0, true);
        bolt.setBaseDamage(BALLISTA_BASE_DAMAGE);
        bolt.setCritArrow(true);
        bolt.moveTo(muzzle.x, muzzle.y, muzzle.z, this.getYRot(), this.getXRot());
        double dx = target.getX() - muzzle.x;
        double dz = target.getZ() - muzzle.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Aims at half the target's height with the drop correction for speed 4; inaccuracy of 0
        // leaves no random scatter.
        double dy = target.getY(0.5D) - muzzle.y + arrowDrop(horizontal, BALLISTA_VELOCITY);
        bolt.shoot(dx, dy, dz, BALLISTA_VELOCITY, 0.0F);
        level.addFreshEntity(bolt);
        this.lastShotTick = this.tickCount;

        // Fogonazo en la boca del arco.
        level.sendParticles(ParticleTypes.EXPLOSION, muzzle.x, muzzle.y, muzzle.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ParticleTypes.CLOUD, muzzle.x, muzzle.y, muzzle.z, 14, 0.5, 0.5, 0.5, 0.08);
        level.playSound(null, this.blockPosition(), SoundEvents.TRIDENT_THROW.value(), SoundSource.HOSTILE, 4.0F, 0.5F);
        level.playSound(null, this.blockPosition(), SoundEvents.CROSSBOW_SHOOT, SoundSource.HOSTILE, 4.0F, 0.45F);
        level.playSound(null, this.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.5F, 1.4F);
    }

    /** Estallido del perno: daña y lanza a los enemigos cercanos, salvo a la víctima directa. */
    private void ballistaImpact(ServerLevel level, Vec3 at, Entity directVictim) {
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 2, 0.4D, 0.4D, 0.4D, 0.0D);
        level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 30, 1.0D, 0.6D, 1.0D, 0.4D);
        level.playSound(null, BlockPos.containing(at), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 3.0F, 0.8F);
        // With the base 140 attack damage this is 35 per victim.
        float damage = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.25F;
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(BALLISTA_BURST_RADIUS), this::isFoe)) {
            // The query box is a cube, so victims whose box centre lies more than 3.5 blocks away
            // in a straight line are skipped; the direct victim already took the bolt's own
            // damage.
            if (victim == directVictim || victim.getBoundingBox().getCenter().distanceToSqr(at)
                    > BALLISTA_BURST_RADIUS * BALLISTA_BURST_RADIUS) {
                continue;
            }
            if (victim.hurt(this.damageSources().mobAttack(this), damage)) {
                // Only victims that actually took damage are launched.
                AncientGiantMotion.launch(victim, at, 1.2D, 0.6D);
            }
        }
    }

    // ---- salto (abanico al vuelo) ----

    private boolean tryStartVault(ServerLevel level, LivingEntity target) {
        // Needs ground and dry footing, like the other specials.
        if (!this.onGround() || this.isInWater()) return false;
        Vec3 away = horizontalDirection(target.position(), this.position());
        // Prueba primero en línea recta y luego girando 30° y 60° a cada lado.
        for (int step : new int[]{0, 1, -1, 2, -2}) {
            Vec3 direction = away.yRot(step * 0.5235988F);
            // Candidate points lie 18 blocks out, and the first one that passes findVaultLanding
            // wins.
            Vec3 landing = findVaultLanding(level, this.position().add(direction.scale(VAULT_DISTANCE)));
            if (landing != null) {
                startVault(level, target, landing);
                return true;
            }
        }
        // All five directions failed, so the vault waits 40 ticks before trying again.
        this.vaultCooldown = 40;
        return false;
    }

    private Vec3 findVaultLanding(ServerLevel level, Vec3 spot) {
        int x = Mth.floor(spot.x);
        int z = Mth.floor(spot.z);
        // Unloaded columns are rejected before the heightmap is read.
        if (!level.isLoaded(new BlockPos(x, Mth.floor(this.getY()), z))) return null;
        int groundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // The landing surface must be within 6 blocks of the current height, up or down.
        if (Math.abs(groundY - this.getY()) > 6.0D) return null;
        BlockPos floor = new BlockPos(x, groundY - 1, z);
        // The block under the landing point must be solid and hold no fluid.
        if (!level.getFluidState(floor).isEmpty()
                || level.getBlockState(floor).getCollisionShape(level, floor).isEmpty()) return null;
        Vec3 landing = new Vec3(x + 0.5D, groundY, z + 0.5D);
        // The whole body must fit at the landing point, and also at the raised midpoint of the
        // path as a rough clearance check for the arc.
        if (!level.noCollision(this, this.getDimensions(this.getPose()).makeBoundingBox(landing))) return null;
        // Test del arco: punto central elevado, sin geometría sólida.
        Vec3 apex = this.position().add(landing).scale(0.5D).add(0.0D, 3.0D, 0.0D);
        if (!level.noCollision(this, this.getDimensions(this.getPose()).makeBoundingBox(apex))) return null;
        return landing;
    }

    private void startVault(ServerLevel level, LivingEntity target, Vec3 landing) {
        startAction(ACTION_VAULT, target);
        this.vaultLanding = landing;
        this.vaultFanFired = false;
        // Vault cooldown of 220 to 299 ticks.
        this.vaultCooldown = 220 + this.getRandom().nextInt(80);
        level.playSound(null, this.blockPosition(), SoundEvents.SKELETON_AMBIENT, SoundSource.HOSTILE, 3.0F, 0.55F);
    }

    private void tickVault(ServerLevel level, LivingEntity target) {
        if (target != null) this.getLookControl().setLookAt(target, 60.0F, 60.0F);
        // Ages 1 to 7 crouch in place.
        if (this.actionAge < VAULT_CROUCH_TICKS) return;
        if (this.actionAge == VAULT_CROUCH_TICKS) {
            vaultSlam(level);
            double dx = this.vaultLanding.x - this.getX();
            double dz = this.vaultLanding.z - this.getZ();
            // Flight time grows with distance at 0.6 ticks per block plus 8, held between 14 and
            // 22. Example: an 18-block jump gives 18.8, truncated to 18 ticks.
            int ticks = (int) Mth.clamp(Math.sqrt(dx * dx + dz * dz) * 0.6D + 8.0D, 14.0D, 22.0D);
            this.setDeltaMovement(AncientGiantMotion.leapVelocity(this.position(), this.vaultLanding, ticks, 2.6D, 0.5D));
            this.setOnGround(false);
            this.hasImpulse = true;
            this.fallDistance = 0.0F;
            level.playSound(null, this.blockPosition(), SoundEvents.RAVAGER_STEP, SoundSource.HOSTILE, 4.0F, 0.5F);
            level.playSound(null, this.blockPosition(), SoundEvents.BONE_BLOCK_BREAK, SoundSource.HOSTILE, 3.0F, 0.5F);
            return;
        }
        // Abanico de flechas al empezar a caer.
        if (!this.vaultFanFired && this.actionAge > VAULT_CROUCH_TICKS + 2 && this.getDeltaMovement().y <= 0.0D) {
            this.vaultFanFired = true;
            if (target != null) {
                ensureBowDrawn();
                for (int i = -2; i <= 2; i++) {
                    shootGiantArrow(level, target, false, i * 2.5D);
                }
            }
        }
        // Aterrizaje: polvo, sonido y paso a ACTION_LAND.
        if (this.actionAge > VAULT_CROUCH_TICKS + 3
                && (this.onGround() || this.isInWater() || this.isInLava()
                || this.actionAge >= VAULT_MAX_TICKS)) {
            this.fallDistance = 0.0F;
            // Landing puff with a radius of 4 and 24 points; the landing itself deals no damage.
            groundBurst(level, this.position(), 4.0D, 24);
            level.playSound(null, this.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.5F, 0.7F);
            level.playSound(null, this.blockPosition(), SoundEvents.BONE_BLOCK_BREAK, SoundSource.HOSTILE, 3.0F, 0.6F);
            startAction(ACTION_LAND, target);
            return;
        }
    }

    /** Golpe al despegar: daña y lanza a los enemigos alrededor. */
    private void vaultSlam(ServerLevel level) {
        groundBurst(level, this.position(), VAULT_SLAM_RADIUS, 32);
        level.playSound(null, this.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE,
                3.0F, 0.6F);
        // 30% of attack damage, which is 42 with the base value.
        float damage = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.3F;
        AABB area = this.getBoundingBox().inflate(VAULT_SLAM_RADIUS, 2.0D, VAULT_SLAM_RADIUS);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, area, this::isFoe)) {
            double dx = victim.getX() - this.getX();
            double dz = victim.getZ() - this.getZ();
            // The box reaches 7 blocks past the giant's own box; 72.25 is 8.5 squared, so only
            // victims within 8.5 blocks of the centre horizontally are hurt and launched.
            if (dx * dx + dz * dz > 72.25D || !victim.hurt(this.damageSources().mobAttack(this), damage)) {
                continue;
            }
            AncientGiantMotion.launch(victim, this.position(), 1.6D, 0.7D);
        }
    }

    /** Explosión y polvo del bloque del suelo en un círculo alrededor del centro. */
    private void groundBurst(ServerLevel level, Vec3 center, double radius, int points) {
        level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y + 0.5D, center.z,
                3, radius * 0.3D, 0.3D, radius * 0.3D, 0.0D);
        for (int i = 0; i < points; i++) {
            // Points are evenly spaced by angle, each at a random radius between 35% and 100% of
            // the given radius; block particles use the block just below each point and are
            // skipped over air.
            double angle = Math.PI * 2.0D * i / points;
            double r = radius * (0.35D + 0.65D * this.getRandom().nextDouble());
            double x = center.x + Math.cos(angle) * r;
            double z = center.z + Math.sin(angle) * r;
            BlockState ground = level.getBlockState(BlockPos.containing(x, center.y - 0.5D, z));
            if (!ground.isAir()) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        x, center.y + 0.2D, z, 4, 0.3D, 0.2D, 0.3D, 0.25D);
            }
            level.sendParticles(ParticleTypes.CLOUD, x, center.y + 0.3D, z, 1, 0.1D, 0.05D, 0.1D, 0.05D);
        }
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        // No fall damage while vaulting or landing.
        if (this.action == ACTION_VAULT || this.action == ACTION_LAND) return false;
        return super.causeFallDamage(fallDistance, multiplier, source);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // A giant ignores damage caused by any giant, including arrows owned by one, so volleys
        // and splashes from giants never hurt each other.
        if (source.getEntity() instanceof AncientGiantSkeletonEntity) return false;
        Entity direct = source.getDirectEntity();
        if (direct instanceof AbstractArrow arrow && arrow.getOwner() instanceof AncientGiantSkeletonEntity) {
            return false;
        }
        return super.hurt(source, amount);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Client only: the low 3 bits give the action. Ending an active action saves it and its
        // age for a 6-tick fade, starting any action cancels a running fade, and every change
        // resets the client age to 0.
        if (DATA_ACTION_STATE.equals(key) && this.level().isClientSide) {
            int next = this.entityData.get(DATA_ACTION_STATE) & 7;
            if (next == ACTION_NONE && this.clientAction != ACTION_NONE) {
                this.clientFadeAction = this.clientAction;
                this.clientFadeAge = this.clientActionAge;
                this.clientFadeTicks = CLIENT_FADE_TICKS;
            } else if (next != ACTION_NONE) {
                this.clientFadeTicks = 0;
            }
            this.clientAction = next;
            this.clientActionAge = 0;
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            if (this.clientAction != ACTION_NONE) {
                this.clientActionAge++;
                // If no end value arrives, the client drops the action 10 ticks after its nominal
                // duration.
                if (this.clientActionAge > actionDuration(this.clientAction) + 10) {
                    this.clientAction = ACTION_NONE;
                }
            }
            if (this.clientFadeTicks > 0) this.clientFadeTicks--;
        }
    }

    /**
     * Nominal lengths in ticks for animation; the vault uses its 70-tick maximum.
     */
    public static int actionDuration(int action) {
        return switch (action) {
            case ACTION_TSUNAMI -> TSUNAMI_TOTAL_TICKS;
            case ACTION_RAIN -> RAIN_TOTAL_TICKS;
            case ACTION_BALLISTA -> BALLISTA_TOTAL_TICKS;
            case ACTION_VAULT -> VAULT_MAX_TICKS;
            case ACTION_LAND -> LAND_TOTAL_TICKS;
            default -> 0;
        };
    }

    public int getClientAction() {
        return clientAction;
    }

    public float getClientActionAge(float partialTick) {
        return this.clientActionAge + partialTick;
    }

    public int getClientFadeAction() {
        return this.clientFadeTicks > 0 ? this.clientFadeAction : ACTION_NONE;
    }

    public float getClientFadeAge() {
        return this.clientFadeAge;
    }

    public float getClientFadeWeight(float partialTick) {
        // Falls from 1 to 0 over 6 ticks, interpolated by partialTick. Example: 3 ticks left with
        // partialTick 0.5 gives 2.5/6 ≈ 0.42.
        return this.clientFadeTicks <= 0 ? 0.0F
                : Mth.clamp((this.clientFadeTicks - partialTick) / CLIENT_FADE_TICKS, 0.0F, 1.0F);
    }

    public int getClientStance() {
        return this.entityData.get(DATA_STANCE);
    }

    /** Intensidad del golpe visual al despegar, al aterrizar y al disparar la ballesta; 0 fuera de esos instantes. */
    public float getClientImpact(float partialTick) {
        // Vault: 0.8 falling to 0 over 8 ticks from the takeoff age of 8. Land: 1 falling to 0
        // over its first 8 ticks. Ballista: 0.3 falling to 0 over 6 ticks from the firing age of
        // 30.
        float age = getClientActionAge(partialTick);
        if (this.clientAction == ACTION_VAULT) {
            float since = age - VAULT_CROUCH_TICKS;
            return since >= 0.0F && since < 8.0F ? 0.8F * (1.0F - since / 8.0F) : 0.0F;
        }
        if (this.clientAction == ACTION_LAND) {
            return age < 8.0F ? 1.0F - age / 8.0F : 0.0F;
        }
        if (this.clientAction == ACTION_BALLISTA) {
            float since = age - BALLISTA_DRAW_TICKS;
            return since >= 0.0F && since < 6.0F ? 0.3F * (1.0F - since / 6.0F) : 0.0F;
        }
        return 0.0F;
    }

    /**
     * Arrow with a ground lifetime, an optional flight lifetime and, for ballista bolts, a
     * one-time splash carried out by the owner.
     */
    private static final class GiantArrow extends Arrow {
        private int groundLife;
        private int flightLife;
        private final boolean ballista;
        private boolean impacted;

        GiantArrow(Level level, AncientGiantSkeletonEntity shooter, int groundLife, int flightLife, boolean ballista) {
            super(level, shooter, new ItemStack(Items.ARROW), shooter.getMainHandItem());
            this.groundLife = groundLife;
            this.flightLife = flightLife;
            this.ballista = ballista;
            // Players can never pick these arrows up.
            this.pickup = AbstractArrow.Pickup.DISALLOWED;
        }

        @Override
        public void tick() {
            super.tick();
            // Flight life counts only server ticks spent in the air, and the arrow is discarded
            // mid-flight when it reaches 0; a starting value of 0 disables the limit.
            if (this.flightLife > 0 && !this.level().isClientSide && !this.inGround && --this.flightLife <= 0) {
                this.discard();
            }
        }

        @Override
        protected void tickDespawn() {
            // Replaces the vanilla stuck-arrow despawn count; the arrow is removed after
            // groundLife such calls.
            if (--this.groundLife <= 0) this.discard();
        }

        @Override
        protected boolean canHitEntity(Entity target) {
            // Never hits Colossus entities or their parts.
            return super.canHitEntity(target) && !(target instanceof ColossusEntity)
                    && !(target instanceof ColossusPart);
        }

        @Override
        protected void doKnockback(LivingEntity target, DamageSource source) {
            // Flechas normales: retroceso vanilla.
            if (!this.ballista) { super.doKnockback(target, source); return; }
            // Perno: lanza al objetivo en la dirección horizontal del vuelo.
            Vec3 along = this.getDeltaMovement().multiply(1.0D, 0.0D, 1.0D);
            // A bolt with no horizontal speed has no direction, so it launches nothing.
            if (along.lengthSqr() < 0.0001D) return;
            // Launches from a point one block behind the target along the flight, pushing the
            // target forward along the bolt's path.
            AncientGiantMotion.launch(target, target.position().subtract(along.normalize()), 2.2D, 0.8D);
        }

        @Override
        protected void onHitEntity(EntityHitResult result) {
            // Punto y víctima se leen antes de que super procese el impacto.
            Vec3 at = result.getLocation();
            Entity victim = result.getEntity();
            super.onHitEntity(result);
            if (this.ballista) impact(at, victim);
        }

        @Override
        protected void onHitBlock(BlockHitResult result) {
            super.onHitBlock(result);
            // On the server, a block hit splashes with no direct victim and removes the bolt at
            // once.
            if (this.ballista && !this.level().isClientSide) {
                impact(result.getLocation(), null);
                discard();
            }
        }

        private void impact(Vec3 at, Entity directVictim) {
            // impacted stops a second splash from the same bolt; nothing happens if the owner is
            // gone or dead.
            if (this.impacted) return;
            if (!(this.level() instanceof ServerLevel level)
                    || !(this.getOwner() instanceof AncientGiantSkeletonEntity giant) || !giant.isAlive()) {
                return;
            }
            this.impacted = true;
            giant.ballistaImpact(level, at, directVictim);
        }
    }

    private LivingEntity updateTargetAwareness(ServerLevel level) {
        // Steps in order: keep and refresh a valid current target that is seen or inside the
        // wall-sense box; keep a remembered current target while memory lasts; every 10 ticks lock
        // onto the nearest player sensed through walls; restore the remembered target by UUID;
        // finally drop a dead or out-of-range current target.
        LivingEntity current = this.getTarget();
        if (isValidRememberedTarget(current)) {
            if (canRefreshTargetMemory(current)) {
                rememberTarget(current);
                return current;
            }
            // Memory counts down only while the target is neither seen nor wall-sensed, so 900
            // ticks without contact expire it.
            if (isRemembered(current) && this.targetMemoryTicks > 0 && isWithinFollowRange(current)) {
                this.targetMemoryTicks--;
                return current;
            }
        }

        if (this.tickCount % WALL_SENSE_SCAN_INTERVAL == 0) {
            Player sensed = findWallSensedPlayer(level);
            if (sensed != null) {
                this.setTarget(sensed);
                rememberTarget(sensed);
                return sensed;
            }
        }

        LivingEntity remembered = resolveRememberedTarget(level);
        if (remembered != null && this.targetMemoryTicks > 0 && isWithinFollowRange(remembered)) {
            this.targetMemoryTicks--;
            // Recupera el objetivo recordado mientras dure la memoria, aunque no haya línea de visión.
            this.setTarget(remembered);
            return remembered;
        }
        if (current != null && (!current.isAlive() || !isWithinFollowRange(current))) {
            this.setTarget(null);
        }
        clearExpiredTargetMemory();
        return this.getTarget();
    }

    private Player findWallSensedPlayer(ServerLevel level) {
        AABB senseBox = this.getBoundingBox().inflate(WALL_SENSE_HORIZONTAL, WALL_SENSE_VERTICAL, WALL_SENSE_HORIZONTAL);
        Player closest = null;
        double closestDistance = Double.MAX_VALUE;
        // Keeps the nearest sensed player by squared 3D distance.
        for (Player player : level.getEntitiesOfClass(Player.class, senseBox, this::canSensePlayerThroughWalls)) {
            double distance = this.distanceToSqr(player);
            if (distance < closestDistance) {
                closest = player;
                closestDistance = distance;
            }
        }
        return closest;
    }

    private boolean canSensePlayerThroughWalls(Player player) {
        // Sensing ignores sight; it needs a living, attackable player outside creative and
        // spectator, within 24 blocks horizontally and 12 vertically of the giant's feet.
        if (!player.isAlive() || player.isSpectator() || player.isCreative() || !this.canAttack(player)) return false;
        double dx = player.getX() - this.getX();
        double dz = player.getZ() - this.getZ();
        double horizontalSqr = dx * dx + dz * dz;
        return horizontalSqr <= WALL_SENSE_HORIZONTAL * WALL_SENSE_HORIZONTAL
                && Math.abs(player.getY() - this.getY()) <= WALL_SENSE_VERTICAL;
    }

    private boolean canRefreshTargetMemory(LivingEntity target) {
        return isWithinFollowRange(target) && (hasLineOfSight(target) || isWithinWallSense(target));
    }

    private boolean isWithinWallSense(LivingEntity target) {
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        return dx * dx + dz * dz <= WALL_SENSE_HORIZONTAL * WALL_SENSE_HORIZONTAL
                && Math.abs(target.getY() - this.getY()) <= WALL_SENSE_VERTICAL;
    }

    private boolean isWithinFollowRange(LivingEntity target) {
        double followRange = this.getAttributeValue(Attributes.FOLLOW_RANGE);
        // Compares squared 3D distance with the squared follow range, which is 96 with the
        // attributes from createAttributes.
        return this.distanceToSqr(target) <= followRange * followRange;
    }

    private boolean isValidRememberedTarget(LivingEntity target) {
        if (target == null || !target.isAlive()) return false;
        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) return false;
        // Goes through canAttack, so the parent's rules on valid targets also apply.
        return this.canAttack(target);
    }

    private void rememberTarget(LivingEntity target) {
        this.rememberedTargetUuid = target.getUUID();
        this.targetMemoryTicks = TARGET_MEMORY_TICKS;
    }

    private boolean isRemembered(LivingEntity target) {
        return this.rememberedTargetUuid != null && this.rememberedTargetUuid.equals(target.getUUID());
    }

    private LivingEntity resolveRememberedTarget(ServerLevel level) {
        if (this.rememberedTargetUuid == null || this.targetMemoryTicks <= 0) return null;
        Entity entity = level.getEntity(this.rememberedTargetUuid);
        return entity instanceof LivingEntity living && isValidRememberedTarget(living) ? living : null;
    }

    private void clearExpiredTargetMemory() {
        // Forgets the UUID once the memory has run out.
        if (this.targetMemoryTicks > 0) return;
        this.targetMemoryTicks = 0;
        this.rememberedTargetUuid = null;
    }

    private void updateBlockedState(LivingEntity target, boolean hasLineOfSight) {
        // The first call only records the position; movement can be judged from the second sample
        // on.
        if (!this.progressSampleInitialized) {
            this.progressSampleInitialized = true;
            this.lastProgressX = this.getX();
            this.lastProgressZ = this.getZ();
            this.terrainBlocked = this.horizontalCollision;
            return;
        }
        double dx = this.getX() - this.lastProgressX;
        double dz = this.getZ() - this.lastProgressZ;
        double movedSqr = dx * dx + dz * dz;
        // Blocked means wall contact, or moving less than 0.1 blocks (0.01 squared) in 10 ticks
        // while navigation is active or the target is out of sight.
        boolean shouldBeTryingToReachTarget = this.getNavigation().isInProgress() || !hasLineOfSight;
        this.terrainBlocked = this.horizontalCollision || shouldBeTryingToReachTarget && movedSqr < 0.01D;
        this.lastProgressX = this.getX();
        this.lastProgressZ = this.getZ();
    }

    private void handleObstacleBreaking(ServerLevel level, LivingEntity target) {
        // Breaking needs mobGriefing, a blocked state and a target within 32 blocks horizontally
        // and 12 vertically; failing any of these resets the countdown and the band.
        if (!level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING) || !this.terrainBlocked || !canUseSiegeBreaking(target)) {
            resetObstacleBreaking();
            return;
        }
        // The first blocked tick only arms a 100 to 200 tick countdown, so brief stalls never
        // break blocks.
        if (this.obstacleBreakTimer < 0) {
            this.obstacleBreakTimer = nextBreakCooldown();
            return;
        }
        if (--this.obstacleBreakTimer > 0) return;

        Direction direction = horizontalDirectionToward(target);
        // Each expiry breaks one band and moves to the next offset; the band index wraps after the
        // fourth.
        boolean brokeAnything = breakThreeByThreeByThree(level, direction, BREAK_BAND_Y[this.breakBandIndex]);
        this.breakBandIndex = (this.breakBandIndex + 1) % BREAK_BAND_Y.length;
        if (brokeAnything) {
            level.playSound(null, this.blockPosition(), SoundEvents.SKELETON_HURT, SoundSource.HOSTILE, 2.0F, 0.55F);
        }
        this.obstacleBreakTimer = nextBreakCooldown();
    }

    private boolean canUseSiegeBreaking(LivingEntity target) {
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        double horizontalSqr = dx * dx + dz * dz;
        return horizontalSqr <= SIEGE_BREAK_HORIZONTAL * SIEGE_BREAK_HORIZONTAL
                && Math.abs(target.getY() - this.getY()) <= WALL_SENSE_VERTICAL;
    }

    private void resetObstacleBreaking() {
        this.obstacleBreakTimer = -1;
        this.breakBandIndex = 0;
        this.terrainBlocked = false;
    }

    private void resetObstacleTracking() {
        resetObstacleBreaking();
        this.progressSampleInitialized = false;
    }

    private int nextBreakCooldown() {
        return BREAK_COOLDOWN_MIN + this.getRandom().nextInt(BREAK_COOLDOWN_VARIATION);
    }

    private Direction horizontalDirectionToward(LivingEntity target) {
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // Uses the dominant axis toward the target; a tie goes to north or south.
        if (Math.abs(dx) > Math.abs(dz)) return dx >= 0.0D ? Direction.EAST : Direction.WEST;
        return dz >= 0.0D ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * Clears a 3x3x3 region whose near face is 2 blocks ahead of the giant's block, 3 wide centred
     * on it and 3 high starting yOffset above its feet. Blocks are destroyed without drops, and
     * the result says whether any block broke.
     */
    private boolean breakThreeByThreeByThree(ServerLevel level, Direction forward, int yOffset) {
        BlockPos origin = this.blockPosition();
        Direction side = forward.getClockWise();
        boolean brokeAnything = false;
        for (int depth = 2; depth <= 4; depth++) {
            BlockPos depthCenter = origin.relative(forward, depth);
            for (int lateral = -1; lateral <= 1; lateral++) {
                BlockPos column = depthCenter.relative(side, lateral);
                for (int y = yOffset; y < yOffset + 3; y++) {
                    BlockPos pos = column.above(y);
                    BlockState state = level.getBlockState(pos);
                    if (!canGiantBreak(level, pos, state)) continue;
                    if (level.destroyBlock(pos, false, this)) brokeAnything = true;
                }
            }
        }
        return brokeAnything;
    }

    private boolean canGiantBreak(ServerLevel level, BlockPos pos, BlockState state) {
        // Skips air, tagged blocks, unbreakable blocks (negative destroy speed) and anything at
        // obsidian hardness or above.
        if (state.isAir() || state.is(ModTags.Blocks.ANCIENT_GIANT_UNBREAKABLE)) return false;
        float hardness = state.getDestroySpeed(level, pos);
        return hardness >= 0.0F && hardness < OBSIDIAN_HARDNESS;
    }
}
