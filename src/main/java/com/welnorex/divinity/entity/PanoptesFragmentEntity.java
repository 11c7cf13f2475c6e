/*
 * Runs one projectile entirely on the server; on the client the tick only runs the base class.
 * After setup, each tick first checks that its boss is still alive and that it is younger than
 * LIFE. For ORBIT ticks it is placed on an outward spiral around the boss core. After that it
 * flips the synced stage, steers toward the nearest fighter with a smoothed velocity, and strikes
 * and removes itself on contact. The synced seed and stage are read through seed() and hunting(),
 * and the server logic never reads the seed itself.
 */
package com.welnorex.divinity.entity;

import com.welnorex.divinity.registry.ModSoundsThrone;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A fragment that first spirals out around the boss, then homes on the
 * nearest fighter and strikes on contact. Any hit from a player destroys it.
 */
public class PanoptesFragmentEntity extends Mob {
    static final EntityDataAccessor<Integer> DATA_SEED =
            SynchedEntityData.defineId(PanoptesFragmentEntity.class, EntityDataSerializers.INT);
    /** 0 = orbiting, 1 = hunting. */
    static final EntityDataAccessor<Byte> DATA_STAGE =
            SynchedEntityData.defineId(PanoptesFragmentEntity.class, EntityDataSerializers.BYTE);

    public static final int ORBIT = 20; // ticks spent orbiting before hunting
    public static final int LIFE = 260; // ~13 s

    /**
     * These keep their defaults until setup runs; a fragment that was never set up is discarded on
     * its first server tick.
     */
    private int bossId = -1;
    private int index;
    /**
     * Kept at least 1 so the orbit angle's division by count cannot divide by zero.
     */
    private int count = 1;
    private long born = -1;
    private int targetId = -1;
    /**
     * Persists between ticks so that each hunting tick only eases the motion toward the wanted
     * direction.
     */
    private Vec3 velocity = Vec3.ZERO;

    public PanoptesFragmentEntity(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        setNoGravity(true);
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_SEED, 0);
        builder.define(DATA_STAGE, (byte) 0);
    }

    public int seed() {
        return this.entityData.get(DATA_SEED);
    }

    public boolean hunting() {
        return this.entityData.get(DATA_STAGE) != 0;
    }

    /** Scales the damage of the fragment's strike. */
    private float softness = 1.0f;
    void soften(float scale) { this.softness = scale; }

    /**
     * Age counts from the game time at this call, not from the spawn tick.
     */
    public void setup(PanoptesEntity boss, int index, int count, int seed) {
        this.bossId = boss.getId();
        this.index = index;
        this.count = Math.max(1, count);
        this.born = level().getGameTime();
        this.entityData.set(DATA_SEED, seed);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            return;
        }
        // Also catches a boss that died or was removed, so no fragment keeps acting after its boss
        // is gone.
        if (!(this.level() instanceof ServerLevel level)
                || !(level.getEntity(bossId) instanceof PanoptesEntity boss)
                || !boss.isAlive() || born < 0) {
            discard();
            return;
        }
        long age = level.getGameTime() - born;
        if (age >= LIFE) {
            // expired
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY() + 0.5, getZ(), 16, 0.2, 0.2, 0.2, 0.08);
            discard();
            return;
        }

        Vec3 core = boss.core();
        if (age < ORBIT) {
            // spiral outward around the boss's core
            double ang = (Math.PI * 2 * index / count) + age * 0.15;
            double r = 2.0 + age * 0.25;
            this.setPos(core.x + Math.sin(ang) * r,
                    core.y - 0.5 + Math.sin(age * 0.3 + index) * 0.6,
                    core.z + Math.cos(ang) * r);
            // Returning here means no contact check happens while orbiting.
            return;
        }
        if (age == ORBIT) entityData.set(DATA_STAGE, (byte) 1);

        // hunting: home on the nearest fighter, re-picking the target only
        // every 20 ticks or when the current one is gone
        ServerPlayer target = level.getEntity(targetId) instanceof ServerPlayer p && p.isAlive() ? p : null;
        // The strict < keeps the first of two equally near fighters. If fighters() is empty, an
        // existing target is kept unchanged.
        if (target == null || age % 20 == 0) {
            double best = Double.MAX_VALUE;
            for (ServerPlayer p : boss.fighters()) {
                double d = p.distanceToSqr(this);
                if (d < best) { best = d; target = p; }
            }
            targetId = target != null ? target.getId() : -1;
        }
        // With no target, neither velocity nor position changes this tick.
        if (target == null) return;
        double speed = boss.act() >= 3 ? 0.3 : 0.26;
        Vec3 aim = target.position().add(0, 1, 0).subtract(position().add(0, 0.5, 0));
        double len = aim.length();
        // Normalising gives the wanted velocity a length of exactly speed; at an aim length of 5
        // and a speed of 0.26, the scale is 0.052. The 1e-3 guard avoids dividing by a near-zero
        // length.
        Vec3 want = len < 1e-3 ? Vec3.ZERO : aim.scale(speed / len);
        // Each tick closes 12% of the gap, so starting from rest the first step is 0.12 × 0.26 =
        // 0.0312 blocks per tick.
        velocity = velocity.lerp(want, 0.12);
        this.setPos(getX() + velocity.x, getY() + velocity.y, getZ() + velocity.z);
        if (getBoundingBox().inflate(0.3).intersects(target.getBoundingBox())) {
            // The blow deals LIGHT damage times softness under the RECURSION cause, and the
            // discard below limits each fragment to one strike.
            boss.strike(target, PanoptesEntity.LIGHT * softness, PanoptesDamage.RECURSION);
            boss.playThrone(ModSoundsThrone.GLITCH, getX(), getY(), getZ(), 2.0f, 1.3f);
            level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 0.5, getZ(), 20, 0.2, 0.2, 0.2, 0.15);
            discard();
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (this.level().isClientSide) return false;
        // any hit from a player destroys the fragment
        if (source.getEntity() instanceof Player) {
            if (this.level() instanceof ServerLevel level) {
                level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 0.5, getZ(), 24, 0.25, 0.25, 0.25, 0.12);
                playSound(ModSoundsThrone.WOUND.get(), 1.0f, 1.8f);
            }
            discard();
            return true;
        }
        return false;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // getEntity() is the causing entity, so a projectile fired by a player also counts.
        return !(source.getEntity() instanceof Player);
    }

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * Lifetime is bounded by LIFE and the boss checks in tick rather than by distance despawning.
     */
    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }
}
