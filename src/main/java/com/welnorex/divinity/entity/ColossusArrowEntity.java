package com.welnorex.divinity.entity;

import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.entity.colossus.SkeletonColossusMoves;
import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.registry.ModSounds;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * An arrow shot by a {@link SkeletonColossusEntity}. The server moves it without physics, tracing
 * a ray each tick from where it was to where it will be, first against terrain and then against
 * the owner's foes. Its kind, launch point, launch velocity and start tick are synced so the
 * client can predict the flight and draw its trail.
 */
public class ColossusArrowEntity extends Entity {
    /**
     * The plain shot falls 0.03 a tick and splashes on terrain. It is also the synced default, so
     * an arrow whose kind is never set flies as a shot.
     */
    public static final byte SHOT = 0;
    // the sky arrow: flies straight without collision and expires after 24 ticks. it carries no
    // contact damage.
    public static final byte SKY = 1;
    // the rain: no gravity, a lighter hit sound, and the thinnest trail.
    public static final byte RAIN = 2;
    // the siege arrow: bores through terrain, strikes foes near its path, and ends in a large blast
    // and crater. it is discarded once its owner is gone.
    public static final byte SIEGE = 3;
    // the burst arrow: bursts on a body, on terrain, or when its proximity fuse finds a player or the
    // owner's target close to its path.
    public static final byte BURST = 4;

