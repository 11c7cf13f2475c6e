// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final BlockPos pos;
    private final BlockState state;
    private final int flags;

    private BlockSnapshot(BlockPos pos, BlockState state, int flags) {
        this.pos = pos;
        this.state = state;
        this.flags = flags;
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos) {
        // The level is never read, so the state stays null; NeoForge captures the current block
        // state.
        return new BlockSnapshot(pos, null, 3);
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    public int getFlags() {
        return flags;
    }

    public boolean restore(int flags) {
        return false;
    }
}
