package com.welnorex.divinity.entity;

import com.welnorex.divinity.registry.ModSoundsThrone;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

/**
 * An echo of a player that replays the player's own recorded movement with a
 * delay, starting 4 seconds behind and closing to 2.5 seconds, and strikes
 * fighters within reach of its hand. It dissolves after 600 ticks or when a
 * player hits it.
 */
public class PanoptesEchoEntity extends Mob {
    static final EntityDataAccessor<Optional<UUID>> DATA_OWNER =
            SynchedEntityData.defineId(PanoptesEchoEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /** 0 = faded, 1 = fully solid. */
    static final EntityDataAccessor<Float> DATA_SOLID =
            SynchedEntityData.defineId(PanoptesEchoEntity.class, EntityDataSerializers.FLOAT);
    /** Game time of the current echo-hand strike, 0 when none. */
    static final EntityDataAccessor<Long> DATA_REACH =
            SynchedEntityData.defineId(PanoptesEchoEntity.class, EntityDataSerializers.LONG);

    /** Reach of the echo's hand. */
    public static final double REACH = 2.4;
    /**
     * Strike timeline: blow at tick 10, swing until tick 14, rest for 2 more ticks, and cleared at
     * tick 16.
     */
    public static final int REACH_WINDUP = 10;
    public static final int REACH_SWING = 4;
    public static final int LIFE = 600;
    /**
     * The delay falls linearly. At age 300 (progress 0.5) it is 80 - 30 × 0.5 = 65 ticks.
     */
    public static final int DELAY_START = 80; // 4 s at first
    public static final int DELAY_END = 50;   // 2.5 s at the end of its life

    /** Per-player position trails, newest last, kept for TRAIL_KEEP ticks. */
    private static final int TRAIL_KEEP = 240;
    /**
     * Static and keyed by player UUID, so all echoes of one player share a trail. A trail only
     * goes away through forget or forgetAll.
     */
    private static final java.util.Map<UUID, java.util.ArrayDeque<Step>> TRAILS =
            new java.util.concurrent.ConcurrentHashMap<>();

    private record Step(long time, double x, double y, double z, float yaw) {}

    private int bossId = -1;
    private UUID ownerId;
    /**
     * Stays -1 until setup runs. An echo without setup is discarded on its first server tick.
     */
    private long born = -1;
    private long reformAt;

    public PanoptesEchoEntity(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.noPhysics = true; // passes through blocks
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
        builder.define(DATA_OWNER, Optional.empty());
        builder.define(DATA_SOLID, 0f);
        builder.define(DATA_REACH, 0L);
    }

    /** The echo hand's gesture: 0→1 during the windup, 1→2 while swinging
     * and withdrawing. -1 when at rest. */
    public float reach(float pt) {
        long at = this.entityData.get(DATA_REACH);
        if (at <= 0) return -1f;
        float age = this.level().getGameTime() - at + pt;
        // The 2-tick hold matches the tick on which the server clears DATA_REACH.
        if (age < 0 || age > REACH_WINDUP + REACH_SWING + 2) return -1f;
        if (age < REACH_WINDUP) return age / REACH_WINDUP;
        return 1f + Math.min(1f, (age - REACH_WINDUP) / REACH_SWING); // 1..2: out and withdrawing
    }

    public Optional<UUID> owner() {
        return this.entityData.get(DATA_OWNER);
    }

    public float solid(float pt) {
        // Blends the client's smoothed values from the last two ticks.
        return Mth.lerp(pt, solidO, solidN);
    }

    private float solidO, solidN;

    /** Records a player's current position: the pattern the echo reenacts. */
    public static void record(ServerPlayer player, long now) {
        // Steps are appended, so the deque stays in time order only while `now` never decreases.
        // At now 1000, only steps from 760 onward are kept.
        java.util.ArrayDeque<Step> trail = TRAILS.computeIfAbsent(player.getUUID(), k -> new java.util.ArrayDeque<>());
        trail.addLast(new Step(now, player.getX(), player.getY(), player.getZ(), player.getYRot()));
        while (!trail.isEmpty() && trail.peekFirst().time() < now - TRAIL_KEEP) trail.pollFirst();
    }

    /** Forgets a player's trail on logout and clears all trails when the
     * server stops. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) ->
                forget(e.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.server.ServerStoppedEvent e) -> forgetAll());
    }

    public static void forget(UUID player) {
        TRAILS.remove(player);
    }

    /** Drops every trail. */
    public static void forgetAll() {
        TRAILS.clear();
    }

    /** The newest recorded position at or before `time` (the oldest one if all
     * are later), or `fallback` when the player has no trail. */
    public static Vec3 trailAt(UUID player, long time, Vec3 fallback) {
        Step step = stepAt(player, time);
        return step == null ? fallback : new Vec3(step.x(), step.y(), step.z());
    }

    /**
     * Scans from the oldest step and stops at the first later one, which relies on ascending
     * times.
     */
    private static Step stepAt(UUID player, long time) {
        java.util.ArrayDeque<Step> trail = TRAILS.get(player);
        if (trail == null || trail.isEmpty()) return null;
        Step best = trail.peekFirst();
        for (Step s : trail) {
            if (s.time() > time) break;
            best = s;
        }
        return best;
    }

    /** Counts one owner's living echoes inside an area. */
    public static int countFor(ServerLevel level, AABB area, UUID owner) {
        // Matches the server-side ownerId set in setup, not the synced DATA_OWNER, so an echo that
        // was never set up is not counted.
        return level.getEntitiesOfClass(PanoptesEchoEntity.class, area,
                e -> e.isAlive() && owner.equals(e.ownerId)).size();
    }

    /** Scales the damage of the hand's blow. */
    private float softness = 1.0f;
    /**
     * Replaces the scale rather than multiplying it.
     */
    void soften(float scale) { this.softness = scale; }

    public void setup(PanoptesEntity boss, ServerPlayer player) {
        this.bossId = boss.getId();
        this.ownerId = player.getUUID();
        this.born = level().getGameTime();
        this.reformAt = born + REFORM;
        this.entityData.set(DATA_OWNER, Optional.of(player.getUUID()));
        this.entityData.set(DATA_SOLID, 0f);
    }

    // ticks after setup before the echo starts to become solid
    private static final int REFORM = 10;

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            solidO = solidN;
            // The client eases 30% of the way toward the synced value each tick.
            solidN += ((this.entityData.get(DATA_SOLID) - solidN) * 0.3f);
            return;
        }
        // Vanishes without dissolve particles when the boss is gone or dead, or when setup never
        // ran.
        if (!(this.level() instanceof ServerLevel level)
                || !(level.getEntity(bossId) instanceof PanoptesEntity boss)
                || !boss.isAlive() || ownerId == null || born < 0) {
            discard();
            return;
        }
        long now = level.getGameTime();
        long age = now - born;
        if (age >= LIFE) {
            dissolve(level);
            return;
        }

