package com.welnorex.divinity.entity.archetype;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Skeleton archetype: a bowman whose arrows carry no base damage, and who now and then
 * draws a three-arrow spectral volley.
 */
public class ArchetypeSkeleton extends Skeleton implements Archetype {

    /**
     * Movement speed passed to the attribute builder in createAttributes.
     */
    public static final double SPEED = 0.28;

    public static final int DRAW_TICKS = 20;
    public static final int REST_TICKS = 5;
    public static final float BOW_RANGE = 24.0f;
    public static final float ARROW_SPEED = 2.0f;
    /** Inaccuracy of a single, non-volley arrow. */
    public static final float ARROW_SPREAD = 3.0f;
    /**
     * Length of the volley draw in ticks; volleyTick plays its chime at tick 11 (22 - 11).
     */
    public static final int VOLLEY_DRAW = 22;
    /** Yaw offset, in degrees, of the two flanking volley arrows. */
    public static final float VOLLEY_SPREAD = 11.0f;
    /**
     * Base cooldown after a volley; performVolley adds 0..80, giving 220..300 ticks.
     */
    public static final int VOLLEY_COOLDOWN = 220;
    /** The volley is never drawn against a target closer than this. */
    public static final double VOLLEY_MIN = 5.0;

    /**
     * Synced to clients so the client-side animation can read the current act.
     */
    private static final EntityDataAccessor<Integer> DATA_ACT = SynchedEntityData.defineId(
            ArchetypeSkeleton.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3f> DATA_MARK = SynchedEntityData.defineId(
            ArchetypeSkeleton.class, EntityDataSerializers.VECTOR3);
    @Nullable
    private ArchetypeCore core;
    @Nullable
    private ArchetypeAnim anim;

    /** Tag put on every arrow of a volley. */
    static final String VOLLEY_TAG = "divinity.archetype_volley";

    // Victims already struck by the current volley.
    private final java.util.Set<java.util.UUID> volleyStruck = new java.util.HashSet<>();

    /**
     * The initial cooldown is 110..189 ticks, against 220..300 after each volley.
     */
    public ArchetypeSkeleton(EntityType<? extends Skeleton> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        ArchetypeRules.init(this);
        // The first volley becomes available after a shorter, randomised delay.
        archetypeCore().specialCooldown = 110
                + random.nextInt(80);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return ArchetypeRules.attributes(AbstractSkeleton.createAttributes(), SPEED, 2000.0);
    }

    @Override
    public ArchetypeKind kind() {
        return ArchetypeKind.SKELETON;
    }

    @Override
    public ArchetypeCore archetypeCore() {
        // Created on first use, so it exists whenever it is first asked for. The field has no
        // initializer, so a core made before the constructor body runs is kept.
        if (core == null) core = new ArchetypeCore();
        return core;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ACT, 0);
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
    public Vector3f archetypeMark() {
        return entityData.get(DATA_MARK);
    }

    @Override
    public void setArchetypeMark(Vector3f mark) {
        entityData.set(DATA_MARK, mark);
    }

    @Override
    public ArchetypeAnim archetypeAnim() {
        if (anim == null) anim = new ArchetypeAnim();
        return anim;
    }

    /** Puts a bow that never drops into the main hand. */
    void equipBow() {
        setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BOW));
        setDropChance(net.minecraft.world.entity.EquipmentSlot.MAINHAND, 0.0F);
    }

    @Override
    protected void registerGoals() {
        // Unfold takes priority 0, ahead of floating, the bow and idle goals.
        goalSelector.addGoal(0, new ArchetypeGoals.Unfold(this));
        goalSelector.addGoal(1, new FloatGoal(this));
        // Custom bow goal in place of vanilla's RangedBowAttackGoal.
        goalSelector.addGoal(4, new ArchetypeGoals.Bow(this, 1.0, BOW_RANGE, DRAW_TICKS, REST_TICKS));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0f));
        goalSelector.addGoal(6, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new ArchetypeGoals.Prey(this));
    }

    /** Keeps the bow goal; vanilla's weapon-based goal swap is disabled. */
    public void reassessWeaponGoal() {
        // intentionally empty
    }

    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // Every target, including one set by goals, passes through admissible first.
        super.setTarget(ArchetypeRules.admissible(this, target));
    }

    // --- the shot --------------------------------------------------------------------------

    /** {@link net.minecraft.world.entity.monster.RangedAttackMob}: a single arrow at the target. */
    public void performRangedAttack(LivingEntity target, float pull) {
        shoot(target, pull, 0.0f, false);
        // Pitch is 0.8 divided by a value in 0.8..1.2, so it ranges from about 0.67 to 1.0.
        playSound(SoundEvents.SKELETON_SHOOT, 1.0f, 0.8f / (getRandom().nextFloat() * 0.4f + 0.8f));
    }

    private void shoot(LivingEntity target, float pull, float heading, boolean volley) {
        // Follows AbstractSkeleton#performRangedAttack, with the arrow tagged and disarmed;
        // volley shots use spectral arrows.
        ItemStack bow = getItemInHand(ProjectileUtil.getWeaponHoldingHand(
                this, net.minecraft.world.item.Items.BOW));
        // A volley arrow is a freshly made spectral arrow and is never taken from inventory. A
        // single shot uses whatever getProjectile returns for the bow.
        ItemStack arrows = volley
                ? new ItemStack(net.minecraft.world.item.Items.SPECTRAL_ARROW)
                : getProjectile(bow);
        AbstractArrow arrow = getArrow(arrows, pull, bow);
        // Lets the bow item replace or adjust the arrow before it is tagged. The tags and settings
        // below must therefore come after this call.
        if (bow.getItem() instanceof net.minecraft.world.item.ProjectileWeaponItem weapon) {
            arrow = weapon.customArrow(arrow, arrows, bow);
        }
        arrow.addTag("divinity.archetype_arrow");
        if (volley) arrow.addTag(VOLLEY_TAG);
        // Players can never pick these arrows up.
        arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        // The arrow itself deals no base damage.
        arrow.setBaseDamage(0.0);
        arrow.setCritArrow(true);

        double aimX = target.getX() - this.getX();
        // Aims at one third of the target's height, measured from the arrow's own height.
        double aimY = target.getY(1.0 / 3.0) - arrow.getY();
        double aimZ = target.getZ() - this.getZ();
        // Rotate the horizontal aim by the yaw offset.
        if (heading != 0.0f) {
            // This is a plain 2D rotation. At 11 degrees, an aim of (10, 0) becomes about (9.82,
            // 1.91), so a positive heading turns aim from X toward +Z. The length is unchanged.
            double k = heading * Mth.DEG_TO_RAD;
            double x = aimX * Math.cos(k) - aimZ * Math.sin(k);
            aimZ = aimX * Math.sin(k) + aimZ * Math.cos(k);
            aimX = x;
        }
        // Taken after the rotation. Because rotation keeps length, all three volley arrows get the
        // same lift.
        double horizontal = Math.sqrt(aimX * aimX + aimZ * aimZ);
        // Aim higher the farther the target, to offset the arrow's drop.
        double lift = horizontal * 0.12800000000000003;
        // Volley arrows fly tighter than single shots.
        arrow.shoot(aimX, aimY + lift, aimZ, ARROW_SPEED, volley ? 1.5f : ARROW_SPREAD);
        this.level().addFreshEntity(arrow);
    }

    /** Whether a volley can start: idle, off cooldown, not knocked about, awake, and far enough from the target. */
    boolean volleyReady(LivingEntity target) {
        ArchetypeCore c = archetypeCore();
        // Unlike ArchetypeSpecials.ready, there is no upper range or line-of-sight check, and it
        // checks awake rather than the unfold counter.
        return c.phase == ArchetypeAct.IDLE
                && c.specialCooldown <= 0
                && c.ballistic <= 0
                && ArchetypeRules.awake(this)
                && distanceTo(target) >= VOLLEY_MIN;
    }

    // --- the volley ------------------------------------------------------------------------

    void beginVolley() {
        ArchetypeCore c = archetypeCore();
        // Phase 2 is the volley draw. holds() is false for skeletons, so the skeleton is not
        // pinned in place while drawing.
        ArchetypeSpecials.enter(c, ArchetypeAct.TELEGRAPH);
        if (level() instanceof ServerLevel sl) {
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                    getSoundSource(), 1.5f, 0.9f);
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.TRIDENT_RETURN,
                    getSoundSource(), 1.0f, 0.7f);
        }
    }

    /** While the volley is drawn: particles at the bow and one chime; the phase ends once
     *  the bow is lowered or the draw runs too long. */
    void volleyTick(ServerLevel level, ArchetypeCore c) {
        if (c.phase != ArchetypeAct.TELEGRAPH) return;
        // The volley ends with at least 110 ticks of cooldown if the bow is lowered without
        // loosing, or if the draw passes 42 ticks. After performVolley the phase is already 0, so
        // this tick returns above.
        if (!isUsingItem() || c.phaseTicks > 42) {
            ArchetypeSpecials.finish(c, 110);
            return;
        }
        // a gold seam across the bow while the string is pulled
        if (c.phaseTicks % 2 == 0) {
            // The particles appear 0.9 blocks ahead of the eyes, scaled with the mob, and 0.3
            // blocks lower.
            Vec3 at = getEyePosition().add(getLookAngle().scale(0.9 * getScale())).add(0, -0.3, 0);
            level.sendParticles(ArchetypeRules.WHITE_GOLD, at.x, at.y, at.z,
                    2, 0.12, 0.18, 0.12, 0.0);
            // Only even ticks reach this check, so the end-rod particle shows every 6th tick.
            if (c.phaseTicks % 6 == 0) {
                level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 1, 0.1, 0.15, 0.1, 0.01);
            }
        }
        // one chime partway through the draw
        if (c.phaseTicks == VOLLEY_DRAW - 11) {
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_CHIME,
                    getSoundSource(), 1.6f, 1.5f);
        }
    }

    /** Looses three spectral arrows: one straight at the target, two angled to either side. */
    void performVolley(LivingEntity target, float pull) {
        // Emptied only when a new volley is loosed. Until then, volleyStrikes refuses any victim
        // already hit, so the three arrows count once per target.
        volleyStruck.clear();
        shoot(target, pull, 0, true);
        shoot(target, pull, -VOLLEY_SPREAD, true);
        shoot(target, pull, VOLLEY_SPREAD, true);
        playSound(SoundEvents.SKELETON_SHOOT, 1.0f, 0.7f);
        playSound(SoundEvents.TRIDENT_THROW.value(), 1.0f, 0.8f);
        // finish keeps the larger of this and any cooldown already running.
        ArchetypeSpecials.finish(archetypeCore(), VOLLEY_COOLDOWN + random.nextInt(81));
    }

    /** Records a victim of the current volley; false if it was already struck. */
    boolean volleyStrikes(LivingEntity victim) {
        // Set.add returns false for a UUID already present.
        return volleyStruck.add(victim.getUUID());
    }

    /** Whether the volley is being drawn. */
    boolean drawingVolley() {
        return archetypeCore().phase == ArchetypeAct.TELEGRAPH;
    }

    /** Lowers the bow when the volley is interrupted. */
    void volleyBroken() {
        if (isUsingItem()) stopUsingItem();
    }

    @Override
    public boolean doHurtTarget(net.minecraft.world.entity.Entity target) {
        return ArchetypeRules.strike(this, target, 2000.0F, 0.3);
    }

    @Override
    public void tick() {
        super.tick();
        // Game rules run only on the server. The client only advances the animation.
        if (!level().isClientSide) ArchetypeRules.serverTick(this);
        else archetypeAnim().tick(this);
    }

    @Override
    protected void customServerAiStep() {
        // ArchetypeSpecials.tick must run after ArchetypeFlight.tick, as its own doc requires.
        super.customServerAiStep();
        ArchetypeFlight.tick(this);
        ArchetypeSpecials.tick(this);
    }

    @Override
    protected void updateWalkAnimation(float speed) {
        // No walk animation while gravity is off, so a hovering skeleton does not pace in the air.
        super.updateWalkAnimation(isNoGravity() ? 0.0F : speed);
    }

    @Override
    public net.minecraft.world.entity.SpawnGroupData finalizeSpawn(
            net.minecraft.world.level.ServerLevelAccessor level,
            net.minecraft.world.DifficultyInstance difficulty,
            net.minecraft.world.entity.MobSpawnType spawnType,
            @Nullable net.minecraft.world.entity.SpawnGroupData spawnGroupData) {
        // super is not called, so the vanilla spawn setup is skipped. Archetypes.prepare is the
        // only setup, and the group data passes through unchanged.
        Archetypes.prepare(this);
        return spawnGroupData;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // A rejected source is refused before any vanilla damage handling.
        if (ArchetypeRules.rejects(source)) return false;
        return super.hurt(source, amount);
    }

    @Override
    public boolean causeFallDamage(float fall, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public int getMaxFallDistance() {
        // Limits how far the mob is willing to drop.
        return ArchetypeRules.MAX_FALL;
    }

    @Override
    protected boolean isSunBurnTick() {
        // Never burns in daylight.
        return false;
    }

    @Override
    public boolean isFreezeConverting() {
        // Never converts in powder snow, and the conversion itself does nothing.
        return false;
    }

    @Override
    protected void doFreezeConversion() { }

    @Override
    public boolean canTrample(BlockState state, BlockPos pos, float fallDistance) {
        return false;
    }

    @Override
    public float getVoicePitch() {
        return super.getVoicePitch() * 0.8f;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Never despawns, whether by distance or in peaceful.
        return false;
    }

    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    @Override
    public boolean shouldDropExperience() {
        // No experience, loot or equipment drops on death.
        return false;
    }

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean byPlayer) {
    }

    @Override
    protected void tickDeath() {
        super.tickDeath();
        // Shatters only on the server, and only once super.tickDeath has removed the body.
        if (!isRemoved() || !(level() instanceof ServerLevel sl)) return;
        ArchetypeRules.shatter(sl, this);
    }
}
