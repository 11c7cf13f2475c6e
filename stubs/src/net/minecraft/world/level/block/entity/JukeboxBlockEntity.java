// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class JukeboxBlockEntity extends BlockEntity {
    public JukeboxBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }
}
