package com.welnorex.divinity.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Column searches for the Panoptes fight: the ground under a point and the roof above it. The
 * server and the client renderer both use {@link #top}, so a hazard drawn on the ground strikes
 * where it is drawn.
 */
public final class PanoptesGround {

    private PanoptesGround() {
    }

    /**
     * The Y of the first block with a collision shape at or below {@code fromY}, searching
     * {@code depth} blocks down; {@link Integer#MIN_VALUE} for none or an unloaded chunk. The
     * ground's top face is one above the returned Y.
     */
    public static int top(Level level, double x, double fromY, double z, int depth) {
        return down(level, x, fromY, z, depth, false);
    }

    /**
     * Where a body stands under the point: the top face of the ground found by {@link #top}, or
     * {@code floor} when there is none.
     */
    public static double stand(ServerLevel level, double x, double y, double z, int depth, double floor) {
        int top = top(level, x, y, z, depth);
        return top == Integer.MIN_VALUE ? floor : top + 1.0;
    }

    /**
     * Like {@link #top}, but the surface of a liquid also counts, so a perch is measured from the
     * top of a lake rather than its bed.
     */
    public static int surface(Level level, double x, double fromY, double z, int depth) {
        return down(level, x, fromY, z, depth, true);
    }

    /**
     * The Y of the first block with a collision shape at or above {@code fromY}, searching
     * {@code depth} blocks up; {@link Integer#MIN_VALUE} for none or an unloaded chunk.
     */
    public static int ceiling(Level level, double x, double fromY, double z, int depth) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        int from = Mth.floor(fromY);
        for (int y = from; y <= from + depth; y++) {
            cursor.set(bx, y, bz);
            if (!level.hasChunkAt(cursor)) return Integer.MIN_VALUE;
            if (!level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty()) return y;
        }
        return Integer.MIN_VALUE;
    }

    private static int down(Level level, double x, double fromY, double z, int depth, boolean liquids) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        int from = Mth.floor(fromY);
        // The search covers depth + 1 blocks, from the start block down to from - depth inclusive.
        for (int y = from; y >= from - depth; y--) {
            cursor.set(bx, y, bz);
            if (!level.hasChunkAt(cursor)) return Integer.MIN_VALUE;
            BlockState state = level.getBlockState(cursor);
            if (!state.getCollisionShape(level, cursor).isEmpty()) return y;
            if (liquids && !state.getFluidState().isEmpty()) return y;
        }
        return Integer.MIN_VALUE;
    }
}