    /**
     * These four values are set once in shoot and never updated afterwards. The client predicts
     * the whole flight from the launch values plus the start tick.
     */
    private static final EntityDataAccessor<Byte> DATA_KIND =
            SynchedEntityData.defineId(ColossusArrowEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Vector3f> DATA_FROM =
            SynchedEntityData.defineId(ColossusArrowEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3f> DATA_VELOCITY =
            SynchedEntityData.defineId(ColossusArrowEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * The game time of the launch, cast to int. The client subtracts it from its own game time to
     * rebuild the drop.
     */
    private static final EntityDataAccessor<Integer> DATA_START =
            SynchedEntityData.defineId(ColossusArrowEntity.class, EntityDataSerializers.INT);

    @Nullable
    private UUID ownerId;
    private Vec3 velocity = Vec3.ZERO;
    private float damage;
    /**
     * Total distance covered. Only the siege arrow ends on it, at 180 blocks.
     */
    private double flown;
    /**
     * Distance covered while boring at least three blocks a tick. A siege arrow blasts once this
     * reaches 26.
     */
    private double underground;
    /**
     * Foes this arrow has already struck. Every later strike skips anyone listed here, so one
     * arrow never hits the same foe twice.
     */
    private final Set<UUID> struck = new HashSet<>();
    /**
     * Set only by readAdditionalSaveData.
     */
    private boolean loaded;
    @Nullable
    private Vec3 trail;
    @Nullable
    private Vec3 seen;
    // client side: set once the predicted flight hits a block or an entity; a server position update
    // clears it.
    private boolean stopped;
    // client side: ticks since the last server position update.
    private int quiet;

    public ColossusArrowEntity(EntityType<? extends ColossusArrowEntity> type, Level level) {
        super(type, level);
        // All movement is done by setPos in tick, so vanilla collision must not move the arrow.
        this.noPhysics = true;
    }

    /** Loose one arrow from {@code from}; the velocity carries all the arc or lead a caster chose. */
    public static ColossusArrowEntity shoot(ServerLevel level, SkeletonColossusEntity wielder, Vec3 from,
                                            Vec3 velocity, byte kind, float damage) {
        ColossusArrowEntity arrow = new ColossusArrowEntity(ModEntities.COLOSSUS_ARROW.get(), level);
        arrow.ownerId = wielder.getUUID();
        arrow.velocity = velocity;
        arrow.damage = damage;
        // The synced values are set before addFreshEntity so the spawn already carries them.
        arrow.entityData.set(DATA_KIND, kind);
        arrow.entityData.set(DATA_FROM, new Vector3f((float) from.x, (float) from.y, (float) from.z));
        arrow.entityData.set(DATA_VELOCITY, new Vector3f((float) velocity.x, (float) velocity.y, (float) velocity.z));
        arrow.entityData.set(DATA_START, (int) level.getGameTime());
        // moveTo sets yaw and pitch to zero, so face must come after it.
        arrow.moveTo(from.x, from.y, from.z, 0.0F, 0.0F);
        arrow.face(velocity);
        level.addFreshEntity(arrow);
        return arrow;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_KIND, SHOT);
        builder.define(DATA_FROM, new Vector3f());
        builder.define(DATA_VELOCITY, new Vector3f());
        builder.define(DATA_START, 0);
    }

    public byte kind() {
        return this.entityData.get(DATA_KIND);
    }

    public Vec3 from() {
        Vector3f f = this.entityData.get(DATA_FROM);
        return new Vec3(f.x, f.y, f.z);
    }

    /** True once more than four client ticks have passed without a server position update. */
    public boolean lost() {
        // quiet rises on every client tick in fly and is reset only by lerpTo.
        return this.quiet > 4;
    }

    /**
     * The direction of travel for the render: the last predicted velocity, or the synced launch
     * velocity before any prediction; if that is zero, the current rotation.
     */
    public Vec3 heading() {
        Vec3 v = this.seen;
        if (v == null) {
            Vector3f live = this.entityData.get(DATA_VELOCITY);
            v = new Vec3(live.x, live.y, live.z);
        }
        // A near-zero vector cannot be normalized, so the rotation is used instead.
        return v.lengthSqr() < 1.0e-8 ? Vec3.directionFromRotation(this.getXRot(), this.getYRot()) : v.normalize();
    }

    /**
     * Yaw comes from atan2(x, z) and pitch from atan2(y, horizontal length), both in degrees. For
     * example, (0, 1, 1) gives yaw 0 and pitch 45. The previous rotations are set too, so the
     * render does not turn from the old angle. A near-zero vector keeps the current facing.
     */
    private void face(Vec3 d) {
        if (d.lengthSqr() < 1.0e-8) {
            return;
        }
        double flat = Math.sqrt(d.x * d.x + d.z * d.z);
        this.setYRot((float) (Mth.atan2(d.x, d.z) * Mth.RAD_TO_DEG));
        this.setXRot((float) (Mth.atan2(d.y, flat) * Mth.RAD_TO_DEG));
        this.yRotO = this.getYRot();
        this.xRotO = this.getXRot();
    }

    @Nullable
    private SkeletonColossusEntity owner(ServerLevel level) {
        // Null when no owner was set, the owner is not loaded, or the entity is no colossus.
        return this.ownerId != null && level.getEntity(this.ownerId) instanceof SkeletonColossusEntity c ? c : null;
    }

    @Override
    public void tick() {
        super.tick();

        if (this.level() instanceof ServerLevel level) {
            // An arrow restored from a save is not resumed.
            if (this.loaded) {
                discard();
                return;
            }

            SkeletonColossusEntity owner = owner(level);
            byte kind = kind();
            // Stop once the next position would leave the entity-ticking area.
            if (!level.isPositionEntityTicking(BlockPos.containing(position().add(velocity)))) {
                discard();
                return;
            }
            // The sky arrow flies straight, ignoring collision, and expires after 24 ticks.
            if (kind == SKY) {
                setPos(position().add(velocity));
                if (this.tickCount > 24) {
                    discard();
                }
                return;
            }
            // A siege arrow cannot act without its owner.
            if (owner == null && kind == SIEGE) {
                discard();
                return;
            }

            Vec3 from = position();
            Vec3 to = from.add(velocity);

            if (kind == SIEGE) {
                siege(level, owner, from, to);
                return;
            }

            // terrain first; foes are only tested up to the block hit
            BlockHitResult hit = SableCompat.clip(level, new ClipContext(from, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this));
            // A segment that hits terrain ends at the hit point.
            Vec3 end = hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
            // Bodies are widened by 0.7 blocks. Without an owner there are no foes to test.
            LivingEntity first = owner == null ? null : first(level, owner, from, end, SkeletonColossusMoves.ARROW_RADIUS);
            if (first != null) {
                Vec3 at = nearest(from, end, centre(first));
                // The strike origin sits one block behind the foe along the horizontal heading, so
                // the push follows the flight.
                Vec3 push = velocity.multiply(1, 0, 1).normalize();
                this.struck.add(first.getUUID());
                owner.strike(first, this.damage, first.position().subtract(push), kind == RAIN ? 0.5 : 0.9, 0.35);
                spent(level, at, 1.0);
                level.playSound(null, at.x, at.y, at.z, ModSounds.SKELETON_COLOSSUS_ARROW_HIT.get(),
                        SoundSource.HOSTILE, 2.5F, 0.9F + random.nextFloat() * 0.15F);
                if (kind == BURST) {
                    burst(level, owner, at);
                }
                discard();
                return;
            }
            // The fuse is only tried when nothing was hit directly.
            if (kind == BURST && owner != null) {
                Vec3 near = fuse(owner, from, end);
                if (near != null) {
                    burst(level, owner, near);
                    discard();
                    return;
                }
            }

            this.flown += end.distanceTo(from);
            if (hit.getType() != HitResult.Type.MISS) {
                setPos(end.x, end.y, end.z);
                if (kind == BURST && owner != null) {
                    // a burst arrow bursts on terrain as well as on bodies
                    burst(level, owner, end);
                    discard();
                    return;
                } else {
                    impact(level, owner, end);
                }
                discard();
                return;
            }
            setPos(to.x, to.y, to.z);

            // Shot and burst arrows lose 0.03 of vertical speed a tick; rain and others keep a
            // straight line.
            velocity = velocity.add(0, kind == SHOT || kind == BURST ? -SkeletonColossusMoves.ARROW_GRAVITY : 0.0, 0);
            face(velocity);
            // The lifetime is capped at 40 ticks or 8 blocks below the build floor.
            if (this.tickCount > SkeletonColossusMoves.ARROW_FLIGHT || to.y < level.getMinBuildHeight() - 8) {
                discard();
            }
            return;
        }

        // Client side: predict first, then draw the trail over the span just moved.
        fly();
        trail();
    }

    private static Vec3 centre(LivingEntity e) {
        return e.position().add(0, e.getBbHeight() * 0.5, 0);
    }

    /** The point on {@code from → to} nearest {@code p}: where the trajectory passed a body. */
    private static Vec3 nearest(Vec3 from, Vec3 to, Vec3 p) {
        Vec3 d = to.subtract(from);
        double l2 = d.lengthSqr();
        // s is the projection of p onto the segment as a fraction, clamped to 0..1. For from
        // (0,0,0), to (10,0,0) and p (3,5,0), s = 0.3 and the point is (3,0,0). A zero-length
        // segment returns from.
        double s = l2 < 1.0e-8 ? 0.0 : Mth.clamp(p.subtract(from).dot(d) / l2, 0.0, 1.0);
        return from.add(d.scale(s));
    }

    /**
     * Client prediction from the synced launch velocity. The arrow advances for at most three ticks
     * after a server update and stops where the predicted path hits a block or an entity; otherwise
     * it only keeps facing its heading.
     */
    private void fly() {
        byte kind = kind();
        Vector3f live = this.entityData.get(DATA_VELOCITY);
        this.seen = new Vec3(live.x, live.y, live.z);
        // Shot and burst arrows fall: rebuild the drop from the synced start tick, capped at 40 ticks.
        if (kind == SHOT || kind == BURST) {
            // For example, 5 ticks after the start tick age is 4, and the predicted vertical speed
            // is 0.12 below the launch value.
            long age = Math.max(0L, this.level().getGameTime() - this.entityData.get(DATA_START) - 1L);
            this.seen = this.seen.add(0.0, -SkeletonColossusMoves.ARROW_GRAVITY * Math.min(age, SkeletonColossusMoves.ARROW_FLIGHT), 0.0);
        }
        // quiet is raised even when the arrow is stopped, so lost() still counts up.
        if (++this.quiet <= 3 && !this.stopped && !(this.seen.lengthSqr() < 1.0e-8)) {
            Vec3 from = position();
            Vec3 to = from.add(this.seen);
            // Siege and sky arrows pass through terrain, so only the other kinds are clipped.
            boolean solid = kind != SIEGE && kind != SKY;
            if (solid) {
                BlockHitResult hit = SableCompat.clip(level(), new ClipContext(from, to, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, this));
                if (hit.getType() != HitResult.Type.MISS) {
                    to = hit.getLocation();
                    this.stopped = true;
                }
                // This is tested on the segment already cut at a block, so a body behind a wall
                // does not stop the arrow.
                Vec3 on = struckOn(from, to);
                if (on != null) {
                    to = on;
                    this.stopped = true;
                }
            }
            setPos(to.x, to.y, to.z);
            face(this.seen);
        } else {
            face(this.seen);
        }
    }

    /**
     * The nearest point where the segment enters a living, non-hostile, non-colossus entity (creative
     * and spectating players excluded), so the client stops the arrow there.
     */
    @Nullable
    private Vec3 struckOn(Vec3 from, Vec3 to) {
        Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(2.7F), e -> e.isAlive()
                        && !e.isSpectator() && !(e instanceof ColossusEntity) && !(e instanceof Enemy)
                        && !(e instanceof Player p && p.isCreative()))) {
            // 0.7 is the same widening the server uses in first().
            AABB box = e.getBoundingBox().inflate(SkeletonColossusMoves.ARROW_RADIUS);
            // A segment starting inside a box counts as touching at its start.
            Optional<Vec3> at = box.contains(from) ? Optional.of(from) : box.clip(from, to);
            if (at.isPresent() && at.get().distanceToSqr(from) < bestD) {
                bestD = at.get().distanceToSqr(from);
                best = at.get();
            }
        }
        return best;
    }

