// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    public BlockState getBlockState(int x, int y, int z) { return null; }
    public BlockState setBlockState(int x, int y, int z, BlockState state) { return null; }
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) { return null; }
    public boolean hasOnlyAir() { return false; }
    public boolean maybeHas(Predicate<BlockState> predicate) { return false; }
    public void acquire() {}
    public void release() {}
}
