/*
 * A server-driven enderman variant that blinks behind its target, sidesteps away after a player
 * hits it, and hands its combat, flight and special moves to the shared ArchetypeRules,
 * ArchetypeFlight and ArchetypeSpecials helpers. Each server AI step runs, in order, the blink
 * countdown, flight, any pending sidestep and then specials. On the client the only extra per-tick
 * work is the animation tick. A damaging player hit only arms sidestepFrom inside hurt, and the
 * next AI step consumes it, so the move happens outside the damage call. The random teleport,
 * blinkBehind and sidestep all move the mob through blinkTo, and the synced act and mark let
 * clients follow a STRIKE.
 */
package com.welnorex.divinity.entity.archetype;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

import org.joml.Vector3f;

public class ArchetypeEnderman extends EnderMan implements Archetype {

    /**
     * Passed with MELEE into ArchetypeRules.attributes to build this type's attribute set.
     */
    public static final double SPEED = 0.40;
    public static final float MELEE = 3500.0f;

    /**
     * Ticks: MELEE_INTERVAL goes to the Hunt goal, and BLINK_STRIKE_DELAY is handed to
     * hunt.readyIn after a successful blink behind the target.
     */
    public static final int MELEE_INTERVAL = 20;
    public static final int BLINK_INTERVAL = 120;
    public static final int BLINK_STRIKE_DELAY = 8;

    /**
     * Id of the movement-speed modifier that vanilla EnderMan adds when it gains a target;
     * setTarget removes it so the archetype keeps its own speed.
     */
    private static final ResourceLocation VANILLA_ATTACK_SPEED =
            ResourceLocation.withDefaultNamespace("attacking");

    /**
     * SIDESTEP_CHANCE is the per-hit chance that maybeSidestep arms a sidestep. SIDESTEP_COOLDOWN
     * is written to specialCooldown only after a sidestep succeeds, and both sidestep checks
     * refuse while that value is above zero.
     */
    public static final float SIDESTEP_CHANCE = 0.25F;
    public static final int SIDESTEP_COOLDOWN = 200;

    /**
     * Synced to clients: the act value is decoded by ArchetypeAct.phase for culling, and the mark
     * holds the departure point of the last sidestep.
     */
    private static final EntityDataAccessor<Integer> DATA_ACT =
            SynchedEntityData.defineId(ArchetypeEnderman.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3f> DATA_MARK =
            SynchedEntityData.defineId(ArchetypeEnderman.class, EntityDataSerializers.VECTOR3);

    /**
     * Built lazily by archetypeCore and archetypeAnim on first use, so read them through those
     * accessors rather than the fields.
     */
    @Nullable private ArchetypeCore core;
    @Nullable private ArchetypeAnim anim;
    /**
     * Set only in registerGoals and null before that, which is why tickBlink null-checks it.
     */
    @Nullable private ArchetypeGoals.Hunt hunt;
    /**
     * Ticks left before tickBlink tries again; the constructor starts it at 60 to 119.
     */
    private int blinkCooldown;
    /**
     * The player armed by maybeSidestep during hurt; the next stepAsideNow reads it and clears it.
     */
    @Nullable private LivingEntity sidestepFrom;

    public ArchetypeEnderman(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        ArchetypeRules.init(this);
        this.blinkCooldown = 60 + random.nextInt(60);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return ArchetypeRules.attributes(EnderMan.createAttributes(),
                SPEED, MELEE);
    }

    @Override public ArchetypeKind kind() { return ArchetypeKind.ENDERMAN; }
    @Override public ArchetypeCore archetypeCore() {
        return core == null ? core = new ArchetypeCore() : core;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ACT, 0);
        builder.define(DATA_MARK, new Vector3f());
    }