    /** Particles along the span moved since the previous frame. */
    private void trail() {
        Vec3 now = position();
        Vec3 last = this.trail;
        this.trail = now;
        // Skipped on the first frame or when moved less than 0.01 blocks (1.0e-4 squared).
        if (last == null || now.distanceToSqr(last) < 1.0e-4) {
            return;
        }
        byte kind = kind();
        // the sky arrow stops trailing after its first ticks
        if (kind == SKY && this.tickCount > 6) {
            return;
        }
        // the siege arrow trails thickest
        int n = kind == SIEGE ? 5 : (kind == RAIN ? 1 : 2);
        for (int i = 0; i < n; i++) {
            // Each particle falls at a random spot within its own 1/n slice of the span.
            Vec3 p = last.lerp(now, (i + random.nextDouble()) / n);
            level().addParticle(ParticleTypes.SOUL_FIRE_FLAME, p.x, p.y, p.z, 0, 0, 0);
        }
        if (kind == SIEGE) {
            level().addParticle(ParticleTypes.END_ROD, now.x, now.y, now.z, 0, 0, 0);
        } else if (kind == BURST && this.tickCount % 2 == 0) {
            level().addParticle(ParticleTypes.ELECTRIC_SPARK, now.x, now.y, now.z, 0, 0, 0);
        }
    }

