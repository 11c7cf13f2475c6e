/*
 * Runs a giant iron golem that guards a home spot and a ritual owner, picks among timed special
 * moves, and sends its current move to clients for animation. Each server aiStep first refreshes
 * the owner and updates cooldowns, regeneration, village threats, owner defense and target checks.
 * It then either advances the running move or, when idle, may start a roar or pick a move by
 * weighted roll. Each move is a timeline driven by actionAge: tickAction dispatches it, and
 * endAction clears the shared geometry and forces a short gap before the next one. One set of
 * targeting filters (isProtected, isAggressor, isValidCombatTarget, canKeepAsTarget) decides goal
 * targets, area-damage victims and taunting. The move id and a rolling serial are packed into one
 * synced int so clients restart the animation even when the same move repeats.
 */
package com.welnorex.divinity.entity;

import com.welnorex.divinity.compat.royalvariations.RoyalVariationsCompat;
import com.welnorex.divinity.compat.sable.SableCompat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PowerableMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.GolemRandomStrollInVillageGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveBackToVillageGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.OfferFlowerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.DefendVillageTargetGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.ResetUniversalAngerTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.Tags;

public final class AncientGiantIronGolemEntity extends IronGolem implements PowerableMob {
    public static final double SCREEN_SHAKE_RADIUS = 96.0;

    /** Visual scale used by the renderer. */
    public static final float RENDER_SCALE = 7.4F;

    // ---------- Action states synced to the client ----------
    public static final int ACTION_NONE = 0;
    /**
     * Action ids share DATA_ACTION_STATE with a rolling serial: startAction and endAction store
     * (serial << 3) | id and onSyncedDataUpdated decodes with state & 7, so every id here must
     * stay between 0 and 7 or it would bleed into the serial bits.
     */
    public static final int ACTION_SLAM = 1;
    public static final int ACTION_PUNCH = 2;
    public static final int ACTION_ROAR = 3;
    public static final int ACTION_CLAP = 4;
    public static final int ACTION_GRAB = 5;

    // ---------- Timeline (ticks) ----------
    public static final int SLAM_WINDUP_TICKS = 18;
    /**
     * One 2-block ring of the slam shockwave is struck per tick after the windup, so seven rings
     * span 0 to 14 blocks, matching SLAM_RADIUS; ring 6, for example, covers 12 to 14 blocks.
     */
    public static final int SLAM_WAVE_TICKS = 7;
    /**
     * tickSlam ends the action once actionAge reaches this, and actionDuration reports the same
     * length to the client; the last ring lands at age 24, leaving ticks 25 through 31 with no
     * damage before the end at 32.
     */
    public static final int SLAM_TOTAL_TICKS = 32;

    // The fist tracks the target until the aim lock, then strikes.
    public static final int PUNCH_AIM_LOCK_TICK = 20;
    /**
     * releasePunch fires on this tick and the front advances PUNCH_SPEED per tick starting in that
     * same tick, so it is at 3 blocks after age 30 and is clamped to the full 46 at age 45, before
     * PUNCH_TOTAL_TICKS.
     */
    public static final int PUNCH_STRIKE_TICK = 30;
    public static final int PUNCH_TOTAL_TICKS = 54;

    /**
     * At this age the clap center is fixed between the hands and the crush is applied; the shell
     * then grows 3 blocks per tick from that same tick (3, 6, ... 21), and is clamped to
     * CLAP_RADIUS of 22 at age 29.
     */
    public static final int CLAP_IMPACT_TICK = 22;
    public static final int CLAP_TOTAL_TICKS = 42;

    /**
     * Grab phases by actionAge: the golem turns toward the primary target before 8, tethers at 8
     * and pulls until 32, checks captures at 32, squeezes at 38, plays the slam swing at 46,
     * impacts at 50, and ends at 66 unless an earlier branch of tickGrab has already ended it.
     */
    public static final int GRAB_REACH_TICKS = 8;
    public static final int GRAB_PULL_END_TICK = 32;
    public static final int GRAB_LIFT_END_TICK = 44;
    public static final int GRAB_SLAM_START_TICK = 46;
    public static final int GRAB_IMPACT_TICK = 50;
    public static final int GRAB_TOTAL_TICKS = 66;
    // Mid-hold squeeze damage tick.
    private static final int GRAB_SQUEEZE_TICK = 38;

    public static final int ROAR_TOTAL_TICKS = 26;
    /**
     * Tick of the roar at which tickRoar starts the bulwark, buffs the host and pulls attackers;
     * getClientImpact times its client pulse from the same value.
     */
    private static final int ROAR_EFFECT_TICK = 7;

