/*
 * Turns an end-portal-like block into a one-way route from the Abyss into Eden. When an entity
 * enters, getPortalDestination refuses the trip in these cases: outside the Abyss, while a living
 * Gateway Keeper is near the entry block, or when the Eden level is absent. Otherwise it picks a
 * landing spot near Eden's origin and keeps the entity's facing. On the client, animateTick adds
 * ambient particles. playUnlockEffect is a separate server-side burst of particles and sound that
 * callers trigger.
 */
package com.welnorex.divinity.block;

import com.welnorex.divinity.block.entity.EdenPortalBlockEntity;
import com.welnorex.divinity.entity.GatewayKeeperEntity;
import com.welnorex.divinity.worldgen.AbyssDimensions;
import com.welnorex.divinity.worldgen.EdenDimensions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EndPortalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * End-portal-style gateway from the Abyss to Eden; it stays sealed while a
 * Gateway Keeper is alive nearby.
 */
public final class EdenPortalBlock extends EndPortalBlock {
    /**
     * Horizontal half-extent of the keeper search box. The vertical half-extent is fixed at 48
     * blocks in isGatewayKeeperAlive.
     */
    private static final double KEEPER_LOCK_RADIUS = 96.0D;
    /**
     * Largest ring radius, in blocks, that findSafeEdenArrival scans around Eden's origin,
     * stepping by 2.
     */
    private static final int ARRIVAL_SEARCH_RADIUS = 12;

    public EdenPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new EdenPortalBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public DimensionTransition getPortalDestination(ServerLevel currentLevel, Entity entity, BlockPos portalEntryPos) {
        // Returning null cancels the teleport, so the portal does nothing in any other dimension.
        if (!currentLevel.dimension().equals(AbyssDimensions.THE_ABYSS)) {
            return null;
        }
        // The check only asks whether any living keeper is inside the box, not which portal it
        // belongs to.
        if (isGatewayKeeperAlive(currentLevel, portalEntryPos)) {
            return null;
        }

        // getLevel returns null when no Eden level is loaded on this server, and the entity then
        // stays where it is.
        ServerLevel eden = currentLevel.getServer().getLevel(EdenDimensions.EDEN);
        if (eden == null) {
            return null;
        }
        BlockPos arrival = findSafeEdenArrival(eden);
        // The bottom centre of the block puts the feet on the surface. Velocity is zeroed and the
        // current yaw and pitch carry over.
        Vec3 destination = Vec3.atBottomCenterOf(arrival);
        return new DimensionTransition(eden, destination, Vec3.ZERO, entity.getYRot(), entity.getXRot(), false, DimensionTransition.DO_NOTHING);
    }

    private static boolean isGatewayKeeperAlive(ServerLevel level, BlockPos portalPos) {
        // The unit box of the entry block grown by 96 each way horizontally and 48 vertically
        // gives a 193 by 97 by 193 block search volume.
        AABB search = new AABB(portalPos).inflate(KEEPER_LOCK_RADIUS, 48.0D, KEEPER_LOCK_RADIUS);
        return !level.getEntitiesOfClass(GatewayKeeperEntity.class, search, LivingEntity::isAlive).isEmpty();
    }

    /**
     * Scans square rings around (0, 0) in Eden at radii 0, 2, 4 … 12, with a point every 2 blocks.
     * It returns the best clear spot from the first ring that has any. Within a ring the smallest
     * squared distance wins: at radius 2, edge point (2, 0) scores 4 and beats corner (2, 2) at 8.
     * If no ring has a clear spot, the unchecked surface at (0, 0) is returned.
     */
    private static BlockPos findSafeEdenArrival(ServerLevel eden) {
        BlockPos best = surfaceArrival(eden, 0, 0);
        double bestScore = Double.MAX_VALUE;
        for (int radius = 0; radius <= ARRIVAL_SEARCH_RADIUS; radius += 2) {
            for (int dx = -radius; dx <= radius; dx += 2) {
                for (int dz = -radius; dz <= radius; dz += 2) {
                    // Inner points were covered by smaller radii, so past radius 0 only points on
                    // the ring's border are tried.
                    if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    BlockPos candidate = surfaceArrival(eden, dx, dz);
                    if (hasArrivalHeadroom(eden, candidate)) {
                        double score = dx * (double) dx + dz * (double) dz;
                        if (score < bestScore) {
                            best = candidate;
                            bestScore = score;
                        }
                    }
                }
            }
            // The search stops at the first ring that produced a clear spot.
            if (bestScore < Double.MAX_VALUE) {
                return best;
            }
        }
        return best;
    }

    private static BlockPos surfaceArrival(ServerLevel eden, int x, int z) {
        // Leaves are ignored by this heightmap, so the spot can sit under a canopy;
        // hasArrivalHeadroom then rejects it if leaves fill the two blocks.
        int y = eden.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 1;
        // Clamps Y into a fixed band before building the position.
        y = Math.max(-206, Math.min(1021, y));
        return new BlockPos(x, y, z);
    }

    /**
     * True only when both the feet block and the block above have empty collision shapes, leaving
     * room for a two-block-tall entity.
     */
    private static boolean hasArrivalHeadroom(ServerLevel eden, BlockPos pos) {
        return eden.getBlockState(pos).getCollisionShape(eden, pos).isEmpty()
                && eden.getBlockState(pos.above()).getCollisionShape(eden, pos.above()).isEmpty();
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Client-side visual only. Roughly one call in three spawns a slowly rising particle at a
        // random point just above the portal surface.
        if (random.nextInt(3) == 0) {
            level.addParticle(ParticleTypes.END_ROD,
                    pos.getX() + random.nextDouble(),
                    pos.getY() + 0.78D,
                    pos.getZ() + random.nextDouble(),
                    0.0D, 0.015D + random.nextDouble() * 0.018D, 0.0D);
        }
        // Roughly one call in five adds a spark with sideways speed of at most 0.01 in x and z.
        if (random.nextInt(5) == 0) {
            level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                    pos.getX() + random.nextDouble(),
                    pos.getY() + 0.77D,
                    pos.getZ() + random.nextDouble(),
                    (random.nextDouble() - 0.5D) * 0.02D,
                    0.01D,
                    (random.nextDouble() - 0.5D) * 0.02D);
        }
    }

    /**
     * Server-side burst centred 0.35 above the block centre. sendParticles reaches watching
     * clients, and the null player in playSound means no player is left out of the sound.
     */
    public static void playUnlockEffect(ServerLevel level, BlockPos portalCenter) {
        Vec3 center = Vec3.atCenterOf(portalCenter).add(0.0D, 0.35D, 0.0D);
        level.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z,
                120, 1.55D, 0.32D, 1.55D, 0.075D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x, center.y, center.z,
                90, 1.45D, 0.24D, 1.45D, 0.09D);
        level.playSound(null, portalCenter, SoundEvents.END_PORTAL_SPAWN, SoundSource.BLOCKS, 1.8F, 1.45F);
    }
}
