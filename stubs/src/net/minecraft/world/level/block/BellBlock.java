// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.block;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public class BellBlock extends Block {
    public BellBlock(Properties properties) {
        super(properties);
    }

    public boolean attemptToRing(Level level, BlockPos pos, @Nullable Direction direction) { return false; }
}
