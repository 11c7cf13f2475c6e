/*
 * A homing star projectile run by the server. setup aims it at a fighter at a given speed. Each
 * server tick it then either bends gently toward a live fighter or, once reflected, flies fast at
 * the boss core and calls starStruck on contact. Three paths reflect it: hurt through deflect, the
 * deflection callback, and tick noticing that the velocity turned more than about 53 degrees from
 * lastSet. All three go through sentBack, which sets the synced flag only once. Every way the star
 * ends runs burst, which spawns particles, plays a sound and discards the entity.
 */
package com.welnorex.divinity.entity;

import com.welnorex.divinity.registry.ModSoundsThrone;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Panoptes' star: a slow homing projectile fired at the boss's fighters.
 *
 * <p>Any player may hit it to send it back; a returned star flies to the boss at
 * {@link #RETURN_SPEED} and strikes it on contact. An unreturned star that hits a
 * block still burns fighters close by.</p>
 */
public class PanoptesStarEntity extends AbstractHurtingProjectile {

    /**
     * Synced so that reflected() gives the same answer on client and server; nothing in this class
     * sets it back to false.
     */
    static final EntityDataAccessor<Boolean> DATA_REFLECTED =
            SynchedEntityData.defineId(PanoptesStarEntity.class, EntityDataSerializers.BOOLEAN);
    /** Game time the star was launched. */
    static final EntityDataAccessor<Long> DATA_BORN =
            SynchedEntityData.defineId(PanoptesStarEntity.class, EntityDataSerializers.LONG);

    /**
     * Lifetime in ticks, compared against age(0) in tick: 360 ticks is 18 seconds at 20 ticks per
     * second.
     */
    public static final int LIFE = 360;
    /**
     * Speeds are in blocks per tick and are applied as the full length of the velocity each tick.
     */
    public static final double SEEK_SPEED = 0.42;
    public static final double RETURN_SPEED = 1.05;
    /**
     * Cosine of 32 degrees, about 0.848: homing assist on the way back only applies when the
     * heading is within 32 degrees of the boss.
     */
    private static final double ASSIST_COS = Math.cos(Math.toRadians(32.0));

    /**
     * Entity ids, with -1 meaning none; they are looked up fresh through level.getEntity, so a
     * removed entity simply resolves to null.
     */
    private int bossId = -1;
    private int targetId = -1;
    private int reflectorId = -1;
    private double speed = SEEK_SPEED;
    /**
     * Last velocity this class wrote; it stays null until setup, which turns off the knock
     * detection in tick.
     */
    private Vec3 lastSet;

    public PanoptesStarEntity(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
        // Zero acceleration and an inertia of 1 leave the velocity exactly as set here, so only
        // this class changes the star's speed.
        this.accelerationPower = 0.0;
        this.noCulling = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_REFLECTED, false);
        builder.define(DATA_BORN, 0L);
    }

    public boolean reflected() {
        return entityData.get(DATA_REFLECTED);
    }

    /** Ticks alive with a partial tick. */
    public float age(float pt) {
        long born = entityData.get(DATA_BORN);
        // A born value of 0 or less means setup has not run or the value has not synced yet, so
        // tickCount is used instead; for example, born 1000, game time 1030 and pt 0.5 give 30.5.
        return born <= 0 ? tickCount + pt : Math.max(0.0F, level().getGameTime() - born + pt);
    }

    /** Damage scale for this star's hits on fighters. */
    private float softness = 1.0F;

    /**
     * Multiplies both the direct-hit and the splash damage in onHitEntity and onHitBlock.
     */
    void soften(float scale) {
        this.softness = scale;
    }

    /**
     * Call this after the star is positioned, because the aim is taken from position(); a null
     * target, or an eye position on top of the star (length squared under 1e-6), makes it fall
     * straight down.
     */
    void setup(PanoptesEntity boss, ServerPlayer target, double seek) {
        this.bossId = boss.getId();
        this.targetId = target != null ? target.getId() : -1;
        this.speed = seek;
        setOwner(boss);
        entityData.set(DATA_BORN, level().getGameTime());
        Vec3 dir = target != null
                ? target.getEyePosition().subtract(position())
                : new Vec3(0.0, -1.0, 0.0);
        dir = dir.lengthSqr() < 1.0e-6 ? new Vec3(0.0, -1.0, 0.0) : dir.normalize();
        this.lastSet = dir.scale(speed);
        setDeltaMovement(lastSet);
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick has already moved the star and handled collisions; the steering below sets
        // the velocity for the next move.
        if (level().isClientSide || isRemoved() || !(level() instanceof ServerLevel level)) return;
        PanoptesEntity boss = level.getEntity(bossId) instanceof PanoptesEntity b && b.isAlive() ? b : null;
        // A missing or dead boss, or an age past LIFE, ends the star without the flash reserved
        // for hitting the boss.
        if (boss == null || age(0.0F) > LIFE) {
            burst(level, false);
            return;
        }
        Vec3 v = getDeltaMovement();

        // If the flight direction was turned hard away from the last set one, a player
        // knocked it: send it back.
        if (!reflected() && lastSet != null && v.lengthSqr() > 1.0e-6
                && v.normalize().dot(lastSet.normalize()) < 0.6) {
            // The nearest player within 24 blocks is credited with the knock; if there is none,
            // the star still returns with no reflector.
            Player nearest = level.getNearestPlayer(this, 24.0);
            sentBack(nearest);
            // Re-read the velocity, because sentBack has replaced it with one at RETURN_SPEED.
            v = getDeltaMovement();
        }

        if (reflected()) {
            // Flying home: steer toward the boss core, a little forgivingly.
            Vec3 to = boss.core().subtract(position());
            double len = to.length();
            Vec3 dir = v.lengthSqr() > 1.0e-6 ? v.normalize() : to.normalize();
            // Example: 20 degrees off the boss gives cos 0.94, above 0.848, so the heading moves
            // 25% toward the core; at 40 degrees it keeps its line and can miss.
            if (len > 0.001 && dir.dot(to.scale(1.0 / len)) > ASSIST_COS) {
                dir = dir.lerp(to.scale(1.0 / len), 0.25).normalize();
            }
            lastSet = dir.scale(RETURN_SPEED);
            setDeltaMovement(lastSet);
            // Flags the new velocity to be sent to clients.
            hurtMarked = true;
            // Reaching the boss's box strikes it and ends the star.
            AABB box = boss.getBoundingBox().inflate(0.75);
            // The box is widened by 0.75 on each side, and either overlapping it or having the
            // centre inside it counts as a hit.
            if (box.intersects(getBoundingBox()) || box.contains(position())) {
                Entity by = level.getEntity(reflectorId);
                // The reflector is passed only if it still resolves to a server player; otherwise
                // null.
                boss.starStruck(this, by instanceof ServerPlayer p ? p : null);
                burst(level, true);
            }
            return;
        }

        // Seeking: re-acquire the nearest fighter if the target is gone, dead or no longer fighting.
        Entity target = level.getEntity(targetId);
        // Also retargets when the player has left the boss's fighter list; an empty list leaves
        // targetId at -1 and the star keeps flying straight.
        if (!(target instanceof ServerPlayer p) || !p.isAlive() || !boss.fighters().contains(p)) {
            ServerPlayer best = null;
            double d2 = Double.MAX_VALUE;
            for (ServerPlayer f : boss.fighters()) {
                double dd = f.distanceToSqr(this);
                if (dd < d2) {
                    d2 = dd;
                    best = f;
                }
            }
            targetId = best != null ? best.getId() : -1;
            target = best;
        }
        Vec3 dir = v.lengthSqr() > 1.0e-6 ? v.normalize() : new Vec3(0.0, -1.0, 0.0);
        if (target != null) {
            Vec3 want = target.getBoundingBox().getCenter().subtract(position());
            // Turns only 7% toward the target each tick, so a moving player can outpace the turn.
            if (want.lengthSqr() > 1.0e-6) dir = dir.lerp(want.normalize(), 0.07).normalize();
        }
        lastSet = dir.scale(speed);
        setDeltaMovement(lastSet);
        hurtMarked = true;
    }

    @Override protected float getInertia() { return 1.0F; }

    @Override protected float getLiquidInertia() { return 1.0F; }

    /** Never set on fire. */
    @Override protected boolean shouldBurn() { return false; }

    @Override protected ParticleOptions getTrailParticle() { return ParticleTypes.SMALL_FLAME; }

    // -------- reflection --------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // An already reflected star ignores further hits, so it cannot be knocked a second time.
        if (level().isClientSide || reflected() || isRemoved()) return false;
        if (source.getEntity() instanceof Player player && !player.isSpectator()) {
            // deflect calls onDeflection, which is what marks the star as sent back.
            deflect(ProjectileDeflection.AIM_DEFLECT, player, player, true);
            return true;
        }
        return false;
    }

    @Override
    protected void onDeflection(Entity entity, boolean deflectedByPlayer) {
        super.onDeflection(entity, deflectedByPlayer);
        sentBack(entity instanceof Player p ? p : null);
    }

    /**
     * sentBack keeps the current heading; with no heading it uses the player's look direction, or
     * straight up when there is no player.
     */
    private void sentBack(Player by) {
        if (reflected()) return;
        entityData.set(DATA_REFLECTED, true);
        this.reflectorId = by != null ? by.getId() : -1;
        if (by != null) setOwner(by);
        Vec3 v = getDeltaMovement();
        Vec3 dir = v.lengthSqr() > 1.0e-6 ? v.normalize()
                : (by != null ? by.getLookAngle() : new Vec3(0.0, 1.0, 0.0));
        this.lastSet = dir.scale(RETURN_SPEED);
        setDeltaMovement(lastSet);
        hurtMarked = true;
        level().playSound(null, getX(), getY(), getZ(),
                ModSoundsThrone.STAR_DEFLECT.get(), SoundSource.PLAYERS, 3.0F, 1.0F);
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // While seeking it can only hit non-spectator players; once reflected it hits no entity,
        // so it reaches the boss through the box check in tick.
        return !reflected() && entity instanceof Player p && !p.isSpectator() && super.canHitEntity(entity);
    }

    /**
     * Only a seeking star can be targeted by a player's swing.
     */
    @Override public boolean isPickable() { return !reflected(); }

    /**
     * A wider pick radius makes the small star easier to swat.
     */
    @Override public float getPickRadius() { return 0.9F; }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (!(level() instanceof ServerLevel level)) return;
        // Direct damage needs both an unreflected star and a boss that can still be found; the
        // burst happens either way.
        if (!reflected() && result.getEntity() instanceof ServerPlayer p
                && level.getEntity(bossId) instanceof PanoptesEntity boss) {
            boss.strike(p, PanoptesEntity.HEAVY * softness, PanoptesDamage.SUN);
        }
        // Reflected stars never strike players.
        burst(level, false);
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        if (!(level() instanceof ServerLevel level)) return;
        // A star that hits a block still burns fighters close by.
        if (!reflected() && level.getEntity(bossId) instanceof PanoptesEntity boss) {
            for (ServerPlayer p : boss.fighters()) {
                // 12.25 is 3.5 squared, so fighters within 3.5 blocks take the splash.
                if (p.distanceToSqr(this) < 12.25) boss.strike(p, PanoptesEntity.MEDIUM * softness, PanoptesDamage.SUN);
            }
        }
        burst(level, false);
    }

    private void burst(ServerLevel level, boolean onHim) {
        // Only a strike on the boss passes true: 2 flash particles instead of 8 lava.
        level.sendParticles(onHim ? ParticleTypes.FLASH : ParticleTypes.LAVA,
                getX(), getY(), getZ(), onHim ? 2 : 8, 0.3, 0.3, 0.3, 0.0);
        level.sendParticles(ParticleTypes.FLAME, getX(), getY(), getZ(), 30, 0.5, 0.5, 0.5, 0.12);
        level.playSound(null, getX(), getY(), getZ(),
                ModSoundsThrone.SUN_BURN.get(), SoundSource.HOSTILE, 2.0F, 0.7F);
        discard();
    }
}
