package com.welnorex.divinity.annihilator;

import com.welnorex.divinity.compat.sable.SableCompat;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * The Annihilator's charged shatter: breaks the blocks within a radius of the impact instead of a
 * single point.
 * <p>
 * Blocks with an explosion resistance of obsidian or more hold, as do unbreakable ones. When a
 * player is the breaker, each block is checked against their permission and posted as a
 * {@link BlockEvent.BreakEvent}.
 * <p>
 * Working block by block keeps both checks inside the loop.
 */
public final class ChargedShatter {
    /** Explosion resistance of obsidian; anything at or above this is left standing. */
    private static final float HOLDS = 1200.0F;

    /** Chance that a broken block drops its resources. */
    private static final float DROPS = 0.3F;

    private ChargedShatter() {
    }

    /**
     * Breaks everything within {@code radius} of {@code impact}, and the same round in the plot
     * when the block struck sits on a ship. {@code breaker} may be {@code null}; then the mob
     * griefing rule decides whether anything breaks, and no per-block permission is asked.
     */
    public static void shatter(ServerLevel level, @Nullable ServerPlayer breaker, BlockHitResult hit, Vec3 impact, double radius) {
        // A non-positive radius, or a player who may not build at all, stops the shatter before
        // any block is visited.
        if (radius <= 0.0 || breaker != null && !breaker.mayBuild()) {
            return;
        }
        if (breaker == null && !level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            // without a player, the mob griefing rule decides
            return;
        }
        breakRound(level, breaker, impact, radius);

        BlockPos struck = hit.getBlockPos();
        // The struck block sitting on a ship gets a second round. Its centre is taken in the plot
        // frame, converted from the impact point relative to that block.
        if (SableCompat.onShip(level, struck)) {
            breakRound(level, breaker, SableCompat.toPlot(level, Vec3.atCenterOf(struck), impact), radius);
        }
    }

    /** One sphere of breaking around {@code centre}, checking the breaker's permission per block. */
    private static void breakRound(ServerLevel level, @Nullable ServerPlayer breaker, Vec3 centre, double radius) {
        RandomSource random = level.random;
        // The loop scans a cube and the distance test trims it to a round. For example, radius 2.3
        // gives r = 3, which scans 7 × 7 × 7 = 343 positions.
        int r = (int) Math.ceil(radius);
        BlockPos middle = BlockPos.containing(centre);

        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos pos = middle.offset(dx, dy, dz);

                    // A fresh roll per block makes the edge of the round ragged instead of a clean sphere.
                    double edge = radius * (0.72 + 0.28 * random.nextDouble());
                    // The edge falls between 72% and 100% of the radius, so radius 5 reaches 3.6
                    // to 5 blocks. Squared distances avoid a square root. Unloaded positions are
                    // skipped.
                    if (Vec3.atCenterOf(pos).distanceToSqr(centre) > edge * edge || !level.isLoaded(pos)) {
                        continue;
                    }

                    BlockState state = level.getBlockState(pos);
                    // A negative destroy speed marks an unbreakable block. Air and liquids are
                    // left as they are.
                    if (state.isAir() || state.getBlock() instanceof LiquidBlock || state.getDestroySpeed(level, pos) < 0.0F) {
                        continue;
                    }
                    if (state.getBlock().getExplosionResistance() >= HOLDS) {
                        continue; // obsidian, bedrock
                    }
                    // Only a player is asked for permission. The event is posted per block, so a
                    // listener can cancel single blocks.
                    if (breaker != null
                            && (!level.mayInteract(breaker, pos)
                            || NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, breaker)).isCanceled())) {
                        continue; // protection, another mod's claim
                    }

                    if (random.nextFloat() < DROPS) {
                        // The block entity is fetched only when the state has one, so its contents
                        // can join the drops.
                        BlockEntity blockEntity = state.hasBlockEntity() ? level.getBlockEntity(pos) : null;
                        Block.dropResources(state, level, pos, blockEntity, breaker, ItemStack.EMPTY);
                    }
                    // The block becomes its own fluid's block, so a waterlogged block leaves its
                    // water. Flag 3 updates neighbours and sends the change to clients.
                    level.setBlock(pos, state.getFluidState().createLegacyBlock(), 3);
                }
            }
        }
    }
}
