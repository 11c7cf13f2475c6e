// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public interface BonemealableBlock {
    default boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) { return false; }

    default void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {}

    default Type getType() { return null; }

    enum Type {
        NEIGHBOR_SPREADER,
        GROWER
    }
}