    /** A puff of flame and end-rod particles, scaled by {@code k}. */
    private void spent(ServerLevel level, Vec3 at, double k) {
        // k = 1 gives 8 flame and 4 end-rod particles; k = 0.5 gives 4 and 2.
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, at.x, at.y, at.z, (int) Math.round(8 * k), 0.35, 0.35, 0.35, 0.06);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, (int) Math.round(4 * k), 0.2, 0.2, 0.2, 0.12);
    }

    /** What an arrow leaves when it strikes terrain. */
    private void impact(ServerLevel level, @Nullable SkeletonColossusEntity owner, Vec3 at) {
        // Rain arrows play the hit sound only one time in three.
        if (kind() != RAIN || random.nextInt(3) == 0) {
            level.playSound(null, at.x, at.y, at.z, ModSounds.SKELETON_COLOSSUS_ARROW_HIT.get(), SoundSource.HOSTILE,
                    kind() == RAIN ? 1.6F : 2.5F, 0.85F + random.nextFloat() * 0.15F);
        }

        // The block 0.3 below the hit point supplies the debris particles.
        BlockState state = level.getBlockState(BlockPos.containing(at.x, at.y - 0.3, at.z));
        if (!state.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), at.x, at.y + 0.3, at.z,
                    10, 0.6, 0.2, 0.6, 0.15);
        }
        spent(level, at, kind() == RAIN ? 0.5 : 0.8);

        // a small splash around the impact point, sparing anyone this arrow already struck
        if (owner != null) {
            // A splash of 300 damage within 1.8 blocks.
            for (LivingEntity e : owner.foesNear(at, 1.8)) {
                if (!this.struck.contains(e.getUUID())) {
                    owner.strike(e, SkeletonColossusEntity.ARROW_SPLASH, at, 0.6, 0.4);
                }
            }
        }
    }

    @Nullable
    private LivingEntity first(ServerLevel level, SkeletonColossusEntity owner, Vec3 from, Vec3 to, double radius) {
        // The extra 2 blocks widen the query beyond the widened body boxes.
        AABB swept = new AABB(from, to).inflate(radius + 2);
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, swept, owner::isFoe)) {
            if (this.struck.contains(e.getUUID())) {
                continue;
            }
            // a mount carrying a player is skipped, so the rider is reached as itself
            if (e.isVehicle() && e.getFirstPassenger() instanceof Player) {
                continue;
            }
            AABB box = e.getBoundingBox().inflate(radius);
            // The foe whose widened box the segment enters nearest to from wins.
            Optional<Vec3> at = box.contains(from) ? Optional.of(from) : box.clip(from, to);
            if (at.isPresent()) {
                double d = at.get().distanceToSqr(from);
                if (d < bestD) {
                    bestD = d;
                    best = e;
                }
            }
        }
        return best;
    }

    /**
     * The arrow's proximity fuse: the point on the segment closest to a player or the owner's target
     * whose body comes within 4.5 blocks of it, picking the closest such foe.
     */
    @Nullable
    private Vec3 fuse(SkeletonColossusEntity owner, Vec3 from, Vec3 to) {
        Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(6.5), e -> owner.isFoe(e)
                        && (e instanceof Player || e == owner.getTarget()))) {
            Vec3 c = centre(e);
            Vec3 at = nearest(from, to, c);
            // d is the gap between the path and the body, taking half the larger of width and
            // height as its size. A 0.6 by 1.8 body with its centre 5 blocks off the path gives 5
            // - 0.9 = 4.1, which is inside the fuse. The 6.5 query covers 4.5 plus a body's half
            // size.
            double d = at.distanceTo(c) - Math.max(e.getBbWidth(), e.getBbHeight()) * 0.5;
            if (d > SkeletonColossusMoves.BURST_FUSE) {
                continue;
            }
            if (d < bestD) {
                bestD = d;
                best = at;
            }
        }
        return best;
    }

    private void burst(ServerLevel level, SkeletonColossusEntity owner, Vec3 at) {
        level.playSound(null, at.x, at.y, at.z, ModSounds.SKELETON_COLOSSUS_BURST.get(),
                SoundSource.HOSTILE, 4.0F, 0.9F + random.nextFloat() * 0.15F);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 36, 0.4, 0.4, 0.4, 0.45);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, at.x, at.y, at.z, 24, 1.5, 1.5, 1.5, 0.15);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 16, 1.2, 1.2, 1.2, 0.5);
        // Everyone hit is recorded, so a later strike from this arrow skips them.
        for (LivingEntity e : owner.foesNear(at, SkeletonColossusMoves.BURST_RADIUS)) {
            if (this.struck.contains(e.getUUID())) {
                continue;
            }
            this.struck.add(e.getUUID());
            owner.strike(e, SkeletonColossusEntity.BURST_SHARDS, at, 1.0, 0.5);
        }
    }

    private void siege(ServerLevel level, SkeletonColossusEntity owner, Vec3 from, Vec3 to) {
        meet(level, owner, from, to);
        ColossusTerrain.Bore bore = ColossusTerrain.bore(level, owner, from, to, SkeletonColossusMoves.SIEGE_BORE, 220, random);
        // distance only counts as underground while the arrow breaks at least three blocks a tick
        if (bore.broken() >= 3) {
            this.underground += to.distanceTo(from);
        }
        this.flown += to.distanceTo(from);
        if (this.tickCount % 2 == 0) {
            level.sendParticles(ParticleTypes.CLOUD, to.x, to.y, to.z, 3, 0.4, 0.4, 0.4, 0.02);
        }
        if (bore.broken() > 0 && this.tickCount % 2 == 0) {
            level.playSound(null, to.x, to.y, to.z, ModSounds.SKELETON_COLOSSUS_BORE.get(),
                    SoundSource.HOSTILE, 5.0F, 0.9F + random.nextFloat() * 0.2F);
        }
        // A block the bore cannot pass makes the blast happen at the last position rather than
        // inside the obstacle.
        if (bore.blocked() || this.underground >= SkeletonColossusMoves.SIEGE_GROUND || this.flown >= SkeletonColossusMoves.SIEGE_RANGE
                || to.y < level.getMinBuildHeight() + 2) {
            siegeBurst(level, owner, bore.blocked() ? from : to);
        } else {
            setPos(to.x, to.y, to.z);
            // The siege velocity never changes, so it flies straight.
            face(this.velocity);
        }
    }

    /**
     * Strikes each foe the siege arrow passes close to, once, pushing it along the arrow's path and
     * away from it.
     */
    private void meet(ServerLevel level, SkeletonColossusEntity owner, Vec3 from, Vec3 to) {
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(4.6F), owner::isFoe)) {
            if (this.struck.contains(e.getUUID())) continue;
            AABB box = e.getBoundingBox().inflate(SkeletonColossusMoves.SIEGE_WIDE);
            Optional<Vec3> at = box.contains(from) ? Optional.of(from) : box.clip(from, to);
            if (at.isPresent()) {
                this.struck.add(e.getUUID());
                // push is 0.6 along the horizontal path plus 0.4 outward from where the path
                // entered the foe's widened box. The strike origin goes behind the foe by that
                // amount.
                Vec3 side = e.position().subtract(at.get()).multiply(1, 0, 1);
                Vec3 push = this.velocity.multiply(1, 0, 1).normalize().scale(0.6)
                        .add(side.normalize().scale(0.4));
                owner.strike(e, this.damage, e.position().subtract(push), 2.4, 1.0);
                spent(level, new Vec3(e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ()), 1.2);
            }
        }
    }

    private void siegeBurst(ServerLevel level, SkeletonColossusEntity owner, Vec3 at) {
        level.playSound(null, at.x, at.y, at.z, ModSounds.SKELETON_COLOSSUS_BLAST.get(), SoundSource.HOSTILE, 11.0F, 1.0F);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y, at.z, 2, 1.5, 1.5, 1.5, 0.0);
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 10, 3.0, 2.0, 3.0, 0.0);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, at.x, at.y, at.z, 40, 3.0, 2.0, 3.0, 0.2);
        for (LivingEntity e : owner.foesNear(at, 9.0)) {
            if (this.struck.contains(e.getUUID())) continue;
            double d = e.position().distanceTo(at);
            // knockback falls off to half at the edge of the blast
            double k = 1.0 - 0.5 * Math.min(1.0, d / 9.0);
            owner.strike(e, SkeletonColossusEntity.SIEGE_BLAST_DAMAGE, at.subtract(0.0, 2.0, 0.0), 2.8 * k, 1.3 * k);
        }
        ColossusTerrain.crater(level, owner, at, 6.0, 3.0, true, random, 900);
        discard();
    }

    /** Snap to the server's position and restart the client's prediction. */
    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // The server position is taken without interpolation. Prediction restarts from there:
        // quiet returns to zero and a stop is lifted.
        this.setPos(x, y, z);
        this.setRot(yRot, xRot);
        this.quiet = 0;
        this.stopped = false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Drawn up to 400 blocks away.
        return distance < 400.0 * 400.0;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // no state worth keeping: a loaded arrow is discarded on its next tick
        this.loaded = true;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
