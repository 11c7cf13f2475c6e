package com.welnorex.divinity.block.entity;

import com.welnorex.divinity.registry.ModBlockEntities;

import java.util.function.IntSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.TheEndPortalBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Hypercube Gate's block entity. It caches two computed values, the centre
 * and the clear height above, recomputing each at most every
 * {@link #RECHECK_TICKS} ticks.
 */
public final class HypercubeGateBlockEntity
        extends TheEndPortalBlockEntity {

    private static final int RECHECK_TICKS = 40;
    private int centre = NO_CENTRE;
    private long centreCheckedAt = NEVER;
    private int clear;
    private long clearCheckedAt = NEVER;

    /** "Never checked": far enough back that the first check always computes. */
    private static final long NEVER = Long.MIN_VALUE / 4;
    /**
     * Held by centre until the first check, and returned by lastCentre before then.
     */
    public static final int NO_CENTRE = -1;

    public HypercubeGateBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType<?>) ModBlockEntities.HYPERCUBE_GATE.get(), pos, state);
    }

    /** Recomputes when the last check is stale or game time has gone backwards. */
    public int centre(long gameTime, IntSupplier compute) {
        // NEVER is a quarter of Long.MIN_VALUE, so gameTime minus it cannot overflow. If time
        // jumps backwards, the value is recomputed at once instead of waiting 40 ticks.
        if (gameTime < centreCheckedAt || gameTime - centreCheckedAt >= RECHECK_TICKS) {
            centre = compute.getAsInt();
            centreCheckedAt = gameTime;
        }
        return centre;
    }

    /**
     * The centre as of the last check, without triggering one.
     */
    public int lastCentre() {
        return centre;
    }

    /**
     * The clear height as of the last check, without triggering one.
     */
    public int lastClear() {
        return clear;
    }

    /**
     * Same rule as centre, but with its own timestamp, so the two caches expire independently.
     */
    public int clearAbove(long gameTime, IntSupplier compute) {
        if (gameTime < clearCheckedAt || gameTime - clearCheckedAt >= RECHECK_TICKS) {
            clear = compute.getAsInt();
            clearCheckedAt = gameTime;
        }
        return clear;
    }
}
