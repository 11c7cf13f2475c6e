/*
 * Flies a venom ball along a path aimed by `spit` and bursts it on the first prey or block it
 * meets, spreading splash, mist and a puddle. `spit` picks a launch velocity so that the ball,
 * moved by `setPos` and then slowed by `GRAVITY` once per tick, lands on the target after the
 * given number of ticks. Only the server decides hits: each tick it traces the step against
 * blocks, then against prey along the trimmed step, and otherwise moves on. Client copies only
 * move the ball and draw its trail. The owner is kept as a UUID, looked up again each tick and
 * saved together with the age counter.
 */
package com.welnorex.divinity.entity;

import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.registry.ModSounds;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/// A blob of venom lobbed at a prey and burst on it (damage, nearby spread, ground fluid).
public class SpiderVenomEntity extends Entity {

    /**
     * Taken off the vertical velocity once per tick after moving, and `spit`'s launch formula
     * relies on exactly this order and value.
     */
    public static final double GRAVITY = 0.06;
    public static final float HIT = 600f;

    // ~10 s of flight at most
    private static final int MOST = 200;

    @Nullable
    private UUID owner;
    /**
     * Server ticks flown so far, saved with the entity so that a reload does not restart the
     * limit; the ball is discarded once this passes `MOST`.
     */
    private int life;

    public SpiderVenomEntity(EntityType<? extends SpiderVenomEntity> type, Level level) {
        super(type, level);
        // Movement is done by hand with `setPos`, so vanilla collision and motion must stay out of
        // it.
        this.noPhysics = true;
    }

    /// Lobs venom from {@code from} to {@code to}, arriving in {@code ticks}.
    public static void spit(ServerLevel level, SpiderColossusEntity owner, Vec3 from, Vec3 to,
                            int ticks) {
        SpiderVenomEntity ball = ModEntities.SPIDER_VENOM.get().create(level);
        if (ball == null) return;
        ball.owner = owner.getUUID();
        ball.moveTo(from.x, from.y, from.z, 0, 0);
        // After t steps the height is y0 + t·vy − g·t(t−1)/2, so vy = dy/t + g(t−1)/2; for
        // ticks=20 and dy=0 that gives vy = 0.06·0.5·19 = 0.57. The `max` keeps a zero or negative
        // tick count from dividing by zero.
        double t = Math.max(1, ticks);
        ball.setDeltaMovement(new Vec3(
                (to.x - from.x) / t,
                (to.y - from.y) / t + GRAVITY * 0.5 * (t - 1),
                (to.z - from.z) / t));
        level.addFreshEntity(ball);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public void tick() {
        super.tick();
        Vec3 v = getDeltaMovement();
        Vec3 at = position();
        Vec3 next = at.add(v);

        // Clients repeat the same integration with no collision and return early, so hits, damage
        // and bursts happen only on the server.
        if (level().isClientSide) {
            setPos(next);
            setDeltaMovement(v.add(0, -GRAVITY, 0));

            for (int i = 0; i < 2; i++) {
                // Scatters the trail at random points along this tick's step rather than only at
                // the current position.
                Vec3 p = at.add(v.scale(random.nextDouble()));
                level().addParticle(SpiderVenom.VENOM, p.x, p.y, p.z, 0, -0.02, 0);
            }
            if (random.nextInt(3) == 0)
                level().addParticle(ParticleTypes.ITEM_SLIME, at.x, at.y, at.z, 0, 0, 0);
            return;
        }

        ServerLevel level = (ServerLevel) level();
        // The owner is resolved each tick and is null when it cannot be found, so the prey filter,
        // the damage and the burst all accept a null owner.
        Entity by = owner != null ? level.getEntity(owner) : null;

        // The trace stops on collision shapes and on any fluid, so the ball bursts on water.
        // Trimming `end` to the hit keeps prey behind a wall from being struck.
        BlockHitResult block = SableCompat.clip(level, new ClipContext(at, next, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY, this));
        Vec3 end = block.getType() == HitResult.Type.MISS ? next : block.getLocation();

        // nearest prey along the step
        LivingEntity struck = null;
        double best = Double.MAX_VALUE;
        // The search box is padded by 1.5 to gather candidates beside the step. Each candidate's
        // box is padded by 0.8 and clipped against the segment, and the entry point nearest the
        // start wins.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, end).inflate(1.5),
                e -> SpiderVenom.prey(by, e))) {
            Optional<Vec3> clip = e.getBoundingBox().inflate(0.8).clip(at, end);
            if (clip.isPresent() && clip.get().distanceToSqr(at) < best) {
                best = clip.get().distanceToSqr(at);
                struck = e;
            }
        }
        // A prey hit wins over a block hit in the same tick, because prey were only searched up to
        // the block.
        if (struck != null) {
            struck.invulnerableTime = 0; // the hit lands even during the hurt cooldown
            // Damage is dealt only while the owner is a loaded colossus; the venom effect below
            // applies either way.
            if (by instanceof SpiderColossusEntity spider)
                spider.strike(struck, HIT, at, 0.6, 0.3);
            SpiderVenom.strike(struck, by, SpiderVenom.BALL_PARALYSIS);
            // A null spot makes `burst` put the puddle on the ground below the prey.
            burst(level, by, struck.position(), null);
            return;
        }

        if (block.getType() != HitResult.Type.MISS) {
            // The puddle goes into the block next to the face that was hit, not into the solid
            // block.
            burst(level, by, block.getLocation(), block.getBlockPos().relative(block.getDirection()));
            return;
        }

        // The ball is also dropped as soon as its next position lies in an unloaded area.
        if (++life > MOST || !level.isLoaded(BlockPos.containing(next))) {
            discard();
            return;
        }
        setPos(next);
        setDeltaMovement(v.add(0, -GRAVITY, 0));
    }

    private void burst(ServerLevel level, @Nullable Entity by, Vec3 at, @Nullable BlockPos spot) {
        level.sendParticles(SpiderVenom.VENOM, at.x, at.y + 0.5, at.z, 30, 1.2, 0.6, 1.2, 0.0);
        level.sendParticles(ParticleTypes.ITEM_SLIME, at.x, at.y + 0.5, at.z, 20, 1.0, 0.5, 1.0, 0.15);
        level.playSound(null, at.x, at.y, at.z, ModSounds.SPIDER_COLOSSUS_SPLASH.get(),
                SoundSource.HOSTILE, 3.0f, 0.8f + random.nextFloat() * 0.3f);

        SpiderVenom.splash(level, by, at);
        SpiderVenomFluid.mist(level, by, at);
        // without a block hit, the puddle goes on the ground below the burst
        double g = ColossusEntity.groundBelow(level, at.x, at.y + 1.0, at.z, 12);
        // A NaN from `groundBelow` means no ground was found within 12 blocks, and then no puddle
        // is made. Adding 0.01 picks the block whose bottom sits on the ground surface.
        if (spot == null && !Double.isNaN(g)) spot = BlockPos.containing(at.x, g + 0.01, at.z);
        if (spot != null) SpiderVenomFluid.spill(level, by, spot);
        discard();
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 256.0 * 256.0;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // With no saved owner the field stays null and the ball acts without one.
        if (tag.hasUUID("VenomOwner")) owner = tag.getUUID("VenomOwner");
        life = tag.getInt("VenomLife");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (owner != null) tag.putUUID("VenomOwner", owner);
        tag.putInt("VenomLife", life);
    }
}