    @Override
    public int archetypeAct() { return entityData.get(DATA_ACT); }
    @Override
    public void setArchetypeAct(int act) { entityData.set(DATA_ACT, act); }
    @Override
    public Vector3f archetypeMark() { return entityData.get(DATA_MARK); }
    @Override
    public void setArchetypeMark(Vector3f mark) { entityData.set(DATA_MARK, mark); }
    @Override
    public ArchetypeAnim archetypeAnim() {
        return anim == null ? anim = new ArchetypeAnim() : anim;
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win in the goal selector, so Unfold, floating and hunting come before
        // strolling and looking around, which run only while those are idle.
        this.hunt = new ArchetypeGoals.Hunt(this, 1.0, MELEE_INTERVAL, true);
        this.goalSelector.addGoal(0, new ArchetypeGoals.Unfold(this));
        this.goalSelector.addGoal(1, new FloatGoal(this));
        this.goalSelector.addGoal(2, hunt);
        this.goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 0.8, 0));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new ArchetypeGoals.Prey(this));
    }

    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // The target is filtered by ArchetypeRules.admissible before vanilla stores it, and the
        // speed modifier that super.setTarget may have added is then stripped.
        super.setTarget(ArchetypeRules.admissible(this, target));
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.removeModifier(VANILLA_ATTACK_SPEED);
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // Melee replaces vanilla damage with ArchetypeRules.strike using MELEE and 0.6.
        return ArchetypeRules.strike(this, target, MELEE, 0.6);
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) ArchetypeRules.serverTick(this);
        else archetypeAnim().tick(this);
    }

    /**
     * Does not call super, so none of EnderMan's own server-step logic runs. Blinking is handled
     * before flight and the sidestep before specials in each step.
     */
    protected void customServerAiStep() {
        tickBlink();
        ArchetypeFlight.tick(this);
        stepAsideNow();
        ArchetypeSpecials.tick(this);
    }


    /**
     * Arms a sidestep only for a living, awake, idle archetype with no special cooldown that was
     * hit by a player. The negated comparison passes when the roll is below 0.25, so a roll of 0.2
     * arms it and 0.3 does not. The teleport itself waits for stepAsideNow.
     */
    private void maybeSidestep(DamageSource source) {
        ArchetypeCore c = archetypeCore();
        if (source.getEntity() instanceof Player p
                && isAlive() && ArchetypeRules.awake(this)
                && c.phase == ArchetypeAct.IDLE && c.specialCooldown <= 0
                && !(random.nextFloat() >= SIDESTEP_CHANCE)) {
            sidestepFrom = p;
        }
    }

    private void stepAsideNow() {
        // The field is cleared before any check, so an armed sidestep is tried at most once, even
        // if it fails.
        LivingEntity from = sidestepFrom;
        sidestepFrom = null;
        if (from == null || !isAlive() || !from.isAlive()) return;
        ArchetypeCore c = archetypeCore();
        // Re-checked because the state can change between the hit and this step, for example a
        // throw, a grab or a new phase.
        if (c.ballisticThrow || ArchetypeFlight.grabbed(this)
                || c.phase != ArchetypeAct.IDLE || c.specialCooldown > 0) return;
        // The cooldown is set only on success, so a failed attempt lets the next hit arm another
        // one.
        if (sidestep(from, c)) c.specialCooldown = SIDESTEP_COOLDOWN;
    }

    /**
     * Builds a horizontal away vector from the player to the mob and falls back to the mob's own
     * facing when they stand within 0.01 blocks horizontally. side is that vector turned 90
     * degrees in XZ. Six candidates follow: distances 4, 3 and 5, each tried on a randomly chosen
     * side first and then on the other, and each pushed 0.5 further away. For example, with away
     * (1,0,0) and side (0,0,1), the first try at +4 is from + (0.5, 0, 4).
     */
    boolean sidestep(LivingEntity player, ArchetypeCore c) {
        Vec3 from = position();
        Vec3 away = new Vec3(getX() - player.getX(), 0, getZ() - player.getZ());
        if (away.lengthSqr() < 1.0e-4) away = Vec3.directionFromRotation(0, getYRot());
        away = away.normalize();
        Vec3 side = new Vec3(-away.z, 0, away.x);
        double first = random.nextBoolean() ? 1 : -1;
        for (double distance : new double[]{4, 3, 5}) {
            for (double sign : new double[]{first, -first}) {
                Vec3 to = from.add(side.scale(sign * distance))
                        .add(away.scale(0.5));
                Vec3 at;
                // In the air a candidate is used as-is only if hovering there is allowed. On the
                // ground a standing spot is searched from 2 above the start height, passing 6, and
                // must also pass mayStand.
                if (c.airborne) {
                    at = ArchetypeFlight.mayHover(this, to) ? to : null;
                } else {
                    at = ArchetypeRules.standingSpot(this, to.x, from.y + 2, to.z, 6);
                    if (at != null && !ArchetypeRules.mayStand(this, at)) at = null;
                }
                // A null spot or a refused blinkTo, such as a cancelled teleport event, moves on
                // to the next candidate.
                if (at == null || !blinkTo(at, player)) continue;
                // The departure point becomes the synced mark, which getBoundingBoxForCulling
                // reads during STRIKE.
                setArchetypeMark(new Vector3f(
                        (float) from.x, (float) from.y, (float) from.z));
                // Entering STRIKE here is what sidestepTick later ends after 24 phase ticks.
                ArchetypeSpecials.enter(c, ArchetypeAct.STRIKE);
                if (c.airborne) {
                    // When airborne, both the live velocity and the stored lastVelocity are zeroed
                    // so no flight momentum survives the jump.
                    setDeltaMovement(Vec3.ZERO);
                    c.lastVelocity = Vec3.ZERO;
                }
                // The chime and white-gold particles play at the departure point, on top of the
                // effects from blinkTo.
                if (level() instanceof ServerLevel level) {
                    level.playSound(null, from.x, from.y, from.z,
                            SoundEvents.AMETHYST_BLOCK_CHIME, getSoundSource(), 1.8f, 1.25f);
                    double h = getBbHeight();
                    level.sendParticles(ArchetypeRules.WHITE_GOLD,
                            from.x, from.y + h * 0.5, from.z,
                            16, 0.25, h * 0.30, 0.25, 0.0);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        AABB box = super.getBoundingBoxForCulling();
        return ArchetypeAct.phase(archetypeAct()) == ArchetypeAct.STRIKE
                ? ArchetypeSpecials.cullingWith(box, archetypeMark())
                        .expandTowards(0, getBbHeight(), 0)
                : box;
    }

    void sidestepTick(ArchetypeCore c) {
        // Ends a STRIKE once it has run 24 phase ticks, calling finish with 0.
        if (c.phase == ArchetypeAct.STRIKE && c.phaseTicks >= 24) {
            ArchetypeSpecials.finish(c, 0);
        }
    }


    /**
     * When the countdown reaches zero and the mob can hunt, it tries blinkBehind. On success it
     * waits 100 to 140 ticks and primes the Hunt goal to strike in BLINK_STRIKE_DELAY ticks. It
     * retries after 20 ticks on failure, or after 10 when asleep or without a huntable target.
     */
    private void tickBlink() {
        if (blinkCooldown > 0) { blinkCooldown--; return; }
        LivingEntity target = getTarget();
        if (!ArchetypeRules.awake(this) || !ArchetypeRules.canHunt(this, target)) {
            blinkCooldown = 10;
            return;
        }
        if (blinkBehind(target)) {
            blinkCooldown = 100 + random.nextInt(41);
            if (hunt != null) hunt.readyIn(BLINK_STRIKE_DELAY);
        } else {
            blinkCooldown = 20;
        }
    }

    private boolean blinkBehind(LivingEntity player) {
        // Candidates lie behind the player's head yaw at distances 3, 2.5, 3.5, 2 and 4, each with
        // yaw offsets 0, ±25 and ±50, giving 25 spots tried from straight behind at 3 blocks
        // outward.
        float yaw = player.getYHeadRot();
        boolean aloft = ArchetypeFlight.preyAloft(this, player);
        // A feet height that lines the mob's mid-height up with the player's. For a player at y 70
        // with height 1.8 and a mob of height 2.9, that is 70 + 0.9 - 1.45 = 69.45.
        double airFeet = player.getY() + player.getBbHeight() * 0.5 - getBbHeight() * 0.5;
        for (double behind : new double[]{3, 2.5, 3.5, 2, 4}) {
            for (float offset : new float[]{0, 25, -25, 50, -50}) {
                Vec3 out = Vec3.directionFromRotation(0, yaw + offset);
                // directionFromRotation gives the facing direction, so subtracting it places the
                // spot behind the player.
                double x = player.getX() - out.x * behind, z = player.getZ() - out.z * behind;
                if (aloft) {
                    Vec3 at = new Vec3(x, airFeet, z);
                    if (!ArchetypeFlight.mayHover(this, at)) continue;
                    // After an aerial blink the mob takes wing and its velocities are zeroed,
                    // matching the airborne sidestep.
                    if (blinkTo(at, player)) {
                        if (level() instanceof ServerLevel level)
                            ArchetypeFlight.takeWing(level, this, archetypeCore(), false);
                        setDeltaMovement(Vec3.ZERO);
                        archetypeCore().lastVelocity = Vec3.ZERO;
                        return true;
                    }
                } else {
                    // The ground search starts 1 above the player's feet and passes 40.
                    Vec3 at = ArchetypeRules.standingSpot(
                            this, x, player.getY() + 1, z, 40);
                    if (at == null || !ArchetypeRules.mayStand(this, at)) continue;
                    if (blinkTo(at, player)) {
                        // A flying mob that blinks onto a ground spot is landed through
                        // ArchetypeFlight.land.
                        if (archetypeCore().airborne && level() instanceof ServerLevel level)
                            ArchetypeFlight.land(level, this, archetypeCore());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Overrides the enderman's random teleport with 16 tries at points within ±12 blocks in X and
     * Z, searching from 6 above, and faces the current target after a success. It returns false on
     * the client or when dead.
     */
    protected boolean teleport() {
        if (level().isClientSide() || !isAlive()) return false;
        for (int i = 0; i < 16; i++) {
            double x = getX() + (random.nextDouble() - 0.5) * 24;
            double z = getZ() + (random.nextDouble() - 0.5) * 24;
            Vec3 at = ArchetypeRules.standingSpot(this, x, getY() + 6, z, 14);
            if (at == null || !ArchetypeRules.mayStand(this, at)) continue;
            if (blinkTo(at, getTarget())) return true;
        }
        return false;
    }

    private boolean blinkTo(Vec3 dest, @Nullable LivingEntity faceAfter) {
        // Returns false, with no effects, on the client or when the ender teleport event is
        // cancelled.
        if (!(level() instanceof ServerLevel level)) return false;
        EntityTeleportEvent.EnderEntity event =
                EventHooks.onEnderTeleport(this, dest.x, dest.y, dest.z);
        if (event.isCanceled()) return false;

        Vec3 from = position();
        // Effects play at the departure point before the move and at the arrival point after it.
        blinkFx(level, from);
        level.playSound(null, from.x, from.y, from.z,
                SoundEvents.ENDERMAN_TELEPORT, getSoundSource(), 1.0f, 0.8f);
        // Uses the event's coordinates, which listeners may have changed, rather than dest.
        teleportTo(event.getTargetX(), event.getTargetY(), event.getTargetZ());
        // Stops navigation so the mob does not keep following a path planned from its old spot.
        getNavigation().stop();
        if (faceAfter != null) {
            double dx = faceAfter.getX() - getX(), dz = faceAfter.getZ() - getZ();
            // Converts atan2 radians to degrees and subtracts 90 to get a Minecraft yaw. For a
            // target due +Z (dx 0, dz 1), atan2 gives 90 degrees, so the yaw is 0, which faces +Z.
            float yaw = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90.0f;
            setYRot(yaw); setYHeadRot(yaw); setYBodyRot(yaw);
        }
        gameEvent(GameEvent.TELEPORT);
        playSound(SoundEvents.ENDERMAN_TELEPORT, 1.0f, 0.8f);
        blinkFx(level, position());
        return true;
    }

    private void blinkFx(ServerLevel level, Vec3 at) {
        double h = getBbHeight();
        // Both particle bursts are centred at mid-height of the mob.
        level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                at.x, at.y + h * 0.5, at.z, 24, 0.35, h * 0.35, 0.35, 0.05);
        level.sendParticles(ArchetypeRules.GOLD_DUST,
                at.x, at.y + h * 0.5, at.z, 18, 0.4, h * 0.35, 0.4, 0.0);
    }


    @Override
    protected void tickDeath() {
        super.tickDeath();
        // Once vanilla death handling has removed the entity, the shatter effect runs once on the
        // server.
        if (isRemoved() && level() instanceof ServerLevel level) {
            ArchetypeRules.shatter(level, this);
        }
    }


    @Override
    protected void updateWalkAnimation(float distance) {
        // Reports zero movement to the walk animation while no-gravity is set.
        super.updateWalkAnimation(isNoGravity() ? 0.0f : distance);
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType spawnType, @Nullable SpawnGroupData spawnGroupData) {
        // Skips super, so vanilla spawn setup is replaced by Archetypes.prepare, and the incoming
        // group data is passed back unchanged.
        Archetypes.prepare(this);
        return spawnGroupData;
    }


    @Override
    public boolean isSensitiveToWater() { return false; }
    @Override
    public void setCarriedBlock(@Nullable BlockState state) {
        // Any block passed in is dropped, so the mob never holds one.
        super.setCarriedBlock(null);
    }
    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }
    /**
     * Fall damage is off, and the allowed fall distance comes from ArchetypeRules.MAX_FALL.
     */
    @Override
    public int getMaxFallDistance() { return ArchetypeRules.MAX_FALL; }
    @Override
    public boolean canTrample(BlockState state,
                              BlockPos pos, float fallDistance) { return false; }
    @Override
    public float getVoicePitch() { return super.getVoicePitch() * 0.8f; }


    /**
     * Never despawns by distance or in peaceful and counts as persistent.
     */
    @Override
    public boolean removeWhenFarAway(double dist) { return false; }
    @Override
    public boolean requiresCustomPersistence() { return true; }
    @Override
    protected boolean shouldDespawnInPeaceful() { return false; }


    /**
     * Yields no experience and no loot on death.
     */
    @Override public boolean shouldDropExperience() { return false; }
    protected boolean shouldDropLoot() { return false; }
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {}


    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Sources rejected by ArchetypeRules end the call before any damage is handled.
        if (ArchetypeRules.rejects(source)) return false;
        boolean hurt;
        // Server-side projectile hits, except thrown potions, are wrapped in Unflinching before
        // reaching EnderMan's hurt.
        if (!level().isClientSide && source.is(DamageTypeTags.IS_PROJECTILE)
                && !(source.getDirectEntity() instanceof ThrownPotion)) {
            hurt = super.hurt(new Unflinching(source), amount);
        } else {
            hurt = super.hurt(source, amount);
        }
        // A sidestep is considered only on the server and only for damage that actually landed.
        if (hurt && !level().isClientSide) maybeSidestep(source);
        return hurt;
    }

    // Hides the projectile tag from the first two checks so projectile hits land without the usual reaction.
    private static final class Unflinching extends DamageSource {
        /**
         * Counts isInvulnerableTo calls made with this source; the projectile tag is hidden only
         * while the count is below 2.
         */
        private int checks;
        Unflinching(DamageSource source) {
            // The copy keeps the original type, direct entity, causing entity and raw source
            // position.
            super(source.typeHolder(), source.getDirectEntity(),
                    source.getEntity(), source.sourcePositionRaw());
        }
        @Override
        public boolean is(TagKey<DamageType> tag) {
            if (checks < 2 && tag == DamageTypeTags.IS_PROJECTILE) return false;
            return super.is(tag);
        }
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Each invulnerability check advances an Unflinching counter before delegating, which is
        // how its hiding of the tag runs out.
        if (source instanceof Unflinching u) u.checks++;
        return super.isInvulnerableTo(source);
    }
}
