// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.DimensionTransition;

/**
 * Creates no portal block entity, gives no destination and shows no particles, unlike the game's
 * end portal.
 */
public class EndPortalBlock extends BaseEntityBlock {
    public EndPortalBlock(Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<EndPortalBlock> codec() { return null; }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }

    @Nullable
    public DimensionTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) { return null; }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {}
}
