package com.welnorex.divinity.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Terrain damage the titans do — a crater with a rim, cracks, a bored tube (every break runs
 * through {@code CommonHooks.canEntityDestroy} and the griefing rules).
 */
public final class ColossusTerrain {
    private ColossusTerrain() {}

    /** May {@code by} break this block: no block entity, breakable for a colossus, allowed by the level. */
    public static boolean diggable(ServerLevel level, BlockPos pos, BlockState state, ColossusEntity by) {
        return !state.hasBlockEntity()
                && ColossusEntity.breakable(level, pos, state)
                && CommonHooks.canEntityDestroy(level, pos, by);
    }

    /** Whether the level's griefing rules let {@code by} break blocks. */
    public static boolean grief(ServerLevel level, ColossusEntity by) {
        return EventHooks.canEntityGrief(level, by);
    }

    /**
     * Punches a crater of {@code radius} out of the ground at the impact point and throws up
     * a rim of blocks tumbling outward. Breaks nothing where griefing is off.
     */
    public static void crater(ServerLevel level, ColossusEntity by, Vec3 centre, double radius,
            double depth, boolean last, RandomSource random, int most) {
        boolean grief = grief(level, by);
        int r = Mth.ceil(radius);
        int surface = Mth.floor(centre.y);
        int top = surface + 1;
        int broken = 0;
        List<BlockPos> rim = new ArrayList<>();
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                double d = Math.sqrt(x * x + z * z);
                if (d > radius) {
                    continue;
                }
                // Bowl depth falls off with the square of the distance and never goes below half a
                // block. With depth 3 and radius 4 the centre digs 3.5 deep, d = 2 digs 2.75 and
                // the edge digs 0.5.
                double bowl = depth * (1.0 - (d / radius) * (d / radius)) + 0.5;
                int bottom = Mth.floor(centre.y - bowl);
                // The outer 1.5 blocks of the disc form the rim. Each rim spot sits one block
                // under the lowest cell its column clears.
                if (d > radius - 1.5) {
                    rim.add(BlockPos.containing(centre.x + x, bottom - 1, centre.z + z));
                }
                // Each column is scanned from two above the surface down to the bowl floor. The
                // limit most caps the whole crater, so once it is reached later columns break
                // nothing but still add rim spots.
                for (int y = top + 1; y >= bottom && broken < most; y--) {
                    BlockPos pos = BlockPos.containing(centre.x + x, y, centre.z + z);
                    BlockState state = level.getBlockState(pos);
                    // With griefing off nothing breaks, but the loops still run and the method
                    // returns right after.
                    if (state.isAir() || !grief || !diggable(level, pos, state, by)) {
                        continue;
                    }
                    if (y >= surface && !state.canBeReplaced()) {
                        continue; // at and above the surface only replaceable blocks go
                    }
                    // Particles go out only for the first broken block and every sixth after it.
                    if (broken % 6 == 0) {
                        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                                pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5, 4, 0.5, 0.3, 0.5, 0.15);
                    }
                    // Flag 3 notifies neighbours and sends the change to clients.
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    broken++;
                }
            }
        }
        if (!grief) {
            return;
        }

        // The rim: a few blocks shot outward, many more on the last hit.
        int thrown = 0;
        int want = last ? 18 : 4;
        // Rim spots are picked with repeats and debris can refuse a block, so picks are capped at
        // three times the target. An empty rim throws nothing.
        for (int i = 0; i < want * 3 && thrown < want && !rim.isEmpty(); i++) {
            BlockPos pos = rim.get(random.nextInt(rim.size()));
            if (debris(level, by, pos, centre, last ? 0.9 : 0.5, random)) {
                thrown++;
            }
        }
        // On the last hit near the surface, cracks run out from the crater.
        if (last && centre.y >= level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mth.floor(centre.x), Mth.floor(centre.z)) - 3) {
            cracks(level, by, centre, radius, 7, random);
        }
    }

    /**
     * Runs {@code rays} cracks outward from the crater's edge, one or two blocks deep along the
     * ground, with the odd block knocked loose as debris.
     */
    public static void cracks(ServerLevel level, ColossusEntity by, Vec3 centre, double radius,
            int rays, RandomSource random) {
        for (int i = 0; i < rays; i++) {
            // Each ray gets its own slice of the circle, jittered by up to 0.6 of a slice. With 7
            // rays a slice is about 51 degrees and the jitter up to about 31.
            double a = (i + random.nextDouble() * 0.6) * Math.PI * 2.0 / rays;
            // Rays start at the crater edge and run 8 to 15 blocks past it.
            double length = radius + 8.0 + random.nextDouble() * 7.0;
            for (double s = radius; s < length; s += 1.0) {
                double x = centre.x + Math.cos(a) * s;
                double z = centre.z + Math.sin(a) * s;
                double g = ColossusEntity.groundBelow(level, x, centre.y + 4.0, z, 10.0);
                if (Double.isNaN(g)) {
                    continue; // no ground within reach to crack
                }
                // The crack starts in the block half a block under the found ground height.
                BlockPos crack = BlockPos.containing(x, g - 0.5, z);
                // Two blocks deep along the ray, one block near its end.
                int deep = s < length - 3.0 ? 2 : 1;
                for (int k = 0; k < deep; k++) {
                    BlockPos pos = crack.below(k);
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir() || !diggable(level, pos, state, by)) {
                        continue;
                    }
                    // Only the top block can fly off. Debris needs a full cube with air above, and
                    // when it declines the block stays in place.
                    if (k == 0 && random.nextFloat() < 0.18f) {
                        debris(level, by, pos, centre, 0.45, random); // chunks knocked loose
                    } else {
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
        }
    }

    /**
     * Throws the block at {@code pos} outward from {@code centre} as a falling block that drops
     * no item. Returns whether a block was thrown.
     */
    public static boolean debris(ServerLevel level, ColossusEntity by, BlockPos pos, Vec3 centre,
            double speed, RandomSource random) {
        BlockState state = level.getBlockState(pos);
        // Only full-cube blocks are thrown; air and partial shapes stay put.
        if (state.isAir() || !state.isCollisionShapeFullBlock(level, pos) || !diggable(level, pos, state, by)) {
            return false;
        }
        if (!level.getBlockState(pos.above()).isAir()) {
            return false; // it needs free space above to be thrown
        }
        // fall removes the block from the world as it spawns the entity, so every check has to
        // pass first.
        FallingBlockEntity block = FallingBlockEntity.fall(level, pos, state);
        block.dropItem = false;
        double dx = pos.getX() + 0.5 - centre.x;
        double dz = pos.getZ() + 0.5 - centre.z;
        // Clamped to 0.5 so a block straight under the centre neither divides by zero nor flies
        // off at huge speed.
        double d = Math.max(0.5, Math.sqrt(dx * dx + dz * dz));
        // Each horizontal component takes its own 40 to 100 percent of speed, and the upward push
        // is 0.55 plus up to speed. At speed 0.5 that is 0.2 to 0.5 outward and 0.55 to 1.05 up.
        block.setDeltaMovement(dx / d * speed * (0.4 + random.nextDouble() * 0.6),
                0.55 + random.nextDouble() * speed, dz / d * speed * (0.4 + random.nextDouble() * 0.6));
        // Marks the new velocity to be sent to clients.
        block.hurtMarked = true;
        return true;
    }

    /**
     * broken counts only solid blocks removed. blocked says an unbreakable solid block on the
     * centre line stopped the bore.
     */
    public record Bore(int broken, boolean blocked) {}

    /**
     * Hollows a tube of {@code radius} between {@code from} and {@code to} in overlapping steps.
     * Stops at the first solid block on the centre line that won't break.
     */
    public static Bore bore(ServerLevel level, ColossusEntity by, Vec3 from, Vec3 to, double radius,
            int most, RandomSource random) {
        boolean grief = grief(level, by);
        Vec3 d = to.subtract(from);
        double length = d.length();
        // A near-zero span would divide by zero in the normalisation below.
        if (length < 1.0e-4) {
            return new Bore(0, false);
        }
        Vec3 u = d.scale(1.0 / length);
        int broken = 0;
        boolean blocked = false;

        // The sphere's block bounding box, walked with a reused cursor.
        int r = Mth.ceil(radius);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Steps of 0.8 are shorter than a block, so successive spheres overlap. most is checked
        // only between steps, so one step can run past it.
        for (double s = 0; s <= length && broken < most; s += 0.8) {
            Vec3 c = from.add(u.scale(s));
            // A solid block at the step centre that can't be broken blocks the bore.
            pos.set(Mth.floor(c.x), Mth.floor(c.y), Mth.floor(c.z));
            BlockState mid = level.getBlockState(pos);
            // With griefing off, any solid centre block counts as blocking.
            if (!mid.isAir() && !mid.getCollisionShape(level, pos).isEmpty()
                    && (!grief || !diggable(level, pos, mid, by))) {
                blocked = true;
                break;
            }
            for (int x = -r; x <= r; x++) {
                for (int y = -r; y <= r; y++) {
                    for (int z = -r; z <= r; z++) {
                        // The 0.5 slack rounds the sphere outward. With radius 2 the cutoff is
                        // 4.5, so (1,1,1) at 3 is cleared and (2,1,0) at 5 is not.
                        if (x * x + y * y + z * z > radius * radius + 0.5) {
                            continue;
                        }
                        pos.set(Mth.floor(c.x) + x, Mth.floor(c.y) + y, Mth.floor(c.z) + z);
                        BlockState state = level.getBlockState(pos);
                        if (state.isAir() || !grief || !diggable(level, pos, state, by)) {
                            continue;
                        }
                        boolean solid = !state.getCollisionShape(level, pos).isEmpty();
                        if (broken % 5 == 0) {
                            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 3, 0.4, 0.4, 0.4, 0.2);
                        }
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                        // Non-solid blocks are cleared without counting toward most.
                        if (solid) {
                            broken++;
                        }
                    }
                }
            }
        }
        return new Bore(broken, blocked);
    }
}