    /**
     * Holds (actionSerial << 3) | action; the serial changes on every startAction, so two slams in
     * a row still produce a new value and reach onSyncedDataUpdated on the client.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION_STATE =
            SynchedEntityData.defineId(AncientGiantIronGolemEntity.class, EntityDataSerializers.INT);
    /**
     * Synced so that isBulwarkActive, and through it isPowered and the damage reduction in hurt,
     * read the same value on both sides; tickRoar sets it and tickBulwark clears it.
     */
    private static final EntityDataAccessor<Boolean> DATA_BULWARK =
            SynchedEntityData.defineId(AncientGiantIronGolemEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Save keys: the owner UUID is written only when set, the home only once assigned (as a packed
     * BlockPos long), and the hurt timestamp on every save.
     */
    private static final String OWNER_NBT = "DivinityAncientGiantIronGolemOwner";
    private static final String OWNER_HURT_TIMESTAMP_NBT = "DivinityAncientGiantIronGolemOwnerHurtTimestamp";
    private static final String HOME_NBT = "DivinityAncientGiantIronGolemHome";

    // ---------- Durable, end-game mob profile ----------
    private static final double MAX_HEALTH = 10000.0;
    /**
     * Base for every attack here: each move multiplies the ATTACK_DAMAGE attribute by its own
     * factor. With 320, a slam center hit is 272, a punch at the fist 320 and a clap crush 448,
     * before the victim's armor.
     */
    private static final double ATTACK_DAMAGE = 320.0;
    /**
     * Both regeneration rates are applied by tickRegeneration as one heal every 20 ticks; which
     * rate applies depends on COMBAT_MEMORY_TICKS.
     */
    private static final float COMBAT_REGEN_PER_SECOND = 40.0F;
    private static final float IDLE_REGEN_PER_SECOND = 200.0F;
    /**
     * Ticks after lastCombatTick during which the lower combat regeneration applies.
     * lastCombatTick starts at minus this value, so a freshly spawned golem begins with idle
     * regeneration.
     */
    private static final int COMBAT_MEMORY_TICKS = 200;
    /**
     * mobInteract heals this share of max health per iron block: 0.05 of 10000 is 500 health per
     * block.
     */
    private static final float IRON_BLOCK_REPAIR_FRACTION = 0.05F;

    // ---------- Base melee ----------
    private static final double MELEE_REACH_HORIZONTAL = 5.0;
    private static final double MELEE_REACH_VERTICAL = 4.0;
    /**
     * Used as TitanMeleeGoal's attack interval after adjustedTickDelay.
     */
    private static final int SWEEP_INTERVAL_TICKS = 28;
    private static final double SWEEP_HORIZONTAL_RADIUS = 7.0;
    private static final double SWEEP_VERTICAL_RADIUS = 4.0;
    /**
     * Damage share for bystanders caught by a sweep: 320 times 0.65 is 208, against 320 for the
     * primary target.
     */
    private static final float SWEEP_SECONDARY_FACTOR = 0.65F;
    private static final double LAUNCH_HORIZONTAL = 1.8;
    private static final double LAUNCH_VERTICAL = 3.0;
    /**
     * Length of the launch window written to the victim's persistent data. While it lasts and the
     * victim is off the ground, isInLaunchFlight makes chooseAbility and canMagnetize pass over it
     * and countAirborneThreats ignore it.
     */
    private static final int LAUNCH_FLIGHT_TICKS = 90;
    /**
     * Persistent-data key holding the game time at which a launch window ends; launchAlong writes
     * it and isInLaunchFlight reads it.
     */
    private static final String LAUNCHED_UNTIL_KEY = "DivinityAncientGolemLaunchedUntil";

    // ---------- Ground slam ----------
    private static final double SLAM_RADIUS = 14.0;
    /**
     * The slam is weighted only when the target is within this horizontal distance and at least
     * one area victim stands within this radius of the golem's box.
     */
    private static final double SLAM_TRIGGER_DISTANCE = 12.0;
    /**
     * Slam damage is interpolated by distance from slamCenter over SLAM_RADIUS: 0.85 of attack
     * damage at the center, down to 0.45 at 14 blocks.
     */
    private static final float SLAM_DAMAGE_CENTER = 0.85F;
    private static final float SLAM_DAMAGE_EDGE = 0.45F;

    // ---------- Overhead beam punch ----------
    private static final double PUNCH_MIN_DISTANCE = 9.0;
    /**
     * The punch is weighted for targets between PUNCH_MIN_DISTANCE and this horizontal distance
     * and within PUNCH_MAX_HEIGHT vertically; aimHeight separately caps the aim at
     * PUNCH_MAX_HEIGHT plus 2 above the feet.
     */
    private static final double PUNCH_MAX_DISTANCE = 50.0;
    private static final double PUNCH_MAX_HEIGHT = 14.0;
    private static final double PUNCH_RANGE = 46.0;
    private static final double PUNCH_SPEED = 3.0;
    /**
     * Beam radius grows linearly along the path: 3.6 at the fist and 7.0 at PUNCH_RANGE, so 5.3
     * halfway, at 23 blocks.
     */
    private static final double PUNCH_RADIUS_START = 3.6;
    private static final double PUNCH_RADIUS_END = 7.0;
    /**
     * Distance along the beam over which punchCenter eases from the fist height to punchAimY; past
     * 14 blocks the beam stays at the aim height.
     */
    private static final double PUNCH_DESCENT = 14.0;
    // Half width of the column hit between the golem and the fist at release.
    private static final double PUNCH_NEAR_HALF_WIDTH = 4.5;
    /**
     * Punch damage factor by distance along the beam: 1.0 at the fist, 0.6 at full range. Column
     * victims hit at release count as distance 0 and take the full 320.
     */
    private static final float PUNCH_DAMAGE_NEAR = 1.0F;
    private static final float PUNCH_DAMAGE_FAR = 0.6F;
    /**
     * The punch launch goes through launchAlong with punchDir, so victims fly along the beam's
     * heading rather than away from a point.
     */
    private static final double PUNCH_LAUNCH_HORIZONTAL = 3.0;
    private static final double PUNCH_LAUNCH_VERTICAL = 1.3;

    // ---------- Clap shockwave (hands together) ----------
    private static final double CLAP_TRIGGER_DISTANCE = 18.0;
    /**
     * Radius at which the clap shell stops growing; strikeClapShell also uses it as the distance
     * over which damage and launch strength are interpolated.
     */
    private static final double CLAP_RADIUS = 22.0;
    private static final double CLAP_SPEED = 3.0;
    // Distance from the point between the palms that counts as crushed.
    private static final double CLAP_CRUSH_RADIUS = 4.5;
    /**
     * Shell hit factors run from 0.7 near the center to 0.35 at 22 blocks. The crush factor of 1.4
     * applies to anyone within CLAP_CRUSH_RADIUS at the moment of impact.
     */
    private static final float CLAP_DAMAGE_NEAR = 0.7F;
    private static final float CLAP_DAMAGE_FAR = 0.35F;
    private static final float CLAP_CRUSH_DAMAGE = 1.4F;

    // ---------- Magnet grab ----------
    private static final int GRAB_MAX_VICTIMS = 4;
    /**
     * The grab is weighted only when the target is at least this far away horizontally or perched
     * more than GRAB_PERCHED_HEIGHT above the golem, and is within GRAB_RANGE in straight-line
     * distance.
     */
    private static final double GRAB_MIN_DISTANCE = 10.0;
    private static final double GRAB_RANGE = 36.0;
    private static final double GRAB_PERCHED_HEIGHT = 5.0;
    /**
     * A pulled victim is seated once the point between the hands is within this distance of its
     * center, the tether path is clear, and fewer than GRAB_MAX_VICTIMS passengers are held.
     */
    private static final double GRAB_CAPTURE_DISTANCE = 3.5;
    /**
     * Upper limit of the pull speed. pullVictims uses 0.5 plus 0.16 per block of distance, so the
     * cap takes over beyond about 10.6 blocks.
     */
    private static final double GRAB_PULL_SPEED = 2.2;
    // Damage taken while holding that makes the golem let go.
    private static final float GRAB_BREAK_FREE_DAMAGE = 500.0F;
    /**
     * Squeeze factor: 0.1 of 320 is 32 damage, trimmed so that a held victim keeps at least one
     * health.
     */
    private static final float GRAB_SQUEEZE_DAMAGE = 0.1F;
    /**
     * Held victims take 1.15 times attack damage (368) at the impact; the surrounding shockwave
     * deals 0.45 (144) within GRAB_SHOCK_RADIUS.
     */
    private static final float GRAB_SLAM_DAMAGE = 1.15F;
    private static final double GRAB_SHOCK_RADIUS = 10.0;
    private static final float GRAB_SHOCK_DAMAGE = 0.45F;

    // ---------- Base-defense Bulwark ----------
    private static final int SPECIAL_GAP_TICKS = 30;
    /**
     * tryStartRoar fires when the nearby host is at or below 40% health and was hurt by a mob
     * within 60 ticks, or when the golem has a target and is at or below 30% of its own health.
     */
    private static final float BULWARK_HOST_HEALTH_RATIO = 0.4F;
    private static final float BULWARK_SELF_HEALTH_RATIO = 0.3F;
    private static final int BULWARK_DURATION_TICKS = 200;
    /**
     * 45 seconds between roars, counted by tickCooldowns from the start of a roar.
     */
    private static final int BULWARK_COOLDOWN_TICKS = 20 * 45;
    /**
     * While the bulwark is active, hurt scales incoming damage by 0.6, after any projectile or
     * explosion halving.
     */
    private static final float BULWARK_DAMAGE_FACTOR = 0.6F;
    /**
     * The host must be within this distance both for the host to trigger the bulwark and for the
     * host to receive its buffs.
     */
    private static final double BULWARK_RANGE = 40.0;

    /**
     * detectHost treats the owner as absent beyond this distance, which turns off host defense,
     * host-based roar triggers and host-centered taunting.
     */
    private static final double DANGER_DETECTION_RADIUS = 48.0;

    /**
     * Radius passed to restrictTo together with homePos; the threat-scan box extends 16 blocks
     * beyond it.
     */
    private static final int HOME_RADIUS = 32;
    /**
     * validateCurrentTarget drops targets that are farther than this from the bottom center of
     * homePos.
     */
    private static final double TARGET_LEASH_DISTANCE = 64.0;
    /**
     * drawAttackersOntoSelf widens its search to cover this radius around the host's box.
     */
    private static final double TAUNT_RADIUS = 24.0;
    /**
     * scanVillageThreats runs every 10 ticks, so the set of village threats can be up to 10 ticks
     * old.
     */
    private static final int VILLAGE_THREAT_SCAN_INTERVAL = 10;

    /**
     * Client ticks over which a finished action's pose blends out in getClientPose.
     */
    private static final int CLIENT_FADE_TICKS = 6;

    // ---------- State ----------
    private UUID hostUuid;
    /**
     * The host's last hurt-by-mob timestamp that has already been handled. defendHost acts only
     * when the host's value differs, so each new hurt event retargets the golem once. It is saved
     * so that a reload does not trigger an old event again.
     */
    private int lastHostHurtTimestamp;
    /**
     * The owner found by detectHost on the latest server aiStep, or null. isAggressor reads it
     * because target-goal predicates receive no host argument.
     */
    private ServerPlayer detectedHost;
    /**
     * Set from the golem's position at its first server tick when absent, and restored from NBT;
     * anchors the target leash and the home restriction.
     */
    private BlockPos homePos;

    /**
     * UUIDs rebuilt by each scanVillageThreats; read by isAggressor and by the village-threat
     * target goal.
     */
    private final Set<UUID> villageThreats = new HashSet<>();

    /**
     * Current action id on the server. Any value other than ACTION_NONE locks the movement and
     * melee goals and routes aiStep into tickAction.
     */
    private int action = ACTION_NONE;
    /**
     * Ticks since startAction. tickAction increments it before dispatching, so the first action
     * tick sees 1 and timeline checks such as actionAge == SLAM_WINDUP_TICKS match on that exact
     * count.
     */
    private int actionAge;
    /**
     * Rolling counter masked to 28 bits, so that after a left shift by 3 the packed state stays a
     * positive int.
     */
    private int actionSerial;
    /**
     * The entity the move aims at, looked up each tick by actionTarget and cleared by endAction.
     */
    private UUID actionTargetUuid;
    /**
     * UUIDs already damaged by the current action. startAction and endAction clear it, so a victim
     * takes each move's area hit once per action.
     */
    private final Set<UUID> struck = new HashSet<>();
    /**
     * Reused pose that currentPose and heldPosition sample on demand. A later sample overwrites an
     * earlier one, so callers read hand positions right after sampling.
     */
    private final AncientGolemPose serverPose = new AncientGolemPose();

    // Active move geometry (server-side working memory, recomputable).
    private Vec3 slamCenter;
    /**
     * The yaw the action is locked to; faceYaw applies it again each tick so the body does not
     * drift during the move.
     */
    private float actionYaw;
    /**
     * Punch geometry set by startPunch and releasePunch: punchAimY is the height the beam descends
     * to, punchOrigin the fist at release, punchDir the flat unit heading, and punchTravel how far
     * the front has advanced.
     */
    private double punchAimY;
    private Vec3 punchOrigin;
    private Vec3 punchDir;
    private double punchTravel;
    /**
     * Clap shell center, fixed at impact, and the radius reached so far. endAction nulls
     * clapCenter, which stops further shell ticks.
     */
    private Vec3 clapCenter;
    private double clapRadius;
    /**
     * Grab candidates still being pulled, primary target first; cleared at the pull-end check and
     * by endAction.
     */
    private final List<UUID> grabVictims = new ArrayList<>();
    /**
     * True from a successful capture check at GRAB_PULL_END_TICK until the impact or a break-free;
     * hurt adds to grabDamageTaken only while it is true.
     */
    private boolean grabHolding;
    private float grabDamageTaken;
    /**
     * Set only while releaseHeld ejects passengers, so isHolding reports false during the ejection
     * callbacks.
     */
    private boolean releasingPassengers;

    /**
     * Cooldowns start above zero, so a newly created golem waits 60 to 100 ticks before each
     * special move; starting a move resets that move's cooldown to a randomized span.
     */
    private int slamCooldown = 60;
    private int punchCooldown = 60;
    private int clapCooldown = 80;
    private int grabCooldown = 100;
    /**
     * Ticks left after any action ends before chooseAbility may start another; endAction sets it
     * to SPECIAL_GAP_TICKS.
     */
    private int specialGap;
    private int bulwarkCooldown;
    /**
     * Remaining bulwark ticks, set at ROAR_EFFECT_TICK and counted down by tickBulwark.
     */
    private int bulwarkTicks;
    private int lastCombatTick = -COMBAT_MEMORY_TICKS;

    // Client-only action replication.
    private int clientAction = ACTION_NONE;
    /**
     * Client copies: clientAction and clientActionAge follow the synced state, while the fade
     * fields keep the action that just ended, and its age at that moment, for CLIENT_FADE_TICKS of
     * blending.
     */
    private int clientActionAge;
    private int clientFadeAction = ACTION_NONE;
    private int clientFadeAge;
    private int clientFadeTicks;
    /**
     * Client-side pose buffer used only by heldPosition, kept separate from serverPose.
     */
    private final AncientGolemPose clientRiderPose = new AncientGolemPose();

    /**
     * Gives no experience on death and is marked player-created and persistence-required from
     * construction; readAdditionalSaveData and setRitualOwnerUuid mark it player-created again.
     */
    public AncientGiantIronGolemEntity(EntityType<? extends IronGolem> entityType, Level level) {
        super(entityType, level);
        this.xpReward = 0;
        this.setPlayerCreated(true);
        this.setPersistenceRequired();
    }

    /**
     * Extends the vanilla iron golem attribute set. Full knockback resistance keeps the golem in
     * place, and zero attack knockback leaves pushing victims to launchAway in doHurtTarget.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return IronGolem.createAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HEALTH)
                .add(Attributes.ATTACK_DAMAGE, ATTACK_DAMAGE)
                .add(Attributes.ARMOR, 50.0)
                .add(Attributes.ARMOR_TOUGHNESS, 32.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ATTACK_KNOCKBACK, 0.0)
                .add(Attributes.STEP_HEIGHT, 2.0);
    }

    /**
     * Both synced values default to idle and bulwark off, so a freshly tracked client starts with
     * no action pose and no powered overlay.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ACTION_STATE, ACTION_NONE);
        builder.define(DATA_BULWARK, false);
    }

    /**
     * Movement and melee goals yield while an action is running; flower offering and looking
     * around still run. Target goals are ordered so that retaliation and village defense outrank
     * village threats and hostile mobs, with angry players last.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new TitanMeleeGoal());
        // Movement goals pause while an action is running.
        this.goalSelector.addGoal(2, new MoveTowardsRestrictionGoal(this, 0.8) {
            @Override
            public boolean canUse() {
                return !isActionLocked() && super.canUse();
            }
        });
        this.goalSelector.addGoal(3, new MoveBackToVillageGoal(this, 0.6, false) {
            @Override
            public boolean canUse() {
                return !isActionLocked() && super.canUse();
            }
        });
        this.goalSelector.addGoal(4, new GolemRandomStrollInVillageGoal(this, 0.6) {
            @Override
            public boolean canUse() {
                return !isActionLocked() && super.canUse();
            }
        });
        this.goalSelector.addGoal(5, new OfferFlowerGoal(this));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));

        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(1, new DefendVillageTargetGoal(this));
        // Village threats are picked without needing line of sight, with a random check interval
        // of 5; isVillageThreat also requires them to be valid combat targets.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(
                this, LivingEntity.class, 5, false, false, this::isVillageThreat));
        // Other mobs must be visible and pass isValidCombatTarget, meaning they are aggressors or
        // plain hostiles.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(
                this, Mob.class, 5, true, false, this::isValidCombatTarget));
        // Players are targeted only while the neutral-mob anger state points at them.
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(
                this, Player.class, 10, true, false, this::isAngryAt));
        this.targetSelector.addGoal(4, new ResetUniversalAngerTargetGoal<>(this, false));
    }

    /**
     * Sets the owner, clears anger, and drops the current target if it is the new owner;
     * super.setTarget(null) is used, so the override's filter is not involved.
     */
    public void setRitualOwnerUuid(UUID uuid) {
        hostUuid = uuid;
        this.setPlayerCreated(true);
        this.stopBeingAngry();
        if (this.getTarget() != null && isRitualOwner(this.getTarget())) {
            super.setTarget(null);
        }
    }

    /**
     * False for a null entity and while no owner is set.
     */
    public boolean isRitualOwner(Entity entity) {
        return entity != null && hostUuid != null && hostUuid.equals(entity.getUUID());
    }

    /**
     * Stores an immutable copy, so later changes to a mutable position passed in do not move the
     * home.
     */
    private void setHome(BlockPos position) {
        this.homePos = position.immutable();
        this.restrictTo(this.homePos, HOME_RADIUS);
    }

    /**
     * Looks up the owner through the server player list. Returns null when no owner is set, or the
     * owner is offline, dead, spectating, in another level, or beyond DANGER_DETECTION_RADIUS.
     */
    private ServerPlayer detectHost(ServerLevel level) {
        if (hostUuid == null) {
            return null;
        }
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(hostUuid);
        if (player == null || !player.isAlive() || player.isSpectator()
                || player.level() != level
                || this.distanceToSqr(player) > DANGER_DETECTION_RADIUS * DANGER_DETECTION_RADIUS) {
            return null;
        }
        return player;
    }

    /**
     * Treats the owner, and anything the owner owns, as allies before deferring to the vanilla
     * team check.
     */
    @Override
    public boolean isAlliedTo(Entity entity) {
        if (isRitualOwner(entity)) {
            return true;
        }
        if (entity instanceof OwnableEntity ownable
                && hostUuid != null && hostUuid.equals(ownable.getOwnerUUID())) {
            return true;
        }
        return super.isAlliedTo(entity);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Owner and home are optional and are written only when present; readAdditionalSaveData
        // checks for the same keys.
        if (hostUuid != null) {
            tag.putUUID(OWNER_NBT, hostUuid);
        }
        tag.putInt(OWNER_HURT_TIMESTAMP_NBT, lastHostHurtTimestamp);
        if (homePos != null) {
            tag.putLong(HOME_NBT, homePos.asLong());
        }
    }

    /**
     * Restores the owner, clamps a negative stored timestamp to 0, clears any saved anger aimed at
     * the owner, and applies the home restriction again through setHome.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        hostUuid = tag.hasUUID(OWNER_NBT) ? tag.getUUID(OWNER_NBT) : null;
        lastHostHurtTimestamp = Math.max(0, tag.getInt(OWNER_HURT_TIMESTAMP_NBT));
        this.setPlayerCreated(true);
        if (hostUuid != null && hostUuid.equals(this.getPersistentAngerTarget())) {
            super.setPersistentAngerTarget(null);
            this.setRemainingPersistentAngerTime(0);
        }
        if (tag.contains(HOME_NBT)) {
            setHome(BlockPos.of(tag.getLong(HOME_NBT)));
        }
    }

    /** Shows the powered overlay while the bulwark is active. */
    @Override
    public boolean isPowered() {
        return isBulwarkActive();
    }

    /**
     * Not removed for being far from players, in line with requiresCustomPersistence and the
     * setPersistenceRequired call in the constructor.
     */
    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    /**
     * Client ages are advanced here rather than in aiStep, which returns early on clients. A
     * replicated action is dropped 10 ticks past its duration even if no ACTION_NONE update
     * arrives, and that path starts no fade.
     */
    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            if (clientAction != ACTION_NONE && ++clientActionAge > actionDuration(clientAction) + 10) {
                clientAction = ACTION_NONE;
            }
            if (clientFadeTicks > 0) {
                clientFadeTicks--;
            }
        }
    }

    /**
     * The order of the server steps matters. Host detection comes before the predicates that read
     * detectedHost, defendHost may set a target before validateCurrentTarget prunes it, and
     * lastCombatTick is stamped only for a target that survived validation.
     */
    @Override
    public void aiStep() {
        super.aiStep();
        if (!(this.level() instanceof ServerLevel level) || !this.isAlive()) {
            return;
        }
        // Home is set lazily, from the block the golem stands on, at its first server tick without
        // a saved home.
        if (homePos == null) {
            setHome(this.blockPosition());
        }

        // Passengers are only held during a grab.
        if (action != ACTION_GRAB && !this.getPassengers().isEmpty()) {
            releaseHeld(true);
        }

        // Refreshes detectedHost every tick so isAggressor and the target goals see the current
        // owner.
        ServerPlayer host = detectedHost = detectHost(level);

        tickCooldowns();
        tickRegeneration();
        if (tickCount % VILLAGE_THREAT_SCAN_INTERVAL == 0) {
            scanVillageThreats(level);
        }
        defendHost(host);
        validateCurrentTarget();
        LivingEntity combatTarget = this.getTarget();
        if (combatTarget != null) {
            lastCombatTick = tickCount;
        }
        tickBulwark();

        // An action in progress blocks both the roar and ability choice. When idle, the roar takes
        // precedence and can start even without a combat target.
        if (action != ACTION_NONE) {
            tickAction(level, host);
        } else if (!tryStartRoar(host) && combatTarget != null) {
            chooseAbility(level, combatTarget);
        }

        // Every 40 ticks, each mob hunting the host or a villager has a 35% chance to switch its
        // target to the golem.
        if (tickCount % 40 == 0) {
            tauntAttackers(level, host);
        }

    }

    /**
     * Each counter stops at 0, and a value of 0 means the move is ready.
     */
    private void tickCooldowns() {
        if (slamCooldown > 0) {
            slamCooldown--;
        }
        if (punchCooldown > 0) {
            punchCooldown--;
        }
        if (clapCooldown > 0) {
            clapCooldown--;
        }
        if (grabCooldown > 0) {
            grabCooldown--;
        }
        if (specialGap > 0) {
            specialGap--;
        }
        if (bulwarkCooldown > 0) {
            bulwarkCooldown--;
        }
    }

    // Heals once a second, more slowly while recently in combat.
    private void tickRegeneration() {
        if (tickCount % 20 != 0 || this.getHealth() >= this.getMaxHealth()) {
            return;
        }
        // Example: with lastCombatTick at 1000, ticks 1000 through 1199 heal 40 per second and
        // ticks from 1200 on heal 200 per second, so an idle golem at 5000 of 10000 health is full
        // after 25 seconds.
        boolean recentlyEngaged = tickCount - lastCombatTick < COMBAT_MEMORY_TICKS;
        this.heal(recentlyEngaged ? COMBAT_REGEN_PER_SECOND : IDLE_REGEN_PER_SECOND);
    }

    /**
     * Compares the host's hurt-by-mob timestamp with the last one handled, so each hit on the host
     * is acted on once; the attacker must still pass isValidCombatTarget before becoming the
     * golem's target.
     */
    private void defendHost(ServerPlayer host) {
        if (host == null) {
            return;
        }
        int hurtTimestamp = host.getLastHurtByMobTimestamp();
        if (hurtTimestamp == lastHostHurtTimestamp) {
            return;
        }
        lastHostHurtTimestamp = hurtTimestamp;

        LivingEntity attacker = host.getLastHurtByMob();
        if (attacker == null || !isValidCombatTarget(attacker)) {
            return;
        }
        this.setLastHurtByMob(attacker);
        // super.setTarget skips the canKeepAsTarget filter; the attacker has already passed the
        // stricter isValidCombatTarget check above.
        super.setTarget(attacker);
    }

    /**
     * Records whoever last hurt a nearby villager, and players with very low
     * reputation at a nearby villager, as village threats.
     */
    private void scanVillageThreats(ServerLevel level) {
        // The set is rebuilt from scratch on each scan, so threats that stop qualifying drop out;
        // with no living villagers in range it simply stays empty.
        villageThreats.clear();
        // The box reaches HOME_RADIUS plus 16, that is 48 blocks horizontally and 16 vertically,
        // around the golem rather than around homePos.
        AABB scan = this.getBoundingBox().inflate(HOME_RADIUS + 16.0, 16.0, HOME_RADIUS + 16.0);
        List<AbstractVillager> guarded = level.getEntitiesOfClass(AbstractVillager.class, scan,
                LivingEntity::isAlive);
        if (guarded.isEmpty()) {
            return;
        }
        List<Player> candidates = level.getEntitiesOfClass(Player.class, scan,
                candidate -> candidate.isAlive() && !isRitualOwner(candidate));
        for (AbstractVillager villager : guarded) {
            LivingEntity retaliator = villager.getLastHurtByMob();
            // Whoever last hurt a villager counts as a threat, except the owner; this can include
            // mobs as well as players.
            if (retaliator != null && retaliator.isAlive() && !isRitualOwner(retaliator)) {
                villageThreats.add(retaliator.getUUID());
            }
            if (!(villager instanceof Villager merchant)) {
                continue;
            }
            for (Player player : candidates) {
                // A reputation of -100 or lower with any single Villager in range marks that
                // player. Other AbstractVillager kinds are checked only for their last attacker.
                if (merchant.getPlayerReputation(player) <= -100) {
                    villageThreats.add(player.getUUID());
                }
            }
        }
    }

    /**
     * Drops the target when it fails canKeepAsTarget or is more than 64 blocks from home; anger
     * aimed at that target is cleared too, so persistent anger no longer points at it.
     */
    private void validateCurrentTarget() {
        LivingEntity target = this.getTarget();
        if (target == null) {
            return;
        }
        boolean invalid = !canKeepAsTarget(target);
        if (!invalid && homePos != null) {
            // Give up on targets that have strayed too far from home.
            invalid = target.position().distanceToSqr(Vec3.atBottomCenterOf(homePos))
                    > TARGET_LEASH_DISTANCE * TARGET_LEASH_DISTANCE;
        }
        if (invalid) {
            if (target.getUUID().equals(this.getPersistentAngerTarget())) {
                this.stopBeingAngry();
            }
            super.setTarget(null);
            // Navigation is stopped so the golem does not keep walking toward the abandoned
            // target.
            this.getNavigation().stop();
        }
    }

    /** Entities the golem never attacks. */
    private boolean isProtected(LivingEntity entity) {
        if (entity == this || isRitualOwner(entity)) {
            return true;
        }
        // Iron golems, snow golems, and villagers
        if (entity instanceof IronGolem || entity instanceof SnowGolem
                || entity instanceof AbstractVillager) {
            return true;
        }
        if (entity instanceof ArmorStand) {
            return true;
        }
        if (entity instanceof AncientGiantCreeperEntity) {
            return true;
        }
        // Players are protected only in creative or spectator mode. This returns before the
        // ownership check, so that check applies only to non-player entities.
        if (entity instanceof Player player) {
            return player.isCreative() || player.isSpectator();
        }
        if (entity instanceof OwnableEntity ownable
                && hostUuid != null && hostUuid.equals(ownable.getOwnerUUID())) {
            return true;
        }
        return false;
    }

    /** Genuine aggression: attacked us, the host or villagers, or is hunting one of them. */
    private boolean isAggressor(LivingEntity entity) {
        // Covers whoever last hurt the golem and anyone found by the latest village threat scan.
        if (entity == this.getLastHurtByMob() || villageThreats.contains(entity.getUUID())) {
            return true;
        }
        ServerPlayer host = detectedHost;
        if (host != null && entity == host.getLastHurtByMob()) {
            return true;
        }
        // Mobs also count when their own target is the golem, the detected host or any villager; a
        // non-mob entity that did none of the above is not an aggressor.
        if (entity instanceof Mob mob) {
            LivingEntity hunted = mob.getTarget();
            return hunted == this || (host != null && hunted == host)
                    || hunted instanceof AbstractVillager;
        }
        return false;
    }

    /**
     * Hostile mobs are attacked on sight; neutral ones and the giant enderman
     * only once they are aggressors.
     */
    private boolean isProactiveHostile(LivingEntity entity) {
        // Entities that are not Enemy are never proactive. Neutral enemies and giant endermen wait
        // until isAggressor holds; every other Enemy qualifies on sight.
        if (!(entity instanceof Enemy)) {
            return false;
        }
        if (entity instanceof NeutralMob || entity instanceof AncientGiantEndermanEntity) {
            return isAggressor(entity);
        }
        return true;
    }

    /**
     * Players pass only as aggressors; other entities pass as aggressors or as proactive hostiles.
     * Entities that are dead, in another level or protected fail first.
     */
    private boolean isValidCombatTarget(LivingEntity entity) {
        return entity != null && entity.isAlive() && entity.level() == this.level()
                && !isProtected(entity)
                // Players only when they are aggressors.
                && (entity instanceof Player ? isAggressor(entity)
                : isAggressor(entity) || isProactiveHostile(entity));
    }

    private boolean isVillageThreat(LivingEntity entity) {
        return villageThreats.contains(entity.getUUID()) && isValidCombatTarget(entity);
    }

    /**
     * Looser than isValidCombatTarget: the current target stays valid without proving aggression
     * again, so a chase can continue after the first trigger, while protection, life and level are
     * still checked.
     */
    private boolean canKeepAsTarget(LivingEntity entity) {
        return entity != null && entity.isAlive() && entity.level() == this.level()
                && !isProtected(entity)
                && (entity == this.getTarget() || isValidCombatTarget(entity));
    }

    /**
     * Decides who the area moves may hurt: the current target plus anyone isValidCombatTarget
     * accepts, and never the golem itself.
     */
    private boolean isAreaVictim(LivingEntity entity) {
        return entity != this && entity.isAlive() && canKeepAsTarget(entity);
    }

    /** Creepers and royal creepers may always be attacked once they are valid targets. */
    @Override
    public boolean canAttack(LivingEntity target) {
        // Adds creepers and royal creepers to what vanilla permits, still subject to
        // canKeepAsTarget.
        return canKeepAsTarget(target)
                && (target.getType() == EntityType.CREEPER
                        || RoyalVariationsCompat.isRoyalCreeper(target) || super.canAttack(target));
    }

    /** Creepers, players and ghasts are allowed target types. */
    @Override
    public boolean canAttackType(EntityType<?> type) {
        // Widens the allowed target types to creepers, players and ghasts, on top of what the
        // superclass allows.
        return type == EntityType.CREEPER
                || type == EntityType.PLAYER
                || type == EntityType.GHAST
                || super.canAttackType(type);
    }

    /**
     * Every target assignment through this method, including those from goals and from hurt, must
     * pass canKeepAsTarget, and null clears the target; internal callers that use super.setTarget
     * skip this check.
     */
    @Override
    public void setTarget(LivingEntity target) {
        if (target != null && !canKeepAsTarget(target)) {
            return;
        }
        super.setTarget(target);
    }

    /** Never stores the ritual owner as the persistent anger target. */
    @Override
    public void setPersistentAngerTarget(UUID target) {
        // Anger at the owner is turned into no anger target with zero remaining time.
        if (target != null && hostUuid != null && hostUuid.equals(target)) {
            super.setPersistentAngerTarget(null);
            this.setRemainingPersistentAngerTime(0);
            return;
        }
        super.setPersistentAngerTarget(target);
    }

    /**
     * Requires canStrike so melee does not land through walls. The target is in range when its box
     * overlaps the golem's box grown 5 horizontally and 4 vertically.
     */
    @Override
    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        if (target == null || !target.isAlive() || !canStrike(target)) {
            return false;
        }
        return this.getBoundingBox().inflate(
                MELEE_REACH_HORIZONTAL, MELEE_REACH_VERTICAL, MELEE_REACH_HORIZONTAL)
                .intersects(target.getBoundingBox());
    }

    /**
     * Sweeping swing: hits the primary target and, at reduced damage, other
     * nearby enemies the golem can strike.
     */
    @Override
    public boolean doHurtTarget(Entity victim) {
        // No swing happens while an action runs or when the primary no longer qualifies as a
        // target; the method also returns false on clients.
        if (!(this.level() instanceof ServerLevel level) || !(victim instanceof LivingEntity primary)
                || isActionLocked() || !canKeepAsTarget(primary)) {
            return false;
        }

        // Entity event 4 is the vanilla iron golem attack event, which starts the attack animation
        // tick that getClientSwingLean reads.
        this.level().broadcastEntityEvent(this, (byte) 4);
        this.level().playSound(null, this.blockPosition(), SoundEvents.IRON_GOLEM_ATTACK,
                SoundSource.NEUTRAL, 4.5F, 0.55F);
        this.level().playSound(null, this.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.NEUTRAL, 2.6F, 0.6F);
        // The sweep effect is placed midway between the golem and the target, at the golem's foot
        // height.
        Vec3 sweepCenter = primary.position().add(this.position()).scale(0.5);
        AncientGolemFx.sweep(level, new Vec3(sweepCenter.x, this.getY(), sweepCenter.z),
                (float) SWEEP_HORIZONTAL_RADIUS);

        float baseDamage = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE);
        DamageSource source = this.damageSources().mobAttack(this);
        boolean hitPrimary = false;
        AABB area = this.getBoundingBox().inflate(
                SWEEP_HORIZONTAL_RADIUS, SWEEP_VERTICAL_RADIUS, SWEEP_HORIZONTAL_RADIUS);
        // Bystanders come from a box grown 7 horizontally and 4 vertically; the primary is added
        // if it lies outside that box, so it is still struck.
        List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class, area,
                candidate -> candidate == primary || isAreaVictim(candidate));
        if (!candidates.contains(primary)) {
            candidates.add(primary);
        }

        for (LivingEntity candidate : candidates) {
            // Bystanders must pass canStrike; the primary is not checked again here.
            if (candidate != primary && !canStrike(candidate)) {
                continue;
            }
            float damage = candidate == primary
                    ? baseDamage : baseDamage * SWEEP_SECONDARY_FACTOR;
            // Only entities that actually took damage are launched and get the enchantment
            // post-attack effects; hitPrimary records whether the main target did.
            if (!candidate.hurt(source, damage)) {
                continue;
            }
            if (candidate == primary) {
                hitPrimary = true;
            }
            launchAway(candidate, this.position(), LAUNCH_HORIZONTAL, LAUNCH_VERTICAL);
            EnchantmentHelper.doPostAttackEffects(level, candidate, source);
        }
        if (hitPrimary) {
            this.setLastHurtMob(primary);
        }
        // The result reflects only the primary target, even when bystanders were hit.
        return hitPrimary;
    }

    /**
     * Tries vanilla line of sight first. Failing that, a collider-only ray from 2 blocks above the
     * golem's feet to the target's box center, traced through SableCompat.clip, must miss every
     * block.
     */
    private boolean canStrike(LivingEntity target) {
        if (hasLineOfSight(target)) {
            return true;
        }
        Vec3 origin = new Vec3(this.getX(), this.getY() + 2.0, this.getZ());
        Vec3 targetCenter = target.getBoundingBox().getCenter();
        return SableCompat.clip(this.level(), new ClipContext(
                origin, targetCenter, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }

    // ---------- Launch / kinematics helpers ----------

    private boolean clearPath(Vec3 from, Vec3 to) {
        // True when a collider-shape ray between the two points hits no block, ignoring fluids;
        // the punch, clap, grab and shockwave visibility tests all use it.
        return SableCompat.clip(this.level(), new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }

    /**
     * Launches the victim horizontally away from the origin, scaled by
     * (1 - knockback resistance), and marks its launch flight window.
     */
    private static void launchAway(LivingEntity victim, Vec3 origin, double horizontal, double vertical) {
        // Only the horizontal offset sets the direction. A victim standing on the origin, with an
        // offset under 0.01 blocks, is sent along +Z instead of normalizing a zero vector.
        Vec3 direction = new Vec3(victim.getX() - origin.x, 0.0, victim.getZ() - origin.z);
        direction = direction.lengthSqr() < 1.0e-4 ? new Vec3(0.0, 0.0, 1.0) : direction.normalize();
        launchAlong(victim, direction, horizontal, vertical);
    }

    private static void launchAlong(LivingEntity victim, Vec3 direction, double horizontal, double vertical) {
        // Velocity is replaced, not added to. Knockback resistance is clamped to 0 to 1 and scales
        // both parts: at 0.6, a 1.8/3.0 launch becomes 0.72/1.2. At 0.99 or more nothing happens
        // and no launch window is set.
        double resistance = Mth.clamp(victim.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
        double scale = 1.0 - resistance;
        if (scale <= 0.01) {
            return;
        }
        victim.setDeltaMovement(direction.x * horizontal * scale, vertical * scale,
                direction.z * horizontal * scale);
        // Clearing onGround and setting hasImpulse and hurtMarked makes the new velocity take
        // effect and get sent out, players included.
        victim.setOnGround(false);
        victim.hasImpulse = true;
        victim.hurtMarked = true;
        victim.getPersistentData()
                .putLong(LAUNCHED_UNTIL_KEY, victim.level().getGameTime() + LAUNCH_FLIGHT_TICKS);
    }

    /**
     * Both conditions must hold: a launched victim that has already landed is no longer in flight,
     * even while its window is still open.
     */
    private static boolean isInLaunchFlight(LivingEntity victim) {
        return !victim.onGround()
                && victim.getPersistentData().getLong(LAUNCHED_UNTIL_KEY) > victim.level().getGameTime();
    }

    // ---------- Ability brain ----------

    public boolean isActionLocked() {
        // Any running action, the roar included, counts as a lock.
        return action != ACTION_NONE;
    }

    /**
     * Runs at most every 5 ticks, only while on the ground and outside the post-action gap. Each
     * eligible move gets a weight and one roll picks among them, with swingWeight as the
     * remainder. Example: magnetizable target 12 blocks away on level ground, in sight, three area
     * victims near, none airborne, cooldowns ready, out of melee reach: slam 7, clap 2+0+2=4,
     * punch 5, grab 3, total 19, so rolls 0-6 slam, 7-10 clap, 11-15 punch, 16-18 grab.
     */
    private void chooseAbility(ServerLevel level, LivingEntity target) {
        if (specialGap > 0 || tickCount % 5 != 0 || !this.onGround()) {
            return;
        }
        // Horizontal distance ignores height, because it is measured to the target's position at
        // the golem's own Y.
        double horizontal = Math.sqrt(this.distanceToSqr(target.getX(), this.getY(), target.getZ()));
        double vertical = target.getY() - this.getY();
        boolean inSight = hasLineOfSight(target);
        boolean inFlight = isInLaunchFlight(target);
        int groundClose = countNearbyThreats(level, SLAM_TRIGGER_DISTANCE);
        int airborneNear = countAirborneThreats(level, CLAP_TRIGGER_DISTANCE);

        int slamWeight = 0;
        if (slamCooldown <= 0 && horizontal <= SLAM_TRIGGER_DISTANCE
                && vertical < 4.0 && groundClose >= 1) {
            // Crowds make the slam much more likely.
            slamWeight = groundClose >= 3 ? 7 : 2;
        }

        int clapWeight = 0;
        if (clapCooldown <= 0 && inSight && !inFlight
                && distanceTo(target) <= CLAP_TRIGGER_DISTANCE
                && (groundClose >= 2 || airborneNear >= 1 || horizontal <= 10.0)) {
            // Each airborne threat adds 3, counting at most two, and a crowd of two or more adds
            // 2: with one airborne and three ground threats the weight is 2 + 3 + 2 = 7.
            clapWeight = 2 + 3 * Math.min(2, airborneNear) + (groundClose >= 2 ? 2 : 0);
        }

        int punchWeight = 0;
        if (punchCooldown <= 0 && inSight && !inFlight
                && horizontal >= PUNCH_MIN_DISTANCE && horizontal <= PUNCH_MAX_DISTANCE
                && Math.abs(vertical) <= PUNCH_MAX_HEIGHT) {
            // Long shots beyond 16 blocks get a weight of 7 instead of 5.
            punchWeight = 5 + (horizontal > 16.0 ? 2 : 0);
        }

        int grabWeight = 0;
        if (grabCooldown <= 0 && inSight && canMagnetize(target)
                && distanceTo(target) <= GRAB_RANGE
                && (horizontal >= GRAB_MIN_DISTANCE || vertical > GRAB_PERCHED_HEIGHT)) {
            // Perched or airborne targets raise the grab weight from 3 to 9.
            boolean wantsAerial = vertical > GRAB_PERCHED_HEIGHT || !target.onGround();
            grabWeight = 3 + (wantsAerial ? 6 : 0);
        }

        // Within melee reach, a weight of 12 starts nothing here, so a roll that lands in it
        // leaves the plain swing to TitanMeleeGoal.
        int swingWeight = this.isWithinMeleeAttackRange(target) ? 12 : 0;

        int totalWeight = slamWeight + clapWeight + punchWeight + grabWeight + swingWeight;
        if (totalWeight == 0) {
            return;
        }
        int roll = this.getRandom().nextInt(totalWeight);
        // Each branch subtracts one weight from the roll and the first to drop below zero wins;
        // rolls past the grab weight fall into the swing share and start nothing.
        if ((roll -= slamWeight) < 0) {
            startSlam(level, target);
        } else if ((roll -= clapWeight) < 0) {
            startClap(level, target);
        } else if ((roll -= punchWeight) < 0) {
            startPunch(level, target);
        } else if ((roll - grabWeight) < 0) {
            startGrab(level, target);
        }
        // Otherwise fall through to normal melee pursuit (plain swings).
    }

    /**
     * Counts area victims within the given radius horizontally and 4 blocks vertically of the
     * golem's box; isAreaVictim excludes the golem itself.
     */
    private int countNearbyThreats(ServerLevel level, double radius) {
        AABB area = this.getBoundingBox().inflate(radius, 4.0, radius);
        return level.getEntitiesOfClass(LivingEntity.class, area, this::isAreaVictim).size();
    }

    /**
     * Counts area victims in a cube of the given radius that are airborne or more than 5 blocks
     * above the golem, skipping those already in a launch flight.
     */
    private int countAirborneThreats(ServerLevel level, double radius) {
        AABB area = this.getBoundingBox().inflate(radius, radius, radius);
        return level.getEntitiesOfClass(LivingEntity.class, area,
                entity -> isAreaVictim(entity) && !isInLaunchFlight(entity)
                        && (!entity.onGround() || entity.getY() - this.getY() > 5.0)).size();
    }

    /**
     * Entities carrying passengers, wide ones (3 or more) or tall ones (6 or more), launched ones
     * and boss-tagged types cannot be pulled.
     */
    private boolean canMagnetize(LivingEntity target) {
        if (target.isVehicle() || target.getBbWidth() >= 3.0F || target.getBbHeight() >= 6.0F) {
            return false;
        }
        if (isInLaunchFlight(target)) {
            return false;
        }
        // Bosses are never magnetized.
        return !target.getType().is(Tags.EntityTypes.BOSSES);
    }

    // ---------- Action lifecycle ----------

    private void startAction(int newAction) {
        // Records the current facing, resets the timeline and the hit set, bumps the serial and
        // publishes the packed state; callers set actionTargetUuid and any move geometry
        // afterward.
        this.actionYaw = this.getYRot();
        this.action = newAction;
        this.actionAge = 0;
        this.struck.clear();
        this.actionSerial = (this.actionSerial + 1) & 0x0FFFFFFF;
        this.entityData.set(DATA_ACTION_STATE, (this.actionSerial << 3) | newAction);
        this.getNavigation().stop();
    }

    /**
     * Grab cleanup runs first, so held passengers are released with slow falling. The published
     * state keeps the same serial with ACTION_NONE in the low bits, which the client reads as an
     * end and uses to start its fade.
     */
    private void endAction() {
        if (this.action == ACTION_GRAB) {
            releaseHeld(true);
            grabVictims.clear();
            grabHolding = false;
        }
        this.action = ACTION_NONE;
        this.actionAge = 0;
        this.actionTargetUuid = null;
        this.slamCenter = null;
        this.punchOrigin = null;
        this.clapCenter = null;
        this.struck.clear();
        // Every action, the roar included, imposes a 30-tick gap before chooseAbility may start
        // another.
        this.specialGap = SPECIAL_GAP_TICKS;
        this.entityData.set(DATA_ACTION_STATE, (this.actionSerial << 3) | ACTION_NONE);
    }

    private void tickAction(ServerLevel level, ServerPlayer host) {
        // Navigation is stopped every tick so pathing does not move the golem mid-action; an
        // unknown action id ends at once through the default branch.
        this.actionAge++;
        this.getNavigation().stop();
        switch (action) {
            case ACTION_SLAM -> tickSlam(level);
            case ACTION_PUNCH -> tickPunch(level);
            case ACTION_CLAP -> tickClap(level);
            case ACTION_GRAB -> tickGrab(level);
            case ACTION_ROAR -> tickRoar(level, host);
            default -> endAction();
        }
    }

    /**
     * Looks up the UUID in this level each tick; a missing, dead or non-living entity gives null,
     * and each move then keeps its locked yaw.
     */
    private LivingEntity actionTarget(ServerLevel level) {
        if (actionTargetUuid == null) {
            return null;
        }
        Entity entity = level.getEntity(actionTargetUuid);
        return entity instanceof LivingEntity living && living.isAlive() ? living : null;
    }

    /**
     * Samples the shared serverPose at the current action and age; the boolean returned by sample
     * is ignored here.
     */
    private AncientGolemPose currentPose() {
        serverPose.sample(action, actionAge);
        return serverPose;
    }

    /** Entity yaw that faces the given point. */
    private static float yawToward(Entity from, Vec3 to) {
        // Converts the atan2 angle of the offset into Minecraft yaw by subtracting 90 degrees: a
        // point due +X gives atan2 0 and so yaw -90, and a point due +Z gives 90 - 90 = 0.
        return (float) (Mth.atan2(to.z - from.getZ(), to.x - from.getX()) * Mth.RAD_TO_DEG) - 90.0F;
    }

    /**
     * Writes the yaw to the entity, body and head rotation together, and stores it as actionYaw so
     * the next approachDegrees step starts from it.
     */
    private void faceYaw(float yaw) {
        this.actionYaw = yaw;
        this.setYRot(yaw);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;
    }

    // ---------- Ground slam ----------

    private void startSlam(ServerLevel level, LivingEntity target) {
        // Slam cooldown is 170 to 239 ticks.
        startAction(ACTION_SLAM);
        this.actionTargetUuid = target.getUUID();
        this.slamCooldown = 170 + this.getRandom().nextInt(70);
        faceYaw(yawToward(this, target.position()));
        level.playSound(null, this.blockPosition(), SoundEvents.RAVAGER_ROAR,
                SoundSource.NEUTRAL, 4.0F, 0.5F);
        level.playSound(null, this.blockPosition(), SoundEvents.IRON_GOLEM_DAMAGE,
                SoundSource.NEUTRAL, 4.0F, 0.5F);
    }

    /**
     * During the windup the golem turns at most 12 degrees per tick toward the target up to age
     * 13, then holds for the last four windup ticks, so the impact direction is settled before age
     * 18.
     */
    private void tickSlam(ServerLevel level) {
        LivingEntity target = actionTarget(level);
        if (actionAge < SLAM_WINDUP_TICKS) {
            if (target != null && actionAge < SLAM_WINDUP_TICKS - 4) {
                faceYaw(Mth.approachDegrees(actionYaw, yawToward(this, target.position()), 12.0F));
            } else {
                faceYaw(actionYaw);
            }
            return;
        }
        if (actionAge == SLAM_WINDUP_TICKS) {
            // slamCenter sits 4.5 blocks ahead along the locked yaw at foot height, and is
            // computed once, at age 18.
            Vec3 forward = Vec3.directionFromRotation(0.0F, actionYaw);
            slamCenter = new Vec3(this.getX() + forward.x * 4.5,
                    this.getY(), this.getZ() + forward.z * 4.5);
            AncientGolemFx.slam(level, slamCenter, (float) SLAM_RADIUS, 7);
            level.playSound(null, BlockPos.containing(slamCenter), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.NEUTRAL, 6.0F, 0.5F);
            level.playSound(null, BlockPos.containing(slamCenter), SoundEvents.MACE_SMASH_GROUND_HEAVY,
                    SoundSource.NEUTRAL, 6.0F, 0.6F);
            level.playSound(null, BlockPos.containing(slamCenter), SoundEvents.ANVIL_LAND,
                    SoundSource.NEUTRAL, 4.0F, 0.5F);
        }
        // Ring n runs from 2n - 0.75 to 2n + 2 blocks: age 18 strikes 0 to 2, and age 20 strikes
        // 3.25 to 6. The 0.75 overlap catches victims who moved outward between ticks.
        int ring = actionAge - SLAM_WINDUP_TICKS;
        if (slamCenter != null && ring >= 0 && ring < SLAM_WAVE_TICKS) {
            double inner = ring * 2.0;
            double outer = (ring + 1) * 2.0;
            strikeShockwaveRing(level, Math.max(0.0, inner - 0.75), outer);
        }
        if (actionAge >= SLAM_TOTAL_TICKS) {
            endAction();
        }
    }

    /**
     * Entities already in struck are skipped; those outside this ring or the height band are
     * removed again so a later ring can still hit them. The height band is within 4.5 of the
     * center's Y, and airborne victims count only up to 1 block above it.
     */
    private void strikeShockwaveRing(ServerLevel level, double inner, double outer) {
        AABB area = new AABB(slamCenter, slamCenter).inflate(outer + 1.0, 5.0, outer + 1.0);
        float baseDamage = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE);
        DamageSource source = this.damageSources().mobAttack(this);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, area, this::isAreaVictim)) {
            if (!struck.add(victim.getUUID())) {
                continue;
            }
            double distance = Math.sqrt(victim.distanceToSqr(slamCenter.x, victim.getY(), slamCenter.z));
            if (distance < inner || distance > outer) {
                struck.remove(victim.getUUID());
                continue;
            }
            double heightAboveCenter = victim.getY() - slamCenter.y;
            if (Math.abs(heightAboveCenter) > 4.5 || (!victim.onGround() && heightAboveCenter > 1.0)) {
                struck.remove(victim.getUUID());
                continue;
            }
            // Example: a victim 7 blocks out gives t 0.5, factor 0.65 and 208 damage from 320;
            // hits that land also slow it for 60 ticks at amplifier 2.
            float t = (float) Mth.clamp(distance / SLAM_RADIUS, 0.0, 1.0);
            float damage = baseDamage * Mth.lerp(t, SLAM_DAMAGE_CENTER, SLAM_DAMAGE_EDGE);
            if (victim.hurt(source, damage)) {
                launchAway(victim, slamCenter, LAUNCH_HORIZONTAL, LAUNCH_VERTICAL);
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2), this);
            }
        }
    }

    // ---------- Overhead beam punches ----------

    private void startPunch(ServerLevel level, LivingEntity target) {
        // Punch cooldown is 170 to 239 ticks; the initial aim and facing come straight from the
        // target's position.
        startAction(ACTION_PUNCH);
        this.actionTargetUuid = target.getUUID();
        this.punchCooldown = 170 + this.getRandom().nextInt(70);
        this.actionYaw = yawToward(this, target.position());
        this.punchAimY = aimHeight(target);
        faceYaw(this.actionYaw);
        AncientGolemFx.punchCharge(level, this, PUNCH_STRIKE_TICK);
        level.playSound(null, this.blockPosition(), SoundEvents.IRON_GOLEM_DAMAGE,
                SoundSource.NEUTRAL, 4.0F, 0.5F);
        level.playSound(null, this.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.NEUTRAL, 4.0F, 0.5F);
    }

    /**
     * Aims at the target's mid-height, clamped to between 1 and 16 blocks above the golem's feet.
     */
    private double aimHeight(LivingEntity target) {
        return Mth.clamp(target.getY() + target.getBbHeight() * 0.5,
                this.getY() + 1.0, this.getY() + PUNCH_MAX_HEIGHT + 2.0);
    }

    private void tickPunch(ServerLevel level) {
        LivingEntity target = actionTarget(level);
        // Until the aim lock at age 20, the yaw turns up to 8 degrees per tick and the aim height
        // follows the target; after that both stay fixed for the strike.
        if (actionAge <= PUNCH_AIM_LOCK_TICK && target != null && canKeepAsTarget(target)) {
            float desired = yawToward(this, target.position());
            actionYaw = Mth.approachDegrees(actionYaw, desired, 8.0F);
            punchAimY = aimHeight(target);
        }
        faceYaw(actionYaw);
        if (actionAge < PUNCH_STRIKE_TICK) {
            // Charge sounds play at ages 10, 18 and 24, with pitch 0.7, 0.86 and 0.98.
            if (actionAge == PUNCH_STRIKE_TICK - 20 || actionAge == PUNCH_STRIKE_TICK - 12
                    || actionAge == PUNCH_STRIKE_TICK - 6) {
                level.playSound(null, this.blockPosition(), SoundEvents.RESPAWN_ANCHOR_CHARGE,
                        SoundSource.NEUTRAL, 3.5F, 0.5F + actionAge * 0.02F);
            }
            return;
        }
        // Release and the first advance of the front happen in the same tick, so the front is
        // already at 3 blocks after age 30.
        if (actionAge == PUNCH_STRIKE_TICK) {
            releasePunch(level);
        }
        // The front advances only once release has set punchOrigin, and stops growing at
        // PUNCH_RANGE; the action still runs until age 54.
        if (punchOrigin != null && punchTravel < PUNCH_RANGE) {
            double previous = punchTravel;
            punchTravel = Math.min(PUNCH_RANGE, punchTravel + PUNCH_SPEED);
            strikePunchFront(level, previous, punchTravel);
        }
        if (actionAge >= PUNCH_TOTAL_TICKS) {
            endAction();
        }
    }

    private void releasePunch(ServerLevel level) {
        // The fist position comes from the pose sampled at the strike tick. punchDir is flat, so
        // the beam's height comes only from punchCenter.
        Vec3 fist = currentPose().hand(this.position(), actionYaw, true, 25.0);
        punchDir = Vec3.directionFromRotation(0.0F, actionYaw);
        punchOrigin = fist;
        punchTravel = 0.0;
        Vec3 debrisEnd = punchCenter(PUNCH_RANGE);
        AncientGolemFx.punch(level, this, fist, debrisEnd,
                (float) PUNCH_SPEED, (float) PUNCH_RADIUS_START);
        level.playSound(null, BlockPos.containing(fist), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.NEUTRAL, 6.0F, 0.6F);
        level.playSound(null, BlockPos.containing(fist), SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.NEUTRAL, 5.0F, 0.7F);
        level.playSound(null, this.blockPosition(), SoundEvents.IRON_GOLEM_ATTACK,
                SoundSource.NEUTRAL, 5.0F, 0.5F);
        // On release, everything in the column between the golem and the fist is hit.
        double splashAlong = (fist.x - this.getX()) * punchDir.x
                + (fist.z - this.getZ()) * punchDir.z;
        // splashAlong is the fist's forward distance from the golem. The box spans golem to fist,
        // grown 4.5 sideways and 3 vertically and stretched down by the fist's height above the
        // golem plus 1. Victims between 2 blocks ahead and 1 past the fist, within 4.5 plus half
        // their width sideways, no more than 3 above the fist and not wholly below the golem's
        // feet minus 1 take the full-strength hit.
        AABB splash = new AABB(this.position(), fist).inflate(PUNCH_NEAR_HALF_WIDTH, 3.0,
                PUNCH_NEAR_HALF_WIDTH).expandTowards(0.0, -fist.y + this.getY() - 1.0, 0.0);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, splash, this::isAreaVictim)) {
            Vec3 center = victim.getBoundingBox().getCenter();
            double along = (center.x - this.getX()) * punchDir.x + (center.z - this.getZ()) * punchDir.z;
            double lateral = Math.abs((center.x - this.getX()) * punchDir.z
                    - (center.z - this.getZ()) * punchDir.x);
            if (along < 2.0 || along > splashAlong + 1.0
                    || lateral > PUNCH_NEAR_HALF_WIDTH + victim.getBbWidth() * 0.5
                    || victim.getY() > fist.y + 3.0 || victim.getBoundingBox().maxY < this.getY() - 1.0) {
                continue;
            }
            // Column victims count as distance 0 for damage and are added to struck, so the
            // advancing front skips them.
            punchVictim(victim, 0.0);
        }
    }

    /** The beam descends to the aim height on a smoothstep curve. */
    private Vec3 punchCenter(double along) {
        // Smoothstep of along/14: along 7 gives t 0.5, still 0.5 after smoothing, so the beam is
        // halfway between the fist height and punchAimY; along 3.5 gives t 0.25, which smooths to
        // 0.156. Needs punchOrigin, punchDir and punchAimY to be set.
        double t = Mth.clamp(along / (PUNCH_DESCENT * 1.0), 0.0, 1.0);
        t = t * t * (3.0 - 2.0 * t);
        double y = Mth.lerp(t, punchOrigin.y, punchAimY);
        return new Vec3(punchOrigin.x + punchDir.x * along, y, punchOrigin.z + punchDir.z * along);
    }

    /**
     * Linear in along, clamped to the range: 3.6 at 0, 5.3 at 23, and 7.0 at 46 and beyond.
     */
    private static double punchRadius(double along) {
        return Mth.lerp(Mth.clamp(along / PUNCH_RANGE, 0.0, 1.0), PUNCH_RADIUS_START, PUNCH_RADIUS_END);
    }

    /**
     * Tests only the slice of beam swept this tick, from the previous travel to the new one, with
     * 1.5 blocks of slack each way. A victim is hit when its combined sideways and vertical miss
     * from the beam axis is within the local radius plus half its width, and frontReaches finds
     * clear paths.
     */
    private void strikePunchFront(ServerLevel level, double from, double to) {
        Vec3 segmentStart = punchCenter(from);
        Vec3 segmentEnd = punchCenter(to);
        double reach = punchRadius(to);
        AABB sweep = new AABB(segmentStart, segmentEnd).inflate(reach + 2.0);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, sweep, this::isAreaVictim)) {
            if (struck.contains(victim.getUUID())) {
                continue;
            }
            Vec3 victimCenter = victim.getBoundingBox().getCenter();
            double victimAlong = (victimCenter.x - punchOrigin.x) * punchDir.x
                    + (victimCenter.z - punchOrigin.z) * punchDir.z;
            if (victimAlong < from - 1.5 || victimAlong > to + 1.5) {
                continue;
            }
            Vec3 beamAxis = punchCenter(Mth.clamp(victimAlong, 0.0, PUNCH_RANGE));
            double lateral = Math.abs((victimCenter.x - punchOrigin.x) * punchDir.z
                    - (victimCenter.z - punchOrigin.z) * punchDir.x);
            // verticalMiss is zero when the beam's height lies inside the victim's box; otherwise
            // it is the gap to the nearest face.
            double verticalMiss = Math.max(0.0, Math.max(
                    victim.getBoundingBox().minY - beamAxis.y,
                    beamAxis.y - victim.getBoundingBox().maxY));
            double allowedRadius = punchRadius(victimAlong) + victim.getBbWidth() * 0.5;
            if (lateral * lateral + verticalMiss * verticalMiss > allowedRadius * allowedRadius) {
                continue;
            }
            if (!frontReaches(victimAlong, victim)) {
                continue;
            }
            punchVictim(victim, victimAlong);
        }
        // The beam deflects other projectiles in its path.
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, sweep,
                candidate -> candidate.getOwner() != this && candidate.getDeltaMovement().lengthSqr() > 0.01)) {
            Vec3 projectilePosition = projectile.position();
            double along = (projectilePosition.x - punchOrigin.x) * punchDir.x
                    + (projectilePosition.z - punchOrigin.z) * punchDir.z;
            double lateral = Math.abs((projectilePosition.x - punchOrigin.x) * punchDir.z
                    - (projectilePosition.z - punchOrigin.z) * punchDir.x);
            // Projectiles in the swept slice that lie within the beam radius sideways, with height
            // ignored, are redirected along punchDir at 2.2 with a slight upward lift.
            if (along >= from - 1.5 && along <= to + 1.5 && lateral <= punchRadius(along)) {
                projectile.setDeltaMovement(punchDir.scale(2.2).add(0.0, 0.25, 0.0));
                projectile.hurtMarked = true;
            }
        }
    }

    /**
     * The fist must have a clear path to the victim's chest or head, and the
     * beam a few blocks behind the victim to its chest, head or feet.
     */
    private boolean frontReaches(double victimAlong, LivingEntity victim) {
        AABB box = victim.getBoundingBox();
        Vec3 chest = box.getCenter();
        Vec3 head = new Vec3(chest.x, box.maxY - 0.1, chest.z);
        Vec3 feet = new Vec3(chest.x, box.minY + 0.2, chest.z);
        boolean fistCanSee = clearPath(punchOrigin, chest) || clearPath(punchOrigin, head);
        if (!fistCanSee) {
            return false;
        }
        // The second check traces from the beam point 6 blocks before the victim, clamped at the
        // fist, so a wall directly in front of the victim blocks the hit.
        Vec3 stripStart = punchCenter(Math.max(0.0, victimAlong - 6.0));
        return clearPath(stripStart, chest) || clearPath(stripStart, head)
                || clearPath(stripStart, feet);
    }

    /**
     * struck is marked before hurt, so a victim whose damage is refused is not tried again later
     * in the same punch. invulnerableTime is reset so the hit lands even right after another hit.
     */
    private void punchVictim(LivingEntity victim, double victimAlong) {
        struck.add(victim.getUUID());
        // Example: at 23 blocks t is 0.5, the factor 0.8, and the damage 256.
        float t = (float) Mth.clamp(victimAlong / PUNCH_RANGE, 0.0, 1.0);
        float damage = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE)
                * Mth.lerp(t, PUNCH_DAMAGE_NEAR, PUNCH_DAMAGE_FAR);
        victim.invulnerableTime = 0;
        if (victim.hurt(this.damageSources().mobAttack(this), damage)) {
            launchAlong(victim, punchDir, PUNCH_LAUNCH_HORIZONTAL, PUNCH_LAUNCH_VERTICAL);
            victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1), this);
            this.level().playSound(null, victim.blockPosition(), SoundEvents.ZOMBIE_ATTACK_IRON_DOOR,
                    SoundSource.NEUTRAL, 2.5F, 0.6F);
        }
    }

    // ---------- Clap shockwave ----------

    private void startClap(ServerLevel level, LivingEntity target) {
        // Clap cooldown is 220 to 279 ticks.
        startAction(ACTION_CLAP);
        this.actionTargetUuid = target.getUUID();
        this.clapCooldown = 220 + this.getRandom().nextInt(60);
        faceYaw(yawToward(this, target.position()));
        AncientGolemFx.clapCharge(level, this, CLAP_IMPACT_TICK);
        level.playSound(null, this.blockPosition(), SoundEvents.PISTON_EXTEND,
                SoundSource.NEUTRAL, 4.0F, 0.5F);
        level.playSound(null, this.blockPosition(), SoundEvents.IRON_GOLEM_REPAIR,
                SoundSource.NEUTRAL, 4.0F, 0.5F);
    }

    private void tickClap(ServerLevel level) {
        LivingEntity target = actionTarget(level);
        // Turns up to 10 degrees per tick until age 17, then holds the yaw through the impact at
        // 22.
        if (actionAge < CLAP_IMPACT_TICK - 4 && target != null) {
            faceYaw(Mth.approachDegrees(actionYaw, yawToward(this, target.position()), 10.0F));
        } else {
            faceYaw(actionYaw);
        }
        if (actionAge == CLAP_IMPACT_TICK) {
            clapCenter = currentPose().betweenHands(this.position(), actionYaw);
            clapRadius = 0.0;
            AncientGolemFx.clap(level, this, clapCenter, (float) CLAP_RADIUS, 3.0F);
            BlockPos impact = BlockPos.containing(clapCenter);
            level.playSound(null, impact, SoundEvents.ANVIL_LAND, SoundSource.NEUTRAL, 6.0F, 0.5F);
            level.playSound(null, impact, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.NEUTRAL, 6.0F, 0.9F);
            level.playSound(null, impact, SoundEvents.LIGHTNING_BOLT_THUNDER,
                    SoundSource.NEUTRAL, 4.0F, 1.4F);
            level.playSound(null, impact, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.NEUTRAL, 5.0F, 0.8F);
            // The crush runs before the first shell tick of the same age, so crushed victims are
            // already in struck and skip the shell.
            crushBetweenHands(level);
        }
        // Shell bands overlap by a block on each side: age 22 covers 0 to 4, age 23 covers 2 to 7,
        // and so on until the radius reaches 22.
        if (clapCenter != null && clapRadius < CLAP_RADIUS) {
            double inner = clapRadius;
            clapRadius = Math.min(CLAP_RADIUS, clapRadius + CLAP_SPEED);
            strikeClapShell(level, Math.max(0.0, inner - 1.0), clapRadius + 1.0);
        }
        if (actionAge >= CLAP_TOTAL_TICKS) {
            endAction();
        }
    }

    /**
     * Uses the distance from the point between the palms to the nearest point of each box, so a
     * large entity counts when any part of it is within 4.5.
     */
    private void crushBetweenHands(ServerLevel level) {
        AABB crush = new AABB(clapCenter, clapCenter).inflate(CLAP_CRUSH_RADIUS + 2.0);
        float damage = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) * CLAP_CRUSH_DAMAGE;
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, crush, this::isAreaVictim)) {
            if (distanceToBox(clapCenter, victim.getBoundingBox()) > CLAP_CRUSH_RADIUS) {
                continue;
            }
            struck.add(victim.getUUID());
            victim.invulnerableTime = 0;
            if (victim.hurt(this.damageSources().mobAttack(this), damage)) {
                launchAway(victim, clapCenter, 2.6, 0.9);
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 2), this);
            }
        }
    }

    /**
     * Victims need a clear path from the clap center to their center or eyes, and distance is
     * measured to the nearest point of their box. Example: 11 blocks out gives t 0.5, factor
     * 0.525, 168 damage, and a horizontal launch of 1.8.
     */
    private void strikeClapShell(ServerLevel level, double inner, double outer) {
        AABB area = new AABB(clapCenter, clapCenter).inflate(outer + 2.0);
        float baseDamage = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, area, this::isAreaVictim)) {
            if (struck.contains(victim.getUUID())) {
                continue;
            }
            double distance = distanceToBox(clapCenter, victim.getBoundingBox());
            if (distance < inner || distance > outer) {
                continue;
            }
            Vec3 victimCenter = victim.getBoundingBox().getCenter();
            if (!clearPath(clapCenter, victimCenter) && !clearPath(clapCenter, victim.getEyePosition())) {
                continue;
            }
            struck.add(victim.getUUID());
            float t = (float) Mth.clamp(distance / CLAP_RADIUS, 0.0, 1.0);
            float damage = baseDamage * Mth.lerp(t, CLAP_DAMAGE_NEAR, CLAP_DAMAGE_FAR);
            victim.invulnerableTime = 0;
            if (victim.hurt(this.damageSources().mobAttack(this), damage)) {
                // Victims above the center are lifted higher, 1.1 against 0.75.
                double vertical = victimCenter.y > clapCenter.y ? 1.1 : 0.75;
                launchAway(victim, clapCenter, Mth.lerp(t, 2.4, 1.2), vertical);
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2), this);
                victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0), this);
            }
        }
        // The shockwave pushes other projectiles outward.
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, area,
                candidate -> candidate.getOwner() != this && candidate.getDeltaMovement().lengthSqr() > 0.01)) {
            double distance = projectile.position().distanceTo(clapCenter);
            // The 0.1 lower bound avoids normalizing a near-zero offset for a projectile at the
            // center.
            if (distance >= inner && distance <= outer && distance > 0.1) {
                projectile.setDeltaMovement(projectile.position().subtract(clapCenter).normalize().scale(1.8));
                projectile.hurtMarked = true;
            }
        }
    }

    /**
     * Zero when the point is inside the box; otherwise the per-axis gaps to the nearest face,
     * combined as a Euclidean distance.
     */
    private static double distanceToBox(Vec3 point, AABB box) {
        double dx = Math.max(0.0, Math.max(box.minX - point.x, point.x - box.maxX));
        double dy = Math.max(0.0, Math.max(box.minY - point.y, point.y - box.maxY));
        double dz = Math.max(0.0, Math.max(box.minZ - point.z, point.z - box.maxZ));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    // ---------- Magnet grab ----------

    private void startGrab(ServerLevel level, LivingEntity target) {
        // Grab cooldown is 300 to 379 ticks. The primary target goes first in grabVictims, then
        // the nearest other magnetizable, visible area victims within 36 blocks, until four are
        // listed.
        startAction(ACTION_GRAB);
        this.actionTargetUuid = target.getUUID();
        this.grabCooldown = 300 + this.getRandom().nextInt(80);
        this.grabVictims.clear();
        this.grabVictims.add(target.getUUID());
        this.grabHolding = false;
        this.grabDamageTaken = 0.0F;

        AABB scan = this.getBoundingBox().inflate(GRAB_RANGE, 16.0, GRAB_RANGE);
        List<LivingEntity> others = level.getEntitiesOfClass(LivingEntity.class, scan,
                entity -> entity != target && isAreaVictim(entity)
                        && canMagnetize(entity) && distanceTo(entity) <= GRAB_RANGE
                        && hasLineOfSight(entity));
        others.sort(Comparator.comparingDouble(this::distanceToSqr));
        for (LivingEntity other : others) {
            if (grabVictims.size() >= GRAB_MAX_VICTIMS) {
                break;
            }
            grabVictims.add(other.getUUID());
        }
        faceYaw(yawToward(this, target.position()));
        level.playSound(null, this.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.NEUTRAL, 4.0F, 0.6F);
        level.playSound(null, this.blockPosition(), SoundEvents.IRON_GOLEM_DAMAGE,
                SoundSource.NEUTRAL, 4.0F, 0.5F);
    }

    /**
     * Pulls until age 32, then keeps only captured passengers, and ends at once if there are none.
     * While holding, enough damage breaks the hold; otherwise the squeeze at 38 and the slam at 50
     * follow, and the action ends at 66.
     */
    private void tickGrab(ServerLevel level) {
        LivingEntity primary = actionTarget(level);
        if (actionAge < GRAB_REACH_TICKS) {
            if (primary != null) {
                faceYaw(Mth.approachDegrees(actionYaw, yawToward(this, primary.position()), 12.0F));
            }
            return;
        }
        faceYaw(actionYaw);
        // Tethers start once, at age 8, for the 24 pull ticks, and only for listed victims that
        // are still alive.
        if (actionAge == GRAB_REACH_TICKS) {
            for (UUID uuid : grabVictims) {
                if (level.getEntity(uuid) instanceof LivingEntity victim && victim.isAlive()) {
                    AncientGolemFx.grabTether(level, this, victim.getId(), GRAB_PULL_END_TICK - GRAB_REACH_TICKS);
                    level.playSound(null, victim.blockPosition(), SoundEvents.CHAIN_HIT,
                            SoundSource.NEUTRAL, 3.0F, 0.5F);
                }
            }
            level.playSound(null, this.blockPosition(), SoundEvents.CONDUIT_ACTIVATE,
                    SoundSource.NEUTRAL, 4.0F, 0.6F);
        }
        if (actionAge < GRAB_PULL_END_TICK) {
            pullVictims(level);
            return;
        }
        if (actionAge == GRAB_PULL_END_TICK) {
            // Victims that never reached the hold are let go.
            for (UUID uuid : grabVictims) {
                // Candidates still listed but not seated are let go; seated ones stay as
                // passengers.
                if (!(level.getEntity(uuid) instanceof LivingEntity victim) || hasPassenger(victim)) {
                    continue;
                }
                letGo(victim);
            }
            grabVictims.clear();
            // If no passenger was captured, the grab ends here, well before GRAB_TOTAL_TICKS.
            if (this.getPassengers().isEmpty()) {
                endAction();
                return;
            }
            grabHolding = true;
            AncientGolemFx.grabHold(level, this, GRAB_IMPACT_TICK - GRAB_PULL_END_TICK);
            level.playSound(null, this.blockPosition(), SoundEvents.IRON_GOLEM_DAMAGE,
                    SoundSource.NEUTRAL, 4.0F, 0.45F);
        }
        // After the impact, or if holding never began, nothing more happens until age 66.
        if (!grabHolding) {
            if (actionAge >= GRAB_TOTAL_TICKS) {
                endAction();
            }
            return;
        }
        // Passengers can leave on their own; losing all of them mid-hold ends the grab.
        if (this.getPassengers().isEmpty()) {
            grabHolding = false;
            endAction();
            return;
        }
        // grabDamageTaken sums the amounts seen by hurt while holding, after the bulwark factor
        // and before armor; reaching 500 releases everyone with slow falling and ends the action.
        if (grabDamageTaken >= GRAB_BREAK_FREE_DAMAGE) {
            Vec3 breakPoint = currentPose().betweenHands(this.position(), actionYaw);
            releaseHeld(true);
            grabHolding = false;
            AncientGolemFx.breakFree(level, breakPoint);
            level.playSound(null, BlockPos.containing(breakPoint), SoundEvents.CHAIN_BREAK,
                    SoundSource.NEUTRAL, 4.0F, 0.5F);
            level.playSound(null, this.blockPosition(), SoundEvents.IRON_GOLEM_HURT,
                    SoundSource.NEUTRAL, 4.0F, 0.5F);
            endAction();
            return;
        }
        // Squeeze the held victims, never below one health.
        if (actionAge == GRAB_SQUEEZE_TICK) {
            float squeeze = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) * GRAB_SQUEEZE_DAMAGE;
            for (Entity passenger : this.getPassengers()) {
                if (passenger instanceof LivingEntity victim && victim.getHealth() > 1.0F) {
                    victim.invulnerableTime = 0;
                    // Example: a victim at 20 health is asked to take at most 19 of the 32 squeeze
                    // damage, so it keeps at least 1 health, and armor can reduce the hit further.
                    victim.hurt(this.damageSources().mobAttack(this), Math.min(squeeze, victim.getHealth() - 1.0F));
                }
            }
            level.playSound(null, this.blockPosition(), SoundEvents.ANVIL_PLACE,
                    SoundSource.NEUTRAL, 3.0F, 0.5F);
        }
        if (actionAge == GRAB_SLAM_START_TICK) {
            level.playSound(null, this.blockPosition(), SoundEvents.IRON_GOLEM_ATTACK,
                    SoundSource.NEUTRAL, 5.0F, 0.45F);
        }
        // After the impact grabHolding is false, so the later ticks only wait for age 66.
        if (actionAge == GRAB_IMPACT_TICK) {
            seizureImpact(level);
            grabHolding = false;
        }
    }

    /**
     * Pulls each remaining candidate toward the point between the hands and seats it as a
     * passenger once close enough. Invalid candidates are removed from the list; ones blocked by
     * terrain and out of sight are let go.
     */
    private void pullVictims(ServerLevel level) {
        Vec3 perchCenter = currentPose().betweenHands(this.position(), actionYaw);
        Iterator<UUID> iterator = grabVictims.iterator();
        while (iterator.hasNext()) {
            Entity entity = level.getEntity(iterator.next());
            // Drop victims that are gone or no longer valid.
            if (!(entity instanceof LivingEntity victim) || !victim.isAlive()
                    || !canKeepAsTarget(victim) || victim.level() != level) {
                iterator.remove();
                continue;
            }
            if (hasPassenger(victim)) {
                continue;
            }
            // Let go when terrain blocks the tether and the golem cannot see the victim.
            Vec3 victimCenter = victim.position().add(0.0, victim.getBbHeight() * 0.5, 0.0);
            boolean tetherClear = clearPath(perchCenter, victimCenter)
                    || clearPath(perchCenter, victim.getEyePosition());
            if (!tetherClear && !hasLineOfSight(victim)) {
                letGo(victim);
                iterator.remove();
                continue;
            }
            double distance = perchCenter.distanceTo(victimCenter);
            // Capture forces riding and clears any earlier mount; canAddPassenger still limits
            // seats to four during a grab. A victim that cannot be seated keeps being pulled.
            if (distance <= GRAB_CAPTURE_DISTANCE
                    && tetherClear && this.getPassengers().size() < GRAB_MAX_VICTIMS) {
                if (victim.isPassenger()) {
                    victim.stopRiding();
                }
                if (victim.startRiding(this, true)) {
                    victim.setDeltaMovement(Vec3.ZERO);
                    victim.fallDistance = 0.0F;
                    level.playSound(null, victim.blockPosition(), SoundEvents.ZOMBIE_ATTACK_IRON_DOOR,
                            SoundSource.NEUTRAL, 3.0F, 0.55F);
                    continue;
                }
            }
            // Eased pull: faster when far, capped at the pull speed.
            if (victim.isPassenger()) {
                victim.stopRiding();
            }
            // Example: at 20 blocks the speed would be 3.7 and is capped to 2.2; at 5 blocks it is
            // 1.3.
            double speed = Math.min(GRAB_PULL_SPEED, 0.50 + distance * 0.16);
            Vec3 toward = perchCenter.subtract(victimCenter);
            if (distance > 0.001) {
                victim.setDeltaMovement(toward.scale(speed / distance));
            }
            // Fall distance is cleared on every pull tick, so the pull itself causes no fall
            // damage.
            victim.setOnGround(false);
            victim.fallDistance = 0.0F;
            victim.hasImpulse = true;
            victim.hurtMarked = true;
        }
    }

    /**
     * Keeps 20% of the horizontal speed, zeroes the vertical speed and fall distance, and gives
     * two seconds of slow falling if the victim is still airborne.
     */
    private void letGo(LivingEntity victim) {
        victim.setDeltaMovement(victim.getDeltaMovement().multiply(0.2, 0.0, 0.2));
        victim.hurtMarked = true;
        victim.fallDistance = 0.0F;
        if (!victim.onGround()) {
            victim.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 40, 0), this);
        }
    }

    /**
     * Passengers are copied before releaseHeld(false) empties the list, so the held victims can
     * still be hurt after dismounting, without the slow falling a light release gives. Each is
     * dropped to the floor below if 0.05 to 6 blocks above it, hit for 368, and bounced away from
     * the impact point; then a shockwave blocked by terrain hits others within 10 blocks.
     */
    private void seizureImpact(ServerLevel level) {
        Vec3 handCenter = currentPose().betweenHands(this.position(), actionYaw);
        Vec3 ground = groundBelow(level, handCenter);
        List<Entity> held = new ArrayList<>(this.getPassengers());
        releaseHeld(false);

        float baseDamage = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE);
        DamageSource source = this.damageSources().mobAttack(this);
        for (Entity entity : held) {
            if (!(entity instanceof LivingEntity victim) || !victim.isAlive()) {
                continue;
            }
            // Drop the victim to the floor beneath it.
            Vec3 below = groundBelow(level, victim.position().add(0.0, 0.5, 0.0));
            if (victim.getY() - below.y > 0.05 && victim.getY() - below.y < 6.0) {
                victim.teleportTo(victim.getX(), below.y, victim.getZ());
            }
            struck.add(victim.getUUID());
            victim.fallDistance = 0.0F;
            victim.invulnerableTime = 0;
            if (victim.hurt(source, baseDamage * GRAB_SLAM_DAMAGE)) {
                // A small bounce away from the impact point.
                Vec3 awayFromGround = victim.position().subtract(ground);
                awayFromGround = new Vec3(awayFromGround.x, 0.0, awayFromGround.z);
                // A victim straight above the ground point has no horizontal offset, so it bounces
                // along the action yaw instead.
                awayFromGround = awayFromGround.lengthSqr() < 1.0e-4
                        ? Vec3.directionFromRotation(0.0F, actionYaw) : awayFromGround.normalize();
                victim.setDeltaMovement(awayFromGround.x * 0.35, 0.7, awayFromGround.z * 0.35);
                victim.hurtMarked = true;
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 3), this);
            }
        }

        // Shockwave around the impact point, blocked by terrain.
        AABB shockArea = new AABB(ground, ground).inflate(GRAB_SHOCK_RADIUS + 1.0, 4.0, GRAB_SHOCK_RADIUS + 1.0);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, shockArea, this::isAreaVictim)) {
            if (struck.contains(victim.getUUID())) {
                continue;
            }
            // Distance is horizontal; victims must also be within 4 blocks of the ground height
            // and reachable by a clear path from 1 block above the impact.
            double distance = Math.sqrt(
                    victim.distanceToSqr(ground.x, victim.getY(), ground.z));
            if (distance > GRAB_SHOCK_RADIUS || Math.abs(victim.getY() - ground.y) > 4.0) {
                continue;
            }
            if (!clearPath(ground.add(0.0, 1.0, 0.0), victim.getBoundingBox().getCenter())) {
                continue;
            }
            struck.add(victim.getUUID());
            if (victim.hurt(source, baseDamage * GRAB_SHOCK_DAMAGE)) {
                launchAway(victim, ground, 1.4, 1.6);
            }
        }
        AncientGolemFx.grabImpact(level, ground, (float) GRAB_SHOCK_RADIUS);
        BlockPos at = BlockPos.containing(ground);
        level.playSound(null, at, SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.NEUTRAL, 6.0F, 0.6F);
        level.playSound(null, at, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.NEUTRAL, 6.0F, 0.55F);
        level.playSound(null, at, SoundEvents.ANVIL_LAND, SoundSource.NEUTRAL, 5.0F, 0.45F);
    }

    /**
     * Scans at most 14 blocks downward, starting 2 blocks above the point, and returns the top of
     * the first collision shape found; if nothing is found, the input point is returned unchanged.
     * Example: from Y 70.3 it checks blocks 72 down to 59.
     */
    private static Vec3 groundBelow(ServerLevel level, Vec3 from) {
        BlockPos.MutableBlockPos cursor = BlockPos.containing(from.x, from.y + 2.0, from.z).mutable();
        for (int i = 0; i < 14; i++) {
            BlockState state = level.getBlockState(cursor);
            VoxelShape shape = state.getCollisionShape(level, cursor);
            if (!shape.isEmpty()) {
                double top = cursor.getY() + shape.max(Direction.Axis.Y);
                return new Vec3(from.x, top, from.z);
            }
            cursor.move(0, -1, 0);
        }
        return from;
    }

    /**
     * Ejects every passenger, stops them, and optionally gives them slow
     * falling.
     */
    private void releaseHeld(boolean light) {
        // Passengers are copied first because ejectPassengers empties the list; the finally block
        // clears releasingPassengers even if ejection throws. light adds three seconds of slow
        // falling.
        if (this.getPassengers().isEmpty()) {
            return;
        }
        List<Entity> released = new ArrayList<>(this.getPassengers());
        releasingPassengers = true;
        try {
            this.ejectPassengers();
        } finally {
            releasingPassengers = false;
        }
        for (Entity entity : released) {
            entity.setDeltaMovement(Vec3.ZERO);
            entity.hurtMarked = true;
            entity.fallDistance = 0.0F;
            if (light && entity instanceof LivingEntity living) {
                living.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0), this);
            }
        }
    }

    /**
     * Public entry point that releases held entities and, if a grab is running, ends it with the
     * usual gap before the next move.
     */
    public void forceReleaseHeld() {
        releaseHeld(true);
        if (action == ACTION_GRAB) {
            endAction();
        }
    }

    /** True while the entity is held by an active grab and not being released. */
    public boolean isHolding(Entity entity) {
        // Requires a live golem that is not removed, a running grab, and that the entity is a
        // passenger; reports false during releaseHeld.
        return !releasingPassengers && this.isAlive() && !this.isRemoved()
                && action == ACTION_GRAB && hasPassenger(entity);
    }

    /** Up to four passengers, and only during a grab. */
    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Refuses riders outside a grab, and the size check makes GRAB_MAX_VICTIMS a hard cap.
        return action == ACTION_GRAB && this.getPassengers().size() < GRAB_MAX_VICTIMS;
    }

    /** Passengers never control the golem. */
    @Override
    public LivingEntity getControllingPassenger() {
        return null;
    }

    @Override
    public boolean shouldRiderSit() {
        return false;
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTicks) {
        // Returns the held position relative to the golem, because the attachment point is an
        // offset.
        return heldPosition(passenger).subtract(this.position());
    }

    /**
     * Seats passengers along the line between the two hands, centered and spaced 1.5 blocks apart,
     * lowered by half their height so their middle sits on that line. Example: with three
     * passengers the offsets are -1.5, 0 and 1.5; with four, -2.25, -0.75, 0.75 and 2.25. On the
     * server this samples serverPose, the same buffer currentPose uses. Outside a grab, or when
     * sampling fails, riders sit on top of the golem.
     */
    private Vec3 heldPosition(Entity passenger) {
        boolean clientSide = this.level().isClientSide;
        int heldAction = clientSide ? clientAction : action;
        float heldAge = clientSide ? (float) clientActionAge : (float) actionAge;
        AncientGolemPose pose = clientSide ? clientRiderPose : serverPose;
        if (heldAction == ACTION_GRAB && pose.sample(ACTION_GRAB, heldAge)) {
            Vec3 right = pose.hand(this.position(), this.yBodyRot, true, 25.0);
            Vec3 left = pose.hand(this.position(), this.yBodyRot, false, 25.0);
            Vec3 center = right.add(left).scale(0.5);
            Vec3 axis = left.subtract(right);
            axis = axis.lengthSqr() < 1.0e-4 ? new Vec3(1.0, 0.0, 0.0) : axis.normalize();
            List<Entity> passengers = this.getPassengers();
            // An entity that is not in the passenger list is placed in seat 0.
            int seatIndex = Math.max(0, passengers.indexOf(passenger));
            double offset = (seatIndex - (passengers.size() - 1) * 0.5) * 1.5;
            return center.add(axis.scale(offset)).subtract(0.0, passenger.getBbHeight() * 0.5, 0.0);
        }
        return this.position().add(0.0, this.getBbHeight(), 0.0);
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // Moves the dismount spot up one block at a time, for up to 8 tries, until the passenger's
        // box fits; otherwise falls back to its current position.
        Vec3 location = passenger.position();
        for (int i = 0; i < 8; i++) {
            AABB box = passenger.getDimensions(passenger.getPose()).makeBoundingBox(location);
            if (this.level().noCollision(passenger, box)) {
                return location;
            }
            location = location.add(0.0, 1.0, 0.0);
        }
        return passenger.position();
    }

    // ---------- Bulwark protocol ----------

    private boolean tryStartRoar(ServerPlayer host) {
        // host.tickCount minus its hurt timestamp is the age of the last mob hit, so the host must
        // have been hit within the last 60 ticks. Example: a host with 20 max health qualifies at
        // 8 health or less.
        if (bulwarkCooldown > 0) {
            return false;
        }
        boolean hostEndangered = host != null
                && this.distanceToSqr(host) <= BULWARK_RANGE * BULWARK_RANGE
                && host.getHealth() <= host.getMaxHealth() * BULWARK_HOST_HEALTH_RATIO
                && host.tickCount - host.getLastHurtByMobTimestamp() < 60;
        boolean titanEndangered = this.getTarget() != null
                && this.getHealth() <= this.getMaxHealth() * BULWARK_SELF_HEALTH_RATIO;
        if (!hostEndangered && !titanEndangered) {
            return false;
        }
        // The cooldown starts with the roar, not when the bulwark ends, so roar starts are 900
        // ticks apart.
        startAction(ACTION_ROAR);
        this.bulwarkCooldown = BULWARK_COOLDOWN_TICKS;
        this.level().playSound(null, this.blockPosition(), SoundEvents.RAVAGER_ROAR,
                SoundSource.NEUTRAL, 6.0F, 0.5F);
        this.level().playSound(null, this.blockPosition(), SoundEvents.IRON_GOLEM_REPAIR,
                SoundSource.NEUTRAL, 5.0F, 0.5F);
        return true;
    }

    /**
     * At age 7 the bulwark starts for 200 ticks, a host in range gets resistance, absorption and
     * regeneration, and every tauntable mob is drawn onto the golem with certainty.
     */
    private void tickRoar(ServerLevel level, ServerPlayer host) {
        faceYaw(actionYaw);
        if (actionAge == ROAR_EFFECT_TICK) {
            bulwarkTicks = BULWARK_DURATION_TICKS;
            this.entityData.set(DATA_BULWARK, true);
            level.playSound(null, this.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                    SoundSource.NEUTRAL, 4.0F, 0.6F);
            AncientGolemFx.roar(level, this);
            if (host != null && this.distanceToSqr(host) <= BULWARK_RANGE * BULWARK_RANGE) {
                host.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 120, 1), this);
                host.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, BULWARK_DURATION_TICKS + 100, 3), this);
                host.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 1), this);
                level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, host.getX(), host.getY() + 1.0, host.getZ(),
                        60, 0.8, 1.0, 0.8, 0.35);
            }
            drawAttackersOntoSelf(level, host, 1.0F);
        }
        if (actionAge >= ROAR_TOTAL_TICKS) {
            endAction();
        }
    }

    /**
     * Clears the synced flag on the tick the count reaches zero; the flag is left alone while the
     * count stays above zero.
     */
    private void tickBulwark() {
        if (bulwarkTicks > 0) {
            bulwarkTicks--;
            if (bulwarkTicks == 0) {
                this.entityData.set(DATA_BULWARK, false);
            }
        }
    }

    public boolean isBulwarkActive() {
        return this.entityData.get(DATA_BULWARK);
    }

    /**
     * Periodic version of the roar's pull, with a 35% chance per mob.
     */
    private void tauntAttackers(ServerLevel level, ServerPlayer host) {
        drawAttackersOntoSelf(level, host, 0.35F);
    }

    /**
     * The search box is the union of a 32-by-12 box around the golem and, when the host is
     * present, a 24-by-12 box around the host, so mobs chasing the host at the far edge are
     * included.
     */
    private void drawAttackersOntoSelf(ServerLevel level, ServerPlayer host, float chance) {
        AABB area = this.getBoundingBox().inflate(32.0, 12.0, 32.0);
        if (host != null) {
            area = area.minmax(host.getBoundingBox().inflate(TAUNT_RADIUS, 12.0, TAUNT_RADIUS));
        }
        for (Mob mob : level.getEntitiesOfClass(Mob.class, area, candidate -> isTauntable(candidate, host))) {
            if (chance >= 1.0F || this.getRandom().nextFloat() < chance) {
                mob.setTarget(this);
            }
        }
    }

    /**
     * Only mobs hunting the host or a villager qualify; large ones (3 or more wide), protected
     * ones and boss-tagged ones are excluded.
     */
    private boolean isTauntable(Mob mob, ServerPlayer host) {
        LivingEntity target = mob.getTarget();
        boolean endangers = (host != null && target == host) || target instanceof AbstractVillager;
        return endangers && mob.isAlive() && !isProtected(mob) && mob.getBbWidth() < 3.0F
                && !mob.getType().is(Tags.EntityTypes.BOSSES);
    }

    // ---------- Damage, death, feedback ----------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Projectile and explosion damage is halved, then the bulwark scales by 0.6: a 100-damage
        // projectile hit during the bulwark arrives as 30 before armor.
        if (source.is(DamageTypeTags.IS_PROJECTILE) || source.is(DamageTypeTags.IS_EXPLOSION)) {
            amount *= 0.5F;
        }
        if (isBulwarkActive()) {
            amount *= BULWARK_DAMAGE_FACTOR;
        }
        boolean damaged = super.hurt(source, amount);
        if (!damaged) {
            return false;
        }
        // A successful hit counts as combat, which keeps regeneration at the combat rate for the
        // next 200 ticks.
        lastCombatTick = tickCount;
        if (action == ACTION_GRAB && grabHolding) {
            grabDamageTaken += amount;
        }
        // The attacker is recorded as the last hurt-by mob, which makes it an aggressor for
        // isValidCombatTarget, and is then passed through the filtered setTarget.
        if (source.getEntity() instanceof LivingEntity attacker
                && attacker.isAlive() && !isProtected(attacker)) {
            this.setLastHurtByMob(attacker);
            this.setTarget(attacker);
        }
        return true;
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float damageMultiplier, DamageSource source) {
        // Fall damage is ignored entirely; falls over 5 blocks only play effects.
        if (fallDistance > 5.0F && this.level() instanceof ServerLevel level) {
            AncientGolemFx.sweep(level, this.position(), 5.0F);
            level.playSound(null, this.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.NEUTRAL, 3.0F, 0.5F);
        }
        return false;
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    /**
     * Held entities are released with slow falling before death handling runs.
     */
    @Override
    public void die(DamageSource source) {
        if (!this.level().isClientSide) {
            releaseHeld(true);
        }
        // The death sound only plays on the call that actually kills the golem.
        boolean wasDead = dead;
        super.die(source);
        if (!wasDead && dead && this.level() instanceof ServerLevel level) {
            level.playSound(null, this.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.NEUTRAL, 5.0F, 0.5F);
        }
    }

    @Override
    public void playSound(SoundEvent sound, float volume, float pitch) {
        // All of the golem's own sounds play 2.5 times louder and pitched down: pitch 1.0 plays at
        // 0.55, and 0.8 would give 0.44, which is raised to the 0.5 floor.
        super.playSound(sound, volume * 2.5F, Math.max(0.5F, pitch * 0.55F));
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        boolean clientSide = this.level().isClientSide;
        if (stack.is(Items.IRON_INGOT)) {
            // Iron ingots do not repair this golem; only iron blocks do.
            return InteractionResult.PASS;
        }
        // Iron blocks heal 500 (5% of max health), and only while the golem is damaged. The server
        // consumes one block, and the client reports success for its own arm swing.
        if (stack.is(Items.IRON_BLOCK) && this.getHealth() < this.getMaxHealth()) {
            if (!clientSide) {
                this.heal(this.getMaxHealth() * IRON_BLOCK_REPAIR_FRACTION);
                stack.consume(1, player);
                this.level().playSound(null, this.blockPosition(), SoundEvents.IRON_GOLEM_REPAIR,
                        SoundSource.NEUTRAL, 2.0F, 0.6F);
                if (this.level() instanceof ServerLevel level) {
                    level.sendParticles(ParticleTypes.WAX_OFF, this.getX(),
                            this.getY() + this.getBbHeight() * 0.5, this.getZ(), 30, 2.5, 6.0, 2.5, 0.1);
                }
            }
            return InteractionResult.sidedSuccess(clientSide);
        }
        return InteractionResult.PASS;
    }

    // ---------- Client action replication ----------

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        // Decodes the low three bits. A switch to ACTION_NONE from an action starts a fade of that
        // action at its last age, a new action cancels any fade, and every update restarts the age
        // at 0.
        super.onSyncedDataUpdated(key);
        if (DATA_ACTION_STATE.equals(key) && this.level().isClientSide) {
            int state = this.entityData.get(DATA_ACTION_STATE);
            int newAction = state & 7;
            if (newAction == ACTION_NONE && clientAction != ACTION_NONE) {
                clientFadeAction = clientAction;
                clientFadeAge = clientActionAge;
                clientFadeTicks = CLIENT_FADE_TICKS;
            } else if (newAction != ACTION_NONE) {
                clientFadeTicks = 0;
            }
            clientAction = newAction;
            clientActionAge = 0;
        }
    }

    /**
     * Shared with the client timeout in tick; ACTION_NONE and unknown ids have length 0.
     */
    public static int actionDuration(int action) {
        return switch (action) {
            case ACTION_SLAM -> SLAM_TOTAL_TICKS;
            case ACTION_PUNCH -> PUNCH_TOTAL_TICKS;
            case ACTION_CLAP -> CLAP_TOTAL_TICKS;
            case ACTION_GRAB -> GRAB_TOTAL_TICKS;
            case ACTION_ROAR -> ROAR_TOTAL_TICKS;
            default -> 0;
        };
    }

    public int getClientAction() {
        return clientAction;
    }

    /**
     * Adds the partial tick so the age interpolates smoothly between client ticks.
     */
    public float getClientActionAge(float partialTick) {
        return clientActionAge + partialTick;
    }

    /**
     * The pose the renderer should animate from, blending the outgoing
     * pose over a few ticks when leaving an action so nothing snaps.
     * Fills {@code out} and returns it, or null for plain idle swings.
     */
    public AncientGolemPose getClientPose(float partialTick, AncientGolemPose out) {
        // A running action blends in over its first 3 ticks and a just-ended one blends out over
        // 6; when neither can be sampled the caller gets null.
        if (clientAction != ACTION_NONE) {
            float age = getClientActionAge(partialTick);
            if (out.sample(clientAction, age)) {
                out.weight = Mth.clamp(age / 3.0F, 0.0F, 1.0F);
                return out;
            }
        }
        if (clientFadeTicks > 0 && out.sample(clientFadeAction, clientFadeAge)) {
            out.weight = Mth.clamp((clientFadeTicks - partialTick) / CLIENT_FADE_TICKS, 0.0F, 1.0F);
            return out;
        }
        return null;
    }

    /** Lean during a melee swing, peaking mid-swing. */
    public float getClientSwingLean(float partialTick) {
        // Example: with attackTick 5 and partialTick 0, t is 0.5 and the lean reaches its peak of
        // 7; at attackTick 10 it is 0.
        int attackTick = this.getAttackAnimationTick();
        if (attackTick <= 0) {
            return 0.0F;
        }
        float swing = 10.0F;
        float t = Mth.clamp((swing - (attackTick - partialTick)) / swing, 0.0F, 1.0F);
        return 7.0F * Mth.sin(t * Mth.PI);
    }

    /** Per-action impact pulse strength. */
    public float getClientImpact(float partialTick) {
        // Each case is a linear decay starting at the move's impact tick, scaled per move.
        // Example: a slam at age 24 is 6 ticks past impact, fade gives 0.5, and the pulse is 0.8.
        // The punch adds a small charge ramp from age 12, and the grab a constant 0.1 during the
        // pull.
        float age = getClientActionAge(partialTick);
        return switch (clientAction) {
            case ACTION_SLAM -> fade(age - SLAM_WINDUP_TICKS, 12.0F) * 1.6F;
            case ACTION_PUNCH -> fade(age - PUNCH_STRIKE_TICK, 10.0F) * 1.1F
                    + (age < PUNCH_STRIKE_TICK ? Mth.clamp((age - 12.0F) / 18.0F, 0.0F, 1.0F) * 0.12F : 0.0F);
            case ACTION_ROAR -> fade(age - ROAR_EFFECT_TICK, 16.0F) * 0.6F;
            case ACTION_CLAP -> fade(age - CLAP_IMPACT_TICK, 10.0F) * 1.3F;
            case ACTION_GRAB -> fade(age - GRAB_IMPACT_TICK, 12.0F) * 1.5F
                    + (age >= GRAB_REACH_TICKS && age < GRAB_PULL_END_TICK ? 0.1F : 0.0F);
            default -> 0.0F;
        };
    }

    /**
     * 1 at the start, falling linearly to 0 at length, and 0 outside that span.
     */
    private static float fade(float age, float length) {
        if (age < 0.0F || age > length) {
            return 0.0F;
        }
        return 1.0F - age / length;
    }

    /**
     * Melee pursuit that stops whenever an action starts, keeps chasing targets it cannot see, and
     * swings at SWEEP_INTERVAL_TICKS.
     */
    private final class TitanMeleeGoal extends MeleeAttackGoal {
        private TitanMeleeGoal() {
            super(AncientGiantIronGolemEntity.this, 1.0, true);
        }

        @Override
        public boolean canUse() {
            return !isActionLocked() && super.canUse();
        }

        @Override
        public boolean canContinueToUse() {
            return !isActionLocked() && super.canContinueToUse();
        }

        @Override
        protected int getAttackInterval() {
            return this.adjustedTickDelay(SWEEP_INTERVAL_TICKS);
        }
    }
}
