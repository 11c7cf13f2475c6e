// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * clip and traverseBlocks return null here instead of tracing a ray, and the block, fluid and
 * entity lookups give null or empty.
 */
public interface BlockGetter extends LevelHeightAccessor {
    @Nullable
    default BlockEntity getBlockEntity(BlockPos pos) { return null; }

    default <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) { return Optional.empty(); }

    default BlockState getBlockState(BlockPos pos) { return null; }

    default FluidState getFluidState(BlockPos pos) { return null; }

    default BlockHitResult clip(ClipContext context) { return null; }

    static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C context, BiFunction<C, BlockPos, T> tester, Function<C, T> onFail) {
        return null;
    }
}
