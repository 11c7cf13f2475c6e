// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class DoublePlantBlock extends Block {
    public DoublePlantBlock(Properties properties) {
        super(properties);
    }

    public static void placeAt(LevelAccessor level, BlockState state, BlockPos pos, int flags) {}
}
