// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class SaplingBlock extends Block implements BonemealableBlock {
    public static final IntegerProperty STAGE = IntegerProperty.create("stage", 0, 1);

    public SaplingBlock(Properties properties) {
        super(properties);
    }

    /**
     * Does nothing here; the real method raises the stage or grows the tree.
     */
    public void advanceTree(ServerLevel level, BlockPos pos, BlockState state, RandomSource random) {}

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(STAGE);
    }
}