        // reenact the owner's pattern, the delay shrinking over the echo's life
        double progress = age / (double) LIFE;
        int delay = (int) (DELAY_START - (DELAY_START - DELAY_END) * progress);
        // Null when the owner has no trail. The echo then holds its position.
        Step step = stepAt(ownerId, now - delay);
        if (step != null) {
            this.setPos(step.x(), step.y(), step.z());
            this.setYRot(step.yaw());
            this.setYHeadRot(step.yaw());
            this.yBodyRot = step.yaw();
        }

        // solidity ramps from 0 to 1 over ten ticks once reformAt is reached
        float solid = now < reformAt ? 0f
                : Math.min(1f, (now - reformAt) / 10f);
        this.entityData.set(DATA_SOLID, solid);
        // footsteps only while mostly solid and actually moving
        boolean moved = new Vec3(xo, yo, zo).distanceToSqr(this.position()) > 0.004;
        if (solid > 0.5f && moved && tickCount % 7 == 0) {
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_STEP,
                    SoundSource.HOSTILE, 0.9f, 0.55f);
        }

        // the echo hand: a strike lands REACH_WINDUP ticks after it starts, and
        // afterwards the echo fades and reforms
        long reach = this.entityData.get(DATA_REACH);
        if (reach > 0) {
            // Equality means the blow is tested on exactly one tick.
            if (now == reach + REACH_WINDUP) {
                // The box grows 2.1 blocks to each side horizontally and only 0.4 vertically.
                net.minecraft.world.phys.AABB blow = getBoundingBox().inflate(2.1, 0.4, 2.1);
                boolean hit = false;
                for (ServerPlayer p : boss.fighters()) {
                    if (p.getBoundingBox().intersects(blow)) {
                        // "echo" is the same string as PanoptesDamage.ECHO.
                        boss.strike(p, PanoptesEntity.MEDIUM * softness, PanoptesDamage.ECHO);
                        hit = true;
                    }
                }
                boss.playThrone(ModSoundsThrone.ECHO, getX(), getY() + 1, getZ(), 2.0f, hit ? 1.6f : 1.2f);
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY() + 1, getZ(), 30, 0.6, 0.6, 0.6, 0.05);
            }
            // Once cleared, solidity drops to 0 and reforms 30 ticks later. Reaching 0.9 takes 9
            // more ticks, so at least 39 ticks pass before the next strike.
            if (now >= reach + REACH_WINDUP + REACH_SWING + 2) {
                entityData.set(DATA_REACH, 0L);
                reformAt = now + 30L;
                entityData.set(DATA_SOLID, 0f);
            }
        } else if (solid >= 0.9f) {
            // a fighter within reach starts a new strike
            for (ServerPlayer p : boss.fighters()) {
                // Both sides are squared, which avoids a square root.
                if (p.distanceToSqr(this) <= REACH * REACH) {
                    entityData.set(DATA_REACH, now);
                    boss.playThrone(ModSoundsThrone.ECHO, getX(), getY() + 1, getZ(), 1.6f, 0.7f);
                    break;
                }
            }
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (this.level().isClientSide) return false;
        // any hit from a player dissolves the echo
        if (source.getEntity() instanceof Player) {
            if (this.level() instanceof ServerLevel level) dissolve(level);
            return true;
        }
        return false;
    }

    private void dissolve(ServerLevel level) {
        level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 1, getZ(), 24, 0.3, 0.8, 0.3, 0.04);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY() + 1, getZ(), 20, 0.3, 0.8, 0.3, 0.05);
        discard();
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Everything not caused by a player is ignored, which matches hurt.
        return !(source.getEntity() instanceof Player);
    }

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Distance never despawns the echo. LIFE and the boss check end it.
        return false;
    }
}
