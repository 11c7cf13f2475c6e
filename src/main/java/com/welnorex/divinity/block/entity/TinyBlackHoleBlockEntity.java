package com.welnorex.divinity.block.entity;

import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.hole.BlackHoleTrophy;
import com.welnorex.divinity.hole.TinyHoles;
import com.welnorex.divinity.registry.ModBlockEntities;
import com.welnorex.divinity.registry.ModSounds;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A Tiny Black Hole: remembers who placed it and draws nearby items and
 * experience orbs toward itself.
 */
public final class TinyBlackHoleBlockEntity
        extends BlockEntity {

    /** How far the pull reaches. */
    public static final double REACH = 8.0;

    /** Closer than this, a drawn entity is held rather than pulled. */
    private static final double REST = 0.45;

    /** The fastest the pull lets a drawn entity move. */
    private static final double MOST = 0.45;

    @Nullable
    private UUID placer;

    public TinyBlackHoleBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType<?>) ModBlockEntities.TINY_BLACK_HOLE.get(), pos, state);
    }

    public void setPlacer(@Nullable UUID id) {
        this.placer = id;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag,
            HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (placer != null) tag.putUUID("Placer", placer);
    }

    @Override
    protected void loadAdditional(CompoundTag tag,
            HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        placer = tag.hasUUID("Placer") ? tag.getUUID("Placer") : null;
    }

    public static void serverTick(Level level, BlockPos pos, TinyBlackHoleBlockEntity hole) {
        if (level instanceof ServerLevel sl) {
            // The trophy ticks every tick, before the every-other-tick skip below.
            BlackHoleTrophy.tick(sl, pos, hole.placer);
        }
        // The pull runs every other tick, staggered by position.
        if ((level.getGameTime() + pos.asLong() & 1L) != 0L) return;
        var toward = SableCompat.toWorld(level, Vec3.atCenterOf(pos));
        // Entities are drawn to a point just above the block's floor.
        var foot = SableCompat.toWorld(level,
                new Vec3(pos.getX() + 0.5, pos.getY() + 0.05, pos.getZ() + 0.5));
        // Searches a cube around the block; draw then trims it to a sphere of REACH around the
        // foot.
        var area = new AABB(foot, foot).inflate(REACH);
        var items = level.getEntitiesOfClass(ItemEntity.class, area,
                Entity::isAlive);
        for (var item : items) draw(level, toward, item, foot);
        var orbs = level.getEntitiesOfClass(ExperienceOrb.class, area,
                Entity::isAlive);
        for (var orb : orbs) draw(level, toward, orb, foot);
    }

    /** Pulls one entity toward the foot, harder the closer it is, if the hole
     *  can reach it; close enough, it is held in place instead. */
    private static void draw(Level level, Vec3 toward, Entity e, Vec3 foot) {
        Vec3 to = foot.subtract(e.position());
        double distance = to.length();
        if (distance > REACH) return;
        Vec3 v = e.getDeltaMovement();
        // Held entities lose 70% of their horizontal speed each tick and cannot rise, though they
        // can still fall.
        if (distance < REST) { e.setDeltaMovement(v.x * 0.3, Math.min(v.y, 0.0), v.z * 0.3); return; }
        // Checked only after the rest test, so an entity already at rest is held whether or not
        // the hole can reach it.
        if (!TinyHoles.reaches(level, toward, e)) return;
        // The pull is 0.03 at 8 blocks, 0.065 at 4, and about 0.096 at REST.
        double pull = 0.03 + 0.07 * (1.0 - distance / REACH);
        // Keeps 80% of the old velocity. to/distance is a unit vector, and distance is at least
        // REST here, so it never divides by zero.
        Vec3 drawn = v.scale(0.8).add(to.scale(pull / distance));
        double speed = drawn.length();
        // Scales the speed down to 0.45 while keeping the direction.
        if (speed > MOST) drawn = drawn.scale(MOST / speed);
        e.setDeltaMovement(drawn);
        e.hasImpulse = true;
    }

    /** Portal particles around the hole and an occasional hum. */
    public static void clientTick(Level level, BlockPos pos) {
        RandomSource random = level.random;
        double x = pos.getX() + 0.5, y = pos.getY() + 0.5, z = pos.getZ() + 0.5;
        // Particles in a ring close around the hole.
        if (random.nextInt(3) == 0) {
            double a = random.nextDouble() * Math.PI * 2;
            // Portal particles start at the given offset and drift back to the point, so this ring
            // has a radius of 0.9 to 1.9.
            double r = 0.9 + random.nextDouble() * 1.0;
            level.addParticle(ParticleTypes.PORTAL,
                    x, y, z, Math.cos(a) * r, (random.nextDouble() - 0.5) * 0.5, Math.sin(a) * r);
        }
        if (random.nextInt(4) == 0) {
            // Farther out, only where the line from the hole is clear.
            double a = random.nextDouble() * Math.PI * 2;
            double r = 2.5 + random.nextDouble() * 5.0;
            double dx = Math.cos(a) * r, dy = (random.nextDouble() - 0.5) * r * 0.6, dz = Math.sin(a) * r;
            Vec3 heart = new Vec3(x, y, z);
            // Skipped when a block stands between the hole and the particle's starting point.
            if (TinyHoles.clear(level, heart, heart.add(dx, dy, dz)))
                level.addParticle(ParticleTypes.PORTAL, x, y, z, dx, dy, dz);
        }
        // A 60% chance on every 104th tick, about once every 173 ticks on average.
        if (level.getGameTime() % 104 == 0 && random.nextFloat() < 0.6f)
            level.playLocalSound(x, y, z,
                    ModSounds.GEM_DARKNESS_HUM.get(),
                    SoundSource.BLOCKS, 0.4f,
                    0.6f + random.nextFloat() * 0.1f, false);
    }
}
